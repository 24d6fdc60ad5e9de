/*
 * Holds a client, index and optional type fixed at create time; queryCount turns a query string
 * into a count request and maps failures, so a not-found status gives 0 and any other
 * Elasticsearch or I/O error becomes a KDException with DtsErrorCode.ioError.
 */
package kd.bos.dts.storage.es;

import java.io.IOException;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Counts the documents of one index.
 */
public class ESQuery {

	private final RestHighLevelClient client;
	private final String index;
	private final String type;

	private ESQuery(RestHighLevelClient client, String index, String type) {
		this.client = client;
		this.index = index;
		this.type = type;
	}

	public static ESQuery create(RestHighLevelClient client, String index, String type) {
		return new ESQuery(client, index, type);
	}

	/**
	 * Counts the documents matching a query string; a blank one counts all, a missing index 0.
	 */
	public long queryCount(String where) {
		SearchSourceBuilder source = new SearchSourceBuilder();
		// Null, empty or all-space input such as "  " selects match-all.
		if (where == null || where.trim().isEmpty()) {
			source.query(QueryBuilders.matchAllQuery());
		} else {
			// Other input uses query-string syntax, e.g. "fname:Apple".
			source.query(QueryBuilders.queryStringQuery(where));
		}
		CountRequest req = new CountRequest(index).source(source);
		// With a null type no types are set and the count spans the whole index.
		if (type != null) {
			req.types(type);
		}
		try {
			// Only the hit count of the response is used.
			return client.count(req, RequestOptions.DEFAULT).getCount();
		} catch (ElasticsearchException e) {
			if (e.status() == RestStatus.NOT_FOUND) {
				return 0L;
			}
			throw new KDException(e, DtsErrorCode.ioError, "queryCount error");
		} catch (IOException e) {
			throw new KDException(e, DtsErrorCode.ioError, "queryCount error");
		}
	}
}

package kd.bos.dts.log;

import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.dts.Constant;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.fulltext.common.util.CommonUtil;

/**
 * Where the DTS log is kept: an index of the search server's "dts" region.
 */
public class StoreageHelper {

	public static final String indexName = CommonUtil.getIndexNamePrefix(Constant.DTS_REGION) + "_log";

	public static final String indexType = "t_log";

	public static RestHighLevelClient getRestClient() {
		return ElasticSearchFactory.getEsClient(Constant.DTS_REGION);
	}
}

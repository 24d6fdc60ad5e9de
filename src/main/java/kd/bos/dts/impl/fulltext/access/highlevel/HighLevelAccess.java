/*
 * Writes, deletes and reads Elasticsearch documents for one region. It uses a high-level REST
 * client, plus a storage wrapper that goes through the same RestClient when the client allows it.
 * One instance per region is cached, and its client, cluster main version and storage are fixed
 * when it is built. In applyRows, rows are first fanned out to each entity mapped to their table
 * and then handed to the mapper. They are split into upserts and deletes and sent in two bulk
 * calls, and per-item failures of both calls are reported in one exception. Reads offer offset
 * paging, search_after paging on _id, and scroll batches passed to a consumer; on main version 6
 * or lower the document type is added to each search.
 */
package kd.bos.dts.impl.fulltext.access.highlevel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.dts.Constant;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.impl.fulltext.mapping.EsConfigMonitor;
import kd.bos.dts.storage.es.ESQuery;
import kd.bos.elasticsearch.api.ESStorage;
import kd.bos.elasticsearch.client.BosRestHighLevelClient;
import kd.bos.elasticsearch.exception.BosElasticSearchException;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.elasticsearch.request.ESColumn;
import kd.bos.elasticsearch.request.ESRow;
import kd.bos.elasticsearch.util.ESUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全文检索引擎接入（基于 high level client）
 */
public class HighLevelAccess implements ESAccess {
    private static final Logger logger = LoggerFactory.getLogger(HighLevelAccess.class);

    /**
     * Set only in the constructor; it selects the client and the server config, and toLowerCase
     * reads it to decide whether values are lowercased.
     */
    private String region;

    /**
     * One access per region key; computeIfAbsent in get builds it at most once per key, and if the
     * constructor throws nothing is stored, so the next call tries again.
     */
    private static Map<String, HighLevelAccess> instances = new ConcurrentHashMap<>();

    private RestHighLevelClient client;
    private ESStorage esStorage;
    /**
     * Main version read once from the cluster; query, querySearchAfter and querySearchScroll add
     * the type only when it is 6 or lower.
     */
    private int version;

    public HighLevelAccess(String region) {
        this.region = region;
        initClient();
    }

    private void initClient() {
        // The client must exist before the version is read and before the storage is chosen, since
        // both are taken from it.
        this.client = ElasticSearchFactory.getEsClient(region);
        this.version = ESUtil.getESMainVersion(client);

        // With a BosRestHighLevelClient the storage is built on its low-level RestClient, so
        // writes and searches go through the same RestClient; any other client type gets a storage
        // created from the region instead.
        if (client instanceof BosRestHighLevelClient) {
            RestClient restClient = ((BosRestHighLevelClient) client).getRestClient();
            this.esStorage = ESStorage.create(restClient);
        } else {
            this.esStorage = ESStorage.create(region);
        }
    }

    public static ESAccess get(String region) {
        // The lambda ignores its key and uses region, which is the same value.
        return instances.computeIfAbsent(region, i -> new HighLevelAccess(region));
    }

    @Override
    public boolean deleteIndex(String indexName) {
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        request.timeout(TimeValue.timeValueMinutes(5));
        request.masterNodeTimeout(TimeValue.timeValueMinutes(1));
        // With lenient options a missing index is ignored rather than reported, so a NOT_FOUND
        // error is only seen if the cluster still returns one.
        request.indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            AcknowledgedResponse deleteIndexResponse = client.indices().delete(request, RequestOptions.DEFAULT);
            return deleteIndexResponse.isAcknowledged();
        } catch (ElasticsearchException exception) {
            // A missing index returns false instead of failing; any other Elasticsearch or IO
            // error becomes a KDException with ioError.
            if (exception.status() == RestStatus.NOT_FOUND) {
                logger.warn("HighLevelAccess not found deleteIndex: " + indexName);
                return false;
            }
            throw new KDException(exception,DtsErrorCode.ioError,"deleteIndex error");
        } catch (IOException exception) {
            throw new KDException(exception,DtsErrorCode.ioError,"deleteIndex error");
        }
    }

    /**
     * Needs a mutable list, since extra rows are appended; an empty list comes back as it is. All
     * rows are taken to share the first row's table.
     */
    private List<RowInfo> handRowInfo(List<RowInfo> rowInfos) {
        if (rowInfos.isEmpty()) {
            return rowInfos;
        }
        EsConfigMonitor.get(region).init();
        String tableName = rowInfos.get(0).getTable();
        EsConfigMonitor configmonitor = EsConfigMonitor.get(region);
        // With an empty set the loop never runs, so the rows come back unchanged and no entity
        // number is set.
        Set<String> entitys = configmonitor.getEntityNames(tableName);
        int entityCount = 0;
        boolean hasMultiEntitys = entitys.size() > 1;
        List<RowInfo> tempRows = new ArrayList<>(4);
        for(String entityNumber:entitys){
            // True only on the first entity: the original rows take that entity, and tempRows
            // records one copy of each only when more entities follow.
            if(entityCount++ == 0) {
                rowInfos.forEach(row ->{
                    row.setEntityNumber(entityNumber);
                    if(hasMultiEntitys) {
                        tempRows.add(row.copyWithDataShared());
                    }
                });
            } else {
                // Each later entity relabels the same tempRows and appends fresh copies, so 2 rows
                // and entities A, B, C give 6 rows: both rows for A, then a copy of each for B,
                // then another for C.
                tempRows.forEach(row ->{
                    row.setEntityNumber(entityNumber);
                    rowInfos.add(row.copyWithDataShared());
                });
            }
        }
        return rowInfos;
    }
    @Override
    public void applyRows(String index, List<RowInfo> esconsumers,
                          String type, Mapper mapper) {
    	
        try(TraceSpan span = Tracer.create("ESWrite","applyRows")){
            
	        // The fan-out runs before preHandle, so the mapper sees one row per entity.
	        esconsumers = handRowInfo(esconsumers);
        	
            esconsumers = mapper.preHandle(esconsumers);
            
        	// A null or empty result from preHandle ends the call with nothing written or deleted.
        	if(esconsumers == null || esconsumers.isEmpty()) {
        		return;
        	}
        	
	        Map<String,String> keyMap = new HashMap<>(4);
	        List<Object> deletePks = new ArrayList<>(8);
	
	        List<ESRow> rows = new ArrayList<>(8);
	        Map<String,Boolean> lowerCaseMap = new HashMap<>(8);
	        // insert and update, in any letter case, become upserts keyed by the mapper's id;
	        // every other type is treated as a delete.
	        for(RowInfo row: esconsumers) {
                String id = mapper.getKeyId(row);
                keyMap.put(id, String.valueOf(row.getKey()));
	        	if(row.getType().equalsIgnoreCase("insert") 
	        			|| row.getType().equalsIgnoreCase("update")) {
	        		ESColumn pkColumn = new ESColumn("id",id);
	        		Map<String, Object> map = mapper.convert2Es(row.getTable(), row);
	        		
	        		// A row whose converted map is null or empty is skipped silently: it is
	        		// neither saved nor deleted, and it is not reported as failed.
	        		if(map != null && !map.isEmpty()) {
	        			List<ESColumn> columns = new ArrayList<>();
		        		map.forEach((key, value) -> {
	                        // lowerCaseMap lives for this one call, so isIgnoreCase is asked at
	                        // most once per entity in the batch.
	                        ESColumn column = new ESColumn(key,
                                toLowerCase(value, row.getEntityNumber(), lowerCaseMap));
	                        columns.add(column);
	                    });
	        			ESRow esRow = new ESRow(pkColumn, columns);
	        			rows.add(esRow);
	        		}
	        	} else {
	        		deletePks.add(id);
	        	}
	        }
	        // Shared by the delete and save steps, so one exception can report failures from both
	        // calls.
	        List<Object> failureIds = new ArrayList<>(1);
	        StringBuilder builder = new StringBuilder();
	        // Deletes go out before saves; if the same id is both deleted and upserted in one
	        // batch, the saved document is what remains.
	        if(!deletePks.isEmpty()) {
	        	try {
	        		this.esStorage.deleteByPk(index, type, deletePks);
				} catch (Exception e) {
					logger.error("HighLevelAccess deleteByPk error: " + e.getMessage(), e);
					/**
					 * 允许ES操作部分失败，收集失败的id与错误信息
					 */
					if(e instanceof BosElasticSearchException) {
						// The exception message is parsed as a JSON array of per-item results,
						// each holding an _id and an optional error object.
						String message = e.getMessage();
						JSONArray items = JSONArray.parseArray(message);
						if(items!=null && items.size()>0) {
							items.forEach(temp -> {
								JSONObject item = (JSONObject)temp;
								// Empty items are skipped; an item without an error still counts
								// its _id as failed.
								if(item.size() > 0) {
									String failedId = item.getString("_id");
									failureIds.add(failedId);
									/**
									 * 记录失败信息
									 */
									JSONObject error = item.getJSONObject("error");
									if(error != null && error.size()>0) {
										builder.append(error.toJSONString()).append("\n");
									}
								}
							});
						}
					} else {
						// Any other exception ends the call at once, before the save step runs.
						throw e;
					}
				}
	        }
	        // Saves are still attempted after a partial delete failure.
	        if(!rows.isEmpty()) {
	        	try {
	        		this.esStorage.save(index, type, rows);
				} catch (Exception e) {
					logger.error("HighLevelAccess save error: " + e.getMessage(), e);
					/**
					 * 允许ES操作部分失败，收集失败的id与错误信息
					 */					
					if(e instanceof BosElasticSearchException) {
						// Same parsing as for deletes: each non-empty item adds its _id to
						// failureIds and appends its error JSON as one line of the message.
						String message = e.getMessage();
						JSONArray items = JSONArray.parseArray(message);
						if(items!=null && items.size()>0) {
							items.forEach(temp -> {
								JSONObject item = (JSONObject)temp;
								if(item.size() > 0) {
									String failedId = item.getString("_id");
									failureIds.add(failedId);
									/**
									 * 记录失败信息
									 */
									JSONObject error = item.getJSONObject("error");
									if(error != null && error.size()>0) {
										builder.append(error.toJSONString()).append("\n");
									}
								}
							});
						}
					} else {
						throw e;
					}
				}
	        	
	        }
	        // The other rows are written; the failed ones go back to the caller.
	        if(!failureIds.isEmpty()) {
	        	throw new KDException(DtsErrorCode.ioError, "applyRows failed ids " + failureIds + "\n" + builder);
	        }
        }
    }
    /**
    * 分页查询(当where过滤条件数据量非常可观时，是可能导致数据查询数据不全，结果集合截取的问题，一般建议where条件尽量放到来减少数据量，且分页数量不宜过大；
    *  若接口实在无法满足数据量费非常大的情况请使用查询游标querySearchAfter或querySearchScroll进行全量数据查询)
    * <p>【警告】要查询大量数据，使用游标查询，即querySearchAfter或querySearchScroll</p>
    *
    * @param index
    * @param type
    * @param fields 查询字段
    * @param from 偏移量
    * @param size 拉取条数
    */
    @Override
    @Deprecated
    public List<Map<String, String>> query(String index, String type,
                                           String[] fields, int from, int size){
        // A null where makes the other overload match all documents.
        return query(index, type, fields, null, from, size);
    }
    /**
     * 分页查询(当where过滤条件数据量非常可观时，是可能导致数据查询数据不全，结果集合截取的问题，一般建议where条件尽量放到来减少数据量，且分页数量不宜过大；
     *  若接口实在无法满足数据量费非常大的情况请使用查询游标querySearchAfter或querySearchScroll进行全量数据查询)
     * <p>【警告】要查询大量数据，使用游标查询，即querySearchAfter或querySearchScroll</p>
     *
     * @param index
     * @param type
     * @param fields 查询字段
     * @param where where条件
     * @param from 偏移量
     * @param size 拉取条数
     */
    @Override
    public List<Map<String, String>> query(String index, String type,
                                           String[] fields, QueryBuilder where, int from, int size) {
    	SearchRequest req = new SearchRequest(index);
        SearchSourceBuilder builder = new SearchSourceBuilder();
        if (version <= 6) req.types(type);
        if(where != null) {
            // Plain offset paging: Elasticsearch refuses a page when from plus size exceeds the
            // index's max_result_window, which setMaxWindow can raise.
            builder.query(where).from(from).size(size);
        } else {
            builder.query(QueryBuilders.matchAllQuery()).from(from).size(size);
        }
        req.source(builder);
        try {
            SearchResponse res = client.search(req, RequestOptions.DEFAULT);
            SearchHit[] hits = res.getHits().getHits();
            List<Map<String, String>> result = new ArrayList<>(4);
            for (SearchHit hit : hits) {
                Map<String, Object> source = hit.getSourceAsMap();
                Map<String, String> row = new HashMap<>(4);
                // Only the requested fields are kept, and null or missing ones are left out, so a
                // row can be an empty map; rows keep the hit order.
                for (String field : fields) {
                    Object v = source.get(field);
                    if (v != null) row.put(field, v.toString());
                }
                result.add(row);
            }
            return result;
        } catch (IOException e) {
            throw new KDException(e,DtsErrorCode.ioError,"HighLevelAccess.query error");
        }

    }
    /**
    * 查询游标查询，用于替换query(from 过深时效率会低)
    * <p>当需要查询大量数据时，需要使用该游标来查询，使用过滤条件和多条件组合过滤避免大量数据返回</p>
    */
    @Override
    public List<Map<String, String>> querySearchAfter(String index,String type,
        String[] fields, QueryBuilder where, Object after, int size) {
        String sortField = "_id";
        SearchRequest req = new SearchRequest(index);
        SearchSourceBuilder builder = new SearchSourceBuilder();
        if (version <= 6) req.types(type);
        if(where != null) {
            // from stays 0 because search_after takes the place of an offset.
            builder.query(where).from(0).size(size);
        } else {
            builder.query(QueryBuilders.matchAllQuery()).from(0).size(size);
        }
        if(after == null) {
            // Pages are sorted by _id on every version, so each page goes on after the last.
            builder.sort(sortField);
            builder.searchAfter();
        } else {
            builder.sort(sortField);
            // after is the _id of the last row of the previous page; for example, a page of 100
            // ending at _id "k" is continued by passing "k", and an empty list marks the end.
            builder.searchAfter(new Object[]{after});
        }
        req.source(builder);
        try {
            SearchResponse res = client.search(req, RequestOptions.DEFAULT);
            SearchHit[] hits = res.getHits().getHits();
            List<Map<String, String>> result = new ArrayList<>(4);
            for (SearchHit hit : hits) {
                Map<String, Object> source = hit.getSourceAsMap();
                Map<String, String> row = new HashMap<>(4);
                for (String field : fields) {
                    Object v = source.get(field);
                    if (v != null) row.put(field, v.toString());
                }
                // The hit id is stored under "_id" after the source fields, so it overwrites a
                // requested field of that name and gives the caller the next after value.
                row.put(sortField,hit.getId());
                result.add(row);
            }
            return result;
        } catch (IOException e) {
            throw new KDException(e,DtsErrorCode.ioError,"HighLevelAccess.query error");
        }

    }
    /**
     * <p>批量滚动查询，使用scroll+查询的形式的批量查询文档。</p>
     *
     * 考虑内存消耗，为了限制拉取大量数据的情况，引入批量拉取批量任务的形式，给出消费者，避免内存中存在大量数据!
     * <p>使用过滤条件和多条件组合过滤避免大量数据返回</p>
     *
     */
    @Override
    public void querySearchScroll(String index, String type,
        String[] fields, QueryBuilder where, 
        int batch, Consumer<List<Map<String, String>>> consumer) {

        // _doc is the cheapest sort order and suits a scroll that reads every match once.
        String sortField = "_doc";
        SearchSourceBuilder builder = new SearchSourceBuilder();
        if(where != null) {
            builder.query(where).size(batch);
        } else {
            builder.query(QueryBuilders.matchAllQuery()).size(batch);
        }
        builder.sort(sortField);
        //设置scroll相对查询时间，30分钟
        Scroll scroll = new Scroll(TimeValue.timeValueMinutes(30L));
        SearchRequest req = new SearchRequest().indices(index);
        if (version <= 6) req.types(type);
        req.scroll(scroll).source(builder);
        SearchResponse searchResponse = null;
        try {
            // A failed first search goes to the caller, as an error of query() does.
            searchResponse = client.search(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e,DtsErrorCode.ioError,"HighLevelAccess.querySearchScroll error");
        }
        // Returning here skips the clear in the finally block below, which only covers pages after
        // the first.
        if (null == searchResponse || null == searchResponse.getHits()) {
            logger.warn("scrollRequest searchResponse or hits is null");
            return;
        }
        String scrollId = searchResponse.getScrollId();
        SearchHit[] hits = searchResponse.getHits().getHits();
        // The same list is passed to the consumer for every batch and cleared right after it
        // returns, so a consumer that keeps the rows must copy them first.
        List<Map<String, String>> result = new ArrayList<>(4);
        try {
            // The loop ends on the first empty page; each page is handled in its own trace span.
            while (null != hits && hits.length > 0){
                try (TraceSpan span = Tracer.create("querySearchScroll.scrollPage2","scrollPage")) {
                    for (SearchHit hit : hits) {
                        Map<String, Object> source = hit.getSourceAsMap();
                        Map<String, String> row = new HashMap<>(4);
                        for (String field : fields) {
                            Object v = source.get(field);
                            if (v != null) row.put(field, v.toString());
                        }
                        result.add(row);
                    }
                    consumer.accept(result);
                    result.clear();
                    SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                    // Each scroll request renews the 30-minute keep-alive, so the consumer has
                    // that long to handle each batch before the context may expire.
                    scrollRequest.scroll(scroll);
                    try {
                        searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
                    } catch (IOException e) {
                        throw new KDException(e,DtsErrorCode.ioError,"HighLevelAccess.querySearchScroll error");
                    }
                    if (null == searchResponse || null == searchResponse.getHits()) {
                        logger.warn("scrollRequest searchResponse or hits is null");
                        // Returning inside the try still runs the finally block, so the last
                        // scroll id is cleared.
                        return;
                    }
                    // The id is refreshed on every page so that the finally block clears the
                    // latest context.
                    scrollId = searchResponse.getScrollId();
                    hits = searchResponse.getHits().getHits();
                }
            }
        } finally {
            // The scroll context is released explicitly, also when a page or the consumer fails. A
            // failed release is only logged.
            ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
            clearScrollRequest.addScrollId(scrollId);
            ClearScrollResponse clearScrollResponse = null;
            try {
                clearScrollResponse = client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
            } catch (IOException e) {
                logger.error("clearScroll error",e);
            }
            if (null == clearScrollResponse) {
                logger.error("scrollRequest clearScrollResponse is null");
            } else {
                logger.info("clearScrollResponse:"+clearScrollResponse.isSucceeded());
            }
        }
    }

    @Override
    public long deleteByQuery(String index, String type, QueryBuilder filterQb) {
        DeleteByQueryRequest req = new DeleteByQueryRequest(index);
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Both clauses must match: the document must have the given type and must also satisfy the
        // caller's filter.
        queryBuilder.must(QueryBuilders.typeQuery(type));
        queryBuilder.must(filterQb);
        // setRefresh(true) asks the cluster to refresh the index after the delete, so a search
        // made right after it no longer finds the removed documents.
        req.setQuery(queryBuilder).setRefresh(true).indices(index);
        BulkByScrollResponse res = null;
        try {
            res = client.deleteByQuery(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, DtsErrorCode.ioError,"deleteByQuery error");
        }
        // Returns the number of documents removed by the request.
        return res.getDeleted();
    }

    @Override
    public boolean check(){
        try {
            // With no names given, the request lists aliases for all indices; only the count of
            // indices is logged.
            GetAliasesRequest request = new GetAliasesRequest();
            GetAliasesResponse getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            Map<String, Set<AliasMetaData>> map = getAliasesResponse.getAliases();
            Set<String> indices = map.keySet();
            logger.info(String.format("dts es livness check,get %s indices",indices.size()));
            return true;
        } catch (Exception e){
            // Any failure is rethrown, so check returns true or throws and never returns false.
            throw new KDException(e,BosErrorCode.fulltextException);
        }
    }

    @Override
    public String getAddressStr() {
        Map<String,String> configMap = ESUtil.getServerConfig(region);
        // Only the host entry of the region's server config is returned; it is null if the config
        // lacks that key.
        return configMap.get("host");
    }

    @Override
    public long queryCount(String index, String type, String whereCondition) {
        // The count is done by ESQuery on the same client with the caller's raw where string.
        ESQuery esQuery = ESQuery.create(client, index, type);
        return esQuery.queryCount(whereCondition);
    }

    @Override
    public void setMaxWindow(String index,int maxwindow) {
        UpdateSettingsRequest request = new UpdateSettingsRequest(index);
        // Raises the from plus size limit that offset paging in query runs into.
        request.settings(Settings.builder().put("max_result_window", maxwindow));
        try {
            client.indices().putSettings(request, RequestOptions.DEFAULT);
        } catch (Exception e){
                throw new KDException(DtsErrorCode.ioError);
        }
    }

    private Object toLowerCase(Object value, String entityNumber, Map<String,Boolean> map){
    	// Lowercasing applies only when the region, lowercased, equals the default destination
    	// region; for any other region or a null region the value is returned as given.
    	if(region!=null && Constant.DESTINATION_DEFAULT_REGION.equals(region.toLowerCase(Locale.ENGLISH))) {
    		Boolean ignoreCase = map.get(entityNumber);
    		// The ignore-case flag is cached per entity in the caller's map.
    		if(ignoreCase == null) {
    			ignoreCase = ORMUtil.isIgnoreCase(entityNumber,true);
    			map.put(entityNumber, ignoreCase);
    		}
    		try {
	    		if(ignoreCase) {
	    			if(value instanceof String) {
	    				// The English locale keeps the result the same whatever the JVM's default
	    				// locale is.
	    				return ((String) value).toLowerCase(Locale.ENGLISH);
	    			} else if(value!=null && value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()){ 
	    				Object[] valueArray = (Object[])value;
	    				for (int i = 0; i < valueArray.length; i++) {
	    					if(valueArray[i] instanceof String) {
	    						valueArray[i] = ((String)valueArray[i]).toLowerCase(Locale.ENGLISH);
	    					}
						}
	    			}
	    		}
    		}catch(Exception e) {
    			// A failure is only logged, and the value is returned as it stands, possibly with
    			// some elements already lowercased.
    			logger.error("Conver value to lower error",e);
    		}
    	}
    	return value;
    }

}

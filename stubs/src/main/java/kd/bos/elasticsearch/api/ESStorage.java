// Stand-in for the platform's search storage: saves and deletes documents through one _bulk request.
package kd.bos.elasticsearch.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.elasticsearch.exception.BosElasticSearchException;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.elasticsearch.request.ESColumn;
import kd.bos.elasticsearch.request.ESRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ESStorage {

    private final RestClient client;

    private ESStorage(RestClient client) {
        this.client = client;
    }

    public static ESStorage create(RestClient client) {
        return new ESStorage(client);
    }

    public static ESStorage create(String region) {
        return new ESStorage(ElasticSearchFactory.getEsClient(region).getRestClient());
    }

    /** Upserts each row as a document: the columns are merged into it, the pk value is the id. */
    public void save(String index, String type, List<ESRow> rows) {
        StringBuilder body = new StringBuilder();
        for (ESRow row : rows) {
            JSONObject source = new JSONObject(true);
            for (ESColumn c : row.getColumns()) {
                source.put(c.getName(), c.getValue());
            }
            appendAction(body, "update", index, type, row.getPk().getValue());
            JSONObject doc = new JSONObject(true);
            doc.put("doc", source);
            doc.put("doc_as_upsert", true);
            body.append(JSON.toJSONString(doc)).append('\n');
        }
        bulk(body);
    }

    public void deleteByPk(String index, String type, List<Object> pks) {
        StringBuilder body = new StringBuilder();
        for (Object pk : pks) {
            appendAction(body, "delete", index, type, pk);
        }
        bulk(body);
    }

    private static void appendAction(StringBuilder body, String action, String index, String type, Object id) {
        JSONObject meta = new JSONObject(true);
        meta.put("_index", index);
        meta.put("_type", type);
        meta.put("_id", String.valueOf(id));
        JSONObject line = new JSONObject();
        line.put(action, meta);
        body.append(line.toJSONString()).append('\n');
    }

    /** Sends the body; items with an "error" are thrown together as one JSON array. */
    private void bulk(StringBuilder body) {
        if (body.length() == 0) {
            return;
        }
        JSONObject result;
        try {
            Request request = new Request("POST", "/_bulk");
            request.addParameter("refresh", "true");
            request.setJsonEntity(body.toString());
            Response response = client.performRequest(request);
            result = JSON.parseObject(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.fulltextException, e.getMessage());
        }
        if (!result.getBooleanValue("errors")) {
            return;
        }
        JSONArray failed = new JSONArray();
        for (Object o : result.getJSONArray("items")) {
            // each item is {"<action>": {...result...}}
            for (Object r : ((JSONObject) o).values()) {
                JSONObject item = (JSONObject) r;
                if (item.containsKey("error")) {
                    JSONObject f = new JSONObject(true);
                    f.put("_id", item.get("_id"));
                    f.put("error", item.get("error"));
                    failed.add(f);
                }
            }
        }
        if (!failed.isEmpty()) {
            throw new BosElasticSearchException(failed.toJSONString());
        }
    }
}

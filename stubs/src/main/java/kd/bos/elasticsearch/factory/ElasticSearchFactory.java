// Stand-in for the platform's search client factory: one client per region and host.
package kd.bos.elasticsearch.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

import kd.bos.elasticsearch.client.BosRestHighLevelClient;
import kd.bos.elasticsearch.util.ESUtil;

public class ElasticSearchFactory {

    private static final Map<String, BosRestHighLevelClient> CLIENTS = new ConcurrentHashMap<>();

    public static BosRestHighLevelClient getEsClient(String region) {
        final String host = ESUtil.getServerConfig(region).get("host");
        return CLIENTS.computeIfAbsent(region + "|" + host, k -> {
            int i = host.lastIndexOf(':');
            HttpHost httpHost = new HttpHost(host.substring(0, i), Integer.parseInt(host.substring(i + 1).trim()), "http");
            return new BosRestHighLevelClient(RestClient.builder(httpHost));
        });
    }
}

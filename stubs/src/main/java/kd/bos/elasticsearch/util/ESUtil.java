// Stand-in for the platform's search helpers: region server address from settings and the cluster's major version.
package kd.bos.elasticsearch.util;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ESUtil {

    /** "host" = fulltext.<region>.host, else fulltext.host, else 127.0.0.1:<dts.es.port>. */
    public static Map<String, String> getServerConfig(String region) {
        String host = System.getProperty("fulltext." + region + ".host");
        if (host == null) {
            host = System.getProperty("fulltext.host", "127.0.0.1:" + System.getProperty("dts.es.port", "9200"));
        }
        Map<String, String> config = new HashMap<>();
        config.put("host", host);
        return config;
    }

    public static int getESMainVersion(RestHighLevelClient client) {
        try {
            return client.info(RequestOptions.DEFAULT).getVersion().major;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fulltextException, e.getMessage());
        }
    }
}

// Stand-in for the platform's search client: a RestHighLevelClient that exposes its low-level RestClient.
package kd.bos.elasticsearch.client;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class BosRestHighLevelClient extends RestHighLevelClient {

    public BosRestHighLevelClient(RestClientBuilder builder) {
        super(builder);
    }

    public RestClient getRestClient() {
        return getLowLevelClient();
    }
}

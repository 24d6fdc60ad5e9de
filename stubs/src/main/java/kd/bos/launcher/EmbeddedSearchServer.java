// Stand-in for the platform's search cluster: an in-process single-node Elasticsearch with HTTP on 127.0.0.1.
package kd.bos.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EmbeddedSearchServer {

    private static Node node;

    /** Starts the node once per JVM and waits until its HTTP port reports yellow health. */
    public static synchronized void start(Path home, int port) {
        if (node != null) {
            return;
        }
        // netty must not set the available processors itself (the node does)
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        Path abs = home.toAbsolutePath().normalize();
        Settings settings = Settings.builder()
                .put("cluster.name", System.getProperty("dts.es.cluster", "dts-local"))
                .put("node.name", "dts-node")
                .put("discovery.type", "single-node")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("transport.tcp.port", freePort())
                .put("path.home", abs.toString())
                .put("path.data", abs.resolve("data").toString())
                .build();
        Node n = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null, Collections.<String, String>emptyMap(), null),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true) {
            @Override
            protected void registerDerivedNodeNameWithLogger(String nodeName) {
            }
        };
        try {
            n.start();
            waitForYellow(port);
        } catch (Exception e) {
            closeQuietly(n);
            throw new IllegalStateException("search server failed to start on port " + port, e);
        }
        node = n;
    }

    public static synchronized void stop() {
        if (node != null) {
            closeQuietly(node);
            node = null;
        }
    }

    private static void waitForYellow(int port) throws IOException {
        URL url = new URL("http://127.0.0.1:" + port + "/_cluster/health?wait_for_status=yellow&timeout=60s");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setReadTimeout(70000);
        try (InputStream in = c.getInputStream()) {
            if (c.getResponseCode() != 200) {
                throw new IOException("cluster health answered " + c.getResponseCode());
            }
        } finally {
            c.disconnect();
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(Node n) {
        try {
            n.close();
        } catch (IOException ignored) {
            // nothing left to do
        }
    }
}

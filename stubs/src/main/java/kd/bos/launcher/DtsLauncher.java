// Stand-in for the platform's launcher: starts the embedded search server and the DTS services, then stays up.
package kd.bos.launcher;

import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dts.service.DtsInitService;
import kd.bos.dts.service.DtsService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtsLauncher {

    private static final Log log = LogFactory.getLog(DtsLauncher.class);

    public static void main(String[] args) throws InterruptedException {
        Path dataDir = Paths.get(System.getProperty("dts.data.dir", "./data")).toAbsolutePath().normalize();
        int port = Integer.parseInt(System.getProperty("dts.es.port", "9200"));
        if (System.getProperty("dts.db.url") == null) {
            // file databases kept open while this runs, so the H2 shell joins them through this process
            System.setProperty("dts.db.url", "jdbc:h2:file:" + dataDir.resolve("db").toString().replace('\\', '/')
                    + "/{account};AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1");
        }
        EmbeddedSearchServer.start(dataDir.resolve("es"), port);
        Runtime.getRuntime().addShutdownHook(new Thread(EmbeddedSearchServer::stop));
        log.info("search server started on 127.0.0.1:" + port);

        DtsInitService initService = new DtsInitService();
        initService.start();
        log.info("DtsInitService started: " + initService.isStarted());
        DtsService service = new DtsService();
        service.start();
        log.info("DtsService started: " + service.isStarted());

        Thread.currentThread().join();
    }
}

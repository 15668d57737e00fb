package oracle.sysman.da.web.utils;

import java.util.TimerTask;
import java.util.logging.Logger;

import com.sun.grizzly.http.embed.GrizzlyWebServer;

/**
 * ShutdownTask - stops the DA web server and ends the DaWebCli process
 * (run by the auto-shutdown timer and by the shutdown page).
 */
public class ShutdownTask extends TimerTask {

    private static final Logger logger = Logger.getLogger(ShutdownTask.class.getName());

    private final GrizzlyWebServer server;

    public ShutdownTask(GrizzlyWebServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        logger.info("DA web server shutting down");
        System.out.println("DA_WEB: shutting down");
        try {
            if (server != null) {
                server.stop();
            }
        } finally {
            System.exit(0);
        }
    }
}

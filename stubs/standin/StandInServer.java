/*
 * Stand-in servers for the outside hosts that this program calls (the lab, web-album, licence and
 * update servers). It is not part of the program: the README's start command and the tests start
 * it on this machine, and -Djdk.net.hosts.file=stubs/hosts points the program's host names at it.
 * Each part's handlers live in their own class; the data they keep lies under one folder.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Starts the stand-ins over the data folder root; HTTP listens on the given port. */
    public static HttpServer start(File root, int httpPort) throws IOException {
        root.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        LabServer.register(server, root);
        WebServer.register(server, root);
        UpdateServer.register(server, root);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "standin-data");
        start(root, Integer.getInteger("standin.httpPort", 80));
        System.out.println("Stand-in servers running over " + root.getAbsolutePath());
    }
}

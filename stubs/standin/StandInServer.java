/*
 * Stand-in servers for the outside hosts that this program calls (the lab, web-album, licence and
 * update servers). It is not part of the program: the README's start command and the tests start
 * it on this machine, and -Djdk.net.hosts.file=stubs/hosts points the program's host names at it.
 * Each part's handlers live in their own class; the data they keep lies under one folder.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Starts the stand-ins over the data folder root; HTTP listens on the given port. */
    public static HttpServer start(File root, int httpPort) throws IOException {
        root.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        LabServer.register(server, root);
        WebServer.register(server, root);
        UpdateServer.register(server, root);
        server.start();
        front(httpPort, server.getAddress().getPort());
        return server;
    }

    /**
     * The program sends some query characters unencoded (the "|*|" parameter separators), which
     * HttpServer refuses with 400. This front listens on the public port, percent-encodes such
     * characters in each request line, asks for one request per connection and passes the
     * connection on to the server.
     */
    static void front(int port, int target) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    Thread relay = new Thread(() -> relay(client, target));
                    relay.setDaemon(true);
                    relay.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in http front " + port);
        accept.setDaemon(true);
        accept.start();
    }

    private static void relay(Socket client, int target) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", target)) {
            InputStream in = c.getInputStream();
            OutputStream toServer = server.getOutputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            int first = line.indexOf(' '), last = line.lastIndexOf(' ');
            if (first > 0 && last > first) {
                line = line.substring(0, first + 1) + encode(line.substring(first + 1, last)) + line.substring(last);
            }
            StringBuilder head = new StringBuilder(line).append("\r\n");
            for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
                if (!h.toLowerCase().startsWith("connection:")) {
                    head.append(h).append("\r\n");
                }
            }
            head.append("Connection: close\r\n\r\n");
            toServer.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            toServer.flush();
            Thread body = new Thread(() -> {
                try {
                    in.transferTo(toServer);
                } catch (IOException e) {
                    // the exchange is over
                }
            });
            body.setDaemon(true);
            body.start();
            server.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Percent-encodes what a URI may not hold, including a '%' that starts no escape. */
    static String encode(String target) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);
            boolean escape = ch == '%' && i + 2 < target.length()
                    && Character.digit(target.charAt(i + 1), 16) >= 0 && Character.digit(target.charAt(i + 2), 16) >= 0;
            if (ch > ' ' && ch < 127 && " \"<>\\^`{|}".indexOf(ch) < 0 && (ch != '%' || escape)) {
                sb.append(ch);
            } else {
                sb.append(String.format("%%%02X", (int) ch & 0xff));
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "standin-data");
        start(root, Integer.getInteger("standin.httpPort", 80));
        System.out.println("Stand-in servers running over " + root.getAbsolutePath());
    }
}

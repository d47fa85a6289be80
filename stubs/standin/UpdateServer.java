/*
 * Stand-in for the update server (see StandInServer); not part of the program. It serves the
 * update logs (update_log.php), the update files they name and the template and mask files from
 * the folder <root>/updates/<host>/<path>, e.g. the program log of version 5.7.0 from
 * updates/www.photo-service.example/client/updates/5.7.0/update_log.php. The query is not used.
 * A file that the folder doesn't hold answers 404, which the program reads as "no update".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

class UpdateServer {

    static void register(HttpServer server, File root) throws IOException {
        File folder = new File(root, "updates");
        folder.mkdirs();
        String[] paths = {"/client/updates/", "/client/standalone_td_updates/",
            "/client/proj_sales_updates/", "/studio/updates/", "/updates/"};
        for (String path : paths) {
            server.createContext(path, exchange -> serve(exchange, folder));
        }
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":.*", "");
        File file = new File(new File(folder, host), exchange.getRequestURI().getPath());
        boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}

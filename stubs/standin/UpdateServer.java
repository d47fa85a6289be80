/*
 * Stand-in server (see StandInServer): placeholder until its part fills it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;

class UpdateServer {

    static void register(HttpServer server, File root) throws IOException {
    }
}

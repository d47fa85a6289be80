package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Starts the stand-in servers once for the whole test run, over a fresh data folder. */
public final class StandIns {
    private static File root;

    public static synchronized File start() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("standin").toFile();
            StandInServer.start(root, 80);
        }
        return root;
    }
}

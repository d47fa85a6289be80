/*
 * Stand-in for the update server (see StandInServer); not part of the program. It serves the
 * update logs (update_log.php), the update files they name and the template and mask files from
 * the folder <root>/updates/<host>/<path>, e.g. the program log of version 5.7.0 from
 * updates/www.photo-service.example/client/updates/5.7.0/update_log.php. The query is not used.
 * A file that the folder doesn't hold answers 404, which the program reads as "no update"; an
 * update log that it doesn't hold lists no files.
 * On first start the folder gets the update of lab 2 (the lab LabServer starts with), built from
 * the start data (standin.startData, else src/main/dist, else the working folder, which
 * the tests fill from it): 2.lab, the lab's settings (the config LabServer serves for it), one zip
 * per album company of its AlbumCompanies folder, templates.zip of its LabTemplates folder (the
 * lab's template groups), and the lab's update log naming them with a description of what they
 * hold; the log lies also at updates.photoria.example/updates/labs/2/, where Find More Labs reads it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class UpdateServer {

    static void register(HttpServer server, File root) throws IOException {
        File folder = new File(root, "updates");
        folder.mkdirs();
        seedLabUpdate(folder);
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
        if (inside && !file.exists() && file.getName().equals("update_log.php")) {
            file = emptyLog(folder);
        }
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

    /** The log of an update that holds no files. */
    private static File emptyLog(File folder) throws IOException {
        File log = new File(folder, "empty_update_log.xml");
        if (!log.exists()) {
            Files.write(log.toPath(), "<update-log></update-log>\n".getBytes(StandardCharsets.UTF_8));
        }
        return log;
    }

    static final String LAB_UPDATES = "http://www.acme-imaging.example/studio/updates/labs/";

    /** Lays lab 2's update (settings, album companies and template groups) in a folder that has none. */
    private static void seedLabUpdate(File folder) throws IOException {
        File start = new File(System.getProperty("standin.startData", "src/main/dist"));
        if (!start.isDirectory()) {
            start = new File("").getAbsoluteFile();
        }
        String url = LAB_UPDATES + "2/";
        File lab = new File(folder, url.replaceFirst("^http://", ""));
        File[] companies = new File(start, "AlbumCompanies").listFiles(File::isDirectory);
        File templates = new File(start, "LabTemplates");
        if (lab.exists() || companies == null) {
            return;
        }
        lab.mkdirs();
        Arrays.sort(companies);
        StringBuilder log = new StringBuilder("<update-log>\n  <description>" + url + "description.html</description>\n");
        StringBuilder description = new StringBuilder("The lab's settings<p>Album companies:");
        Files.write(new File(lab, "2.lab").toPath(), LabServer.LAB_2_XML.getBytes(StandardCharsets.UTF_8));
        log.append(updateFile("2.lab", "lab-lite-dir", url + "2.lab"));
        for (File company : companies) {
            zip(company, company.getName() + "/", new File(lab, company.getName() + ".zip"));
            log.append(updateFile(company.getName(), "album-co-dir", url + company.getName() + ".zip"));
            description.append(" ").append(company.getName());
        }
        if (templates.isDirectory()) {
            zip(templates, "", new File(lab, "templates.zip"));
            log.append(updateFile("templates.zip", "lab-templates-dir", url + "templates.zip"));
            description.append("<p>The lab's template groups");
        }
        log.append("</update-log>\n");
        Files.write(new File(lab, "description.html").toPath(), description.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(lab, "update_log.php").toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        File findLabs = new File(folder, "updates.photoria.example/updates/labs/2");
        findLabs.mkdirs();
        Files.write(new File(findLabs, "update_log.php").toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String updateFile(String name, String location, String download) {
        return "  <update-file><file-name>" + name + "</file-name><version>1.0</version><file-location>"
                + location + "</file-location><download-path>" + download
                + "</download-path><os>all</os><lab-id>2</lab-id></update-file>\n";
    }

    /** Zips the files under dir, each entry named prefix + its path inside dir. */
    private static void zip(File dir, String prefix, File target) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (Path f : files) {
                out.putNextEntry(new ZipEntry(prefix + dir.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
    }
}

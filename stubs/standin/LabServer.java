/*
 * Stand-in for the lab servers (see StandInServer); not part of the program. It answers the lab
 * API (lab_api.php), the upload statistics API (dslp_stats_api.php), the lab config download, the
 * partner lab's pages and its per-file upload socket, the web-store order list, and it runs the
 * order socket that order zips are uploaded to. Everything it answers comes from its data folder,
 * <root>/lab:
 *   labs/<id>/lab.xml          the lab's config (zipped by get_config_file); its <order-server>
 *                              entries ("host_port_alias") name the port of the order socket
 *   labs/<id>/lab.properties   name, tag ("lite" also lists it in get_lite_labs), password (the
 *                              photographer password photographer_login checks), login-url
 *                              (answer of check_user_password_required, else "decline"), contact
 *   partner.properties         address (host:port of the partner lab's file socket)
 *   partner-accounts.properties  CustomerID=password of the partner lab's customers
 *   market/accounts.properties photographer id=web album password; market/<id>.xml their orders
 *   uploads/<n>.properties     uploads registered by set_upload_started / set_upload_completed
 *   orders/<session>.zip       order files received on the order socket
 *   partner-orders/<OrderID>/  files received on the partner socket (order.properties holds the
 *                              account and UniqueID)
 *   processed.log              one line per set_order_processed call
 * On first start an empty folder gets one lab (id 2, LAB_2_XML, password "studio"), one partner
 * account (1001 / "millers") and the partner address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LabServer {

    static final long SESSION_MODE = 323478995L;
    static final long WHOLE_FILE_MODE = 323478994L;
    static final long RESUME_MODE = 323478996L;
    static final String SEPARATOR = "|*|";

    /** The config of the lab the stand-in starts with. */
    static final String LAB_2_XML = ""
            + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<lab>\n"
            + "  <lab-id>2</lab-id>\n"
            + "  <lab-name>Northwind Photo Lab</lab-name>\n"
            + "  <max-upload-size>50</max-upload-size>\n"
            + "  <show-order-id-field>true</show-order-id-field>\n"
            + "  <show-image-notes>true</show-image-notes>\n"
            + "  <bw-id>BW</bw-id>\n"
            + "  <sepia-id>SEP</sepia-id>\n"
            + "  <require-lab-authorized-account-login>true</require-lab-authorized-account-login>\n"
            + "  <order-server>www.photoservice.example_9400_main</order-server>\n"
            + "  <print><id>1</id><description>4x6</description><width>4</width><height>6</height><price>0.29</price><min-resolution><x-pixel-min>60</x-pixel-min><y-pixel-min>90</y-pixel-min></min-resolution></print>\n"
            + "  <print><id>2</id><description>5x7</description><width>5</width><height>7</height><price>1.49</price><min-resolution><x-pixel-min>50</x-pixel-min><y-pixel-min>70</y-pixel-min></min-resolution></print>\n"
            + "  <print><id>3</id><description>8x10</description><width>8</width><height>10</height><price>3.99</price><min-resolution><x-pixel-min>80</x-pixel-min><y-pixel-min>100</y-pixel-min></min-resolution></print>\n"
            + "  <print><id>4</id><description>11x14</description><width>11</width><height>14</height><price>9.99</price><min-resolution><x-pixel-min>110</x-pixel-min><y-pixel-min>140</y-pixel-min></min-resolution></print>\n"
            + "  <image-service><id>BW</id><description>Black and White</description><price>0.50</price></image-service>\n"
            + "  <image-service><id>SEP</id><description>Sepia</description><price>0.50</price></image-service>\n"
            + "  <image-service><id>RET</id><description>Retouch</description><price>5.00</price></image-service>\n"
            + "  <order-service><id>GLOSSY</id><description>Glossy</description><button-group>1</button-group><group>Paper</group><paper-type>true</paper-type><initially-selected>true</initially-selected></order-service>\n"
            + "  <order-service><id>LUSTER</id><description>Luster</description><button-group>1</button-group><group>Paper</group><paper-type>true</paper-type></order-service>\n"
            + "  <order-service><id>TEXTURE</id><description>Texture Spray</description><price>1.00</price><group>Finishing</group></order-service>\n"
            + "</lab>\n";

    private final File data;
    private static final Set<Integer> listening = new TreeSet<Integer>();

    LabServer(File root) {
        this.data = new File(root, "lab");
    }

    static void register(HttpServer server, File root) throws IOException {
        final LabServer lab = new LabServer(root);
        lab.seed();
        server.createContext("/lab_api.php", ex -> lab.answer(ex, lab.labApi(query(ex))));
        server.createContext("/dslp_stats_api.php", ex -> lab.answer(ex, lab.statsApi(query(ex))));
        server.createContext("/client/utils/get_config_file.php", lab::configFile);
        server.createContext("/Support/", lab::partnerPage);
        server.createContext("/support/", lab::partnerPage);
        server.createContext("/dslp_api.php", ex -> lab.answer(ex, lab.marketApi(query(ex))));
        lab.startSockets();
    }

    // ---------------------------------------------------------------- data folder

    private void seed() throws IOException {
        File labs = new File(data, "labs");
        if (!labs.exists()) {
            File two = new File(labs, "2");
            two.mkdirs();
            Files.write(new File(two, "lab.xml").toPath(), LAB_2_XML.getBytes(StandardCharsets.UTF_8));
            Properties p = new Properties();
            p.setProperty("name", "Northwind Photo Lab");
            p.setProperty("tag", "lite");
            p.setProperty("password", "studio");
            p.setProperty("contact", "Northwind Photo Lab|12 Harbour Road|555-0100");
            store(p, new File(two, "lab.properties"));
        }
        File partner = new File(data, "partner.properties");
        if (!partner.exists()) {
            Properties p = new Properties();
            p.setProperty("address", "www.acme.example:9401");
            store(p, partner);
            Properties accounts = new Properties();
            accounts.setProperty("1001", "millers");
            store(accounts, new File(data, "partner-accounts.properties"));
        }
    }

    static Properties load(File f) {
        Properties p = new Properties();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    static void store(Properties p, File f) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    private File labDir(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File dir = new File(new File(data, "labs"), id);
        return dir.isDirectory() ? dir : null;
    }

    private List<File> labDirs() {
        List<File> dirs = new ArrayList<File>();
        File[] files = new File(data, "labs").listFiles();
        if (files != null) {
            for (File f : files) {
                if (new File(f, "lab.properties").exists()) {
                    dirs.add(f);
                }
            }
        }
        dirs.sort(null);
        return dirs;
    }

    private synchronized String nextId(String counterName) throws IOException {
        File counter = new File(data, counterName + ".counter");
        int n = counter.exists() ? Integer.parseInt(new String(Files.readAllBytes(counter.toPath())).trim()) : 0;
        n++;
        Files.write(counter.toPath(), String.valueOf(n).getBytes());
        return String.valueOf(n);
    }

    // ---------------------------------------------------------------- HTTP

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(key, value);
        }
        return q;
    }

    /** The "|*|"-separated parameters, each URL-decoded on its own. */
    static List<String> parameters(Map<String, String> q) {
        List<String> list = new ArrayList<String>();
        String raw = q.get("parameters");
        if (raw == null) {
            return list;
        }
        raw = raw.replace("%7C*%7C", SEPARATOR).replace("%7C%2A%7C", SEPARATOR);
        int start = 0;
        while (true) {
            int at = raw.indexOf(SEPARATOR, start);
            String part = at < 0 ? raw.substring(start) : raw.substring(start, at);
            list.add(WebServer.decode(part));
            if (at < 0) {
                break;
            }
            start = at + SEPARATOR.length();
        }
        return list;
    }

    private void answer(HttpExchange ex, String body) throws IOException {
        if (body == null) {
            send(ex, 404, "Not found\n".getBytes(), "text/plain");
        } else {
            send(ex, 200, body.getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase();
    }

    // lab_api.php
    String labApi(Map<String, String> q) throws IOException {
        String function = q.get("function");
        List<String> params = parameters(q);
        if ("get_labs".equals(function) || "get_lite_labs".equals(function)) {
            StringBuilder sb = new StringBuilder();
            for (File dir : labDirs()) {
                Properties p = load(new File(dir, "lab.properties"));
                if ("get_lite_labs".equals(function) && !"lite".equals(p.getProperty("tag"))) {
                    continue;
                }
                sb.append(dir.getName()).append(SEPARATOR).append(p.getProperty("name", dir.getName()))
                        .append(SEPARATOR).append(p.getProperty("tag", "standard")).append('\n');
            }
            return sb.toString();
        }
        if ("check_user_password_required".equals(function)) {
            File dir = params.isEmpty() ? null : labDir(params.get(0));
            if (dir == null) {
                return "error\n";
            }
            return load(new File(dir, "lab.properties")).getProperty("login-url", "decline") + "\n";
        }
        if ("photographer_login".equals(function)) {
            File dir = params.isEmpty() ? null : labDir(params.get(0));
            String password = params.size() > 1 ? params.get(1) : null;
            String expected = dir == null ? null : load(new File(dir, "lab.properties")).getProperty("password");
            return (expected != null && expected.equals(password) ? "accept" : "decline") + "\n";
        }
        if ("get_lab_contact_info".equals(function)) {
            String name = params.isEmpty() ? "" : params.get(0);
            for (File dir : labDirs()) {
                Properties p = load(new File(dir, "lab.properties"));
                if (name.equals(p.getProperty("name")) || name.equals(dir.getName())) {
                    return p.getProperty("contact", "").replace("|", "\n") + "\n";
                }
            }
            return "";
        }
        if ("set_order_processed".equals(function)) {
            synchronized (this) {
                data.mkdirs();
                try (FileWriter w = new FileWriter(new File(data, "processed.log"), true)) {
                    w.write(String.join("\t", params) + "\n");
                }
            }
            return "ok\n";
        }
        return null;
    }

    // dslp_stats_api.php
    String statsApi(Map<String, String> q) throws IOException {
        String function = q.get("function");
        List<String> params = parameters(q);
        if ("set_upload_started".equals(function) && params.size() == 3) {
            String id = nextId("upload");
            Properties p = new Properties();
            p.setProperty("photographer", params.get(0));
            p.setProperty("bytes", params.get(1));
            p.setProperty("lab", params.get(2));
            p.setProperty("completed", "false");
            store(p, new File(new File(data, "uploads"), id + ".properties"));
            return id + "\n";
        }
        if ("set_upload_completed".equals(function) && params.size() == 1) {
            File f = new File(new File(data, "uploads"), params.get(0) + ".properties");
            if (!params.get(0).matches("[0-9]+") || !f.exists()) {
                return "error\n";
            }
            Properties p = load(f);
            p.setProperty("completed", "true");
            store(p, f);
            return "ok\n";
        }
        return null;
    }

    // get_config_file.php?lid=<id>: a zip holding the lab's lab.xml
    void configFile(HttpExchange ex) throws IOException {
        File dir = labDir(query(ex).get("lid"));
        File xml = dir == null ? null : new File(dir, "lab.xml");
        if (xml == null || !xml.exists()) {
            answer(ex, null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lab.xml"));
            zip.write(Files.readAllBytes(xml.toPath()));
            zip.closeEntry();
        }
        send(ex, 200, bytes.toByteArray(), "application/zip");
    }

    // dslp_api.php on www.acme-imaging.example: the web-store order list
    String marketApi(Map<String, String> q) throws IOException {
        if (!"market_order_query".equals(q.get("function"))) {
            return null;
        }
        List<String> params = parameters(q);
        String pid = params.size() > 0 ? params.get(0) : "";
        String pw = params.size() > 1 ? params.get(1) : "";
        File market = new File(data, "market");
        String expected = load(new File(market, "accounts.properties")).getProperty(pid);
        if (expected == null || !expected.equals(pw) || !pid.matches("[A-Za-z0-9_.@-]+")) {
            return "<market-order-list error=\"login\"/>\n";
        }
        File orders = new File(market, pid + ".xml");
        return orders.exists() ? new String(Files.readAllBytes(orders.toPath()), StandardCharsets.UTF_8)
                : "<market-order-list/>\n";
    }

    // the partner lab's pages: login, account lookup and completion check
    void partnerPage(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().toLowerCase();
        Map<String, String> q = query(ex);
        Properties accounts = load(new File(data, "partner-accounts.properties"));
        if (page.endsWith("/login.asp")) {
            String id = WebServer.decode(q.getOrDefault("CustomerID", ""));
            if (!q.containsKey("CustomerID")) {
                answer(ex, "Login page\n");
                return;
            }
            String pw = WebServer.decode(q.getOrDefault("Password", ""));
            answer(ex, pw.equals(accounts.getProperty(id)) ? "Success\n" : "Error: login refused\n");
        } else if (page.endsWith("/torberelget.aspx") || page.endsWith("/labprintsproofget.aspx")) {
            String id = WebServer.decode(q.getOrDefault("CustomerID", ""));
            if (!accounts.containsKey(id)) {
                answer(ex, "Error: unknown customer\n");
                return;
            }
            String orderId = nextId("partner-order");
            String uniqueId = "U" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            Properties order = new Properties();
            order.setProperty("customer", id);
            order.setProperty("UniqueID", uniqueId);
            order.setProperty("kind", page.endsWith("/torberelget.aspx") ? "order" : "proof");
            store(order, new File(new File(new File(data, "partner-orders"), orderId), "order.properties"));
            String address = load(new File(data, "partner.properties")).getProperty("address");
            answer(ex, "Success UniqueID=" + uniqueId + "&OrderID=" + orderId + "&Server=" + address + "\n");
        } else if (page.endsWith("/labprintscomplete.aspx") || page.endsWith("/labprintsproofcomplete.aspx")) {
            String uniqueId = q.getOrDefault("UniqueID", "");
            File dir = partnerOrderByUniqueId(uniqueId);
            boolean done = dir != null && new File(dir, "1234567.ini").exists();
            if (done) {
                Properties order = load(new File(dir, "order.properties"));
                order.setProperty("completed", "true");
                store(order, new File(dir, "order.properties"));
            }
            answer(ex, done ? "1\n" : "0\n");
        } else {
            answer(ex, null);
        }
    }

    private File partnerOrderByUniqueId(String uniqueId) {
        File[] dirs = new File(data, "partner-orders").listFiles();
        if (dirs != null && uniqueId.length() > 0) {
            for (File dir : dirs) {
                if (uniqueId.equals(load(new File(dir, "order.properties")).getProperty("UniqueID"))) {
                    return dir;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- sockets

    private static final Pattern SERVER_ENTRY = Pattern.compile("<order-server>\\s*[^<_-]+[_-]([0-9]+)[_-][^<]*</order-server>");

    private void startSockets() throws IOException {
        for (File dir : labDirs()) {
            File xml = new File(dir, "lab.xml");
            if (!xml.exists()) {
                continue;
            }
            Matcher m = SERVER_ENTRY.matcher(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                listen(Integer.parseInt(m.group(1)), true);
            }
        }
        String address = load(new File(data, "partner.properties")).getProperty("address", "");
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            listen(Integer.parseInt(address.substring(colon + 1)), false);
        }
    }

    private void listen(final int port, final boolean orderSocket) throws IOException {
        synchronized (listening) {
            if (!listening.add(port)) {
                return;
            }
        }
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket socket = s) {
                            if (orderSocket) {
                                receiveOrder(socket);
                            } else {
                                receivePartnerFile(socket);
                            }
                        } catch (IOException e) {
                            System.err.println("stand-in lab socket: " + e);
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in lab socket " + port);
        t.setDaemon(true);
        t.start();
    }

    /**
     * The order socket: session mode answers a session id, whole-file mode starts over, resume
     * mode answers how many bytes of the session are stored. Then a length and the bytes follow;
     * the file is complete once the stored length equals it.
     */
    void receiveOrder(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        File orders = new File(data, "orders");
        orders.mkdirs();
        long mode = in.readLong();
        String session;
        long offset = 0;
        if (mode == SESSION_MODE) {
            session = "S" + nextId("session");
            out.writeUTF(session);
            out.flush();
        } else if (mode == WHOLE_FILE_MODE) {
            session = "S" + nextId("session");
        } else if (mode == RESUME_MODE) {
            session = in.readUTF();
            if (!session.matches("S[0-9]+")) {
                return;
            }
            File part = new File(orders, session + ".part");
            offset = part.exists() ? part.length() : 0;
            out.writeLong(offset);
            out.flush();
        } else {
            return;
        }
        long length = in.readLong();
        File part = new File(orders, session + ".part");
        try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
            file.setLength(offset);
            file.seek(offset);
            byte[] buffer = new byte[8192];
            long stored = offset;
            int n;
            while (stored < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - stored))) != -1) {
                file.write(buffer, 0, n);
                stored += n;
            }
        }
        if (part.length() == length) {
            part.renameTo(new File(orders, session + ".zip"));
        }
    }

    /**
     * The partner lab's file socket: "TorbeRel\<OrderID>\<file name>\n<size>\n", an answer line,
     * the bytes, then a result line; the file goes to partner-orders/<OrderID>/.
     */
    void receivePartnerFile(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String header = readLine(in);
        String size = readLine(in);
        String[] parts = header == null ? new String[0] : header.split("\\\\");
        File dir = parts.length == 3 ? new File(new File(data, "partner-orders"), parts[1]) : null;
        if (dir == null || !parts[1].matches("[0-9]+") || !new File(dir, "order.properties").exists()
                || !parts[2].matches("[^/\\\\]+") || parts[2].equals("order.properties") || size == null
                || !size.trim().matches("[0-9]+")) {
            out.write("Error: unknown order\n".getBytes());
            out.flush();
            return;
        }
        out.write("Ready\n".getBytes());
        out.flush();
        long length = Long.parseLong(size.trim());
        File target = new File(dir, parts[2]);
        long stored = 0;
        try (OutputStream file = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while (stored < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - stored))) != -1) {
                file.write(buffer, 0, n);
                stored += n;
            }
        }
        if (stored == length) {
            out.write(("Received " + parts[2] + "\n").getBytes());
        } else {
            target.delete();
            out.write(("Error: " + parts[2] + " incomplete\n").getBytes());
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }
}

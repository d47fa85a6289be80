/*
 * Stand-in (see StandInServer) for the web-album / storefront web site and its account, billing
 * and licence services, which can't be had. It serves, over the data folder's web/ subfolder:
 *  - dslp_api.php, album_review_api.php, storefront_api.php: "function=<fn>&parameters=a|*|b";
 *  - web_services.php?method=<m>: XML in, XML out (ResponseAttribute key=... elements);
 *  - the pages the embedded browser loads (photographer_login_dslp.phtml, index_dslp.php), built
 *    from what it holds, with the page ids and hidden inputs the client reads;
 *  - site/utils/web_image_upload.php (image uploads) and the help pages under website2/.
 * Held data: accounts/<pid>.properties, events/<ev>.properties, orders/<oid>.properties (web
 * orders placed in an event, put there by whoever sets up the data: pid, event, last_name,
 * images, sizes.<image>, albums, album.<id>, billing, card), pricelists/<pid>/, uploads/<ev>/<size>/,
 * keys/<pid>.pk|.ppk and cdata/<pid>/ (card files encrypted with the account's uploaded key).
 * Sign-in is a plain check of the e-mail and MD5 password kept per account. As licence server it
 * always refuses: get_registered_components names no product and the trial check finds none.
 * Billing always answers unpaid. The https API is served on 127.0.0.1:443 with a self-signed key
 * made by the JDK's keytool (file: system property standin.keystore, else
 * <data folder>/standin-tls.p12, password "changeit"); clients trust it through
 * -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=changeit.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.torberel.utils.DataEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class WebServer {

    static final String SEP = "|*|";
    static final String SEP_REGEX = "\\|\\*\\|";
    static final String LINE_SEP_REGEX = "\\|-\\|";
    static final String KEYSTORE_PASSWORD = "changeit";
    private static final String HOSTS = "dns:www.alpha-site.example,dns:local.alpha-site.example,"
        + "dns:dev.alpha-site.example,dns:www.beta-site.example,dns:www.gamma-site.example,"
        + "dns:www.delta-site.example,dns:localhost,ip:127.0.0.1";

    private final File data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private WebServer(File root) {
        this.data = new File(root, "web");
        data.mkdirs();
    }

    static void register(HttpServer server, File root) throws IOException {
        WebServer web = new WebServer(root);
        server.createContext("/photographer_login_dslp.phtml", http(web::page));
        server.createContext("/index_dslp.php", http(web::page));
        server.createContext("/site/utils/web_image_upload.php", http(web::upload));
        server.createContext("/website2/lpds_files/", http(web::help));
        server.createContext("/event_preview.php", http(web::preview));
        Map<String, Handler> routes = new HashMap<>();
        routes.put("/dslp_api.php", ex -> web.api(ex, web::dslpApi));
        routes.put("/album_review_api.php", ex -> web.api(ex, web::albumReviewApi));
        routes.put("/storefront_api.php", ex -> web.api(ex, web::storefrontApi));
        routes.put("/web_services.php", web::webServices);
        routes.put("/index_dslp.php", web::page);
        routes.put("/photographer_login_dslp.phtml", web::page);
        serveHttps(sslContext(root), routes);
    }

    // ------------------------------------------------------------------ https set-up

    private static SSLContext sslContext(File root) throws IOException {
        File store = new File(System.getProperty("standin.keystore", new File(root, "standin-tls.p12").getPath()));
        try {
            synchronized (WebServer.class) {
                if (!store.exists()) {
                    store.getAbsoluteFile().getParentFile().mkdirs();
                    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
                    Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.alpha-site.example",
                        "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12", "-keystore", store.getPath(),
                        "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
                    if (p.waitFor() != 0) {
                        throw new IOException("keytool failed");
                    }
                }
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not set up https: " + e, e);
        }
    }

    // ------------------------------------------------------------------ plumbing

    interface Api {
        Object call(String fn, String[] p, Exchange ex) throws IOException;
    }

    private void api(Exchange ex, Api api) throws IOException {
        try {
            Map<String, String> q = query(ex.rawQuery);
            String body = null;
            if ("POST".equals(ex.method)) {
                byte[] b = ex.body;
                body = new String(b, StandardCharsets.ISO_8859_1);
                if (q.get("function") == null) {
                    // update_album posts "function=..&parameters=.." with the values left as sent
                    q.putAll(rawForm(body));
                }
            }
            String fn = q.getOrDefault("function", "");
            String params = q.getOrDefault("parameters", "");
            String[] p = params.split(SEP_REGEX, -1);
            ex.attrs.put("body", body);
            Object reply = api.call(fn, p, ex);
            if (reply == null) {
                reply = "decline";
            }
            byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
            send(ex, 200, "text/plain", out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("error\n" + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(decode(k), decode(v));
        }
        return map;
    }

    private static Map<String, String> rawForm(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static void send(Exchange ex, int code, String type, byte[] out) {
        ex.code = code;
        ex.type = type;
        ex.reply = out;
    }

    /** One request and its reply, whichever server it came through. */
    static final class Exchange {
        String method;
        String path;
        String rawQuery;
        byte[] body = new byte[0];
        final Map<String, Object> attrs = new HashMap<>();
        int code = 404;
        String type = "text/plain";
        byte[] reply = new byte[0];
    }

    interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    private static com.sun.net.httpserver.HttpHandler http(Handler h) {
        return hx -> {
            Exchange ex = new Exchange();
            ex.method = hx.getRequestMethod();
            ex.path = hx.getRequestURI().getPath();
            ex.rawQuery = hx.getRequestURI().getRawQuery();
            ex.body = hx.getRequestBody().readAllBytes();
            h.handle(ex);
            hx.getResponseHeaders().set("Content-Type", ex.type);
            hx.sendResponseHeaders(ex.code, ex.reply.length == 0 ? -1 : ex.reply.length);
            try (OutputStream os = hx.getResponseBody()) {
                os.write(ex.reply);
            }
        };
    }

    /**
     * The https side is a small HTTP/1.1 server of its own: the program sends "|*|" unencoded in
     * its query strings, which the JDK's HttpServer refuses as an invalid URI.
     */
    private static void serveHttps(SSLContext ctx, Map<String, Handler> routes) throws IOException {
        SSLServerSocket listener = (SSLServerSocket) ctx.getServerSocketFactory()
            .createServerSocket(443, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = listener.accept();
                    Thread t = new Thread(() -> serveConnection(s, routes), "web stand-in https");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "web stand-in https accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serveConnection(Socket s, Map<String, Handler> routes) {
        try (Socket socket = s) {
            InputStream in = new java.io.BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Exchange ex = new Exchange();
            ex.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            ex.path = q < 0 ? target : target.substring(0, q);
            ex.rawQuery = q < 0 ? null : target.substring(q + 1);
            int length = 0;
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(h.substring(colon + 1).trim());
                }
            }
            ex.body = in.readNBytes(length);
            Handler h = routes.get(ex.path);
            if (h != null) {
                h.handle(ex);
            }
            OutputStream out = socket.getOutputStream();
            String head = "HTTP/1.1 " + ex.code + (ex.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + ex.type
                + "\r\nContent-Length: " + ex.reply.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(ex.method)) {
                out.write(ex.reply);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the connection is dropped
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
                int n = b.length();
                return n > 0 && b.charAt(n - 1) == '\r' ? b.substring(0, n - 1) : b.toString();
            }
            b.append((char) c);
        }
        return b.length() == 0 ? null : b.toString();
    }

    private static String lines(List<String> l) {
        return String.join("\n", l);
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String arg(String[] p, int i) {
        return i < p.length ? decode(p[i]) : "";
    }

    /** A single file-name component, or null when it names anything else. */
    private static String safeName(String s) {
        return s == null || s.isEmpty() || s.contains("/") || s.contains("\\") || s.startsWith(".") ? null : s;
    }

    // ------------------------------------------------------------------ records

    private synchronized Properties load(String kind, String id) {
        Properties p = new Properties();
        if (safeName(id) == null) {
            return null;
        }
        File f = new File(new File(data, kind), id + ".properties");
        if (!f.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    private synchronized void save(String kind, String id, Properties p) {
        File dir = new File(data, kind);
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, id + ".properties"))) {
            p.store(out, kind);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized List<String> ids(String kind) {
        List<String> ids = new ArrayList<>();
        String[] names = new File(data, kind).list();
        if (names != null) {
            java.util.Arrays.sort(names);
            for (String n : names) {
                if (n.endsWith(".properties")) {
                    ids.add(n.substring(0, n.length() - ".properties".length()));
                }
            }
        }
        return ids;
    }

    private synchronized String newId(String kind, int first) {
        int next = first;
        for (String id : ids(kind)) {
            try {
                next = Math.max(next, Integer.parseInt(id) + 1);
            } catch (NumberFormatException e) {
                // ids not made here
            }
        }
        return String.valueOf(next);
    }

    private String accountByEmail(String email) {
        for (String pid : ids("accounts")) {
            Properties a = load("accounts", pid);
            if (a != null && email.equalsIgnoreCase(a.getProperty("email", ""))) {
                return pid;
            }
        }
        return null;
    }

    private boolean passwordOk(String pid, String md5Password) {
        Properties a = load("accounts", pid);
        return a != null && !md5Password.isEmpty() && md5Password.equals(a.getProperty("password"));
    }

    private List<String> eventsOf(String pid) {
        List<String> events = new ArrayList<>();
        for (String ev : ids("events")) {
            Properties e = load("events", ev);
            if (e != null && pid.equals(e.getProperty("pid"))) {
                events.add(ev);
            }
        }
        return events;
    }

    /** The event's album as sent by update_album: group name -> image names. */
    private static Map<String, List<String>> albumGroups(Properties event) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        String[] p = event.getProperty("album", "").split(SEP_REGEX, -1);
        for (int i = 1; i + 1 < p.length; i += 2) {
            groups.computeIfAbsent(decode(p[i + 1]), k -> new ArrayList<>()).add(decode(p[i]));
        }
        return groups;
    }

    private static List<String> split(String value, String regex) {
        List<String> l = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            for (String s : value.split(regex)) {
                l.add(s);
            }
        }
        return l;
    }

    // ------------------------------------------------------------------ dslp_api.php

    // one call at a time: a call reads a record, changes it and writes it back
    private synchronized Object dslpApi(String fn, String[] p, Exchange ex) throws IOException {
        String a0 = arg(p, 0);
        Properties order = load("orders", a0);
        Properties event = load("events", a0);
        switch (fn) {
            case "get_number_current_events":
                return String.valueOf(eventsOf(a0).size());
            case "create_quick_event": {
                // photographer id, password, project name, project id, lab id
                if (!passwordOk(a0, arg(p, 1))) {
                    return "decline";
                }
                String ev = newId("events", 5001);
                Properties e = new Properties();
                e.setProperty("pid", a0);
                e.setProperty("name", arg(p, 2));
                e.setProperty("project_id", arg(p, 3));
                e.setProperty("lab_id", arg(p, 4));
                e.setProperty("demo", "true");
                save("events", ev, e);
                Properties account = load("accounts", a0);
                account.setProperty("demo_used", "true");
                save("accounts", a0, account);
                return ev;
            }
            case "add_quick_event_products":
            case "set_project_id":
            case "set_album_upload_status": {
                if (event == null) {
                    return "decline";
                }
                if (fn.equals("add_quick_event_products")) {
                    event.setProperty("products", "quick");
                } else if (fn.equals("set_project_id")) {
                    event.setProperty("project_id", arg(p, 1));
                    event.setProperty("project_name", arg(p, 2));
                    event.setProperty("lab_id", arg(p, 3));
                } else {
                    event.setProperty("upload_status", arg(p, 1));
                }
                save("events", a0, event);
                return "accept";
            }
            case "get_event_name":
                return event == null ? "decline" : event.getProperty("name", "");
            case "get_album_classifications":
                return event == null ? "" : lines(new ArrayList<>(albumGroups(event).keySet()));
            case "get_album_group_images":
                return event == null ? "" : lines(albumGroups(event).getOrDefault(arg(p, 1), new ArrayList<>()));
            case "get_max_album_images":
                return "500";
            case "get_album_preview_domains":
                return event == null ? "decline"
                    : enc("http://www.alpha-site.example/event_preview.php" + SEP + "event_id" + SEP + a0);
            case "update_album": {
                if (event == null) {
                    return "";
                }
                event.setProperty("album", String.join(SEP, p));
                save("events", a0, event);
                // every image of the album again: the program uploads each with the options just
                // chosen and records its crop set again
                List<String> asked = new ArrayList<>();
                for (List<String> images : albumGroups(event).values()) {
                    for (String image : images) {
                        if (!asked.contains(image)) {
                            asked.add(image);
                        }
                    }
                }
                // the program uploads the images asked for in this order, each under its key
                event.setProperty("asked", String.join(SEP, asked));
                save("events", a0, event);
                return lines(asked);
            }
            case "get_num_ordered_images":
                return order == null ? "decline" : String.valueOf(split(order.getProperty("images"), SEP_REGEX).size());
            case "get_ordered_image_names":
                return order == null ? "" : lines(split(order.getProperty("images"), SEP_REGEX));
            case "get_num_ordered_sizes":
                return order == null ? "decline" : String.valueOf(split(order.getProperty("sizes." + arg(p, 1)), LINE_SEP_REGEX).size());
            case "get_ordered_image_sizes":
                return order == null ? "" : lines(split(order.getProperty("sizes." + arg(p, 1)), LINE_SEP_REGEX));
            case "get_num_web_albums":
                return order == null ? "0" : String.valueOf(split(order.getProperty("albums"), SEP_REGEX).size());
            case "get_web_album_ids":
                return order == null ? "" : lines(split(order.getProperty("albums"), SEP_REGEX));
            case "get_num_web_album_images":
                return order == null ? "0" : String.valueOf(split(order.getProperty("album." + arg(p, 1)), LINE_SEP_REGEX).size());
            case "get_web_album_images":
                return order == null ? "" : lines(split(order.getProperty("album." + arg(p, 1)), LINE_SEP_REGEX));
            case "get_order_last_name":
                return order == null ? "decline" : order.getProperty("last_name", "");
            case "get_order_shipping_billing_info":
                return order == null ? "decline" : lines(split(order.getProperty("billing"), LINE_SEP_REGEX));
            case "set_order_to_processed":
                if (order == null) {
                    return "decline";
                }
                order.setProperty("processed", "true");
                save("orders", a0, order);
                return "accept";
            default:
                return "decline";
        }
    }

    // ------------------------------------------------------------------ album_review_api.php

    private synchronized Object albumReviewApi(String fn, String[] p, Exchange ex) {
        String a0 = arg(p, 0);
        switch (fn) {
            case "verify_login":
                return passwordOk(a0, arg(p, 1)) ? "accept" : "decline";
            case "get_user_id": {
                String pid = accountByEmail(a0);
                return pid == null ? "decline" : "accept\n" + pid;
            }
            case "get_user_name": {
                Properties a = load("accounts", a0);
                return a == null ? "decline" : "accept\n" + a.getProperty("email");
            }
            case "is_existing_user":
                return accountByEmail(a0) != null ? "true" : "false";
            case "reset_account_password": {
                String pid = accountByEmail(a0);
                if (pid == null) {
                    return "x\nThere is no account for " + a0;
                }
                // No mail is sent from here: the new password is kept beside the account.
                Properties a = load("accounts", pid);
                String fresh = Long.toString(System.nanoTime(), 36);
                a.setProperty("password", md5(fresh));
                a.setProperty("reset_password", fresh);
                save("accounts", pid, a);
                return "success\n" + a0;
            }
            case "change_online_password": {
                Properties a = load("accounts", a0);
                if (a == null || arg(p, 1).isEmpty()) {
                    return "decline";
                }
                a.setProperty("password", arg(p, 1));
                save("accounts", a0, a);
                return "accept";
            }
            case "silently_update_photographer_pw": {
                String pid = accountByEmail(a0);
                if (pid == null) {
                    return "error";
                }
                Properties a = load("accounts", pid);
                a.setProperty("password", arg(p, 1));
                save("accounts", pid, a);
                return "success";
            }
            case "create_photographer_account":
            case "create_photographer_account_no_email": {
                // email wanted, studio, address, city, state, zip, web site, first, last, e-mail, phone
                String email = arg(p, 9);
                if (email.isEmpty()) {
                    return "decline";
                }
                if (accountByEmail(email) != null) {
                    return "user_exists";
                }
                String pid = newId("accounts", 1001);
                save("accounts", pid, account(p, new Properties()));
                return "accept\n" + pid;
            }
            case "update_photographer_account": {
                // studio, address, city, state, zip, web site, first, last, e-mail, phone, photographer id
                String pid = arg(p, 10);
                Properties a = load("accounts", pid);
                if (a == null) {
                    return "decline";
                }
                String other = accountByEmail(arg(p, 9));
                if (other != null && !other.equals(pid)) {
                    return "user_exists";
                }
                String[] shifted = new String[11];
                shifted[0] = "false";
                System.arraycopy(p, 0, shifted, 1, Math.min(10, p.length));
                save("accounts", pid, account(shifted, a));
                return "accept";
            }
            case "validate_event_name": {
                if (!a0.matches("[A-Za-z0-9-]{3,40}")) {
                    return "decline";
                }
                for (String pid : ids("accounts")) {
                    if (a0.equalsIgnoreCase(load("accounts", pid).getProperty("storefront", ""))) {
                        return "decline";
                    }
                }
                return "accept";
            }
            default:
                return "decline";
        }
    }

    private static Properties account(String[] p, Properties a) {
        String[] keys = {"email_list", "studio", "address", "city", "state", "zip", "website", "first", "last", "email", "phone"};
        for (int i = 1; i < keys.length; i++) {
            a.setProperty(keys[i], arg(p, i));
        }
        return a;
    }

    // ------------------------------------------------------------------ storefront_api.php

    private synchronized Object storefrontApi(String fn, String[] p, Exchange ex) throws IOException {
        String pid = arg(p, 0);
        Properties account = load("accounts", pid);
        String body = (String) ex.attrs.get("body");
        switch (fn) {
            case "get_registered_components":
                // the licence server: no product is registered
                return "";
            case "get_storefront_homepage_address":
                return account == null || account.getProperty("storefront", "").isEmpty()
                    ? "decline" : "accept\n" + account.getProperty("storefront");
            case "create_storefront_homepage":
                if (account == null || !"accept".equals(albumReviewApi("validate_event_name", new String[] {arg(p, 1)}, ex))) {
                    return "decline";
                }
                account.setProperty("storefront", arg(p, 1));
                save("accounts", pid, account);
                return "accept";
            case "is_demo_allowed":
                return account != null && !"true".equals(account.getProperty("demo_used")) ? "accept" : "decline";
            case "check_reset_keys":
                return "decline";
            case "clear_tdata":
                return account != null && passwordOk(pid, arg(p, 1)) ? "accept" : "decline";
            case "upload_pk":
            case "upload_ppk":
                if (account == null || body == null || (fn.equals("upload_ppk") && !passwordOk(pid, arg(p, 1)))) {
                    return "decline";
                }
                File keys = new File(data, "keys");
                keys.mkdirs();
                Files.write(new File(keys, pid + (fn.equals("upload_pk") ? ".pk" : ".ppk")).toPath(),
                    body.getBytes(StandardCharsets.ISO_8859_1));
                return "accept";
            case "download_ppk": {
                File ppk = new File(data, "keys/" + pid + ".ppk");
                return account != null && passwordOk(pid, arg(p, 1)) && ppk.exists() ? Files.readAllBytes(ppk.toPath()) : "decline";
            }
            case "get_file_data": {
                String name = safeName(arg(p, 1));
                File f = name == null ? null : new File(data, "cdata/" + pid + "/" + name);
                return f != null && f.exists() ? Files.readAllBytes(f.toPath()) : "decline";
            }
            case "remove_order_billing_info": {
                Properties order = load("orders", arg(p, 2));
                if (!passwordOk(pid, arg(p, 1)) || order == null || !pid.equals(order.getProperty("pid"))) {
                    return "decline";
                }
                order.remove("card");
                save("orders", arg(p, 2), order);
                new File(data, "cdata/" + pid + "/" + arg(p, 2) + ".enc").delete();
                return "accept";
            }
            case "import_price_list": {
                // price list id, name, lab id, photographer id, "WxH|-|price|-|visible|*|..."
                String owner = arg(p, 3);
                String listId = safeName(arg(p, 0));
                if (load("accounts", owner) == null || listId == null) {
                    return "decline";
                }
                Properties list = new Properties();
                list.setProperty("name", arg(p, 1));
                list.setProperty("lab_id", arg(p, 2));
                StringBuilder sizes = new StringBuilder();
                for (int i = 4; i < p.length; i++) {
                    sizes.append(i > 4 ? SEP : "").append(decode(p[i]));
                }
                list.setProperty("sizes", sizes.toString());
                save("pricelists/" + owner, listId, list);
                return "accept";
            }
            case "get_current_payment_plan":
                return "none";
            default:
                // billing checks (paid account, billed card, free trial ...) answer unpaid
                return "decline";
        }
    }

    // ------------------------------------------------------------------ web_services.php

    private void webServices(Exchange ex) throws IOException {
        String method = query(ex.rawQuery).getOrDefault("method", "");
        Map<String, String> request = new HashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(ex.body));
            NodeList attrs = doc.getElementsByTagName("CustomerAttribute");
            for (int i = 0; i < attrs.getLength(); i++) {
                Element e = (Element) attrs.item(i);
                request.put(e.getAttribute("key"), e.getTextContent());
            }
        } catch (Exception e) {
            request = null;
        }
        Map<String, String> reply = new LinkedHashMap<>();
        if (request == null) {
            reply.put("success", "false");
            reply.put("errormessage", "The request could not be read.");
        } else if (method.equals("get_all_storefront_pricing_plans")) {
            reply.put("success", "true");
            Properties plans = load(".", "pricing-plans");
            if (plans == null) {
                plans = new Properties();
                plans.setProperty("1", "plan_name=Per Image|*|per_image_fee=0.25|*|prorated_fee=0.00|*|promotion=false|*|enabled=true");
                plans.setProperty("2", "plan_name=Studio|*|monthly_fee=29.95|*|prorated_fee=14.95|*|promotion=false|*|enabled=true");
                plans.setProperty("5", "plan_name=Partner|*|monthly_fee=9.95|*|prorated_fee=4.95|*|promotion=false|*|enabled=true");
                plans.setProperty("6", "plan_name=Partner Plus|*|monthly_fee=19.95|*|prorated_fee=9.95|*|promotion=false|*|enabled=false");
                plans.setProperty("7", "plan_name=Studio Plus|*|monthly_fee=49.95|*|prorated_fee=24.95|*|promotion=false|*|enabled=false");
                save(".", "pricing-plans", plans);
            }
            for (String id : plans.stringPropertyNames()) {
                reply.put(id, plans.getProperty(id));
            }
        } else if (method.equals("setup_initial_storefront_billing_plan")) {
            // billing: no payment is ever taken, so the plan stays unpaid
            reply.put("success", "false");
            reply.put("errormessage", "The payment for this plan was not accepted; the account remains unpaid.");
        } else {
            // the licence server's trial check: no product has a trial
            reply.put("success", "false");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseData>");
        for (Map.Entry<String, String> e : reply.entrySet()) {
            xml.append("<ResponseAttribute key=\"").append(xmlText(e.getKey())).append("\">")
                .append(xmlText(e.getValue())).append("</ResponseAttribute>");
        }
        xml.append("</ResponseData>");
        send(ex, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ image upload

    private void upload(Exchange ex) throws IOException {
        Map<String, String> q = query(ex.rawQuery);
        byte[] body = ex.body;
        String album = safeName(q.get("album_id"));
        String name = safeName(q.get("image_name"));
        String size = q.getOrDefault("size_type", "");
        Properties event = album == null ? null : load("events", album);
        if (event == null || name == null || !size.matches("zoom|low_res|thumb") || body.length == 0
                || !event.getProperty("pid", "").equals(q.get("photographer_id"))) {
            send(ex, 200, "text/plain", "decline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = new File(data, "uploads/" + album + "/" + size);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), body);
        List<String> asked = split(event.getProperty("asked"), SEP_REGEX);
        if ("zoom".equals(size) && !asked.isEmpty()) {
            // the key of the next image update_album asked for
            event.setProperty("key." + asked.remove(0), name);
            event.setProperty("asked", String.join(SEP, asked));
            save("events", album, event);
        }
        send(ex, 200, "text/plain", "accept".getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ event preview

    /** The address get_album_preview_domains gives: a page of the event's stored images. */
    private void preview(Exchange ex) throws IOException {
        Map<String, String> q = query(ex.rawQuery);
        String ev = safeName(q.get("event_id"));
        Properties event = ev == null ? null : load("events", ev);
        if (event == null) {
            send(ex, 404, "text/html", html("Preview", "<p>No such event.</p>", "").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = new File(data, "uploads/" + ev + "/low_res");
        if (q.containsKey("image")) {
            String name = safeName(q.get("image"));
            File f = name == null ? null : new File(dir, name);
            if (f == null || !f.isFile()) {
                send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
            }
            return;
        }
        String[] images = dir.list();
        StringBuilder body = new StringBuilder("<p>");
        if (images != null) {
            java.util.Arrays.sort(images);
            for (String image : images) {
                body.append("<img src=\"event_preview.php?event_id=").append(ev).append("&amp;image=").append(enc(image))
                    .append("\" alt=\"").append(xmlText(image)).append("\"> ");
            }
        }
        body.append("</p>");
        send(ex, 200, "text/html", html(event.getProperty("name", ev), body.toString(), "").getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ help pages

    private void help(Exchange ex) throws IOException {
        String path = ex.path;
        String title = path.endsWith("album_review_overview.html") ? "How Album Review Works"
            : path.endsWith("online_storefront_overview.html") ? "How Online Storefronts Work" : null;
        if (title == null) {
            send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2>"
            + "<p>Upload your images from the program, your clients view and order them online, "
            + "and you download their orders back into your project.</p></body></html>";
        send(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ browser pages

    /**
     * The pages of the embedded browser. A session starts from a remembered login (suser_id and
     * saved_session_password) and is carried in PHPSESSID; the page is chosen by id, else redir.
     */
    private void page(Exchange ex) throws IOException {
        Map<String, String> q = query(ex.rawQuery);
        if ("POST".equals(ex.method)) {
            q.putAll(query(new String(ex.body, StandardCharsets.ISO_8859_1)));
        }
        String sid = q.get("PHPSESSID");
        String pid = sid == null ? null : sessions.get(sid);
        if (pid == null && q.containsKey("suser_id")) {
            String candidate = accountByEmail(q.get("suser_id"));
            if (candidate != null && passwordOk(candidate, q.getOrDefault("saved_session_password", ""))) {
                pid = candidate;
                sid = Long.toHexString(Double.doubleToLongBits(Math.random()));
                sessions.put(sid, pid);
            }
        }
        String base = ex.path;
        if (pid == null) {
            send(ex, 200, "text/html", html("Please log in",
                "<p>Your session has ended. Please log in again from the program.</p>", "").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (q.containsKey("store_groups") && q.containsKey("groupnames")) {
            Properties a = load("accounts", pid);
            a.setProperty("stored_groups", q.get("groupnames"));
            save("accounts", pid, a);
        }
        Page page = new Page(base, sid);
        // the remembered-login address carries id=64 and names its page in redir
        String id = q.containsKey("redir") ? "" : q.getOrDefault("id", "");
        if ("64".equals(q.get("id"))) {
            accountFields(page, pid, q);
        }
        switch (id) {
            case "17": ordersPage(page, pid); break;
            case "68": orderDownloadPage(page, pid, q); break;
            case "71": page.title = "Order Download"; page.body.append("<p>")
                .append("true".equals(q.get("success")) ? "Your order was downloaded into your project." : "The order was not downloaded.")
                .append("</p>"); break;
            case "8": cardPage(page, pid, q.get("ccoid")); break;
            case "74":
            case "92": page.title = "Credit Card Processing Setup";
                // step 4 is the page after the key set-up: the key status is asked once
                if (q.containsKey("step_num")) {
                    page.body.append("<p>Your key is set up.</p>");
                    break;
                }
                page.hidden("check_key_status", new File(data, "keys/" + pid + ".pk").exists() ? "key_exists_online" : "no_key_online"); break;
            case "94": page.title = "Change Password"; page.hidden("change_pass_swing", "true"); break;
            case "24": uploadPage(page, pid, q); break;
            case "20": page.title = "Event " + q.get("wedding_id"); page.body.append("<p>Opening the event in the program.</p>"); break;
            case "64": welcomePage(page, pid, q); break;
            default:
                if (WEB_ALBUM_REVIEW.equals(q.get("redir"))) {
                    reviewPage(page, pid);
                } else {
                    welcomePage(page, pid, q);
                }
        }
        send(ex, 200, "text/html", page.toHtml().getBytes(StandardCharsets.UTF_8));
    }

    private static final String WEB_ALBUM_REVIEW = "browser_page_album_review";

    /** A page under construction: its links carry the session and put id= first. */
    private static class Page {
        final String base;
        final String sid;
        String title = "";
        final StringBuilder body = new StringBuilder();
        final StringBuilder hidden = new StringBuilder();

        Page(String base, String sid) {
            this.base = base;
            this.sid = sid;
        }

        void link(String text, String query) {
            body.append("<p><a href=\"").append(base).append("?").append(query.replace("&", "&amp;"))
                .append("&amp;PHPSESSID=").append(sid).append("\">").append(xmlText(text)).append("</a></p>");
        }

        void hidden(String name, String value) {
            hidden.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                .append(xmlText(value)).append("\">");
        }

        String toHtml() {
            return html(title, body.toString(), hidden.toString());
        }
    }

    static String html(String title, String body, String hidden) {
        return "<html><head><title>" + xmlText(title) + "</title></head><body><h2>" + xmlText(title) + "</h2>"
            + body + "<form action=\"index_dslp.php\" method=\"get\">" + hidden + "</form></body></html>";
    }

    private void welcomePage(Page page, String pid, Map<String, String> q) {
        Properties a = load("accounts", pid);
        page.title = "Welcome " + a.getProperty("first", "");
        if ("1".equals(q.get("import_pricelists"))) {
            page.hidden("dslp_import_pricelists", "true");
            page.body.append("<p>Your price lists are being imported.</p>");
        }
        page.link("Orders", "id=17");
        page.link("Import my price lists", "id=64&import_pricelists=1");
        page.link("Customer credit card setup", "id=74");
        for (String ev : eventsOf(pid)) {
            page.link("Upload images to event " + load("events", ev).getProperty("name", ev), "id=24&wedding_id=" + ev + "&show_menu=1");
        }
    }

    /** The account fields of a page with id 64: components, photographer and remembered login. */
    private void accountFields(Page page, String pid, Map<String, String> q) {
        Properties a = load("accounts", pid);
        // the licence server's answer: no registered components
        page.hidden("registered_components", "");
        page.hidden("photog_id", pid);
        if (q.containsKey("saved_session_password")) {
            page.hidden("uid", a.getProperty("email", ""));
            page.hidden("pw", a.getProperty("password", ""));
            page.hidden("remember_login", "true");
        }
    }

    private void reviewPage(Page page, String pid) {
        page.title = "Album Review";
        for (String ev : eventsOf(pid)) {
            page.link("Edit event " + load("events", ev).getProperty("name", ev), "id=20&wedding_id=" + ev + "&photographer_id=" + pid);
        }
    }

    private void ordersPage(Page page, String pid) {
        page.title = "Orders";
        for (String oid : ids("orders")) {
            Properties o = load("orders", oid);
            if (!pid.equals(o.getProperty("pid")) || "true".equals(o.getProperty("processed"))) {
                continue;
            }
            // album_id: the event the order was placed in, whose images the program uploaded
            page.link("Download order " + oid + " (" + o.getProperty("last_name", "") + ")",
                "id=68&download=true&order_ids=" + oid + "&album_id=" + o.getProperty("event", "0")
                    + "&order_name=" + enc(o.getProperty("last_name", oid)));
            if (o.getProperty("card") != null) {
                page.link("Credit card of order " + oid, "id=8&ccoid=" + oid);
            }
        }
    }

    private void orderDownloadPage(Page page, String pid, Map<String, String> q) {
        page.title = "Download Order";
        for (String oid : q.getOrDefault("order_ids", "").split(SEP_REGEX)) {
            Properties o = load("orders", oid);
            if (o == null || !pid.equals(o.getProperty("pid"))) {
                page.body.append("<p>No such order.</p>");
                return;
            }
        }
        page.body.append("<p>The order is being downloaded into your project.</p>");
    }

    /** The card of an order, encrypted with the photographer's uploaded public key. */
    private synchronized void cardPage(Page page, String pid, String oid) throws IOException {
        page.title = "Customer Billing Information";
        Properties o = oid == null ? null : load("orders", oid);
        if (o == null || !pid.equals(o.getProperty("pid"))) {
            page.body.append("<p>No such order.</p>");
            return;
        }
        File pk = new File(data, "keys/" + pid + ".pk");
        File enc = new File(data, "cdata/" + pid + "/" + oid + ".enc");
        if (o.getProperty("card") != null && pk.exists() && !enc.exists()) {
            try {
                // registered as the program's encryptor registers it before encrypting
                java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
                DataEncryptor.encryptToFile(o.getProperty("card"), pk.getPath(), enc.getPath());
            } catch (Exception e) {
                throw new IOException("Could not encrypt the card: " + e, e);
            }
        }
        page.hidden("ccfname", enc.exists() ? enc.getName() : "file_doesnt_exist");
        page.hidden("ccoid", oid);
    }

    /** Group upload for an event: the program posts its group names, the user picks groups. */
    private void uploadPage(Page page, String pid, Map<String, String> q) {
        String ev = q.getOrDefault("wedding_id", "");
        Properties event = load("events", ev);
        if (event == null || !pid.equals(event.getProperty("pid"))) {
            page.title = "Upload Images";
            page.body.append("<p>No such event.</p>");
            return;
        }
        page.title = "Upload Images to " + event.getProperty("name", ev);
        if (q.containsKey("groups")) {
            page.hidden("groupstoupload", q.get("groups"));
            page.hidden("croppingselection", q.getOrDefault("crop", "nocrop"));
            page.hidden("watermarkingselection", q.getOrDefault("watermark", "nowatermark"));
            page.hidden("imagequalityselection", "better");
            page.hidden("sharpeningselection", "donotsharpen");
            page.hidden("alb_id", ev);
            page.body.append("<p>Your images are being uploaded.</p>");
            return;
        }
        String stored = load("accounts", pid).getProperty("stored_groups", "");
        for (String group : split(stored, SEP_REGEX)) {
            page.link("Upload " + decode(group), "id=24&wedding_id=" + ev + "&groups=" + enc(group));
        }
    }
}

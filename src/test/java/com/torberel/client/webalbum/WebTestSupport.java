package com.torberel.client.webalbum;

import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import standin.StandIns;

/**
 * Shared steps of the web tests: the stand-ins with their https key trusted, a photographer
 * account held by the web stand-in, and the program started as its main() starts it, logged in
 * through the registration wizard that opens while product 1 is unregistered.
 */
public final class WebTestSupport {

    public static final String PID = "1001";
    public static final String EMAIL = "studio@example.test";
    public static final String PASSWORD = "secret";

    private static File root;
    private static File home;

    private WebTestSupport() {
    }

    /** The web stand-in's data folder (started once, with a private user home). */
    public static synchronized File web() throws IOException {
        if (root == null) {
            home = Files.createTempDirectory("webtest-home").toFile();
            System.setProperty("user.home", home.getPath());
            root = StandIns.start();
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                String store = System.getProperty("standin.keystore", new File(root, "standin-tls.p12").getPath());
                System.setProperty("javax.net.ssl.trustStore", store);
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            }
            account(PID, EMAIL, PASSWORD);
        }
        return new File(root, "web");
    }

    public static void account(String pid, String email, String password) throws IOException {
        Properties a = new Properties();
        a.setProperty("email", email);
        a.setProperty("password", md5(password));
        a.setProperty("first", "Ann");
        a.setProperty("last", "Lee");
        save(new File(web(), "accounts/" + pid + ".properties"), a);
    }

    public static void save(File file, Properties p) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes());
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the program as main() does and logs in through the registration wizard it opens;
     * returns once the main window runs. The licence stays refused, so product 1 stays
     * unregistered.
     */
    public static synchronized ImageMain startProgram() throws Exception {
        web();
        if (ImageMain.instance != null) {
            return ImageMain.instance;
        }
        com.torberel.client.ShellFixture.firstUpdateDone();
        Thread t = new Thread(() -> ImageMain.main(new String[0]), "program");
        t.setDaemon(true);
        t.start();
        loginInWizard(waitForDialog("Photographer Registration", 60000));
        JDialog welcome = waitForDialog("Welcome To", 30000);
        SwingUtilities.invokeAndWait(welcome::dispose);
        return ImageMain.instance;
    }

    /** Logs in with the test account in the wizard's login panel and finishes the wizard. */
    public static void loginInWizard(JDialog wizard) throws Exception {
        Object login = find(wizard, c -> c.getClass().getSimpleName().equals("LoginPanel"));
        setText(login, "usernameField", EMAIL);
        setText(login, "passwordField", PASSWORD);
        click(wizard, b -> "loginuser".equals(b.getActionCommand()));
        waitFor(() -> find(wizard, c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) != null, 30000);
        click(wizard, b -> "OK".equals(b.getText()));
    }

    /**
     * Opens the Storefront tab's online account ("Online Account & Storefront") logged in with
     * the test account, logging out and in again through the wizard when another is logged in.
     * Returns the browser panel once its first page is loaded.
     */
    public static com.torberel.client.webalbum.browser.WebAlbumBrowserPanel openOnlineAccount() throws Exception {
        AlbumHostingPanel host = storefrontHome();
        boolean loggedIn = PID.equals(FeatureFlags.getPhotographerId()) && EMAIL.equals(WebAlbumPreferences.getUid());
        if (!loggedIn) {
            SwingUtilities.invokeAndWait(host::logout);
        }
        press(host, "onlineecommerce");
        if (!loggedIn) {
            loginInWizard(waitForDialog("Photographer Registration", 30000));
        }
        waitFor(() -> host.getBrowser() != null && pageTitle(host.getBrowser()).startsWith("Welcome"), 30000);
        return host.getBrowser();
    }

    /** Shows the Storefront tab's main page, as its tab and its "Return to Storefront Main Page" button do. */
    public static AlbumHostingPanel storefrontHome() throws Exception {
        ImageMain main = startProgram();
        AlbumHostingPanel host = AlbumHostingPanel.getInstance();
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) find(main.getContentPane(), c -> c instanceof javax.swing.JTabbedPane);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (tabs.getTitleAt(i).contains("Storefront")) {
                    tabs.setSelectedIndex(i);
                }
            }
            host.actionPerformed(new ActionEvent(host, 0, "backtomainpagefrombrowser"));
        });
        // the main page is built again, with the demo button, once the server counted no events
        Thread.sleep(1500);
        return host;
    }

    /** Presses the Storefront tab's button with the given action command. */
    public static void press(AlbumHostingPanel host, String command) {
        com.torberel.client.ShellFixture.settle();
        SwingUtilities.invokeLater(() -> host.actionPerformed(new ActionEvent(host, 0, command)));
    }

    /** Loads a page of the online account in the visible browser and the page reader, as the program's redirects do. */
    public static void goTo(com.torberel.client.webalbum.browser.WebAlbumBrowserPanel browser, String page) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            browser.awaitingRedirect = true;
            browser.loadUrlWithParams(page, null);
        });
    }

    /**
     * Clicks the link with the given text in the visible embedded browser, once its page shows it.
     */
    public static void clickLink(com.torberel.client.webalbum.browser.WebAlbumBrowserPanel browser, String text) throws Exception {
        // The view is looked up on each try: a navigation may replace it.
        javax.swing.JEditorPane[] pane = new javax.swing.JEditorPane[1];
        java.net.URL[] url = new java.net.URL[1];
        try {
            waitFor(() -> (pane[0] = (javax.swing.JEditorPane) find((Container) browser.getCurrentView(),
                c -> c instanceof javax.swing.JEditorPane)) != null && (url[0] = linkUrl(pane[0], text)) != null, 60000);
        } catch (AssertionError e) {
            throw new AssertionError("No link " + text + " on " + (pane[0] == null ? null : pane[0].getPage()) + ": "
                + (pane[0] == null ? null : pane[0].getText()));
        }
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> pane[0].fireHyperlinkUpdate(
            new javax.swing.event.HyperlinkEvent(pane[0], javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, url[0])));
    }

    private static java.net.URL linkUrl(javax.swing.JEditorPane pane, String text) {
        if (!(pane.getDocument() instanceof javax.swing.text.html.HTMLDocument)) {
            return null;
        }
        javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) pane.getDocument();
        for (javax.swing.text.html.HTMLDocument.Iterator it = doc.getIterator(javax.swing.text.html.HTML.Tag.A); it.isValid(); it.next()) {
            try {
                String linkText = doc.getText(it.getStartOffset(), it.getEndOffset() - it.getStartOffset());
                Object href = it.getAttributes().getAttribute(javax.swing.text.html.HTML.Attribute.HREF);
                if (linkText.trim().equals(text) && href != null) {
                    return new java.net.URL(doc.getBase(), href.toString());
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** The title of the page last read by the browser panel's page reader. */
    public static String pageTitle(com.torberel.client.webalbum.browser.WebAlbumBrowserPanel browser) {
        Object title = browser.getEditorPane().getDocument().getProperty(javax.swing.text.Document.TitleProperty);
        return title == null ? "" : title.toString();
    }

    /** Opens a new project of real JPEG images, as the browser opens a project. */
    public static ImageProject openProject(String name, String... imageNames) throws Exception {
        ImageMain main = startProgram();
        // as the lab chooser creates a project: save it, open it, then add the images
        ImageProject project = ImageProject.createProject(name);
        project.saveProjectAsync();
        // a user adds images once the new project is saved, as the other tests wait for it
        com.torberel.client.ShellFixture.waitFor(() -> !project.isSaving(), 10000);
        project.getAvailableSizes(true);
        main.closeProject();
        main.lockProject(project);
        File dir = Files.createTempDirectory("webtest-images").toFile();
        long id = System.currentTimeMillis();
        for (String imageName : imageNames) {
            BufferedImage img = new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 900; x++) {
                for (int y = 0; y < 600; y++) {
                    img.setRGB(x, y, (x * 255 / 900) << 16 | (y * 255 / 600) << 8 | imageName.length() * 20);
                }
            }
            File f = new File(dir, imageName);
            ImageIO.write(img, "jpg", f);
            project.importImage(f, imageName, id++);
        }
        return project;
    }

    // ------------------------------------------------------------------ Swing helpers

    public static JDialog waitForDialog(String titleStart, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle() != null
                        && ((JDialog) w).getTitle().startsWith(titleStart)) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        StringBuilder shown = new StringBuilder();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                shown.append(" [").append(w instanceof JDialog ? ((JDialog) w).getTitle() : w.getClass().getName()).append("]");
            }
        }
        throw new AssertionError("No dialog " + titleStart + "; showing:" + shown);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(100);
        }
    }

    public static Component find(Container c, Predicate<Component> p) {
        for (Component child : c.getComponents()) {
            if (p.test(child)) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<Component> findAll(Container c, Predicate<Component> p, List<Component> into) {
        for (Component child : c.getComponents()) {
            if (p.test(child)) {
                into.add(child);
            }
            if (child instanceof Container) {
                findAll((Container) child, p, into);
            }
        }
        return into;
    }

    public static void click(Container c, Predicate<AbstractButton> p) throws Exception {
        AbstractButton b = (AbstractButton) find(c, x -> x instanceof AbstractButton && p.test((AbstractButton) x));
        if (b == null) {
            throw new AssertionError("No such button");
        }
        com.torberel.client.ShellFixture.click(b);
    }

    /** Sets a text field held in a (non-public) field of the given panel. */
    public static void setText(Object panel, String field, String text) throws Exception {
        java.lang.reflect.Field f = panel.getClass().getDeclaredField(field);
        f.setAccessible(true);
        javax.swing.text.JTextComponent tc = (javax.swing.text.JTextComponent) f.get(panel);
        SwingUtilities.invokeAndWait(() -> tc.setText(text));
    }

    public static List<File> files(File dir) {
        List<File> l = new ArrayList<>();
        File[] fs = dir.listFiles();
        if (fs != null) {
            for (File f : fs) {
                l.add(f);
            }
        }
        return l;
    }
}

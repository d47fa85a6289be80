package com.torberel.client.webalbum;

import static com.torberel.client.webalbum.WebTestSupport.click;
import static com.torberel.client.webalbum.WebTestSupport.find;
import static com.torberel.client.webalbum.WebTestSupport.pageTitle;
import static com.torberel.client.webalbum.WebTestSupport.waitFor;
import static com.torberel.client.webalbum.WebTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.browser.WebAlbumBrowserPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Storefront tab: after a logout its online account asks for a login and shows the
 * account's pages; the help page; the demo storefront made from the open project; logout.
 */
class AlbumHostingPanelTest {

    @Test
    void storefrontLogsInShowsHelpBuildsDemoAndLogsOut() throws Exception {
        File web = WebTestSupport.web();
        WebTestSupport.openProject("Demo", "d1.jpg", "d2.jpg", "d3.jpg");
        AlbumHostingPanel host = AlbumHostingPanel.getInstance();
        SwingUtilities.invokeAndWait(host::logout);

        WebAlbumBrowserPanel browser = WebTestSupport.openOnlineAccount();
        assertEquals("Welcome Ann", pageTitle(browser));
        assertEquals(WebTestSupport.PID, FeatureFlags.getPhotographerId());

        WebTestSupport.storefrontHome();
        SwingUtilities.invokeAndWait(() -> host.actionPerformed(new ActionEvent(host, 0, "howstorefrontswork")));
        waitFor(() -> {
            JEditorPane help = (JEditorPane) find(host, c -> c instanceof JEditorPane);
            return help != null && help.getText().contains("How Online Storefronts Work");
        }, 30000);

        WebTestSupport.storefrontHome();
        new Thread(() -> host.actionPerformed(new ActionEvent(host, 0, "buildstorefrontpreview"))).start();
        waitFor(() -> demoEvent(web) != null, 30000);
        File zoom = new File(web, "uploads/" + demoEvent(web) + "/zoom");
        waitFor(() -> zoom.list() != null && zoom.list().length == 3, 60000);

        SwingUtilities.invokeLater(() -> host.actionPerformed(new ActionEvent(host, 0, "logout")));
        JDialog confirm = waitForDialog("Are you sure you want to logout?", 30000);
        click(confirm, b -> "Yes".equals(b.getText()));
        waitFor(() -> "".equals(WebAlbumPreferences.getUid()) && "".equals(FeatureFlags.getPhotographerId()), 30000);
    }

    private static String demoEvent(File web) {
        File[] events = new File(web, "events").listFiles();
        for (File f : events == null ? new File[0] : events) {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                continue;
            }
            if ("true".equals(p.getProperty("demo")) && "quick".equals(p.getProperty("products"))) {
                return f.getName().replace(".properties", "");
            }
        }
        return null;
    }
}

package com.torberel.client.webalbum.browser;

import static com.torberel.client.webalbum.WebTestSupport.click;
import static com.torberel.client.webalbum.WebTestSupport.clickLink;
import static com.torberel.client.webalbum.WebTestSupport.find;
import static com.torberel.client.webalbum.WebTestSupport.findAll;
import static com.torberel.client.webalbum.WebTestSupport.goTo;
import static com.torberel.client.webalbum.WebTestSupport.waitFor;
import static com.torberel.client.webalbum.WebTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.webalbum.AlbumHostingPanel;
import com.torberel.client.webalbum.WebTestSupport;
import com.torberel.utils.PriceList;
import com.torberel.utils.PrintSize;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The embedded browser's page actions against the web stand-in: a web order downloaded into
 * the project, the local price lists uploaded, a group of images uploaded to an event, and a
 * customer's card decrypted after the key set-up.
 */
class BrowserHtmlEditorKitTest {

    @Test
    void pageActionsDownloadOrderUploadPriceListsAndGroupAndDecryptCard() throws Exception {
        File web = WebTestSupport.web();
        ImageProject project = WebTestSupport.openProject("Wedding", "a.jpg", "b.jpg");
        ImageMain main = ImageMain.instance;
        PrintSize size = (PrintSize) main.getLab().getProducts().get(0);

        Properties event = new Properties();
        event.setProperty("pid", WebTestSupport.PID);
        event.setProperty("name", "Wedding");
        WebTestSupport.save(new File(web, "events/5101.properties"), event);
        Properties order = new Properties();
        order.setProperty("pid", WebTestSupport.PID);
        order.setProperty("event", "5101");
        order.setProperty("last_name", "Smith");
        order.setProperty("images", "a.jpg|*|b.jpg");
        order.setProperty("sizes.a.jpg", size.formatDimensions() + "=2");
        order.setProperty("sizes.b.jpg", size.formatDimensions() + "=1");
        order.setProperty("billing", "first=Jo|-|last=Smith|-|address=2 Oak Rd|-|city=Salem|-|state=OR|-|zip=97301"
            + "|-|country=US|-|email=jo@smith.example|-|first=Jo|-|last=Smith|-|address=2 Oak Rd|-|city=Salem"
            + "|-|state=OR|-|zip=97301|-|phone=5035550100");
        order.setProperty("card", "4111111111111111|*|12/30|*|Visa");
        WebTestSupport.save(new File(web, "orders/7101.properties"), order);
        ArrayList sizes = new ArrayList(main.getLab().getProducts());
        PriceList.create(sizes, main.getLab(), project, "Studio Prices");

        WebAlbumBrowserPanel browser = WebTestSupport.openOnlineAccount();

        // the price lists
        clickLink(browser, "Import my price lists");
        JDialog uploaded = waitForDialog("Uploaded Price Lists", 30000);
        click(uploaded, b -> "OK".equals(b.getText()));
        boolean listUploaded = false;
        for (File list : WebTestSupport.files(new File(web, "pricelists/" + WebTestSupport.PID))) {
            Properties p = load(web, "pricelists/" + WebTestSupport.PID + "/" + list.getName());
            listUploaded |= "Studio Prices".equals(p.getProperty("name")) && p.getProperty("sizes").startsWith(size.formatDimensions() + "|-|");
        }
        assertTrue(listUploaded);

        // a group of images to the event
        goTo(browser, AlbumHostingPanel.PAGE_WELCOME_SCREEN);
        clickLink(browser, "Upload images to event Wedding");
        clickLink(browser, "Upload " + project.getAllImagesGroup().toString());
        File zoom = new File(web, "uploads/5101/zoom");
        waitFor(() -> zoom.list() != null && zoom.list().length == 2
            && new File(web, "uploads/5101/thumb").list() != null
            && new File(web, "uploads/5101/thumb").list().length == 2
            && "success".equals(load(web, "events/5101.properties").getProperty("upload_status")), 60000);

        // key set-up, then the customer's card decrypted with the account password
        goTo(browser, AlbumHostingPanel.PAGE_WELCOME_SCREEN);
        clickLink(browser, "Customer credit card setup");
        JDialog setup = waitForDialog("Customer Credit Card Setup", 30000);
        click(setup, b -> "showkeysetup".equals(b.getActionCommand()));
        waitFor(() -> find(setup, c -> c instanceof JPasswordField) != null, 30000);
        JPasswordField keyPassword = (JPasswordField) find(setup, c -> c instanceof JPasswordField);
        SwingUtilities.invokeAndWait(() -> keyPassword.setText(WebTestSupport.PASSWORD));
        click(setup, b -> "submitpasswordforkeygeneration".equals(b.getActionCommand()));
        waitFor(() -> new File(web, "keys/" + WebTestSupport.PID + ".pk").exists()
            && new File(web, "keys/" + WebTestSupport.PID + ".ppk").exists(), 60000);
        // the set-up closes and goes on to its last step before another page is asked for
        waitFor(() -> !setup.isShowing() && String.valueOf(browser.getEditorPane().getPage()).contains("step_num=4"), 30000);

        goTo(browser, AlbumHostingPanel.PAGE_WELCOME_SCREEN);
        clickLink(browser, "Orders");
        // the web stand-in runs in a process of its own, which the program's provider does not reach
        java.security.Security.removeProvider("BC");
        clickLink(browser, "Credit card of order 7101");
        JDialog ask = waitForDialog("Enter Password", 30000);
        JPasswordField password = (JPasswordField) find(ask, c -> c instanceof JPasswordField);
        SwingUtilities.invokeAndWait(() -> password.setText(WebTestSupport.PASSWORD));
        click(ask, b -> "passwordsubmittedfordecryption".equals(b.getActionCommand()));
        JDialog shown = waitForDialog("Billing Information", 60000);
        boolean cardShown = findAll(shown, c -> c instanceof JLabel
            && ((JLabel) c).getText().contains("4111111111111111"), new ArrayList<>()).size() == 1;
        SwingUtilities.invokeAndWait(shown::dispose);
        assertTrue(cardShown);
        // the card left the server once downloaded
        assertEquals(null, load(web, "orders/7101.properties").getProperty("card"));

        // a web order into the project, as quantities of a new order named after the customer
        goTo(browser, AlbumHostingPanel.PAGE_WELCOME_SCREEN);
        clickLink(browser, "Orders");
        clickLink(browser, "Download order 7101 (Smith)");
        waitFor(() -> "true".equals(load(web, "orders/7101.properties").getProperty("processed")), 30000);
        assertNotNull(project.getOrderByName("Smith"));
    }

    private static Properties load(File web, String path) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(web, path))) {
            p.load(in);
        } catch (Exception e) {
            // not there yet
        }
        return p;
    }
}

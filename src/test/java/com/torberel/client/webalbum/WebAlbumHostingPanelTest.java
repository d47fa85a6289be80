package com.torberel.client.webalbum;

import static com.torberel.client.webalbum.WebTestSupport.click;
import static com.torberel.client.webalbum.WebTestSupport.clickLink;
import static com.torberel.client.webalbum.WebTestSupport.find;
import static com.torberel.client.webalbum.WebTestSupport.waitFor;
import static com.torberel.client.webalbum.WebTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torberel.client.ImageDropHandler;
import com.torberel.utils.ImageData;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Album Review: an event of the album review page opens the online event editor on its album,
 * images of the project go into a new web group, and "Save Changes & Update Server" sends the
 * groups and uploads every image of the album to the event again, each with its crop set.
 */
class WebAlbumHostingPanelTest {

    @Test
    void albumReviewEventEditorUpdatesServer() throws Exception {
        File web = WebTestSupport.web();
        com.torberel.client.ImageProject project = WebTestSupport.openProject("Spring", "s1.jpg", "s2.jpg");
        Properties event = new Properties();
        event.setProperty("pid", WebTestSupport.PID);
        event.setProperty("name", "Spring");
        event.setProperty("album", "5201|*|s1.jpg|*|Proofs");
        // s1.jpg is stored under its key, as an earlier upload left it
        for (Object image : project.getAllImagesGroup().getImages()) {
            String key = ((com.torberel.utils.ImageData) image).getStorageKey();
            if ("s1.jpg".equals(((com.torberel.utils.ImageData) image).getName())) {
                event.setProperty("key.s1.jpg", key);
                new File(web, "uploads/5201/zoom").mkdirs();
                java.nio.file.Files.write(new File(web, "uploads/5201/zoom/" + key).toPath(), new byte[] { 1 });
            }
        }
        WebTestSupport.save(new File(web, "events/5201.properties"), event);
        WebTestSupport.openOnlineAccount();
        AlbumHostingPanel host = WebTestSupport.storefrontHome();

        SwingUtilities.invokeAndWait(() -> host.actionPerformed(new ActionEvent(host, 0, "albumhosting")));
        waitFor(() -> find(host, c -> c instanceof WebAlbumHostingPanel) != null, 30000);
        WebAlbumHostingPanel review = (WebAlbumHostingPanel) find(host, c -> c instanceof WebAlbumHostingPanel);
        clickLink(review.getBrowser(), "Edit event Spring");
        waitFor(() -> find(host, c -> c instanceof OnlineEventImagesPanel) != null, 30000);
        OnlineEventImagesPanel editor = (OnlineEventImagesPanel) find(host, c -> c instanceof OnlineEventImagesPanel);
        // the editor fills the Storefront tab inside its margins
        waitFor(() -> editor.getWidth() == host.getWidth() - 20 && editor.getHeight() == host.getHeight() - 20, 30000);
        // the event's album shows its image, which the server lists by name
        Object shown = ((WebAlbumGroup) editor.getEventPanel().getGroupList().get(0)).getItems().get(0);
        assertEquals("s1.jpg", shown == null ? null : ((com.torberel.utils.ImageData) shown).getName());

        // the toolbar's first button adds a web group
        java.awt.Container groupBar = (java.awt.Container) find(editor.getEventPanel(), c -> c instanceof javax.swing.JToolBar
            && find((java.awt.Container) c, l -> l instanceof javax.swing.JLabel && "Web Group: ".equals(((javax.swing.JLabel) l).getText())) != null);
        click(groupBar, b -> b instanceof javax.swing.JButton && b.getParent() == groupBar);
        JDialog name = waitForDialog("Group Name", 30000);
        JTextField field = (JTextField) find(name, c -> c instanceof JTextField);
        SwingUtilities.invokeAndWait(() -> field.setText("Ceremony"));
        click(name, b -> "OK".equals(b.getText()));
        waitFor(() -> editor.getEventPanel().getGroupList().size() == 2, 30000);

        click(editor, b -> "  Select All  ".equals(b.getText()) && !editor.getEventPanel().isAncestorOf(b));
        click(editor, b -> "addselectedimages".equals(b.getName()));
        waitFor(() -> ((WebAlbumGroup) editor.getEventPanel().getGroupList().get(1)).getItems().size() == 2, 30000);

        click(editor, b -> "savechangesandupdate".equals(b.getName()));
        JDialog options = waitForDialog("Image Options", 30000);
        click(options, b -> "save".equals(b.getName()));
        JDialog done = waitForDialog("Success", 60000);
        click(done, b -> "OK".equals(b.getText()));

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(web, "events/5201.properties"))) {
            saved.load(in);
        }
        assertTrue(saved.getProperty("album").contains("Ceremony"));
        assertEquals("success", saved.getProperty("upload_status"));
        assertEquals(2, new File(web, "uploads/5201/zoom").list().length);
        // the editor removed the event's crop sets; the update sent every image again with its crop set
        assertEquals(2, new File(project.getProjectDir(), "WebAlbums/5201/crop-sets").list().length);
    }

    @Test
    void imageDroppedAfterTheLastImageOfAWebGroupGoesToItsEnd() throws Exception {
        File web = WebTestSupport.web();
        com.torberel.client.ImageProject project = WebTestSupport.openProject("Summer", "u1.jpg", "u2.jpg");
        Properties event = new Properties();
        event.setProperty("pid", WebTestSupport.PID);
        event.setProperty("name", "Summer");
        event.setProperty("album", "5202|*|u1.jpg|*|Proofs");
        WebTestSupport.save(new File(web, "events/5202.properties"), event);
        WebTestSupport.openOnlineAccount();
        AlbumHostingPanel host = WebTestSupport.storefrontHome();
        SwingUtilities.invokeAndWait(() -> host.actionPerformed(new ActionEvent(host, 0, "albumhosting")));
        waitFor(() -> find(host, c -> c instanceof WebAlbumHostingPanel) != null, 30000);
        clickLink(((WebAlbumHostingPanel) find(host, c -> c instanceof WebAlbumHostingPanel)).getBrowser(), "Edit event Summer");
        waitFor(() -> find(host, c -> c instanceof OnlineEventImagesPanel) != null, 30000);
        OnlineEventImagesPanel editor = (OnlineEventImagesPanel) find(host, c -> c instanceof OnlineEventImagesPanel);
        ImageTable table = (ImageTable) find(editor.getEventPanel(), c -> c instanceof ImageTable);
        waitFor(() -> table.isShowing() && table.getColumnCount() > 2, 30000);

        // u2.jpg of the project dropped on the empty cell after u1.jpg, as a drag from the light table drops it
        ArrayList<Object> keys = new ArrayList<>();
        keys.add(ImageDropHandler.TYPE_IMAGES);
        for (Object image : project.getAllImagesGroup().getImages()) {
            if ("u2.jpg".equals(((ImageData) image).getName())) {
                keys.add(((ImageData) image).getStorageKey());
            }
        }
        Transferable drag = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[0]; }
            public boolean isDataFlavorSupported(DataFlavor f) { return true; }
            public Object getTransferData(DataFlavor f) { return keys; }
        };
        int width = table.getColumnModel().getColumn(0).getWidth();
        SwingUtilities.invokeAndWait(() -> table.getDropHandler().handleTransfer(new Point(width * 7 / 4, 10), drag));
        ArrayList<?> items = ((WebAlbumGroup) editor.getEventPanel().getGroupList().get(0)).getItems();
        assertEquals("[u1.jpg, u2.jpg]", items.stream().map(i -> ((ImageData) i).getName()).toList().toString());
    }
}

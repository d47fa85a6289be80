package com.torberel.utils.account;

import static com.torberel.client.webalbum.WebTestSupport.click;
import static com.torberel.client.webalbum.WebTestSupport.find;
import static com.torberel.client.webalbum.WebTestSupport.waitFor;
import static com.torberel.client.webalbum.WebTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.AlbumHostingPanel;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.client.webalbum.WebTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The registration wizard from the Storefront tab, after a logout: a wrong password is
 * refused, a new account is made on the server, a plan and subdomain are chosen and the card is
 * submitted; billing answers unpaid and product 1 stays unregistered.
 */
class PhotographerRegistrationWizardTest {

    @Test
    void wizardCreatesAccountChoosesPlanAndBillingStaysUnpaid() throws Exception {
        File web = WebTestSupport.web();
        WebTestSupport.startProgram();
        AlbumHostingPanel host = WebTestSupport.storefrontHome();
        SwingUtilities.invokeAndWait(host::logout);
        WebTestSupport.press(host, "onlineecommerce");

        // a wrong password is refused by the server
        JDialog wizard = waitForDialog("Photographer Registration", 30000);
        LoginPanel login = (LoginPanel) find(wizard, c -> c instanceof LoginPanel);
        SwingUtilities.invokeAndWait(() -> {
            login.usernameField.setText(WebTestSupport.EMAIL);
            login.passwordField.setText("not-the-password");
        });
        click(wizard, b -> "loginuser".equals(b.getActionCommand()));
        JDialog refused = waitForDialog("Incorrect Password", 30000);
        click(refused, b -> "Try Again".equals(b.getText()));

        // a new account
        AccountSetupPanel form = (AccountSetupPanel) find(wizard, c -> c instanceof AccountSetupPanel);
        SwingUtilities.invokeAndWait(() -> {
            form.firstName.setText("Bo");
            form.lastName.setText("Ng");
            form.studioName.setText("Ng Photo");
            form.phoneNumber.setText("555 123 4567");
            form.addressLine1.setText("1 Main St");
            form.city.setText("Springfield");
            form.state.setText("IL");
            form.zipCode.setText("62701");
            form.webSite.setText("ngphoto.example");
            form.emailAddress.setText("bo@ngphoto.example");
            form.confirmEmailAddress.setText("bo@ngphoto.example");
            form.password.setText("sunny-day");
            form.confirmPassword.setText("sunny-day");
        });
        click(wizard, b -> "sendregistrationinfo".equals(b.getActionCommand()));

        // plan and storefront address
        waitFor(() -> find(wizard, c -> c instanceof StorefrontPlanPanel) != null, 30000);
        StorefrontPlanPanel plans = (StorefrontPlanPanel) find(wizard, c -> c instanceof StorefrontPlanPanel);
        click(plans, b -> b instanceof JRadioButton && "radiomonthly1clicked".equals(b.getActionCommand()));
        SwingUtilities.invokeAndWait(() -> plans.addressField.setText("ngphoto"));
        click(plans, b -> "storefrontoptionssubmitted".equals(b.getActionCommand()));

        // card: billing answers unpaid
        waitFor(() -> find(wizard, c -> c instanceof BillingInfoPanel) != null, 30000);
        BillingInfoPanel card = (BillingInfoPanel) find(wizard, c -> c instanceof BillingInfoPanel);
        SwingUtilities.invokeAndWait(() -> card.cardNumberField.setText("4111111111111111"));
        click(card, b -> "billinginfosubmitted".equals(b.getActionCommand()));
        JDialog error = waitForDialog("Error", 30000);
        JOptionPane pane = (JOptionPane) find(error, c -> c instanceof JOptionPane);
        assertTrue(String.valueOf(pane.getMessage()).contains("unpaid"));
        click(error, b -> "Try Again".equals(b.getText()));

        Properties account = new Properties();
        try (FileInputStream in = new FileInputStream(new File(web, "accounts/1002.properties"))) {
            account.load(in);
        }
        assertEquals("bo@ngphoto.example", account.getProperty("email"));
        assertEquals(WebTestSupport.md5("sunny-day"), account.getProperty("password"));
        assertEquals("ngphoto", account.getProperty("storefront"));
        assertEquals("1002", FeatureFlags.getPhotographerId());
        assertFalse(FeatureFlags.isProduct1Registered());

        SwingUtilities.invokeLater(() -> wizard.dispatchEvent(
            new java.awt.event.WindowEvent(wizard, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        JDialog skip = waitForDialog("Cancel Setup?", 30000);
        click(skip, b -> b.getText() != null && b.getText().startsWith("Skip Storefront"));
    }

    @Test
    void storedAccountKeepingItsEmailIsUpdatedNotCreatedAgain() throws Exception {
        File web = WebTestSupport.web();
        AlbumHostingPanel host = WebTestSupport.storefrontHome();
        // the photographer id stays from an earlier session, the login does not
        SwingUtilities.invokeAndWait(() -> {
            FeatureFlags.setPhotographerId(WebTestSupport.PID);
            WebAlbumPreferences.setUid(WebTestSupport.EMAIL);
            WebAlbumPreferences.setPw("");
        });
        WebTestSupport.press(host, "onlineecommerce");

        JDialog wizard = waitForDialog("Photographer Registration", 30000);
        AccountSetupPanel form = (AccountSetupPanel) find(wizard, c -> c instanceof AccountSetupPanel);
        SwingUtilities.invokeAndWait(() -> {
            form.firstName.setText("Ann");
            form.lastName.setText("Lee");
            form.studioName.setText("Lee Portraits");
            form.phoneNumber.setText("555 987 6543");
            form.addressLine1.setText("2 Oak St");
            form.city.setText("Springfield");
            form.state.setText("IL");
            form.zipCode.setText("62702");
            form.emailAddress.setText(WebTestSupport.EMAIL);
            form.confirmEmailAddress.setText(WebTestSupport.EMAIL);
            form.password.setText(WebTestSupport.PASSWORD);
            form.confirmPassword.setText(WebTestSupport.PASSWORD);
        });
        click(wizard, b -> "sendregistrationinfo".equals(b.getActionCommand()));

        // the stored account is updated and the wizard goes on to the plan step
        waitFor(() -> find(wizard, c -> c instanceof StorefrontPlanPanel) != null, 30000);
        Properties account = new Properties();
        try (FileInputStream in = new FileInputStream(new File(web, "accounts/" + WebTestSupport.PID + ".properties"))) {
            account.load(in);
        }
        assertEquals("Lee Portraits", account.getProperty("studio"));
        assertEquals(WebTestSupport.PID, FeatureFlags.getPhotographerId());

        SwingUtilities.invokeLater(() -> wizard.dispatchEvent(
            new java.awt.event.WindowEvent(wizard, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        JDialog skip = waitForDialog("Cancel Setup?", 30000);
        click(skip, b -> b.getText() != null && b.getText().startsWith("Skip Storefront"));
    }
}

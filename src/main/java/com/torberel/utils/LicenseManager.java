/*
 * Keeps registration and trial state in a DES-encrypted file. The constructor decrypts the file
 * and reads a two-digit length, the expected code, the entered code, a start-date line and the
 * remaining trial milliseconds. It encrypts the entered code with a second key and compares the
 * bytes with the expected code. If they differ, it subtracts the time elapsed since the stored
 * date, marks the trial active while time remains, and rewrites the file stamped with the current
 * date. register repeats the code check for a newly typed code and saves when it matches. The
 * status flags are static, so isRegistered, isTrialActive and isExpired report whatever the most
 * recently constructed manager or the latest register call set. If reading fails before a flag is
 * set, both stay false and isExpired returns true.
 */
package com.torberel.utils;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class LicenseManager
{

    /**
     * Managers keyed by license file name.
     */
    private static Map instances = new HashMap();
    /**
     * Static and shared by every instance; the constructor resets both flags before reading.
     */
    private static boolean registered = false;
    private static boolean trialActive = false;
    private String algorithm = "DES";
    private SecretKey fileKey;
    private SecretKey codeKey;
    private Cipher cipher;
    private File licenseFile;
    private String expectedCode;
    private String enteredCode;
    private Date currentDate;
    /**
     * Trial time left in milliseconds; it can go negative once the trial has run out.
     */
    private long remainingMillis;
    private DateFormat dateFormat;
    /**
     * When the date line holds this text, the start is taken as the current time, so no elapsed
     * time is deducted on that run.
     */
    private static final String START_MARKER = "today is the start date";

    /**
     * Builds a License Manager based on the file specified.
     * The following information is present in the file (all encrypted):
     * the expected registration code, the entered code, the date of the
     * last run, and the remaining trial time in milliseconds.
     *
     **/
    public static LicenseManager getInstance(String fileName)
    {
        // On a miss a new manager is built, which rereads the file and resets the shared static
        // flags.
        LicenseManager manager = (LicenseManager) instances.get(fileName);
        if (manager == null)
        {
            manager = new LicenseManager(fileName);
        }
        return manager;
    }

    /**
     * Private constructor
     * Decodes the file specified and sets the information
     * correspondingly.
     */
    private LicenseManager(String fileName)
    {
        // Two eight-byte DES keys: codeKey transforms registration codes and fileKey encrypts the
        // license file itself.
        byte[] codeKeyBytes =
        {
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08
        };
        byte[] fileKeyBytes =
        {
            0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01
        };

        fileKey = new SecretKeySpec(fileKeyBytes, algorithm);
        codeKey = new SecretKeySpec(codeKeyBytes, algorithm);
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT);
        currentDate = new Date();
        registered = false;
        trialActive = false;
        try
        {
            // read existing license file
            licenseFile = new File(fileName);
            cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, fileKey);
            BufferedReader in = new BufferedReader(new InputStreamReader(new CipherInputStream(new FileInputStream(licenseFile), cipher)));
            // The first two decrypted characters are a decimal length. For example "12" makes the
            // next 12 characters the expected code, with no separator after it. The entered code
            // then runs to the first newline.
            char lengthCarr[] = new char[2];
            in.read(lengthCarr);
            String lengthStr = new String(lengthCarr);
            int code_len = Integer.parseInt(lengthStr);
            char codeCarr[] = new char[code_len];
            in.read(codeCarr);
            expectedCode = new String(codeCarr);
            String line = null;
            enteredCode = in.readLine();
            line = in.readLine();
            Date startDate = null;
            // The date line is parsed with the same default date-time format that save writes, so
            // a file must be read and written under the same locale.
            if (line.equals(START_MARKER))
                startDate = new Date();
            else
                startDate = dateFormat.parse(line);
            line = in.readLine();
            remainingMillis = Long.parseLong(line);
            in.close();

            // encrypt the entered code with the code key
            cipher.init(Cipher.ENCRYPT_MODE, codeKey);
            // The entered code is encrypted with codeKey and turned into a String using the
            // platform charset. The stored expected code must therefore be in that same
            // encrypted-string form for the byte comparison to succeed.
            String decryptedCode = new String(cipher.doFinal(enteredCode.getBytes()));

            // check if registered code match
            if (codesMatch(decryptedCode, expectedCode))
            {
                // registration code match
                // set registered flag
                registered = true;
            }
            else
            {
                // check if time remaining is valid
                long startTime = startDate.getTime();
                long currentTime = currentDate.getTime();
                // Elapsed time is deducted only when the clock has moved forward. For example,
                // 86,400,000 ms remaining with a start one hour (3,600,000 ms) ago leaves
                // 82,800,000.
                if (currentTime > startTime)
                    remainingMillis = remainingMillis - currentTime + startTime;
                // Exactly zero remaining still counts as an active trial.
                if (remainingMillis >= 0)
                    trialActive = true;
                // Saving stamps the current date, so the next run measures elapsed time from this
                // run and not from the original start. The registered path does not rewrite the
                // file.
                save();
            }
        }
        catch (Exception exc)
        {
        }
    }

    public void save()
    {
        try
        {
            // The cipher object is shared with the constructor and register, so it must be
            // re-initialized for file encryption every time.
            cipher.init(Cipher.ENCRYPT_MODE, fileKey);
            PrintStream out = new PrintStream(new CipherOutputStream(new FileOutputStream(licenseFile), cipher));
            // two-digit code length and the expected code, then the entered code,
            // the current date and the remaining time, one per line
            int code_len = expectedCode.length();
            // Pads the length to two digits to match the constructor's fixed two-character read;
            // the format therefore holds codes of 0 to 99 characters.
            if (code_len < 10)
                out.print(0);
            out.print(String.valueOf(code_len));
            out.print(expectedCode);
            out.print(enteredCode + "\n");
            out.print(dateFormat.format(currentDate) + "\n");
            out.print(remainingMillis + "\n");
            // Closing flushes the stream, and CipherOutputStream writes the final padded block on
            // close; without it the file would be truncated.
            out.close();
        }
        catch (Exception e)
        {
        }
    }

    public void promptRegistration(Component c, String title)
    {
        String msg1 = "Enter your registration code.";
        JTextField codeField = new JTextField(10);
        Object[] array =
        {
            msg1, codeField
        };

        final String enter = "Enter";
        String cancel = "Cancel";
        Object[] options =
        {
            enter, cancel
        };
        // Custom Enter/Cancel options, with Enter preselected; the chosen option string becomes
        // the pane's value.
        final JOptionPane pane = new JOptionPane(array, JOptionPane.QUESTION_MESSAGE,
                                                 JOptionPane.YES_NO_OPTION, null, options, options[0]);
        JDialog dialog = pane.createDialog(c, title + " Registration");
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Because default closing is disabled, closing the window sets the value to -1, which can
        // never equal the Enter string.
        dialog.addWindowListener(new WindowAdapter()
                {
                    public void windowClosing(WindowEvent we)
                    {
                        /*
                         * Instead of directly closing the window,
                         * we're going to change the JOptionPane's
                         * value property.
                         */
                        pane.setValue(new Integer(-1));
                    }
                });
        // The dialog from createDialog is modal, so show blocks until Enter, Cancel or the window
        // close sets the value.
        dialog.show();
        Object selectedValue = pane.getValue();
        if (selectedValue.equals(enter))
        {
            // register
            String inputValue = codeField.getText();
            register(inputValue);
            // The static flag reflects whether register just accepted the code.
            if (!isRegistered())
                JOptionPane.showMessageDialog(c, "Invalid registration code.");
        }
    }

    public void showExpiryWarning(Component c, String title)
    {
        if (trialActive)
        {
            String msg1 = "This trial version  of the " +
                          title + " will expire in\n";
            // A message type of -1 is JOptionPane.PLAIN_MESSAGE, which shows no icon.
            JOptionPane.showMessageDialog(c, msg1 + formatRemaining(remainingMillis), title, -1);
        }
    }

    public static String formatRemaining(long remaining)
    {
        // Values are truncated, not rounded: 90,061,000 ms gives 1501 minutes, 25 hours and 1 day,
        // shown as "1 Days 1 Hours 1 Minutes"; leftover seconds are dropped.
        long minutes = remaining / (1000 * 60);
        long hours = minutes / 60;
        long days = hours / 24;
        String str = "" + days + " Days " + hours % 24 + " Hours " + minutes % 60 + " Minutes";
        return str;
    }

    /**
     * Does nothing once registered. Otherwise the typed code replaces enteredCode in memory even
     * when it does not match, but the file is written only on a match.
     */
    public void register(String code)
    {
        if (registered)
            return;
        else
            enteredCode = code;
        byte[] encryptedCode = null;
        String decryptedCode = "";
        try
        {
            cipher.init(Cipher.ENCRYPT_MODE, codeKey);
            encryptedCode = cipher.doFinal(enteredCode.getBytes());
            decryptedCode = new String(encryptedCode);
        }
        catch (Exception exc)
        {
        }
        //compare
        if (codesMatch(decryptedCode, expectedCode))
        {
            // set flag and save
            trialActive = false;
            registered = true;
            // Saving writes the matching entered code, so the next construction finds the codes
            // equal and sets registered.
            save();
        }
    }

    /**
     * Compares the platform-charset bytes one by one; a length mismatch returns false without
     * checking any bytes.
     */
    private static boolean codesMatch(String code1, String code2)
    {
        byte[] ba1 = code1.getBytes();
        byte[] ba2 = code2.getBytes();
        if (ba1.length != ba2.length)
            return false;
        else
        {
            for (int i = 0; i < ba1.length; i++)
            {
                if (ba1[i] != ba2[i])
                    return false;
            }
        }
        return true;
    }

    public static boolean isRegistered()
    {
        return registered;
    }

    public static boolean isTrialActive()
    {
        return trialActive;
    }

    public static boolean isExpired()
    {
        // True whenever neither flag is set, including when the license file could not be read.
        if (trialActive == false && registered == false)
            return true;
        else
            return false;
    }
}

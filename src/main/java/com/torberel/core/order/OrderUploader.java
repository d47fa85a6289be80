package com.torberel.core.order;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.utils.FileUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.ServerListParser;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Allows an image bundle to be uploaded to a lab
 */
public class OrderUploader {
    protected boolean cancelled = false;

    ProgressView progress = null;

    protected Lab settings = null;

    protected File orderFile = null;

    private Socket socket = null;

    private String resumeToken = null;

    /**
     * @param settings
     *            the lab that this uploader will use to find the lab ip
     * @param orderFile
     *            the order file to upload
     * @param progress
     *            a progress view to use to show the upload progress
     */
    public OrderUploader(Lab settings, File orderFile, ProgressView progress) {
        this.settings = settings;
        this.orderFile = orderFile;
        this.progress = progress;
    }

    /**
     * Begins the upload process.
     * @return <code>true</code> when the upload was a success and
     * <code>false</code> if the upload was terminated or was not successful.
     */
    public boolean upload() {
        boolean success = true;
        if (connect()) {
            deleteUploadFiles();
        }
        else {
            discardUpload();
            success = false;
        }
        return success;
    }

    /**
     * Requests that any ongoing upload stops. An upload stopped this way
     * shows a termination message instead of a success message.
     */
    public final void cancel() {
        cancelled = true;
    }

    /**
     * Connects to the lab and uploads the current file. When sending fails
     * the connection is reopened and the upload is resumed from the point
     * reported by the server, or restarted if resuming is not possible. A
     * message telling the user the outcome is shown afterwards.
     * @return <code>true</code> when the upload is a success and the
     * <code>false</code> if it fails
     */
    public boolean connect() {
        boolean failed = false;
        if (progress != null) {
            progress.showLabel("Connecting to lab...");
        }
        String registrationId = registerUpload(orderFile.length());
        DataOutputStream out = null;
        boolean success = false;
        try {
            out = openConnection();
            if (out == null) {
                cancelled = true;
                return false;
            }
            success = sendFile(out);
            // Close the output stream
            closeOutput(out);
            closeSocket();
            if (!failed && !cancelled && success) {
                showSuccessMessage();
                completeUpload(registrationId);
                return true;
            }
            else if (cancelled) {
                showTerminatedMessage();
                return false;
            }
            else if (!success) {
                showConnectionLost();
                return false;
            }
        }
        catch (IOException ioe) {
            System.err.println(new StringBuffer(" CONNECTION PROBLEMS ").append(
                    ioe).toString());
            showConnectionLost();
            closeOutput(out);
            closeSocket();
            return false;
        }
        finally {
            closeOutput(out);
            closeSocket();
        }
        return true;
    }

    /**
     * Opens an upload connection by using the currently set lab to find a lab
     * server and sends the header for the stored order file.
     * @return a stream that can be used to write to the lab server or
     * <code>null</code> if there has been an error opening the connection
     * @throws IOException
     *             this is thrown when there has been an error opening the upload
     *             stream
     */
    protected DataOutputStream openConnection() throws IOException {
        DataOutputStream out;

        socket = findSocket(true);
        if (cancelled || socket == null) {
            return null;
        }
        out = null;
        try {
            out = new DataOutputStream(socket.getOutputStream());
            out.writeLong(323478995);
            // Read the resume token
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    socket.getInputStream()));
            resumeToken = in.readUTF();
        }
        catch (IOException e) {
            // Reconnect and start an upload without a resume token
            e.printStackTrace();
            closeSocket();
            socket = findSocket(true);
            if (cancelled || socket == null) {
                return null;
            }
            out = new DataOutputStream(socket.getOutputStream());
            out.writeLong(323478994);
        }
        // Send the number of bytes
        out.writeLong(orderFile.length());
        progress.startProgress((int) (orderFile.length() / 1000));
        progress.showLabel("Connecting. Please Wait...");
        return out;
    }

    /**
     * Sends the orderfile over {@link #socket}.
     * @return <code>true</code> if the file was fully sent or
     * <code>false</code> if an error occurred whilst sending
     */
    protected boolean sendFile(DataOutputStream out) throws IOException {
        // If the output stream does not exist then don't try and write to it
        if (orderFile == null || out == null) {
            return false;
        }
        // Determine the size of the file in the appropriate units
        double size = orderFile.length();
        String unit = sizeFormat.format(size / 1024d) + "k";
        if (orderFile.length() > 1000000) {
            unit = sizeFormat.format(size / 1024000d) + "MB";
        }
        String mainMsg = "Total upload size: " + unit;
        progress.showLabel(mainMsg);
        InputStream orders = new FileInputStream(orderFile);
        long bytesRead = 0;

        boolean success = false;
        try {
            while (!success) {
                try {
                    progress.showLabel(mainMsg);
                    copyStream(orders, out, bytesRead);
                    success = true;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    progress.setProgressText("Reconnecting. Please Wait...");
                    // Attempt to open the socket
                    closeSocket();
                    socket = null;
                    while (socket == null) {
                        try {
                            socket = findSocket(false);
                            out = new DataOutputStream(socket
                                    .getOutputStream());
                        }
                        catch (Exception e) {
                            if (cancelled) {
                                return false;
                            }
                            try {
                                Thread.sleep(3000);
                            }
                            catch (Exception sleepEx) {
                                sleepEx.printStackTrace();
                            }
                            if (cancelled) {
                                return false;
                            }
                        }
                    }
                    if (resumeToken == null) {
                        out.writeLong(323478994);
                        // Send the number of bytes
                        out.writeLong(orderFile.length());
                        out.flush();
                        // Reset the progress bars
                        progress
                                .startProgress((int) (orderFile.length() / 1000));
                        progress.setProgressText("Reconnecting. Please Wait...");
                        // Reset the bytes read
                        bytesRead = 0;
                        // Reset the file IO
                        orders.close();
                        orders = new FileInputStream(orderFile);
                    }
                    else {
                        try {
                            out.writeLong(323478996);
                            out.writeUTF(resumeToken);
                            out.flush();
                            // Get the resume point
                            DataInputStream in = new DataInputStream(
                                    new BufferedInputStream(socket
                                            .getInputStream()));
                            bytesRead = in.readLong();
                            // Reset the file IO
                            orders.close();
                            orders = new FileInputStream(orderFile);
                            // Skip to the resume point
                            orders.skip(bytesRead);
                            // Send the number of bytes
                            out.writeLong(orderFile.length());
                            progress
                                    .startProgress((int) (orderFile.length() / 1000));
                            progress
                                    .setProgressText("Reconnecting. Please Wait...");
                        }
                        catch (IOException ex) {
                            // Drop the token so the next attempt does not resume
                            resumeToken = null;
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        finally {
            // Flush the contents
            if (out != null) {
                out.flush();
                out.close();
            }
            orders.close();
        }
        if (cancelled) {
            return false;
        }
        return true;
    }

    /**
     * Used to format the the values for displaying the upload progress.
     */
    private DecimalFormat sizeFormat = new DecimalFormat("0.00");

    /**
     * Iterate through the input stream and output to the output stream unless
     * the upload has been cancelled in which case return silently. Up to one
     * kilo byte (1024 bytes) is written each time.
     * @param source
     *            The source of the data to copy
     * @param dest
     *            the destination of the data to copy
     * @param bytesRead
     *            the bytes read before where the copy is starting
     * @throws IOException
     *             There has been an exception reading the source or writing to
     *             the dest
     */
    private void copyStream(InputStream source, DataOutputStream dest,
            long bytesRead) throws IOException {
        byte[] dataBuffer = new byte[1024];
        int count = -1;
        double kSent = 0;

        while ((count = source.read(dataBuffer)) != -1) {
            if (cancelled) {
                break;
            }
            dest.write(dataBuffer, 0, count);
            bytesRead += count;
            kSent = bytesRead / 1000;
            if (kSent > 1000) {
                progress.setProgressText(new StringBuffer(sizeFormat
                        .format(kSent / 1024d)).append("MB Sent").toString());
            }
            else {
                progress.setProgressText(new StringBuffer(sizeFormat
                        .format(kSent)).append("K Sent").toString());
            }
            progress.stepProgress((int) (bytesRead / 1000));
        }
        dest.flush();
    }

    /**
     * Discards the upload by deleting the temporary upload files.
     * @see #deleteUploadFiles()
     */
    protected void discardUpload() {
        deleteUploadFiles();
    }

    /**
     * Deletes the upload order file and the parent directory where it is
     * located if this is possible.
     */
    protected void deleteUploadFiles() {
        if (orderFile != null) {
            FileUtils.deleteDirectory(orderFile.getParentFile());
            orderFile = null;
        }
    }

    /**
     * Pops up a message that the upload was successful. On Mac OS the message
     * is first shown synchronously; if that fails it is shown later instead.
     */
    private void showSuccessMessage() {
        if (SystemPreferences.isMacOs) {
            if (!SwingUtils
                    .showMessageSync(progress.getContext(),
                            "Upload Completed Successfully!",
                            "Upload Successful", JOptionPane.INFORMATION_MESSAGE)) {
                SwingUtils.showMessageLater(progress.getContext(),
                        "Upload Completed Successfully!", "Upload Successful",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else {
            SwingUtils.showMessageLater(progress.getContext(),
                    "Upload Completed Successfully!", "Upload Successful",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Pops up a message that the upload was terminated. On Mac OS the message
     * is first shown synchronously; if that fails it is shown later instead.
     */
    private void showTerminatedMessage() {
        if (SystemPreferences.isMacOs) {
            if (!SwingUtils.showMessageSync(progress.getContext(),
                    "Your upload was terminated.", "Upload Terminated",
                    JOptionPane.WARNING_MESSAGE)) {
                SwingUtils.showMessageLater(progress.getContext(),
                        "Your upload was terminated.", "Upload Terminated",
                        JOptionPane.WARNING_MESSAGE);
            }
        }
        else {
            SwingUtils.showMessageLater(progress.getContext(),
                    "Your upload was terminated.", "Upload Terminated",
                    JOptionPane.WARNING_MESSAGE);
        }

    }

    /**
     * Safelly closes the specified input stream. A failure to close is
     * logged.
     */
    protected void closeInput(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        }
        catch (IOException ioe) {
            System.err.println(new StringBuffer(
                    " COULD NOT CLOSE INPUT STREAM ").append(ioe).toString());
        }
    }

    /**
     * Safelly closes the specified output stream. A failure to close is
     * logged.
     */
    protected void closeOutput(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        }
        catch (IOException ioe) {
            System.err.println(new StringBuffer(
                    " COULD NOT CLOSE INPUT STREAM ").append(ioe).toString());
        }
    }

    /**
     * Safelly closes the current socket. A failure to close is logged.
     */
    protected void closeSocket() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        }
        catch (IOException ioe) {
            System.err.println(new StringBuffer(
                    " COULD NOT CLOSE INPUT STREAM ").append(ioe).toString());
        }
    }

    /**
     * Shows the user that the connection to the lab was lost. On Mac OS the
     * message is first shown synchronously; if that fails it is shown later
     * instead.
     */
    protected void showConnectionLost() {
        String errorMessage = "<html>The connection to the lab was lost. This could <p>"
                + "be caused by network problems or by your lab taking it's <p>"
                + "server off-line. Please try again in a couple of minutes. <p>"
                + "If this problem persists please contact your lab.";

        if (SystemPreferences.isMacOs) {
            if (!SwingUtils.showMessageSync(ImageMain.instance, errorMessage,
                    "Connection lost", JOptionPane.WARNING_MESSAGE)) {
                System.err
                        .println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT "
                                + "UPDATE NORTHWIND DATABASE ");
                SwingUtils.showMessageLater(ImageMain.instance, errorMessage,
                        "Connection lost", JOptionPane.WARNING_MESSAGE);
            }
        }
        else {
            SwingUtils.showMessageLater(ImageMain.instance, errorMessage,
                    "Connection lost", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Attempts to connect to the lab. If there is an error it is assumed that
     * the lab is currently offline and a alert pops up
     * @param retry
     *            if <code>true</code> the user is allowed to retry when there
     *            has been an exception creating the socket
     * @return a socket open to the lab or <code>null</code> if the upload
     *         was cancelled
     * @throws IOException
     *             The connection could not be made
     */
    protected Socket findSocket(boolean retry) throws IOException {
        String labName = settings.getLabName();
        progress.showLabel(new StringBuffer("Testing ").append(labName).append(
                " server").toString());

        Socket socket = null;
        while (socket == null && !cancelled) {
            try {
                socket = tryConnect();
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                if (!retry) {
                    throw ioe;
                }
                showServerOffline();
                continue;
            }
            if (socket == null && retry) {
                showServerOffline();
            }
        }
        return socket;
    }

    /**
     * Attempts to connect to each of the lab's servers in turn and returns the
     * first socket that opens.
     * @return the newly opened socket or <code>null</code> if the socket could
     *         not be opened
     * @throws IOException
     *             The server list could not be obtained
     */
    protected Socket tryConnect() throws IOException {
        Socket socket = null;
        Object[] ips;
        try {
            ips = ServerListParser.getServers(settings.getLabId());
        }
        catch (Exception e) {
            System.err.println("Changing net exception to IOException");
            throw new IOException(e.toString());
        }

        for (int i = 0; i < ips.length; i++) {
            StringTokenizer stk = new StringTokenizer((String) ips[i], "_-");
            String serverIP = null;
            if (stk.countTokens() == 3) {
                serverIP = stk.nextToken().toString();
                int normalPort = new Integer(stk.nextToken().toString())
                        .intValue();
                int uploadPort = settings.getUploadClientPort();
                try {
                    if (uploadPort != -1) {
                        try {
                            socket = new Socket(serverIP, normalPort,
                                    InetAddress.getLocalHost(), uploadPort);
                        }
                        catch (BindException e) {
                            System.out.println(" COULD NOT BIND ADD ");
                            e.printStackTrace();
                            socket = new Socket(serverIP, normalPort);
                        }
                    }
                    else {
                        socket = new Socket(serverIP, normalPort);
                    }
                    if (socket == null) {
                        continue;
                    }

                    break;
                }
                catch (IOException ioe) {
                    // Failed to connect to server move to the next server
                    if (socket != null) {
                        try {
                            socket.close();
                        }
                        catch (Exception exx) {
                            exx.printStackTrace();
                        }
                    }
                    System.err.println(new StringBuffer(
                            " could not connect to lab with specific ip ")
                            .append(ioe).toString());
                }
            }
        }
        return socket;
    }

    /**
     * Shows a message to the user to tell them that the server is currently
     * offline and waits for the answer. Choosing "Cancel" cancels the upload;
     * "Try again" leaves it running.
     */
    private void showServerOffline() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    String s = "<html>We could not create a connection with your labs server. <p>"
                            + "There are several reasons why this might happen but the <p>"
                            + "most likely reason is that your labs server is not <p>"
                            + "currently connected to the Internet. Please try again in <p>"
                            + "a few seconds. If this problem persists, please contact <p>"
                            + "your lab and make them aware of the problem. Press the <p>"
                            + "\"Cancel\" button to stop the process of creating and <p>" + "uploading a lab order.";
                    String[] options = { "Cancel", "Try again" };
                    int n = JOptionPane.showOptionDialog(progress.getContext(), s, "Lab server offline",
                            JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);

                    if (n == JOptionPane.YES_OPTION) {
                        cancelled = true;
                    }
                }
            });
        }
        catch (Exception e) {
            System.err.println(new StringBuffer(" COULD NOT WAIT! ").append(e).toString());
        }
    }

    /**
     * Notifies the upload manager that a client is attempting to upload a
     * number of images
     * @param bytes
     *            the number of bytes that the client claims to be sending
     * @return the identifier string for the upload
     */
    protected String registerUpload(long bytes) {
        try {
            return (String) WebUtils.notifyUploadStarted(FeatureFlags.getPhotographerId(),
                    String.valueOf(bytes), settings.getLabId()).get(0);
        }
        catch (Exception e) {
            System.err.println(new StringBuffer("ERROR TRYING TO REGISTER THE UPLOAD ").append(e).toString());
            return "NOID";
        }
    }

    /**
     * Notifies the upload manager that the upload registered with the manager
     * has been successfully completed with the registered upload id
     * @param registrationId
     *            the identifier for the completed upload with this id.
     */
    protected void completeUpload(String registrationId) {
        try {
            WebUtils.notifyUploadCompleted(registrationId);
        }
        catch (Exception e) {
            System.err.println(new StringBuffer(" THE UPLOAD COMPLETED HAD AN ERROR ").append(e).toString());
        }
    }

    public boolean checkRegistration(String productCode) {
        String urlString = "http://www.acmephoto.example/acmephoto/utils/check_boot.php" + productCode;
        String response = "";
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            InputStream in = url.openStream();
            InputStreamReader input = new InputStreamReader(in);
            reader = new BufferedReader(input);

            int lineCount = 1;
            String line = reader.readLine();
            while (line != null) {
                response += " Response " + String.valueOf(lineCount) + ": " + line;
                line = reader.readLine();
                lineCount++;
            }

            if (response != null && response.indexOf("boot_user") != -1) {
                SwingUtils.showMessageLater(null, "<html>ERROR: There was an problem uploading your order using this "
                        + "<p>registered version of " + ImageMain.appName + ". Please contact AcmePhoto"
                        + "<p>directly about this issue. To get the contact information, please "
                        + "<p>visit:" + "<p><p>" + "http://www.acmephoto.example/" + "<p><p>Sorry for any inconvenience",

                "Problem uploading", JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        catch (Exception e) {
            // A failed check is treated as a valid registration
        }
        return true;
    }
}

/*
 * Uploads an order directory to a lab server over plain sockets, then confirms the upload with the
 * lab. doUpload lists every entry of the upload file's parent directory and sorts them with this
 * class's compare, so the file named 1234567.ini goes last. For each file it opens a new socket
 * through connectSocket, which keeps asking the user to retry while openServerSocket fails. Over
 * each socket it sends a header, waits for an acknowledgement line, streams the bytes with
 * sendFile, and reads the server's lines until it closes the connection. When every file passes,
 * it completes the upload in the base class and runs confirmUploadRegistered, which polls
 * queryDatabase, tells the user the outcome and registers the order online.
 */
package com.torberel.client.millers;

import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.Lab;
import com.torberel.utils.MonthNames;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * System for uploading the order
 */
public class OrderUploader extends com.torberel.utils.order.OrderUploader implements Comparator{
    /**
     * Supplies the values used by the upload: getAddress gives the key placed in each remote path
     * and shown as the order id, getPort is passed to queryDatabase, and getUniqueId and
     * getOrderId give the socket's host and port.
     */
    private LabOrderDetails serverInfo=null;
    /**
     * May be null; it is read only by registerOrderOnline, which then skips the online
     * registration.
     */
    private OrderProcessor orderInfo =null;

    /**
     * Both extra arguments are stored as given; serverInfo is dereferenced during doUpload, so it
     * must not be null by then.
     */
    public OrderUploader(Lab lab, Window parent, File uploadFile, LabOrderDetails serverInfo, OrderProcessor orderInfo){
        super(lab, parent, uploadFile);
        this.serverInfo=serverInfo;
        this.orderInfo=orderInfo;
}

    /**
     * Uploads every file of the order directory to the lab server, opening one socket per file.
     * @return true if everything went sucessful.
     */
    public boolean doUpload() {
        // testConnection comes from the base class; a false result stops before any dialog text or
        // file listing.
        if (!testConnection()) return false;
        long start=System.currentTimeMillis();
        boolean uploadFailed=false;
        Socket s=null;
        if(dialog!=null){
            dialog.setTitle("Connecting to lab...");
        }

        // The files sent are all entries of the upload file's parent directory, not only the
        // upload file itself.
        File directory=new File(uploadFile.getParent());
        File[] dirFiles=directory.listFiles();
        // listFiles returns null when the path is not a readable directory. On macOS the message
        // is first shown synchronously and is queued with showMessageLater only if that returns
        // false; every message below follows the same pattern.
        if(dirFiles==null){
            if(SystemPreferences.isMacOs) {
                if(!SwingUtils.showMessageSync(parentWindow, "No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE)){
                    SwingUtils.showMessageLater(parentWindow, "No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE);

                }
            }else{
                SwingUtils.showMessageLater(parentWindow, "No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }
        // Arrays.asList is backed by the array, so sorting it reorders dirFiles in place; because
        // the sort is stable and compare only separates out 1234567.ini, the other files keep the
        // order listFiles gave.
        List sortedFiles=Arrays.asList(dirFiles);
        Collections.sort(sortedFiles,this);

        // The byte total drives both the registration and the progress range; for example, files
        // of 2,000,000 and 500,000 bytes give 2,500,000.
        int totalSize=0;
        Iterator fileIter =sortedFiles.iterator();
        while (fileIter.hasNext()){
            File file = (File) fileIter.next();
            totalSize+=file.length();
        }

        // The key returned here is handed back to completeUpload only after every file has gone
        // through.
        String uniqueKey=registerUpload(totalSize);


        boolean uploadSuccessful=false;
        DataInputStream isr=null;
        DataOutputStream os=null;
        try {
            String port=serverInfo.getPort();
            String keyString=serverInfo.getAddress();

            int fileIndex=0;
            // Progress is counted in thousands of bytes: a 2,500,000 byte total sets a range of
            // 2500, matching the level sendFile sets from the running byte count divided by 1000.
            dialog.setIndex(totalSize / 1000); //change the max quantity for uploading progress
            dialog.setTitle("Connecting. Please Wait...");
            long currentSize=0;

            // Each pass uses a fresh socket, and the previous file's streams and socket are closed
            // first, because the server's status for a file is read until the server closes that
            // connection.
            fileIter =sortedFiles.iterator();
            while (fileIter.hasNext()){
                closeInputStream(isr);
                closeOutputStream(os);
                closeSocket(s);
                try{
                    // Only the first connection shows the testing status in the dialog title.
                    if(fileIndex==0){
                        s=connectSocket(true);
                    }else{
                        s=connectSocket(false);
                    }
                    fileIndex++;
                }catch (Exception e){
                    System.err.println(new StringBuffer(" could not connect to the server").append(e).toString());
                }

                // A cancel during connecting ends the upload without sending the current file and
                // without the terminated message.
                if(cancelled){
                    if(s!=null) {
                        try{
                            s.close();
                        }catch (Exception cs){
                            System.err.println(" could not close stream ");
                        }
                    }
                    return false;
                }

                // connectSocket returns null when the user chose Cancel in the offline prompt or
                // the prompt could not be waited for; either case is recorded as a cancel.
                if(s==null){
                    cancelled=true;
                    return false;
                }
                // the following stream reads the ack of the server
                // basically control information.
                BufferedInputStream bin=null;
                isr=null;
                os=null;
                // The input side carries only control lines read with readLine; file bytes flow
                // only through os.
                bin = new BufferedInputStream(s.getInputStream());
                isr = new DataInputStream(bin);
                os = new DataOutputStream(s.getOutputStream());
                File file=(File)fileIter.next();
                //first write the filename into the socket
                String filePath =new StringBuffer("TorbeRel\\").append(keyString).append("\\").append(file.getName()).toString();
                String fileSizeStr=String.valueOf(file.length());
                // The header is the path and the byte count, each ended by a newline and encoded
                // in the platform default charset; the count tells the server how many data bytes
                // follow.
                byte[] fileNameArr = new StringBuffer(filePath).append("\n").append(fileSizeStr).append("\n").toString().getBytes();
                os.write(fileNameArr, 0, fileNameArr.length);
                os.flush();
                // The server must answer the header with one line before any data is sent; end of
                // stream, or a line containing Error, aborts the whole upload.
                String fstatus=isr.readLine();
                if(fstatus==null){
                    showConnectError(fstatus);
                    return false;
                }
                if(fstatus.indexOf("Error")!=-1) {
                    showConnectError(fstatus);
                    return false;

                }

                // currentSize carries over between files, so progress is cumulative. sendFile
                // returns 0 on cancel and also for an empty first file. Only the last file's
                // result decides uploadSuccessful after the loop.
                currentSize=sendFile(file, os,totalSize,currentSize);
                if(currentSize>0){
                    uploadSuccessful=true;
                }else{
                    uploadSuccessful=false;
                }
                if(uploadSuccessful){
                    // Reads lines until the server closes the stream and keeps only the last one.
                    // A last line containing Error, or no line at all, marks the upload failed,
                    // but the remaining files are still sent.
                    String result=isr.readLine();
                    // keep the last line the server sends before closing
                    String finalResult=null;
                    while(result!=null){
                        finalResult=result;
                        result=isr.readLine();
                    }
                    if(finalResult!=null){
                        if(finalResult.indexOf("Error")!=-1){
                            showUploadError(finalResult);
                            uploadFailed=true;
                        }

                    }else{
                        showUploadError("The server closed the connection without reporting a status.");
                        uploadFailed=true;
                    }
                }

            }
            closeInputStream(isr);
            closeOutputStream(os);
            closeSocket(s);
            // Each failure state returns false; only a cancel gets its own message here, because
            // server-reported errors were already shown inside the loop.
            if (uploadFailed==true||cancelled|| uploadSuccessful ==false){

                if(cancelled){
                    if(SystemPreferences.isMacOs) {
                        if(!SwingUtils.showMessageSync(parentWindow, "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE)){
                            SwingUtils.showMessageLater(parentWindow, "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
                        }
                    }else{
                        SwingUtils.showMessageLater(parentWindow, "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
                    }
                    return false;
                }


                // A zero return from sendFile for the last file is reported as a lost connection.
                if(uploadSuccessful==false){
                    this.showConnectionLost();
                    return false;
                }
                return false;
            }else{
                // The base class completes the upload under the key from registerUpload before the
                // lab database is polled; true is returned even if that confirmation fails.
                this.completeUpload(uniqueKey);
                confirmUploadRegistered();
                return true;
            }
        } catch (java.io.IOException e) {
            System.err.println(new StringBuffer(" CONNECTION PROBLEMS ").append(e).toString());
            showConnectionLost();
            closeInputStream(isr);
            closeOutputStream(os);
            closeSocket(s);
            return false;
        }finally {
            // Each close is wrapped because a stream or socket may still be null after an early
            // return, such as a cancel before the first socket opened; the resulting exception is
            // only printed.
            try{
                os.close();
                os=null;
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                s.close();
                s=null;
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                isr.close();
                isr=null;
            }catch (Exception e){
                e.printStackTrace();
            }
            closeInputStream(isr);
            closeOutputStream(os);
            closeSocket(s);
        }
    }

    /**
     * Writes a file to the out dataoutputstream.
     * @param file the file to write
     * @param out  the dataoutputstream
     * @param totalSize the size of the whole upload
     * @param currentSize the bytes already sent before this file
     * @return the bytes sent so far including this file, or 0 if cancelled or nothing was written
     */
    protected long sendFile(File file, OutputStream out,int totalSize,long currentSize) throws java.io.IOException {
        // A null file or stream sends nothing and returns 0, which doUpload treats as a failed
        // send.
        if(file==null||out==null) return 0;

        int retInt=-1;
        long currentWritten = currentSize;
        double percentCompleted=0.0;
        DecimalFormat decform = new DecimalFormat("0.00");
        double totalUploadSize=totalSize;
        // The label always shows the whole upload's size, and it switches from k (size/1024) to MB
        // (size/1024000) only when this one file exceeds 1,000,000 bytes. A 3,072,000 byte total
        // reads 3000.00k beside small files and 3.00MB beside a large one.
        String totalUploadStr=new StringBuffer(String.valueOf(decform.format(totalUploadSize/1024))).append("k").toString();
        if(file.length()>1000000){
            totalUploadStr=new StringBuffer(String.valueOf(decform.format(totalUploadSize/1024000))).append("MB").toString();
        }
        String displayStr="Total upload size: "+totalUploadStr;
        dialog.setTitle(displayStr);

            // Data is copied in 1024 byte chunks; the cancel flag is tested after each read, so a
            // cancel stops before the next chunk is written.
            byte[] buffer = new byte[1024];
            InputStream in = new FileInputStream(file);
            try{
            while ((retInt = in.read(buffer)) != -1&&cancelled==false) {
                out.write(buffer, 0, retInt);
                currentWritten+= retInt;
                // The long division drops the remainder before the conversion: 1,500,999 bytes
                // give 1500, which is above 1000 and is shown as 1.46MB Sent.
                double kbCompleted=(currentWritten/1000);

                if(kbCompleted>1000){
                    dialog.setCaption(new StringBuffer(String.valueOf(decform.format(kbCompleted/1024))).append("MB Sent").toString());
                }else{
                    dialog.setCaption(new StringBuffer(String.valueOf(decform.format(kbCompleted))).append("K Sent").toString());
                }

                // Uses the same units as the range set in doUpload, so the bar fills as the
                // cumulative count nears the total.
                int level=(int)((currentWritten/1000));

                dialog.setLevel(level);
            }
            }finally{
                // Closes the file even when a socket write throws.
                in.close();
            }
            // A cancel returns 0 rather than the partial count, so doUpload sees the send as
            // failed.
            if(cancelled){
                return 0;
            }
            return currentWritten;
    }

    /**
     * Shared by all instances: it is written on the Swing thread inside showServerOfflinePrompt
     * and read by the uploading thread after invokeAndWait returns.
     */
    static private Object offlinePromptResult=null;


    /***
     * This will perform the job trying to connect to the server and informing the user of the error while at the
     * same time creating a menu only i let them cancel the file process if doing so.
     * @param displayStatus whether to show the connection status in the dialog title
     * @return the connected socket, or null if the user cancelled
     */
    protected Socket connectSocket(boolean displayStatus){
            // offlinePromptResult is static and is reset here so an answer from an earlier prompt is not
            // reused. If it is still null after the prompt, the wait failed and no socket is
            // returned.
            offlinePromptResult=null;
            int buttonResult=0;
            // counter never changes here, so for a lab named X the title always reads Testing X
            // server 1.
            String labName=labConfig.getLabName();
            int counter=1;
            if(displayStatus){
                String connectStr=new StringBuffer("Testing ").append(labName).append(" server ").toString();
                if(dialog!=null){
                    dialog.setTitle(new StringBuffer(String.valueOf(connectStr)).append(String.valueOf(counter)).toString());
                }
            }

            Socket socketHandle = openServerSocket();

            boolean successfulConnection = socketHandle != null;

            // Retries continue until a socket opens, the user picks Cancel, or cancelled is set
            // elsewhere; in that last case the loop exits with the socket still null.
            while (successfulConnection == false&&this.cancelled==false) {
                showServerOfflinePrompt();
                if(offlinePromptResult==null){
                    return null;
                }

                // The result is the chosen option's index: 0 is Cancel and 1 is Try again. Closing
                // the prompt window gives -1, which is not 0, so it also retries.
                buttonResult= ( (Integer) offlinePromptResult).intValue();
                if(buttonResult==0){
                    return null;
                }
                socketHandle = openServerSocket();
                successfulConnection = socketHandle != null;

            }

            return socketHandle;

    }

    /**
     * Safely close the socket to avoid crash, if necessary.
     * @param s the socket to close, may be null
     */
    protected void closeSocket(Socket s){
        // Accepts null so callers can close sockets that were never opened.
        if(s==null) return;
        try {
            s.close();
        } catch (IOException e) {
            System.err.println(new StringBuffer(" COULD NOT CLOSE INPUT STREAM ").append(e).toString());
        }

    }

    /**
     * This method will cause the uploading thread to sleep until okay is pressed, that way we can find out th user is done and pause the thread until
     */
    private void showServerOfflinePrompt() {
        try {
            // invokeAndWait blocks the uploading thread until the user answers, and it cannot be
            // called from the Swing event thread itself, so the upload must run on another thread.
            SwingUtilities.invokeAndWait(new Runnable(){
                public void run() {
                    String message="<html>We could not create a connection with your labs server. <p>There are several reasons why this might happen but the <p>most likely reason is that your labs server is not <p>currently connected to the Internet. Please try again in <p>a few seconds. If this problem persists, please contact <p>your lab and make them aware of the problem. Press the <p>\"Cancel\" button to stop the process of creating and <p>uploading a lab order.";
                    String[] options=new String[]{"Cancel","Try again"};
                    // The progress dialog is preferred as owner so the prompt appears over it;
                    // otherwise the main application window is used.
                    Window parent=ImageMain.instance;
                    if(dialog!=null){
                        parent=dialog;
                    }
                    // Try again is the default button.
                    int result=JOptionPane.showOptionDialog(parent,message,"Lab server offline",JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,null,options,options[1]);
                    OrderUploader.offlinePromptResult = new Integer(result);
                }
            });
        }catch (Exception e){
            System.err.println(new StringBuffer(" COULD NOT WAIT! ").append(e).toString());
        }
    }

    /***
     * We had an error connection to the server, we will need to notify the user of this error then abort the upload process.
     * @param fstatus the status line returned by the server
     */
    private void showConnectError(String fstatus) {
        // fstatus may be null after end of stream, in which case StringBuffer appends the text
        // null.
        String errorMsg=new StringBuffer("<html>There was an error connecting to Miller's server. <p>Please wait a couple minutes and try again. If <p>this problem persists, please notify Miller's <p>customer support of the following problem <p><p><b>").append(fstatus).toString();
        if(SystemPreferences.isMacOs) {
            if(!SwingUtils.showMessageSync(dialog, errorMsg, "Could not connect to server", JOptionPane.ERROR_MESSAGE)){
                SwingUtils.showMessageLater(dialog, errorMsg, "Could not connect to server", JOptionPane.ERROR_MESSAGE);

            }
        }else{
            SwingUtils.showMessageLater(dialog, errorMsg, "Could not connect to server", JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * Shown when the server reports a problem receiving the uploaded file.
     * @param result the error reported by the server
     */
    private void showUploadError(String result) {

        // result is either the server's last line containing Error or the fixed no-status text
        // from doUpload.
        String errorMsg=new StringBuffer("<html>Miller's server notified us they had a problem receiving <p>the upload. Please wait a couple minutes and try again. <p>If this problem persists, please notify Miller's <p>customer support of the following problem <p><p><b>").append(result).toString();
        if(SystemPreferences.isMacOs) {
            if(!SwingUtils.showMessageSync(dialog, errorMsg, "Order upload error", JOptionPane.ERROR_MESSAGE)){
                SwingUtils.showMessageLater(dialog, errorMsg, "Order upload error", JOptionPane.ERROR_MESSAGE);
            }
        }else{
            SwingUtils.showMessageLater(dialog, errorMsg, "Order upload error", JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * Then now finally update the database to let Miller's know the order was uploaded completely and must be properly
     * processed.
     */
    private boolean confirmUploadRegistered() {
        // getPort supplies the value checked by queryDatabase, and getAddress supplies the order
        // id shown to the user on success.
        String dirName = serverInfo.getPort();
        String uniqueId=serverInfo.getAddress();
        String reply = queryDatabase(dirName);
        // notRegistered true means the order is not yet confirmed as registered. A reply containing
        // "1" anywhere counts as registered. A null reply or any other reply counts as not
        // registered.
        boolean notRegistered=false;
        if(reply==null){
            notRegistered=true;
        }else{
            if(reply.indexOf("1")!=-1){
                notRegistered=false;
            }else{
                notRegistered=true;
            }
        }
        // Up to three more queries follow the first, with no pause between them. For example,
        // replies null, 0, 1 succeed on the third query, while four replies without a 1 fail.
        int numAttempts=0;
        while(notRegistered&&numAttempts<3){
            numAttempts++;
            String retryReply = queryDatabase(dirName);
            if(retryReply==null){
                notRegistered=true;
                continue;
            }
            if(retryReply.indexOf("1")!=-1){
                notRegistered=false;
            }else{
                notRegistered=true;
            }

        }
        if(notRegistered){
            String message="<html>Error: Could not connect to Miller's database to <p>notify them the upload was completed! The order was <p>uploaded completely, but there was an error telling <p>Millers that the upload was finished. Please try to <p>upload again. If this happens again, please notify <p>Milller's customer support right away!<p><p>P.S. It may be possible that they can still use the <p>order that you uploaded, so if it was a really huge <p>order, and you don't want to upload it again,  you <p>may want to contact them to see if they can recover it.";
            if(SystemPreferences.isMacOs) {
                if(!SwingUtils.showMessageSync(null, message, "Could not update Miller's database", JOptionPane.WARNING_MESSAGE)){
                    System.err.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE MILLERS DATABASE ");
                    SwingUtils.showMessageLater(null, message, "Could not update Miller's database", JOptionPane.WARNING_MESSAGE);
                }
            }else{
                SwingUtils.showMessageLater(null, message, "Could not update Miller's database", JOptionPane.WARNING_MESSAGE);

            }
            //report that the order was uploaded but could not be registered
            String photographerId=FeatureFlags.getPhotographerId();
            // Without a photographer id, the error report ends in NoKey.
            if(photographerId==null){
                photographerId="NoKey";
            }
            String errMsg="USER_UPLOADED_ORDER_BUT_COULDNOT_REGISTER_IN_MILLERS_DATABASE_"+photographerId;
            MonthNames.reportError(errMsg);
            return false;
        }else{
            String message="<html>Upload was sucessful! <p><p><b>PLEASE NOTE:</b> use the order id: "+uniqueId+"<p>when referring to your order with Miller's <p>customer service.";
            // On macOS the message call is made inside invokeAndWait, so it runs on the Swing
            // thread before this method continues; if waiting fails, the message is queued
            // directly.
            if(SystemPreferences.isMacOs) {
                try{
                    final String text=message;
                    SwingUtilities.invokeAndWait(new Runnable(){
                        public void run() {
                            SwingUtils.showMessageLater(parentWindow, text, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                }catch (Exception e){
                    System.err.println(new StringBuffer(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE MILLERS DATABASE ").append(e).toString());
                    SwingUtils.showMessageLater(parentWindow, message, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);
                }
            }else{
                SwingUtils.showMessageLater(parentWindow, message, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);
            }
            // Online registration runs only after the lab confirms the order, and its failures
            // never change the true result.
            registerOrderOnline();
            return true;
        }

    }

    /**
     * Registers the uploaded order's information online.
     */
    private void registerOrderOnline(){
        // Any exception, including one from the order's totals, is printed and swallowed.
        if(orderInfo !=null){
            try {
                String orderId = serverInfo.getAddress();
                int imageCount= orderInfo.getTotalImages();
                String photoId= FeatureFlags.getPhotographerId();
                java.util.Map sizeInfo = orderInfo.getSizeTotals(true);
                String mainCategory="5";
                WebUtils.notifyOrderProcessed(SystemPreferences.getAccountNumber(),orderId,mainCategory,photoId,String.valueOf(imageCount),sizeInfo);
            } catch (Exception e) {
                System.err.println(new StringBuffer(" THERE WAS AN ERROR TRYING TO REGISTER MILLERS ORDER INFORMATION ONLINE ").append(e).toString());
                e.printStackTrace();
            }
        }
    }




    /***
     * Queries the status of the uploaded order; a result containing "1" means success.
     * @param dirName the order directory to check
     */
    protected String queryDatabase(String dirName) {
        // Returns the service reply unchanged and leaves its interpretation to
        // confirmUploadRegistered; being protected, it can be overridden.
        return LabWebService.notifyUploadComplete(dirName);
    }


    /**
     * Open the socket
     * @return the socket, or null if the connection failed
     */
    protected Socket openServerSocket() {
        // The host comes from getUniqueId and the port number from getOrderId.
        String serverName=serverInfo.getUniqueId();
        String serverPortStr=serverInfo.getOrderId();
        // A non-numeric port throws NumberFormatException, which is not caught here; in doUpload
        // it is caught by the handler around connectSocket.
        int portNo = Integer.parseInt(serverPortStr);
        Socket socket=null;

        try{
            // Any IOException, including an unknown host, is printed and yields null, which
            // connectSocket treats as the server being offline.
            socket=new Socket(serverName,portNo);
        }catch (IOException e){
            System.err.println(new StringBuffer("COULD NOT CONNECT WITH MILLERS UPLOAD SERVER SOCKET").append(e).toString());
        }

        return socket;
    }

    /**
     * Puts the file named 1234567.ini after every other file and treats all other pairs as equal;
     * anything that is not a File also compares equal.
     */
    public int compare(Object o1, Object o2) {
        if(o1 instanceof File&&o2 instanceof File){
            File file1=(File)o1;
            File file2=(File)o2;
            if("1234567.ini".equals(file1.getName())){
                return 1;
            }else if("1234567.ini".equals(file2.getName())){
                return -1;
            }else{
                return 0;
            }
        }else{
            return 0;
        }
    }


}

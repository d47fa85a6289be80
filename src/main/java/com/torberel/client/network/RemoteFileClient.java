package com.torberel.client.network;

import com.cytania.uio.io.IOutils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public class RemoteFileClient {
    private static InetAddress serverAddress = null;
    private static int serverPort = 0;
    
    public static boolean connectToHost(String host) {
        try {
            setServerAddress(InetAddress.getByName(host));
        } catch (UnknownHostException ex) {
            return false;
        }
        
        return true;
    }
    
    public static void setServerAddress(InetAddress serverAddress) {
        setServer(serverAddress, FileTransferServer.PORT);
    }
    
    public static void setServer(InetAddress serverAddress, int serverPort) {
        RemoteFileClient.serverAddress = serverAddress;
        RemoteFileClient.serverPort = serverPort;
    }
    
    public static void clearServer() {
        serverAddress = null;
        serverPort = 0;
    }
    
    public static boolean downloadFile(File remoteFile, File localFile) {
        if (serverAddress == null) return false;
        
        Socket server = null;
        FileOutputStream fileOutput = null;
        try {
            // Connect to remote server
            server = new Socket(serverAddress, serverPort);
            
            // Send request
            sendRequest(server, FileTransferServer.MODE_FETCH, remoteFile);
            checkResponse(server);
            
            // Download file        
            byte[] buffer = new byte[FileTransferServer.BUFFER_SIZE];
    
            localFile.getParentFile().mkdirs();
            
            fileOutput = new FileOutputStream(localFile);        
            BufferedInputStream socketInput = new BufferedInputStream(server.getInputStream(), FileTransferServer.BUFFER_SIZE);
            
            int bytes;
            
            while ((bytes = socketInput.read(buffer)) >= 0) {
                fileOutput.write(buffer, 0, bytes);
            }
            
            fileOutput.flush();
            fileOutput.close();
            server.close();
            return true;        
        } catch (IOException ex) {
            System.err.println(ex);
            return false;
        } finally {
            IOutils.closeStream(fileOutput);
            IOutils.closeStream(server);
        }
    }
    
    public static boolean uploadFile(File localFile, File remoteFile) {
        return uploadFileAppend(localFile, remoteFile, false);
    }    
    
    public static boolean uploadFileAppend(File localFile, File remoteFile, boolean append) {
        if (serverAddress == null) return false;
        
        Socket server = null;
        FileInputStream fileInput = null;
        try {
            // Connect to remote server
            server = new Socket(serverAddress, serverPort);
            
            // Send request
            sendRequestWithAppend(server, FileTransferServer.MODE_WRITE, remoteFile, append);
            checkResponse(server);
    
            // Upload file        
            byte[] buffer = new byte[FileTransferServer.BUFFER_SIZE];
            fileInput = new FileInputStream(localFile);        
            BufferedOutputStream socketOutput = new BufferedOutputStream(server.getOutputStream(), FileTransferServer.BUFFER_SIZE);
            
            int bytes;
            
            while ((bytes = fileInput.read(buffer)) >= 0) {
                socketOutput.write(buffer, 0, bytes);
            }
            
            socketOutput.flush();
            fileInput.close();
            server.close();
            return true;        
        } catch (IOException ex) {
            System.err.println(ex);
            return false;
        } finally {
            IOutils.closeStream(fileInput);
            IOutils.closeStream(server);
        }
    }
    
    
    public static File toNetworkPath(File file) {
        String filePath = file.getAbsolutePath();
        File volumeFile = FileUtils.getVolumeDirectory();
        File labFile = SystemPreferences.getCurrentLabDir();
        String volumePath = null;
        String labPath = null;
        
        File networkFile = null;
        
        if (volumeFile != null) volumePath = volumeFile .getAbsolutePath();
        if (labFile != null) labPath = labFile.getAbsolutePath();
        
        if (volumePath != null && isPathPrefix(filePath, volumePath)) {
            // Files are in external volume so we just substitute the server path for that volume
            networkFile = new File(FileTransferServer.LOCAL_PREFIX + filePath.substring(volumePath.length(), filePath.length()));            
        } else if (labPath != null && isPathPrefix(filePath, labPath)) {
            // Files are on server so we have to strip the root path from the path
            networkFile = new File(FileTransferServer.ROOT_PREFIX + filePath.substring(labPath.length(), filePath.length()));
        }
        
        return networkFile == null ? file : networkFile;
    }
    
    private static boolean isPathPrefix(String filePath, String prefix) {
        StringTokenizer fileTokenizer = new StringTokenizer(filePath, File.separator);
        StringTokenizer prefixTokenizer = new StringTokenizer(prefix, File.separator);

        boolean result = true;
                
        while (fileTokenizer.hasMoreTokens() && prefixTokenizer.hasMoreTokens()) {
            if (!fileTokenizer.nextToken().equals(prefixTokenizer.nextToken())) {
                result = false;
                break;
            }
        }

        if (prefixTokenizer.hasMoreTokens()) {
            result = false;
        }

        return result;        
    }

    private static void checkResponse(Socket socket) throws IOException {
        ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
        // The server answers a failure with the Throwable it caught: read only that and its parts
        // (stack trace, and the suppressed list: empty, or an ArrayList over an Object[])
        input.setObjectInputFilter(info -> {
            Class c = info.serialClass();
            while (c != null && c.isArray()) c = c.getComponentType();
            if (c == null) return ObjectInputFilter.Status.UNDECIDED;
            return Throwable.class.isAssignableFrom(c) || c == StackTraceElement.class || c == Collections.emptyList().getClass()
                || c == ArrayList.class || c == Object.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        });
        boolean ok = input.readBoolean();
        
        if (!ok) {
            try {
                throw (IOException) input.readObject();
            } catch (ClassCastException ex) {
                throw new IOException("Remote file I/O error occurred");
            } catch (ClassNotFoundException ex) {
                throw new IOException("Remote file I/O error occurred");                
            }
        }
    }
    
    private static void sendRequest(Socket socket, int mode, File remoteFile) throws IOException {
        sendRequestWithAppend(socket, mode, remoteFile, false);
    }

    private static void sendRequestWithAppend(Socket socket, int mode, File remoteFile, boolean append) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
        
        oos.writeInt(mode);
        oos.writeObject(remoteFile);
        
        if (mode == FileTransferServer.MODE_WRITE) {
            oos.writeBoolean(append);
        }
        
        oos.flush();
    }    
}

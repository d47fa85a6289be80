package com.torberel.client.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FileTransferServer extends Thread {
    public static final int BUFFER_SIZE = 4096;
    public static final int PORT = 16752;
    public static final int MODE_NONE = 0;
    public static final int MODE_READ = 1;
    public static final int MODE_FETCH = 1;
    public static final int MODE_WRITE = 2;
    
    public static final String LOCAL_PREFIX = ":";
    public static final String ROOT_PREFIX = "::";
    
    private ServerSocket serverSocket = null;
    private int port = 0;
    private boolean running = true;

    public FileTransferServer(int port) throws IOException {
        this.port = port;        
        serverSocket = new ServerSocket(port);
    }

    public void run() {
        try {
            InetAddress.getLocalHost();
            
            // Listen for connections and handle them one at a time
            while (running) {
                try {
                    acceptAndServe();
                    
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }            
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }    

    public void shutdown() throws IOException {
        running = false;
        serverSocket.close();
    }
    
    protected void finalize() {
        try {
            if (serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
        } catch (IOException ex) {            
        }
    }

    public void acceptAndServe() throws IOException {
        Socket client = serverSocket.accept();
        
        // Read request header
        ObjectInputStream input = new ObjectInputStream(client.getInputStream()) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!File.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unsupported class in request");
                }
                return super.resolveClass(desc);
            }

            protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unsupported proxy class in request");
            }
        };
        ObjectOutputStream output = new ObjectOutputStream(client.getOutputStream());        
        
        int mode = input.readInt();
        Object result = null;
        
        try {
            switch (mode) {
                case MODE_NONE:
                    break;
                case MODE_FETCH:
                    File file = (File) input.readObject();
                    FileInputStream fileInput = new FileInputStream(file);
                    BufferedOutputStream socketOutput = new BufferedOutputStream(client.getOutputStream(), BUFFER_SIZE);
                    
                    output.writeBoolean(true);
                    output.flush();
                    
                    byte[] buffer = new byte[BUFFER_SIZE]; 
                    int bytes;
                    
                    while ((bytes = fileInput.read(buffer)) >= 0) {
                        socketOutput.write(buffer, 0, bytes);
                    }
                    
                    socketOutput.flush();
                    fileInput.close();
                    break;
                case MODE_WRITE:
                    file = (File) input.readObject();
                    boolean append = input.readBoolean();
                    FileOutputStream fileOutput = new FileOutputStream(file, append);
                    BufferedInputStream socketInput = new BufferedInputStream(client.getInputStream(), BUFFER_SIZE);
                    
                    output.writeBoolean(true);
                    output.flush();
                    
                    buffer = new byte[BUFFER_SIZE]; 
                    
                    while ((bytes = socketInput.read(buffer)) >= 0) {
                        fileOutput.write(buffer, 0, bytes);
                    }
                    
                    fileOutput.flush();
                    fileOutput.close();
                    break;
            } 
        } catch (Throwable t) {
            output.writeBoolean(false);
            output.writeObject(t);
            output.flush();
            
            if (t instanceof Error) {
                throw (Error) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                System.err.println(t);
            }
        } finally {
            client.close();
        }
    }
    
}

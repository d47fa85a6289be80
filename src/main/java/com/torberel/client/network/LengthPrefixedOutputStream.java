package com.torberel.client.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class LengthPrefixedOutputStream extends java.io.BufferedOutputStream {
    private List buffers = null; 
    private long byteCount = 0L;
    private int bufferSize = 0;
    public LengthPrefixedOutputStream(OutputStream stream) {
        this(stream, 512);
    }
    public LengthPrefixedOutputStream(OutputStream stream, int bufferSize) {
        super(stream, bufferSize);
        this.bufferSize = bufferSize;
        reset();
    }
    private void reset() {
        byteCount = 0L;
        buffers = new ArrayList();
        addBuffer(new Buffer(new byte[bufferSize]));
    }
    private void addBuffer(Buffer buffer) {
        buffers.add(buffer);
    }
    private void removeLastBuffer() {
        buffers.remove(buffers.size() - 1);        
    }
    private Buffer currentBuffer() {
        return (Buffer) buffers.get(buffers.size() - 1);
    }
    private class Buffer {
        private byte[] data = null;
        private int length = 0;
        
        public Buffer(byte[] data) {
            this(data, 0);
        }
        
        public Buffer(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
        
        public void append(byte[] otherData, int offset, int length) {
            System.arraycopy(otherData, offset, data, this.length, length);
            this.length += length;
        }
        
        public byte[] getData() {
            return data;
        }
        
        public int getLength() {
            return length;
        }
        
        public int getRemaining() {
            return data.length - this.length;
        }
        
        public int getCapacity() {
            return data.length;
        }
    }
    public void write(byte[] data, int offset, int length) throws IOException {
        if (length > buf.length) {
            // Will not fit inside existing buffer, create a new one for this stream and add 
            // a blank buffer for future writes
            if (currentBuffer().getLength() == 0) removeLastBuffer();
            
            byte[] subData = new byte[length];
            System.arraycopy(data, offset, subData, 0, length);
            
            addBuffer(new Buffer(subData, length));
            addBuffer(new Buffer(new byte[bufferSize]));            
        } else {
            // See if you can fit inside current buffer
            if (length > currentBuffer().getRemaining()) {
                // Will not fit inside current buffer ...add a new one instead
                addBuffer(new Buffer(new byte[bufferSize]));
            }
            
            currentBuffer().append(data, offset, length);
        }
        
        byteCount += length;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void flush() throws IOException {
        if (byteCount <= 0) return;
        
        DataOutputStream dataOut = new DataOutputStream(out);
        
        dataOut.writeLong(byteCount);
        dataOut.flush();

        for (int i = 0; i < buffers.size(); i++) {
            Buffer buffer = (Buffer) buffers.get(i);
            out.write(buffer.getData(), 0, buffer.getLength());
            out.flush();
        }        
        
        reset();
    }
}

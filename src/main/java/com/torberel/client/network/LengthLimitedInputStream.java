package com.torberel.client.network;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LengthLimitedInputStream extends BufferedInputStream {
    private long totalLength = -1;
    private long bytesRead = 0;
    public LengthLimitedInputStream(InputStream inputStream) {
        super(inputStream);
    }
    public LengthLimitedInputStream(InputStream inputStream, int mtu) {
        super(inputStream, mtu);
    }
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytes;
        if (totalLength == -1 || bytesRead < totalLength) {
            // The total length is sent as a long ahead of the data
            if (totalLength == -1) {
                DataInputStream dataInput = new DataInputStream(in);
                totalLength = dataInput.readLong();
            }

            bytes = super.read(buffer, offset, (int) Math.min(length, totalLength - bytesRead));
            bytesRead += bytes;
        } else {
            bytes = -1;
        }
        return bytes;
    }
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }
    public int read() throws IOException {
        byte[] buf = new byte[1];

        int result = read(buf, 0, 1);

        if (result < 0)
             return -1;

        return buf[0] & 0xFF;
    }
}

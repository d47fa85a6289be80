/*
 * Chunk class with no parsing of its own: both constructors hand length, source and offset
 * straight to AbstractChunk, and the reader form also passes a CRC status.
 */
package com.cytania.reader.jng;

import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class JDATchunk extends AbstractChunk {
    public static final String NAME = "";

    public JDATchunk(int length, byte[] data, long offset) {
        super(length, data, offset);
    }

    public JDATchunk(int length, RandomAccessRO ira, long offset,
                     int crc_status) throws IOException {
        super(length, ira, offset, crc_status);
    }
}

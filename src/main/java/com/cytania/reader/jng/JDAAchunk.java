/*
 * Chunk class whose NAME is computed once when the class loads; both constructors only pass their
 * arguments to AbstractChunk, either from an in-memory byte array or from a reader plus a CRC
 * status.
 */
package com.cytania.reader.jng;

import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

public class JDAAchunk extends AbstractChunk {
    public static final String NAME;

    // the chunk name is stored XOR-encoded with a 5-byte key
    static {
        char[] chars = "Vaip".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character index modulo 5.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal chunk names compare identical with ==.
        NAME = new String(chars).intern();
    }

    public JDAAchunk(int length, byte[] data, long offset) {
        super(length, data, offset);
    }

    public JDAAchunk(int length, RandomAccessRO ira, long offset,
                     int crc_status) throws IOException {
        super(length, ira, offset, crc_status);
    }
}

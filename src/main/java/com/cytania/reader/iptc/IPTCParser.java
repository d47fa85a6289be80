/*
 * Walks a raw IPTC block one entry at a time: parseEntry decodes one header, copies or skips its
 * payload, stores the entry under record and dataset joined as text, and returns the bytes
 * consumed so parseIPTC can advance.
 */
package com.cytania.reader.iptc;

import com.cytania.util.HashBag;

public class IPTCParser {
    private final static String errorMessage = "";

    public static HashBag parseIPTC(byte[] data) {
        HashBag bag = new HashBag();

        int pos = 0;

        // The loop runs at least once, so data needs a five-byte header; it stops once five or
        // fewer bytes remain.
        do {
            pos += parseEntry(data, pos, bag);
        } while (pos < data.length - 5);
        return bag;
    }

    static int parseEntry(byte[] data, int offset, HashBag coll) {
        int pos = offset;
        int consumed = 3;
        int entryType = data[pos++] & 0xff;
        int record = data[pos++] & 0xff;
        int dataset = data[pos++] & 0xff;
        int length = data[pos++] & 0xff;
        int firstByte = length;
        length = data[pos++] & 0xff;
        consumed += 2;

        int recordLength = 0;
        if ((firstByte & 0x80) != 0) {// length extended
            // A set high bit makes the other 15 bits a count of length bytes; 0x80 0x04 means four
            // bytes, weighted 0x100 to the powers 3, 2, 1 and 0.
            int bytes = ((firstByte & 0x7f) << 8) + length;
            bytes--;

            while (bytes >= 0) {
                if (pos >= data.length)
                    throw new RuntimeException(errorMessage);
                int b = data[pos++] & 0xff;
                consumed++;
                // Nonzero bytes weighted 0x10000 or more are refused.
                if (b > 0 && bytes > 1)
                    throw new RuntimeException(errorMessage);
                int p = (int) Math.pow(0x100, bytes);
                recordLength += b * p;
                bytes--;
            }
        } else {
            recordLength += (firstByte << 8) + length;
        }
        byte[] value = new byte[0];
        int entryOffset = -1;
        if (recordLength < 0)
            throw new RuntimeException(errorMessage);
        // Other entry types are skipped but still stored, with an empty value and offset -1.
        if (entryType == 28) {
            if (recordLength > data.length - pos)
                throw new RuntimeException(errorMessage);
            value = new byte[recordLength];
            entryOffset = pos;
            for (int i = 0; i < recordLength; i++) {
                value[i] = data[pos++];
                consumed++;
            }
        } else {
            pos += recordLength;
            consumed += recordLength;
        }
        IPTCEntry entry = new IPTCEntry(record, dataset, entryOffset, value);
        coll.put(new String(record + "" + dataset), entry);
        return consumed;
    }
}

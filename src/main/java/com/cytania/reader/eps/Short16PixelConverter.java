/*
 * Converts interleaved 16-bit samples into 8-bit colour values, either as packed ARGB pixels or as
 * one extracted channel. Each 16-bit value is read from two bytes whose order follows the TIFF
 * byte-order marker, and a square root brings 0..65535 down to 0..255. The Gray16 and Scaled
 * subclasses override convert and reuse readShort49, readShort4D, the stride and the marker set
 * here.
 */
package com.cytania.reader.eps;

import com.cytania.reader.tiff.PixelConverter;

class Short16PixelConverter implements PixelConverter {

    /**
     * Byte stride from one pixel to the next.
     */
    protected int bpp;
    protected int byteOrder;

    public Short16PixelConverter(int bpp, int byteOrder) {
        this.bpp = bpp;
        this.byteOrder = byteOrder;
    }

    public int[] convert(int[] out, int offset, byte[] src, int len) {
        if (byteOrder == 18761) { // 'II'
            for (int i = 0; i < len; i++) {
                int pos = offset + i * bpp;

                // The three samples sit at pos, pos+2 and pos+4; sqrt(65535) truncates to 255, so
                // each component fits a byte, and 10000 becomes 100.
                int r = (int) Math.sqrt(readShort49(src, pos));
                int g = (int) Math.sqrt(readShort49(src, pos + 2));
                int b = (int) Math.sqrt(readShort49(src, pos + 4));
                out[i] = 0xFF000000 | (r << 16) + (g << 8) + b;
            }
        } else if (byteOrder == 19789) { // 'MM'
            for (int i = 0; i < len; i++) {
                int pos = offset + i * bpp;

                int r = (int) Math.sqrt(readShort4D(src, pos));
                int g = (int) Math.sqrt(readShort4D(src, pos + 2));
                int b = (int) Math.sqrt(readShort4D(src, pos + 4));
                out[i] = 0xFF000000 | (r << 16) + (g << 8) + b;
            }
        } else {
            throw new RuntimeException(erorMessage);
        }
        return out;
    }

    public byte[] convert(byte[] out, int offset, byte[] src, int len) {
        // Byte pixel output is unsupported here and fails with InternalError.
        throw new InternalError();
    }

    /**
     * Big-endian: the first byte is the high byte, so 0x12 followed by 0x34 reads as 0x1234.
     */
    protected int readShort4D(byte[] imgData, int pos) {
        return ((0xFF & imgData[pos]) << 8) + (0xFF & imgData[pos + 1]);
    }

    /**
     * Little-endian: the second byte is the high byte, so 0x34 followed by 0x12 reads as 0x1234.
     */
    protected int readShort49(byte[] imgData, int pos) {
        return ((0xFF & imgData[pos + 1]) << 8) + (0xFF & imgData[pos]);
    }

    public byte[] getChannel(byte[] out, int offset, byte[] src, int len, int channel) {
        if (byteOrder == 18761) { // 'II'
            for (int i = 0; i < len; i++) {
                // channel counts 16-bit samples, hence the doubling to get a byte offset.
                int pos = offset + i * bpp + channel * 2;
                // The cast keeps the low eight bits of the 0..255 result, so results of 128 or
                // more come back as negative bytes.
                out[i] = (byte) Math.sqrt(readShort49(src, pos));
            }
        } else {
            for (int i = 0; i < len; i++) {
                int pos = offset + i * bpp + channel * 2;
                out[i] = (byte) Math.sqrt(readShort4D(src, pos));
            }
        }
        return out;
    }

    public short[] getChannel(short[] out, int offset, byte[] src, int len, int channel) {
        if (byteOrder == 18761) { // 'II'
            for (int i = 0; i < len; i++) {
                int pos = offset + i * bpp + channel * 2;
                // The raw 16-bit value is kept, so samples above 32767 appear negative in the
                // short array.
                out[i] = (short) readShort49(src, pos);
            }
        } else {
            for (int i = 0; i < len; i++) {
                int pos = offset + i * bpp + channel * 2;
                out[i] = (short) readShort4D(src, pos);
            }
        }
        return out;
    }


    // !! Scrambled string !!
    private static String erorMessage;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 109; break;
                case 1: key = 116; break;
                case 2: key = 90; break;
                case 3: key = 105; break;
                default: key = 30; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The exception text is built once at class load by XORing each character with a key
        // chosen by its index modulo 5.
        erorMessage = new String(chars).intern();
    }
}

/*
 * Unpacks interleaved 8-bit RGB or RGBA pixels into ARGB ints for the TIFF PixelConverter
 * interface. The constructor fixes bpp, the byte stride per pixel, and the byte-order marker.
 * convert picks a reader by the marker, and each reader picks a layout by bpp. Subclasses override
 * the two readers or convert, while getChannel copies one raw byte per pixel.
 */
package com.cytania.reader.eps;

import com.cytania.reader.tiff.PixelConverter;

class RgbPixelConverter implements PixelConverter {

    /**
     * A value of 4 makes the fourth byte of each pixel the alpha; any other value is read as three
     * colour bytes.
     */
    protected int bpp;
    /**
     * TIFF byte-order marker; convert accepts only 'II' and 'MM'.
     */
    protected int byteOrder;

    public RgbPixelConverter(int bpp, int byteOrder) {
        this.bpp = bpp;
        this.byteOrder = byteOrder;
    }

    public byte[] convert(byte[] out, int offset, byte[] src, int len) {
        // Byte output is not supported by this converter and fails with InternalError.
        throw new InternalError();
    }

    public int[] convert(int[] out, int offset, byte[] src, int len) {
        if (byteOrder == 18761) { // 'II'
            // Each pixel starts bpp bytes after the previous one, beginning at offset, and len
            // results are written into out from index 0.
            for (int i = 0; i < len; i++) out[i] = readInt49(src, offset + i * bpp);
        } else if (byteOrder == 19789) { // 'MM'
            for (int i = 0; i < len; i++) out[i] = readInt4D(src, offset + i * bpp);
        } else {
            throw new RuntimeException(erorMessage);
        }
        return out;
    }

    protected int readInt49(byte src[], int pos) {
        // With bpp 4, bytes R, G, B and A become 0xAARRGGBB; the bytes 0x10, 0x20, 0x30 and 0x80
        // give 0x80102030.
        if (bpp == 4) {
            return (0xFF & src[pos]) << 16 | (0xFF & src[pos + 1]) << 8
                    | (0xFF & src[pos + 2]) | (0xFF & src[pos + 3]) << 24;
        } else {
            // Otherwise only three bytes are read and alpha is forced to 0xFF.
            return 0xFF000000 | ((0xFF & src[pos]) << 16) + ((0xFF & src[pos + 1]) << 8)
                    + (0xFF & src[pos + 2]);
        }
    }

    protected int readInt4D(byte src[], int pos) {
        if (bpp == 4) {
            return (0xFF & src[pos]) << 16 | (0xFF & src[pos + 1]) << 8
                    | (0xFF & src[pos + 2]) | (0xFF & src[pos + 3]) << 24;
        } else {
            return 0xFF000000 | ((0xFF & src[pos]) << 16) + ((0xFF & src[pos + 1]) << 8)
                    + (0xFF & src[pos + 2]);
        }
    }

    public byte[] getChannel(byte[] out, int offset, byte[] src, int len, int channel) {
        for (int i = 0; i < len; i++) {
            // channel is a byte index within the pixel, so 0 to bpp-1 selects one component with
            // no conversion.
            out[i] = src[offset + i * bpp + channel];
        }
        return out;
    }

    public short[] getChannel(short[] out, int offset, byte[] src, int len, int channel) {
        // 16-bit channel output is not supported for 8-bit samples.
        throw new InternalError();
    }

    // !! Scrambled string !!
    private static String erorMessage;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 101; break;
                case 1: key = 47; break;
                case 2: key = 111; break;
                case 3: key = 124; break;
                default: key = 58; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        erorMessage = new String(chars).intern();
    }

}

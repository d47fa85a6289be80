/*
 * Turns four-byte CMYK pixels into opaque ARGB ints by subtracting each ink and the black from
 * full intensity. It reuses the stride and byte-order fields of the RGB converter and replaces its
 * per-pixel readers. The inherited getChannel therefore still returns raw CMYK bytes.
 */
package com.cytania.reader.eps;

class CmykPixelConverter extends RgbPixelConverter {

    public CmykPixelConverter(int bpp, int byteOrder) {
        super(bpp, byteOrder);
    }


    public int[] convert(int[] out, int offset, byte[] src, int len) {
        // Only the two TIFF byte-order markers are accepted; any other value throws before out is
        // written.
        if (byteOrder == 18761) { // 'II'
            // The readers below return no alpha, so full opacity is ORed in here; bpp is the byte
            // stride from one pixel to the next.
            for (int i = 0; i < len; i++)
                out[i] = 0xFF000000 | readInt49(src, offset + i * bpp);
        } else if (byteOrder == 19789) { // 'MM'
            for (int i = 0; i < len; i++)
                out[i] = 0xFF000000 | readInt4D(src, offset + i * bpp);
        } else {
            throw new RuntimeException(erorMessage);
        }
        return out;
    }

    protected int readInt49(byte src[], int pos) {
        // Bytes pos to pos+3 are read as C, M, Y and K, each masked to 0..255.
        int c = 0xFF & src[pos];
        int m = 0xFF & src[pos + 1];
        int y = 0xFF & src[pos + 2];
        int k = 0xFF & src[pos + 3];

        // Each channel is 255 minus its ink minus black, clamped to 0..255; for c=10, m=200, y=0
        // and k=100 this gives r=145, g=-45 clamped to 0, and b=155.
        int r = 0xFF - c - k;
        if (r > 0xFF) r = 0xFF;
        else if (r < 0) r = 0;

        int g = 0xFF - m - k;
        if (g > 0xFF) g = 0xFF;
        else if (g < 0) g = 0;

        int b = 0xFF - y - k;
        if (b > 0xFF) b = 0xFF;
        else if (b < 0) b = 0;

        return (r << 16) + (g << 8) + b;
    }

    /**
     * Reads the same byte positions as readInt49, since each component is a single byte and byte
     * order does not change it.
     */
    protected int readInt4D(byte src[], int pos) {
        int k = 0xFF & src[pos + 3];
        int y = 0xFF & src[pos + 2];
        int m = 0xFF & src[pos + 1];
        int c = 0xFF & src[pos];

        int r = 0xFF - c - k;
        if (r > 0xFF) r = 0xFF;
        else if (r < 0) r = 0;

        int g = 0xFF - m - k;
        if (g > 0xFF) g = 0xFF;
        else if (g < 0) g = 0;

        int b = 0xFF - y - k;
        if (b > 0xFF) b = 0xFF;
        else if (b < 0) b = 0;

        return (r << 16) + (g << 8) + b;
    }

    //!! Scrambled string !!
    private static String erorMessage;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 37; break;
                case 1: key = 72; break;
                case 2: key = 50; break;
                case 3: key = 65; break;
                default: key = 89; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The exception text is built once at class load by XORing each character with a key
        // picked by its index modulo 5.
        erorMessage = new String(chars).intern();
    }

}

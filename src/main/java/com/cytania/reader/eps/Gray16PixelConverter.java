/*
 * Converts one 16-bit gray sample per pixel into an opaque ARGB int whose three colour bytes are
 * equal. It uses the parent's little- and big-endian short readers and maps the 0..65535 range
 * down to 0..255 with a square root.
 */
package com.cytania.reader.eps;

class Gray16PixelConverter extends Short16PixelConverter {

    public Gray16PixelConverter(int bpp, int byteOrder) {
        super(bpp, byteOrder);
    }

    public int[] convert(int[] out, int offset, byte[] src, int len) {
        if (byteOrder == 18761) { // 'II'
            for (int i = 0; i < len; i++) {
                int pos = offset + i * bpp;
                // The square root of 65535 is about 255.99, so the truncated result stays within
                // 0..255; a sample of 40000 gives 200.
                int gray = (int) Math.sqrt(readShort49(src, pos));
                // Here + binds tighter than |, so the three shifted copies are summed first; for
                // 200 the pixel is 0xFFC8C8C8.
                out[i] = 0xFF000000 | (gray << 16) + (gray << 8) + gray;
            }
        } else if (byteOrder == 19789) { // 'MM'
            for (int i = 0; i < len; i++) {
                int pos = offset + i * bpp;
                int gray = (int) Math.sqrt(readShort4D(src, pos));
                out[i] = 0xFF000000 | (gray << 16) + (gray << 8) + gray;
            }
        } else {
            // Unknown byte orders fail here, unlike the inherited getChannel, which reads them as
            // big-endian.
            throw new RuntimeException(erorMessage);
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
                case 0: key = 93; break;
                case 1: key = 84; break;
                case 2: key = 110; break;
                case 3: key = 102; break;
                default: key = 51; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        erorMessage = new String(chars).intern();
    }

}

/*
 * Converts 16-bit-per-sample RGB pixels to opaque ARGB ints by linear scaling against a fixed
 * maximum sample value. It inherits the stride, byte order and short readers from the 16-bit
 * converter and replaces only convert. getChannel therefore still uses the square-root mapping.
 */
package com.cytania.reader.eps;

class ScaledPixelConverter extends Short16PixelConverter {

    /**
     * The sample value that maps to 255; it must be non-zero, because scale divides by it with
     * integer arithmetic and zero throws ArithmeticException.
     */
    int maxValue;

    public ScaledPixelConverter(int bpp, int byteOrder, int maxValue) {
        super(bpp, byteOrder);
        this.maxValue = maxValue;
    }

    public int[] convert(int[] out, int offset, byte[] src, int len) {
        if (byteOrder == 18761) { // 'II'
            for (int i = 0; i < len; i++) {
                // Red, green and blue are read as three consecutive 16-bit values, so the stride
                // must cover at least six bytes.
                int p = offset + i * bpp;
                int r = scale(readShort49(src, p));
                int g = scale(readShort49(src, p + 2));
                int b = scale(readShort49(src, p + 4));

                out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        } else if (byteOrder == 19789) { // 'MM'
            for (int i = 0; i < len; i++) {
                int p = offset + i * bpp;
                int r = scale(readShort4D(src, p));
                int g = scale(readShort4D(src, p + 2));
                int b = scale(readShort4D(src, p + 4));
                out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        } else {
            throw new RuntimeException(erorMessage);
        }
        return out;
    }

    int scale(int pix) {
        // For maxValue 4095 and a sample of 2048, 2048*255/4095 truncates to 127, and samples
        // above maxValue clamp to 255. The product fits in an int for any 16-bit sample.
        int result = (pix * 255) / maxValue;
        if (result < 0) result = 0;
        if (result > 0xFF) result = 0xFF;
        return result;
    }

    //!! Scrambled string !!
    private static String erorMessage;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 12; break;
                case 1: key = 75; break;
                case 2: key = 56; break;
                case 3: key = 103; break;
                default: key = 20; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        erorMessage = new String(chars).intern();
    }

}

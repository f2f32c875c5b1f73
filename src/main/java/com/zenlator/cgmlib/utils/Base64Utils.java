/*
 * Byte-array helpers: joining, slicing, Base64 without line breaks, and upper-case hex.
 */
package com.zenlator.cgmlib.utils;

import android.util.Base64;

public class Base64Utils {

    public static byte[] concat(byte[] first, byte[] second) {
        // Neither array may be null. The result length is the sum, so 3 and 2 bytes give 5.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * count bytes of src from begin.
     */
    public static byte[] subByte(byte[] src, int begin, int count) {
        // A negative count throws NegativeArraySizeException, and begin plus count past the end of
        // src throws ArrayIndexOutOfBoundsException.
        byte[] result = new byte[count];
        System.arraycopy(src, begin, result, 0, count);
        return result;
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String byte2HexStr(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02X pads each byte to two digits and prints negative bytes unsigned, so {0x0A, -1}
            // gives 0AFF.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

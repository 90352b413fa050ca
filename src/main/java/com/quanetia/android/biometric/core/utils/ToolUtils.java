/*
 * Converts byte arrays to uppercase hex text, either whole or for a range, and logs a hex dump
 * only at verbose log levels. It also turns a row-major 8-bit grey image buffer into an opaque
 * Bitmap.
 */
package com.quanetia.android.biometric.core.utils;

import android.graphics.Bitmap;
import android.util.Log;

public class ToolUtils {
    /**
     * Each 4-bit value 0–15 indexes this table. The result is uppercased afterwards, so the
     * lowercase letters never reach callers.
     */
    private static final char HexCode[] = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    public static String bytesToHexString(byte[] bytes) {
        if(bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < bytes.length; i++) {
            // A negative byte is widened to int with its sign bits, so the & 0x0F keeps the index
            // in 0–15; e.g. byte 0xAB (-85) gives high nibble 10 and low 11, producing "AB".
            sb.append(HexCode[(bytes[i] >>> 4) & 0x0F]);
            sb.append(HexCode[bytes[i] & 0x0F]);
        }

        return sb.toString().toUpperCase();
    }

    public static String bytesToHexString(byte[] bytes, int pos, int len) {
        // A null array or any out-of-range request returns "" instead of throwing; e.g. pos 2 and
        // len 3 on a 4-byte array fail because 5 > 4.
        if( bytes == null || pos < 0 || len <= 0
                || (pos+len) > bytes.length) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < len; i++) {
            sb.append(HexCode[(bytes[pos+i] >>> 4) & 0x0F]);
            sb.append(HexCode[bytes[pos+i] & 0x0F]);
        }

        return sb.toString().toUpperCase();
    }

    public static void outputHexString(byte[] bytes) {
        // The hex conversion is built only when LogHelper's level is below Log.INFO, so it costs
        // nothing at higher levels.
        int level = LogHelper.getLevel();
        if (level < Log.INFO) {
            LogHelper.d("outputHexString : " + ToolUtils.bytesToHexString(bytes));
        }
    }

    /**
     * imageBytes must hold at least width*height bytes, row by row. A shorter non-empty buffer
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Bitmap renderCroppedGreyScaleBitmap(byte[] imageBytes, int width, int height) {
        if (imageBytes == null || imageBytes.length == 0) {
            return null;
        }

        int pixels[] = new int[width * height];
        int offset = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int gray = imageBytes[x + offset] & 0xFF;
                // Multiplying by 0x010101 copies the grey byte into red, green and blue; e.g. gray
                // 0x80 gives 0xFF808080.
                pixels[x + y * width] = 0xFF000000 | gray * 0x00010101;
            }

            offset += width;
        }

        // RGB_565 stores 5, 6 and 5 bits per channel, so the 256 grey levels are quantised when
        // set.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
}

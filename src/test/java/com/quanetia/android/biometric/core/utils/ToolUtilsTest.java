/*
 * Checks ToolUtils' hex formatting of byte ranges and its rendering of grey bytes into a cropped
 * Bitmap under Robolectric, including the empty, null and out-of-range inputs that return "" or
 * null instead of throwing.
 */
package com.quanetia.android.biometric.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolUtilsTest {

    @Test
    public void hexOfTheWholeArrayAndOfValidRangesOnly() {
        byte[] bytes = {0x3A, (byte) 0xFF, 0x00, (byte) 0x80};
        assertEquals("3AFF0080", ToolUtils.bytesToHexString(bytes));
        // Offset 1 with length 2 takes 0xFF and 0x00 and gives "FF00": two upper-case, zero-padded
        // digits per byte.
        assertEquals("FF00", ToolUtils.bytesToHexString(bytes, 1, 2));
        assertEquals("0080", ToolUtils.bytesToHexString(bytes, 2, 2));
        // Offset 3 with length 2 runs past the 4-byte array, so the result is empty rather than a
        // partial "80"; a negative offset, zero length or null array also gives "".
        assertEquals("", ToolUtils.bytesToHexString(bytes, 3, 2));
        assertEquals("", ToolUtils.bytesToHexString(bytes, -1, 2));
        assertEquals("", ToolUtils.bytesToHexString(bytes, 0, 0));
        assertEquals("", ToolUtils.bytesToHexString(null, 0, 1));
        assertEquals("", ToolUtils.bytesToHexString(null));
    }

    @Test
    public void greyBitmapIsCutFromTheFirstRowsOfTheBytes() {
        byte[] bytes = {0, (byte) 0xFF, (byte) 0x80, (byte) 0xFF, 0, (byte) 0xFF, 0x11, 0x22};
        // 3 x 2 takes the first six bytes row by row (row 0: 00 FF 80, row 1: FF 00 FF) and
        // ignores the trailing 0x11 and 0x22; 0x00 is black and 0xFF white.
        Bitmap bitmap = ToolUtils.renderCroppedGreyScaleBitmap(bytes, 3, 2);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(1, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(0, 1));
        assertEquals(Color.BLACK, bitmap.getPixel(1, 1));
        assertEquals(Color.WHITE, bitmap.getPixel(2, 1));
        // mid grey, as near as 16-bit colour gets
        int grey = bitmap.getPixel(2, 0);
        for (int channel : new int[]{Color.red(grey), Color.green(grey), Color.blue(grey)}) {
            // A tolerance of 8 per channel absorbs rounding 0x80 to fewer bits per channel.
            assertTrue(Integer.toHexString(grey), Math.abs(channel - 0x80) <= 8);
        }

        // Empty or null input gives a null bitmap, not an exception.
        assertNull(ToolUtils.renderCroppedGreyScaleBitmap(new byte[0], 3, 2));
        assertNull(ToolUtils.renderCroppedGreyScaleBitmap(null, 3, 2));
    }
}

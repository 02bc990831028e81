/*
 * Checks two byte helpers: Base64 output uses the URL-safe alphabet with no padding or line breaks
 * and returns null for null, and concat joins arrays in order, skipping empty ones.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void base64IsUrlSafeWithoutPaddingOrWrapping() {
        // Bytes fb ff hold 16 bits, so they encode to three characters with no padding; the '-'
        // and '_' show the URL-safe alphabet.
        assertEquals("-_8", Base64Utils.encode(new byte[]{(byte) 0xfb, (byte) 0xff}));
        byte[] longInput = new byte[120];
        Arrays.fill(longInput, (byte) 0xff);
        // 120 bytes encode to 120/3*4 = 160 characters, so any inserted line break would make the
        // result longer.
        assertEquals(160, Base64Utils.encode(longInput).length());
        assertNull(Base64Utils.encode(null));
    }

    @Test
    public void concatJoinsArraysInOrder() {
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteArrayUtils.concat(new byte[]{1}, new byte[0], new byte[]{2, 3}, new byte[]{4}));
        assertArrayEquals(new byte[0], ByteArrayUtils.concat());
    }
}

/*
 * Joins any number of byte arrays, in argument order, into one new array; no arguments give an
 * empty array, and a null element throws NullPointerException.
 */
package com.google.android.gms.common.util;

import java.util.Arrays;

public final class ByteArrayUtils {
    public static byte[] concat(byte[]... arrays) {
        byte[] copyOf;
        if (arrays.length == 0) {
            copyOf = new byte[0];
        } else {
            int i;
            int length = 0;
            for (i = 0; i < arrays.length; i++) {
                length += arrays[i].length;
            }
            // Copies the first array into a buffer sized for all of them, then appends the rest at
            // a running offset: [1,2],[3],[4,5] gives offsets 2 and 3 and the result [1,2,3,4,5].
            copyOf = Arrays.copyOf(arrays[0], length);
            length = arrays[0].length;
            for (i = 1; i < arrays.length; i++) {
                System.arraycopy(arrays[i], 0, copyOf, length, arrays[i].length);
                length += arrays[i].length;
            }
        }
        return copyOf;
    }
}

package com.google.android.gms.common.util;

import android.util.Base64;

public final class Base64Utils {
    public static String encode(byte[] bytes) {
        // Flags 11 combine URL-safe, no-padding and no-wrap output; a null input returns null
        // rather than throwing.
        return bytes == null ? null : Base64.encodeToString(bytes, 11);
    }
}

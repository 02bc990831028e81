/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.jalnerex.cbhaalpha;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalnerex.cbhaalpha.permission.C2D_MESSAGE";
    }
}

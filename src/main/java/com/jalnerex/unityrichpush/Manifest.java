/*
 * Holds one cloud-to-device permission name as a string constant, grouped under a nested
 * permission class.
 */
package com.jalnerex.unityrichpush;

public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive cloud-to-device messages.
     */
    public static final java.lang.String C2D_MESSAGE="com.jalnerex.cbhaalpha.permission.C2D_MESSAGE";
  }
}

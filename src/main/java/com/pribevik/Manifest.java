/*
 * Exposes the app's custom message permission name as a string constant.
 */
package com.pribevik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pribevik.permission.C2D_MESSAGE";
    }
}

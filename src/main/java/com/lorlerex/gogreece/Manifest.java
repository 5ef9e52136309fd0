/*
 * Holds the C2D_MESSAGE permission string under this app's package.
 */
package com.lorlerex.gogreece;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorlerex.gogreece.permission.C2D_MESSAGE";
    }
}

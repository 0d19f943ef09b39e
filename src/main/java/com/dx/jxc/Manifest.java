/*
 * Holds two custom permission names under the app's package as string constants.
 */
package com.dx.jxc;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dx.jxc.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.dx.jxc.permission.MIPUSH_RECEIVE";
    }
}

/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.obtelin.photoexplorer;

final public class Manifest {

    final public static class permission{
        public static final String C2D_MESSAGE = "com.obtelin.photoexplorer.permission.C2D_MESSAGE";
    }
}

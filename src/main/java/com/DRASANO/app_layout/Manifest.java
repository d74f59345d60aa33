/*
 * Declares one permission name constant, nested as Manifest.permission like Android's own
 * permission class.
 */
package com.DRASANO.app_layout;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "com.DRASANO.app_layout.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}

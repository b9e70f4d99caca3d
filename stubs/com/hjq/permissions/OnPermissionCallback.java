package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for XXPermissions' callback (XXPermissions is not served by the registries here).
 */
public interface OnPermissionCallback {

    /** all: every permission asked for is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never: the user has refused for good, so only the app's settings page can grant them. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}

// Stand-in for the permission helper library's PermissionListener: told whether a request ended granted.
package com.mcastro.utils.permissions;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied();
}

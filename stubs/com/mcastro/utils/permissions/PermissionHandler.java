// Stand-in for the permission helper library's PermissionHandler: grants at once what is held,
// requests the rest from the activity and answers the listener.
package com.mcastro.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionHandler {
    private final Activity activity;
    private PermissionListener listener;
    private int requestCode = -1;

    public PermissionHandler(Activity activity) {
        this.activity = activity;
    }

    public PermissionHandler setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionHandler handlePermissions(String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            this.requestCode = requestCode;
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
        return this;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode)
            return;
        this.requestCode = -1;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted)
            listener.onPermissionGranted();
        else
            listener.onPermissionDenied();
    }
}

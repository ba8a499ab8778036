/*
 * Builds one permission request: call with, then permissions and result, then request. request
 * answers at once when nothing is missing. Otherwise it stores the Result in a static map under a
 * new code and asks the system for the missing permissions only. onRequestPermissionsResult takes
 * the Result back out of that map.
 */
package com.ixrilia.bipaopao.task.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for permissions that are not granted yet and answers through Result. Each request gets its
 * own request code; the activity hands the system's answer to onRequestPermissionsResult.
 */
public class PermissionReq {
    /**
     * Shared by all requests; incrementAndGet gives each one a distinct code starting at 1,
     * atomically across threads.
     */
    private static final AtomicInteger sRequestCode = new AtomicInteger(0);
    /**
     * A concurrent map, since entries are added in request and removed when their answer arrives.
     */
    private static final Map<Integer, Result> sResultMap = new ConcurrentHashMap<>();
    private final Activity mActivity;
    private String[] mPermissions;
    private Result mResult;

    public interface Result {
        void onGranted();

        void onDenied();
    }

    private PermissionReq(Activity activity) {
        mActivity = activity;
    }

    public static PermissionReq with(Activity activity) {
        return new PermissionReq(activity);
    }

    public PermissionReq permissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public PermissionReq result(Result result) {
        mResult = result;
        return this;
    }

    /**
     * permissions and result must be set first, because this method reads both.
     */
    public void request() {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            mResult.onGranted();
            return;
        }
        int requestCode = sRequestCode.incrementAndGet();
        sResultMap.put(requestCode, mResult);
        ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), requestCode);
    }

    /** An empty answer (the request was interrupted) counts as denied. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove rather than get, so each code is answered once; codes from other requests find
        // nothing here and are ignored.
        Result result = sResultMap.remove(requestCode);
        if (result == null) {
            return;
        }
        // An empty array starts as false, and then every entry must be granted, so [GRANTED,
        // DENIED] gives denied.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            result.onGranted();
        } else {
            result.onDenied();
        }
    }
}

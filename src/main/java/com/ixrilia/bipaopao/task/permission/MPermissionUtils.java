/*
 * Helpers for the bridge. requestPermissionsResult wraps PermissionReq so callers get
 * OnPermissionListener callbacks. showTipsDialog offers to open this app's page in the system
 * settings.
 */
package com.ixrilia.bipaopao.task.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ixrilia.bipaopao.R;

/** The bridge's permission requests; the answers come through PermissionReq. */
public class MPermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    /** PermissionReq numbers its own requests, so requestCode is not needed. */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                final OnPermissionListener listener) {
        // If every permission is already held, onPermissionGranted runs at once, before this
        // method returns. Otherwise it runs after the activity passes the system's answer to
        // PermissionReq.
        PermissionReq.with(activity)
                .permissions(permissions)
                .result(new PermissionReq.Result() {
                    @Override
                    public void onGranted() {
                        listener.onPermissionGranted();
                    }

                    @Override
                    public void onDenied() {
                        listener.onPermissionDenied();
                    }
                })
                .request();
    }

    public static void showTipsDialog(final Context context) {
        // The style comes from the app's resources, and cancel only dismisses. The positive button
        // opens the app details settings through a package: uri built from this app's package
        // name.
        new AlertDialog.Builder(context, R.style.buttonDialog)
                .setMessage("当前应用缺少必要权限，请在设置里打开所需权限。")
                .setNegativeButton("取消", null)
                .setPositiveButton("设置", (dialog, which) -> context.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()))))
                .show();
    }
}

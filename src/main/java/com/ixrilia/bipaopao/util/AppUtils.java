/*
 * Tells whether a package is installed by asking the package manager for its application info,
 * which throws NameNotFoundException when the package is absent.
 */
package com.ixrilia.bipaopao.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static boolean checkApkExist(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

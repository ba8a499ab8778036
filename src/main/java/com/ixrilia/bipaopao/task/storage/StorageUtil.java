/*
 * Builds file paths under <external storage>/<package>/file, creating the folder on each call if
 * it is missing.
 */
package com.ixrilia.bipaopao.task.storage;

import android.os.Environment;

import com.ixrilia.bipaopao.util.FileUtils;
import com.ixrilia.bipaopao.util.UIUtil;

public class StorageUtil {

    /** A path for the file in the app's folder on external storage, beside the splash images. */
    public static String getWritePath(String fileName) {
        // The package name gives each app its own folder.
        String dir = Environment.getExternalStorageDirectory() + "/" + UIUtil.getContext().getPackageName() + "/file";
        FileUtils.createOrExistsDir(dir);
        return dir + "/" + fileName;
    }
}

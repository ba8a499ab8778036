/*
 * Measures and empties the app cache folder. The size is summed recursively over every file and
 * shown in KB or MB.
 */
package com.ixrilia.bipaopao.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class CleanCacheUtil {

    /** Empties the app's cache folder. */
    public static void cleanFiles(Context context) {
        FileUtils.deleteFilesInDir(context.getCacheDir().getPath());
    }

    /** The size of everything in the folder, as "12.50KB" or "1.20MB". */
    public static String getCacheSize(File dir) {
        // 2048 bytes give 2.00KB. 1048576 bytes give 1024 KB, which switches the output to 1.00MB.
        double kb = getFolderSize(dir) / 1024.0;
        return kb < 1024 ? String.format(Locale.US, "%.2fKB", kb) : String.format(Locale.US, "%.2fMB", kb / 1024);
    }

    private static long getFolderSize(File file) {
        File[] files = file.listFiles();
        // listFiles is null for a plain file, so a file counts its own length and the recursion
        // ends there.
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File child : files) {
            size += getFolderSize(child);
        }
        return size;
    }
}

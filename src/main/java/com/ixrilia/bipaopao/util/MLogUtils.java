/*
 * Sends debug and info logs to Logcat under the tag bipaopao, unless the caller passes its own
 * tag.
 */
package com.ixrilia.bipaopao.util;

import android.util.Log;

public class MLogUtils {
    private static final String TAG = "bipaopao";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}

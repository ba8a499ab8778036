/*
 * Shows a short toast from any thread by posting it to the main looper, using the application
 * context.
 */
package com.ixrilia.bipaopao.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /** Shows on the main thread, since page scripts call from their own thread. */
    public static void show(final String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(UIUtil.getContext(), msg, Toast.LENGTH_SHORT).show());
    }
}

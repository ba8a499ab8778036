/*
 * Hands out the application context kept by BaseApplication and resolves string resources through
 * it.
 */
package com.ixrilia.bipaopao.util;

import android.content.Context;

import com.ixrilia.bipaopao.common.BaseApplication;

public class UIUtil {

    public static Context getContext() {
        return BaseApplication.context;
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }
}

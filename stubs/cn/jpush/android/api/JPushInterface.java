/*
 * Stand-in for the JPush client, a push service that can't be had here: it only keeps the alias it
 * is given, in the preferences file "jpush".
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /**
     * The sequence is ignored and no server is contacted; the real JPushInterface registers the
     * alias with JPush and reports the outcome by sequence.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().remove("alias").apply();
    }
}

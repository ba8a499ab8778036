/*
 * Sets or deletes the JPush alias for the action the page names. Only "setalias" and "deletealias"
 * do anything.
 */
package com.ixrilia.bipaopao.task.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import java.util.Set;

public class TagAliasOperatorHelper {
    /**
     * Each call takes the next sequence number, counting from 1, so JPush can tell the results of
     * its calls apart.
     */
    private static int sequence = 0;

    /** action "setalias" sets the push alias, "deletealias" deletes it. */
    public static void onTagAliasAction(Context context, String alias, Set<String> tags, String action) {
        if ("setalias".equals(action)) {
            JPushInterface.setAlias(context, ++sequence, alias);
        } else if ("deletealias".equals(action)) {
            JPushInterface.deleteAlias(context, ++sequence);
        }
    }
}

/*
 * Version helpers for the bridge. getAppInfo answers the page with this app's version from
 * PackageManager, wrapped by putReturnJsData. check fetches a version description through
 * HttpClient and compares its versionCode with the installed one before showing a dialog. Both
 * read the installed version through packageInfo.
 */
package com.ixrilia.bipaopao.task.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixrilia.bipaopao.R;
import com.ixrilia.bipaopao.http.net.HttpClient;
import com.ixrilia.bipaopao.task.x5webview.WebViewJavaScriptFunction;
import com.ixrilia.bipaopao.util.MLogUtils;
import com.lishide.nohttputils.nohttp.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class UpdateTask {

    /** The page's answer: versionName and versionCode of the app. */
    public static String getAppInfo(Context context) {
        // Any failure becomes code "-1" with empty data and the exception's message.
        try {
            PackageInfo info = packageInfo(context);
            return WebViewJavaScriptFunction.putReturnJsData("0",
                    new JSONObject().put("versionName", info.versionName).put("versionCode", info.versionCode).toString(), "success");
        } catch (Exception e) {
            return WebViewJavaScriptFunction.putReturnJsData("-1", "", e.getMessage());
        }
    }

    /**
     * Reads {"versionCode":2,"versionName":"1.1","url":"http://.../app.apk"} at url; a newer
     * version is offered in a dialog whose confirm opens its download.
     */
    public static void check(final Context context, String url) {
        // An empty map leaves the url unchanged. The listener runs on the main thread, and context
        // must be an Activity for the dialog to show.
        HttpClient.newInstance().get(context, 0, url, new HashMap<>(), new HttpListener<String>() {
            @Override
            protected void onSucceed(int what, String result) {
                try {
                    final JSONObject version = new JSONObject(result);
                    // optInt gives 0 for a missing or non-numeric versionCode, so such a reply
                    // never counts as newer. A reply of 2 against an installed 1 shows the dialog;
                    // 1 against 1 does not.
                    if (version.optInt("versionCode") > packageInfo(context).versionCode) {
                        // The confirm button opens the url with ACTION_VIEW, so a browser or
                        // another app does the download; cancel only closes the dialog.
                        new AlertDialog.Builder(context, R.style.buttonDialog)
                                .setMessage("发现新版本 " + version.optString("versionName") + "，是否更新？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("更新", (dialog, which) -> context.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(version.optString("url")))))
                                .show();
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailed(int what, String message) {
                // A failed check is only logged, and the user sees nothing.
                MLogUtils.d("UpdateTask", message);
            }
        }, false, false, String.class);
    }

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 fill only the basic fields, which include the version name and code.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}

/*
 * A broadcast receiver tied to one page callback. Each position in the intent's
 * KEY_LOCATION_CHANGED extra is turned by toJsData into the bridge's reply text and sent through
 * AndroidInterface to the function named by jsName. Intents without a position, such as provider
 * on/off notices, are ignored.
 */
package com.ixrilia.bipaopao.task.amap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ixrilia.bipaopao.task.x5webview.AndroidInterface;
import com.ixrilia.bipaopao.task.x5webview.WebViewJavaScriptFunction;

/** Receives the position that LocationManager broadcasts under ACTION and hands it to the page function. */
public class MyLocationReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.ixrilia.bipaopao.LOCATION";
    private final AndroidInterface mAndroidInterface;
    private final String mJsName;

    public MyLocationReceiver(AndroidInterface androidInterface, String jsName) {
        mAndroidInterface = androidInterface;
        mJsName = jsName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            mAndroidInterface.callBackJsByAndroid(mJsName, toJsData(location));
        }
    }

    /**
     * The coordinates JSON is built by concatenation, so 30.5 and 114.3 give
     * {"latitude":30.5,"longitude":114.3}. That text is then passed to putReturnJsData with "0"
     * and "success".
     */
    public static String toJsData(Location location) {
        return WebViewJavaScriptFunction.putReturnJsData("0",
                "{\"latitude\":" + location.getLatitude() + ",\"longitude\":" + location.getLongitude() + "}", "success");
    }
}

/*
 * Stand-in for the sign-in, pay and share SDK, which can't be had here: every login, payment or
 * share answers that the service is not available (no data: not signed in, unpaid).
 */
package com.xiaheng.sdk.api;

import android.app.Activity;

import java.util.Map;

public class XviewApi {
    private final XviewCallBackApi.CallBackJSData mCallBackJSData;

    public XviewApi(Activity activity, XviewSocialApi socialApi, XviewCallBackApi.CallBackJSData callBackJSData) {
        mCallBackJSData = callBackJSData;
    }

    public void loginPayShare(String type, Map<String, String> map, String jsName) {
        mCallBackJSData.callbackThirdLogin(null, type, map, jsName, "not available");
    }
}

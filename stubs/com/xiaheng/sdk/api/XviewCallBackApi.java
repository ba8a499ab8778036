/*
 * Stand-in for the sign-in, pay and share SDK, which can't be had here: the answer it gives.
 */
package com.xiaheng.sdk.api;

import org.json.JSONObject;

import java.util.Map;

public interface XviewCallBackApi {

    interface CallBackJSData {
        void callbackThirdLogin(JSONObject data, String js_name_type, Map<String, String> map, String jsName, String message);
    }
}

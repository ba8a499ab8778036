/*
 * Checks a JSONObject for required keys. optString makes a missing key read as empty, and with no
 * keys given the answer is false.
 */
package com.ixrilia.bipaopao.util;

import android.text.TextUtils;

import org.json.JSONObject;

public class StringUtils {

    /** True when any of the keys is missing or empty. */
    public static boolean isEmptyJSONObjectKey(JSONObject jsonObject, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(jsonObject.optString(key))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Stand-in for the sign-in, pay and share SDK, which can't be had here: no platform is set up.
 */
package com.xiaheng.sdk.api;

import android.content.Context;
import android.content.Intent;

public class XviewSocialApi {

    public static XviewSocialApi get(Context context) {
        return new XviewSocialApi();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

/*
 * Builds the app's launcher activity the way Android would and prints its visible view tree. It is
 * a printout rather than a check: there are no assertions. Each WebView also prints its last
 * loaded URL and the class of its "xview" interface.
 */
package com.ixrilia.bipaopao;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, from the launcher intent in the manifest, and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Storage is granted first so that start-up is not stopped at the permission request the
        // main activity makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The launch intent is null if the manifest declares no launcher activity, and the next
        // line would then throw.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixrilia.bipaopao");
        // The class comes from the intent's component by reflection. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * A pre-order walk that indents two spaces per level. A view that is INVISIBLE or GONE is
     * skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own package in aapt ids, get an entry name;
        // for example 0x7f0a0012 >>> 24 is 0x7f. NO_ID (-1) and other negative ids fail the > 0
        // test, and framework ids (0x01…) print empty.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            // A WebView without an "xview" interface gives null here, and getClass() then throws.
            System.out.println(indent + "  loading " + shadowOf(webView).getLastLoadedUrl()
                    + ", bridge \"xview\": " + shadowOf(webView).getJavascriptInterface("xview").getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

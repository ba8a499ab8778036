/*
 * Robolectric tests of the main activity. They cover the web view with its bridge and progress
 * bar, the one-time guide, and the splash ad, both saved on external storage and refreshed from a
 * local server on port 18080. Also covered are the storage-permission loop, the back key,
 * push-payload hand-off and CommonActivity. Files and preferences are prepared before started(...)
 * or launch(...), because the activity reads them while it starts. Delayed steps only run when the
 * test advances the main looper by hand.
 */
package com.ixrilia.bipaopao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrilia.bipaopao.common.AppConfig;
import com.ixrilia.bipaopao.ui.view.MainCommonIndicator;
import com.ixrilia.bipaopao.util.ImageUtils;
import com.ixrilia.bipaopao.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * The permission the activity asks for at launch; refusePermission… runs without it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * <external storage>/<package>/image/splash, where tests place ad.png and where the downloaded
     * ad is expected. Callers run mkdirs() before writing into it.
     */
    private String splashDir() {
        return Environment.getExternalStorageDirectory() + "/" + app.getPackageName() + "/image/splash";
    }

    /**
     * Moves the main looper's clock forward and runs every post due by then. idle(0) runs only
     * what is already due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The indicator is the parent's child 1 because AgentWeb's constructor adds the WebView first
     * and the ProgressBar second. Progress 40 is below 100, so the bar stays VISIBLE.
     */
    @Test
    public void launchLoadsTheWebAppWithTheBridgeAndProgress() {
        launch(STORAGE);
        assertEquals(AppConfig.WWW_URL, shadowOf(webView).getLastLoadedUrl());
        MainCommonIndicator indicator = (MainCommonIndicator) ((ViewGroup) webView.getParent()).getChildAt(1);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, indicator.getProgress());
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }

    /**
     * After the enter click, the page finishing and 200 ms, both the guide container and the
     * splash are GONE, and the preference key "is_usre_guide_showed", spelled as it stands, is
     * true.
     */
    @Test
    public void guideShowsOnceThenGivesWayToThePage() {
        launch(STORAGE);
        View container = activity.findViewById(R.id.container);
        activity.findViewById(R.id.btn_guide_enter).performClick();
        pageFinished();
        idle(200);
        assertTrue(SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false));
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_splash).getVisibility());
    }

    /**
     * A saved 20×20 ad with splash_show true shows its countdown at "3s", and after 1000 ms the
     * splash is still up. Clicking the image starts CommonActivity with the stored link in
     * "url_key" and hides the splash.
     */
    @Test
    public void savedSplashAdCountsDownAndOpensItsLink() throws Exception {
        new File(splashDir()).mkdirs();
        ImageUtils.save(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), splashDir() + "/ad.png", Bitmap.CompressFormat.PNG);
        SharedPreferencesUtil.saveBoolean("splash_show", true);
        SharedPreferencesUtil.saveInt("splash_time", 1);
        SharedPreferencesUtil.saveString("splash_link", "http://127.0.0.1:18080/ad");
        started(STORAGE);
        View countdown = activity.findViewById(R.id.ad_time_tv);
        await(() -> countdown.getVisibility() == View.VISIBLE);
        assertEquals("3s", ((TextView) countdown).getText().toString());
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_splash).getVisibility());
        activity.findViewById(R.id.img_splash).performClick();
        idle(200);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/ad", intent.getStringExtra("url_key"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_splash).getVisibility());
    }

    /**
     * Native graphics make BitmapFactory really decode. In Robolectric's legacy mode, any bytes
     * decode to a fake bitmap, and the bad file would not close the splash.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadableSplashAdClosesTheSplash() throws Exception {
        new File(splashDir()).mkdirs();
        new FileOutputStream(splashDir() + "/ad.png").write("not an image".getBytes());
        SharedPreferencesUtil.saveBoolean("splash_show", true);
        started(STORAGE);
        await(() -> activity.findViewById(R.id.layout_splash).getVisibility() == View.GONE);
    }

    /**
     * The server's count 2 is stored as splash_code, time 5 as splash_time and isShow as
     * splash_show. The image is saved under its URL's last segment, pic.png, and the wait ends
     * once all 500 bytes are on disk. The first request asks with count=0 because nothing is
     * stored yet.
     */
    @Test
    public void adIsRefreshedFromTheServer() throws Exception {
        pages.put("/splash", ("{\"data\":{\"isShow\":true,\"time\":5,\"count\":2,\"link\":\"http://127.0.0.1:18080/ad\","
                + "\"pic\":\"http://127.0.0.1:18080/img/pic.png\"}}").getBytes());
        pages.put("/img/pic.png", new byte[500]);
        serve();
        started(STORAGE);
        idle(200);
        await(() -> new File(splashDir() + "/pic.png").length() == 500);
        assertTrue(requests.get(0).startsWith("/splash?count=0 "));
        assertEquals(2, SharedPreferencesUtil.getInt("splash_code", 0));
        assertEquals(5, SharedPreferencesUtil.getInt("splash_time", 0));
        assertTrue(SharedPreferencesUtil.getBoolean("splash_show", false));
    }

    /**
     * none.png is not among the served pages, so its download fails. Requests reach 2, the splash
     * query plus the image. After a further 300 ms the global RxJava error handler must have
     * collected nothing. The handler is reset before asserting so a failure does not leave it set
     * for later tests.
     */
    @Test
    public void adImageThatFailsToDownloadReachesNoErrorHandler() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        pages.put("/splash", "{\"data\":{\"isShow\":true,\"count\":2,\"pic\":\"http://127.0.0.1:18080/img/none.png\"}}".getBytes());
        serve();
        started(STORAGE);
        idle(200);
        await(() -> requests.size() == 2);
        Thread.sleep(300);
        RxJavaPlugins.reset();
        assertEquals(0, errors.size());
    }

    /**
     * A refusal shows a toast and a dialog, and the positive button opens app-details settings for
     * a result. firstRequest is read after that result, so +1 checks that the first resume asks
     * again. The second resume must not ask again, and the negative button then finishes the
     * activity.
     */
    @Test
    public void refusedPermissionOffersSettingsAndAsksAgain() {
        launch();
        String[] permissions = {STORAGE};
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, new int[]{-1});
        assertEquals("请允许手机读写和存储权限才能使用此应用^_^", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        shadowOf(activity).receiveResult(settings, 0, null);
        int firstRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        controller.pause().resume();
        assertEquals(firstRequest + 1, shadowOf(activity).getLastRequestedPermission().requestCode);
        controller.pause().resume();
        assertEquals(firstRequest + 1, shadowOf(activity).getLastRequestedPermission().requestCode);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    /**
     * The first back press only sends xviewWebBack('') to the page. The second, right after it,
     * moves the task to the back.
     */
    @Test
    public void backTellsThePageAndTwiceMovesToTheBack() {
        started(STORAGE);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("xviewWebBack('')", script());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * A payload that arrives by newIntent is held back. It reaches the page only after the page
     * has finished and a pause and resume follow, wrapped as data in the success envelope.
     */
    @Test
    public void pushPayloadReachesThePageOnResume() {
        launch(STORAGE);
        Intent push = new Intent(app, MainActivity.class).putExtra("JPUSH_MESSAGE", "{\"id\":7}");
        controller.newIntent(push);
        assertNull(script());
        pageFinished();
        controller.pause().resume();
        assertEquals("xviewReceiveJPush('{\"data\":{\"id\":7},\"code\":\"0\",\"message\":\"success\"}')", script());
    }

    /**
     * CommonActivity is built from the intent the static starter produced. Its WebView sits as the
     * first child of content's first child, where AgentWeb placed it.
     */
    @Test
    public void commonActivityOpensItsUrlWithTheBridge() {
        launch(STORAGE);
        Bundle bundle = new Bundle();
        bundle.putString("url_key", "http://127.0.0.1:18080/other.html");
        CommonActivity.startActivity(activity, bundle);
        CommonActivity page = Robolectric.buildActivity(CommonActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        WebView view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/other.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).getJavascriptInterface("xview") != null);
    }
}

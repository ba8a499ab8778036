/*
 * Calls each bridge method on "xview" directly, the way a page script would. It then checks the
 * answer script, files, intents, toasts or server requests left behind. Every test starts as a
 * returning user with storage permission. Tests that fetch or post fill pages and call serve
 * first. Tests whose work runs on another thread wait with await. Answers have the shape
 * callback('{"data":…,"code":…,"message":…}'), with code "0" for success and "-1" for failure.
 */
package com.ixrilia.bipaopao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.ixrilia.bipaopao.task.music.MusicService;
import com.ixrilia.bipaopao.task.storage.StorageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other bridge jobs, each called as a page script calls "xview". */
public class BridgeTest extends AppTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Runs every task already queued on the main looper, for jobs that post their answer there.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incompleteDataAnswersXviewException() {
        started(STORAGE);
        // Data with only a callback lacks the qq field, and "not json" fails to parse. Both answer
        // xviewException with the method name and the raw data.
        xview.xviewPushQQ("{\"callback\":\"cb\"}");
        assertEquals("xviewException('xviewPushQQ \u6570\u636e\u5f02\u5e38 data = {\"callback\":\"cb\"}')", script());
        xview.xviewPushQQ("not json");
        assertEquals("xviewException('xviewPushQQ \u6570\u636e\u5f02\u5e38 data = not json')", script());
    }

    @Test
    public void loginPayShareWritesTheImageAndAnswersNotAvailable() throws Exception {
        started(STORAGE);
        xview.xviewLoginPayShare("{\"type\":\"wxshare\",\"callback\":\"onShare\",\"data\":{\"imagedata\":\"data:image/png;base64,AAEC\"}}");
        // The share runs off the main thread, so the test waits for any answer script.
        await(() -> script() != null);
        assertEquals("onShare('{\"data\":{},\"code\":\"-1\",\"message\":\"not available\"}')", script());
        // AAEC is base64 for three bytes, so the one file in the write folder holds 3 bytes.
        assertEquals(3, new File(StorageUtil.getWritePath("")).listFiles()[0].length());
        // A single base64 character cannot be decoded, so this second share answers its callback
        // with code -1.
        xview.xviewLoginPayShare("{\"type\":\"wxshare\",\"callback\":\"onBad\",\"data\":{\"imagedata\":\"data:image/png;base64,A\"}}");
        await(() -> script().startsWith("onBad"));
        assertTrue(script().contains("\"code\":\"-1\""));
    }

    @Test
    public void pushAliasIsSetAndCancelled() {
        started(STORAGE);
        xview.xviewSetJPushAlias("{\"alias\":\"user9\"}");
        assertEquals("user9", app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        xview.xviewCancelJPushAlias();
        // Cancelling removes the key rather than storing an empty alias.
        assertFalse(app.getSharedPreferences("jpush", Context.MODE_PRIVATE).contains("alias"));
    }

    @Test
    public void pushQQOpensTheChatOnlyWhenQQIsInstalled() {
        started(STORAGE);
        xview.xviewPushQQ("{\"qq\":\"12345\"}");
        // The toast is posted to the main looper, so it shows only after idle.
        idle();
        assertEquals("QQ应用未能启动", ShadowToast.getTextOfLatestToast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Once the package is registered, the same call starts a chat intent whose Uri carries the
        // number as uin.
        shadowOf(app.getPackageManager()).installPackage(qq);
        xview.xviewPushQQ("{\"qq\":\"12345\"}");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345&version=1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void saveImageDownloadsItIntoTheGallery() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        pages.put("/img/cat.png", png.toByteArray());
        serve();
        started(STORAGE);
        xview.xviewSaveImageToGallery("{\"url\":\"http://127.0.0.1:18080/img/cat.png\",\"text\":\"cat\"}");
        await(() -> "图片保存到相册成功".equals(ShadowToast.getTextOfLatestToast()));
        // The file takes the URL's last path segment as its name and keeps the served bytes
        // unchanged. The text becomes the display name of the media record.
        assertEquals(png.size(), new File(StorageUtil.getWritePath("cat.png")).length());
        assertEquals("cat", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().get("_display_name"));
    }

    @Test
    public void textGoesToTheClipboard() {
        started(STORAGE);
        xview.xviewTextToClipboard("{\"text\":\"copied\"}");
        assertEquals("copied", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void cacheSizeIsReportedAndCleaned() throws Exception {
        started(STORAGE);
        new File(app.getCacheDir(), "web").mkdirs();
        // Writes 2048 bytes inside a sub-folder, so the size must be summed recursively: 2048 /
        // 1024 gives 2.00KB.
        new FileOutputStream(new File(app.getCacheDir(), "web/page")).write(new byte[2048]);
        xview.xviewGetAppCache("{\"callback\":\"onCache\"}");
        assertEquals("onCache('2.00KB')", script());
        xview.xviewCleanCache();
        // Cleaning removes the sub-folder too, leaving the cache folder empty.
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void appVersionAnswersNameAndCode() {
        started(STORAGE);
        xview.xviewAppVersion("{\"callback\":\"onVersion\"}");
        // versionCode is a JSON number, while versionName and code are strings.
        assertEquals("onVersion('{\"data\":{\"versionName\":\"1.0\",\"versionCode\":1},\"code\":\"0\",\"message\":\"success\"}')", script());
    }

    @Test
    public void exitAppFinishesOrMovesToTheBack() {
        started(STORAGE);
        // Type 0 moves the task to the back and keeps the activity. Type 1 finishes the activity.
        xview.xviewExitApp("{\"type\":\"0\"}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        xview.xviewExitApp("{\"type\":\"1\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushWebOpensTheBrowser() {
        started(STORAGE);
        // The Web type hands the URL to another app as ACTION_VIEW instead of loading it in the
        // page.
        xview.xviewPushWeb("{\"type\":\"Web\",\"url\":\"http://127.0.0.1:18080/news\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:18080/news", intent.getDataString());
    }

    @Test
    public void updateOffersANewerVersionAndOpensItsDownload() throws Exception {
        pages.put("/version", "{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"http://127.0.0.1:18080/app.apk\"}".getBytes());
        serve();
        started(STORAGE);
        xview.xviewUpdateApp("{\"url\":\"http://127.0.0.1:18080/version\"}");
        // The version check runs off the main thread. versionCode 2 is above the app's 1, so a
        // dialog offers the update.
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog starts a view intent for the download URL given in the version
        // answer.
        assertEquals("http://127.0.0.1:18080/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileInputGetsTheChosenFile() {
        started(STORAGE);
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // A minimal FileChooserParams that asks for one image, with no capture and no intent of
        // its own.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The started intent is a chooser whose inner intent carries the accepted type.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The returned Uri must reach the page's callback as the single chosen file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
        assertEquals("content://files/7", chosen[0][0].toString());
    }

    @Test
    public void shareImageDrawsThePageIntoAFile() {
        started(STORAGE);
        xview.xviewCreatShareImage("{\"callback\":\"onImage\"}");
        idle();
        // Pulls the data path out of the answer JSON and undoes the escaped slashes that org.json
        // writes.
        String path = script().replaceAll(".*\"data\":\"(.*?)\".*", "$1").replace("\\/", "/");
        assertTrue(script().startsWith("onImage(") && path.endsWith(".png"));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void playAudioPlaysPausesAndReplays() {
        String url = "http://127.0.0.1:18080/song.mp3";
        // Registers a 1000 ms media item for the URL, since the shadow media player plays only
        // sources it knows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        started(STORAGE);
        xview.xviewPlayAudio("{\"state\":\"play\",\"url\":\"" + url + "\",\"callback\":\"onPlay\"}");
        // The bridge only starts the service, so the test builds and runs MusicService itself from
        // the started intent.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("onPlay('{\"data\":\"play\",\"code\":\"0\",\"message\":\"服务播放状态\"}')", script());
        xview.xviewPlayAudio("{\"state\":\"pause\",\"url\":\"" + url + "\",\"callback\":\"onPlay\"}");
        idle();
        assertTrue(script().contains("\"pause\""));
        xview.xviewPlayAudio("{\"state\":\"play\",\"url\":\"" + url + "\",\"callback\":\"onPlay\"}");
        // Moves past the 1000 ms length of the track before checking the play state again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(script().contains("\"play\""));
        service.destroy();
    }

    @Test
    public void uploadFilePostsFieldsAndFiles() throws Exception {
        pages.put("/upload", "{\"id\":5}".getBytes());
        serve();
        started(STORAGE);
        String path = StorageUtil.getWritePath("note.txt");
        // A file in the app's write folder, which the upload accepts.
        new FileOutputStream(path).write("note-body".getBytes());
        xview.xviewUploadFile("{\"url\":\"http://127.0.0.1:18080/upload\",\"callback\":\"onUpload\",\"name\":\"n1\",\"file_path\":[\"" + path + "\"]}");
        await(() -> script() != null);
        assertEquals("onUpload('{\"data\":{\"id\":5},\"code\":\"0\",\"message\":\"success\"}')", script());
        // The multipart body carries the file's name and contents, and other JSON fields go as
        // form fields, here name=n1.
        assertTrue(requests.get(0).contains("filename=\"note.txt\"") && requests.get(0).contains("note-body"));
        assertTrue(requests.get(0).contains("name=\"name\"\r\n\r\nn1"));
        File secret = new File(app.getFilesDir(), "secret.txt");
        new FileOutputStream(secret).write("secret".getBytes());
        // A file in the private files folder, outside the write folder, is refused before any
        // request is sent. The answer has empty data and code -1, and the server still holds only
        // the first upload.
        xview.xviewUploadFile("{\"url\":\"http://127.0.0.1:18080/upload\",\"callback\":\"onRefused\",\"file_path\":[\"" + secret + "\"]}");
        idle();
        assertTrue(script().startsWith("onRefused('{\"data\":\"\",\"code\":\"-1\""));
        assertEquals(1, requests.size());
        // The unserved path answers 404, which the bridge reports with code -1.
        xview.xviewUploadFile("{\"url\":\"http://127.0.0.1:18080/missing\",\"callback\":\"onFailed\",\"file_path\":[]}");
        await(() -> script().startsWith("onFailed"));
        assertTrue(script().contains("\"code\":\"-1\""));
    }
}

/*
 * Robolectric tests that call the "xview" JavaScript bridge on jobs needing device features, then
 * check the JavaScript callback it produces. Each test grants permissions through the inherited
 * started(...), calls one xview method with a JSON argument, and then plays the system's part
 * through Robolectric shadows: a location fix, an activity result, a dialog click or main-looper
 * time. Helpers build those inputs: GPS fixes, content URIs over byte arrays, blank PNGs, and the
 * camera round trip for video. Bridge screens that return results, ImageUploadTask and
 * QRCodeActivity, are built as real activities from the intent the bridge started. Their result is
 * handed back to the main activity under the same intent, so the request codes checked here must
 * match what the bridge sends.
 */
package com.ixrilia.bipaopao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrilia.bipaopao.task.image.ImageUploadTask;
import com.ixrilia.bipaopao.task.storage.StorageUtil;
import com.ixrilia.bipaopao.ui.activity.QRCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bridge jobs that go through the phone's permissions, camera, pickers, location and contacts. */
public class DeviceBridgeTest extends AppTest {
    /**
     * Permission names handed to the inherited started(...). STORAGE is granted in every test, and
     * each test adds the ones its bridge call needs.
     */
    private static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String CAMERA = "android.permission.CAMERA";

    /**
     * Feeds one GPS fix to the shadow LocationManager, then idles the main looper so any work the
     * fix posts there has run before the test reads script().
     */
    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The activity that the bridge started for a result, answered by the system's side. */
    private ShadowActivity.IntentForResult started() {
        // This takes the next pending entry off the queue, so call it once per bridge request,
        // right after the call that should have started something.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private Uri content(byte[] data) {
        Uri uri = Uri.parse("content://media/" + data.length);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    /**
     * A blank, fully transparent size×size bitmap encoded as PNG. Fake picked images use different
     * sizes so that content() gets them under different URIs.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * A single request: the first fix after the call is answered with code "0", and latitude 31.2
     * and longitude 121.5 come back unchanged.
     */
    @Test
    public void locationAnswersOnePosition() {
        started(STORAGE, LOCATION);
        xview.xviewLocation("{\"callback\":\"onLocation\"}");
        moveTo(31.2, 121.5);
        assertEquals("onLocation('{\"data\":{\"latitude\":31.2,\"longitude\":121.5},\"code\":\"0\",\"message\":\"success\"}')", script());
    }

    /**
     * Keep-location posts each fix to locationUrl, served by serve() on port 18080, and also
     * answers onKeep. Whole-number coordinates come back without decimals, as 30 rather than 30.0.
     */
    @Test
    public void keepLocationSendsEachPositionUntilStopped() throws Exception {
        serve();
        started(STORAGE, LOCATION);
        xview.xviewOpenKeepLocation("{\"timeOut\":3000,\"refreshTime\":1000,\"locationUrl\":\"http://127.0.0.1:18080/location\","
                + "\"userToken\":\"u7\",\"callback\":\"onKeep\"}");
        moveTo(30, 120);
        assertTrue(script().startsWith("onKeep('{\"data\":{\"latitude\":30,\"longitude\":120}"));
        // The post arrives asynchronously, so the test polls for it instead of asserting at once.
        await(() -> requests.size() == 1);
        assertTrue(requests.get(0).contains("userToken=u7"));
        // Once the bridge is stopped, a second fix at (31, 121) must add no request and no script.
        // An absence can't be awaited, so the test sleeps 300 ms and then checks that the count is
        // still 1 and the last script still shows latitude 30.
        xview.xviewStopKeepLocation();
        moveTo(31, 121);
        Thread.sleep(300);
        assertEquals(1, requests.size());
        assertTrue(script().contains("\"latitude\":30,"));
    }

    /**
     * The dialer is started with a plain startActivity, not for a result, so it is read from
     * getNextStartedActivity().
     */
    @Test
    public void callPhoneOpensTheDialer() {
        started(STORAGE);
        xview.xviewCallPhone("{\"tel\":\"10086\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
    }

    /**
     * The cursor is registered on the phone-data URI before the call, because the bridge reads the
     * contacts there as soon as READ_CONTACTS is granted. The single row comes back as one object
     * with name and phone in a JSON array.
     */
    @Test
    public void addressBookAnswersTheContacts() {
        RoboCursor cursor = new RoboCursor();
        cursor.setResults(new Object[][]{{"Li Lei", "13800000000"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cursor);
        started(STORAGE, "android.permission.READ_CONTACTS");
        xview.xviewGetAddressBook("{\"callback\":\"onBook\"}");
        assertTrue(script().startsWith("onBook('{\"data\":[{"));
        assertTrue(script().contains("\"name\":\"Li Lei\"") && script().contains("\"phone\":\"13800000000\""));
    }

    /**
     * Only STORAGE is granted here, so the bridge requests READ_CONTACTS. The test answers that
     * request under its own request code with -1, which is PERMISSION_DENIED. Earlier starts are
     * cleared so the next started activity is the one the dialog's positive button opens. The
     * callback must then never fire, so script() stays null.
     */
    @Test
    public void refusedPermissionExplainsAndOffersTheSettings() {
        started(STORAGE);
        xview.xviewGetAddressBook("{\"callback\":\"onBook\"}");
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.READ_CONTACTS"}, new int[]{-1});
        shadowOf(activity).clearNextStartedActivities();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, script());
    }

    /**
     * Native graphics are needed so the picked PNGs and the JPEG answer are real encoded pixels.
     * The flow is: the bridge starts ImageUploadTask with request 111, the task starts a picker,
     * and three images come back. With maxnumber "2" the task's "result" list holds only two
     * paths. That result is relayed to the main activity, which answers two entries with file_path
     * and a JPEG base64 data URI.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadImagePicksCompressesAndAnswersTheFiles() throws Exception {
        started(STORAGE, CAMERA);
        xview.xviewUploadImage("{\"maxnumber\":\"2\",\"callback\":\"onImages\"}");
        ShadowActivity.IntentForResult upload = started();
        assertEquals(111, upload.requestCode);
        ImageUploadTask task = Robolectric.buildActivity(ImageUploadTask.class, upload.intent).setup().get();
        ClipData picked = ClipData.newRawUri("", content(png(40)));
        picked.addItem(new ClipData.Item(content(png(50))));
        picked.addItem(new ClipData.Item(content(png(60))));
        Intent data = new Intent();
        data.setClipData(picked);
        shadowOf(task).receiveResult(shadowOf(task).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        assertEquals(2, shadowOf(task).getResultIntent().getStringArrayListExtra("result").size());
        shadowOf(activity).receiveResult(upload.intent, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        await(() -> script() != null && script().startsWith("onImages"));
        // "onImages('" is 10 characters and the closing "')" is 2, so this substring leaves only
        // the JSON object.
        assertEquals(2, new org.json.JSONObject(script().substring(10, script().length() - 2)).getJSONArray("data").length());
        assertTrue(script().contains("\"file_path\":") && script().contains("\"imagebase64\":\"data:image\\/jpeg;base64,"));
        // A path under the write folder where nothing was written. It is fed straight to
        // onActivityResult with request 111, skipping the picker, and must end in code -1 with
        // empty data. The await waits for that exact form, because the earlier success answer
        // stays in script() until it is replaced.
        String missing = StorageUtil.getWritePath("missing.png");
        xview.onActivityResult(111, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", new java.util.ArrayList<>(java.util.Collections.singletonList(missing))));
        await(() -> script().startsWith("onImages('{\"data\":\"\",\"code\":\"-1\""));
    }

    /**
     * Request 555 opens QRCodeActivity, which launches ACTION_IMAGE_CAPTURE. The test draws a
     * 120×120 QR code of "hello", with set BitMatrix cells as black pixels and x as column and y
     * as row. It returns the code as the "data" bitmap extra and relays QRCodeActivity's result.
     * The callback gets the decoded text on its own, not a JSON envelope.
     */
    @Test
    public void scanBarcodeReadsTheQrCodeInThePhoto() throws Exception {
        started(STORAGE);
        xview.xviewScanBarcode("{\"callback\":\"onScan\"}");
        ShadowActivity.IntentForResult scan = started();
        assertEquals(555, scan.requestCode);
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, scan.intent).setup().get();
        BitMatrix matrix = new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 120, 120);
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) {
                photo.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Intent camera = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(qr).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        shadowOf(activity).receiveResult(scan.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        assertEquals("onScan('hello')", script());
    }

    /** The camera's answer to xviewRecordVideo with a video of the given size. */
    private void recordVideo(int size) {
        // The call asks for time "60", yet the camera intent must carry a duration limit of 10.
        // ShadowMediaMetadataRetriever serves a 16×9 frame for video_<size>.mp4 in the write
        // folder, and the thumbnail check depends on the bridge reading that path. The camera's
        // answer is a content URI over size zero bytes.
        started(STORAGE, CAMERA, "android.permission.RECORD_AUDIO");
        xview.xviewRecordVideo("{\"time\":\"60\",\"callback\":\"onVideo\"}");
        ShadowActivity.IntentForResult camera = started();
        assertEquals(10, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        ShadowMediaMetadataRetriever.addFrame(StorageUtil.getWritePath("video_" + size + ".mp4"), 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(content(new byte[size])));
    }

    /**
     * 20 × 1024 = 20480 bytes clears the 10 KB floor, so the answer carries file_path_video plus a
     * PNG thumbnail path and data URI.
     */
    @Test
    public void recordVideoAnswersTheVideoAndItsThumbnail() {
        recordVideo(20 * 1024);
        assertTrue(script().startsWith("onVideo('{\"data\":{\"file_path_video\":\""));
        assertTrue(script().contains("\"imagebase64\":\"data:image\\/png;base64,iVBOR") && script().contains(".png\"}"));
    }

    /**
     * 5 × 1024 = 5120 bytes is under 10240, so the answer is code -1 with empty data and the error
     * message.
     */
    @Test
    public void recordVideoRefusesAVideoUnder10KB() {
        recordVideo(5 * 1024);
        assertEquals("onVideo('{\"data\":\"\",\"code\":\"-1\",\"message\":\"视频文件太小无法使用\"}')", script());
    }

    /**
     * With time "2", nothing is answered after 1900 ms of main-looper time. The next 100 ms, 2000
     * in all, brings code "0" and a path ending in audio_<digits>.amr, so the recording ends on a
     * main-looper delay of time × 1000 ms.
     */
    @Test
    public void recordAudioAnswersTheFileAfterItsTime() {
        started(STORAGE, "android.permission.RECORD_AUDIO");
        xview.xviewRecordAudio("{\"time\":\"2\",\"callback\":\"onAudio\"}");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
        assertEquals(null, script());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(script().matches("onAudio\\('\\{\"data\":\".*audio_\\d+\\.amr\",\"code\":\"0\".*"));
    }
}

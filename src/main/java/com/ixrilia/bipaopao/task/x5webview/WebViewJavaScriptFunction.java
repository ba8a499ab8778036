/*
 * Bridges a web page inside an AgentWeb view to native device features. Each @JavascriptInterface
 * method takes a JSON string from the page, parses it with parseJsData and checks its required
 * keys. It then either reports bad input through the xviewException page function or starts the
 * native work. Results that arrive later, from permission prompts, activity results, location
 * fixes, HTTP replies, RxJava pipelines or the music service, find their page callback in the
 * static sMapJsName, which parseJsData fills keyed by bridge method name, so a call must pass
 * through parseJsData before its result can be delivered. Most replies are built by
 * putReturnJsData as a code/message/data JSON string and handed to
 * AndroidInterface.callBackJsByAndroid. The host must forward onActivityResult and onDestroy here
 * and pass an Activity as the Context.
 */
package com.ixrilia.bipaopao.task.x5webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixrilia.bipaopao.CommonActivity;
import com.ixrilia.bipaopao.http.model.RecordVideoModel;
import com.ixrilia.bipaopao.http.net.HttpClient;
import com.ixrilia.bipaopao.task.TaskHelper;
import com.ixrilia.bipaopao.task.amap.MyLocationReceiver;
import com.ixrilia.bipaopao.task.image.CovertFileThread;
import com.ixrilia.bipaopao.task.image.ImageUploadTask;
import com.ixrilia.bipaopao.task.jpush.TagAliasOperatorHelper;
import com.ixrilia.bipaopao.task.music.Mp3Info;
import com.ixrilia.bipaopao.task.music.MusicService;
import com.ixrilia.bipaopao.task.permission.MPermissionUtils;
import com.ixrilia.bipaopao.task.storage.StorageUtil;
import com.ixrilia.bipaopao.task.update.UpdateTask;
import com.ixrilia.bipaopao.task.video.VideoMessageHelper;
import com.ixrilia.bipaopao.ui.activity.QRCodeActivity;
import com.ixrilia.bipaopao.util.AppUtils;
import com.ixrilia.bipaopao.util.CleanCacheUtil;
import com.ixrilia.bipaopao.util.FileUtils;
import com.ixrilia.bipaopao.util.HandlerUtils;
import com.ixrilia.bipaopao.util.ImageUtils;
import com.ixrilia.bipaopao.util.JsonUtil;
import com.ixrilia.bipaopao.util.MLogUtils;
import com.ixrilia.bipaopao.util.StringUtils;
import com.ixrilia.bipaopao.util.ToastUtil;
import com.ixrilia.bipaopao.util.UIUtil;
import com.just.agentwebX5.AgentWeb;
import com.lishide.nohttputils.nohttp.HttpListener;
import com.xiaheng.sdk.api.XviewApi;
import com.xiaheng.sdk.api.XviewCallBackApi;
import com.xiaheng.sdk.api.XviewSocialApi;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * Implements HandlerUtils.OnReceiveMessageListener so messages posted to handlerHolder, including
 * those the music service sends through the Messenger built from it, arrive in handlerMessage.
 */
public class WebViewJavaScriptFunction implements HandlerUtils.OnReceiveMessageListener {
    /**
     * Key under which xviewCreatShareImage stores and later looks up its page callback in
     * sMapJsName.
     */
    public static final String XVIEW_CREAT_SHARE_IMAGE = "xviewCreatShareImage";
    /**
     * Maps a bridge method name to the callback name the page last supplied for it. Because it is
     * static, every instance shares it, and a later call with the same method name replaces the
     * earlier callback. Writes in parseJsData hold the map's lock, while the lookups elsewhere
     * read it without the lock.
     */
    protected static Map<String, String> sMapJsName = new HashMap<>();
    protected AgentWeb agent;
    protected Context context;
    protected AndroidInterface mAndroidInterface;
    /**
     * Set only once a login, pay or share request runs; until then onActivityResult skips it.
     */
    protected XviewSocialApi mSocialApi;
    protected XviewCallBackApi.CallBackJSData mCallBackJSData;
    /**
     * Receiver for one-shot location broadcasts, kept so that a new xviewLocation call or
     * onDestroy can unregister it.
     */
    protected MyLocationReceiver myLocationReceiver;
    /**
     * Created lazily by videoHelper and cleared after a picked video has been reported, so each
     * recording gets a fresh helper.
     */
    protected VideoMessageHelper videoMessageHelper;
    /**
     * Listener of the continuous location stream; non-null while updates requested through
     * xViewKeepGetLocation are active.
     */
    private LocationListener keepLocationListener;
    //在线音乐变量
    private String musicUrl = "";
    /**
     * Playback flag as last reported by the music service in handlerMessage. Together with
     * musicUrl it decides whether playAudio sends play, pause or stop, or starts a new service.
     */
    private boolean mIsPlaying = false;
    /**
     * Playlist handed to MusicService; startMusicService only ever leaves the single current track
     * in it.
     */
    private List<Mp3Info> mMusicList;
    /**
     * Handler bound to this listener. It runs posted work, delays the end of audio recording and
     * is the target of the music service's Messenger.
     */
    private HandlerUtils.HandlerHolder handlerHolder;

    /**
     * Most features cast the Context to Activity, so passing a non-Activity context here makes
     * those calls throw ClassCastException.
     */
    public WebViewJavaScriptFunction(AgentWeb agent, Context context,
                                     AndroidInterface androidInterface, XviewCallBackApi.CallBackJSData callBackJSData) {
        this.agent = agent;
        this.context = context;
        mAndroidInterface = androidInterface;
        mCallBackJSData = callBackJSData;
        handlerHolder = new HandlerUtils.HandlerHolder(this);
    }

    /**
     * 返回拼接js数据
     *
     * @param code
     * @param data
     * @param message
     * @return
     */
    public static String putReturnJsData(String code, String data, String message) {//{"code":0,"message":"success","data":[]}

        // Data is parsed as an array when it starts with "[", otherwise as an object, and if that
        // parse fails the raw text is stored as a string. For example, "[1,2]" gives data [1,2]
        // and "play" gives data "play". The code is written as the string "0", not as a number.
        JSONObject jsDataObject = new JSONObject();
        try {
            if (data.startsWith("[")) {//返回是个数组
                jsDataObject.put("data", new JSONArray(data));
            } else {
                jsDataObject.put("data", new JSONObject(data));
            }
        } catch (JSONException e) {
            try {
                jsDataObject.put("data", data);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return "{ }";
            }
        }
        // Code and message are added after data; "{ }" comes back only if one of these puts throws
        // JSONException.
        try {
            jsDataObject.put("code", code);
            jsDataObject.put("message", message);
            return String.valueOf(jsDataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "{ }";
    }

    /**
     * 解析js数据
     *
     * @param jsData
     * @return
     */
    protected JSONObject parseJsData(String jsData, String jsName) {
        // Starts empty so that a malformed payload still yields an object whose optString calls
        // return "", which callers then treat as a missing key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(jsData);
            // The callback is recorded only when present. Without one, the earlier entry for this
            // method name stays in place and later results still go to it.
            if (!TextUtils.isEmpty(jsonObject.optString("callback"))) {
                synchronized (sMapJsName) {
                    sMapJsName.put(jsName, jsonObject.optString("callback"));
                }
            }
        } catch (Exception e) {
            // Parse errors reach the page through xviewException, with the exception message
            // appended to the bad text.
            jsDataException(jsData + e.getMessage(), jsName);
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 返回js数据异常
     *
     * @param jsData
     */
    private void jsDataException(String jsData, String jsName) {
        // Every input error goes to the fixed page function xviewException, not to the request's
        // own callback, with the method name prefixed to the text.
        if (mAndroidInterface != null)
            callBackJsByAndroid("xviewException", jsName + " \u6570\u636e\u5f02\u5e38 data = " + jsData);
    }

    /**
     * Single exit point for replies: all results and errors pass through here to AndroidInterface,
     * and nothing is sent while agent is null.
     */
    private void callBackJsByAndroid(String jsName, String jsData) {
        if (agent != null)
            mAndroidInterface.callBackJsByAndroid(jsName,jsData);
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to every handler in turn, and each handler ignores request codes
        // other than its own, so this order does not change which one acts.
        if (mSocialApi != null)
            mSocialApi.onActivityResult(requestCode, resultCode, data);
        photoChoose(requestCode, resultCode, data);
        onVideoResult(requestCode, resultCode, data);
        onFileResult(requestCode, resultCode, data);
        onQrCodeResult(requestCode, resultCode, data);
    }

    private void onQrCodeResult(int requestCode, int resultCode, Intent data) {
        // 555 is the request code xViewScanBarcode uses to start QRCodeActivity. The scanned text
        // goes to the page raw, not wrapped by putReturnJsData.
        if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                //返回二维码的内容
                callBackJsByAndroid(WebViewJavaScriptFunction.sMapJsName.get("xviewScanBarcode"), data.getStringExtra(QRCodeActivity.qr_result));
            }
        }
    }

    private void onFileResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 获取照片结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    private void photoChoose(int requestCode, int resultCode, Intent data) {
        // Expects the picked image paths as a string list under "result". A cancelled pick or
        // missing data does nothing, and the page gets no reply.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                List<String> pathList = data.getStringArrayListExtra("result");
                compressImage(pathList);
            }
        }
    }

    /**
     * 获取视频结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    private void onVideoResult(int requestCode, int resultCode, Intent data) {
        // 11 and 12 are the codes passed to showVideoSource in xViewRecordVideo. videoHelper
        // builds a helper if none exists, so a result can still be handled after the helper was
        // cleared.
        switch (requestCode) {
            case 11:
                videoHelper().onCaptureVideoResult(data);
                break;
            case 12:
                videoHelper().onGetLocalVideoResult(data);
                break;
        }
    }

    /**
     * 如果需要在webview有关的Activity对应的生命周期里做某些处理，可以在对应的生命周期回调此方法
     */
    public void onDestroy() {
        // Unregisters the one-shot location receiver so the Activity does not keep it registered;
        // the null check covers a page that never asked for a location.
        if (myLocationReceiver != null) {
            context.unregisterReceiver(myLocationReceiver);
            myLocationReceiver = null;
        }
    }

    /**
     * 第三登陆支付、分享
     * 需要callback、data、type，三者全为空时返回异常
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewLoginPayShare(String data) {
        // Rejects only when data, callback and type are all empty, so any one of them lets the
        // request through. A data value that is not an object reaches xViewLoginSharePay as null
        // from optJSONObject.
        JSONObject jsonData = parseJsData(data, "xviewLoginPayShare");
        if (TextUtils.isEmpty(jsonData.optString("data")) && TextUtils.isEmpty(jsonData.optString("callback")) && TextUtils.isEmpty(jsonData.optString("type"))) {
            jsDataException(data, "xviewLoginPayShare");
        } else {
            xViewLoginSharePay(jsonData.optString("callback"), jsonData.optString("type"), jsonData.optJSONObject("data"));
        }
    }

    /**
     * 添加jpush别名
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewSetJPushAlias(String data) {
        // The alias is set with no reply to the page; only a missing alias produces a callback,
        // and that goes through xviewException.
        JSONObject jsonData = parseJsData(data, "xviewSetJPushAlias");
        if (!TextUtils.isEmpty(jsonData.optString("alias"))) {
            xViewSetJPushAlias(jsonData.optString("alias"));
        } else {
            jsDataException(data, "xviewSetJPushAlias");
        }
    }

    /**
     * 删除别名
     */
    @JavascriptInterface
    public void xviewCancelJPushAlias() {
        // Deletes the alias without reading any payload, and no reply is sent.
        xViewCancelJPushAlias();
    }

    /**
     * 跳转到qq聊天界面
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewPushQQ(String data) {
        // Opens the chat only when a qq value is present; the number goes into the chat URI
        // unchanged.
        JSONObject jsonData = parseJsData(data, "xviewPushQQ");
        if (!TextUtils.isEmpty(jsonData.optString("qq"))) {
            xViewJumpQQChat(jsonData.optString("qq"));
        } else {
            jsDataException(data, "xviewPushQQ");
        }
    }

    /**
     * 保存图片到相册
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewSaveImageToGallery(String data) {
        // The url is downloaded only after the storage permission is granted; text is passed
        // through to the gallery save.
        JSONObject jsonData = parseJsData(data, "xviewSaveImageToGallery");
        if (!TextUtils.isEmpty(jsonData.optString("url"))) {
            xViewSaveImageToGallery(jsonData.optString("url"), jsonData.optString("text"));
        } else {
            jsDataException(data, "xviewSaveImageToGallery");
        }
    }

    /**
     * 复制文本框到粘贴板
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewTextToClipboard(String data) {
        // Copies directly in this call; no callback is sent on success.
        JSONObject jsonData = parseJsData(data, "xviewTextToClipboard");
        if (!TextUtils.isEmpty(jsonData.optString("text"))) {
            TaskHelper.xViewCopyTextToClipboard(context, jsonData.optString("text"));
        } else {
            jsDataException(data, "xviewTextToClipboard");
        }
    }

    /**
     * 获取定位
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewLocation(String data) {
        // A callback is required because the position arrives later through MyLocationReceiver,
        // which is given that callback name.
        JSONObject jsonData = parseJsData(data, "xviewLocation");
        if (TextUtils.isEmpty(jsonData.optString("callback"))) {
            jsDataException(data, "xviewLocation");
        } else {
            xViewGetLocation(jsonData.optString("callback"));
        }
    }

    /**
     * 停止定位
     */
    @JavascriptInterface
    public void xviewStopKeepLocation() {
        // Removes the listener and clears the field, so calling this twice, or before any start,
        // does nothing.
        if (keepLocationListener != null) {
            locationManager().removeUpdates(keepLocationListener);
            keepLocationListener = null;
        }
    }

    /**
     * 持续性获取经纬度
     *
     * @param data {"timeOut":20000,"refreshTime":2000,"locationUrl":"https://location.example","userToken":"token","callback":"xviewOpenKeepLocation"}
     *             <p>
     *             timeOut:超时时间默认20000
     *             refreshTime 刷新时间默认2000
     *             locationUrl 定位服务器地址
     *             userToken 用户标识
     */
    @JavascriptInterface
    public void xviewOpenKeepLocation(String data) {
        JSONObject jsonData = parseJsData(data, "xviewOpenKeepLocation");
        // The four keys must pass StringUtils.isEmptyJSONObjectKey as well as the callback check.
        // The defaults below therefore apply only when a key holds something that is not a number;
        // for example, "timeOut":"abc" gives 20000.
        if (!TextUtils.isEmpty(jsonData.optString("callback")) && !StringUtils.isEmptyJSONObjectKey(jsonData, "timeOut", "refreshTime", "locationUrl", "userToken")) {
            long timeOut = jsonData.optLong("timeOut", 20000);//超时时间
            long refreshTime = jsonData.optLong("refreshTime", 2000);//刷新时间
            String serverUrl = jsonData.optString("locationUrl");
            String userToken = jsonData.optString("userToken");
            // timeOut bounds each HTTP position report, and refreshTime is the minimum number of
            // milliseconds between GPS updates.
            xViewKeepGetLocation(timeOut, refreshTime, serverUrl, userToken);
        } else {
            jsDataException(data, "xviewOpenKeepLocation");
        }
    }

    /**
     * 清除系统缓存
     */
    @JavascriptInterface
    public void xviewCleanCache() {
        // Shows a toast only; no callback is sent to the page.
        CleanCacheUtil.cleanFiles(context);
        ToastUtil.show("\u7f13\u5b58\u6e05\u9664\u6210\u529f");
    }

    /**
     * 获取系统缓存
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewGetAppCache(String data) {
        JSONObject jsonData = parseJsData(data, "xviewGetAppCache");
        // xViewGetAppCache reads the callback back from sMapJsName, so this only checks that one
        // was given.
        if (!TextUtils.isEmpty(jsonData.optString("callback"))) {
            xViewGetAppCache();
        } else {
            jsDataException(data, "xviewGetAppCache");
        }
    }

    /**
     * 获取版本信息
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewAppVersion(String data) {
        JSONObject jsonData = parseJsData(data, "xviewAppVersion");
        // xViewAppVersion reads the callback back from sMapJsName, so this only checks that one
        // was given.
        if (!TextUtils.isEmpty(jsonData.optString("callback"))) {
            xViewAppVersion();
        } else {
            jsDataException(data, "xviewAppVersion");
        }
    }

    /**
     * 拨打电话
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewCallPhone(String data) {
        JSONObject jsonData = parseJsData(data, "xviewCallPhone");
        // Only the dialer is opened, with the number filled in, so no call permission is
        // requested.
        if (TextUtils.isEmpty(jsonData.optString("tel"))) {
            jsDataException(data, "xviewCallPhone");
        } else {
            xViewCallPhone(jsonData.optString("tel"));
        }
    }

    /**
     * 获取通讯录
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewGetAddressBook(String data) {
        // Parsed only to record the callback; the contacts request runs even when the payload is
        // missing or malformed.
        parseJsData(data, "xviewGetAddressBook");
        xViewGetContact();
    }

    /**
     * 用于退出当前应用方式
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewExitApp(String data) {
        JSONObject jsonData = parseJsData(data, "xviewExitApp");
        // No key is required, so a missing type reaches TaskHelper as an empty string.
        TaskHelper.xViewExitApp((Activity) context, jsonData.optString("type"));
    }

    @JavascriptInterface
    public void xviewUploadImage(String data) {
        // maxnumber must be present as text. optInt then falls back to 1 when it is not a number,
        // and needCrop defaults to false.
        JSONObject jsonData = parseJsData(data, "xviewUploadImage");
        if (!TextUtils.isEmpty(jsonData.optString("maxnumber")))
            xViewUploadImage(jsonData.optInt("maxnumber", 1),jsonData.optBoolean("needCrop",false));
        else
            jsDataException(data, "xviewUploadImage");

    }

    /**
     * 跳转web或者app
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewPushWeb(String data) {
        JSONObject jsonData = parseJsData(data, "xviewPushWeb");
        // Either key is enough, but xViewJumpHtml5Page acts only on type "Web" or "App".
        if (!TextUtils.isEmpty(jsonData.optString("type")) || !TextUtils.isEmpty(jsonData.optString("url")))
            xViewJumpHtml5Page(jsonData.optString("type"), jsonData.optString("url"));
        else
            jsDataException(data, "xviewPushWeb");
    }

    /**
     * 检查应用更新
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewUpdateApp(String data) {
        JSONObject jsonData = parseJsData(data, "xviewUpdateApp");
        // The url goes to UpdateTask with no page callback, so any feedback comes from UpdateTask
        // itself.
        if (!TextUtils.isEmpty(jsonData.optString("url")))
            UpdateTask.check(context, jsonData.optString("url"));
        else
            jsDataException(data, "xviewUpdateApp");
    }

    /**
     * 上传文件
     *
     * @param data
     */
    @JavascriptInterface
    public void chooserFile(String data) {
        // The raw payload is passed on without parsing, so no callback name is recorded for this
        // call.
        TaskHelper.xViewChooserFileType((Activity) context, data, false);
    }

    /**
     * 扫描二维码
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewScanBarcode(String data) {
        // The scan result is delivered later by onQrCodeResult, using the callback stored in
        // sMapJsName.
        JSONObject jsonData = parseJsData(data, "xviewScanBarcode");
        if (!TextUtils.isEmpty(jsonData.optString("callback")))
            xViewScanBarcode(jsonData.optString("callback"));
        else
            jsDataException(data, "xviewScanBarcode");
    }

    /**
     * 录制视频
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewRecordVideo(String data) {
        JSONObject jsonData = parseJsData(data, "xviewRecordVideo");
        // Seconds of recording. A value outside 3 to 30 becomes 10, so 45 gives 10, and a
        // non-numeric value also gives 10 through optInt's default.
        if (!TextUtils.isEmpty(jsonData.optString("time"))) {
            int time = jsonData.optInt("time", 10);
            if (time < 3 || time > 30)
                time = 10;
            xViewRecordVideo("", time);
        } else
            jsDataException(data, "xviewRecordVideo");
    }

    /**
     * 	录制语音
     * @param data
     */
    @JavascriptInterface
    public void xviewRecordAudio(String data) {
        JSONObject jsonData = parseJsData(data, "xviewRecordAudio");
        // Seconds of recording, with no range check; a non-numeric value becomes 60. recordAudio
        // stops the recorder after this many seconds.
        if (!TextUtils.isEmpty(jsonData.optString("time"))) {
            int time = jsonData.optInt("time", 60);
            xViewRecordAudio(time);
        } else
            jsDataException(data, "xviewRecordAudio");
    }

    /**
     * 创建分享图片
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewCreatShareImage(String data) {
        // Snapshot of the web view for sharing; the bitmap work is posted through handlerHolder.
        JSONObject jsonData = parseJsData(data, XVIEW_CREAT_SHARE_IMAGE);
        if (!TextUtils.isEmpty(jsonData.optString("callback")))
            handlerHolder.post(new Runnable() {
                @Override
                public void run() {
                    // The page as it shows in the web view, drawn on the main thread.
                    WebView webView = agent.getWebCreator().get();
                    // Sized to the view's measured width and height, so the bitmap holds what fits
                    // in the view at that moment.
                    Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    webView.draw(new Canvas(bitmap));
                    // The millisecond timestamp gives each snapshot a new file name.
                    String path = StorageUtil.getWritePath("share_" + System.currentTimeMillis() + ".png");
                    // The page gets the saved path only when the PNG write succeeds, and a failed
                    // save sends nothing. The path is not JSON, so the reply is
                    // {"data":"<path>","code":"0","message":"success"}.
                    if (ImageUtils.save(bitmap, path, Bitmap.CompressFormat.PNG))
                        callBackJsByAndroid(sMapJsName.get(XVIEW_CREAT_SHARE_IMAGE), putReturnJsData("0", path, "success"));
                }
            });
        else
            jsDataException(data, XVIEW_CREAT_SHARE_IMAGE);
    }

    /**
     * 持续获取用户位置
     *
     * @param timeOut
     * @param refreshTime
     * @param locationUrl
     * @param userToken
     */
    private void xViewKeepGetLocation(final long timeOut, final long refreshTime, final String locationUrl, final String userToken) {
        // Nothing starts until fine location permission is granted. A denial shows the tips dialog
        // and leaves any running listener as it was.
        requestLocation(new Runnable() {
            @Override
            public void run() {
                // Stops a listener from an earlier call first, so only one stream of updates and
                // server reports is active at a time.
                xviewStopKeepLocation();
                keepLocationListener = location -> {
                    // Every fix goes both to the page callback and, below, as a GET to locationUrl
                    // carrying userToken, latitude and longitude.
                    callBackJsByAndroid(sMapJsName.get("xviewOpenKeepLocation"), MyLocationReceiver.toJsData(location));
                    Map<String, Object> map = new HashMap<>();
                    map.put("userToken", userToken);
                    map.put("latitude", location.getLatitude());
                    map.put("longitude", location.getLongitude());
                    // Request id 2. The reply body is ignored and failures are only logged, so the
                    // page hears nothing about server errors.
                    HttpClient.newInstance().timeOut(timeOut).get(context, 2, locationUrl, map, new HttpListener<String>() {
                        @Override
                        protected void onSucceed(int what, String s) {
                        }

                        @Override
                        protected void onFailed(int what, String message) {
                            MLogUtils.d("xviewOpenKeepLocation", message);
                        }
                    }, false, false, String.class);
                };
                // GPS only, with minimum distance 0 so that every interval can report; callbacks
                // run on the main looper.
                locationManager().requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, refreshTime, 0, keepLocationListener, Looper.getMainLooper());
            }
        });
    }

    private LocationManager locationManager() {
        // Fetched from the context on each use rather than stored.
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 申请定位权限
     */
    private void requestLocation(final Runnable onGranted) {
        // Request code 4; onGranted runs only after the grant.
        MPermissionUtils.requestPermissionsResult((Activity) context, 4,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                , new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        onGranted.run();
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(context);
                    }
                });
    }

    /**
     * 播放音频
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewPlayAudio(String data) {
        JSONObject jsonData = parseJsData(data, "xviewPlayAudio");
        // Both state and url are required. For the current track, "play" or "pause" acts on
        // playback, and any other state stops it.
        if (!TextUtils.isEmpty(jsonData.optString("state")) && !TextUtils.isEmpty(jsonData.optString("url")))
            playAudio(jsonData);
        else
            jsDataException(data, "xviewPlayAudio");

    }

    private void startMusicService() {
        // Reuses the list when it has items and otherwise makes a new one; either way it ends up
        // holding only the track at musicUrl.
        if (null != mMusicList && mMusicList.size() > 0) {
            mMusicList.clear();
        } else {
            mMusicList = new ArrayList<>();
        }

        Mp3Info mp3Info = new Mp3Info();
        mp3Info.setUrl(musicUrl);
        mMusicList.add(mp3Info);

        //启动后台服务
        Intent intent = new Intent();
        intent.setClass(context, MusicService.class);
        intent.putParcelableArrayListExtra("music_list", (ArrayList<? extends Parcelable>) mMusicList);
        // The Messenger wraps handlerHolder so the service can report playback state back into
        // handlerMessage.
        intent.putExtra("messenger", new Messenger(handlerHolder));
        // Index 0 is the only track in the list.
        intent.putExtra("music_current_position", 0);
        context.startService(intent);
    }

    private void sendBroadcastMusicAction(String action, int position) {
        // Implicit broadcast carrying the action and a position, which is always 0 at the call
        // sites here.
        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    private void playAudio(JSONObject jsonData) {
        MLogUtils.d("xviewPlayAudio", jsonData.toString());
        String mp3Url = jsonData.optString("url");
        String musicState = jsonData.optString("state");
        // Same URL as the current track, so the state only steers playback. Trace: {A, play} first
        // starts the service; a later {A, pause} sends pause only if the service last reported
        // playing; {A, stop} clears musicUrl, so the next call with A starts a new service.
        if (musicUrl.equals(mp3Url)) {
            switch (musicState) {
                case "play":
                    if (!mIsPlaying)
                        sendBroadcastMusicAction("com.example.musicplayer.play", 0);
                    break;
                case "pause":
                    if (mIsPlaying)
                        sendBroadcastMusicAction("com.example.musicplayer.pause", 0);
                    break;
                default:
                    musicUrl = "";
                    mIsPlaying = false;
                    sendBroadcastMusicAction("com.example.musicplayer.stop", 0);
                    break;
            }
        } else {
            // A different URL replaces the track and starts the service whatever the state, so
            // even "pause" with a new URL launches it.
            musicUrl = mp3Url;
            startMusicService();
        }

    }

    /**
     * 文件上传
     *
     * @param data
     */
    @JavascriptInterface
    public void xviewUploadFile(String data) {
        JSONObject jsonData = parseJsData(data, "xviewUploadFile");
        // Rejects when StringUtils.isEmptyJSONObjectKey reports callback or url as empty;
        // file_path is then read as an array of local paths.
        if (StringUtils.isEmptyJSONObjectKey(jsonData, "callback", "url")) {
            jsDataException(data, "xviewUploadFile");
        } else {
            String url = jsonData.optString("url");
            JSONArray jsonArray = jsonData.optJSONArray("file_path");
            try {
                //解析参数
                final Map<String, Object> map = JsonUtil.parseJson2Map(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Only files on external storage, where this app writes what it hands the page.
                    File file = new File(jsonArray.optString(i)).getCanonicalFile();
                    // The trailing separator stops a sibling path: with root
                    // "/storage/emulated/0", the path "/storage/emulated/0x/a" does not start with
                    // "/storage/emulated/0/". One rejected path aborts the whole request in the
                    // catch below.
                    if (!file.getPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator))
                        throw new IOException("not on external storage: " + file);
                    map.put("file" + i, file);
                }
                // The upload is posted only after every path has passed the check.
                handlerHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadFile(url, map, jsonData.optString("callback"));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a rejected path or an absent file_path array, is sent to
                // the request's callback with code -1 and the exception message, and nothing is
                // uploaded.
                callBackJsByAndroid(jsonData.optString("callback"), putReturnJsData("-1", "", e.getMessage()));
            }
        }

    }

    /**
     * jsName here is the callback taken from the request itself, not from sMapJsName; the request
     * id is 1.
     */
    private void uploadFile(String url, Map<String, Object> map, final String jsName) {
        //开始请求
        HttpClient.newInstance().uploadFile(context, 1, url, map, String.class, new HttpListener<String>() {
            @Override
            protected void onSucceed(int what, String s) {
                // putReturnJsData keeps the server body as JSON when it parses, otherwise as text.
                callBackJsByAndroid(jsName, putReturnJsData("0", s, "success"));
            }

            @Override
            protected void onFailed(int what, String message) {
                callBackJsByAndroid(jsName, putReturnJsData("-1", "", message));
            }

            @Override
            protected void onFinished(int what, String data) {

            }
        });
    }

    @SuppressLint("CheckResult")
    private void xViewLoginSharePay(final String jsName, final String type, final JSONObject jsonData) {
        // Flattens the data object into string pairs for the social API. An imagedata entry holds
        // base64 content that must be turned into a file first.
        final Map<String, String> map = JsonUtil.json2Map(jsonData);
        if (map.containsKey("imagedata")) {
            // The decode runs on the io scheduler. The share then continues on the main thread,
            // with imagedata replaced by the file path from ImageUtils.base64ToFile.
            Flowable.just(map.get("imagedata")).observeOn(Schedulers.io()).map(new Function<String, String>() {
                @Override
                public String apply(@NonNull String s) throws Exception {
                    return ImageUtils.base64ToFile(context, s);
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                @Override
                public void accept(@NonNull String s) throws Exception {
                    map.put("imagedata", s);
                    shareLocalImage(type, map, jsName);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable e) throws Exception {
                    // A decode failure goes to the page's callback with code -1, and the share is
                    // not attempted.
                    callBackJsByAndroid(jsName, putReturnJsData("-1", "", e.getMessage()));
                }
            });
        } else {
            shareLocalImage(type, map, jsName);
        }
    }

    private void shareLocalImage(String type, Map<String, String> map, String jsName) {
        // Stored in mSocialApi so onActivityResult can forward the results of login, pay or share
        // screens to it.
        mSocialApi = XviewSocialApi.get(UIUtil.getContext());
        // XviewApi performs the operation and reports back through mCallBackJSData.
        new XviewApi((Activity) context, mSocialApi, mCallBackJSData).loginPayShare(type, map, jsName);//第三方登陆支付
    }


    /**
     * 第三方登陆之后的回调
     *
     * @param data
     * @param js_name_type
     * @param map
     * @param message
     */
    public void callbackThirdLogin(JSONObject data, String js_name_type, Map<String, String> map, String jsName, String message) {
        MLogUtils.d("callbackThirdLogin", "data" + data + "js_name_type"
                + js_name_type
                + "map" + map + "jsName" + jsName
                + "message" + message);
        try {
            String jsdata;
            // A null data means failure: the reply has code -1, an empty object and the given
            // message.
            if (data == null) {
                jsdata = putReturnJsData("-1", "{}", message);
            } else {
                // unifiedThirdLogin builds the data text from the login type, map and result. If
                // it throws JSONException, the catch reports an xviewException labelled with
                // js_name_type.
                jsdata = putReturnJsData("0", TaskHelper.unifiedThirdLogin(js_name_type, map, data), message);
            }
            callBackJsByAndroid(jsName, jsdata);
        } catch (JSONException e) {
            e.printStackTrace();
            jsDataException(data.toString(), js_name_type);
        }
    }

    private void xViewCallPhone(String number) {
        // ACTION_DIAL only fills the number into the dialer; the user still places the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    private void xViewGetLocation(String jsName) {
        // A receiver from an earlier call goes first, so each position is answered once.
        if (myLocationReceiver != null)
            context.unregisterReceiver(myLocationReceiver);
        // The receiver is bound to this request's callback name and answers through
        // mAndroidInterface.
        myLocationReceiver = new MyLocationReceiver(mAndroidInterface, jsName);
        // Registered before the permission prompt, so after a denial it stays registered until the
        // next call or onDestroy.
        context.registerReceiver(myLocationReceiver, new IntentFilter(MyLocationReceiver.ACTION));
        // After the grant, a single GPS fix is requested as a broadcast limited to this package.
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same PendingIntent.
        requestLocation(new Runnable() {
            @Override
            public void run() {
                // One position, broadcast to myLocationReceiver.
                locationManager().requestSingleUpdate(LocationManager.GPS_PROVIDER,
                        PendingIntent.getBroadcast(context, 0, new Intent(MyLocationReceiver.ACTION).setPackage(context.getPackageName()),
                                PendingIntent.FLAG_UPDATE_CURRENT));
            }
        });
    }

    private void xViewSetJPushAlias(String alias) {
        // Uses the "setalias" action with no tags.
        TagAliasOperatorHelper.onTagAliasAction(context, alias, null, "setalias");
        //不需要回调js
    }

    private void xViewCancelJPushAlias() {
        // Empty alias with the "deletealias" action.
        TagAliasOperatorHelper.onTagAliasAction(context, "", null, "deletealias");
    }

    private void xViewJumpQQChat(String qqNumber) {
        // Checks that the chat app is installed before sending the chat URI; otherwise only a
        // toast is shown.
        if (AppUtils.checkApkExist(context, "com.tencent.mobileqq"))
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber + "&version=1")));
        else
            ToastUtil.show("QQ应用未能启动");
    }

    /**
     * Request code 8 for storage write. A grant downloads path and stores it in the gallery with
     * text; a denial shows the tips dialog.
     */
    private void xViewSaveImageToGallery(final String path, final String text) {
        //申请权限
        MPermissionUtils.requestPermissionsResult((Activity) context, 8,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        saveImageToGallery();
                    }

                    /**
                     * 下载图片并保存到相册
                     */
                    private void saveImageToGallery() {
                        // Downloads the url as a single file. Saving happens in onFinished with
                        // the downloaded file path, while onFailed only shows a toast; the page
                        // gets no callback either way.
                        HttpClient.newInstance().downloadSingleFile(context, path, null, false, false,
                                false, new HttpListener<String>() {
                                    @Override
                                    protected void onSucceed(int what, String s) {
                                    }

                                    @Override
                                    protected void onFailed(int what, String message) {
                                        ToastUtil.show("保存图片失败");
                                    }

                                    @Override
                                    protected void onFinished(int what, String filePath) {
                                        TaskHelper.xViewSaveImageToGallery(context, text, filePath);
                                        ToastUtil.show("图片保存到相册成功");
                                    }
                                });
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(context);
                    }
                });
    }

    private void xViewJumpHtml5Page(String type, String urlPath) {
        // Case-sensitive match: "Web" goes to TaskHelper.xViewJumpToBrowser, "App" opens
        // CommonActivity with the url and type_key 0, and any other type does nothing.
        if (type.equals("Web")) {
            TaskHelper.xViewJumpToBrowser((Activity) context, urlPath);
        } else if (type.equals("App")) {
            Bundle bundle = new Bundle();
            bundle.putString("url_key", urlPath);
            bundle.putInt("type_key", 0);
            CommonActivity.startActivity((Activity) context, bundle);
        }
    }

    /**
     * 图片上传
     */
    private void xViewUploadImage(final int num,final boolean needCrop) {
        //申请权限
        MPermissionUtils.requestPermissionsResult((Activity) context, 3,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Runs after camera and storage are granted under request code 3. More
                        // than one image opens the multi-photo picker limited to num; otherwise a
                        // single photo is taken, cropped when needCrop is true.
                        if (num > 1) {
                            new ImageUploadTask().openCameraPhotos((Activity) context, num);
                        } else {
                            new ImageUploadTask().openCameraPhoto((Activity) context,needCrop);

                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(context);
                    }
                });
    }

    /**
     * 压缩图片，需要压缩的数据
     *
     * @param photos
     */
    private void compressImage(final List<String> photos) {
        // An empty list does nothing and sends no reply.
        if (photos.size() > 0) {
            // Luban compresses on the io scheduler, and the compressed files come back on the main
            // thread as absolute paths.
            Flowable.just(photos).observeOn(Schedulers.io()).map(new Function<List<String>, List<File>>() {
                @Override
                public List<File> apply(@NonNull List<String> photos) throws Exception {
                    return Luban.with(context).load(photos).get();
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<File>>() {
                @Override
                public void accept(@NonNull List<File> files) throws Exception {
                    String[] paths = new String[files.size()];
                    for (int i = 0; i < paths.length; i++) {
                        paths[i] = files.get(i).getAbsolutePath();
                    }
                    uploadImage(paths);
                }

                /**
                 * 上传压缩后的图片
                 *
                 * @param paths
                 */
                private void uploadImage(String[] paths) {
                    // CovertFileThread is started with the paths and later delivers a JSONArray,
                    // which goes to the xviewUploadImage callback with code 0.
                    CovertFileThread thread = new CovertFileThread(new CovertFileThread.JsChannelCallback() {
                        @Override
                        public void call(JSONArray value) {
                            callBackJsByAndroid(sMapJsName.get("xviewUploadImage"), WebViewJavaScriptFunction.putReturnJsData("0", String.valueOf(value), "success"));
                        }
                    }, paths);
                    thread.start();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable e) throws Exception {
                    // A compression failure reaches the same callback with code -1.
                    callBackJsByAndroid(sMapJsName.get("xviewUploadImage"), putReturnJsData("-1", "", e.getMessage()));
                }
            });
        }
    }

    /**
     * The callback argument is not used here; onQrCodeResult routes the result through sMapJsName
     * under request code 555.
     */
    private void xViewScanBarcode(final String callback) {
        ((Activity) context).startActivityForResult(new Intent(context, QRCodeActivity.class), 555);
    }

    private void xViewRecordVideo(final String type, final int time) {
        //申请权限
        MPermissionUtils.requestPermissionsResult((Activity) context, 5,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // 12 and 11 are the codes onVideoResult maps to local-video and capture
                        // results; time limits the camera recording in seconds.
                        videoHelper().showVideoSource(12, 11)
                                .chooseVideoFromCamera(time);
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(context);
                    }
                });

    }

    /**
     * 获取视频信息
     *
     * @return
     */
    private VideoMessageHelper videoHelper() {
        // Creates the helper on first use; it is dropped again after each reported video.
        if (videoMessageHelper == null) initVideoMessageHelper();
        return videoMessageHelper;
    }

    private void initVideoMessageHelper() {
        videoMessageHelper = new VideoMessageHelper((Activity) context,
                new VideoMessageHelper.VideoMessageHelperListener() {
                    @Override
                    public void onVideoPicked(String videoPath) {
                        // A path that does not exist is ignored without a reply.
                        File videoFile = new File(videoPath);
                        if (videoFile.exists()) {
                            // The size is in whole KB, and the test below amounts to under 10 KB.
                            // For example, 8000 bytes gives 7 KB, so the file is deleted and -1 is
                            // reported.
                            int fileSize = (int) videoFile.length() / 1024;//kb
                            //小于10k提示文件无法发送
                            if (fileSize / 1024f <= 1 && fileSize < 10) {//小于1M
                                //无法上传小文件
                                FileUtils.deleteFile(videoFile);
                                callBackJsByAndroid(sMapJsName.get("xviewRecordVideo"), WebViewJavaScriptFunction.putReturnJsData("-1", "", "视频文件太小无法使用"));
                                return;
                            }
                            RecordVideoModel videoInfo = new RecordVideoModel();
                            // The thumbnail is sent inline as a PNG data URI and is also saved as
                            // a PNG file.
                            Bitmap localVideoThumbnail = ImageUtils.getLocalVideoThumbnail(videoPath);
                            videoInfo.file_path_video = videoPath;
                            videoInfo.imagebase64 = "data:image/png;base64," + ImageUtils.bitmapToBase64String(localVideoThumbnail);
                            // The PNG name is the video's name with ".mp4" replaced, so clip.mp4
                            // yields clip.png under the write path.
                            String writePath = StorageUtil.getWritePath(FileUtils.getFileName(videoPath).replace(".mp4", ".png"));
                            if (ImageUtils.save(localVideoThumbnail, writePath, Bitmap.CompressFormat.PNG)) {
                                // file_path_image stays unset when the PNG could not be saved.
                                videoInfo.file_path_image = writePath;
                            }
                            try {
                                callBackJsByAndroid(sMapJsName.get("xviewRecordVideo"), WebViewJavaScriptFunction.putReturnJsData("0", JsonUtil.parseObj2Json(videoInfo), "success"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Cleared whether or not the reply succeeded, so the next
                                // recording builds a new helper.
                                videoMessageHelper = null;
                            }
                        }
                    }
                });
    }

    /**
     * 	录制语音
     * @param time
     */
    private void xViewRecordAudio(final int time) {
        //申请权限
        MPermissionUtils.requestPermissionsResult((Activity) context, 7,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Runs after microphone and storage are granted under request code 7.
                        recordAudio(time);
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(context);
                    }
                });
    }

    /**
     * 录制语音
     *
     * @param time
     */
    private void recordAudio(final int time) {
        // Timestamped AMR file, so repeated recordings do not overwrite each other.
        final String path = StorageUtil.getWritePath("audio_" + System.currentTimeMillis() + ".amr");
        final MediaRecorder recorder = new MediaRecorder();
        // Source, format, encoder and output file are set in the order MediaRecorder requires
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
        } catch (IOException e) {
            // A prepare failure replies with -1, and the recorder is never started.
            callBackJsByAndroid(sMapJsName.get("xviewRecordAudio"), putReturnJsData("-1", "", e.getMessage()));
            return;
        }
        recorder.start();
        // Stops after time seconds; 1000L keeps the product a long, so 60 gives 60000 ms. The path
        // is sent only after stop and release.
        handlerHolder.postDelayed(new Runnable() {
            @Override
            public void run() {
                recorder.stop();
                recorder.release();
                callBackJsByAndroid(sMapJsName.get("xviewRecordAudio"), putReturnJsData("0", path, "success"));
            }
        }, time * 1000L);
    }

    private void xViewGetAppCache() {
        try {
            // CleanCacheUtil's size text goes to the page as is, not wrapped by putReturnJsData;
            // an error sends the bare message.
            callBackJsByAndroid(sMapJsName.get("xviewGetAppCache"), CleanCacheUtil.getCacheSize(context.getCacheDir()));
        } catch (Exception e) {
            e.printStackTrace();
            callBackJsByAndroid(sMapJsName.get("xviewGetAppCache"), e.getMessage());
        }
    }

    private void xViewAppVersion() {
        // The app info from UpdateTask is sent unwrapped.
        callBackJsByAndroid(sMapJsName.get("xviewAppVersion"), UpdateTask.getAppInfo(context));

    }

    /**
     * Request code 6 for reading contacts; a denial shows the tips dialog.
     */
    private void xViewGetContact() {
        //申请权限

        MPermissionUtils.requestPermissionsResult((Activity) context, 6,
                new String[]{Manifest.permission.READ_CONTACTS}
                , new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        try {
                            // The contact list is turned into JSON and wrapped with code 0.
                            callBackJsByAndroid(sMapJsName.get("xviewGetAddressBook"), WebViewJavaScriptFunction.putReturnJsData("0", JsonUtil.list2Json(TaskHelper.xViewGetAddressBook(context)), "success"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure goes to xviewException, with the wrapped -1 reply as the
                            // text and the stored callback name as the label.
                            jsDataException(WebViewJavaScriptFunction.putReturnJsData("-1", "", e.getMessage()), sMapJsName.get("xviewGetAddressBook"));
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(context);
                    }
                });
    }

    @Override
    public void handlerMessage(Message message) {
        // what 3 carries the service's boolean playing flag; what 4 is answered with a listitem
        // broadcast for position 0; other codes are ignored.
        switch (message.what) {
            case 3:
                // Updates mIsPlaying before playAudio next reads it, then tells the page "play" or
                // "pause".
                mIsPlaying = (boolean) message.obj;
                if (mIsPlaying)
                    refreshMusicUI("play");
                else
                    refreshMusicUI("pause");
                break;

            case 4:
                sendBroadcastMusicAction("com.example.musicplayer.listitem", 0);
                break;
            default:
        }
    }

    private void refreshMusicUI(String state) {
        MLogUtils.d("xviewPlayAudio", state);
        // The state is not JSON, so putReturnJsData stores it as a string, as in
        // {"data":"play","code":"0",...}.
        callBackJsByAndroid(sMapJsName.get("xviewPlayAudio"), putReturnJsData("0", state, "服务播放状态"));
    }
}

/*
 * Hosts the app's main page in an AgentWeb view and runs startup around it. After write-storage
 * permission is granted, init shows the guide fragment on first run and the splash image
 * otherwise. When the first page load finishes, firstLoadingFinish shows a cached ad image or
 * opens the mAdShowStatus gate; showSplash polls until both that gate and firstLoadUrlFinish are
 * true, then enterToMain hides the splash and, if online, fetches ad settings and downloads the
 * image that a later launch will show. Push payloads from new intents are held in jpushMap and
 * sent to the page on resume.
 */
package com.ixrilia.bipaopao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPluginPlatformInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixrilia.bipaopao.common.AppConfig;
import com.ixrilia.bipaopao.common.BaseWebActivity;
import com.ixrilia.bipaopao.http.bean.AdvertisingJavaBean;
import com.ixrilia.bipaopao.http.net.HttpClient;
import com.ixrilia.bipaopao.task.permission.PermissionReq;
import com.ixrilia.bipaopao.task.sys.NetworkUtil;
import com.ixrilia.bipaopao.task.x5webview.CustomSettings;
import com.ixrilia.bipaopao.task.x5webview.WebViewJavaScriptFunction;
import com.ixrilia.bipaopao.ui.fragment.GuideFragment;
import com.ixrilia.bipaopao.ui.view.MainCommonIndicator;
import com.ixrilia.bipaopao.util.FileUtils;
import com.ixrilia.bipaopao.util.JsonUtil;
import com.ixrilia.bipaopao.util.MLogUtils;
import com.ixrilia.bipaopao.util.SharedPreferencesUtil;
import com.ixrilia.bipaopao.util.UIUtil;
import com.just.agentwebX5.AgentWeb;
import com.lishide.nohttputils.nohttp.HttpListener;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseWebActivity implements GuideFragment.FragmentListener {

    /**
     * True during the 2000 ms after a first back press at the page root; a second press within
     * that window moves the task to the back.
     */
    private boolean quit = false;
    /**
     * fragmentMgr and noteStateNotSavedMethod are cached after the first reflective lookup, so
     * later onSaveInstanceState calls invoke them directly.
     */
    private Object fragmentMgr;
    private Method noteStateNotSavedMethod;
    protected FrameLayout mWebFrameLayout;
    protected FrameLayout mFrameLayout;
    private ImageView imgSplash;
    private FragmentManager mFragmentManager;
    private GuideFragment mGuideFragment;
    private TextView ad_time_tv;
    /**
     * Gate for closing the splash. It becomes true when there is no ad, the ad fails to load, the
     * countdown ends, skip or the ad link is tapped, or the guide has not been shown yet.
     */
    private boolean mAdShowStatus = false;
    /**
     * Set when no cached ad was shown this launch, so the next ad response downloads its image
     * even if its count did not change.
     */
    private boolean isDownLoadSplash = false;
    /**
     * Countdown: each message lowers time by one, shows it and re-posts after 1 s; once time is 0
     * the gate opens and no further message is posted. With time 3 the label reads 2s, 1s and 0s
     * at 1, 2 and 3 s, and the gate opens at 4 s.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (time <= 0) {
                mAdShowStatus = true;
                if (mHandler != null && mHandler.hasMessages(0)) {
                    mHandler.removeMessages(0);
                    mHandler = null;
                }
            } else {
                time--;
                ad_time_tv.setText(time + "s");
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };
    /**
     * Seconds left on the ad countdown, set in showImageSplash.
     */
    private int time;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initViews() {
        // The container is looked up before loadUrl, which attaches the web view to it.
        mWebFrameLayout = findViewById(R.id.web_container);
        loadUrl(new MainCommonIndicator(context), new CustomSettings());
        imgSplash = findViewById(R.id.img_splash);
        ad_time_tv = findViewById(R.id.ad_time_tv);
        // The page starts loading before permission is asked; init runs only from the grant
        // callback.
        requestBasicPermission();
    }

    private void init() {
        // The same key is read again in firstLoadingFinish to pick the splash or ad path.
        boolean userGuide = SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);
        if (userGuide) {
            // Status 0 shows the splash without removing any guide fragment.
            showSplash(0);
        } else {
            showGuideFragment(null);
        }
    }


    /**
     * Builds the web view full size in web_container and exposes mFunction to page scripts under the
     * name "xview".
     */
    private void loadUrl(MainCommonIndicator mainCommonIndicator, CustomSettings mCustomSettings) {
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(mWebFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .customProgress(mainCommonIndicator)
                .setWebSettings(mCustomSettings)// 设置WebSetting
                .setReceivedTitleCallback(mCallback)
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecutityType(AgentWeb.SecurityType.strict)
                //加载网址
                .createAgentWeb()
                .ready()
                .go(getUrl());
        // The script bridge is registered only when the AgentWeb instance was built.
        if (mAgentWeb != null) {
            mFunction = new WebViewJavaScriptFunction(mAgentWeb, context, this, this);
            mAgentWeb.getJsInterfaceHolder().addJavaObject("xview", mFunction);
        }
    }

    /**
     * Push plugin helper, forwarded the lifecycle calls onStart, onStop and activity results with
     * request code 10001.
     */
    private JPluginPlatformInterface pHuaweiPushInterface;

    @Override
    public void initData() {
        pHuaweiPushInterface = new JPluginPlatformInterface(this.getApplicationContext());
    }

    @Override
    public String getUrl() {
        return AppConfig.WWW_URL;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        //  在需要的地方重定向
        super.onNewIntent(intent);
        // Replaces the stored intent so redirectTo, which reads getIntent, sees the new extras
        // rather than the launching intent.
        setIntent(intent);
        redirectTo();
    }


    /**
     * Wraps a JPUSH_MESSAGE extra as script return data (code "0", message "success") under the
     * key xviewReceiveJPush and flags it for delivery in onResume.
     */
    private void redirectTo() {
        Intent intent = getIntent();
        if (intent.hasExtra("JPUSH_MESSAGE")) {
            String jpushMessage = intent.getStringExtra("JPUSH_MESSAGE");
            jpushMap.put("xviewReceiveJPush",
                    WebViewJavaScriptFunction.putReturnJsData("0", jpushMessage, "success"));
            isHaveMessage = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The payload is sent only after the first page load finished; until then isHaveMessage
        // stays true and a later resume delivers it.
        if (isHaveMessage && firstLoadUrlFinish) {
            callBackJsByAndroid("xviewReceiveJPush", jpushMap.get("xviewReceiveJPush"));
            isHaveMessage = false;
        }
        // isSetting is set after returning from the app settings screen, so the permission is
        // asked again, once.
        if (isSetting) {
            isSetting = false;
            MLogUtils.d("onResume requestBasicPermission");
            requestBasicPermission();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. The page is told through xviewWebBack on every press,
        // and the exit logic runs only when the web view has no history to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mAgentWeb != null) {
                if (!mAgentWeb.getWebCreator().get().canGoBack()) {
                    exitByDoubleClick();
                }
                callBackJsByAndroid("xviewWebBack", "");
            }
            return true;
        }
        return false;
    }

    private void exitByDoubleClick() {
        if (!quit) {
            quit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // A daemon timer, so a pending reset never keeps the process alive; after 2000 ms the
            // window closes and quit is false again.
            Timer timer = new Timer(true);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    quit = false;
                }
            };
            timer.schedule(task, 2000);
        } else {
            quit = false;
            // The task goes to the background rather than the activity finishing.
            moveTaskToBack(true);
        }
    }

    /**
     * 展示引导页
     */
    private void showGuideFragment(Bundle bundle) {
        // The splash image is hidden so the guide fragment in the container is what the user sees.
        imgSplash.setVisibility(View.GONE);
        mFragmentManager = getSupportFragmentManager();
        mFrameLayout = findViewById(R.id.container);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.add(R.id.container, mGuideFragment = GuideFragment.getInstance(bundle), GuideFragment.class.getName());
        ft.commit();
    }

    /**
     * 移除引导页
     */
    public void removeFragment() {
        // Removal depends on showGuideFragment having set mFragmentManager and mGuideFragment
        // first; showSplash with status 1 calls it.
        mGuideFragment.onDetach();
        mFragmentManager.beginTransaction().remove(mGuideFragment).commit();
    }


    @Override
    protected void firstLoadingFinish(boolean isLoadingFinish) {
        // Three cases once the first load succeeds: guide seen and splash_show true shows the
        // cached image; guide seen and splash_show false opens the gate through showAd(""); guide
        // not seen opens the gate at once, so the splash closes as soon as showSplash runs after
        // the guide.
        if (isLoadingFinish) {
            boolean isShowGuide = SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);
            if (isShowGuide) {
                boolean isShowAd = SharedPreferencesUtil.getBoolean("splash_show", false);
                if (isShowAd) {
                    // Same directory that saveImage writes the downloaded ad into.
                    showImage(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/image/splash");
                } else {
                    showAd("");
                }
            } else {
                mAdShowStatus = true;
            }
            setThemeToWhite();
        }
    }


    /**
     * Relies on the window's view tree being a FrameLayout decor holding a LinearLayout whose
     * second child is the content FrameLayout; the casts fail if the tree differs.
     */
    private void setThemeToWhite() {
        //将内容根视图背景设为白色
        View decorView = getWindow().getDecorView();
        if (decorView instanceof FrameLayout) {
            FrameLayout fl = (FrameLayout) decorView;
            LinearLayout ll = (LinearLayout) fl.getChildAt(0);
            FrameLayout content = (FrameLayout) ll.getChildAt(1);
            View child = content.getChildAt(0);
            child.setBackgroundResource(R.color.white);
        }
    }

    @Override
    public void showSplash(int status) {
        imgSplash.setVisibility(View.VISIBLE);
        if (status == 1) {
            // With no subscribeOn, removeFragment runs on the thread that calls subscribe; only
            // the result moves, and it ends on the main thread because the last observeOn wins.
            Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(@NonNull SingleEmitter<Boolean> e) throws Exception {
                    MLogUtils.i(TAG, "subscribe...");
                    removeFragment();
                    e.onSuccess(true);
                }
            })
                    .observeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Boolean>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            MLogUtils.i("onSubscribe...");
                        }

                        @Override
                        public void onSuccess(@NonNull Boolean aBoolean) {
                            MLogUtils.i("onSuccess...");
                            mFrameLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            MLogUtils.i("onError...");
                        }
                    });
        }
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (firstLoadUrlFinish && mAdShowStatus) {
                    enterToMain();
                    // Removing the callback here is belt and braces; the runnable simply stops
                    // re-posting itself once it enters main.
                    handler.removeCallbacks(this);
                } else {
                    // 如果页面还没有加载完成,需要循环查看加载进度
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * 获得广告  请求网络
     */
    private void getAdvertising() {
        // No request is made when the splash_url string resource is empty.
        String advertisingUrl = UIUtil.getString(R.string.splash_url);
        if (!TextUtils.isEmpty(advertisingUrl)) {
            final int splashCode = SharedPreferencesUtil.getInt("splash_code", 0);
            Map<String, Object> splashMap = new HashMap<>();
            // The stored ad count is sent, so the server can compare it with its current ad;
            // downSaveAdvertising uses the same value to spot a new image.
            splashMap.put("count", splashCode);
            HttpClient.newInstance().get(context, 0, advertisingUrl, splashMap, new HttpListener<String>() {
                @Override
                protected void onSucceed(int what, String result) {
                    // A failed request is ignored, leaving earlier stored ad settings in place.
                    downSaveAdvertising(result, splashCode);
                }

                @Override
                protected void onFailed(int what, String message) {
                }
            }, false, false, String.class);

        }
    }

    /**
     * 下载保存图片至本地
     */
    private void downSaveAdvertising(String result, int splashCode) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Only the "data" object is read; a response without it leaves stored settings
                // unchanged.
                if (!TextUtils.isEmpty(jsonObject.optString("data"))) {
                    AdvertisingJavaBean advertisingJavaBean = JsonUtil.json2Bean(jsonObject.optString("data"), AdvertisingJavaBean.class);
                    SharedPreferencesUtil.saveBoolean("splash_show", advertisingJavaBean.isShow);
                    SharedPreferencesUtil.saveInt("splash_time", advertisingJavaBean.time);
                    SharedPreferencesUtil.saveInt("splash_code", advertisingJavaBean.count);
                    SharedPreferencesUtil.saveString("splash_link", advertisingJavaBean.link);
                    // The image is fetched when the returned count differs from the one sent, or
                    // when no cached ad was shown this launch. For example, sent 4 and got 5
                    // downloads; sent 4 and got 4 downloads only if isDownLoadSplash is true.
                    if (advertisingJavaBean.count != splashCode) {
                        saveImage(advertisingJavaBean.pic);
                    } else if (isDownLoadSplash) {
                        saveImage(advertisingJavaBean.pic);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveImage(String path) {
        // The name keeps its leading slash: a path ending in /b.png gives /b.png.
        final String fileName = path.substring(path.lastIndexOf("/", path.length()));
        Flowable.just(path)
                .subscribeOn(Schedulers.io())
                .map(url -> Glide.with(context).load(url).downloadOnly(720, 1280).get())
                .observeOn(Schedulers.io())
                .subscribe(file -> {
                    // Downloads of 100 bytes or less are treated as failed and the old image is
                    // kept.
                    if (file.length() > 100) {
                        String splashFilePath = Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/image/splash";
                        if (FileUtils.createOrExistsDir(splashFilePath)) {
                            // The directory is emptied before the copy, which keeps a single file
                            // there for showImage to pick up as its first entry.
                            if (FileUtils.deleteFilesInDir(splashFilePath)) {
                                FileUtils.copyFile(file.getPath(), splashFilePath + "/" + fileName);
                            }
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * 展示广告
     */
    private void showImage(String path) {
        // A missing directory, an empty one or a first entry that is not a file all fall back to
        // showAd(""), which opens the gate.
        List<File> files = FileUtils.listFilesInDir(path);
        if (files != null && (files.size() > 0)) {
            File splashFile = files.get(0);
            if (FileUtils.isFile(splashFile)) {
                showAd(splashFile.getAbsolutePath());
            } else {
                showAd("");
            }
        } else {
            showAd("");
        }
    }

    private void enterToMain() {
        MLogUtils.i("onSuccess...firstLoadUrlFinish");
        // Hides the whole splash layout, including the image and countdown label.
        findViewById(R.id.layout_splash).setVisibility(View.GONE);
        // Ads are fetched only while connected; the result affects the next launch, not this one.
        if (NetworkUtil.getNetworkConnectionStatus(context)) {  //  连接网络  再请求广告
            getAdvertising();
        }

    }

    /**
     * An empty path means no ad: the splash may close and the next response downloads the image.
     * On load failure the file is deleted so later launches do not retry it, and the splash may
     * close. Returning false keeps Glide's default handling.
     */
    private void showAd(String advertUrl) {
        if (TextUtils.isEmpty(advertUrl)) {
            mAdShowStatus = true;
            isDownLoadSplash = true;
        } else {
            // Only a null check on the view goes through the weak reference; the strong imgSplash
            // field still holds the view.
            WeakReference<ImageView> imageViewRef = new WeakReference<>(imgSplash);
            ImageView weakIv = imageViewRef.get();
            if (weakIv != null) {
                Glide.with(context)
                        .load(advertUrl)
                        .dontAnimate()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                                // advertUrl is a local file path here, coming from showImage.
                                FileUtils.deleteFile(advertUrl);
                                mAdShowStatus = true;
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                                showImageSplash();
                                return false;
                            }

                            private void showImageSplash() {
                                // Runs once the image is on screen: it makes the countdown label
                                // act as a skip button, makes the image open the stored ad link,
                                // and starts the countdown.
                                ad_time_tv.setVisibility(View.VISIBLE);
                                ad_time_tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAdShowStatus = true;
                                    }
                                });
                                imgSplash.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String urlPath = SharedPreferencesUtil.getString("splash_link", "");
                                        // The link must start with "http"; otherwise it is removed
                                        // from preferences, so later taps read an empty string and
                                        // do nothing.
                                        if (!TextUtils.isEmpty(urlPath) && urlPath.startsWith("http")) {
                                            // The gate opens before the link page starts, so the
                                            // splash has closed by the time the user comes back.
                                            mAdShowStatus = true;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("url_key", urlPath);
                                            bundle.putInt("type_key", 0);
                                            CommonActivity.startActivity((Activity) context, bundle);
                                        } else {
                                            SharedPreferencesUtil.removeValue("splash_link");
                                        }
                                    }
                                });
                                // The stored time defaults to 3 and is raised to at least 3; a
                                // stored 1 becomes 3, a stored 5 stays 5.
                                time = SharedPreferencesUtil.getInt("splash_time", 3);
                                if (time < 3) {
                                    time = 3;
                                }
                                ad_time_tv.setText(time + "s");
                                mHandler.sendEmptyMessageDelayed(0, 1000);
                            }
                        }).into(weakIv);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go to PermissionReq first, which calls the onGranted or onDenied callback set in
        // requestBasicPermission.
        PermissionReq.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Request code used to start the app details settings screen; onActivityResult matches it to
     * ask again on return.
     */
    private final int BASIC_PERMISSION_REQUEST_CODE = 110;
    private final String[] BASIC_PERMISSIONS = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private void requestBasicPermission() {
        PermissionReq.with(this)
                .permissions(BASIC_PERMISSIONS)
                .result(new PermissionReq.Result() {
                    @Override
                    public void onGranted() {
                        MainActivity.this.init();
                    }

                    @Override
                    public void onDenied() {
                        MainActivity.this.onBasicPermissionFailed();
                    }
                })
                .request();
    }

    /**
     * Explains the denial, then shows a dialog that cannot be dismissed by touching outside.
     * Confirm opens this app's settings page for a result; cancel or back finishes the activity.
     */
    public void onBasicPermissionFailed() {
        Toast.makeText(this, "请允许手机读写和存储权限才能使用此应用^_^", Toast.LENGTH_SHORT).show();
        final Dialog dialog = new AlertDialog.Builder(this, R.style.buttonDialog)
                .setMessage("您需要在设置里打开手机读写权限。")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, BASIC_PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(keyListener);
        dialog.show();
    }

    /**
     * Finishes the activity on the first back press in the permission dialog; key repeats are
     * passed on to the dialog.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                finish();
                return true;
            }
            return false;
        }
    };


    /**
     * Set by onActivityResult and cleared by onResume, so permission is asked again exactly once
     * per return from settings.
     */
    private boolean isSetting = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BASIC_PERMISSION_REQUEST_CODE == requestCode) {
            isSetting = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Code 10001 results belong to the push plugin and are forwarded to it.
        if (requestCode == 10001) {
            pHuaweiPushInterface.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        pHuaweiPushInterface.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        pHuaweiPushInterface.onStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super has saved state, so the fragment manager is marked as not saved and
        // later fragment transactions are still allowed.
        invokeFragmentManagerNoteStateNotSaved();
    }

    private void invokeFragmentManagerNoteStateNotSaved() {
        /**
         * 为避免当前Activity已被销毁（平台管理），调用onSaveInstanceState导致activity重启
         *
         * 仅在Activity运行时调用有效
         *
         * FragmentManager 在 3.0 的时候被添加到Activity中来
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below API 11 the platform has no fragment manager to reach.
            return;
        }

        try {
            // Fast path once the handles have been found and cached.
            if (noteStateNotSavedMethod != null && fragmentMgr != null) {
                noteStateNotSavedMethod.invoke(fragmentMgr);
                return;
            }

            // Walks up from the runtime class to the first superclass named Activity or
            // FragmentActivity, whichever comes first; if neither is found, getSuperclass
            // eventually returns null and the catch below ends the call.
            Class cls = getClass();
            do {
                cls = cls.getSuperclass();
            } while (!(activityClassName[0].equals(cls.getSimpleName()) || activityClassName[1].equals(cls.getSimpleName())));

            // The fragment controller is read from the mFragments field declared on that
            // superclass.
            Field fragmentMgrField = prepareField(cls, "mFragments");
            if (fragmentMgrField != null) {
                fragmentMgr = fragmentMgrField.get(this);
                noteStateNotSavedMethod = getDeclaredMethod(fragmentMgr, "noteStateNotSaved");
                if (noteStateNotSavedMethod != null) {
                    noteStateNotSavedMethod.invoke(fragmentMgr);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Simple class names at which the superclass walk stops.
     */
    private String[] activityClassName = {"Activity", "FragmentActivity"};

    /**
     * Looks only at fields declared on c itself and makes the match accessible; a null class or a
     * missing field raises NoSuchFieldException.
     */
    private Field prepareField(Class<?> c, String fieldName) throws NoSuchFieldException {
        if (c == null) {
            throw new NoSuchFieldException();
        }

        try {
            Field field = c.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } finally {
            c = c.getSuperclass();
        }
    }

    /**
     * Searches declared methods, including private ones, from obj's class up through its
     * superclasses, stopping before Object; returns the first match or null.
     */
    private Method getDeclaredMethod(Object obj, String name, Class<?>... parameterTypes) {
        Class<?> clazz = obj.getClass();
        while (clazz != Object.class) {
            try {
                return clazz.getDeclaredMethod(name, parameterTypes);
            } catch (Exception e) {
                //这里甚么都不能抛出去。
                //如果这里的异常打印或者往外抛，则就不会执行clazz = clazz.getSuperclass(),最后就不会进入到父类中了
            }

            clazz = clazz.getSuperclass();
        }

        return null;
    }
}

/*
 * Base for activities that show one web page with the native bridge. onCreate calls
 * setContentView, initViews and initData in that order. The web clients declared here are handed
 * to AgentWeb by the subclass. They report the first finished page once, through
 * firstLoadingFinish, and they send file choosing through mFunction. The chosen file comes back in
 * onActivityResult and reaches the page through the saved ValueCallback. Native code calls into
 * the page with callBackJsByAndroid.
 */
package com.ixrilia.bipaopao.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrilia.bipaopao.task.TaskHelper;
import com.ixrilia.bipaopao.task.x5webview.AndroidInterface;
import com.ixrilia.bipaopao.task.x5webview.WebViewJavaScriptFunction;
import com.ixrilia.bipaopao.util.MLogUtils;
import com.just.agentwebX5.AgentWeb;
import com.xiaheng.sdk.api.XviewCallBackApi;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A page in the web view with the bridge: subclasses lay out the activity, build mAgentWeb and
 * mFunction in initViews, and give the url.
 */
public abstract class BaseWebActivity extends FragmentActivity implements AndroidInterface, XviewCallBackApi.CallBackJSData {
    /**
     * Named after the concrete subclass, so log lines show which page wrote them.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context context;
    protected AgentWeb mAgentWeb;
    protected WebViewJavaScriptFunction mFunction;
    /** Set once the first page has finished loading. */
    protected boolean firstLoadUrlFinish = false;
    /** A push payload waits in jpushMap. */
    protected boolean isHaveMessage = false;
    protected Map<String, String> jpushMap = new HashMap<>();
    /**
     * Held from onShowFileChooser until the matching onActivityResult, then cleared so the web
     * view is answered only once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    protected AgentWeb.ReceivedTitleCallback mCallback = (view, title) -> MLogUtils.d(TAG, "title " + title);

    protected WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Kept for onActivityResult to answer; returning true tells the web view that the app
            // will call it.
            mFilePathCallback = filePathCallback;
            mFunction.chooserFile(TextUtils.join(",", fileChooserParams.getAcceptTypes()));
            return true;
        }
    };

    protected WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished fires for every page and redirect; the flag makes firstLoadingFinish
            // run only for the first one.
            if (!firstLoadUrlFinish) {
                firstLoadUrlFinish = true;
                firstLoadingFinish(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The order matters: initViews builds the web view inside the layout made here.
        setContentView();
        initViews();
        initData();
    }

    public abstract void setContentView();

    public abstract void initViews();

    public abstract void initData();

    public abstract String getUrl();

    /**
     * A hook for subclasses that does nothing here; it is called with true once the first page has
     * loaded.
     */
    protected void firstLoadingFinish(boolean isLoadingFinish) {
    }

    /** Runs the page function jsName('jsData') on the main thread, whatever thread calls. */
    @Override
    public void callBackJsByAndroid(final String jsName, final String jsData) {
        // jsData goes between single quotes exactly as given, so name "cb" and data "{}" run
        // cb('{}'). The script's return value is not needed, hence the null callback.
        runOnUiThread(() -> mAgentWeb.getWebCreator().get().evaluateJavascript(jsName + "('" + jsData + "')", null));
    }

    @Override
    public void callbackThirdLogin(JSONObject data, String js_name_type, Map<String, String> map, String jsName, String message) {
        // Passes the login result straight to the bridge object.
        mFunction.callbackThirdLogin(data, js_name_type, map, jsName, message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser's answer goes to the page first. The same result then still reaches
        // mFunction below.
        if (requestCode == TaskHelper.FILE_CHOOSER_REQUEST_CODE && mFilePathCallback != null) {
            // No file (cancelled) is null, which the page's file input also needs to hear.
            mFilePathCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            mFilePathCallback = null;
        }
        // Every result, whatever its request code, is handed to mFunction as well.
        mFunction.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The bridge object is released before the activity's own teardown.
        mFunction.onDestroy();
        super.onDestroy();
    }
}

/*
 * Shows a web page in its own activity, at the address the starting bundle carries. The base
 * class's onCreate calls setContentView before initViews, so the bare FrameLayout exists by the
 * time AgentWeb attaches the web view to it. The load starts at the end of the builder chain, and
 * the bridge object is built and registered after it.
 */
package com.ixrilia.bipaopao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.ixrilia.bipaopao.common.BaseWebActivity;
import com.ixrilia.bipaopao.task.x5webview.CustomSettings;
import com.ixrilia.bipaopao.task.x5webview.WebViewJavaScriptFunction;
import com.ixrilia.bipaopao.ui.view.MainCommonIndicator;
import com.just.agentwebX5.AgentWeb;

/** A second web page, at the bundle's "url_key", with the same bridge "xview". */
public class CommonActivity extends BaseWebActivity {
    /**
     * Made in setContentView and used as the web view's parent in initViews; it is null before
     * then.
     */
    private FrameLayout mWebFrameLayout;

    /**
     * The bundle should hold "url_key"; without it getUrl returns null.
     */
    public static void startActivity(Activity activity, Bundle bundle) {
        activity.startActivity(new Intent(activity, CommonActivity.class).putExtras(bundle));
    }

    @Override
    public void setContentView() {
        setContentView(mWebFrameLayout = new FrameLayout(this));
    }

    @Override
    public void initViews() {
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(mWebFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .customProgress(new MainCommonIndicator(context))
                .setWebSettings(new CustomSettings())
                .setReceivedTitleCallback(mCallback)
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecutityType(AgentWeb.SecurityType.strict)
                .createAgentWeb()
                .ready()
                .go(getUrl());
        // The base class calls mFunction for file choosing, activity results and onDestroy without
        // checking it, so it must be set here.
        mFunction = new WebViewJavaScriptFunction(mAgentWeb, context, this, this);
        mAgentWeb.getJsInterfaceHolder().addJavaObject("xview", mFunction);
    }

    /**
     * Left empty because the page already starts loading in initViews.
     */
    @Override
    public void initData() {
    }

    @Override
    public String getUrl() {
        return getIntent().getStringExtra("url_key");
    }
}

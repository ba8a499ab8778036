/*
 * Turns on JavaScript and DOM storage for the web view that the agent library builds, through its
 * settings hook.
 */
package com.ixrilia.bipaopao.task.x5webview;

import android.webkit.WebView;

import com.just.agentwebX5.AgentWeb;

/** The web app needs scripts and DOM storage. */
public class CustomSettings implements AgentWeb.AgentWebSettings {

    @Override
    public void toSetting(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }
}

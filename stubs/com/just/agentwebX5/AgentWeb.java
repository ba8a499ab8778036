/*
 * Stand-in for the AgentWeb X5 library, which no registry serves: a small working replacement over
 * the platform WebView, with only the members this app calls.
 */
package com.just.agentwebX5;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class AgentWeb {

    /** The platform already exposes only @JavascriptInterface methods, which is what strict asks. */
    public enum SecurityType { strict }

    public interface AgentWebSettings { void toSetting(WebView webView); }

    public interface ReceivedTitleCallback { void onReceivedTitle(WebView view, String title); }

    public interface JsInterfaceHolder { void addJavaObject(String name, Object object); }

    public interface WebCreator { WebView get(); }

    private final WebView mWebView;

    /**
     * Every builder part is used here without a null check, so each setter must be called before
     * createAgentWeb; AgentWeb itself lets such parts go unset.
     */
    private AgentWeb(final Builder builder) {
        mWebView = new WebView(builder.activity);
        builder.parent.addView(mWebView, builder.layoutParams);
        builder.parent.addView(builder.indicator, new ViewGroup.LayoutParams(-1, -2));
        builder.settings.toSetting(mWebView);
        mWebView.setWebViewClient(builder.webViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                builder.indicator.setProgress(newProgress);
                builder.indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                builder.chromeClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                builder.titleCallback.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return builder.chromeClient.onShowFileChooser(view, callback, params);
            }
        });
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        mWebView.loadUrl(url);
        return this;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return (name, object) -> mWebView.addJavascriptInterface(object, name);
    }

    public WebCreator getWebCreator() {
        return () -> mWebView;
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private ProgressBar indicator;
        private AgentWebSettings settings;
        private ReceivedTitleCallback titleCallback;
        private WebChromeClient chromeClient;
        private WebViewClient webViewClient;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder customProgress(ProgressBar indicator) {
            this.indicator = indicator;
            return this;
        }

        public Builder setWebSettings(AgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setReceivedTitleCallback(ReceivedTitleCallback titleCallback) {
            this.titleCallback = titleCallback;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient chromeClient) {
            this.chromeClient = chromeClient;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        /**
         * The security type is ignored in this stub, while AgentWeb stores it to govern how Java
         * objects are exposed to pages.
         */
        public Builder setSecutityType(SecurityType securityType) {
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}

package com.ixrilia.bipaopao;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrilia.bipaopao.common.AppConfig;
import com.ixrilia.bipaopao.task.x5webview.WebViewJavaScriptFunction;
import com.ixrilia.bipaopao.util.FileUtils;
import com.ixrilia.bipaopao.util.SharedPreferencesUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity started from the manifest's launcher intent, its web view, and the page server on 127.0.0.1:18080. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected WebViewJavaScriptFunction xview;
    /** Path to answer body; a path not here answers 404. */
    protected final Map<String, byte[]> pages = new HashMap<>();
    /** Each request as "uri body". */
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    protected MainActivity launch(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The web view is taken as the first child of web_container, so the activity must have
        // added it there during setup.
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0);
        // This is the same object that page scripts call, so tests drive the bridge methods on it
        // directly.
        xview = (WebViewJavaScriptFunction) shadowOf(webView).getJavascriptInterface("xview");
        return activity;
    }

    /** Launches as on later starts (guide already shown) and finishes the first page load. */
    protected MainActivity started(String... permissions) {
        // Set before launch so the activity reads it during setup.
        SharedPreferencesUtil.saveBoolean("is_usre_guide_showed", true);
        launch(permissions);
        pageFinished();
        return activity;
    }

    protected void pageFinished() {
        // The test runner loads no page, so the client's onPageFinished is called by hand with the
        // configured URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppConfig.WWW_URL);
    }

    protected String script() {
        // Bridge answers reach the page through evaluateJavascript, so the last script evaluated
        // is the latest answer.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, each round waiting 10 ms of wall time and 10 ms of main-looper
        // time, giving background work about 10 seconds. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.call());
    }

    protected void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            FileUtils.copy(exchange.getRequestBody(), body);
            // ISO-8859-1 maps each byte to one char, so binary uploads survive as text for
            // contains checks.
            requests.add(exchange.getRequestURI() + " " + body.toString("ISO-8859-1"));
            byte[] page = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which covers the 404 case.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
            if (page != null) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }
}

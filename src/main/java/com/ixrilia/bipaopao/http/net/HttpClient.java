/*
 * A small HTTP client on HttpURLConnection with RxJava threading. get, downloadSingleFile and
 * uploadFile each wrap their blocking work in a Callable. request runs that work on the io
 * scheduler and hands the string result or the error to the listener, under the caller's what.
 * open applies the one time-out to both connecting and reading, and read collects a response body
 * as UTF-8 text.
 */
package com.ixrilia.bipaopao.http.net;

import android.content.Context;
import android.net.Uri;

import com.ixrilia.bipaopao.task.storage.StorageUtil;
import com.ixrilia.bipaopao.util.FileUtils;
import com.lishide.nohttputils.nohttp.HttpListener;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Requests run on an io thread and answer on the main thread. The flags after the listener belong
 * to the old client's progress dialog; this client shows none.
 */
public class HttpClient {
    /**
     * Milliseconds, 20 seconds by default. open reads it only when the work runs on the io thread,
     * so set it before calling a request method.
     */
    private int timeOut = 20000;

    /**
     * A fresh client each time, so a time-out set on one client does not carry over to another.
     */
    public static HttpClient newInstance() {
        return new HttpClient();
    }

    /** Connect and read time-out in ms. */
    public HttpClient timeOut(long timeOut) {
        // Returns this for chaining, as in newInstance().timeOut(5000).get(...).
        this.timeOut = (int) timeOut;
        return this;
    }

    /** GET with the map as the query; the body goes to onSucceed. */
    public void get(Context context, int what, String url, Map<String, Object> params, HttpListener<String> listener,
                    boolean showLoading, boolean cancelable, Class<String> clazz) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        // The URL is built now on the caller's thread; opening and reading wait for the io thread.
        request(what, listener, () -> read(open(builder.build().toString())));
    }

    /** Downloads into the app's folder, under fileName or else the url's file name; the path goes to onSucceed and onFinished. */
    public void downloadSingleFile(Context context, String url, String fileName, boolean isRange, boolean isDeleteOld,
                                   boolean showLoading, HttpListener<String> listener) {
        request(0, listener, () -> {
            // A null fileName falls back to a name taken from the url's path, which leaves out any
            // query.
            String path = StorageUtil.getWritePath(fileName != null ? fileName : FileUtils.getFileName(Uri.parse(url).getPath()));
            // FileOutputStream replaces any file already at the path. The stream is closed even
            // when the copy fails, and the failure then reaches the listener as an error.
            try (OutputStream out = new FileOutputStream(path)) {
                FileUtils.copy(open(url).getInputStream(), out);
            }
            return path;
        });
    }

    /** Multipart POST: File values as file parts, the others as fields. */
    public void uploadFile(Context context, int what, String url, Map<String, Object> params, Class<String> clazz,
                           HttpListener<String> listener) {
        request(what, listener, () -> {
            // The boundary only has to differ from the body's bytes; the nano time varies it from
            // one request to the next.
            String boundary = "----" + System.nanoTime();
            HttpURLConnection connection = open(url);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // Each part opens with --boundary and a Content-Disposition naming the field.
                    // File parts add the file name and a binary content type.
                    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"";
                    if (param.getValue() instanceof File) {
                        File file = (File) param.getValue();
                        out.write((head + "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                        FileUtils.copy(new FileInputStream(file), out);
                    } else {
                        // Non-file values are written as text through string concatenation, so a
                        // null value goes out as "null".
                        out.write((head + "\r\n\r\n" + param.getValue()).getBytes("UTF-8"));
                    }
                    // A CRLF ends each part's content before the next boundary starts.
                    out.write("\r\n".getBytes("UTF-8"));
                }
                // The closing boundary, with its two trailing dashes, ends the body; it is written
                // even when params is empty.
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            // The response is read only after the whole body has been written and its stream
            // closed.
            return read(connection);
        });
    }

    private HttpURLConnection open(String url) throws IOException {
        // Only http and https urls give an HttpURLConnection; other schemes fail the cast, and
        // that error goes to the listener.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeOut);
        connection.setReadTimeout(timeOut);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // The whole body is held in memory before decoding, so a multi-byte character is never
        // split.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copy(connection.getInputStream(), out);
        return out.toString("UTF-8");
    }

    private static void request(int what, HttpListener<String> listener, Callable<String> call) {
        // fromCallable runs the work on subscription, and an exception or a null result takes the
        // error branch. On success, onResponse gets the result with a null error; on failure, it
        // gets a null result and the Throwable. Either way it runs on the main thread.
        Single.fromCallable(call)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> listener.onResponse(what, result, null), error -> listener.onResponse(what, null, error));
    }
}

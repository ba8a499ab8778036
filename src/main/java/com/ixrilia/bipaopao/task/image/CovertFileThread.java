/*
 * Reads files on its own thread and encodes each one as a base64 data URL. The entries are
 * collected in order into one JSON array, which the callback receives once. A file that cannot be
 * read stops the loop, and the callback still gets the entries made before it.
 */
package com.ixrilia.bipaopao.task.image;

import android.util.Base64;

import com.ixrilia.bipaopao.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/** Hands on a JSON array with each file's path ("file_path") and its data ("imagebase64"). */
public class CovertFileThread extends Thread {
    private final JsChannelCallback mCallback;
    private final String[] mPaths;

    public interface JsChannelCallback {
        void call(JSONArray value);
    }

    public CovertFileThread(JsChannelCallback callback, String[] paths) {
        mCallback = callback;
        mPaths = paths;
    }

    @Override
    public void run() {
        JSONArray array = new JSONArray();
        try {
            for (String path : mPaths) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each file is held in memory in full, and its base64 text is about a third larger
                // again.
                FileUtils.copy(new FileInputStream(path), out);
                array.put(new JSONObject()
                        .put("file_path", path)
                        .put("imagebase64", "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called on this worker thread, not the main thread, so a callback that touches views must
        // post back to the main thread itself.
        mCallback.call(array);
    }
}

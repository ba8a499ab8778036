/*
 * Converts images to and from files and base64 text. It writes decoded base64 to a new PNG file in
 * app storage, takes a video's first frame, encodes a bitmap as PNG base64, and saves a bitmap to
 * a given path.
 */
package com.ixrilia.bipaopao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import com.ixrilia.bipaopao.task.storage.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /** Writes base64 image data, with or without its "data:...;base64," head, to a file and returns its path. */
    public static String base64ToFile(Context context, String base64) throws IOException {
        // The current time in milliseconds names the file, so two calls in the same millisecond
        // write to the same path.
        String path = StorageUtil.getWritePath("image_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(path)) {
            // With no comma, indexOf gives -1 and the whole string is decoded.
            // "data:image/png;base64,AAEC" decodes AAEC to 3 bytes.
            out.write(Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT));
        }
        return path;
    }

    /** The video's first frame, or null. */
    public static Bitmap getLocalVideoThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally, so the retriever's native resources are freed on success
                // and on failure alike.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** PNG data as base64. */
    public static String bitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the text on one line, with no line breaks inside it.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean save(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        try (OutputStream out = new FileOutputStream(filePath)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

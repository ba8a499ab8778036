/*
 * Sits between the caller and the gallery or camera. openCameraPhotos and openCameraPhoto start
 * this activity for a result, and onCreate launches the gallery or the camera. onActivityResult
 * copies what comes back into files from StorageUtil, then finishes with the list of paths. Only
 * the presence of the "max" extra decides gallery versus camera. The two starter methods use only
 * the activity passed in, not this instance.
 */
package com.ixrilia.bipaopao.task.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ixrilia.bipaopao.task.storage.StorageUtil;
import com.ixrilia.bipaopao.util.FileUtils;
import com.ixrilia.bipaopao.util.ImageUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Picks images from the gallery (up to "max") or takes one photo, copies them into files and
 * answers its caller's request 111 with their paths in the string list extra "result".
 */
public class ImageUploadTask extends Activity {
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CAMERA = 2;

    /**
     * max caps the images kept when several are chosen; a single pick is kept even when max is 0.
     */
    public void openCameraPhotos(Activity activity, int max) {
        activity.startActivityForResult(new Intent(activity, ImageUploadTask.class).putExtra("max", max), 111);
    }

    /**
     * Without "max", the activity goes to the camera, and needCrop is passed on as text.
     */
    public void openCameraPhoto(Activity activity, boolean needCrop) {
        activity.startActivityForResult(new Intent(activity, ImageUploadTask.class).putExtra("needCrop", needCrop), 111);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting on its chooser or camera, so launching again
        // would open a second one.
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().hasExtra("max")) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_PICK);
        } else {
            // "crop" asks the camera app to let the user crop, where it can.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra("crop", String.valueOf(getIntent().getBooleanExtra("needCrop", false))), REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        try {
            // With no output uri given, the camera returns a small bitmap in the "data" extra. It
            // is saved as a JPEG under a time-stamped name.
            if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
                String path = StorageUtil.getWritePath("photo_" + System.currentTimeMillis() + ".jpg");
                if (ImageUtils.save((Bitmap) data.getParcelableExtra("data"), path, Bitmap.CompressFormat.JPEG)) {
                    paths.add(path);
                }
            } else if (resultCode == RESULT_OK) {
                ClipData clipData = data.getClipData();
                // A single pick comes back in getData with no ClipData, so count is 1. Several
                // picks come in ClipData, capped by max: 5 chosen with max 3 keeps the first 3.
                int count = clipData == null ? 1 : Math.min(clipData.getItemCount(), getIntent().getIntExtra("max", 1));
                for (int i = 0; i < count; i++) {
                    Uri uri = clipData == null ? data.getData() : clipData.getItemAt(i).getUri();
                    // The index keeps names apart when several files share one millisecond, as
                    // with image_1000_0.jpg and image_1000_1.jpg.
                    String path = StorageUtil.getWritePath("image_" + System.currentTimeMillis() + "_" + i + ".jpg");
                    try (OutputStream out = new FileOutputStream(path)) {
                        FileUtils.copy(getContentResolver().openInputStream(uri), out);
                    }
                    paths.add(path);
                }
            }
        } catch (IOException e) {
            // A failed copy ends the loop, and files copied before it are still returned.
            e.printStackTrace();
        }
        // An empty list, from cancelling or from any failure, answers RESULT_CANCELED. The
        // "result" extra is present either way.
        setResult(paths.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
        finish();
    }
}

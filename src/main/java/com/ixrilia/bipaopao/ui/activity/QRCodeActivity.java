/*
 * Starts the system camera once and reads the small preview bitmap the camera returns in its
 * answer. ZXing then decodes a QR code from the bitmap's pixels. A found code becomes this
 * activity's result under qr_result. A cancelled shot or an unreadable code leaves no result set,
 * and the activity finishes in every case.
 */
package com.ixrilia.bipaopao.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrilia.bipaopao.util.ToastUtil;

/** Takes a picture with the system camera and answers the text of the QR code in it under qr_result. */
public class QRCodeActivity extends Activity {
    public static final String qr_result = "qr_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a restore after rotation does not open a second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = resultCode == RESULT_OK ? (Bitmap) data.getParcelableExtra("data") : null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Holds one ARGB int per pixel, row by row, which RGBLuminanceSource turns into grey
            // levels.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
                setResult(RESULT_OK, new Intent().putExtra(qr_result, text));
            } catch (ReaderException e) {
                ToastUtil.show("未识别到二维码");
            }
        }
        finish();
    }
}

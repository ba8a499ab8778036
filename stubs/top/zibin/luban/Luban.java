/*
 * Stand-in for the Luban image compressor, which no registry serves: each image is scaled down to
 * at most 1280 pixels on its longer side and written as a JPEG into the external cache folder "luban".
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Luban {
    private final File mFolder;
    private List<String> mPaths;

    private Luban(Context context) {
        mFolder = new File(context.getExternalCacheDir(), "luban");
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(List<String> paths) {
        mPaths = paths;
        return this;
    }

    public List<File> get() throws IOException {
        mFolder.mkdirs();
        List<File> files = new ArrayList<>();
        for (String path : mPaths) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            // Halving goes on while the longer side is over 1280, so 3000 pixels ends at 750
            // (1500, then 750); Luban's own sizing keeps a 1500-pixel image whole.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
            File file = new File(mFolder, System.nanoTime() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            }
            files.add(file);
        }
        return files;
    }
}

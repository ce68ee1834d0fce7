package com.eltetix.ourstream.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps a copy of a shown news picture among the app's pictures, so that a viewer can open it.
 */
public class Save {

    /**
     * Writes the bitmap as a PNG file under the given name and returns its Uri, or null when the
     * file can't be written.
     */
    public Uri SaveImage(Context context, Bitmap bitmap, String name) {
        // A file of the same name is overwritten, so pictures that share a name replace one
        // another.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }
}

/*
 * Decodes the source into memory, shrinks both sides by one factor and writes the result as JPEG
 * at quality 85; every failure ends as false rather than an exception.
 */
package hu.selnobex.patrolapp.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Writes a JPEG copy of an image scaled to fit width x height, keeping its aspect ratio.
 */
public class ImageResizer {
    public static boolean resize(String src, String dst, int width, int height) {
        try {
            Bitmap original = BitmapFactory.decodeFile(src);
            if (original == null) return false;
            // Capped at 1 so small images are never enlarged; a 4000x3000 photo into 1024x1024
            // gets min(0.256, 0.341) = 0.256, hence 1024x768.
            float scale = Math.min(1f, Math.min((float) width / original.getWidth(), (float) height / original.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(original,
                    Math.max(1, Math.round(original.getWidth() * scale)),
                    Math.max(1, Math.round(original.getHeight() * scale)), true);
            FileOutputStream out = new FileOutputStream(dst);
            boolean ok = scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}

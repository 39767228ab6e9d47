/*
 * Manages the visualizer background. A type and a color are kept in shared preferences, and
 * portrait and landscape JPEG files are kept in the app's internal files directory. loadBackground
 * decodes the file that getBackgroundFile picks, optionally preferring a native-resolution copy,
 * then scales and center-crops it to a requested size. showBackground passes the standard file to
 * Picasso to fill an ImageView, first clearing Picasso's cached copies when asked. Each getter and
 * setter pair reads and writes the same preference key.
 */
package telvorix.visualplayer.library;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import telvorix.visualplayer.App;
import telvorix.visualplayer.videomaker.R;

public class BackgroundImages {

    /**
     * Returns 0 when no type has been stored yet.
     */
    public static int getBackgroundType() {
        return App.preferences.getInt("telvorix.visualplayer.KEY_VIZBG_TYPE", 0);
    }

    /**
     * Returns null when the chosen file is missing or can't be decoded. A width or height of zero
     * or less skips resizing and returns the image at its stored size.
     */
    public static Bitmap loadBackground(int orientation, int width, int height, boolean preferNative) {
        Bitmap bitmap = BitmapFactory.decodeFile(getBackgroundFile(orientation, preferNative).getAbsolutePath());
        if (bitmap == null) {
            return null;
        } else if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            bitmap = scaleAndCrop(bitmap, width, height);
        }
        return bitmap;
    }

    /**
     * Fills the target in both dimensions, then cuts out the centered w×h window. Example: a
     * 1920×1080 source with a 1080×1920 target scales to 3413×1920, then crops from x=1166, y=0.
     */
    private static Bitmap scaleAndCrop(Bitmap bitmap, int w, int h) {
        if (h > 0 && w > 0) {
            int src_w = bitmap.getWidth();
            int src_h = bitmap.getHeight();
            if (src_w != w || src_h != h) {
                float src_ratio = (float) src_w / src_h;
                int scale_w;
                int scale_h;
                // The ratio test picks the side that needs the least shrinking. Matching that side
                // to the target leaves the other side at least as large, so the crop never needs
                // pixels outside the image.
                if ((float) src_w / w > (float) src_h / h) {
                    scale_w = (int) (h * src_ratio);
                    scale_h = h;
                } else {
                    scale_w = w;
                    scale_h = (int) (w / src_ratio);
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scale_w, scale_h, true);
                // createScaledBitmap can hand back the same object when no resize happens.
                // Recycling only a distinct source keeps the bitmap that is still in use alive.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                // Half the overflow on each axis is skipped, so the crop window sits in the middle
                // of the scaled image.
                bitmap = Bitmap.createBitmap(scaled, (scale_w - w) / 2, (scale_h - h) / 2, w, h);
                if (bitmap != scaled) {
                    scaled.recycle();
                }
            }
        }
        return bitmap;
    }

    /**
     * The native-resolution name is tried only when preferNative is set and that file exists.
     * Otherwise the standard name is returned even if the file is absent, which makes
     * loadBackground's decode return null.
     */
    private static File getBackgroundFile(int orientation, boolean preferNative) {
        File result;
        if (preferNative) {
            String src = orientation == Configuration.ORIENTATION_PORTRAIT ? "nativeres_vizbg.jpg" : "nativeres_vizbg_land.jpg";
            result = ImageUtils.getAppFile(App.getAppContext(), src);
            if (result.exists()) {
                return result;
            }
        }
        String src = orientation == Configuration.ORIENTATION_PORTRAIT ? "vizbg.jpg" : "vizbg_land.jpg";
        result = ImageUtils.getAppFile(App.getAppContext(), src);
        return result;
    }

    public static void setBackgroundType(int n) {
        App.preferences.edit().putInt("telvorix.visualplayer.KEY_VIZBG_TYPE", n).apply();
    }

    /**
     * Always shows the standard file, never the native-resolution one. refresh matters when the
     * file was rewritten under the same path, because Picasso would otherwise reuse its cached
     * image for that path.
     */
    public static void showBackground(Activity activity, int orientation, ImageView imageView, boolean refresh) {
        String src = orientation == Configuration.ORIENTATION_PORTRAIT ? "vizbg.jpg" : "vizbg_land.jpg";
        if (refresh) deleteCachedBackgrounds();
        Picasso.with(activity).load(ImageUtils.getAppFile(activity, src))
                .fit().centerCrop().into(imageView);
    }

    public static int getBackgroundColor() {
        // Without a stored color, the visualizerBackground color resource is returned.
        return App.preferences.getInt("telvorix.visualplayer.KEY_VIZBG_COLOR", BackgroundImages.getDefaultBackgroundColor());
    }

    public static void setBackgroundColor(int color) {
        App.preferences.edit().putInt("telvorix.visualplayer.KEY_VIZBG_COLOR", color).apply();
    }

    public static int getDefaultBackgroundColor() {
        return App.getAppContext().getResources().getColor(R.color.visualizerBackground);
    }

    /**
     * Both orientations are invalidated, whichever one is being shown.
     */
    private static void deleteCachedBackgrounds() {
        Picasso.with(App.getAppContext()).invalidate(
                ImageUtils.getAppFile(App.getAppContext(), "vizbg_land.jpg"));
        Picasso.with(App.getAppContext()).invalidate(
                ImageUtils.getAppFile(App.getAppContext(), "vizbg.jpg"));
    }


}

/*
 * Helpers for picking and cropping images and for locating files in the app's internal files
 * directory. getAppFile is the shared path resolver: crop output is written there, and loadBitmap
 * and BackgroundImages read from it. The intents built here are meant to be started by an
 * Activity, and the crop intent writes its result straight to the named file.
 */
package telvorix.visualplayer.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class ImageUtils {

    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return Intent.createChooser(intent, "Select picture");
    }

    /**
     * saveAs is a path relative to the internal files directory. width and height fix the crop
     * frame's aspect ratio, and with center set they are also requested as the output size. circle
     * switches the frame to an oval.
     */
    public static Intent createCropIntent(Context context, Uri sourceImg, String saveAs,
                                    Bitmap.CompressFormat fmt, int width, int height,
                                    boolean circle, boolean center) {
        CropImage.ActivityBuilder request =
                CropImage.activity(sourceImg)
                        .setFixAspectRatio(true).setAspectRatio(width, height).setOutputCompressFormat(fmt)
                        .setOutputUri(Uri.fromFile(getAppFile(context, saveAs)));
        if (center) {
            request.setRequestedSize(width, height);
        }
        if (circle) {
            request.setCropShape(CropImageView.CropShape.OVAL);
        }
        return request.getIntent(context);
    }

    public static Bitmap loadBitmap(Context ctx, String path) {
        File res = getAppFile(ctx, path);
        // A missing file returns null without trying to decode. A present file that can't be
        // decoded also yields null from BitmapFactory.
        if (!res.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(res.getAbsolutePath());
    }

    public static File getAppFile(Context ctx, String path) {
        return new File(ctx.getFilesDir(), path);
    }

}

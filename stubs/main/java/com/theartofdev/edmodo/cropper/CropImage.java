// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper),
// which no registry here serves: the request builder that the app calls and the oval helper.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

public class CropImage {

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_OUTPUT = "com.theartofdev.edmodo.cropper.OUTPUT";
    static final String EXTRA_FORMAT = "com.theartofdev.edmodo.cropper.FORMAT";
    static final String EXTRA_ASPECT = "com.theartofdev.edmodo.cropper.ASPECT";
    static final String EXTRA_SIZE = "com.theartofdev.edmodo.cropper.SIZE";
    static final String EXTRA_OVAL = "com.theartofdev.edmodo.cropper.OVAL";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * Everything outside the oval inscribed in the bitmap becomes transparent.
     */
    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public static class ActivityBuilder {

        private final Intent intent = new Intent();
        private boolean fixAspectRatio;
        private int[] aspectRatio;

        ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /**
         * Here the ratio applies only together with `setFixAspectRatio(true)`; the library's
         * `setAspectRatio` also fixes the ratio.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            aspectRatio = new int[]{aspectRatioX, aspectRatioY};
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            intent.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setOutputUri(Uri uri) {
            intent.putExtra(EXTRA_OUTPUT, uri);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            intent.putExtra(EXTRA_SIZE, new int[]{width, height});
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            intent.putExtra(EXTRA_OVAL, shape == CropImageView.CropShape.OVAL);
            return this;
        }

        public Intent getIntent(Context context) {
            if (fixAspectRatio && aspectRatio != null)
                intent.putExtra(EXTRA_ASPECT, aspectRatio);
            return intent.setClass(context, CropImageActivity.class);
        }
    }
}

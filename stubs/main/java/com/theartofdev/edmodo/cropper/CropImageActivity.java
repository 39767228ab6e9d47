// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper),
// which no registry here serves. Where the library lets the user move a crop window, this activity
// takes the largest centred window of the requested aspect ratio, then applies the requested
// shape, size and format, writes the output URI and returns it as the result's data.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri output = request.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(
                    (Uri) request.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
                source = BitmapFactory.decodeStream(in);
            }
            int x = 0, y = 0, w = source.getWidth(), h = source.getHeight();
            int[] aspect = request.getIntArrayExtra(CropImage.EXTRA_ASPECT);
            if (aspect != null) {
                if ((long) w * aspect[1] > (long) h * aspect[0]) {
                    w = h * aspect[0] / aspect[1];
                    x = (source.getWidth() - w) / 2;
                } else {
                    h = w * aspect[1] / aspect[0];
                    y = (source.getHeight() - h) / 2;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, x, y, w, h);
            int[] size = request.getIntArrayExtra(CropImage.EXTRA_SIZE);
            if (size != null)
                cropped = Bitmap.createScaledBitmap(cropped, size[0], size[1], true);
            if (request.getBooleanExtra(CropImage.EXTRA_OVAL, false))
                cropped = CropImage.toOvalBitmap(cropped);
            String format = request.getStringExtra(CropImage.EXTRA_FORMAT);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                // The quality is fixed at 90 here, where the library takes it from the request's
                // options.
                cropped.compress(format == null ? Bitmap.CompressFormat.JPEG
                        : Bitmap.CompressFormat.valueOf(format), 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (Exception e) {
            // Any failure gives a plain cancel here, where the library returns an error result
            // that carries the exception.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

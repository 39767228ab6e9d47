/*
 * Runs a pick-then-crop flow as a separate activity and reports the resulting file path.
 * startWithDestination stores the whole configuration in static fields and then launches the
 * activity, which reads them in onCreate and onActivityResult. Because the state is static, only
 * one flow can run at a time, and a new start overwrites the previous callback and settings. After
 * cropping, the image is scaled to width × height, made oval if requested, and written to
 * destinationPath. The listener gets that path, or null on cancel or write failure. mode doubles
 * as the request code.
 */
package telvorix.visualplayer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import telvorix.visualplayer.library.ImageUtils;

public class ImageManagerActivity extends AppCompatActivity {

    /**
     * These values are both the flow mode and the request code passed to startActivityForResult.
     */
    private static final int SELECT_IMAGE = 0;
    private static final int CROP_IMAGE_URI = 1;
    private static final int CROP_IMAGE_PATH = 2;

    private static int mode = SELECT_IMAGE;
    /**
     * Under CROP_IMAGE_PATH the picker and the crop reply with the same request code; 0 means the
     * picker result is pending, 1 the crop result.
     */
    private static int stage = 0;

    private static UriCallback uriCallback;
    private static ImagePickListener stringCallback;

    private static String destinationPath;
    private static String sourcePath;

    private static int width, height;
    private static boolean roundCrop = false;
    private static Uri imageUri;
    private static CompressFormat compressFormat;

    /**
     * Static, so they outlive activity recreation; onCreate uses them to avoid launching the
     * picker or crop a second time while it is already open.
     */
    private static boolean pickerLaunched = false;
    private static boolean cropLaunched = false;

    private static void launchActivity(Context context) {
        Intent intent = new Intent(context, ImageManagerActivity.class);
        context.startActivity(intent);
    }

    /**
     * With no source path, the crop output and the final image share the file at imagePath.
     */
    public static void startForPath(Context context, String imagePath, CompressFormat compressFormat, int aspectX, int aspectY, boolean roundCrop, ImagePickListener listener) {
        startWithDestination(context, imagePath, null, compressFormat, aspectX, aspectY, roundCrop, listener);
    }

    /**
     * Resets every per-flow field; aspectX and aspectY serve both as the crop aspect and as the
     * final bitmap size in pixels.
     */
    public static void startWithDestination(Context context, String imagePath, String sourcePath, CompressFormat compressFormat, int aspectX, int aspectY, boolean roundCrop, ImagePickListener listener) {
        uriCallback = null;
        stringCallback = listener;

        destinationPath = imagePath;
        ImageManagerActivity.sourcePath = sourcePath;

        ImageManagerActivity.height = aspectY;
        ImageManagerActivity.width = aspectX;

        ImageManagerActivity.roundCrop = roundCrop;
        ImageManagerActivity.compressFormat = compressFormat;

        mode = CROP_IMAGE_PATH;
        stage = 0;

        pickerLaunched = false;
        cropLaunched = false;

        launchActivity(context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity closes after every result except the picker result that launches the crop.
        boolean shouldFinish = true;

        if (requestCode == SELECT_IMAGE) {

            if (uriCallback != null) {

                if (resultCode == Activity.RESULT_OK) {

                    Uri imageUri = data.getData();
                    uriCallback.onUriSelected(imageUri);

                } else {
                    uriCallback.onUriSelected(null);
                }
            }

        } else if (requestCode == CROP_IMAGE_URI || (requestCode == CROP_IMAGE_PATH && stage == 1)) {

            if (stringCallback != null) {

                if (resultCode == Activity.RESULT_OK) {

                    // The crop output is read from sourcePath when one was given, otherwise from
                    // destinationPath.
                    File srcFile = ImageUtils.getAppFile(this, sourcePath == null ? destinationPath : sourcePath);
                    Bitmap scaledImage = BitmapFactory.decodeFile(srcFile.getAbsolutePath());

                    // createScaledBitmap can return its input when the size already matches, hence
                    // the identity checks before each recycle.
                    Bitmap tmp = Bitmap.createScaledBitmap(scaledImage, width, height, true);
                    // Example: a 400x300 image with width = height = 200 and roundCrop set. The
                    // original is recycled, the 200x200 copy becomes current, the oval is made
                    // from it, and below the 200x200 copy is recycled.
                    if (roundCrop) {
                        if (scaledImage != tmp)
                            scaledImage.recycle();
                        scaledImage = tmp;
                        tmp = CropImage.toOvalBitmap(scaledImage);
                    }
                    if (scaledImage != tmp)
                        scaledImage.recycle();

                    scaledImage = tmp;

                    try {
                        FileOutputStream fos = new FileOutputStream(ImageUtils.getAppFile(this, destinationPath));
                        // Quality 100; lossless formats such as PNG ignore this value.
                        scaledImage.compress(compressFormat, 100, fos);
                        fos.close();

                        // The path is reported only after the file was written and closed; an
                        // IOException reports null instead.
                        stringCallback.onPathSelected(destinationPath);
                    } catch (IOException e) {
                        stringCallback.onPathSelected(null);
                    }
                } else {
                    stringCallback.onPathSelected(null);
                }

            }
        } else if (requestCode == CROP_IMAGE_PATH) {
            // Set before the crop starts, so the crop's result with the same request code goes to
            // the branch above.
            stage = 1;

            if (resultCode == Activity.RESULT_OK) {

                // data.getData() is the URI of the picked image.
                Intent cropIntent = ImageUtils.createCropIntent(this, data.getData(), sourcePath == null ? destinationPath : sourcePath, compressFormat, width, height, roundCrop, sourcePath == null);
                startActivityForResult(cropIntent, mode);
                shouldFinish = false;

            } else {

                if (stringCallback != null)
                    stringCallback.onPathSelected(null);
            }
        }

        if (shouldFinish)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dispatches on the static mode set by the start method.
        switch (mode) {
            case CROP_IMAGE_URI:

                if (!cropLaunched) {
                    Intent cropIntent = ImageUtils.createCropIntent(this, imageUri, sourcePath == null ? destinationPath : sourcePath, compressFormat, width, height, roundCrop, sourcePath == null);
                    startActivityForResult(cropIntent, mode);
                    cropLaunched = true;
                }

                break;
            case SELECT_IMAGE:
            case CROP_IMAGE_PATH:

                // The picker's result comes back with requestCode equal to mode.
                if (!pickerLaunched) {
                    Intent selectIntent = ImageUtils.createPickImageIntent();
                    startActivityForResult(selectIntent, mode);
                    pickerLaunched = true;
                }

            default:
                break;
        }

    }

    public interface UriCallback {

        void onUriSelected(Uri uri);
    }

    public interface ImagePickListener {

        void onPathSelected(String path);
    }

}

// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper),
// which no registry here serves: only the crop shapes that the app names.
package com.theartofdev.edmodo.cropper;

/**
 * Here only a holder of the enum, not the library's view.
 */
public class CropImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}

package com.theartofdev.edmodo.cropper;

/*
 * Stand-in for CropImageView of the Android Image Cropper library (com.theartofdev.edmodo, not
 * served by any registry). Only what the app uses: the guidelines option and the crop result.
 */

import android.net.Uri;

public class CropImageView {

    public enum Guidelines {
        ON
    }

    public static class CropResult {
        private final Uri uri;

        public CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The file:// Uri of the cropped JPEG. */
        public Uri getUri() {
            return uri;
        }
    }
}

/*
 * Stand-in for PictureSelector's media types (com.luck.picture.lib.config.PictureMimeType); see
 * PictureSelector for why. Only images are picked in this app.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private PictureMimeType() {
    }

    public static int ofImage() {
        return PictureConfig.TYPE_IMAGE;
    }
}

/*
 * Stand-in for PictureSelector's constants (com.luck.picture.lib.config.PictureConfig). The
 * served PictureSelector builds need AndroidX, which this support-library app cannot use, so the
 * picker is replaced by the system one (see PictureSelector). Values as in the library.
 */
package com.luck.picture.lib.config;

public final class PictureConfig {

    /** Selection mode: several images may be picked. */
    public static final int MULTIPLE = 2;

    public static final int TYPE_IMAGE = 1;

    /** The request code callers use for the picker's result. */
    public static final int CHOOSE_REQUEST = 188;

    private PictureConfig() {
    }
}

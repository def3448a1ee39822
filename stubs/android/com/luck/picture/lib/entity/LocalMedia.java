/*
 * Stand-in for PictureSelector's picked item (com.luck.picture.lib.entity.LocalMedia); see
 * PictureSelector for why. It carries the readable file path of one picked image.
 */
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    /** A file the app can open and copy. */
    public String getPath() {
        return path;
    }
}

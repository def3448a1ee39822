package com.app.skindiary.utils.other;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {
    /**
     * Authority of the FileProvider declared in the manifest.
     */
    public static final String AUTHORITY = "com.app.skindiary.fileprovider";

    /**
     * content:// URI of a file for other apps (the installer), through the FileProvider. Needs
     * Utils.init to have run.
     */
    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(Utils.getContext(), AUTHORITY, file);
    }
}

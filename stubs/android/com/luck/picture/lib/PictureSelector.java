/*
 * Stand-in for PictureSelector (com.luck.picture.lib.PictureSelector), the image picker library.
 * The builds served here need AndroidX, which this support-library app cannot use, so this one
 * opens the system image picker (ACTION_GET_CONTENT, image/*) for a result instead of its own
 * screens. It keeps the builder chain the app calls; the options of the library's own screens
 * (preview, crop, sounds, preselection) have no counterpart in the system picker and are accepted
 * without effect. obtainMultipleResult turns the picker's answer into LocalMedia with readable
 * file paths: file: URIs give their path, content: URIs are copied to files in the cache folder.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {

    private static final String TAG = "PictureSelector";

    /** Where picked content: URIs are copied; set by the last create(). */
    private static Context appContext;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    /** Only images are picked, whatever the type. */
    public SelectionModel openGallery(int mimeType) {
        return new SelectionModel(activity);
    }

    /** The picked images of a picker result, as readable files; empty when there are none. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<LocalMedia>();
        if (data == null) {
            return result;
        }
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (int i = 0; i < uris.size(); i++) {
            String path = readablePath(uris.get(i), i);
            if (path != null) {
                result.add(new LocalMedia(path));
            }
        }
        return result;
    }

    private static String readablePath(Uri uri, int index) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (appContext == null) {
            Log.w(TAG, "no context to read " + uri);
            return null;
        }
        File dir = new File(appContext.getCacheDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "_" + index);
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot read " + uri, e);
            file.delete();
            return null;
        }
    }

    /** The options of one pick; forResult opens the system picker. */
    public static class SelectionModel {
        private final Activity activity;
        private int maxSelectNum = 9;
        private int selectionMode = PictureConfig.MULTIPLE;

        SelectionModel(Activity activity) {
            this.activity = activity;
        }

        public SelectionModel maxSelectNum(int maxSelectNum) {
            this.maxSelectNum = maxSelectNum;
            return this;
        }

        /** The system picker has no lower limit. */
        public SelectionModel minSelectNum(int minSelectNum) {
            return this;
        }

        public SelectionModel selectionMode(int selectionMode) {
            this.selectionMode = selectionMode;
            return this;
        }

        public SelectionModel previewImage(boolean enable) {
            return this;
        }

        public SelectionModel previewVideo(boolean enable) {
            return this;
        }

        public SelectionModel isCamera(boolean enable) {
            return this;
        }

        public SelectionModel enableCrop(boolean enable) {
            return this;
        }

        public SelectionModel glideOverride(int width, int height) {
            return this;
        }

        public SelectionModel previewEggs(boolean enable) {
            return this;
        }

        public SelectionModel withAspectRatio(int x, int y) {
            return this;
        }

        public SelectionModel hideBottomControls(boolean hide) {
            return this;
        }

        public SelectionModel freeStyleCropEnabled(boolean enable) {
            return this;
        }

        public SelectionModel circleDimmedLayer(boolean enable) {
            return this;
        }

        public SelectionModel showCropFrame(boolean show) {
            return this;
        }

        public SelectionModel showCropGrid(boolean show) {
            return this;
        }

        public SelectionModel openClickSound(boolean enable) {
            return this;
        }

        /** The system picker cannot preselect images. */
        public SelectionModel selectionMedia(List<LocalMedia> selected) {
            return this;
        }

        /** Opens the system image picker; its answer comes to onActivityResult with requestCode. */
        public void forResult(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            if (selectionMode == PictureConfig.MULTIPLE && maxSelectNum > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no image picker on this device", e);
            }
        }
    }
}

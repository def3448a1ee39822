package com.app.skindiary.utils;

import android.app.Activity;
import android.content.Context;

import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

/**
 * One global loading dialog. show() replaces any dialog still open; close() may be called at any
 * time, also when nothing is shown. Call on the main thread.
 */
public class DialogUtil {
    private static LoadingDialog dialog;

    public static void show(Context context, String text) {
        close();
        // A finishing activity has no window to show a dialog on.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog = new LoadingDialog(context);
        dialog.setLoadingText(text).show();
    }

    public static void setLoadingText(String text) {
        if (dialog != null) {
            dialog.setLoadingText(text);
        }
    }

    public static void close() {
        if (dialog != null) {
            LoadingDialog d = dialog;
            dialog = null;
            try {
                d.close();
            } catch (RuntimeException e) {
                // The window of its activity is already gone.
                e.printStackTrace();
            }
        }
    }
}

/*
 * Stand-in for the loading dialog of the LoadingDialog library
 * (com.xiasuhuei321.loadingdialog.view.LoadingDialog). No registry here serves that library.
 * It really shows a dialog: a framework ProgressDialog (spinner and the loading text), with the
 * members the app uses: initStyle, the Context constructor, setLoadingText, show and close.
 */
package com.xiasuhuei321.loadingdialog.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.xiasuhuei321.loadingdialog.manager.StyleManager;

public class LoadingDialog {

    private static StyleManager style = new StyleManager();

    private final Context context;
    private ProgressDialog dialog;
    private String text = "";

    /** The style of every dialog created afterwards. */
    public static void initStyle(StyleManager styleManager) {
        if (styleManager != null) {
            style = styleManager;
        }
    }

    public LoadingDialog(Context context) {
        this.context = context;
    }

    /** Sets the text, also while the dialog is showing. */
    public LoadingDialog setLoadingText(String loadingText) {
        text = loadingText == null ? "" : loadingText;
        if (dialog != null) {
            dialog.setMessage(text);
        }
        return this;
    }

    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setCancelable(!style.isIntercept());
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.setMessage(text);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /** Closes the dialog if it is showing; safe to call at any time. */
    public void close() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The window it belonged to is already gone.
        }
    }
}

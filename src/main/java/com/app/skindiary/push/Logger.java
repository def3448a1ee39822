/*
 * Static helpers that pass a tag and message straight to the matching android.util.Log level, with
 * no throwable argument.
 */
package com.app.skindiary.push;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log for the push receiver.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

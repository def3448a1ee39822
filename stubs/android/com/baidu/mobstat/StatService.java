/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService). No registry here serves
 * the Baidu SDK, and this app reports no analytics from this machine: the calls the app makes
 * (debug switch, automatic tracing, page sessions) are accepted and do nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    private StatService() {
    }

    public static void setDebugOn(boolean debugOn) {
    }

    public static void autoTrace(Context context, boolean autoTrace, boolean autoTraceWebView) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}

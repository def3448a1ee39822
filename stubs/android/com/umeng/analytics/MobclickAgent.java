/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent). The served
 * com.umeng.umsdk:common jar holds Java 7 class files without stack maps that fail the JVM's
 * verifier (VerifyError on MobclickAgent), so the page-session calls the app makes are accepted
 * here and do nothing: no analytics are reported from this machine.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}

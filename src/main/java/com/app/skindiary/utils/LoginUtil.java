package com.app.skindiary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.app.skindiary.login.LoginActivity;

/**
 * Network and login checks.
 */
public class LoginUtil {

    /**
     * Whether a network is connected. With includeMobile false only Wi-Fi counts; every caller
     * passes true, so any connected network counts.
     */
    public static boolean isNetworkConnected(Context context, boolean includeMobile) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return includeMobile || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether the first-login work for this key (an account, or account + "p") is done.
     */
    public static boolean isNotFirstLogin(String key) {
        return SharedUtil.getBoolean(key);
    }

    /**
     * Returns true when a user is logged in. Otherwise opens the login screen in check mode (its
     * back button returns to the main screen) and returns false.
     */
    public static boolean checkIsLogined(Context context) {
        if (SharedUtil.getBoolean("isLogin")) {
            return true;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("show_login_tool_bar", LoginActivity.CHECK_LOGIN_MODE);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return false;
    }

    /**
     * Letters and digits only, with at least one of each.
     */
    public static boolean isLetterDigit(String str) {
        return str != null && str.matches("^(?=.*[a-zA-Z])(?=.*[0-9])[a-zA-Z0-9]+$");
    }
}

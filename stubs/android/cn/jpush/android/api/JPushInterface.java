/*
 * Stand-in for the JPush Android SDK (cn.jpush.android.api.JPushInterface). No registry here
 * serves JPush, and its push service cannot reach its servers from this machine anyway. It keeps
 * only the two calls the app makes: init, and the registration id sent with each login, which
 * stays "" because this device never registers with a push service. Pushes are tried by sending
 * the cn.jpush.android.intent.* broadcasts to the app's PushReceiver directly.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    private JPushInterface() {
    }

    /** There is no push service to start here. */
    public static void init(Context context) {
    }

    /** "" until a push service has registered this device, which never happens here. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}

/*
 * Stand-in for com.sj.mymodule.BaseModuleUtil, a vendor module the app sets up with an app id,
 * app key and config id. No registry serves it and nothing in the app reads anything back from
 * it, so init is accepted and does nothing.
 */
package com.sj.mymodule;

import android.content.Context;

public class BaseModuleUtil {

    private BaseModuleUtil() {
    }

    public static void init(Context context, String appId, String appKey, String configId) {
    }
}

// Stand-in for Xiaomi's MiPush client (not served; the push service is a server): it keeps the
// registration it was asked for; the app has no MiPush receiver to hear the answer.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static String appId = null;

    /**
     * The context and key are ignored in this stub, unlike MiPush, which uses both to register
     * with its service.
     */
    public static void registerPush(Context context, String id, String key) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }
}

// Stand-in for OPPO's push SDK (mcssdk, not served; the push service is a server): registration
// gives an id made from the app and its key, answered through the callback's onRegister.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private String registerId = null;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void register(Context context, String appKey, String appSecret, final PushCallback callback) {
        // Ignores appSecret; the real SDK gets the id from its push server.
        registerId = UUID.nameUUIDFromBytes(("oppo:" + context.getPackageName() + ":" + appKey).getBytes()).toString();
        final String id = registerId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(0, id);
            }
        });
    }

    public String getRegisterID() {
        return registerId;
    }
}

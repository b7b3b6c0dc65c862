// Stand-in for vivo's push client (not served; the push service is a server). Turning push on
// answers the listener, then delivers a registration id made from the app to the app's
// OpenClientPushMessageReceiver, as the service does, by broadcast.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private boolean initialized = false;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public void turnOnPush(final IPushActionListener listener) {
        final int state = initialized ? 0 : 1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(state);
                if (state == 0) {
                    Intent intent = new Intent(OpenClientPushMessageReceiver.ACTION);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID,
                            UUID.nameUUIDFromBytes(("vivo:" + context.getPackageName()).getBytes()).toString());
                    context.sendBroadcast(intent);
                }
            }
        });
    }
}

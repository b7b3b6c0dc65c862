// Stand-in for Huawei's HMSAgent (not served; the push service is a server): connect and token
// requests answer success through their handlers on the main thread.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HMSAgent {
    private static Application application = null;

    public static boolean init(Application app) {
        application = app;
        return true;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        final int rst = application == null ? -1 : 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(rst);
            }
        });
    }

    public static class Push {
        public static void getToken(final GetTokenHandler handler) {
            // Only the code; real HMS sends the token to a receiver.
            final int rtnCode = application == null ? -1 : 0;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(rtnCode);
                }
            });
        }
    }
}

/*
 * Handles vivo push SDK broadcasts: a notification click is only logged, while a received
 * registration id is logged and saved as the app's push id through BaseApplication.self.setPushid.
 */
package cloud.melvono.push.vivo;

import android.content.Context;
import android.util.Log;

import cloud.melvono.api.app.BaseApplication;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    public static final String TAG = VivoPushReceiver.class.getSimpleName();

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        // The skip content is the custom payload attached to the tapped notification.
        String customContentString = msg.getSkipContent();
        String notifyString = "通知点击 msgId " + msg.getMsgId() + " ;customContent=" + customContentString;
        Log.d(TAG, notifyString);
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        String responseString = "onReceiveRegId regId = " + regId;
        Log.d(TAG, responseString);
        // Overwrites any earlier push id, so the latest id the SDK reports wins.
        BaseApplication.self.setPushid(regId);
    }
}

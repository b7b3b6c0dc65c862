// Stand-in for vivo's push receiver base (not served): turns the service's broadcasts into
// onReceiveRegId and onNotificationMessageClicked.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "reg_id";
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_SKIP_CONTENT = "skip_content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_REG_ID)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        } else if (intent.hasExtra(EXTRA_MSG_ID)) {
            UPSNotificationMessage msg = new UPSNotificationMessage();
            msg.setMsgId(intent.getLongExtra(EXTRA_MSG_ID, 0));
            msg.setSkipContent(intent.getStringExtra(EXTRA_SKIP_CONTENT));
            onNotificationMessageClicked(context, msg);
        }
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }
}

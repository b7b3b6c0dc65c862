/*
 * Receives the OPPO push SDK callbacks registered in PushProxy.InitPush and turns them into debug
 * log lines. Each callback treats 0 as success and logs a success or failure title with the code
 * and any detail. Only onRegister changes app state: it stores a successful registration id in
 * BaseApplication.self through setPushid. The vivo receiver writes the same slot, so whichever
 * vendor is active supplies the app's push id.
 */
package cloud.melvono.push.oppo;

import android.util.Log;

import cloud.melvono.api.app.BaseApplication;

import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.Arrays;
import java.util.List;

public class OppoPushCallback extends PushAdapter {
    @Override
    public void onRegister(int i, String s) {
        // The registration id s is saved only when i is 0; on failure s carries the error message
        // and is only logged.
        if (i == 0) {
            showResult("注册成功", "registerId:" + s);
            BaseApplication.self.setPushid(s);
        } else {
            showResult("注册失败", "code=" + i + ",msg=" + s);
        }
    }

    @Override
    public void onUnRegister(int i) {
        if (i == 0) {
            showResult("注销成功", "code=" + i);
        } else {
            showResult("注销失败", "code=" + i);
        }
    }

    @Override
    public void onGetAliases(int i, List<SubscribeResult> list) {
        if (i == 0) {
            // The subscription results are printed through their own toString values, e.g. "[r1,
            // r2]".
            showResult("获取别名成功", "code=" + i + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("获取别名失败", "code=" + i);
        }
    }

    @Override
    public void onSetAliases(int i, List<SubscribeResult> list) {
        if (i == 0) {
            showResult("设置别名成功", "code=" + i + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("设置别名失败", "code=" + i);
        }
    }

    @Override
    public void onUnsetAliases(int i, List<SubscribeResult> list) {
        if (i == 0) {
            showResult("取消别名成功", "code=" + i + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("取消别名失败", "code=" + i);
        }
    }

    @Override
    public void onSetTags(int i, List<SubscribeResult> list) {
        if (i == 0) {
            showResult("设置标签成功", "code=" + i + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("设置标签失败", "code=" + i);
        }
    }

    @Override
    public void onUnsetTags(int i, List<SubscribeResult> list) {
        if (i == 0) {
            showResult("取消标签成功", "code=" + i + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("取消标签失败", "code=" + i);
        }
    }

    @Override
    public void onGetTags(int i, List<SubscribeResult> list) {
        if (i == 0) {
            showResult("获取标签成功", "code=" + i + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            showResult("获取标签失败", "code=" + i);
        }
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        // Both code and status must be 0; code 0 with status 1 still logs the error title.
        if (code == 0 && status == 0) {
            showResult("Push状态正常", "code=" + code + ",status=" + status);
        } else {
            showResult("Push状态错误", "code=" + code + ",status=" + status);
        }
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        if (code == 0 && status == 0) {
            showResult("通知状态正常", "code=" + code + ",status=" + status);
        } else {
            showResult("通知状态错误", "code=" + code + ",status=" + status);
        }
    }

    @Override
    public void onSetPushTime(int i, String s) {
        showResult("SetPushTime", "code=" + i + ",result:" + s);
    }

    /**
     * msg becomes the log tag and res the message, so each outcome shows under its own tag in
     * logcat.
     */
    private void showResult(String msg, String res) {
        Log.d(msg, res);
    }
}

/*
 * Picks a phone vendor's push service from Build.BRAND and starts it. InitPush registers with
 * Huawei, vivo or OPPO by exact brand string, and every other brand, including differently cased
 * names, goes to Xiaomi. Connect then does the per-activity step that exists only for Huawei
 * (connect, then request a token) and vivo (turn push on). Exceptions in both methods are printed
 * and swallowed, so a failed setup leaves push off without crashing.
 */
package cloud.melvono.push;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import cloud.melvono.api.app.BaseApplication;
import cloud.melvono.push.oppo.OppoPushCallback;

import com.coloros.mcssdk.PushManager;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

public class PushProxy {
    public static void InitPush(BaseApplication app) {
        String brand = Build.BRAND;
        try {
            if (brand.equals("HUAWEI")) {
                HMSAgent.init(app);
            } else if (brand.equals("vivo")) {
                PushClient.getInstance(app.getApplicationContext()).initialize();
            } else if (brand.equals("OPPO")) {
                // The OPPO and Xiaomi credentials come from string resources looked up by name, so
                // each build can supply its own without code changes.
                PushManager.getInstance().register(app,getStringValue(app,"oppo_appkey"),getStringValue(app,"oppo_appsecret"),new OppoPushCallback());
            } else {
                MiPushClient.registerPush(app, getStringValue(app,"xiaomi_appid"), getStringValue(app,"xiaomi_appkey"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void Connect(Activity activity) {
        String brand = Build.BRAND;
        try {
            if (brand.equals("HUAWEI")) {
                HMSAgent.connect(activity, new ConnectHandler() {
                    @Override
                    public void onConnect(int rst) {
                        // The token is requested once connect reports back, whatever rst holds.
                        getHuaweiToken();
                    }
                });
            } else if (brand.equals("vivo")) {
                PushClient.getInstance(activity.getApplicationContext()).turnOnPush(new IPushActionListener() {
                    @Override
                    public void onStateChanged(int i) {
                        // 0 means push was switched on; any other value is logged as the failure
                        // code.
                        if (i != 0) {
                            Log.d("vivo", "打开push异常[" + i + "]");
                        } else {
                            Log.d("vivo", "打开push成功");
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void getHuaweiToken() {
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
            }
        });
    }
    private static String getStringValue(Application app, String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, which the catch in InitPush absorbs.
        int id = app.getResources().getIdentifier(name,"string",app.getPackageName());
        return app.getResources().getString(id);
    }
}

/*
 * Receives WeChat SDK callbacks in a screen that shows the pay result layout, and turns a pay
 * response into an in-app broadcast. Both onCreate and onNewIntent hand the current intent to the
 * SDK handle, which calls back onReq or onResp on this activity. onResp rebroadcasts the pay error
 * code under the key retCode, then closes the screen.
 */
package com.braneria.staffmaster.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.braneria.staffmaster.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        Log.e("WG", "wg2 WXPayEntryActivity");
        this.api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        this.api.handleIntent(getIntent(), this);
    }

    private void sendBroadcast_WeixinPayResult(int retCode) {
        Intent mIntent = new Intent();
        mIntent.setAction(".WeixinPayResult");
        // Setting the package limits delivery to receivers inside this app, so the result code
        // does not reach other apps.
        mIntent.setPackage(getPackageName());
        mIntent.putExtra("retCode", retCode);
        sendBroadcast(mIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, so later getIntent calls see
        // it rather than the launch intent.
        setIntent(intent);
        this.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("WG", "onReq, errCode = " + req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("WG", "wg2 onPayFinish, errCode = " + resp.errCode);
        // Only pay responses are rebroadcast and close the screen; any other response leaves it
        // open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            sendBroadcast_WeixinPayResult(resp.errCode);
            finish();
        }
    }
}

// Stand-in for Huawei's HMSAgent token handler (not served).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}

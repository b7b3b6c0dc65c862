// Stand-in for Huawei's HMSAgent connect handler (not served).
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}

/*
 * Launch page that fills its content with a WebView showing the home url. The WebView's scripts
 * reach an AppInterface under the name "android". It also installs a handler that alerts when a
 * permission request is refused, starts push with the application and this page, and tells the
 * AppInterface when the page pauses and resumes.
 */
package com.braneria.staffmaster;

import android.os.Bundle;
import android.widget.LinearLayout;

import cloud.fenrelia.android.entity.AppInterface;
import cloud.fenrelia.android.page.BasePage;
import cloud.fenrelia.android.util.AskPermissionUtil;
import cloud.fenrelia.android.view.WebView;
import cloud.melvono.push.PushProxy;

/**
 * 启动页：显示应用网页，网页通过android.nativeCall调用本地功能
 */
public class MainPage extends BasePage {

    public WebView webView;
    private AppInterface appInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));

        webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(webView);
        appInterface = new AppInterface(this, webView);
        // The interface is registered before loadUrl, so scripts on the first loaded page can
        // already call it.
        webView.addJavascriptInterface(appInterface, "android");

        // The result and permission fields come from BasePage; when a request completes without
        // being granted, the permission text is shown in an alert.
        result = new AskPermissionUtil.PermissionCheck() {
            @Override
            public void setComplete(boolean complete, int requestCode) {
                if (!complete) {
                    alertDialog(permission);
                }
            }
        };

        // InitPush receives the application object and runs before Connect, which receives this
        // page.
        PushProxy.InitPush(app);
        PushProxy.Connect(this);

        webView.loadUrl(getString(R.string.home_url));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The AppInterface keeps its own pause flag, set here and cleared in onResume, for calls
        // that arrive from the page while the screen is hidden.
        appInterface.setPauseStatus(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInterface.setPauseStatus(false);
    }
}

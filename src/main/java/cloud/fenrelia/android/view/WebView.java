/*
 * A WebView that enables JavaScript and DOM storage as soon as it is built. Its plain
 * WebViewClient makes pages opened from links load in this view rather than in another app.
 */
package cloud.fenrelia.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

/**
 * 承载应用网页的WebView：打开脚本与本地存储，页面内的链接留在本视图中打开
 */
public class WebView extends android.webkit.WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}

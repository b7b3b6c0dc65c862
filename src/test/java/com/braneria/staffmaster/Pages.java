package com.braneria.staffmaster;

import android.os.Looper;

import androidx.core.content.FileProvider;

import cloud.fenrelia.android.entity.AppInterface;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Starts the launcher page and talks to it as its web page does. */
public class Pages {
    public final MainPage page;
    public final AppInterface bridge;
    private String consumed = null;

    public Pages() {
        // FileProvider keeps each authority's folders in a static cache, which would still hold an
        // earlier test's external storage folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        // The object the page registered for scripts under the name "android".
        bridge = (AppInterface) web().getJavascriptInterface("android");
    }

    public ShadowWebView web() {
        return shadowOf(page.webView);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the page receives a nativeBack answer, for up to 5 s. */
    public JSONObject answer() throws Exception {
        // 500 rounds of 10 ms is about 5 s. The real sleep gives background threads time to
        // finish.
        for (int i = 0; i < 500; i++) {
            idle();
            String url = web().getLastLoadedUrl();
            // consumed stops an answer that was already returned from being returned again.
            if (url != null && url != consumed && url.startsWith("javascript:nativeBack(")) {
                consumed = url;
                // Strips the call prefix and the last two characters, leaving only the JSON
                // argument.
                return new JSONObject(url.substring("javascript:nativeBack(".length(), url.length() - 2));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no nativeBack answer");
    }
}

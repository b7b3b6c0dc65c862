// Stand-in for RxVolley (not served): posts forms and JSON over real HTTP through android-async-http.
package com.kymjs.rxvolley;

import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * RxVolley itself runs requests through Volley, but this stub sends them through
 * android-async-http instead, so timeouts, retries and the thread a callback runs on follow that
 * library.
 */
public class RxVolley {

    /** A form post of the params' fields. */
    public static void post(String url, HttpParams params, HttpCallback callback) {
        RequestParams form = new RequestParams();
        for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
            form.put(e.getKey(), e.getValue());
        }
        client(params).post(url, form, handler(callback));
    }

    /** A post of the params' JSON body. */
    public static void jsonPost(String url, HttpParams params, HttpCallback callback) {
        String json = params.getJsonParams() == null ? "" : params.getJsonParams();
        StringEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
        client(params).post(null, url, entity, "application/json", handler(callback));
    }

    private static AsyncHttpClient client(HttpParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(0, 1000);
        for (Map.Entry<String, String> e : params.getHeaders().entrySet()) {
            if (!e.getKey().equalsIgnoreCase("Content-Type")) {
                client.addHeader(e.getKey(), e.getValue());
            }
        }
        return client;
    }

    private static TextHttpResponseHandler handler(final HttpCallback callback) {
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(statusCode, responseString != null ? responseString : String.valueOf(throwable));
            }
        };
    }
}

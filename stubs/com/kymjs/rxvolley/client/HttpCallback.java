// Stand-in for RxVolley's HttpCallback (RxVolley is not served): the answer of one request, on the main thread.
package com.kymjs.rxvolley.client;

public abstract class HttpCallback {
    public void onSuccess(String t) {
    }

    /** errorNo is the HTTP status, or 0 when no answer came. */
    public void onFailure(int errorNo, String strMsg) {
    }
}

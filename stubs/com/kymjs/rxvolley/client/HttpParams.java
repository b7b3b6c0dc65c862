// Stand-in for RxVolley's HttpParams (RxVolley is not served): form fields, headers and a JSON body.
package com.kymjs.rxvolley.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    String jsonParams = null;

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void putHeaders(String key, String value) {
        headers.put(key, value);
    }

    public void putJsonParams(String json) {
        jsonParams = json;
    }

    public Map<String, String> getUrlParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getJsonParams() {
        return jsonParams;
    }
}

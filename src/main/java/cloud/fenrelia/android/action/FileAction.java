/*
 * Uploads one file plus string form fields as a multipart POST with the async HTTP client, and
 * hands the outcome to a page callback. UploadFile builds the request parameters, then passes an
 * inline response handler for the client to drive. That handler reads the body in
 * sendResponseMessage and parses it into AData, forwards progress as it arrives, and maps failure
 * to a JSON error object. Success and error both reach the caller through the same httpResponse
 * callback, so callers need only one completion path.
 */
package cloud.fenrelia.android.action;

import cloud.fenrelia.android.entity.AData;
import cloud.fenrelia.android.page.BasePage;

import com.kymjs.rxvolley.client.HttpParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public class FileAction {
    /**
     * 上传文件
     *
     */
    public static void UploadFile(String urlString, Map<String, String> formFields, File file, final BasePage.OnHttpResponse onHttpResponse) {
        // Each upload creates its own client instance, so nothing is reused between calls.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        try {
            // put(String, File) throws when the file cannot be found; the callback then gets
            // AData.JsonError() at once and no request is sent. "filename" is the multipart part
            // name the server receives.
            params.put("filename", file);
        } catch (Exception e) {
            e.printStackTrace();
            onHttpResponse.httpResponse(AData.JsonError());
            return;
        }

        // formFields must not be null, since entrySet is called on it directly; each entry becomes
        // a plain text part sent alongside the file.
        for (Map.Entry<String, String> entry : formFields.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }

        client.post(urlString,params,new ResponseHandlerInterface() {
            // Most members below are empty stubs or return fixed defaults; only the response,
            // progress and failure messages are wired to the callback.
            @Override
            public void setRequestURI(URI uri) {

            }

            @Override
            public URI getRequestURI() {
                return null;
            }

            @Override
            public void setRequestHeaders(Header[] headers) {

            }

            @Override
            public Header[] getRequestHeaders() {
                return new Header[0];
            }

            @Override
            public void setUseSynchronousMode(boolean b) {

            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void setUsePoolThread(boolean b) {

            }

            @Override
            public boolean getUsePoolThread() {
                return false;
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {

            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface responseHandlerInterface, HttpResponse httpResponse) {

            }

            @Override
            public void sendResponseMessage(HttpResponse httpResponse) throws IOException {
                // This override consumes the raw response itself, so the whole body is parsed into
                // AData here and delivered straight to the callback.
                InputStream is = httpResponse.getEntity().getContent();
                // read the whole body; available() only reports what is already buffered
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = is.read(b)) != -1) {
                    out.write(b, 0, n);
                }
                // The bytes are decoded with the platform default charset before parsing.
                AData data = AData.Parse(new String(out.toByteArray()));
                onHttpResponse.httpResponse(data);
            }

            @Override
            public void sendProgressMessage(long progress, long size) {
                // Progress passes straight through as bytes done out of total, e.g. 2048 of 8192.
                onHttpResponse.onProgress(progress,size);
            }

            @Override
            public void sendCancelMessage() {

            }

            @Override
            public void sendFinishMessage() {

            }

            @Override
            public void sendFailureMessage(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Every failure collapses to the same JsonError result, so the status code,
                // headers and body are dropped.
                onHttpResponse.httpResponse(AData.JsonError());
            }

            @Override
            public void sendSuccessMessage(int i, Header[] headers, byte[] bytes) {
                // Parses an already-read body the same way sendResponseMessage does.
                AData data = AData.Parse(new String(bytes));

                onHttpResponse.httpResponse(data);

            }

            @Override
            public void sendStartMessage() {

            }

            @Override
            public void sendRetryMessage(int i) {

            }

            @Override
            public Object getTag() {
                return null;
            }

            @Override
            public void setTag(Object o) {

            }
        });

    }
    /**
     * Builds RxVolley HttpParams from a map, skipping entries whose value is null or whose key is
     * empty. For example, {"a":"1","":"2","b":null} yields only a=1, and a null map gives empty
     * params.
     */
    private static HttpParams HttpParams(Map<String, String> f)
    {
        HttpParams request = new HttpParams();
        if(f != null)
        {
            for(Map.Entry<String, String> s : f.entrySet())
            {
                if(s.getValue() != null && !s.getKey().equals(""))
                    request.put(s.getKey(), s.getValue());
            }
        }
        return request;
    }
}

// Stand-in for the platform's API client SDK: HTTP through HttpURLConnection on a background thread, callbacks on the main thread.
package ion.api.sdk.android.client;

import android.os.Handler;
import android.os.Looper;

import ion.api.sdk.android.client.callback.RequestCallback;
import ion.api.sdk.android.client.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class IonApiClient {

    public interface Call<D> {
        void enqueue(RequestCallback<D> callback);
    }

    private final String baseUrl;

    public IonApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * In this stub, each enqueue starts a new thread and sends the request once, with no retry and
     * no headers beyond the request's own. A non-2xx status or a parse error reaches onFailure as
     * an exception.
     */
    public <T, D> Call<D> newCall(Request<T> request, Class<D> responseType) {
        return callback -> {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    D response = responseType.cast(parse(responseType, send(request)));
                    main.post(() -> callback.onSuccess(request, response));
                } catch (Exception e) {
                    main.post(() -> callback.onFailure(request, e));
                }
            }).start();
        };
    }

    /** Returns the body text; a non-2xx status throws "HTTP status code : <code> <reason>" and the body. */
    private String send(Request<?> request) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl).append(request.path);
        char separator = '?';
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            // This stub uses fixed timeouts of 15 s to connect and 30 s to read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(request.method.name());
            for (Map.Entry<String, String> header : request.headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 == 2)
                return read(connection.getInputStream());
            String reason = connection.getResponseMessage(), text = read(connection.getErrorStream());
            throw new IOException("HTTP status code : " + code + (reason == null ? "" : " " + reason)
                    + (text.isEmpty() ? "" : "\n" + text));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** String gets the text; Void and an empty body get null; else a JSONArray or JSONObject. */
    private static Object parse(Class<?> type, String text) throws JSONException {
        if (type == String.class)
            return text;
        if (type == Void.class || text.trim().isEmpty())
            return null;
        return type == JSONArray.class ? new JSONArray(text) : new JSONObject(text);
    }
}

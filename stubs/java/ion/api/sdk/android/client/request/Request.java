// Stand-in for the platform's API client SDK's request: method, path, headers, query parameters and body.
package ion.api.sdk.android.client.request;

import ion.api.sdk.android.client.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Request<T> {

    public final HttpMethod method;
    public final String path;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final Map<String, String> params = new LinkedHashMap<>();
    public T body;

    private Request(HttpMethod method, String path) {
        this.method = method;
        this.path = path;
    }

    /**
     * This stub ignores the type argument; it only sets T.
     */
    public static <T> Builder<T> builder(HttpMethod method, String path, Class<T> type) {
        return new Builder<>(new Request<T>(method, path));
    }

    public static final class Builder<T> {
        private final Request<T> request;

        private Builder(Request<T> request) {
            this.request = request;
        }

        public Builder<T> headers(Map<String, String> headers) {
            request.headers.putAll(headers);
            return this;
        }

        /** URL query parameters. */
        public Builder<T> params(Map<String, String> params) {
            request.params.putAll(params);
            return this;
        }

        /** Sent as its toString(). */
        public Builder<T> body(T body) {
            request.body = body;
            return this;
        }

        public Request<T> build() {
            return request;
        }
    }
}

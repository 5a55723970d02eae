// Stand-in for the platform's API client SDK's HTTP methods.
package ion.api.sdk.android.client;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}

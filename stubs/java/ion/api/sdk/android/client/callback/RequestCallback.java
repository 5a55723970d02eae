// Stand-in for the platform's API client SDK's callback; called on the main thread.
package ion.api.sdk.android.client.callback;

import ion.api.sdk.android.client.request.Request;

public interface RequestCallback<D> {

    void onSuccess(Request<?> request, D response);

    void onFailure(Request<?> request, Exception exception);
}

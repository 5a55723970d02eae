/*
 * Application subclass that builds API clients from the inherited config object and keeps
 * short-lived response caches. getIonServicesClient rebuilds the alarm-service client whenever the
 * config object changes, and clears the Mingle client so getMingleClient rebuilds it with the same
 * base. ensureConfigLoaded runs before work that needs the "sc" scopes: when they are missing it
 * queries either an OpenID discovery document or the server info endpoint, may write a two-entry
 * scope array into the config, then calls runAfter. fetchLiveSearch, fetchAllUsers and fetchDetail
 * share one pattern: a response cached for under a minute is returned, otherwise a bearer-token
 * request goes through the Mingle client, and only responses with a null ErrorList and Status 1
 * are cached. clearUserCache discards those three caches.
 */
package com.branerix.ion.mobile.alarms.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.branerix.ion.mobile.alarms.data.InstanceRequestsKt;

import io.fabric.sdk.android.Fabric;
import io.github.g00fy2.versioncompare.Version;
import ion.api.sdk.android.client.HttpMethod;
import ion.api.sdk.android.client.IonApiClient;
import ion.api.sdk.android.client.request.Request;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import lib.mobile.core.base.app.AppState;
import lib.support.startup.LibraryInitializer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Application object of the alarms app. Provides HTTP clients for the alarm service and the user endpoints.
 */
public final class AlarmsApplication
        extends AppState {

    /**
     * Alarm-service client, built lazily by getIonServicesClient and replaced when the config
     * changes.
     */
    private IonApiClient ionServicesClient;

    /**
     * Config object that ionServicesClient was built from, compared with the current config on
     * each getIonServicesClient call.
     */
    private JSONObject cachedConfig;

    /**
     * Built by getMingleClient; nulled whenever getIonServicesClient rebuilds, so the next Mingle
     * request uses the new base URL.
     */
    private IonApiClient mingleClient;

    // -1: not checked yet, 1: scopes were missing and are being looked up, 0: no lookup needed
    private int configCheckState = -1;

    /**
     * An entry counts as expired once it is strictly more than 60,000 ms old: stored at t=0, a
     * read at 60,000 ms returns it and a read at 60,001 ms removes it and returns null. Unknown
     * ids also give null.
     */
    public final JSONObject getCachedItem(int id)
    {
        Pair<Long, JSONObject> cacheEntry = timedCache.get(id);
        if ((cacheEntry != null) && ((System.currentTimeMillis() - cacheEntry.getFirst()) > TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)))
            timedCache.remove(id);

        // Read again after the possible removal, so an expired entry yields null rather than stale
        // data.
        cacheEntry = timedCache.get(id);

        return cacheEntry != null ? cacheEntry.getSecond() : null;
    }

    public final void removeCachedItem(int id)
    {
        timedCache.remove(id);
    }
    
    /**
     * The key comes from optInt("id"), which gives 0 when the field is missing or not numeric, so
     * such objects share key 0 and overwrite one another. A put on an existing id replaces it and
     * restarts its one-minute clock.
     */
    public final void cacheItem(JSONObject obj)
    {
        timedCache.put(obj.optInt("id"), new Pair<Long, JSONObject>(System.currentTimeMillis(), obj));
    }

    /**
     * Maps id to (store time in ms, object). Expired entries are only removed when their id is
     * read or removeCachedItem is called, so entries that are never read again stay in the map.
     */
    private final Map<Integer, Pair<Long, JSONObject>> timedCache = new LinkedHashMap<Integer, Pair<Long, JSONObject>>();

    /**
     * Builds "<iu>/<ti>/IONSERVICES/alarmservice/v1/" from the config. While the config is null it
     * returns whatever client exists, which is null before the first build.
     */
    public final IonApiClient getIonServicesClient()
    {
        if ((getConfig() != null) && ((ionServicesClient == null) || !Intrinsics.areEqual(cachedConfig, getConfig())))
        {
            cachedConfig = getConfig();
            ionServicesClient = new IonApiClient(getConfig().optString("iu") + "/" + getConfig().optString("ti") + "/IONSERVICES/alarmservice/v1/");
            // Forces getMingleClient to rebuild from the new config, because it never checks for
            // config changes itself.
            mingleClient = null;
        }
        return ionServicesClient;
    }

    /**
     * Produces "<iu>/<ti>/Mingle/SocialService.Svc/User/". It returns null while the config is
     * null, and the fetch methods then send nothing and call neither callback.
     */
    private final IonApiClient getMingleClient() {
        if (mingleClient == null && getConfig() != null)
            mingleClient = new IonApiClient(getConfig().optString("iu") + "/" + getConfig().optString("ti") + "/Mingle/SocialService.Svc/User/");
        return mingleClient;
    }

    /**
     * Expects a non-null config, because optJSONArray is called on it directly. Only the first
     * call that finds no scopes starts a lookup. Any later call, even one made while that lookup
     * is still pending, sets state 0 and runs runAfter at once, so the lookup happens at most once
     * per process.
     */
    public final void ensureConfigLoaded(Lifecycle lifeCycle, Function0<Unit> runAfter)
    {
        Intrinsics.checkParameterIsNotNull(lifeCycle, "lifeCycle");
        Intrinsics.checkParameterIsNotNull(runAfter, "runAfter");
        JSONArray scopeArray = getConfig().optJSONArray("sc");
        if (scopeArray == null)
            scopeArray = new JSONArray();

        if ((scopeArray.length() > 0) || (configCheckState >= 0))
        {
            configCheckState = 0;
            runAfter.invoke();
        }
        else
        {
            configCheckState = 1;
            String tenant = getConfig().optString("ti");
            String asUrl = getConfig().optString("pu");
            // The tenant match ignores case. For pu "<host>/T/as/" and ti "T", discovery is loaded
            // from "<host>/". A pu without "/T/" falls back to the server version check against
            // "iu".
            if (StringsKt.contains(asUrl, "/" + tenant + "/", true))
                loadOpenIdConfig(lifeCycle, StringsKt.substringBefore(asUrl, "/" + tenant + "/", asUrl) + "/", runAfter);
            else
                verifyServerVersion(lifeCycle, runAfter);
        }
    }

    /**
     * The path is relative to the given base URL. The observer is tied to the caller's lifecycle
     * through ConfigLifecycleOwner. runAfter runs for every delivered value, including null.
     * OpenIdConfigErrorHandler also runs it after logging, so startup continues without scopes
     * when discovery fails.
     */
    private final void loadOpenIdConfig(Lifecycle lifecycle, String url, Function0<Unit> runAfter) {
        Request request = Request.builder(HttpMethod.GET, ".well-known/openid-configuration", Void.class)
                .headers(MapsKt.mapOf(new Pair[]{new Pair("Accept", "application/json")})).build();
        LiveData requestLiveData = InstanceRequestsKt.getLiveData(new IonApiClient(url), request, String.class, new OpenIdConfigErrorHandler(runAfter));
        requestLiveData.observe(new ConfigLifecycleOwner(lifecycle), new Observer<String>() {
            @Override
            public final void onChanged(String response) {
                // A plain case-sensitive substring test on the raw text. Both quoted names must
                // appear somewhere in the document; it is not parsed as JSON.
                if (response != null && StringsKt.contains(response, "\"Infor-Mingle\"", false) && StringsKt.contains(response, "\"Infor-ION\"", false)) {
                    try {
                        JSONArray json = new JSONArray("[\"Infor-Mingle\", \"Infor-ION\"]");
                        JSONObject config = getConfig();
                        if (config == null) {
                            Intrinsics.throwNpe();
                        }

                        // Mutates the config object in place. getIonServicesClient compares
                        // against this same reference, so it sees no change and keeps its client.
                        config.put("sc", json);
                    }
                    catch (JSONException err) {
                        Log.e(AlarmsApplication.this.getClass().getName(), err.toString());
                    }
                }

                runAfter.invoke();
            }
        });
    }

    /**
     * Queries "/ionapi/info" on the "iu" base. Scopes are added only when the reported version is
     * at least 12.0.32: "12.0.32" adds them, "12.0.31" does not. An unparsable or empty version
     * string leaves the config unchanged, and runAfter still runs.
     */
    private final void verifyServerVersion(Lifecycle lifecycle, Function0<Unit> runAfter) {
        Request request = Request.builder(HttpMethod.GET, "/ionapi/info", Void.class).headers(MapsKt.mapOf(new Pair[]{new Pair("Accept", "application/json")})).build();
        String baseUrl = this.getConfig().optString("iu");
        
        LiveData requestLiveData = InstanceRequestsKt.getLiveData(new IonApiClient(baseUrl), request, JSONObject.class, new ServerInfoErrorHandler(runAfter));
        requestLiveData.observe(new InfoLifecycleOwner(lifecycle), new Observer<JSONObject>() {
            @Override
            public final void onChanged(JSONObject info) {
                try {
                    // A null value throws here, and the catch below rethrows it, so runAfter is
                    // not called for a null delivery.
                    if (info == null) {
                        Intrinsics.throwNpe();
                    }

                    String versionString;
                    if (info.has("version")) {
                        // getString throws JSONException when the value cannot be read as a
                        // string. The outer catch passes that on unchanged. When "version" is
                        // absent, optString yields "" for a missing "versionNumber".
                        versionString = info.getString("version");
                    } else {
                        versionString = info.optString("versionNumber");
                    }

                    Version currentVersion = null;

                    try {
                        currentVersion = new Version(versionString, true);
                    } catch (IllegalArgumentException ignored) {
                        // an unparsable version is treated as unknown
                    }

                    if (currentVersion != null && currentVersion.isAtLeast("12.0.32")) {
                        try {
                            JSONArray json = new JSONArray("[\"Infor-Mingle\", \"Infor-ION\"]");
                            JSONObject config = getConfig();
                            if (config == null) {
                                Intrinsics.throwNpe();
                            }

                            config.put("sc", json);
                        } catch (JSONException err) {
                            Log.e(AlarmsApplication.this.getClass().getName(), err.toString());
                        }
                    }

                    runAfter.invoke();
                }
                catch (Throwable error) {
                    // Rethrows the original throwable, checked ones included, from onChanged,
                    // which cannot declare them. The call never returns normally; the throw
                    // keyword only satisfies the compiler.
                    throw sneakyThrow(error);
                }
            }
        });
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no ClassCastException occurs and the original
        // exception type reaches the caller.
        throw (T) thrown;
    }

    /**
     * Last LiveSearch response that passed the status check. fetchLiveSearch serves it again for
     * less than one minute after liveSearchFetchedAt; clearUserCache sets it to null.
     */
    private JSONObject cachedLiveSearch;

    private long liveSearchFetchedAt;

    private final void setLiveSearchFetchedAt(long fetchedAt) {
        this.liveSearchFetchedAt = fetchedAt;
    }

    private final void setCachedLiveSearch(JSONObject liveSearch) {
        this.cachedLiveSearch = liveSearch;
    }

    /**
     * Last Detail response that passed the status check, reused by fetchDetail within one minute
     * of detailFetchedAt.
     */
    private JSONObject cachedDetail;

    private long detailFetchedAt;

    private final void setDetailFetchedAt(long fetchedAt) {
        this.detailFetchedAt = fetchedAt;
    }

    private final void setCachedDetail(JSONObject detail) {
        this.cachedDetail = detail;
    }

    /**
     * Last AllUsers response that passed the status check, reused by fetchAllUsers within one
     * minute of usersFetchedAt.
     */
    private JSONObject cachedUsers;

    private long usersFetchedAt;

    private final void setUsersFetchedAt(long fetchedAt) {
        this.usersFetchedAt = fetchedAt;
    }

    private final void setCachedUsers(JSONObject users) {
        this.cachedUsers = users;
    }

    /**
     * The cache is fresh while its age is strictly under 60,000 ms: fetched at t, a call at
     * t+59,999 is served from the cache and one at t+60,000 sends a new request. success receives
     * any non-null response, error statuses included. fail receives the message and a flag that is
     * true for 401 errors.
     */
    public final void fetchLiveSearch(String userGUID, Lifecycle lifeCycle, Function1<? super JSONObject, Unit> success, Function2<? super String, ? super Boolean, Unit> fail) {
        Intrinsics.checkParameterIsNotNull(userGUID, "userGUID");
        Intrinsics.checkParameterIsNotNull(lifeCycle, "lifeCycle");
        Intrinsics.checkParameterIsNotNull(success, "success");
        Intrinsics.checkParameterIsNotNull(fail, "fail");
        if (this.cachedLiveSearch != null && System.currentTimeMillis() - this.liveSearchFetchedAt < TimeUnit.MILLISECONDS.convert(1L, TimeUnit.MINUTES)) {
            success.invoke(this.cachedLiveSearch);
        } else {
            // The access token is read each time a request is built. The GET carries a fixed JSON
            // body asking for 100 entries from value 1 with LiveSearchType 1.
            Request request = Request.builder(HttpMethod.GET, userGUID + "/LiveSearch", String.class).headers(MapsKt.mapOf(new Pair[]{new Pair("Content-Type", "application/json"), new Pair("Accept", "application/json"), new Pair("Authorization", "Bearer " + getAuth().getAccessToken())})).body("{\"Count\":100, \"FromValue\":1, \"LiveSearchType\":1}").build();
            IonApiClient serviceClient = this.getMingleClient();
            if (serviceClient != null) {
                LiveData data = InstanceRequestsKt.getLiveData(serviceClient, request, JSONObject.class, new LiveSearchErrorHandler(fail));
                if (data != null) {
                    data.observe(new LiveSearchLifecycleOwner(lifeCycle), new Observer<JSONObject>() {
                        @Override
                        public final void onChanged(JSONObject response) {
                            if (response == null) {
                                Intrinsics.throwNpe();
                            } else {
                                // isNull is true both for an absent key and for JSON null, so a
                                // response without an ErrorList field still counts as successful
                                // when Status is 1.
                                if (response.isNull("ErrorList") && response.optInt("Status") == 1) {
                                    AlarmsApplication.this.setCachedLiveSearch(response);
                                    AlarmsApplication.this.setLiveSearchFetchedAt(System.currentTimeMillis());
                                }

                                success.invoke(response);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Same flow as fetchLiveSearch, using "<userGUID>/AllUsers" with no body, and
     * usersFetchedAt/cachedUsers as the cache.
     */
    public final void fetchAllUsers(String userGUID, Lifecycle lifeCycle, Function1<? super JSONObject, Unit> success, Function2<? super String, ? super Boolean, Unit> fail) {
        Intrinsics.checkParameterIsNotNull(userGUID, "userGUID");
        Intrinsics.checkParameterIsNotNull(lifeCycle, "lifeCycle");
        Intrinsics.checkParameterIsNotNull(success, "success");
        Intrinsics.checkParameterIsNotNull(fail, "fail");
        if (this.cachedUsers != null && System.currentTimeMillis() - this.usersFetchedAt < TimeUnit.MILLISECONDS.convert(1L, TimeUnit.MINUTES)) {
            success.invoke(this.cachedUsers);
        } else {
            Request request = Request.builder(HttpMethod.GET, userGUID + "/AllUsers", Void.class).headers(MapsKt.mapOf(new Pair[]{new Pair("Accept", "application/json"), new Pair("Authorization", "Bearer " + getAuth().getAccessToken())})).build();
            IonApiClient serviceClient = this.getMingleClient();
            if (serviceClient != null) {
                LiveData data = InstanceRequestsKt.getLiveData(serviceClient, request, JSONObject.class, new AllUsersErrorHandler(fail));
                if (data != null) {
                    data.observe(new UserLifecycleOwner(lifeCycle), new Observer<JSONObject>() {
                        @Override
                        public final void onChanged(JSONObject response) {
                            if (response == null) {
                                Intrinsics.throwNpe();
                            } else {
                                if (response.isNull("ErrorList") && response.optInt("Status") == 1) {
                                    AlarmsApplication.this.setCachedUsers(response);
                                    AlarmsApplication.this.setUsersFetchedAt(System.currentTimeMillis());
                                }

                                success.invoke(response);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Same flow as fetchLiveSearch, but the path is "Detail" with no user GUID, and
     * cachedDetail/detailFetchedAt form the cache.
     */
    public final void fetchDetail(Lifecycle lifeCycle, Function1<? super JSONObject, Unit> success, Function2<? super String, ? super Boolean, Unit> fail) {
        Intrinsics.checkParameterIsNotNull(lifeCycle, "lifeCycle");
        Intrinsics.checkParameterIsNotNull(success, "success");
        Intrinsics.checkParameterIsNotNull(fail, "fail");
        if (this.cachedDetail != null && System.currentTimeMillis() - this.detailFetchedAt < TimeUnit.MILLISECONDS.convert(1L, TimeUnit.MINUTES)) {
            success.invoke(this.cachedDetail);
        } else {
            Request request = Request.builder(HttpMethod.GET, "Detail", Void.class).headers(MapsKt.mapOf(new Pair[]{new Pair("Accept", "application/json"), new Pair("Authorization", "Bearer " + getAuth().getAccessToken())})).build();
            IonApiClient serviceClient = this.getMingleClient();
            if (serviceClient != null) {
                LiveData data = InstanceRequestsKt.getLiveData(serviceClient, request, JSONObject.class, new DetailErrorHandler(fail));
                if (data != null) {
                    data.observe(new DetailLifecycleOwner(lifeCycle), new Observer<JSONObject>() {
                        @Override
                        public final void onChanged(JSONObject response) {
                            if (response == null) {
                                Intrinsics.throwNpe();
                            } else {
                                if (response.isNull("ErrorList") && response.optInt("Status") == 1) {
                                    AlarmsApplication.this.setCachedDetail(response);
                                    AlarmsApplication.this.setDetailFetchedAt(System.currentTimeMillis());
                                }

                                success.invoke(response);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Turns on Firebase collection and starts Fabric with Crashlytics. disableAnalytics below only
     * stops Firebase collection and does not touch Crashlytics.
     */
    public final void enableAnalytics()
    {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        Fabric.with(this, new Crashlytics());
    }

    public final void disableAnalytics()
    {
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
    }

    /**
     * Returns the value described on configCheckState: -1 before ensureConfigLoaded, 1 while the
     * first lookup is pending, 0 afterwards.
     */
    public final int getConfigCheckState()
    {
        return configCheckState;
    }

    /**
     * Deletes every file in the cache directory whose name contains "user_" anywhere. The fetch
     * timestamps and timedCache are left as they are; with the objects nulled, the next fetch
     * requests again.
     */
    public final void clearUserCache()
    {
        cachedDetail = null;
        for (File file : getCacheDir().listFiles())
        {
            if (file.isFile() && file.getName().contains("user_"))
                file.delete();
        }

        cachedUsers = null;
        cachedLiveSearch = null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // getAnalyticsEnabled may be null, and areEqual treats null as disabled.
        if (Intrinsics.areEqual(getAnalyticsEnabled(), Boolean.TRUE))
            enableAnalytics();

        LibraryInitializer.init(this);
    }

    /**
     * Returns a map of HTTP headers, including the Authorization header.
     */
    public final Map<String, String> getAuthHeaders()
    {
        // A new map on every call, holding only the Authorization header with the token read at
        // that moment.
        Map<String, String> headers = new ArrayMap<String, String>();
        headers.put("Authorization", "Bearer " + getAuth().getAccessToken());
        return headers;
    }

    /**
     * Error callback for the discovery request. It logs the message and still calls runAfter, so
     * ensureConfigLoaded's caller continues without scopes. super(1) declares a one-argument
     * function to the Kotlin Lambda base.
     */
    private final class OpenIdConfigErrorHandler
            extends Lambda
            implements Function1 {
        @Override
        public Object invoke(Object message) {
            logAndContinue((String) message);
            return Unit.INSTANCE;
        }

        public final void logAndContinue(String message) {
            Log.e(AlarmsApplication.this.getClass().getName(), String.valueOf(message));
            runAfter.invoke();
        }

        OpenIdConfigErrorHandler(Function0 runAfter) {
            super(1);
            this.runAfter = runAfter;
        }

        final Function0 runAfter;
    }


    /**
     * Error callback for the server info request. Like the discovery handler, it logs and then
     * calls runAfter so startup continues.
     */
    private final class ServerInfoErrorHandler
            extends Lambda
            implements Function1 {
        @Override
        public Object invoke(Object message) {
            logAndContinue((String) message);
            return Unit.INSTANCE;
        }

        public final void logAndContinue(String message) {
            Log.e(AlarmsApplication.this.getClass().getName(), String.valueOf(message));
            runAfter.invoke();
        }

        ServerInfoErrorHandler(Function0 runAfter) {
            super(1);
            this.runAfter = runAfter;
        }

        final Function0 runAfter;
    }


    /**
     * Passes (message, true) when the message contains "401 Unauthorized" (case-sensitive), and
     * (message, false) otherwise, null included. For example, "HTTP 401 Unauthorized" sets the
     * flag.
     */
    private final class DetailErrorHandler
            extends Lambda
            implements Function1 {
        @Override
        public Object invoke(Object message) {
            logAndFail((String) message);
            return Unit.INSTANCE;
        }

        public final void logAndFail(String message) {
            Log.e(AlarmsApplication.this.getClass().getName(), String.valueOf(message));
            if ((message != null) && StringsKt.contains(message, "401 Unauthorized", false))
                onFailure.invoke(message, true);
            else
                onFailure.invoke(message, false);
        }

        DetailErrorHandler(Function2 onFailure) {
            super(1);
            this.onFailure = onFailure;
        }

        final Function2 onFailure;
    }


    /**
     * Same 401 mapping as DetailErrorHandler, applied to fetchAllUsers failures.
     */
    private final class AllUsersErrorHandler
            extends Lambda
            implements Function1 {
        @Override
        public Object invoke(Object message) {
            logAndFail((String) message);
            return Unit.INSTANCE;
        }

        public final void logAndFail(String message) {
            Log.e(AlarmsApplication.this.getClass().getName(), String.valueOf(message));
            if ((message != null) && StringsKt.contains(message, "401 Unauthorized", false))
                onFailure.invoke(message, true);
            else
                onFailure.invoke(message, false);
        }

        AllUsersErrorHandler(Function2 onFailure) {
            super(1);
            this.onFailure = onFailure;
        }

        final Function2 onFailure;
    }


    /**
     * Same 401 mapping as DetailErrorHandler, applied to fetchLiveSearch failures.
     */
    private final class LiveSearchErrorHandler
            extends Lambda
            implements Function1 {
        @Override
        public Object invoke(Object message) {
            logAndFail((String) message);
            return Unit.INSTANCE;
        }

        public final void logAndFail(String message) {
            Log.e(AlarmsApplication.this.getClass().getName(), String.valueOf(message));
            if ((message != null) && StringsKt.contains(message, "401 Unauthorized", false))
                onFailure.invoke(message, true);
            else
                onFailure.invoke(message, false);
        }

        LiveSearchErrorHandler(Function2 onFailure) {
            super(1);
            this.onFailure = onFailure;
        }

        final Function2 onFailure;
    }

}

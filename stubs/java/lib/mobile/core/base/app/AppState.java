// Stand-in for the platform's app-state library: connection config, accounts, analytics choice and a sign-in with no identity provider.
package lib.mobile.core.base.app;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AppState extends Application {

    private static final String CONFIG = "config", ACCOUNTS = "accounts", ANALYTICS = "analytics";

    private JSONObject config;
    /**
     * This stub's check stays unsuccessful, with no error, until signIn runs.
     */
    private ConfigCheck configCheck = new ConfigCheck(false, null);
    private final Auth auth = new Auth();

    public static final class ConfigCheck {
        private final boolean success;
        private final Exception error;

        ConfigCheck(boolean success, Exception error) {
            this.success = success;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public Exception getError() {
            return error;
        }
    }

    public static final class Auth {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("app_state", MODE_PRIVATE);
    }

    /** Reads the saved config back; called by LibraryInitializer. */
    public void restore() {
        try {
            String saved = prefs().getString(CONFIG, null);
            config = saved == null ? null : new JSONObject(saved);
        } catch (JSONException e) {
            config = null;
        }
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
        SharedPreferences.Editor editor = prefs().edit();
        (config == null ? editor.remove(CONFIG) : editor.putString(CONFIG, config.toString())).apply();
    }

    public List<String> getAccounts() {
        return new ArrayList<>(prefs().getStringSet(ACCOUNTS, Collections.<String>emptySet()));
    }

    /** Makes the JSON text the config and a saved account; false when it is unreadable. */
    public boolean saveConnection(String text) {
        try {
            setConfig(new JSONObject(text));
        } catch (JSONException e) {
            return false;
        }
        Set<String> accounts = new HashSet<>(getAccounts());
        accounts.add(config.toString());
        prefs().edit().putStringSet(ACCOUNTS, accounts).apply();
        return true;
    }

    /** Null until the user was asked. */
    public Boolean getAnalyticsEnabled() {
        return prefs().contains(ANALYTICS) ? prefs().getBoolean(ANALYTICS, false) : null;
    }

    public void setAnalyticsEnabled(Boolean enabled) {
        SharedPreferences.Editor editor = prefs().edit();
        (enabled == null ? editor.remove(ANALYTICS) : editor.putBoolean(ANALYTICS, enabled)).apply();
    }

    public ConfigCheck getConfigCheck() {
        return configCheck;
    }

    public Auth getAuth() {
        return auth;
    }

    /** The access token while signed in, else null. */
    public String currentSession() {
        return auth.accessToken;
    }

    /**
     * This stub's sign-in makes a random UUID token locally. Nothing is sent anywhere, and the
     * token is only replaced or cleared, never expired.
     */
    private void signIn() {
        auth.accessToken = UUID.randomUUID().toString();
        configCheck = new ConfigCheck(true, null);
    }

    /** Signs in at once and sends done. */
    public void setRestartIntents(Activity activity, PendingIntent done, PendingIntent cancelled) {
        // This stub ignores activity and never sends cancelled. done is sent at once, and a
        // cancelled done turns into a failed check.
        signIn();
        try {
            done.send();
        } catch (PendingIntent.CanceledException e) {
            configCheck = new ConfigCheck(false, e);
        }
    }

    /** A code signs in, an error fails the check with its description; then runs then. */
    public void handleAuthRedirect(Intent intent, Runnable then) {
        Uri uri = intent.getData();
        String error = uri == null ? null : uri.getQueryParameter("error");
        if (error != null) {
            String description = uri.getQueryParameter("error_description");
            configCheck = new ConfigCheck(false, new Exception(description != null ? description : error));
        } else if (uri != null && uri.getQueryParameter("code") != null) {
            signIn();
        }
        new Handler(Looper.getMainLooper()).post(then);
    }

    public void reauthenticate(Runnable then) {
        // This stub's reauthentication cannot fail; it always gives a fresh token.
        signIn();
        new Handler(Looper.getMainLooper()).post(then);
    }

    public void signOut(Activity activity) {
        // This stub ignores activity and clears only the token and the check. The saved config,
        // accounts and analytics choice are kept.
        auth.accessToken = null;
        configCheck = new ConfigCheck(false, null);
    }
}

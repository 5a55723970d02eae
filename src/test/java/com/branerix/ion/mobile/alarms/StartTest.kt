/*
 * Tests of the start flow through SplashActivity: analytics consent, the setup dialog (scan a code
 * or skip to settings), looking up scopes, and sign-in redirects carrying a code or an error. The
 * splash is built with a Robolectric controller. `back` replays the lifecycle a parent gets when a
 * child closes, so the splash's restart and result handling run in the system's order. `started`
 * takes the next started activity from the application's queue, and `sleep` advances the main
 * looper clock. App state such as analyticsEnabled, the config and the session carries over
 * between steps of one test, so each step sets what it relies on.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import com.branerix.ion.mobile.config.SettingsActivity
import com.branerix.ion.mobile.qr.CodeReaderActivity
import net.openid.appauth.AuthorizationException
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class StartTest : AppHost() {
    /**
     * setup() runs create, start and resume, as a normal launch does.
     */
    private fun splash(intent: Intent = Intent(app, SplashActivity::class.java)) =
            Robolectric.buildActivity(SplashActivity::class.java, intent).setup()

    /**
     * An ACTION_VIEW intent with the sign-in callback scheme and the given query, aimed explicitly
     * at SplashActivity.
     */
    private fun redirect(query: String) = Intent(Intent.ACTION_VIEW,
            Uri.parse("com.branerix.ion.mobile.alarms://oidc_callback?$query"), app, SplashActivity::class.java)

    /** The child closed: the system brings the parent back with onRestart, onStart, the result, onResume. */
    private fun ActivityController<*>.back(child: Activity, forResult: Boolean = true) {
        // Pause, stop and restart come first, and the result is delivered before resume, so
        // onResume already sees what onActivityResult stored.
        pause().stop().restart()
        if (forResult) shadowOf(get()).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // Resume is skipped when handling the result made the parent finish.
        if (!get().isFinishing) resume()
    }

    /**
     * nextStartedActivity removes the entry from the queue, so each call sees the next start. It
     * gives null when nothing was started, otherwise the class's simple name.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className?.substringAfterLast('.')

    private fun sleep(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Analytics answered and a connection without scopes: the splash looks the scopes up and starts itself again. */
    private fun connectWithoutScopes() {
        // False counts as an answered consent question, so the consent screen is skipped.
        app.analyticsEnabled = false
        app.saveConnection(config().toString())
        splash()
        // Waits until the splash's restart of itself is queued after the scope lookup.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
    }

    @Test
    fun j1AnalyticsConsentThenBackLeaves() {
        val first = splash()
        var analytics = next() as AnalyticsActivity
        analytics.findViewById<View>(ViewIds.tvPrivacyPolicy).performClick()
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The privacy link opens an http(s) URL with ACTION_VIEW.
        assertTrue(link.dataString!!.startsWith("http"))
        analytics.findViewById<Switch>(ViewIds.swEnabled).isChecked = true
        analytics.findViewById<View>(ViewIds.btnContinue).performClick()
        assertEquals(true, app.analyticsEnabled)
        assertTrue(analytics.isFinishing)
        // After consent with no connection saved, the resumed splash shows the setup dialog.
        first.back(analytics)
        assertFalse(first.get().isFinishing)
        assertTrue(dialogText().contains(app.getString(R.string.scan_qr_code_message)))

        // Null clears the answer, so the consent screen opens again.
        app.analyticsEnabled = null
        val second = splash()
        analytics = next() as AnalyticsActivity
        analytics.onBackPressed()
        second.back(analytics)
        assertTrue(second.get().isFinishing)
        assertNull("back on the consent screen leaves the app, nothing opens again", started())
    }

    @Test
    fun j2SetupSkipCancelsScanSetsUp() {
        app.analyticsEnabled = false
        var first = splash()
        assertTrue(dialogText().containsAll(listOf(app.getString(R.string.scan_qr_code_message), "Scan", "Skip")))
        button(DialogInterface.BUTTON_NEGATIVE)
        // Skip starts settings for a result with request code 0. peek leaves it queued so next()
        // can open it.
        assertEquals(0, shadowOf(first.get()).peekNextStartedActivityForResult().requestCode)
        val settings = next() as SettingsActivity
        settings.onBackPressed()
        first.back(settings)
        // Leaving settings without saving finishes the splash.
        assertTrue(first.get().isFinishing)

        first = splash()
        button(DialogInterface.BUTTON_POSITIVE)
        val reader = next() as CodeReaderActivity
        // The reader's content is a vertical layout: child 0 is the text field and child 1 the
        // save button.
        val form = reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText(config().toString())
        form.getChildAt(1).performClick()
        // The reader's result is not delivered here. The saved connection alone leads the resumed
        // splash to start itself again.
        first.back(reader, forResult = false)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("SplashActivity", started())
        assertTrue(app.currentSession() != null)
    }

    @Test
    fun j3SignInOpensListAndRedirectsAnswer() {
        connectWithoutScopes()
        // The scopes found by the lookup are stored under "sc" in the config.
        assertEquals(JSONArray(listOf("Infor-Mingle", "Infor-ION")).toString(), app.config!!.getJSONArray("sc").toString())
        next() as SplashActivity
        // Nothing is started at 1.9 s and MainActivity is started by 2.0 s, so the splash waits
        // between 1900 and 2000 ms before opening the list.
        sleep(1900)
        assertNull(started())
        sleep(100)
        assertEquals("MainActivity", started())

        app.signOut(null)
        val ok = splash(redirect("code=2")).get()
        idle()
        assertEquals("MainActivity", started())
        assertTrue(ok.isFinishing)

        app.signOut(null)
        // The dialog shows error_description URL-decoded. Nothing is started, and its positive
        // button finishes the splash.
        val failed = splash(redirect("error=access_denied&error_description=Denied%20by%20user")).get()
        idle()
        assertTrue(dialogText().contains("Denied by user"))
        assertNull(started())
        button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(failed.isFinishing)
    }

    @Test
    fun signInFailuresResetScopesOrConfig() {
        connectWithoutScopes()
        splash(redirect("error=invalid_scope"))
        assertEquals(0, app.config!!.getJSONArray("sc").length())

        app.saveConnection(config().put("sc", JSONArray(listOf("openid"))).toString())
        // Loads the saved config before the redirect arrives.
        app.ensureConfigLoaded(splash().get().lifecycle) {}
        splash(redirect("error=invalid_scope"))
        assertEquals(1, app.config!!.getJSONArray("sc").length())

        // Cleared so started() sees only what the denied sign-in opens.
        shadowOf(app).clearNextStartedActivities()
        // An authorization error delivered as an intent extra. It clears the config, shows its
        // description as a toast and opens settings.
        val denied = AuthorizationException(AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR, 1001, "access_denied", "Denied", null, null)
        splash(denied.toIntent().setClass(app, SplashActivity::class.java))
        assertNull(app.config)
        assertEquals("Denied", ShadowToast.getTextOfLatestToast())
        assertEquals("SettingsActivity", started())
    }
}

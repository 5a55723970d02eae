/*
 * Robolectric tests of the main alarm list. They use the AppHost helpers and the shared `service`
 * field. Each test changes the service's state and then checks the screen. Deleting every instance
 * and pulling gives the empty state. Stopping the service gives the failure view, and restarting
 * it on the same port lets Retry reload. Revoking tokens makes the next pull sign in again. Back
 * asks before leaving, and the user screen's log out closes the list and clears the session and
 * user cache. `service` is a reassignable field, so a test that restarts the service stores the
 * new one there for later calls.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import com.branerix.ion.mobile.alarms.data.deleteInstance
import com.branerix.ion.mobile.stub.StubService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A tall screen, so that every seeded alarm has its row. */
@Config(qualifiers = "h2000dp")
class MainListTest : AppHost() {
    private fun shown(main: Activity) = texts(main.findViewById<View>(R.id.rvContainer))

    /**
     * Signs in, launches the list and waits until a seeded row is on screen, so callers start from
     * a loaded list.
     */
    private fun signedInList(): MainActivity {
        signIn()
        val main = launch(MainActivity::class.java)
        waitFor { shown(main).contains("Late orders North") }
        return main
    }

    /** The end of the user's pull: SwipeRefreshLayout calls its listener (after an animation that needs drawing). */
    @Test
    fun j5ListShowsAlarmsThenEmptyStateAfterRefresh() {
        val main = signedInList()
        // Every instance the service holds must have its name on screen, along with one further
        // expected text.
        assertTrue(shown(main).containsAll(service.instances().map { it.getString("instanceName") } + "Late purchase orders"))
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.layoutEmptyState).visibility)
        // Deletes through the app's deleteInstance extension with empty callbacks. The test then
        // waits on the service's own list, because the screen is reloaded only by the pull that
        // follows.
        service.instances().forEach { main.deleteInstance(it.getInt("id"), {}, { _, _ -> }) }
        waitFor { service.instances().isEmpty() }
        pull(main)
        waitFor { shown(main).isEmpty() }
        // texts(main) is used here because the empty-state message lies outside rvContainer, where
        // shown() returned nothing.
        assertTrue(texts(main).contains(app.getString(R.string.no_alarms)))
    }

    @Test
    fun listFailureRetriesAndExpiredTokenReauthenticates() {
        val main = signedInList()
        val port = service.port()
        // The port is saved first so the service can be restarted at the same address, which keeps
        // the app's configured URL valid. Until then, every request fails.
        service.stop()
        pull(main)
        val failure = main.findViewById<ViewGroup>(R.id.layoutFailure)
        waitFor { failure.visibility == View.VISIBLE }
        // Advances the main looper's clock by one second before the failure texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(texts(failure).containsAll(listOf(app.getString(R.string.data_load_error), "Retry")))
        assertFalse(main.findViewById<FloatingActionButton>(R.id.fabAdd).isShown)
        service = StubService.start(port)
        service.instance(101).put("instanceName", "Back again")
        // Child 2 of the failure layout is its Retry button, after the message and details.
        failure.getChildAt(2).performClick()
        waitFor { shown(main).contains("Back again") }
        assertEquals(View.GONE, failure.visibility)
        assertTrue(main.findViewById<FloatingActionButton>(R.id.fabAdd).isShown)

        // The current session is kept so the test can show later that a new one replaced it.
        val token = app.currentSession()
        // With its tokens revoked, the next list request is refused. The pull must sign in again
        // by itself before the renamed instance can appear.
        service.revokeTokens()
        service.instance(101).put("instanceName", "Signed in again")
        pull(main)
        waitFor { shown(main).contains("Signed in again") }
        assertTrue(token != app.currentSession())
    }

    @Test
    fun j11BackAsksBeforeLeaving() {
        // Not signed in: the back dialog does not depend on a session.
        val main = launch(MainActivity::class.java)
        main.onBackPressed()
        assertTrue(dialogText().containsAll(listOf(app.getString(R.string.exit_application), app.getString(R.string.exit_application_message))))
        // The negative button only dismisses the dialog. The activity keeps running until the
        // positive button is pressed.
        button(DialogInterface.BUTTON_NEGATIVE)
        assertNull(dialog())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }

    @Test
    fun j12UserDetailLogsOut() {
        val main = signedInList()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // Finds the toolbar item by a content description equal to R.string.user. single() fails
        // if there are none or several.
        ArrayList<View>().also { toolbar.findViewsWithText(it, app.getString(R.string.user), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The list starts the user screen for a result with request code 0.
        assertEquals(0, request.requestCode)
        val user = launch(UserDetailActivity::class.java, request.intent)
        waitFor { texts(user).contains("Anna Berg") }
        assertTrue(texts(user).containsAll(listOf("anna.berg", "Plant manager")))
        // A cancelled result leaves the list open.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(main.isFinishing)

        user.findViewById<View>(R.id.btnLogOut).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(user).resultCode)
        assertTrue(user.isFinishing)
        // Passes on the OK result set by log out, after which the list must clear the session and
        // finish.
        shadowOf(main).receiveResult(request.intent, shadowOf(user).resultCode, null)
        assertNull(app.currentSession())
        assertTrue(main.isFinishing)
        var cached: Boolean? = null
        // Fetching the user detail after log out must end in the error callback. The true/false
        // flag shows whether the cached detail survived.
        app.fetchDetail(user.lifecycle, { cached = true }, { _, _ -> cached = false })
        waitFor { cached != null }
        assertEquals("the user cache was cleared", false, cached)
    }
}

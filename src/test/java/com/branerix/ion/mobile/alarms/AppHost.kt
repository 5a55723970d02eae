package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.branerix.ion.mobile.alarms.app.AlarmsApplication
import com.branerix.ion.mobile.stub.StubService
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress

/** Plays the device for the tests: the stand-in service, sign-in, launching what the app starts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    lateinit var service: StubService
    val app get() = RuntimeEnvironment.getApplication() as AlarmsApplication

    @Before
    fun startService() {
        service = StubService.start(0)
    }

    @After
    fun stopService() = service.stop()

    /** A server that answers each request with answer(path) as code and body, for answers the stand-in service never gives; the test stops it. */
    fun answering(answer: (String) -> Pair<Int, String>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val (code, body) = answer(x.requestURI.path)
            val b = body.toByteArray()
            x.sendResponseHeaders(code, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        start()
    }

    fun config(): JSONObject = JSONObject().put("iu", service.url()).put("ti", "T").put("pu", service.url() + "/T/as/")

    /** The stand-in service as connection, analytics answered, signed in through the redirect. */
    fun signIn() {
        app.analyticsEnabled = false
        app.saveConnection(config().put("sc", JSONArray(listOf("openid"))).toString())
        app.handleAuthRedirect(Intent(Intent.ACTION_VIEW, Uri.parse("com.branerix.ion.mobile.alarms://oidc_callback?code=1")), Runnable {})
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done holds, giving the HTTP threads time. */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
            Robolectric.buildActivity(type, intent).setup().get()

    /** The activity the app started last, launched as the system would; null when none. */
    fun next(): Activity? {
        val intent = shadowOf(app).nextStartedActivity
        shadowOf(app).clearNextStartedActivities()
        @Suppress("UNCHECKED_CAST")
        return intent?.let { launch(Class.forName(it.component!!.className) as Class<Activity>, it) }
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogText() = dialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Clicks a button of the dialog shown; support dialogs post the click. */
    fun button(which: Int) {
        (dialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), match) }.firstOrNull() }

    /** A pull to refresh: SwipeRefreshLayout calls its listener at the end of an animation, which is never drawn here. */
    fun pull(activity: Activity) =
            ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.findViewById(R.id.layoutRefresh), "mListener").onRefresh()
}

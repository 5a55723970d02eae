package com.branerix.ion.mobile.alarms

import android.view.View
import android.widget.Switch
import com.branerix.ion.mobile.alarms.app.AlarmsApplication
import com.branerix.ion.mobile.alarms.data.getInstance
import com.branerix.ion.mobile.alarms.data.stopInstance
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ApplicationTest : AppHost() {
    /** A server that answers every path with code and body, for answers the stand-in service never gives. */
    @Volatile private var code = 200
    @Volatile private var body = "{}"
    @Volatile private var hits = 0
    @Volatile private var path = ""
    private val server = answering { p ->
        hits++
        path = p
        code to body
    }
    /**
     * The server binds to port 0 when the test object is built, so each test gets a free port of
     * its own.
     */
    private val url = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Looks up a private field of the application class by name and opens it to reflection.
     */
    private fun field(name: String) = AlarmsApplication::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun analyticsFollowTheChoice() {
        // Whether collection is on is read from the library's private enabled field.
        val on = FirebaseAnalytics::class.java.getDeclaredField("enabled").apply { isAccessible = true }
        fun collecting() = on.getBoolean(FirebaseAnalytics.getInstance(app))
        fun choose(yes: Boolean) = launch(AnalyticsActivity::class.java).run {
            findViewById<Switch>(ViewIds.swEnabled).isChecked = yes
            findViewById<View>(ViewIds.btnContinue).performClick()
        }
        choose(true)
        assertTrue(collecting())
        choose(false)
        assertFalse(collecting())
        assertEquals(false, app.analyticsEnabled)
        // The choice is kept in analyticsEnabled; setting it back to true and rerunning onCreate
        // must turn collection on again.
        app.analyticsEnabled = true
        app.onCreate()
        assertTrue(collecting())
    }

    @Test
    fun instanceCacheKeepsAMinuteAndDropsAfterStop() {
        signIn()
        val main = launch(MainActivity::class.java)
        fun get(id: Int): JSONObject {
            var got: JSONObject? = null
            main.getInstance(id, { got = it }, { _, _ -> })
            waitFor { got != null }
            return got!!
        }
        get(101)
        // The service data changes, but within a minute the cached copy is returned, so the old
        // name still comes back.
        service.instance(101).put("instanceName", "Renamed")
        assertEquals("Late orders North", get(101).getString("instanceName"))
        @Suppress("UNCHECKED_CAST") val cache = field("timedCache").get(app) as MutableMap<Int, Pair<Long, JSONObject>>
        // Backdating the entry by 61 s puts it past the one-minute lifetime, so the next get
        // fetches again.
        cache[101] = cache[101]!!.copy(first = System.currentTimeMillis() - 61_000)
        assertEquals("Renamed", get(101).getString("instanceName"))

        assertEquals("Started", get(102).getString("status"))
        var stopped = false
        // Stopping must also drop instance 102 from the cache, so its status reads Stopped_Manual
        // straight away.
        main.stopInstance(102, { stopped = true }, { _, _ -> })
        waitFor { stopped }
        assertEquals("Stopped_Manual", get(102).getString("status"))
    }

    @Test
    fun userCachesKeepGoodAnswersAMinuteAndMap401() {
        app.saveConnection(JSONObject().put("iu", url).put("ti", "T").toString())
        val life = launch(AnalyticsActivity::class.java).lifecycle
        // Each fetcher is keyed by the name of its private time stamp field, which the loop then
        // ages directly.
        val fetchers = mapOf<String, ((JSONObject) -> Unit, (String?, Boolean) -> Unit) -> Unit>(
                "detailFetchedAt" to { s, f -> app.fetchDetail(life, s, f) },
                "usersFetchedAt" to { s, f -> app.fetchAllUsers("g", life, s, f) },
                "liveSearchFetchedAt" to { s, f -> app.fetchLiveSearch("g", life, s, f) })
        for ((stamp, fetch) in fetchers) {
            /** The answer: the response, or whether the failure counts as an expired sign-in. */
            fun call(): Any {
                var got: Any? = null
                fetch({ got = it }, { _, expired -> got = expired })
                waitFor { got != null }
                return got!!
            }
            // True when the call reached the server, judged by the hit count before and after it.
            fun fetched() = hits.let { before -> call(); hits > before }
            // A Status 0 answer is not kept: the second call reaches the server too.
            body = """{"Status":0,"ErrorList":null}"""
            fetched()
            assertTrue(stamp, fetched())
            // Status 1 with an error list is not kept either.
            body = """{"Status":1,"ErrorList":["failed"]}"""
            fetched()
            assertTrue(stamp, fetched())
            // Only Status 1 with a null ErrorList is cached, so the second call is answered
            // without a hit.
            body = """{"Status":1,"ErrorList":null}"""
            fetched()
            assertFalse(stamp, fetched())
            // With the stamp aged 61 s the cached answer has expired, and the call fetches again.
            field(stamp).setLong(app, System.currentTimeMillis() - 61_000)
            assertTrue(stamp, fetched())
            // clearUserCache empties the cache as well, forcing a fetch.
            app.clearUserCache()
            assertTrue(stamp, fetched())
            // Cleared again so the 401 and 500 answers come from the server and not from the
            // cache.
            app.clearUserCache()
            code = 401
            // A 401 reports expired as true to the failure callback; a 500 reports it as false.
            assertEquals(stamp, true, call())
            code = 500
            assertEquals(stamp, false, call())
            code = 200
        }
        // clearUserCache removes the user_ file but leaves the other file in the cache directory.
        val user = File(app.cacheDir, "user_1.json").apply { writeText("{}") }
        val other = File(app.cacheDir, "alarms.json").apply { writeText("{}") }
        app.clearUserCache()
        assertFalse(user.exists())
        assertTrue(other.exists())
    }

    @Test
    fun scopesFromDiscoveryOrServerVersion() {
        val life = launch(AnalyticsActivity::class.java).lifecycle
        fun scopes(pu: String, answer: String, status: Int = 200): String? {
            // Each call replaces config and sets configCheckState to -1, so ensureConfigLoaded
            // checks again.
            app.config = JSONObject().put("iu", url).put("ti", "T").put("pu", pu)
            field("configCheckState").setInt(app, -1)
            body = answer
            code = status
            var done = false
            app.ensureConfigLoaded(life) { done = true }
            waitFor { done }
            return app.config!!.optJSONArray("sc")?.toString()
        }
        val both = JSONArray(listOf("Infor-Mingle", "Infor-ION")).toString()
        // With the tenant path in pu, scopes come from the OpenID discovery document and are set
        // only when both expected scopes are listed; one scope alone or a 500 leaves sc absent.
        assertEquals(both, scopes("$url/T/as/", """{"scopes_supported":["Infor-Mingle","Infor-ION"]}"""))
        assertEquals("/.well-known/openid-configuration", path)
        assertNull(scopes("$url/T/as/", """{"scopes_supported":["Infor-Mingle"]}"""))
        assertNull(scopes("$url/T/as/", "down", 500))
        // Without the tenant path, /ionapi/info decides. Version 12.0.32 gets both scopes and
        // 12.0.31 none, versionNumber 12.1 also qualifies, and an unparsable version or a 500
        // leaves sc absent.
        assertEquals(both, scopes("$url/as/", """{"version":"12.0.32"}"""))
        assertEquals("/ionapi/info", path)
        assertNull(scopes("$url/as/", """{"version":"12.0.31"}"""))
        assertEquals(both, scopes("$url/as/", """{"versionNumber":"12.1"}"""))
        assertNull(scopes("$url/as/", """{"version":"twelve"}"""))
        assertNull(scopes("$url/as/", "down", 500))

        // Neither call below may reach the server. The first follows a finished check, and the
        // second finds sc already in the config even with the state reset to -1. Both callbacks
        // still run, and the state ends at 0.
        val before = hits
        var runs = 0
        app.ensureConfigLoaded(life) { runs++ }
        field("configCheckState").setInt(app, -1)
        app.config!!.put("sc", JSONArray(listOf("openid")))
        app.ensureConfigLoaded(life) { runs++ }
        assertEquals(2, runs)
        assertEquals(before, hits)
        assertEquals(0, app.configCheckState)
    }
}

/*
 * Tests of StatusActivity for one alarm instance: name, status, days left, expiry or stop date,
 * progress bar, condition texts and members. The tests edit the service's JSON instances, or call
 * its alarm endpoints through post, before opening the screen, and then compare the shown texts. t
 * returns null for a hidden label, so the tests can tell which labels a status hides. date formats
 * a service timestamp as a MEDIUM date in the default locale and zone, optionally some days later,
 * for comparing expiry and stop labels.
 */
package com.branerix.ion.mobile.alarms

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class StatusTest : AppHost() {
    /** The status screen as the list opens it, once the alarm is shown. */
    private fun open(id: Int) = launch(StatusActivity::class.java, Intent(app, StatusActivity::class.java)
            .putExtra(AlarmsExtras.instanceIdExtra(), id)).also { a -> waitFor { a.t(R.id.tvMembers) != null } }

    /**
     * isShown also checks ancestors, so any hidden label gives null.
     */
    private fun StatusActivity.t(id: Int) = findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString()
    private val StatusActivity.progress get() = findViewById<ProgressBar>(R.id.pbTimeProgress).progress
    private fun StatusActivity.conditions() = findViewById<RecyclerView>(R.id.rvConditions).let { rv ->
        (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ") }
    }
    private fun StatusActivity.members() = findViewById<ViewGroup>(R.id.layoutDistributions).let { l ->
        (0 until l.childCount).map { texts(l.getChildAt(it)) }.filter { it.isNotEmpty() }
    }

    /**
     * Sends an empty POST under the alarm service path with the app's own Authorization header, so
     * an instance changes state without the app knowing. Returns the HTTP code and disconnects.
     */
    private fun post(path: String) = (URL(service.url() + "/T/IONSERVICES/alarmservice/v1/" + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        setRequestProperty("Authorization", app.authHeaders["Authorization"])
        responseCode.also { disconnect() }
    }

    private fun date(iso: String, addDays: Int = 0) = DateFormat.getDateInstance(DateFormat.MEDIUM)
            .format(Calendar.getInstance().apply { time = Date.from(Instant.parse(iso)); add(Calendar.DATE, addDays) }.time)

    @Test
    fun alarmStartedNowShowsItsLifetimeConditionsAndMembers() {
        signIn()
        // Started now, so the bar is at 0 and 7 days remain.
        assertEquals(200, post("instance/101/start"))
        // and a member without a last name
        service.instance(101).getJSONObject("distributionData").getJSONArray("distributions")
                .put(JSONObject().put("class", ".UserDistribution").put("identity2", "emil.stone"))
        open(101).run {
            waitFor { members().size == 2 }
            assertEquals(listOf("Late orders North", "Active", "7 days remaining", "Members: 2"),
                    listOf(R.id.tvName, R.id.tvStatus, R.id.tvDaysLeft, R.id.tvMembers).map { t(it) })
            assertEquals(0, progress)
            assertEquals("Expires on " + date(service.instance(101).getString("startDate"), addDays = 7), t(R.id.tvExpiresOn))
            // A condition with several values shows the first and "and 1 more".
            assertEquals(listOf("Warehouse In set North and 1 more", "Quantity In range 10 - 100"), conditions())
            assertEquals(listOf(listOf("AB", "Anna Berg", "Plant manager"), listOf("E", "Emil ", "Controller")), members())
        }
    }

    @Test
    fun progressDaysLeftAndEndDatesByStatus() {
        signIn()
        // 3.4 days into a week: 48 % gone, 3.6 days left shown rounded as 4
        service.instance(101).put("status", "Started").put("startDate", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(System.currentTimeMillis() - 293760000)))
        // 293760000 ms is 3.4 days. 3.4 / 7 is 48.57 %, and the bar shows 48, so the fraction is
        // cut, not rounded. The 3.6 days left show as 4.
        open(101).run { assertEquals(listOf(48, "4 days remaining"), listOf(progress, t(R.id.tvDaysLeft))) }
        // Still started a month after its start: full and expired
        open(102).run {
            // A started alarm past its end keeps the bar at 100, stays "Active" and shows
            // "Expired" as its days left.
            assertEquals(listOf(100, "Active", "Expired", "Expires on " + date("2025-06-02T08:30:00Z", addDays = 30)),
                    listOf(progress, t(R.id.tvStatus), t(R.id.tvDaysLeft), t(R.id.tvExpiresOn)))
        }
        // Ended ones: the stop date by how they ended, no days left
        listOf(103 to "Stopped|Stopped on |0", 104 to "Completed|Alert created on |0", 105 to "Expired|Expired on |100",
                106 to "Canceled|Canceled on |0").forEach { (id, s) ->
            val (status, label, percent) = s.split("|")
            open(id).run {
                // Ended alarms hide the days-left label, so t gives null. Only the expired one
                // keeps a full bar.
                assertEquals(listOf(status, label + date(service.instance(id).getString("stopDate")), null, percent.toInt()),
                        listOf(t(R.id.tvStatus), t(R.id.tvExpiresOn), t(R.id.tvDaysLeft), progress))
            }
        }
        // A draft has not started: empty labels and bar
        open(109).run { assertEquals(listOf("Draft", "Expires on ", " days remaining", 0), listOf(t(R.id.tvStatus), t(R.id.tvExpiresOn), t(R.id.tvDaysLeft), progress)) }
    }

    @Test
    fun conditionValuesAreFormattedByTypeAndMembersByKind() {
        signIn()
        fun delay(ms: Long) = JSONObject("""{"class":".ValueComparisonCondition","mainVariableName":"Delay","operator":"EQUALS","compareValue":{"class":".DurationValue","data":$ms}}""")
        // 129600000 ms is 36 hours, not whole days, and is expected in hours. 259200000 ms is
        // exactly 3 days. 0 is expected as "0 weeks".
        service.instance(107).getJSONObject("conditionData").getJSONArray("conditions").put(delay(129600000)).put(delay(259200000)).put(delay(0))
        open(107).run {
            assertEquals(listOf("Delay Equals 2 weeks", "Delay Equals 36 hours", "Delay Equals 3 days", "Delay Equals 0 weeks"), conditions())
        }
        // Seconds since the epoch as date and time in the device's zone (DATE values: below)
        val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(1748767500000L))
        open(104).run { assertEquals("LastUpdate Smaller or equal $time", conditions()[1]) }
        open(102).run {
            assertEquals(listOf("Amount Larger 5000.5", "Urgent Equals On", "Supplier Contains Steel"), conditions())
            waitFor { members().size == 2 }
            assertEquals(listOf(listOf("AB", "Anna Berg", "Plant manager"), listOf("G", "Purchasing", "Buyers and planners")),
                    members().sortedBy { it[0] })
            assertEquals("Members: 2", t(R.id.tvMembers))
        }
    }

    /** Fault: within the minute the instance is cached, the pull reloads the cached copy, not the service's. */
    @Test
    fun pullToRefreshShowsTheServiceState() {
        signIn()
        post("instance/101/start")
        open(101).run {
            waitFor { members().size == 1 }
            // The service stops the instance directly, so the screen still shows it as started
            // until it reloads.
            assertEquals(200, post("instance/101/stop"))
            // Within its minute the cached copy answers; the app drops it after its own start, stop and upload.
            app.removeCachedItem(101)
            pull(this)
            waitFor { t(R.id.tvStatus) == "Stopped" && members().size == 1 }
            assertEquals("Stopped on " + date(service.instance(101).getString("stopDate")), t(R.id.tvExpiresOn))
        }
    }

    /** A DATE value is whole days since the epoch (UTC); it shows that day in any zone. */
    @Test
    fun dateValuesKeepTheirDayWestOfUtc() {
        signIn()
        val zone = TimeZone.getDefault()
        // Changes the JVM's default zone to one west of UTC and restores it in finally, so other
        // tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            open(104).run { assertEquals("DueDate Smaller 6/1/25", conditions()[0]) }
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}

/*
 * Checks the alarm list's rules against fixed expectations: which raw statuses each filter keeps,
 * how the search box narrows the list MainActivity shows, which colour, background, label and text
 * colour each status gets, and which icon and label each condition operator gets. Each mapping is
 * written out in full, so a change to any one of them fails here.
 */
package com.branerix.ion.mobile.alarms

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.widget.TextView
import com.branerix.ion.mobile.alarms.data.AlarmStatus.*
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import com.branerix.ion.mobile.alarms.data.ConditionOperator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The list's filters and search, and the status and operator styles. */
class AlarmRulesTest : AppHost() {
    /**
     * The list includes a lower-case "started" and a null, so the filters must match exactly and
     * case-sensitively, and a missing status passes only the catch-all filters.
     */
    private val statuses = listOf("Started", "Initial", "Stopped", "Stopped_Manual", "Stopped_AlertCreated",
            "Stopped_DefinitionDeactivated", "Stopped_LifetimeExpired", "Archived", "started", null)

    @Test
    fun filtersKeepTheirStatuses() {
        // putOpt skips a null value, so the null entry builds an object with no status key at all.
        fun kept(f: (JSONObject) -> Boolean) = statuses.filter { f(JSONObject().putOpt("status", it)) }
        assertEquals(listOf("Started"), kept(ActiveAlarmsFilter))
        assertEquals(listOf("Initial"), kept(InitialAlarmsFilter))
        assertEquals(listOf("Stopped_AlertCreated"), kept(CompletedAlarmsFilter))
        assertEquals(listOf("Stopped", "Stopped_Manual", "Stopped_DefinitionDeactivated", "Stopped_LifetimeExpired"),
                kept(StoppedAlarmsFilter))
        // The three catch-all filters must keep every entry, null included, in the original order.
        for (f in listOf(ShowAllAlarmsFilter, MatchEveryAlarm, KeepAllAlarms)) assertEquals(statuses, kept(f))
    }

    /**
     * The tall screen lets all nine rows be laid out at once, because names reads only the
     * RecyclerView's attached children.
     */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    fun searchMatchesJoinedAlarmFieldsThenTemplateFields() {
        signIn()
        // Instance 108 is moved to definition 99 before the list loads, which changes the template
        // fields its row is searched by.
        service.instance(108).put("definitionId", 99)
        val m = launch(MainActivity::class.java)
        val rv = m.findViewById<RecyclerView>(R.id.rvContainer)
        fun names() = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
        // Waits until the HTTP answers have arrived and nine rows are shown, since every expected
        // result below is a subset of them.
        waitFor { names().size == 9 }
        fun search(q: String): List<String> {
            // The query is set without submitting, so the list filters on the text change alone,
            // and idle lets it redraw.
            m.findViewById<SearchView>(R.id.searchView).setQuery(q, false)
            idle()
            return names()
        }
        // name, message and owner run together; the template's name, noun and description follow a space
        assertEquals(listOf("Big late orders"), search("ORDERSbig order lateanna"))
        // One query can match several rows through different fields, and the results keep the
        // list's own order.
        assertEquals(listOf("Late orders North", "Big late orders", "Odd quantities"), search("Berg Late purchase"))
        assertEquals(listOf("Line 2 stalled", "Due this week", "Long delays"), search("productionorderproduction orders"))
        assertEquals(listOf("Archived alarm"), search("alarmold"))
    }

    @Test
    fun statusTextsColoursAndStyles() {
        // Only exact raw values parse: lower case and the empty string give UNKNOWN, while Stopped
        // and Stopped_Manual both give STOPPED.
        val parsed = mapOf("Started" to ACTIVE, "Initial" to INITIAL, "Stopped" to STOPPED, "Stopped_Manual" to STOPPED,
                "Stopped_AlertCreated" to COMPLETED, "Stopped_DefinitionDeactivated" to CANCELED,
                "Stopped_LifetimeExpired" to EXPIRED, "started" to UNKNOWN, "" to UNKNOWN)
        assertEquals(parsed, parsed.mapValues { AlarmStatusHelper.parseStatus(it.key) })
        val green = R.color.flow_status_green
        val red = R.color.flow_status_red
        val grey = R.color.flow_status_grey
        val white = android.R.color.white
        val styles = mapOf(
                INITIAL to listOf(grey, R.drawable.bkg_status_grey, "Draft", android.R.color.black),
                ACTIVE to listOf(green, R.drawable.bkg_status_green, "Active", white),
                STOPPED to listOf(red, R.drawable.bkg_status_red, "Stopped", white),
                COMPLETED to listOf(green, R.drawable.bkg_status_green, "Completed", white),
                EXPIRED to listOf(red, R.drawable.bkg_status_red, "Expired", white),
                CANCELED to listOf(red, R.drawable.bkg_status_red, "Canceled", white),
                UNKNOWN to listOf(grey, R.drawable.bkg_status_grey, "Unknown", white))
        // values() covers every AlarmStatus, so a new status without an entry in styles breaks the
        // equality.
        assertEquals(styles, values().associate {
            val (bg, text, color) = AlarmStatusHelper.getStatusStyle(it)
            // The style's text is a string resource, resolved here so labels are compared as they
            // are shown.
            it to listOf(AlarmStatusHelper.getStatusColor(it), bg, app.getString(text), color)
        })
    }

    @Test
    fun everyOperatorHasItsIconAndLabel() {
        // Icons are found by name through reflection on R.drawable, so a renamed drawable fails
        // with NoSuchFieldException rather than with a mismatch.
        val d = R.drawable::class.java
        val icons = listOf("equals_new" to "Equals", "smaller_new" to "Smaller", "larger_new" to "Larger",
                "smaller_equals_new" to "Smaller or equal", "larger_equals_new" to "Larger or equal",
                "not_equals_new" to "Not equal", "contains_new" to "Contains", "starts_new" to "Starts with",
                "ends_new" to "Ends with", "inset_new" to "In set", "in_range" to "In range", "out_range" to "Out of range")
        // Pairs are compared in ConditionOperator's declaration order, so icons must follow that
        // order with exactly one entry per operator.
        assertEquals(icons.map { (icon, label) -> d.getField("ic_$icon").getInt(null) to label },
                ConditionOperator.values().map { AlarmStatusHelper.getConditionIcon(it).let { (i, l) -> i to app.getString(l) } })
    }
}

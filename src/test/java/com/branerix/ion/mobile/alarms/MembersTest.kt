/*
 * Tests of the member picker, MembersActivity. It is opened as the editor opens it: the existing
 * distributions go in as JSON under membersExtra, and the screen shows a users tab and a groups
 * tab. open keeps its ActivityController in `screen` so that rotate can recreate the same
 * activity. rows switches the pager and reads the rows of that tab's fragment, and shown and tick
 * build on it. done presses the menu's done item and parses the returned JSON. The tests cover how
 * ticks merge with the given list, case-insensitive search by full name that keeps ticked rows,
 * and retry after error statuses from a local server.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.*
import com.branerix.ion.mobile.alarms.AlarmsExtras.membersExtra
import com.branerix.ion.mobile.alarms.members.MemberListFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MembersTest : AppHost() {
    /**
     * Set by open. Calling rotate before open throws UninitializedPropertyAccessException.
     */
    private lateinit var screen: ActivityController<MembersActivity>

    /**
     * A visible search view is taken as the sign that loading finished.
     */
    private fun loaded(a: MembersActivity) = a.also { waitFor { a.findViewById<View>(R.id.searchView).visibility == View.VISIBLE } }

    /** The picker as the editor opens it with [dists], once both tabs have loaded. */
    private fun open(dists: JSONArray) = loaded(Robolectric.buildActivity(MembersActivity::class.java,
            Intent(app, MembersActivity::class.java).putExtra(membersExtra(), dists.toString())).setup().also { screen = it }.get())

    /** The picker recreated as a rotation does. */
    private fun rotate() = loaded(screen.recreate().get())

    private fun MembersActivity.rows(tab: Int): List<View> {
        // Selects the tab and idles the looper so that tab's list lays out its rows before they
        // are read.
        findViewById<ViewPager>(R.id.pager).currentItem = tab
        idle()
        // Fragments are picked by type and indexed by tab, so this relies on their order matching
        // the tab order. Only rows the RecyclerView has attached are returned.
        val rv = supportFragmentManager.fragments.filterIsInstance<MemberListFragment>()[tab].view as RecyclerView
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The rows of tab [tab] as "name", with " ✓" when ticked. */
    private fun MembersActivity.shown(tab: Int) = rows(tab).map {
        // A ticked row named X gives "X ✓", and an unticked one gives just "X".
        it.findViewById<TextView>(R.id.tvName).text.toString() + if (it.findViewById<CheckBox>(R.id.cbChecked).isChecked) " ✓" else ""
    }

    /**
     * first() throws if no shown row has that name, for example when the search has filtered it
     * out.
     */
    private fun MembersActivity.tick(tab: Int, name: String) =
            rows(tab).first { it.findViewById<TextView>(R.id.tvName).text == name }.performClick()

    private fun MembersActivity.done(): JSONArray {
        // Each round clicks done and reports isFinishing, so the click is repeated until the
        // activity finishes. The result must then be OK, with the list as a JSON string in
        // membersExtra.
        waitFor { shadowOf(this).clickMenuItem(R.id.action_done); isFinishing }
        assertEquals(RESULT_OK, shadowOf(this).resultCode)
        return JSONArray(shadowOf(this).resultIntent.getStringExtra(membersExtra()))
    }

    /**
     * The live distributions array of a service instance. Callers that change it must copy it
     * first.
     */
    private fun dists(i: Int) = service.instance(i).getJSONObject("distributionData").getJSONArray("distributions")

    @Test
    fun tickedUsersAndGroupsReturnMergedWithTheExistingOnes() {
        signIn()
        // As the editor has them, plus a member the list does not show (Status 101)
        val given = JSONArray(dists(102).toString()).put(JSONObject("""{"class":".UserDistribution","identity2":"dora.vance"}"""))
        open(given).run {
            assertEquals(listOf("Users", "Groups"), texts(findViewById<View>(android.R.id.tabs)))
            assertEquals(listOf("Anna Berg ✓", "Ben Okafor", "Chen Li"), shown(0))
            assertEquals(listOf("Warehouse", "Purchasing ✓", "Finance"), shown(1))
            // Ticks one unticked user and one unticked group, and unticks the group that was
            // ticked.
            tick(0, "Chen Li"); tick(1, "Finance"); tick(1, "Purchasing")
        }
        // a rotation keeps the ticks
        rotate().run {
            assertEquals(listOf("Anna Berg ✓", "Ben Okafor", "Chen Li ✓"), shown(0))
            assertEquals(listOf("Warehouse", "Purchasing", "Finance ✓"), shown(1))
            // Kept ones as they were and in order, new ones after them, unticked ones gone
            assertEquals("[${given[0]},${given[2]},{\"class\":\".UserDistribution\",\"fullName\":\"Chen Li\",\"identity2\":\"chen.li\"}," +
                    "{\"class\":\".GroupDistribution\",\"identifier\":\"Finance\",\"description\":\"Finance team\"}]", done().toString())
        }
    }

    @Test
    fun searchFiltersByFullNameAndKeepsTickedOnes() {
        signIn()
        open(dists(102)).run {
            val search = findViewById<SearchView>(R.id.searchView)
            // The upper-case query matches a lower-case full name. Ticked rows stay shown whatever
            // the query.
            search.setQuery("LI", false)
            assertEquals(listOf("Anna Berg ✓", "Chen Li"), shown(0))
            assertEquals(listOf("Purchasing ✓"), shown(1))
            // A login name matches nothing, because search compares full names. Only the ticked
            // row remains.
            search.setQuery("ben.okafor", false)
            assertEquals(listOf("Anna Berg ✓"), shown(0))
            search.setQuery("okafor", false)
            tick(0, "Ben Okafor")
            search.setQuery("fin", false)
            assertEquals(listOf("Anna Berg ✓", "Ben Okafor ✓"), shown(0))
            assertEquals(listOf("Purchasing ✓", "Finance"), shown(1))
            search.setQuery("", false)
            assertEquals(listOf("Anna Berg ✓", "Ben Okafor ✓", "Chen Li"), shown(0))
            // Three ticked entries: the two ticked users and the ticked group.
            assertEquals(3, done().length())
        }
    }

    @Test
    fun errorStatusesOfTheUserServiceOfferARetry() {
        var detail = """{"Status":0,"ErrorList":["No such user"]}"""
        val users = answering { p -> 200 to if (p.endsWith("/Detail")) detail else """{"Status":0,"ErrorList":["failed"]}""" }
        try {
            // Points the saved connection's "iu" at the local server's port.
            app.saveConnection(JSONObject().put("iu", "http://127.0.0.1:${users.address.port}").put("ti", "T").toString())
            fun offersRetry(a: Activity) = waitFor { texts(a).containsAll(listOf("The data could not be loaded.", "Retry")) }
            // The user's own detail, for the picker and for a new alarm's default recipient
            offersRetry(launch(MembersActivity::class.java))
            offersRetry(launch(EditActivity::class.java, Intent(app, EditActivity::class.java).putExtra(AlarmsExtras.definitionIdExtra(), 1)))
            // The users and groups
            detail = """{"Status":1,"ErrorList":null,"UserDetailList":[{"UserGUID":"g"}]}"""
            offersRetry(launch(MembersActivity::class.java))
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            users.stop(0)
        }
    }
}

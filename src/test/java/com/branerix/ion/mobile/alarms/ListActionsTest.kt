/*
 * Checks MainActivity's alarm list against the stub service: search, the status filter popup,
 * which screen each row opens, the swipe menus for reuse, stop and delete with their failure
 * messages, and clearing the shown alarms. The screen is tall enough that all nine alarms are laid
 * out as child rows, so the row helpers read the whole list straight from the RecyclerView. Swipes
 * are real touch streams fed to the RecyclerView, with the main looper advanced and the list drawn
 * after each event, so the swipe animations run as they would on a device. Every test begins with
 * list(), which signs in, launches the list and waits for the full expected order.
 */
package com.branerix.ion.mobile.alarms

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Search, filter, open, swipe and clear-all on the list; the tall screen lays out every row. */
@Config(qualifiers = "w360dp-h1600dp")
class ListActionsTest : AppHost() {
    /**
     * Set by list(); any helper used before it throws because the property is still uninitialized.
     */
    private lateinit var m: MainActivity
    /**
     * Looked up on each access, so it always refers to the current activity's list.
     */
    private val rv get() = m.findViewById<RecyclerView>(R.id.rvContainer)
    /**
     * The full list in display order; filter and search results are checked against parts of it.
     */
    private val all = listOf("Late orders North", "Big late orders", "Line 2 stalled", "Due this week", "Odd quantities",
            "Credit watch", "Long delays", "Archived alarm", "Credit draft")

    private fun list() {
        signIn()
        m = launch(MainActivity::class.java)
        waitFor { names() == all }
    }

    /**
     * A list that is not visible, such as when the empty state shows, counts as having no rows.
     */
    private fun rows() = if (rv.visibility != View.VISIBLE) emptyList() else (0 until rv.childCount).map { rv.getChildAt(it) }
    private fun names() = rows().map { it.findViewById<TextView>(R.id.tvName).text.toString() }
    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.tvName).text == name }

    /** Lets time pass and draws the list, as the device does each frame. */
    private fun frame(ms: Long = 16) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Drawing into a 1×1 bitmap runs the list's draw pass without needing real pixels.
        rv.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    private fun touch(action: Int, down: Long, x: Float, y: Float) {
        // All events of one gesture share its down time, while each event carries the current
        // time.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        frame()
    }

    /** Drags the row by dx and lets go, then taps the swipe menu revealed on that side. */
    private fun swipeAndTap(name: String, dx: Int) {
        val y = row(name).let { it.top + it.height / 2f }
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, t, 180f, y)
        // Ten moves of dx × i / 10 in integer steps, so a dx of 150 advances 15 px each time.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, t, 180f + dx * i / 10, y)
        touch(MotionEvent.ACTION_UP, t, 180f + dx, y)
        // A full second lets the settle animation finish so the card rests open.
        frame(1000)
        // the card has moved off the middle of the menu on that side, where the finger goes
        val r = row(name)
        val card = r.findViewById<View>(R.id.vCard)
        // A right swipe reveals reuse; a left swipe reveals stop or delete, whichever is visible
        // for that row.
        val menu = (if (dx > 0) listOf(R.id.smReuse) else listOf(R.id.smStop, R.id.smDelete))
                .map { r.findViewById<View>(it) }.first { it.visibility == View.VISIBLE }
        val x = (menu.left + menu.right) / 2f
        // The tap must land on the menu, not on the shifted card.
        assertTrue(x < card.left || x > card.right)
        val t2 = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, t2, x, y)
        touch(MotionEvent.ACTION_UP, t2, x, y)
        frame(200)
    }

    /** Opens the ivFilter popup and picks the item titled title. */
    private fun pick(title: String) {
        m.findViewById<View>(R.id.ivFilter).performClick()
        idle()
        val g = WindowManagerGlobal.getInstance()
        // The filter popup is taken as the ListView under the most recently added window root.
        val popup = find(g.getRootView(g.viewRootNames.last())) { it is ListView } as ListView
        // The item is chosen by matching its title; first throws if no title matches.
        popup.performItemClick(null, (0 until popup.count).first { (popup.adapter.getItem(it) as MenuItem).title == title }, 0)
        frame()
    }

    private fun clearAllShown(): Boolean {
        frame()
        // Visibility is read after a frame, because the toolbar menu updates only after the filter
        // change has been handled.
        return m.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_clear_all).isVisible
    }

    @Test
    fun searchNarrowsTheListAndClearingRestoresIt() {
        list()
        val search = m.findViewById<SearchView>(R.id.searchView)
        search.setQuery("chen", false)
        idle()
        // "chen" matches two alarms whose names do not contain it, and the filter icon hides while
        // a query is set.
        assertEquals(listOf("Line 2 stalled", "Long delays"), names())
        assertEquals(View.GONE, m.findViewById<View>(R.id.ivFilter).visibility)
        search.setQuery("", false)
        idle()
        assertEquals(all, names())
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.ivFilter).visibility)
    }

    @Test
    fun filterPopupShowsOneStatus() {
        list()
        mapOf("Active" to listOf("Big late orders"), "Draft" to listOf("Late orders North", "Credit draft"),
                "Completed" to listOf("Due this week"),
                "Stopped" to listOf("Line 2 stalled", "Odd quantities", "Credit watch", "Long delays"), "All" to all)
                .forEach { (title, shown) ->
                    pick(title)
                    // Each filter title keeps only the alarms of that status, and All restores the
                    // full list.
                    assertEquals(title, shown, names())
                }
    }

    @Test
    fun openingAnAlarmFollowsItsStatus() {
        list()
        fun open(name: String) = row(name).findViewById<View>(R.id.vCard).performClick().let { shadowOf(app).nextStartedActivity }
        for ((name, id, canStart) in listOf(Triple("Late orders North", 101, true), Triple("Credit draft", 109, false))) {
            val edit = open(name)
            assertEquals(EditActivity::class.java.name, edit.component!!.className)
            assertEquals(id, edit.getIntExtra(AlarmsExtras.instanceIdExtra(), 0))
            // The default given to getBooleanExtra is the opposite of the expected value, so a
            // missing extra fails the check.
            assertEquals(canStart, edit.getBooleanExtra(AlarmsExtras.canStartExtra(), !canStart))
        }
        // An archived alarm opens nothing, while a stopped one opens StatusActivity for its id.
        assertNull(open("Archived alarm"))
        val status = open("Line 2 stalled")
        assertEquals(StatusActivity::class.java.name, status.component!!.className)
        assertEquals(103, status.getIntExtra(AlarmsExtras.instanceIdExtra(), 0))
    }

    @Test
    fun swipeMenusReuseStopAndDelete() {
        list()
        // A right swipe of 150 on a stopped alarm taps reuse, which opens the editor with
        // actionReuse and id 103.
        swipeAndTap("Line 2 stalled", 150)
        val reuse = shadowOf(app).nextStartedActivity
        assertEquals(EditActivity::class.java.name, reuse.component!!.className)
        assertEquals(AlarmsExtras.actionReuse(), reuse.action)
        assertEquals(103, reuse.getIntExtra(AlarmsExtras.instanceIdExtra(), 0))

        swipeAndTap("Big late orders", -150)
        waitFor { row("Big late orders").findViewById<TextView>(R.id.tvStatus).text == "Stopped" }
        // Stop on the active alarm stores Stopped_Manual while the row shows Stopped.
        assertEquals("Stopped_Manual", service.instance(102).getString("status"))

        swipeAndTap("Due this week", -150)
        waitFor { "Due this week" !in names() }
        // Delete on the completed alarm removes it from both the list and the service.
        assertNull(service.instance(104))
    }

    @Test
    fun swipeActionFailuresShowTheMessage() {
        list()
        // With tokens revoked, the delete fails with 401, and the snackbar action shows the
        // details.
        service.revokeTokens()
        swipeAndTap("Due this week", -150)
        waitFor { "The alarm could not be deleted." in texts(m) }
        m.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        idle()
        assertTrue(dialogText().any { "401 Unauthorized" in it })
        dialog()!!.dismiss()
        service.stop()
        swipeAndTap("Big late orders", -150)
        waitFor { "The alarm could not be stopped." in texts(m) }
        // With the service down the stop fails and nothing changes: 102 stays Started and all 9
        // instances remain.
        assertEquals("Started", service.instance(102).getString("status"))
        assertEquals(9, service.instances().size)
    }

    @Test
    fun clearAllDeletesTheShownAlarms() {
        list()
        assertFalse(clearAllShown())
        pick("Active")
        assertFalse(clearAllShown())
        pick("Stopped")
        // Clear all is hidden for the unfiltered list and for Active, but shown for Stopped.
        assertTrue(clearAllShown())
        shadowOf(m).clickMenuItem(R.id.action_clear_all)
        assertTrue("Delete all alarms shown in the list?" in dialogText())
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        waitFor { "No alarms" in texts(m) }
        // Only the four stopped alarms, 103, 105, 106 and 107, are gone.
        assertEquals(listOf(101, 102, 104, 108, 109), service.instances().map { it.getInt("id") })
        assertFalse(clearAllShown())
        // A search typed while the delete is under way stops the chain and reloads the list
        pick("Completed")
        shadowOf(m).clickMenuItem(R.id.action_clear_all)
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Posting the query to the list's queue types it after the confirmation has begun the
        // deletes.
        rv.post { m.findViewById<SearchView>(R.id.searchView).setQuery("this week", false) }
        waitFor { !m.findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing && "No alarms" in texts(m) }
        // Of the Completed set, only 104 is deleted before the search reloads the list.
        assertEquals(listOf(101, 102, 108, 109), service.instances().map { it.getInt("id") })
    }
}

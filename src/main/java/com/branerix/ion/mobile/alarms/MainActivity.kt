/*
 * Shows the signed-in user's alarm instances in a list and lets the user search, filter by status,
 * open, reuse, stop, delete or clear them. A reload runs fetchDefinitions first and then
 * fetchAlarms, so the definition list is in place before alarms are matched to it by definitionId.
 * The full server list is kept in alarms and the shown subset in filteredAlarms, which is
 * recomputed as alarms.filter(filter) and then pushed to the views. Server calls share the
 * SwipeRefreshLayout spinner as a busy indicator, and a load failing with 401 Unauthorized
 * triggers reauthentication followed by a retry of that load.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.branerix.ion.mobile.alarms.app.AlarmsApplication
import com.branerix.ion.mobile.alarms.data.AlarmStatus
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import com.branerix.ion.mobile.alarms.data.deleteInstance
import com.branerix.ion.mobile.alarms.data.getLiveData
import com.branerix.ion.mobile.alarms.data.stopInstance
import com.branerix.ion.mobile.alarms.adapter.AlarmAdapter
import com.branerix.ion.mobile.alarms.adapter.SwipeCallback
import com.branerix.ion.mobile.ui.FailureLayout
import ion.api.sdk.android.client.HttpMethod
import ion.api.sdk.android.client.request.Request
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the application object; server calls, sign-out and the session check in
     * onStart all go through it.
     */
    private lateinit var app: AlarmsApplication
    /**
     * Looked up on first use, after setContentView, and reused to show load errors with a retry
     * action.
     */
    private val layoutFailure: FailureLayout by lazy {
        findViewById<FailureLayout>(R.id.layoutFailure)
    }

    /**
     * Definition headers from the last successful load; alarms point into this list through their
     * definitionId field.
     */
    private var definitions: List<JSONObject> = emptyList()
    /**
     * Every alarm instance header returned by the last load, before any filter or search is
     * applied.
     */
    private var alarms: List<JSONObject> = emptyList()
    /**
     * What the list, the empty state and the options menu reflect; every assignment sets it to
     * alarms passed through the current filter.
     */
    private var filteredAlarms: List<JSONObject> = emptyList()

    /**
     * Predicate chosen through the filter popup or the search box; deleteAlarm compares this
     * reference to notice a change.
     */
    private var filter: (JSONObject) -> Boolean = KeepAllAlarms

    /**
     * Reapplies the search on every text change; both methods return false so the SearchView still
     * performs its default action.
     */
    private val searchListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Clearing the query shows the filter icon again and switches to MatchEveryAlarm,
            // which keeps every alarm regardless of the status chosen earlier in the popup.
            if (newText.isEmpty()) {
                findViewById<ImageView>(R.id.ivFilter).visibility = View.VISIBLE
                filter = MatchEveryAlarm
            } else {
                // While a query is typed the filter icon is hidden and its tint reset to gray,
                // since the text search replaces any status filter.
                findViewById<ImageView>(R.id.ivFilter).visibility = View.GONE
                findViewById<ImageView>(R.id.ivFilter).setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.flow_gray), PorterDuff.Mode.SRC_IN)
                // Matching is a case-insensitive substring test over the instance fields joined
                // with no separator, then a space, then the matching definition's fields. Because
                // fields are joined directly, a query can span two of them: instanceName Pump and
                // alertMessage Low give PumpLow, which matches the query plow.
                filter = { alarm ->
                    val text = alarm.optString("instanceName") +
                            alarm.optString("alertMessage") +
                            alarm.optString("ownerDisplayName")
                    val template = definitions.firstOrNull { it.optInt("id") == alarm.optInt("definitionId") }
                    (text + " " + (if (template == null) "" else
                        template.optString("monitorName") +
                                template.optString("nounName") +
                                template.optString("definitionDescription")))
                            .contains(newText, true)
                }
            }

            filteredAlarms = alarms.filter(filter)

            updateEmptyState()
            updateAdapter()

            return false
        }
    }

    /**
     * Passed to the adapter as the row tap action.
     */
    private val openAlarmAction: (JSONObject) -> Unit = { alarm ->
        openAlarmScreen(alarm)
    }

    /**
     * Row action that opens EditActivity in reuse mode for the instance id, after first sending
     * the synthetic touch to the list.
     */
    private val reuseAlarmAction: (JSONObject) -> Unit = { alarm ->
        simulateSwipe(findViewById<RecyclerView>(R.id.rvContainer))

        val intent = Intent(this@MainActivity, EditActivity::class.java)
        intent.action = AlarmsExtras.actionReuse()
        intent.putExtra(AlarmsExtras.instanceIdExtra(), alarm.getInt("id"))

        startActivity(intent)
    }

    /**
     * Stops the instance on the server, showing the spinner until the call ends.
     */
    private val stopAlarmAction: (JSONObject) -> Unit = { alarm ->
        simulateSwipe(findViewById<RecyclerView>(R.id.rvContainer))
        findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = true
        stopInstance(alarm.getInt("id"),
                {
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false
                    // A full reload is used instead of editing alarms locally, so the row shows
                    // the status the server now reports.
                    fetchDefinitions()
                },
                { message, retry ->
                    if (retry) {
                        // Only the session is refreshed; the stop itself is not retried, so the
                        // user has to trigger it again.
                        app.reauthenticate(DoNothingRunnable)
                    }
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false
                    // The snackbar is anchored to the list's parent, and its details action opens
                    // a dialog with the error message.
                    Snackbar.make(findViewById<RecyclerView>(R.id.rvContainer).parent as View, R.string.stop_alarm_error, Snackbar.LENGTH_LONG).apply {
                        setAction(R.string.ion_library_details) {
                            AlarmsExtras.showMessageDialog(this@MainActivity, message)
                        }
                    }.show()
                })
    }

    /**
     * Deletes one instance through the row action; success and failure follow the same pattern as
     * stopAlarmAction.
     */
    private val deleteAlarmAction: (JSONObject) -> Unit = { alarm ->
        simulateSwipe(findViewById<RecyclerView>(R.id.rvContainer))
        findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = true
        deleteInstance(alarm.getInt("id"),
                {
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false
                    fetchDefinitions()
                },
                { message, retry ->
                    if (retry) {
                        // As with stop, the failed delete is not retried after reauthentication.
                        app.reauthenticate(NoOpRunnable)
                    }
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false
                    Snackbar.make(findViewById<RecyclerView>(R.id.rvContainer).parent as View, R.string.delete_alarm_error, Snackbar.LENGTH_LONG).apply {
                        setAction(R.string.ion_library_details) {
                            AlarmsExtras.showMessageDialog(this@MainActivity, message)
                        }
                    }.show()
                })
    }

    // Dispatches a synthetic touch down on the view, followed by a touch up 100 ms later.
    private fun simulateSwipe(view: View) {
        val time = SystemClock.uptimeMillis()
        // The down event lands at x equal to two swipe button widths and y 0, with the same value
        // used as down time and event time.
        val distance = resources.getDimension(R.dimen.swipe_button_width) * 2

        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, distance, 0f, 0))
        // The up event carries this same down time and point, so the two events form one gesture.
        view.postDelayed(TouchUpRunnable(time, distance, view), 100)
    }

    /**
     * Chooses the screen by parsed status: UNKNOWN opens nothing, INITIAL opens EditActivity, and
     * any other status opens StatusActivity.
     */
    private fun openAlarmScreen(alarm: JSONObject) {
        val status = AlarmStatusHelper.parseStatus(alarm.optString("status"))

        when (status) {
            AlarmStatus.UNKNOWN -> return
            AlarmStatus.INITIAL -> {
                val intent = Intent(this, EditActivity::class.java)

                intent.putExtra(AlarmsExtras.instanceIdExtra(), alarm.getInt("id"))
                // canStart is the definition's active flag; it is false if no definition has the
                // alarm's definitionId or the flag is missing.
                intent.putExtra(AlarmsExtras.canStartExtra(), definitions.firstOrNull { it.optInt("id") == alarm.optInt("definitionId") }?.optBoolean("active") ?: false)

                startActivity(intent)
            }
            else -> {
                val intent = Intent(this, StatusActivity::class.java)

                intent.putExtra(AlarmsExtras.instanceIdExtra(), alarm.getInt("id"))

                startActivity(intent)
            }
        }
    }

    // Deletes the shown alarms one after another for as long as the filter stays unchanged.
    private fun deleteAlarm() {
        // If the filter reference changes while a delete is in flight, the chain stops after that
        // delete and the list is reloaded. A newly chosen filter therefore never drives further
        // deletions.
        val currentFilter = filter
        // Always takes the first shown alarm, and each success removes it, so the next call works
        // on the following one. Example: with shown alarms A, B and C the calls delete A, then B,
        // then C, and the fourth call finds the list empty.
        val alarm = filteredAlarms.firstOrNull()

        if (alarm != null) {
            findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = true

            deleteInstance(alarm.getInt("id"),
                    {
                        if (currentFilter == filter) {
                            // Removes the deleted object from the full list and refilters, so the
                            // recursion does not pick it again.
                            alarms = alarms.filter { it != alarm }
                            filteredAlarms = alarms.filter(filter)

                            (findViewById<RecyclerView>(R.id.rvContainer).adapter as? AlarmAdapter)?.updateData(filteredAlarms, definitions)

                            deleteAlarm()
                        } else fetchDefinitions()
                    },
                    { message, retry ->
                        if (retry) {
                            // After reauthenticating, the chain restarts from the current first
                            // shown alarm, with whatever filter is then active.
                            app.reauthenticate(Runnable {
                                deleteAlarm()
                            })
                        } else {
                            // Any other failure ends the chain; alarms already deleted stay out of
                            // the local list until the next reload.
                            findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false
                            Snackbar.make(findViewById<RecyclerView>(R.id.rvContainer).parent as View, R.string.delete_alarm_error, Snackbar.LENGTH_LONG).apply {
                                setAction(R.string.ion_library_details) {
                                    AlarmsExtras.showMessageDialog(this@MainActivity, message)
                                }
                            }.show()
                        }
                    })
        } else {
            // Reached once nothing is left to delete, including on the first call if the list is
            // empty; the reload then shows the server's state.
            findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false
            fetchDefinitions()
        }
    }

    /**
     * The activity is finished before the user cache is cleared; signOut receives this activity.
     */
    private fun logout() {
        app.signOut(this@MainActivity)
        finish()

        app.clearUserCache()
    }

    /**
     * Loads instance headers and replaces alarms with the result; fetchDefinitions calls it, so
     * definitions are current when the list is built.
     */
    private fun fetchAlarms() {
        val request = Request.builder(HttpMethod.GET, "instance/headers", Void::class.java)
                .headers(app.authHeaders)
                .build()

        findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = true

        // Errors are told apart by their text: a message containing 401 Unauthorized
        // reauthenticates and repeats this load, and any other message replaces the list with the
        // failure layout. The observer's LifecycleOwner is a lambda returning this activity's
        // lifecycle, so LiveData delivers results only while the activity is started.
        app.ionServicesClient?.getLiveData(request, JSONArray::class.java,
                errorHandler = {
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false

                    Log.e(this@MainActivity.javaClass.name, it.toString())

                    if (it != null && it.contains("401 Unauthorized")) {
                        app.reauthenticate(Runnable {
                            fetchAlarms()
                        })
                    } else {
                        // The add button is hidden while the failure layout is shown, and its
                        // retry action brings it back.
                        findViewById<FloatingActionButton>(R.id.fabAdd).hide()
                        layoutFailure.showError(R.string.data_load_error, it) {
                            findViewById<FloatingActionButton>(R.id.fabAdd).show()

                            fetchAlarms()
                        }
                    }
                })?.observe(LifecycleOwner { lifecycle }, Observer<JSONArray> {
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false

                    // A null array becomes an empty list; otherwise each index is read with
                    // optJSONObject, in order.
                    alarms = it?.let { jsonArray ->
                        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }
                    } ?: emptyList()

                    // The current filter is reapplied, so a search or status choice survives
                    // reloads.
                    filteredAlarms = alarms.filter(filter)

                    updateEmptyState()
                    updateAdapter()
                })
    }

    /**
     * Loads definition headers and, only on success, chains into fetchAlarms; onStart, pull to
     * refresh, the stop and delete actions and the end of the clear-all chain call it to reload.
     */
    private fun fetchDefinitions() {
        val request = Request.builder(HttpMethod.GET, "definition/headers", Void::class.java)
                .headers(app.authHeaders)
                .build()

        findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = true

        app.ionServicesClient?.getLiveData(request, JSONArray::class.java,
                errorHandler = {
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false

                    Log.e(this@MainActivity.javaClass.name, it.toString())

                    if (it != null && it.contains("401 Unauthorized")) {
                        // Reauthentication retries this method, which then also reloads the
                        // alarms.
                        app.reauthenticate(Runnable {
                            fetchDefinitions()
                        })
                    } else {
                        findViewById<FloatingActionButton>(R.id.fabAdd).hide()
                        layoutFailure.showError(R.string.data_load_error, it) {
                            findViewById<FloatingActionButton>(R.id.fabAdd).show()

                            fetchDefinitions()
                        }
                    }
                })?.observe(LifecycleOwner { lifecycle }, Observer<JSONArray> {
                    findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).isRefreshing = false

                    // Stored before fetchAlarms runs, since search matching, the adapter and
                    // openAlarmScreen look definitions up by id.
                    definitions = it?.let { jsonArray ->
                        (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }
                    } ?: emptyList()

                    fetchAlarms()
                })
    }

    /**
     * Creates the adapter with the four row actions on the first call and afterwards only swaps
     * its data; the options menu is then invalidated so onPrepareOptionsMenu reevaluates clear
     * all.
     */
    private fun updateAdapter() {
        val adapter = findViewById<RecyclerView>(R.id.rvContainer).adapter as? AlarmAdapter

        if (adapter == null) {
            findViewById<RecyclerView>(R.id.rvContainer).adapter = AlarmAdapter(this, filteredAlarms, definitions, openAlarmAction, reuseAlarmAction, stopAlarmAction, deleteAlarmAction)
        } else {
            adapter.updateData(filteredAlarms, definitions)
        }

        invalidateOptionsMenu()
    }

    /**
     * INVISIBLE rather than GONE keeps each view's layout space while the other one is shown.
     */
    private fun updateEmptyState() {
        if (filteredAlarms.isEmpty()) {
            findViewById<RecyclerView>(R.id.rvContainer).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.layoutEmptyState).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rvContainer).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutEmptyState).visibility = View.INVISIBLE
        }
    }

    /**
     * Request code 0 is the one used when the toolbar navigation opens UserDetailActivity;
     * RESULT_OK from there logs the user out, and other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    logout()
                }
            }
        }
    }

    /**
     * Back always asks for confirmation; yes finishes the activity, and no just closes the dialog.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this, R.style.DialogTheme).apply {
            setTitle(R.string.exit_application)
            setMessage(R.string.exit_application_message)
            setPositiveButton(android.R.string.yes) { dialog, _ ->
                dialog.cancel()

                finish()
            }
            setNegativeButton(android.R.string.no, CancelDialogClickListener)
        }.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as AlarmsApplication

        setContentView(R.layout.flow_main_content)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            startActivityForResult(Intent(this, UserDetailActivity::class.java), 0)
        }
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(searchListener)
        // The popup checks the item whose id is stored in the icon's tag, so the tag holds the
        // current status choice.
        findViewById<ImageView>(R.id.ivFilter).setOnClickListener {
            val popupMenu = PopupMenu(this, it)
            popupMenu.inflate(R.menu.filter_menu)

            for (i in 0 until popupMenu.menu.size()) {
                val menuItem = popupMenu.menu.getItem(i)

                menuItem.isCheckable = true
                menuItem.isChecked = findViewById<ImageView>(R.id.ivFilter).tag == menuItem.itemId
            }

            popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                findViewById<ImageView>(R.id.ivFilter).tag = item.itemId
                // A blue tint marks an active status filter; choosing all sets it back to gray
                // right after.
                findViewById<ImageView>(R.id.ivFilter).setColorFilter(ContextCompat.getColor(this, R.color.flow_blue), PorterDuff.Mode.SRC_IN)

                when (item.itemId) {
                    R.id.action_filter_all -> {
                        filter = ShowAllAlarmsFilter
                        findViewById<ImageView>(R.id.ivFilter).setColorFilter(ContextCompat.getColor(this, R.color.flow_gray), PorterDuff.Mode.SRC_IN)
                    }
                    R.id.action_filter_active -> filter = ActiveAlarmsFilter
                    R.id.action_filter_draft -> filter = InitialAlarmsFilter
                    R.id.action_filter_completed -> filter = CompletedAlarmsFilter
                    R.id.action_filter_stopped -> filter = StoppedAlarmsFilter
                }

                // Like a search change, a new choice is applied to the alarms already loaded,
                // without a server call.
                filteredAlarms = alarms.filter(filter)

                updateEmptyState()
                updateAdapter()

                true
            })
            popupMenu.show()
        }
        // Starts with all selected, so the first popup opens with that item checked.
        findViewById<ImageView>(R.id.ivFilter).tag = R.id.action_filter_all
        // Pull to refresh reloads definitions and then alarms.
        findViewById<SwipeRefreshLayout>(R.id.layoutRefresh).setOnRefreshListener {
            fetchDefinitions()
        }
        findViewById<RecyclerView>(R.id.rvContainer).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvContainer).layoutManager = LinearLayoutManager(this)
        // SwipeCallback handles swipes on rows; simulateSwipe sends its synthetic touch to this
        // same list.
        ItemTouchHelper(SwipeCallback()).attachToRecyclerView(findViewById<RecyclerView>(R.id.rvContainer))
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, TemplatesActivity::class.java))
        }
    }

    /**
     * Reloads on every start, but only when a session exists; updateEmptyState first sets the
     * views from the current filteredAlarms.
     */
    override fun onStart() {
        super.onStart()

        if (app.currentSession() != null) {
            updateEmptyState()
            fetchDefinitions()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.clear_all_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Clear all, like every other item in this menu, is offered only when something is shown and
     * none of the shown alarms is ACTIVE. Example: shown COMPLETED and STOPPED alarms make it
     * visible, while adding one ACTIVE alarm hides it, as does an empty list.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val hasEntries = !filteredAlarms.isEmpty()
        val noActiveEntries = filteredAlarms.none { AlarmStatusHelper.parseStatus(it.optString("status")) == AlarmStatus.ACTIVE }

        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            menuItem.isVisible = hasEntries && noActiveEntries
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_clear_all -> {
                // The confirmation is skipped when nothing is shown, yet the item still reports
                // handled; confirming starts the deleteAlarm chain over the shown alarms.
                if (!filteredAlarms.isEmpty()) {
                    AlertDialog.Builder(this, R.style.DialogTheme).apply {
                        setTitle(R.string.clear_all)
                        setMessage(R.string.clear_all_message)
                        setPositiveButton(android.R.string.yes) { dialog, _ ->
                            dialog.dismiss()

                            deleteAlarm()
                        }
                        setNegativeButton(android.R.string.no, DismissDialogClickListener)
                    }.create().show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }
}

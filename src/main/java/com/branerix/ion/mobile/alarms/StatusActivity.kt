/*
 * Shows the status of one alarm instance and the people and groups it notifies. onCreate reads the
 * id, and onStart calls loadAlarm. On success, showAlarm fills the name, status style, time
 * progress and condition list. If the alarm has distributions, it then chains loadUsers to
 * loadDistributions, which starts loadUserDistributions and loadSearchResults, and these add rows
 * to layoutDistributions. Each request turns the refresh spinner on and both of its callbacks turn
 * it off. A recoverable failure reauthenticates and repeats the same call; any other failure shows
 * layoutFailure with a retry that repeats it.
 */
package com.branerix.ion.mobile.alarms

import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.branerix.ion.mobile.alarms.adapter.ConditionListAdapter
import com.branerix.ion.mobile.alarms.data.AlarmDates
import com.branerix.ion.mobile.alarms.data.AlarmStatus
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import com.branerix.ion.mobile.alarms.data.getInstance
import com.branerix.ion.mobile.ui.FailureLayout
import kotlinx.android.synthetic.main.flow_status.*
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

class StatusActivity : BaseActivity() {
    /**
     * -1 means no id; onStart and the refresh listener check for it before loading anything.
     */
    private var alarmId = -1
    private val layoutFailure by lazy { findViewById<FailureLayout>(R.id.layoutFailure) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When a saved bundle exists, only it is read, and a missing key yields -1; the intent is
        // read only when there is no saved state.
        alarmId = savedInstanceState?.getInt(AlarmsExtras.instanceIdExtra(), -1) ?: intent.getIntExtra(AlarmsExtras.instanceIdExtra(), -1)
        setContentView(R.layout.flow_status)
        // With no id the pull-to-refresh gesture only clears its spinner, so it never spins
        // forever.
        layoutRefresh.setOnRefreshListener { if (alarmId != -1) loadAlarm() else layoutRefresh.isRefreshing = false }
        rvConditions.setHasFixedSize(true)
        rvConditions.layoutManager = LinearLayoutManager(this)
        // finish() comes after the layout and listeners are set, and the id checks elsewhere stop
        // any load from running with -1.
        if(alarmId == -1) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Loading here rather than in onCreate refetches the alarm each time the screen becomes
        // visible again.
        if (alarmId != -1) loadAlarm()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(AlarmsExtras.instanceIdExtra(), alarmId)
        super.onSaveInstanceState(outState)
    }

    private fun loadAlarm() {
        layoutRefresh.isRefreshing = true

        // The success callback passes the alarm JSON to showAlarm. The failure callback gets a
        // reason and a recoverable flag.
        getInstance(
            alarmId,
            { response ->
                layoutRefresh.isRefreshing = false
                showAlarm(response)
            },
            { reason, recoverable ->
                layoutRefresh.isRefreshing = false
                // A recoverable failure retries loadAlarm once reauthentication finishes; any
                // other failure puts the error and a retry action on layoutFailure.
                if (recoverable) app.reauthenticate(Runnable { loadAlarm() }) else layoutFailure.showError(R.string.data_load_error, reason, { loadAlarm() })
            }
        )
    }

    private fun showAlarm(alarm: JSONObject) {
        layoutBottom.visibility = View.VISIBLE
        rvConditions.visibility = View.VISIBLE
        tvName.text = alarm.optString("instanceName")
        val statusCode = alarm.optString("status")
        // The raw status string is mapped to AlarmStatus, and that value picks the badge
        // background, label text and text colour, as well as the progress tint below.
        val status = AlarmStatusHelper.parseStatus(statusCode)
        val (bg, text, color) = AlarmStatusHelper.getStatusStyle(status)
        tvStatus.setBackgroundResource(bg)
        tvStatus.setText(text)
        tvStatus.setTextColor(ContextCompat.getColor(this, color))
        (pbTimeProgress.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress)
            .setColorFilter(ContextCompat.getColor(this, AlarmStatusHelper.getStatusColor(status)), PorterDuff.Mode.SRC_IN)
        // Without a start date the labels get empty values and the bar is empty; tvDaysLeft keeps
        // whatever visibility it had before.
        if (alarm.isNull("startDate")) {
            tvExpiresOn.text = String.format(getString(R.string.expires_on_), "")
            tvDaysLeft.text = String.format(getString(R.string._days_remaining), "")
            pbTimeProgress.progress = 0
        } else {
            // stopDate is null when the stop date can't be parsed, and each terminal label then
            // formats an empty string.
            val stopDateStr = alarm.optString("stopDate")
            val stopDate = AlarmDates.parse(stopDateStr)
            val format = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM)
            when (status) {
                // Terminal states hide the days count. Only EXPIRED shows a full bar; STOPPED,
                // COMPLETED and CANCELED show an empty one.
                AlarmStatus.STOPPED -> {
                    tvDaysLeft.visibility = View.INVISIBLE
                    pbTimeProgress.progress = 0
                    tvExpiresOn.text = String.format(getString(R.string.stopped_on_), stopDate?.let { format.format(it) } ?: "")
                }
                AlarmStatus.EXPIRED -> {
                    tvDaysLeft.visibility = View.INVISIBLE
                    pbTimeProgress.progress = 100
                    tvExpiresOn.text = String.format(getString(R.string.expired_on_), stopDate?.let { format.format(it) } ?: "")
                }
                // COMPLETED formats the stop date into the alert_created_on_ label.
                AlarmStatus.COMPLETED -> {
                    tvDaysLeft.visibility = View.INVISIBLE
                    pbTimeProgress.progress = 0
                    tvExpiresOn.text = String.format(getString(R.string.alert_created_on_), stopDate?.let { format.format(it) } ?: "")
                }
                AlarmStatus.CANCELED -> {
                    tvDaysLeft.visibility = View.INVISIBLE
                    pbTimeProgress.progress = 0
                    tvExpiresOn.text = String.format(getString(R.string.canceled_on_), stopDate?.let { format.format(it) } ?: "")
                } else -> {
                    // All other statuses, ACTIVE among them, show the remaining time in the alarm
                    // period.
                    tvDaysLeft.visibility = View.VISIBLE
                    val periods = resources.getStringArray(R.array.period_values)
                    // pos is -1 when the lifetime string is not in period_values, and then the
                    // when below adds nothing.
                    val pos = periods.indexOf(alarm.optString("lifetime"))
                    val calendar = Calendar.getInstance()
                    // The bar uses the current time for ACTIVE alarms or when there is no stop
                    // date; for the other statuses it freezes at the stop date.
                    val nowMillis = if (status == AlarmStatus.ACTIVE || stopDate == null) calendar.timeInMillis else stopDate.time
                    // This moves the shared Calendar from now to the start date. The period is
                    // then added to it, so from here on `calendar` holds the end date, and that is
                    // what the expiry label shows.
                    val startInMillis = AlarmDates.parse(alarm.optString("startDate"))?.let {
                        // If startDate can't be parsed, the calendar stays at now, so the period
                        // is counted from the current moment.
                        calendar.time = it
                        calendar.timeInMillis
                    } ?: calendar.timeInMillis
                    // the lifetime's position in period_values selects the length of the alarm period
                    when(pos) {
                        0 -> calendar.add(Calendar.DATE, 1)
                        1 -> calendar.add(Calendar.DATE, 3)
                        2 -> calendar.add(Calendar.DATE, 7)
                        3 -> calendar.add(Calendar.DATE, 14)
                        // Index 4 adds a calendar month, so its length depends on the start month
                        // rather than being a fixed number of days.
                        4 -> calendar.add(Calendar.MONTH, 1)
                    }
                    val endMillis = calendar.timeInMillis
                    pbTimeProgress.max = 100
                    if (nowMillis < endMillis) {
                        // The result is the percentage of the period elapsed. For example, a start
                        // on day 0, an end on day 7 and now at day 3.5 gives 50. A lifetime not in
                        // period_values adds no period, so an end at the start shows no progress.
                        pbTimeProgress.progress = if (endMillis == startInMillis) 0 else ((nowMillis - startInMillis) * 100 / (endMillis - startInMillis)).toInt()
                        // Twelve hours are added before truncating to whole days, so the count
                        // rounds to the nearest day. For example, 2.6 days left becomes 3.1 and
                        // shows 3, while 2.4 becomes 2.9 and shows 2.
                        val days = endMillis - nowMillis + TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS)
                        tvDaysLeft.text = String.format(getString(R.string._days_remaining), TimeUnit.DAYS.convert(days, TimeUnit.MILLISECONDS).toString())
                    } else {
                        // Once the reference time reaches or passes the end, the bar is full and
                        // the days text reads expired.
                        pbTimeProgress.progress = 100
                        tvDaysLeft.setText(R.string.expired)
                    }
                    // calendar has held the end date since the period was added to it.
                    tvExpiresOn.text = String.format(getString(R.string.expires_on_), format.format(calendar.time))
                }
            }
        }
        // Attributes and conditions are copied out of their nested arrays; if either wrapper
        // object or array is missing, the list stays empty.
        val attributes = ArrayList<JSONObject>()
        alarm.optJSONObject("attributeData")?.optJSONArray("attributes")?.let {
            for(i in 0 until it.length()) attributes.add(it.optJSONObject(i))
        }
        // An existing ConditionListAdapter is given the new lists; an adapter is created only when
        // the list has none yet.
        val conditions = ArrayList<JSONObject>()
        alarm.optJSONObject("conditionData")?.optJSONArray("conditions")?.let {
            for(i in 0 until it.length()) conditions.add(it.optJSONObject(i))
        }
        (rvConditions.adapter as? ConditionListAdapter)?.updateData(conditions, attributes) ?:
                run { rvConditions.adapter = ConditionListAdapter(this, conditions, attributes, null) }
        // load distribution list
        val distributions: JSONArray = alarm.optJSONObject("distributionData")?.optJSONArray("distributions") ?: JSONArray()
        // getJSONObject throws JSONException for an element that is not an object, whereas the
        // copies above use optJSONObject.
        val array = ArrayList<JSONObject>()
        for(i in 0 until distributions.length()) {
            distributions.getJSONObject(i).let { array.add(it) }
        }
        // Old member rows are cleared before the asynchronous loads add new ones, so a refresh
        // does not repeat them.
        layoutDistributions.removeAllViews()
        if(array.isNotEmpty()) {
            loadUsers(array)
        }
        // The member count is the number of distribution entries, set at once; it does not wait
        // for the rows that the later fetches add.
        tvMembers.text = String.format(getString(R.string.members_), array.size)
    }

    private fun loadUsers(distributions: List<JSONObject>) {
        layoutRefresh.isRefreshing = true
        // Only the first entry of UserDetailList is used, and its UserGUID drives the member and
        // group requests.
        app.fetchDetail(lifecycle, { response ->
            layoutRefresh.isRefreshing = false
            // When there is an ErrorList or Status isn't 1, nothing more is loaded and no error is
            // shown.
            if(response.isNull("ErrorList") && response.optInt("Status") == 1) {
                val users = response.optJSONArray("UserDetailList")
                users.optJSONObject(0)?.let { user -> loadDistributions(user, distributions) }
            }
        }, { reason, recoverable ->
            layoutRefresh.isRefreshing = false
            if(recoverable) app.reauthenticate(Runnable { loadUsers(distributions) }) else layoutFailure.showError(R.string.data_load_error, reason, { loadUsers(distributions) })
        })
    }

    private fun loadDistributions(user: JSONObject, distributions: List<JSONObject>) {
        val userGuid = user.optString("UserGUID")
        // A blank GUID stops here, so no member or group rows are added.
        if(userGuid.isNotBlank()) {
            val userDistributions = ArrayList<JSONObject>().apply {
                // The class field splits the entries into user and group distributions, and each
                // kind is fetched only when it has entries.
                distributions.filterTo(this) { it.optString("class") == ".UserDistribution" }
            }
            if (userDistributions.isNotEmpty()) loadUserDistributions(userGuid, userDistributions)
            val groupDistributions = ArrayList<JSONObject>().apply {
                distributions.filterTo(this) { it.optString("class") == ".GroupDistribution" }
            }
            if (groupDistributions.isNotEmpty()) {
                loadSearchResults(userGuid, groupDistributions)
            }
        }
    }

    private fun loadUserDistributions(guid: String, distributions: List<JSONObject>) {
        layoutRefresh.isRefreshing = true
        app.fetchAllUsers(guid, lifecycle, { response ->
            layoutRefresh.isRefreshing = false
            // Each returned user whose UserName equals some distribution's identity2 gets one row,
            // added in response order.
            if(response.isNull("ErrorList") && response.optInt("Status") == 1) {
                val users = response.optJSONArray("UserDetailList") ?: JSONArray()
                for(i in 0 until users.length()) {
                    // A user that matches several distributions still gets only one row, since
                    // firstOrNull stops at the first match.
                    users.optJSONObject(i)?.let { user ->
                        distributions.firstOrNull { it.optString("identity2") ==  user.optString("UserName") }
                            ?. let {
                            addMemberView(guid, user)
                        }
                    }
                }
            }
        }, { reason, recoverable ->
            layoutRefresh.isRefreshing = false
            if(recoverable) app.reauthenticate(Runnable { loadUserDistributions(guid, distributions) }) else layoutFailure.showError(R.string.data_load_error, reason, { loadUserDistributions(guid, distributions) })
        })
    }

    /**
     * Each live-search result whose Name equals a group distribution's identifier gets a group
     * row.
     */
    private fun loadSearchResults(guid: String, distributions: List<JSONObject>) {
        layoutRefresh.isRefreshing = true
        app.fetchLiveSearch(guid, lifecycle, { response ->
            layoutRefresh.isRefreshing = false
            if(response.isNull("ErrorList") && response.optInt("Status") == 1) {
                val results = response.optJSONArray("LiveSearchResultList") ?: JSONArray()
                for (i in 0 until results.length()) {
                    // Results that aren't JSON objects are skipped by optJSONObject returning
                    // null.
                    results.optJSONObject(i)?.let { result ->
                        distributions.firstOrNull { it.optString("identifier") == result.optString("Name") }
                            ?. let {
                            addGroupView(result)
                        }
                    }
                }
            }
        }, { reason, recoverable ->
            layoutRefresh.isRefreshing = false
            if(recoverable) app.reauthenticate(Runnable { loadSearchResults(guid, distributions) }) else layoutFailure.showError(R.string.data_load_error, reason, { loadSearchResults(guid, distributions) })
        })
    }

    /**
     * The row keeps the group JSON as its tag, and its avatar shows a fixed letter resource
     * instead of initials.
     */
    private fun addGroupView(group: JSONObject) {
        layoutInflater.inflate(R.layout.flow_members_item, layoutDistributions, false).apply {
            tag = group
            // The text is set only when tvAvatar is a TextView in the inflated layout.
            findViewById<View>(R.id.tvAvatar).let {
                if (it is TextView) it.setText(R.string.group_first_letter)
            }
            findViewById<TextView>(R.id.tvName).text = group.optString("Name")
            findViewById<TextView>(R.id.tvDescription).text = group.optString("Description")
        }.let {
            layoutDistributions.addView(it)
            // The delimiter is inflated with attachToRoot true, so it lands right after the row
            // just added.
            layoutInflater.inflate(R.layout.flow_delimiter, layoutDistributions, true)
        }
    }

    /**
     * Member rows use the same layout and delimiter as group rows, with the user JSON as the tag.
     */
    private fun addMemberView(guid: String, user: JSONObject) {
        layoutInflater.inflate(R.layout.flow_members_item, layoutDistributions, false).apply {
            tag = user
            val firstName = user.optString("FirstName")
            val lastName = user.optString("LastName")
            // Initials take at most one character of each name, so missing names give fewer
            // letters or none.
            val initials = arrayOf(firstName.take(1), lastName.take(1)).joinToString("")
            findViewById<View>(R.id.tvAvatar).let {
                if (it is TextView) it.text = initials
            }
            findViewById<TextView>(R.id.tvName).text = "$firstName $lastName"
            // isNull is checked first because org.json's optString turns a JSON null into the text
            // "null".
            findViewById<TextView>(R.id.tvDescription).text = if(user.isNull("Title")) "" else user.optString("Title")
        }.let {
            layoutDistributions.addView(it)
            layoutInflater.inflate(R.layout.flow_delimiter, layoutDistributions, true)
        }
    }
}

package com.branerix.ion.mobile.alarms.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.branerix.ion.mobile.alarms.R
import com.branerix.ion.mobile.alarms.data.AlarmStatus
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import org.json.JSONObject

/**
 * Rows of the alarm list: the card vCard over the swipe menus that SwipeCallback reveals, smReuse
 * on the left and smStop (active alarms) or smDelete (any other) on the right.
 */
class AlarmAdapter(
        private val context: Context,
        private var alarms: List<JSONObject>,
        private var definitions: List<JSONObject>,
        private val open: (JSONObject) -> Unit,
        private val reuse: (JSONObject) -> Unit,
        private val stop: (JSONObject) -> Unit,
        private val delete: (JSONObject) -> Unit
) : RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder>() {

    class AlarmViewHolder(layout: FrameLayout) : RecyclerView.ViewHolder(layout)

    override fun getItemCount() = alarms.size

    override fun onBindViewHolder(holder: AlarmViewHolder, position: Int) {
        val alarm = alarms[position]
        val view = holder.itemView
        val status = AlarmStatusHelper.parseStatus(alarm.optString("status"))
        val (bg, text, color) = AlarmStatusHelper.getStatusStyle(status)

        view.findViewById<TextView>(R.id.tvName).text = alarm.optString("instanceName")
        view.findViewById<TextView>(R.id.tvTitle).text =
                definitions.firstOrNull { it.optInt("id") == alarm.optInt("definitionId") }?.optString("monitorName") ?: ""
        view.findViewById<TextView>(R.id.tvStatus).apply {
            setBackgroundResource(bg)
            setText(text)
            setTextColor(ContextCompat.getColor(context, color))
        }
        // The stored message is "message##category", as EditActivity writes it; the row shows the message.
        view.findViewById<TextView>(R.id.txtMessage).text =
                if (alarm.isNull("alertMessage")) "" else alarm.optString("alertMessage").split("##")[0]

        // SwipeCallback opens no left menu when smReuse is INVISIBLE, and opens smDelete on the
        // right when it is VISIBLE, else smStop.
        val active = status == AlarmStatus.ACTIVE
        view.findViewById<View>(R.id.smReuse).visibility = if (status == AlarmStatus.INITIAL) View.INVISIBLE else View.VISIBLE
        view.findViewById<View>(R.id.smStop).visibility = if (active) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.smDelete).visibility = if (active) View.GONE else View.VISIBLE
        view.tag = alarm
    }

    fun updateData(alarms: List<JSONObject>, definitions: List<JSONObject>) {
        this.alarms = alarms
        this.definitions = definitions
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlarmViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.flow_alarm_item, parent, false) as FrameLayout
        // Each click reads the row's tag, so a recycled row acts on the alarm it shows now.
        mapOf(R.id.vCard to open, R.id.smReuse to reuse, R.id.smStop to stop, R.id.smDelete to delete)
                .forEach { (id, action) -> layout.findViewById<View>(id).setOnClickListener { action(layout.tag as JSONObject) } }
        return AlarmViewHolder(layout)
    }
}

/*
 * Binds JSON alarm conditions to list rows, showing the attribute name, an operator icon with its
 * label, and a formatted comparison value. Each condition is matched to an attribute by name, and
 * that attribute's dataType decides how formatValue renders the stored values. onBindViewHolder
 * stores the condition in the row's tag, so the click listener set up once in onCreateViewHolder
 * reports whichever condition the recycled row currently shows. updateData swaps both lists
 * together and redraws every row.
 */
package com.branerix.ion.mobile.alarms.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.branerix.ion.mobile.alarms.R
import com.branerix.ion.mobile.alarms.ViewIds
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import com.branerix.ion.mobile.alarms.data.ConditionOperator
import com.branerix.ion.mobile.alarms.data.ValueType
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null onItemClick makes the list read-only: rows get no click listener and their operator views
 * are dimmed.
 */
class ConditionListAdapter(
	private val context: Context,
	private var conditions: List<JSONObject>,
	private var attributes: List<JSONObject>,
	private val onItemClick: ((JSONObject) -> Unit)?
): RecyclerView.Adapter<ConditionListAdapter.ConditionViewHolder>() {

	/**
	 * Read by index in the DURATION case: 0 is the hours label, 1 days and 2 weeks.
	 */
	private val durationValues: Array<String> by lazy { context.resources.getStringArray(R.array.duration_values) }

	class ConditionViewHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)

	/**
	 * A missing value yields an empty string, so one missing end of a range still leaves the
	 * delimiter.
	 */
	private fun formatValue(value: JSONObject?, type: ValueType): String {
		if (value == null) return ""
		var result = ""
		when (type) {
			ValueType.BOOLEAN -> result = if (value.optBoolean("data")) {
				context.getString(R.string.on)
			} else {
				context.getString(R.string.off)
			}
			ValueType.INTEGER,
			ValueType.STRING -> result = value.opt("data").toString()
			ValueType.DECIMAL -> result = value.optDouble("data").toString()
			ValueType.DATETIME -> {
				val dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT)
				// DATETIME data is in epoch seconds and is shown in the device's default time
				// zone.
				result = dateFormat.format(Date(TimeUnit.MILLISECONDS.convert(value.optLong("data"), TimeUnit.SECONDS)))
			}
			ValueType.DATE -> {
				val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT).apply { timeZone = TimeZone.getTimeZone("UTC") }
				// DATE data counts whole days since the epoch (UTC), e.g. 1 becomes 86,400,000 ms.
				result = dateFormat.format(Date(TimeUnit.MILLISECONDS.convert(value.optLong("data"), TimeUnit.DAYS)))
			}
			ValueType.DURATION -> {
				val data = value.optLong("data")
				// The largest unit that divides the duration exactly wins, e.g. 1,209,600,000 ms
				// (14 days) gives 2 weeks, and a zero duration shows as 0 weeks.
				val weeks = TimeUnit.DAYS.convert(data, TimeUnit.MILLISECONDS) / 7
				if (data == 7 * TimeUnit.MILLISECONDS.convert(weeks, TimeUnit.DAYS)) {
					// treat durations as weeks, because they are divisible by seven days
					result = "$weeks ${durationValues[2]}"
				} else {
					val days = TimeUnit.DAYS.convert(data, TimeUnit.MILLISECONDS)
					if (data == TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS)) {
						// treat durations as days, because they are whole multiples of 24 hours.
						result = "$days ${durationValues[1]}"
					} else {
						// otherwise treat durations as hours.
						result = "${TimeUnit.HOURS.convert(data, TimeUnit.MILLISECONDS)} ${durationValues[0]}"
					}
				}
			}
		}
		return result
	}

	private fun formatRange(condition: JSONObject, attribute: JSONObject?): String {
		val fromValue = condition.optJSONObject("fromValue")
		val toValue = condition.optJSONObject("toValue")
		// With no matching attribute the values are formatted as STRING; any other dataType must
		// name a ValueType constant, or valueOf throws IllegalArgumentException.
		val dataType = attribute?.optString("dataType") ?: ValueType.STRING.name
		val valueType = ValueType.valueOf(dataType)
		return formatValue(fromValue, valueType) + context.getString(R.string.range_delimiter) + formatValue(toValue, valueType)
	}

	override fun getItemCount(): Int {
		return conditions.size
	}

	override fun onBindViewHolder(holder: ConditionViewHolder, position: Int) {
		val condition = conditions[position]
		// The first attribute whose name equals the condition's mainVariableName is used; null
		// when none matches.
		val attribute =  attributes.find { it.optString("name") == condition.optString("mainVariableName") }
		val (operator, value) = when (condition.optString("class")) {
			".InSetCondition" -> {
				val values = condition.optJSONArray("stringSet") ?: JSONArray()
				val count = values.length()
				// Several values show the first plus a count of the rest, e.g. ["a","b","c"]
				// passes "a" and 2 to the format string; an empty or absent set shows the
				// empty-set text.
				val valueTxt =  if (count > 1) {
					String.format(context.getString(R.string.ui_mss_text), values.optString(0), count - 1)
				} else {
					values.optString(0, context.getString(R.string.ui_mss_empty_text))
				}
				Pair(ConditionOperator.INSET, valueTxt)
			}
			".InRangeCondition" -> Pair(ConditionOperator.INRANGE, formatRange(condition, attribute))
			".OutRangeCondition" -> Pair(ConditionOperator.OUTRANGE, formatRange(condition, attribute))
			else -> {
				val compareValue = condition.optJSONObject("compareValue")
				val dataType = attribute?.optString("dataType") ?: ValueType.STRING.name
				val valueType = ValueType.valueOf(dataType)
				// The operator field must hold a ConditionOperator constant name, or valueOf
				// throws.
				val conditionOperator = ConditionOperator.valueOf(condition.optString("operator"))
				Pair(conditionOperator, formatValue(compareValue, valueType))
			}
		}
		val (icon, description) = AlarmStatusHelper.getConditionIcon(operator)

		holder.itemView.findViewById<TextView>(ViewIds.tvAttrName).text = attribute?.optString("name") ?: context.getString(R.string.unknown)
		holder.itemView.findViewById<ImageView>(ViewIds.ivOperator).setImageResource(icon)
		holder.itemView.findViewById<TextView>(ViewIds.tvOperator).setText(description)
		holder.itemView.findViewById<TextView>(ViewIds.tvValue).text = value
		// The click listener reads this tag, so it must be refreshed on every bind.
		holder.itemView.tag = condition

		val alpha = if (onItemClick != null) { 1F } else { 0.6F }
		holder.itemView.findViewById<ImageView>(ViewIds.ivOperator).alpha = alpha
		holder.itemView.findViewById<TextView>(ViewIds.tvOperator).alpha = alpha
	}

	fun updateData(conditions: List<JSONObject>, attributes: List<JSONObject>) {
		this.conditions = conditions
		this.attributes = attributes
		// Redraws every row, since any condition's attribute match may have changed.
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConditionListAdapter.ConditionViewHolder {
		val layout = LayoutInflater.from(parent.context).inflate(R.layout.flow_condition_item, parent, false) as LinearLayout
		if (onItemClick != null) {
			layout.setOnClickListener {
				onItemClick?.invoke(layout.tag as JSONObject)
			}
		}
		return ConditionViewHolder(layout)
	}
}

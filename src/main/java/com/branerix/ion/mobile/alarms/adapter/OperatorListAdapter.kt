/*
 * Shows selectable condition operators as a single-choice list, with the chosen one at full
 * opacity and the rest dimmed. A tapped row reads its operator from the tag set during binding,
 * stores it as selected, rebinds all rows so the highlight moves, and then passes it to
 * onItemClick. Assigning selected from outside does not redraw rows on its own.
 */
package com.branerix.ion.mobile.alarms.adapter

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

class OperatorListAdapter(
	var selected: ConditionOperator,
	private var operators: List<ConditionOperator>,
	private val onItemClick: (ConditionOperator) -> Unit
): RecyclerView.Adapter<OperatorListAdapter.OperatorViewHolder>() {

	class OperatorViewHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)

	override fun getItemCount(): Int {
		return operators.size
	}

	override fun onBindViewHolder(holder: OperatorListAdapter.OperatorViewHolder, position: Int) {
		val operator = operators[position]
		val (icon, description) = AlarmStatusHelper.getConditionIcon(operator)

		holder.itemView.findViewById<ImageView>(ViewIds.ivOperator).setImageResource(icon)
		holder.itemView.findViewById<TextView>(ViewIds.tvOperator).setText(description)
		holder.itemView.tag = operator
		// Only the row equal to selected is fully opaque; every other row is drawn at 0.6.
		holder.itemView.alpha = if (operator == selected) { 1F } else { 0.6F }
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OperatorListAdapter.OperatorViewHolder {
		val layout =
			LayoutInflater.from(parent.context).inflate(R.layout.flow_operator_item, parent, false) as LinearLayout
		layout.setOnClickListener {
			selected = layout.tag as ConditionOperator
			// The old selection's row must be rebound to dim it, so the whole list is refreshed
			// rather than one row, before the callback sees the new choice.
			notifyDataSetChanged()
			onItemClick(selected)
		}
		return OperatorViewHolder(layout)
	}
}

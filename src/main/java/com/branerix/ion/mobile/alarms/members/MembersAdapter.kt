/*
 * Lists either users or groups, with one checkbox per row. Selection state comes from
 * selectedMembers, keyed by UserName for users and Name for groups. Binding stores the member JSON
 * in the row's tag. Tapping a row toggles its checkbox and reports the new state and key to the
 * hosting MembersActivity. The adapter never changes selectedMembers, so a toggle survives
 * rebinding only if the activity updates that list.
 */
package com.branerix.ion.mobile.alarms.members

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.branerix.ion.mobile.alarms.MembersActivity
import com.branerix.ion.mobile.alarms.R
import com.branerix.ion.mobile.alarms.ViewIds
import org.json.JSONObject

class MembersAdapter(private val userMode: Boolean, var members: List<JSONObject>, private val selectedMembers: ArrayList<String>) : RecyclerView.Adapter<MembersAdapter.MemberViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.flow_members_item, parent, false) as LinearLayout
    val cbChecked: CheckBox = itemView.findViewById(ViewIds.cbChecked)
    // The checkbox is always shown in this adapter.
    cbChecked.visibility = View.VISIBLE
    // The listener is set once per view but reads the tag at click time, so it always acts on the
    // member last bound to that row.
    itemView.setOnClickListener { view ->
      view.findViewById<CheckBox>(ViewIds.cbChecked).performClick()
      val member = view.tag as JSONObject
      val memberName = member.optString(if (userMode) "UserName" else "Name")
      val activity = parent.context as? MembersActivity
      activity?.onMemberCheckedChanged(userMode, view.findViewById<CheckBox>(ViewIds.cbChecked).isChecked, memberName)
    }
    return MemberViewHolder(itemView)
  }
  override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
    val member = members[position]
    val isChecked: Boolean
    if (userMode) {
      val firstName = member.optString("FirstName")
      val lastName = member.optString("LastName")
      (holder.itemView.findViewById<View>(ViewIds.tvAvatar) as? TextView)?.text = listOf(firstName.firstOrNull(), lastName.firstOrNull()).joinToString("")
      holder.itemView.findViewById<TextView>(ViewIds.tvName).text = "$firstName $lastName"
      // isNull is checked so that a JSON null shows as empty text instead of optString's "null".
      holder.itemView.findViewById<TextView>(ViewIds.tvDescription).text = if (member.isNull("Title")) "" else member.optString("Title")
      isChecked = selectedMembers.contains(member.optString("UserName"))
    } else {
      (holder.itemView.findViewById<View>(ViewIds.tvAvatar) as? TextView)?.setText(R.string.group_first_letter)
      holder.itemView.findViewById<TextView>(ViewIds.tvName).text = member.optString("Name")
      holder.itemView.findViewById<TextView>(ViewIds.tvDescription).text = member.optString("Description")
      isChecked = selectedMembers.contains(member.optString("Name"))
    }
    // Set on every bind, because recycled rows keep the previous member's checkbox state.
    holder.itemView.findViewById<CheckBox>(ViewIds.cbChecked).isChecked = isChecked
    holder.itemView.tag = member
  }

  override fun getItemCount(): Int {
    return members.size
  }

  /**
   * The holder keeps no view references, so each bind looks up the views with findViewById.
   */
  class MemberViewHolder(view: LinearLayout) : RecyclerView.ViewHolder(view)
}

package com.branerix.ion.mobile.alarms.members

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.branerix.ion.mobile.alarms.R
import org.json.JSONObject

/**
 * A tab of MembersActivity: a list through MembersAdapter, whose ticks reach the activity's
 * selection. MembersActivity may push items before the view exists, so the adapter is kept here.
 */
abstract class MemberListFragment : Fragment() {

    private var adapter = MembersAdapter(true, emptyList(), ArrayList())

    fun updateItems(items: List<JSONObject>) {
        adapter.members = items
        adapter.notifyDataSetChanged()
    }

    fun updateItems(items: List<JSONObject>, userMode: Boolean, selected: ArrayList<String>) {
        adapter = MembersAdapter(userMode, items, selected)
        (view as? RecyclerView)?.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            (inflater.inflate(R.layout.flow_member_list, container, false) as RecyclerView).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@MemberListFragment.adapter
            }
}

/*
 * Shows one JSON template object per list row, with its name and description, and opens the editor
 * when a row is tapped. The object's id is stored as the row view's tag when the row is bound. The
 * click listener, set once when the row is created, reads that tag at tap time, so it always
 * matches the template currently bound. setTemplates swaps the whole list and redraws it.
 */
package com.branerix.ion.mobile.alarms.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.branerix.ion.mobile.alarms.AlarmsExtras
import com.branerix.ion.mobile.alarms.EditActivity
import com.branerix.ion.mobile.alarms.R
import com.branerix.ion.mobile.alarms.ViewIds
import org.json.JSONObject

class TemplateAdapter(private val context: Context, private var templates: List<JSONObject>) :
        RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {

    class TemplateViewHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout)

    override fun getItemCount() = templates.size

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        val template = templates[position]

        holder.itemView.findViewById<TextView>(ViewIds.tvName).text = template.optString("monitorName")
        // A JSON null description is checked for on its own and shown as empty text.
        holder.itemView.findViewById<TextView>(ViewIds.tvDescription).text =
                if (template.isNull("definitionDescription")) ""
                else template.optString("definitionDescription")
        // getInt throws a JSONException if id is missing or is not a number.
        holder.itemView.tag = template.getInt("id")
    }

    fun setTemplates(templates: List<JSONObject>) {
        this.templates = templates
        // Every visible row is bound again, with no item-level animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val linearLayout = LayoutInflater.from(parent.context).inflate(R.layout.flow_template_item, parent, false) as LinearLayout
        // Set once for each created row. It reads the tag only when tapped, so it keeps working as
        // the row is reused for other templates.
        linearLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(context, EditActivity::class.java)
                // The cast assumes onBindViewHolder has already stored an Int id in the tag.
                intent.putExtra(AlarmsExtras.definitionIdExtra(), v.tag as Int)
                context.startActivity(intent)
            }
        })
        return TemplateViewHolder(linearLayout)
    }
}

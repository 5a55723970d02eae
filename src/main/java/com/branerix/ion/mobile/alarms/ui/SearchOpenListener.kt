/*
 * Hides the title, freeing its space, when the search view's search button is clicked.
 */
package com.branerix.ion.mobile.alarms.ui

import android.view.View
import android.widget.TextView

class SearchOpenListener(private val titleView: TextView) : View.OnClickListener {
  override fun onClick(v: View?) {
    titleView.visibility = View.GONE
  }
}

/*
 * Shows the dialog title again when the search view closes; returning false lets SearchView do its
 * default close handling.
 */
package com.branerix.ion.mobile.alarms.ui

import android.view.View
import android.widget.SearchView
import android.widget.TextView

class SearchCloseListener(private val titleView: TextView) : SearchView.OnCloseListener {
  override fun onClose(): Boolean {
    titleView.visibility = View.VISIBLE
    return false
  }
}

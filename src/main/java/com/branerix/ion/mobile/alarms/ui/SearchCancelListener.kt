/*
 * Negative-button handler for the multi-select dialog. It hides the soft keyboard using the search
 * view's window token, then cancels the dialog, so selectedItems stays unchanged.
 */
package com.branerix.ion.mobile.alarms.ui

import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView

class SearchCancelListener(
    private val context: Context, private val searchView: SearchView) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, which: Int) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as
        InputMethodManager
    imm.hideSoftInputFromWindow(searchView.windowToken, 0)

    di.cancel()
  }
}

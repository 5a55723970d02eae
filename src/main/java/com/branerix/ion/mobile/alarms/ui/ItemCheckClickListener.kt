/*
 * Forwards a click on a row's text to the checkbox cbChecked in the same parent, so tapping the
 * label toggles the row.
 */
package com.branerix.ion.mobile.alarms.ui

import android.view.View
import android.view.ViewGroup
import com.branerix.ion.mobile.alarms.R

internal object ItemCheckClickListener : View.OnClickListener {
  override fun onClick(view: View) {
    (view.parent as ViewGroup).findViewById<View>(R.id.cbChecked).performClick()
  }
}

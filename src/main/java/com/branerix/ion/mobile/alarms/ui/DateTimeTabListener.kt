/*
 * Toggles which picker is visible in the date-time dialog when a tab is selected, keyed on the
 * tab's tag.
 */
package com.branerix.ion.mobile.alarms.ui

import android.support.design.widget.TabLayout
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import com.branerix.ion.mobile.alarms.R

internal class DateTimeTabListener(private val datePicker: DatePicker,
    private val timePicker: TimePicker) : TabLayout.OnTabSelectedListener {
  override fun onTabReselected(tab: TabLayout.Tab) {}
  override fun onTabUnselected(tab: TabLayout.Tab) {}

  override fun onTabSelected(tab: TabLayout.Tab) {
    // Tags hold string resource ids; any tag other than R.string.date shows the time picker.
    // INVISIBLE keeps the hidden picker's space in the layout.
    if (R.string.date == tab.tag) {
      datePicker.visibility = View.VISIBLE
      timePicker.visibility = View.INVISIBLE
    } else {
      datePicker.visibility = View.INVISIBLE
      timePicker.visibility = View.VISIBLE
    }
  }
}

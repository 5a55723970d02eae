/*
 * Lets the user pick a calendar day in a dialog and stores it in the inherited date property as
 * midnight UTC. Each click builds a fresh dialog: a UTC Calendar is seeded from the current date
 * and sets the DatePicker in an inflated container layout, which gets a single Date tab. Done
 * writes the picked day back into that same calendar, zeroes the time and assigns it to date.
 * Cancel goes through DateCancelListener.
 */
package com.branerix.ion.mobile.alarms.ui

import android.annotation.SuppressLint
import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.TextView
import com.branerix.ion.mobile.alarms.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class DateButton(context: Context, attrs: AttributeSet) : AbstractDateButton(context, attrs) {

  // The date is midnight UTC of the picked day, so it is shown in UTC too.
  override val dateFormat: DateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).apply { timeZone = TimeZone.getTimeZone("UTC") }

  init {
    tag = ""
    setOnClickListener { buildDialog(context).show() }
  }

  private fun buildDialog(context: Context): AlertDialog {
    // The UTC fields are read so the picker shows the same day that is stored as midnight UTC, not
    // the local day, which differs for zones away from UTC.
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = date }

    val inflater = LayoutInflater.from(context)
    // No parent is passed because the dialog hosts the view; the annotation silences the lint
    // warning about a null root.
    @SuppressLint("InflateParams")
    val view = inflater.inflate(R.layout.flow_datetime_container, null)

    val datePicker: DatePicker = view.findViewById(R.id.datePicker)
    // Calendar.MONTH and DatePicker months are both zero-based, so March passes through as 2
    // unchanged.
    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH))

    val tabLayout: TabLayout = view.findViewById(android.R.id.tabs)
    tabLayout.addTab(tabLayout.newTab().apply {
      setText(R.string.date)
      // The tag is the string resource id, the same key DateTimeTabListener compares against.
      tag = R.string.date
    })

    @SuppressLint("InflateParams")
    val titleView =
        inflater.inflate(R.layout.flow_datetime_dialog_title, null) as TextView
    titleView.text = tag.toString()

    val builder = AlertDialog.Builder(context, R.style.DialogTheme).apply {
      setCustomTitle(titleView)
      setView(view)
      setCancelable(true)

      setPositiveButton(R.string.done) { di, _ ->
        calendar.set(Calendar.YEAR, datePicker.year)
        calendar.set(Calendar.MONTH, datePicker.month)
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
        // Clearing hour, minute, second and millisecond makes the result exactly midnight UTC;
        // without it the time left over from the old date would be kept.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Assigns through the base class property, replacing the previous date only when Done is
        // pressed.
        this@DateButton.date = calendar.time
        di.dismiss()
      }

      setNegativeButton(android.R.string.cancel, DateCancelListener)
    }
    return builder.create()
  }
}

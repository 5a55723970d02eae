/*
 * Lets the user pick a date and a time in one dialog and stores the result in the inherited date
 * property. Each click builds a fresh dialog from a UTC Calendar seeded with the current date,
 * which sets a DatePicker and a TimePicker shown one at a time under Date and Time tabs. Done
 * combines both pickers into that calendar, truncated to the minute, and assigns it to date.
 * Cancel goes through DateTimeCancelListener.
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
import android.widget.TimePicker
import com.branerix.ion.mobile.alarms.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class DateTimeButton(context: Context, attrs: AttributeSet) : AbstractDateButton(context, attrs) {

  /**
   * Medium date plus short time; unlike DateButton no time zone is set here, so the formatter's
   * default zone applies.
   */
  override val dateFormat: DateFormat =
      SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM,
          DateFormat.SHORT)

  init {
    tag = ""
    setOnClickListener { buildDialog(context).show() }
  }

  private fun buildDialog(context: Context): AlertDialog {
    // The pickers are filled from and read back into UTC fields, so the hour and minute the user
    // sees are UTC values.
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = date }

    val inflater = LayoutInflater.from(context)
    @SuppressLint("InflateParams")
    val view = inflater.inflate(R.layout.flow_datetime_container, null)

    val datePicker: DatePicker = view.findViewById(R.id.datePicker)
    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH))

    val timePicker: TimePicker = view.findViewById(R.id.timePicker)
    // HOUR_OF_DAY is 0 to 23 whatever the display mode, e.g. 2 PM is 14.
    timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
    timePicker.currentMinute = calendar.get(Calendar.MINUTE)
    // Only changes how the picker displays hours, following the device's 12- or 24-hour setting.
    timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context))

    val tabLayout: TabLayout = view.findViewById(android.R.id.tabs)
    tabLayout.addTab(tabLayout.newTab().apply {
      setText(R.string.date)
      // Both tags are string resource ids; DateTimeTabListener picks the visible picker by
      // comparing them.
      tag = R.string.date
    })
    tabLayout.addTab(tabLayout.newTab().apply {
      setText(R.string.time)
      tag = R.string.time
    })

    // Registered after the tabs are added, so it only reacts to later selections; which picker
    // shows first comes from the layout.
    tabLayout.addOnTabSelectedListener(DateTimeTabListener(datePicker, timePicker))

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
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.currentHour)
        calendar.set(Calendar.MINUTE, timePicker.currentMinute)
        // Seconds and milliseconds are zeroed so the stored time is whole minutes.
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // The date only changes when Done is pressed.
        this@DateTimeButton.date = calendar.time
        di.dismiss()
      }

      setNegativeButton(android.R.string.cancel, DateTimeCancelListener)
    }
    return builder.create()
  }
}

package com.branerix.ion.mobile.alarms.ui

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import java.text.DateFormat
import java.util.Date

/**
 * A button holding a date, shown through the subclass's dateFormat whenever it is set.
 */
abstract class AbstractDateButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    abstract val dateFormat: DateFormat

    var date: Date = Date()
        set(value) {
            field = value
            text = dateFormat.format(value)
        }
}

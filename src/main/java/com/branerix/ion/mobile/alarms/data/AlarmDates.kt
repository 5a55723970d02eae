package com.branerix.ion.mobile.alarms.data

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads the service's dates, such as "2024-03-05T14:30:00.000Z", in UTC.
 */
object AlarmDates {
    fun parse(text: String?): Date? {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            format.parse(text ?: return null)
        } catch (e: ParseException) {
            null
        }
    }
}

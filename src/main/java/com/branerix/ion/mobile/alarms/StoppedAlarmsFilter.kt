/*
 * Predicate that keeps an alarm when its parsed status is EXPIRED, STOPPED or CANCELED, grouping
 * those three statuses under the single stopped choice in the filter popup.
 */
package com.branerix.ion.mobile.alarms

import com.branerix.ion.mobile.alarms.data.AlarmStatus
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import org.json.JSONObject

object StoppedAlarmsFilter : (JSONObject) -> Boolean {
    override fun invoke(alarm: JSONObject): Boolean {
        val status = AlarmStatusHelper.parseStatus(alarm.optString("status"))
        return status == AlarmStatus.EXPIRED ||
                status == AlarmStatus.STOPPED ||
                status == AlarmStatus.CANCELED
    }
}

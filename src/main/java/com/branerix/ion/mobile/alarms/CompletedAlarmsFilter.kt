/*
 * Predicate that keeps an alarm only when its status field parses to COMPLETED; it is chosen from
 * the status filter popup.
 */
package com.branerix.ion.mobile.alarms

import com.branerix.ion.mobile.alarms.data.AlarmStatus
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import org.json.JSONObject

object CompletedAlarmsFilter : (JSONObject) -> Boolean {
    override fun invoke(alarm: JSONObject): Boolean {
        return AlarmStatusHelper.parseStatus(alarm.optString("status")) == AlarmStatus.COMPLETED
    }
}

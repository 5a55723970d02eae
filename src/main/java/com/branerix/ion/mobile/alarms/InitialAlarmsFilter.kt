/*
 * Predicate that keeps an alarm only when its status field parses to INITIAL; the draft entry of
 * the filter popup selects it.
 */
package com.branerix.ion.mobile.alarms

import com.branerix.ion.mobile.alarms.data.AlarmStatus
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import org.json.JSONObject

object InitialAlarmsFilter : (JSONObject) -> Boolean {
    override fun invoke(alarm: JSONObject): Boolean {
        return AlarmStatusHelper.parseStatus(alarm.optString("status")) == AlarmStatus.INITIAL
    }
}

/*
 * Predicate accepting every alarm; the all entry of the status popup selects it.
 */
package com.branerix.ion.mobile.alarms

import org.json.JSONObject

object ShowAllAlarmsFilter : (JSONObject) -> Boolean {
    override fun invoke(alarm: JSONObject): Boolean {
        return true
    }
}

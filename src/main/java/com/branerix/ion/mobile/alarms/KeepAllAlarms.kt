/*
 * Predicate that accepts every alarm; it is the starting value of the activity's filter.
 */
package com.branerix.ion.mobile.alarms

import org.json.JSONObject

object KeepAllAlarms : (JSONObject) -> Boolean {
    override fun invoke(alarm: JSONObject): Boolean {
        return true
    }
}

/*
 * Predicate that accepts every alarm; it is set when the search query is cleared.
 */
package com.branerix.ion.mobile.alarms

import org.json.JSONObject

object MatchEveryAlarm : (JSONObject) -> Boolean {
    override fun invoke(alarm: JSONObject): Boolean {
        return true
    }
}

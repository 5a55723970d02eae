package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog

/**
 * The intent and state keys, the action and the request codes that the screens pass between each
 * other, plus two small helpers they share.
 */
object AlarmsExtras {
    fun instanceIdExtra() = "com.branerix.ion.mobile.alarms.INSTANCE_ID"
    fun definitionIdExtra() = "com.branerix.ion.mobile.alarms.DEFINITION_ID"
    fun attributeExtra() = "com.branerix.ion.mobile.alarms.ATTRIBUTE"
    fun conditionExtra() = "com.branerix.ion.mobile.alarms.CONDITION"
    fun canStartExtra() = "com.branerix.ion.mobile.alarms.CAN_START"
    fun instanceJsonExtra() = "com.branerix.ion.mobile.alarms.INSTANCE_JSON"
    fun membersExtra() = "com.branerix.ion.mobile.alarms.MEMBERS"
    fun actionReuse() = "com.branerix.ion.mobile.alarms.action.REUSE"
    fun getConditionRequest() = 1
    fun getMembersRequest() = 2

    // Shows a failure's raw message, as the snackbars' details action asks for.
    fun showMessageDialog(activity: Activity, message: String?) {
        AlertDialog.Builder(activity, R.style.DialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, DismissDialogClickListener)
                .show()
    }

    // The period_strings entry at the index of value in period_values, or value itself if unknown.
    fun formatDuration(context: Context, value: String): String {
        val index = context.resources.getStringArray(R.array.period_values).indexOf(value)
        return if (index < 0) value else context.resources.getStringArray(R.array.period_strings)[index]
    }
}

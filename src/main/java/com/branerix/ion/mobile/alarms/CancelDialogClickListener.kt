/*
 * Dialog button listener that simply cancels the dialog it belongs to.
 */
package com.branerix.ion.mobile.alarms

import android.content.DialogInterface

object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

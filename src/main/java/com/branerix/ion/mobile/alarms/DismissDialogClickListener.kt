/*
 * Dialog button listener that cancels its dialog; it serves the clear-all No button.
 */
package com.branerix.ion.mobile.alarms

import android.content.DialogInterface

object DismissDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

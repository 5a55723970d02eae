/*
 * Stateless negative-button handler that cancels the date dialog without touching the stored date.
 */
package com.branerix.ion.mobile.alarms.ui

import android.content.DialogInterface

internal object DateCancelListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, which: Int) {
    di.cancel()
  }
}

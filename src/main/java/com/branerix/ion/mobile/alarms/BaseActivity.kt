package com.branerix.ion.mobile.alarms

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import com.branerix.ion.mobile.alarms.app.AlarmsApplication

open class BaseActivity : android.support.v7.app.d() {

    protected lateinit var app: AlarmsApplication
    /**
     * Never assigned here. A subclass must set it before reading it, or reading it throws.
     */
    protected lateinit var loadingSnackbar: Snackbar

    protected fun showErrorMessage(message: String)  {
        val alertDialog = android.support.v7.app.c.a(this, R.style.DialogTheme).apply {
            b(R.string.error)
            a(message)
            c(android.R.string.ok, MessageErrorDismissListener)
        }
        alertDialog.a().show()
    }

    protected fun showErrorResId(resId: Int) {
        val alertDialog = android.support.v7.app.c.a(this, R.style.DialogTheme).apply {
            b(R.string.error)
            a(resId)
            c(android.R.string.ok, ResIdErrorDismissListener)
        }
        alertDialog.a().show()
    }

    override fun k(): Boolean {
        // This delegates to onBackPressed and reports the event as handled.
        onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // app is set here, so subclasses must call super.onCreate before using it.
        app = application as AlarmsApplication
        // Skipped when i() returns null.
        i()?.d(true)
    }

    /**
     * Both listeners are stateless singletons that only cancel the dialog, so all dialogs share
     * them.
     */
    private object ResIdErrorDismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object MessageErrorDismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }
}

/*
 * Gives activities a shared parent. onCreate caches the application as AlarmsApplication and shows
 * the action bar's up arrow, and pressing that arrow acts as back. Two helpers show an error
 * dialog, one from a plain string and one from a string resource. Each dialog has an OK button
 * that cancels it. Subclasses must call super.onCreate before they read app.
 */
package com.branerix.ion.mobile.alarms

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import com.branerix.ion.mobile.alarms.app.AlarmsApplication

open class BaseActivity : android.support.v7.app.AppCompatActivity() {

    protected lateinit var app: AlarmsApplication
    /**
     * Not set in this class, so a subclass must assign it before reading it, or lateinit throws.
     */
    protected lateinit var loadingSnackbar: Snackbar

    protected fun showErrorMessage(message: String)  {
        val alertDialog = android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme).apply {
            setTitle(R.string.error)
            setMessage(message)
            setPositiveButton(android.R.string.ok, MessageErrorDismissListener)
        }
        alertDialog.create().show()
    }

    protected fun showErrorResId(resId: Int) {
        val alertDialog = android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme).apply {
            setTitle(R.string.error)
            setMessage(resId)
            setPositiveButton(android.R.string.ok, ResIdErrorDismissListener)
        }
        alertDialog.create().show()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Returning true reports the up navigation as handled.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as AlarmsApplication
        // Skipped when supportActionBar is null.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * A stateless object, so one instance serves every dialog that uses it.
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

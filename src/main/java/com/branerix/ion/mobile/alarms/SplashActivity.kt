/*
 * Runs the startup flow, deciding from state held on the application object. onCreate handles an
 * OIDC callback or an AppAuth error. Each onStart then checks in order: ask once for analytics
 * consent; with a config, open the main screen, animate or schedule a restart; with no accounts,
 * offer a QR scan; otherwise open settings. The boolean fields carry progress between onCreate,
 * repeated onStart calls and callbacks.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast
import com.branerix.ion.mobile.alarms.app.AlarmsApplication
import com.branerix.ion.mobile.config.SettingsActivity
import com.branerix.ion.mobile.qr.CodeReaderActivity
import org.json.JSONArray

class SplashActivity : android.support.v4.app.FragmentActivity() {

    /**
     * Set once an auth redirect is handed to the application. onStart then only animates the logo
     * and lets the callback decide what comes next.
     */
    private var configRequested: Boolean = false
    /**
     * Keeps onStart from registering restart intents more than once for this instance.
     */
    private var restartScheduled: Boolean = false
    private var analyticsRequested: Boolean = false
    /**
     * Reused across onStart calls so that one dialog is shown again. Either button clears it, so
     * the next onStart builds a new one.
     */
    private var scanDialog: android.support.v7.app.AlertDialog? = null
    /** Runs the delayed main-screen launch; onStop drops it, and the next onStart posts it again. */
    private val mainScreenHandler = Handler(Looper.getMainLooper())
    private lateinit var app: AlarmsApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as AlarmsApplication
        setContentView(R.layout.flow_splash)
        with(findViewById<ImageView>(ViewIds.ivLogo).imageMatrix) {
            // Multiplies the one_dp dimension by -113 to shift the logo upward, then assigns the
            // matrix back to the view.
            postTranslate(0f, resources.getDimension(R.dimen.one_dp) * -113f)
            findViewById<ImageView>(ViewIds.ivLogo).imageMatrix = this
        }

        when (intent?.data?.host) {
            "oidc_callback" -> {
                // The redirect reported an invalid scope
                if (intent?.data?.query?.contains("invalid_scope") == true) {
                    // In state 1 the "sc" array is replaced with an empty one. config must
                    // be non-null here, or the !! throws.
                    when (app.configCheckState) {
                        0 -> app.config
                        1 -> app.config!!.put("sc", JSONArray())
                    }
                    // Left false, so onStart with a config and a failed check goes on to schedule
                    // the restart.
                    restartScheduled = false
                } else {
                    // Runs once the application has processed the redirect. On success the main
                    // screen opens. An error with a message is shown in a dialog whose OK finishes
                    // the activity, and any other failure finishes at once.
                    app.handleAuthRedirect(this.intent) {
                        if (app.configCheck.isSuccess) {
                            startMainScreen()
                        } else if (app.configCheck.error?.message != null) {
                            with(
                                android.support.v7.app.AlertDialog.Builder(
                                    this,
                                    R.style.DialogTheme
                                )
                            ) {
                                setMessage(app.configCheck.error!!.message)
                                setPositiveButton(android.R.string.ok,
                                    DialogInterface.OnClickListener { _, _ ->
                                        finish()
                                    })

                                create().show()
                            }
                        } else {
                            finish()
                        }
                    }
                    // Set before the callback reports, so an onStart meanwhile animates instead of
                    // scheduling a restart.
                    configRequested = true
                }
            }
            else -> net.openid.appauth.AuthorizationException.fromIntent(intent)?.let {
                app.config = null
                val appAuthErrorDescription = it.errorDescription
                if (appAuthErrorDescription != null) {
                    Toast.makeText(app, appAuthErrorDescription, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun startMainScreen() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun openSettings() {
        startActivityForResult(Intent(this, SettingsActivity::class.java), 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Covers both request-code-0 launches, analytics and settings. Leaving either one without
        // OK closes the splash.
        if (resultCode != Activity.RESULT_OK)
            finish()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStart() {
        super.onStart()

        if (app.analyticsEnabled == null) {
            // Asked once: coming back, onStart runs before the result that closes the splash.
            if (!analyticsRequested) startActivityForResult(Intent(this, AnalyticsActivity::class.java), 0)
            analyticsRequested = true
        } else if (app.config != null) {
            if (app.configCheck.isSuccess) {
                findViewById<ImageView>(ViewIds.ivAnimLogo).let { animLogo ->
                    with(animLogo.drawable as AnimationDrawable) {
                        start()
                        // Opens the main screen after 2000 ms unless onStop drops the callback
                        // first.
                        mainScreenHandler.postDelayed({
                            startMainScreen()
                        }, 2000)
                    }
                }
            } else if (configRequested) {
                findViewById<ImageView>(ViewIds.ivAnimLogo).let { animLogo ->
                    with(animLogo.drawable as AnimationDrawable) {
                        start()
                    }
                }
            } else if (!restartScheduled) {
                val intent = Intent(this, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Once ensureConfigLoaded calls back, tied to this lifecycle, the same
                // task-clearing relaunch of this activity is passed twice as a PendingIntent with
                // request code 0.
                app.ensureConfigLoaded(lifecycle) {
                    app.setRestartIntents(
                        this,
                        PendingIntent.getActivity(this, 0, intent, 0),
                        PendingIntent.getActivity(this, 0, intent, 0)
                    )
                }
                restartScheduled = true
            }
        } else if (app.accounts.isEmpty()) {
            if (scanDialog == null) {
                with(android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme)) {
                    setMessage(R.string.scan_qr_code_message)
                    setPositiveButton(R.string.scan, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        scanDialog = null
                        startActivity(Intent(this@SplashActivity, CodeReaderActivity::class.java))
                    })
                    setNegativeButton(R.string.skip) { dialog, _ ->
                        dialog.dismiss()
                        scanDialog = null
                        openSettings()
                    }
                    // Cannot be dismissed, so the user must choose Scan or Skip.
                    setCancelable(false)
                    scanDialog = create()
                }
            }
            scanDialog!!.show()
        } else {
            // Accounts exist but there is no config, so settings opens directly.
            openSettings()
        }
    }

    override fun onStop() {
        mainScreenHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }
}

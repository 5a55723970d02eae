/*
 * Shows a consent screen where the user decides whether analytics is on. Pressing continue stores
 * the switch state on the application object, turns analytics on or off to match, and finishes
 * with RESULT_OK.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.widget.Switch
import android.widget.TextView
import com.branerix.ion.mobile.alarms.app.AlarmsApplication

class AnalyticsActivity : android.support.v7.app.AppCompatActivity() {

    private lateinit var app: AlarmsApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as AlarmsApplication

        setContentView(R.layout.ui_analytics)

        with(findViewById<TextView>(ViewIds.tvPrivacyPolicy)) {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        // The underlined privacy-policy text opens its web page with an ACTION_VIEW intent.
        findViewById<TextView>(ViewIds.tvPrivacyPolicy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/company/privacy/")))
        }

        findViewById<AppCompatButton>(ViewIds.btnContinue).setOnClickListener {
            app.analyticsEnabled = findViewById<Switch>(ViewIds.swEnabled).isChecked
            if(app.analyticsEnabled == true) {
                app.enableAnalytics()
            } else {
                app.disableAnalytics()
            }
            // SplashActivity finishes itself on any other result, so RESULT_OK is what lets
            // startup go on.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}

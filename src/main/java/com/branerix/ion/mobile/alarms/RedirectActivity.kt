/*
 * Takes incoming deep links and forwards them without showing a screen. With a cached config whose
 * check succeeded, a link opens MainActivity, and the alarms host with path /new also stacks
 * TemplatesActivity on top. Otherwise an oidc_callback link is passed on to the AppAuth redirect
 * receiver, and any other link restarts at SplashActivity. Every branch finishes this activity.
 */
package com.branerix.ion.mobile.alarms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.branerix.ion.mobile.alarms.app.AlarmsApplication
import net.openid.appauth.RedirectUriReceiverActivity

class RedirectActivity : android.support.v7.app.AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = application as AlarmsApplication

        val startIntents = mutableListOf<Intent>()

        val cachedConfig = app.config
        // A config whose check has not succeeded is handled the same as having no config.
        if (cachedConfig != null && app.configCheck.isSuccess) {
            val deepLink: Uri? = intent?.data

            // With a good config but no link data, the list stays empty and nothing is started.
            if (deepLink != null) {
                startIntents.add(
                    Intent(
                        this,
                        MainActivity::class.java
                    )
                )
                if (deepLink.host == "alarms" && deepLink.path == "/new") {
                    startIntents.add(
                        Intent(
                            this,
                            TemplatesActivity::class.java
                        )
                    )
                }
            }
        } else {
            if (intent?.data?.host == "oidc_callback") {
                val redirectIntent = Intent(this, RedirectUriReceiverActivity::class.java)
                redirectIntent.data = intent?.data
                startActivity(redirectIntent)
                finish()
                return
            }
            startIntents.add(Intent(this, SplashActivity::class.java))
        }

        if (startIntents.isNotEmpty()) {
            // Only the first intent gets the flags and becomes the task root. The rest stack above
            // it in list order, so TemplatesActivity ends up in front of MainActivity.
            startIntents[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivities(startIntents.toTypedArray())
        }
        finish()
    }
}

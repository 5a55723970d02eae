/*
 * Checks how RedirectActivity routes custom-scheme links. Each link is opened through a VIEW
 * intent, the redirect must finish itself, and the activities it started are read back. Before
 * sign-in, an OIDC callback goes to the redirect receiver while an alarm link lands on
 * SplashActivity. After sign-in, alarm links reach MainActivity, and a new-alarm link also opens
 * TemplatesActivity.
 */
package com.branerix.ion.mobile.alarms

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeepLinkTest : AppHost() {
    /** Opens the link as the system does and returns what the app started, in order, with their data. */
    private fun open(link: String): List<String> {
        val uri = Uri.parse("com.branerix.ion.mobile.alarms://$link")
        val redirect = launch(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, uri, app, RedirectActivity::class.java))
        assertEquals(true, redirect.isFinishing)
        return generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
                .map { it.component!!.shortClassName.substringAfterLast('.') + (it.data?.let { d -> " $d" } ?: "") }
    }

    @Test
    fun j4LinksFollowTheSignIn() {
        app.saveConnection(config().toString())
        assertEquals(listOf("RedirectUriReceiverActivity com.branerix.ion.mobile.alarms://oidc_callback?code=3"), open("oidc_callback?code=3"))
        assertEquals(listOf("SplashActivity"), open("alarms/new"))
        signIn()
        assertEquals(listOf("MainActivity", "TemplatesActivity"), open("alarms/new"))
        assertEquals(listOf("MainActivity"), open("alarms/101"))
    }
}

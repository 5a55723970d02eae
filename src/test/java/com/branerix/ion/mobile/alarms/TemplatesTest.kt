/*
 * Tests of the way from the list's add button to TemplatesActivity, and from a picked definition
 * to EditActivity. The first test checks the definitions' texts and the new alarm the editor
 * prepares: its title, a default name starting with today's date, one default member and the
 * content fields. The second test revokes tokens so the definitions load must sign in again, then
 * stops the service so a new definitions screen fails, and restarts it on the same port so Retry
 * loads it.
 */
package com.branerix.ion.mobile.alarms

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.branerix.ion.mobile.stub.StubService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.DateFormat
import java.util.Date

/** New alarm: add button, definitions list, editor for the picked definition. */
class TemplatesTest : AppHost() {
    @Test
    fun pickedDefinitionOpensANewAlarm() {
        signIn()
        launch(MainActivity::class.java).findViewById<View>(R.id.fabAdd).performClick()
        val t = next() as TemplatesActivity
        waitFor { "Credit limit" in texts(t) }
        // No row may show a literal "null" in place of a field.
        assertFalse("null" in texts(t))
        assertTrue(texts(t).containsAll(listOf("Late purchase orders", "Purchase orders past their due date",
                "Stalled production", "Production orders without progress")))
        val rv = t.findViewById<RecyclerView>(R.id.rvTemplates)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { "Stalled production" in texts(it) }.performClick()
        val edit = next() as EditActivity
        // The member count becomes "1 members" once the default recipient is in, and the other
        // checks wait for it.
        waitFor { edit.findViewById<TextView>(R.id.tvMembers).text == "1 members" }
        assertEquals("Stalled production", edit.title)
        // The name continues after the date and a space, so only its start is compared.
        assertTrue(edit.findViewById<EditText>(R.id.txtName).text.startsWith(
                "Stalled production " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()) + " "))
        // The content field shows the first of two fields and "and 1 more".
        assertEquals("DueDate and 1 more", edit.findViewById<TextView>(R.id.spShowInContent).text)
        edit.findViewById<View>(R.id.fabAdd).performClick()
        // The editor's add button lists the definition's attributes.
        assertTrue(dialogText().containsAll(listOf("Attributes", "DueDate", "LastUpdate", "Delay", "Line")))
    }

    @Test
    fun definitionsReauthenticateOrOfferRetry() {
        signIn()
        val main = launch(MainActivity::class.java)
        waitFor { "Late orders North" in texts(main) }
        // Revoked tokens: the definitions still appear only if the load signs in again.
        service.revokeTokens()
        main.findViewById<View>(R.id.fabAdd).performClick()
        val t = next() as TemplatesActivity
        waitFor { "Credit limit" in texts(t) }
        val port = service.port()
        service.stop()
        // The list stays in front, so its add button opens a second definitions screen, and that
        // one meets the stopped service.
        main.findViewById<View>(R.id.fabAdd).performClick()
        val failed = next() as TemplatesActivity
        waitFor { "The data could not be loaded." in texts(failed) }
        service = StubService.start(port)
        // find searches the whole window for the TextView reading Retry. The !! fails the test if
        // there is none.
        find(failed.window.decorView) { it is TextView && it.text == "Retry" }!!.performClick()
        waitFor { "Credit limit" in texts(failed) }
    }
}

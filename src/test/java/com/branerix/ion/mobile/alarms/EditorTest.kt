/*
 * Drives EditActivity under Robolectric against the stub service to check the alarm form end to
 * end: building conditions, launching their editors, saving new, stored and reused alarms as
 * drafts, ordered validation errors, starting with its failure cases, and surviving recreation.
 * Each test signs in, then opens the editor with the same intent extras the app's own screens use
 * and waits for the Start button before touching the form. Small helpers click, type, deliver
 * activity results and pick from dialogs or popup menus, so each test reads as a sequence of user
 * steps. Outcomes are read back from the service's stored instances as JSON. The tests expect a
 * newly created alarm under id 110 and a total of 9 instances when nothing is added.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.branerix.ion.mobile.stub.StubService
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The editor: the form, validation, save as draft, start, stored drafts and reuse. */
class EditorTest : AppHost() {
    /** [a] once its form shows. */
    private fun <A : Activity> formShown(a: A) = a.also { waitFor { a.findViewById<View>(R.id.btnStart).visibility == View.VISIBLE } }

    /**
     * Every editor a test uses goes through formShown, so no field is read before the form has
     * been built.
     */
    private fun editor(i: Intent) = formShown(launch(EditActivity::class.java, i))

    /** As TemplateAdapter opens it. */
    private fun fresh(def: Int) = editor(Intent(app, EditActivity::class.java).putExtra(AlarmsExtras.definitionIdExtra(), def))

    /** As MainActivity opens a draft. */
    private fun draft(id: Int, canStart: Boolean = true) = editor(Intent(app, EditActivity::class.java)
            .putExtra(AlarmsExtras.instanceIdExtra(), id).putExtra(AlarmsExtras.canStartExtra(), canStart))

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    /**
     * Each condition row becomes the list of its texts; the tests compare its first entry with
     * attribute names and look for value summaries among the rest.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.rvConditions).let { rv ->
        (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
    }

    /** Taps the named rows of a multi-select dialog (attributes or "show in content"), searches [query] and saves. */
    private fun pick(vararg names: String, query: String? = null) {
        val d = dialog() as AlertDialog
        val box = d.findViewById<ViewGroup>(R.id.container)!!
        // A row is tapped on its tvText when that view has a click listener, otherwise on the row
        // itself, so one call toggles rows of either dialog.
        for (n in names) box.findViewWithTag<View>(n).let { it.findViewById<View>(R.id.tvText).takeIf { it.hasOnClickListeners() } ?: it }.performClick()
        // setQuery with submit false only filters the rows; taps made before it keep their state
        // when the positive button saves.
        query?.let { d.findViewById<SearchView>(R.id.search_view)!!.setQuery(it, false) }
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Picks an entry of the popup menu shown last; returns the entries. */
    private fun popup(entry: String): List<String> {
        idle()
        // The menu's ListView is looked up inside the latest popup window, and its adapter items
        // are MenuItems, so their titles can be returned and matched.
        val list = find(shadowOf(app).latestPopupWindow.contentView) { it is ListView } as ListView
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        list.performItemClick(null, titles.indexOf(entry), 0)
        idle()
        return titles
    }

    /**
     * Retry is found by its visible text inside the failure view rather than by an id.
     */
    private fun retry(failure: View) = find(failure) { it is TextView && it.text == "Retry" }!!.performClick()

    /**
     * Hands the activity RESULT_OK for code with one string extra, the way a returning condition
     * or members screen would, then lets the looper run the editor's handling.
     */
    private fun result(a: Activity, code: Int, key: String, value: String) =
            shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, Intent().putExtra(key, value)).also { idle() }

    /**
     * Builds an EQUALS ValueComparisonCondition on attribute name; value is the raw JSON of
     * compareValue, such as {"class":".IntegerValue","data":5}.
     */
    private fun condition(a: Activity, name: String, value: String) = result(a, AlarmsExtras.getConditionRequest(), AlarmsExtras.conditionExtra(),
            """{"class":".ValueComparisonCondition","mainVariableName":"$name","operator":"EQUALS","compareValue":$value}""")

    /** A new alarm whose form passes validation: one condition with a value, a message. */
    private fun ready(def: Int, attr: String, value: String) = fresh(def).also {
        // A fresh form already carries members and a duration, so adding one valued condition and
        // a message is all that validation still needs.
        click(it, R.id.fabAdd)
        pick(attr)
        condition(it, attr, value)
        type(it, R.id.txtMessage, "Late")
    }

    private fun saveDraft(a: Activity) = shadowOf(a).clickMenuItem(R.id.action_save_draft).also { idle() }

    /** The class of the activity the app started last. */
    private fun started(): String? {
        var last: Intent? = null
        // Drains every started intent and keeps the last, so earlier starts do not hide the final
        // navigation; when nothing was started the result is null.
        while (true) last = shadowOf(app).nextStartedActivity ?: break
        return last?.component?.className
    }

    /**
     * Reparsing the text gives a separate object, so later changes on the service side do not
     * alter what a test holds, as reuseSavesACopyAsNewAlarm relies on.
     */
    private fun stored(id: Int) = JSONObject(service.instance(id).toString())

    @Test
    fun formBuildsConditionsAndOpensTheirEditors() {
        signIn()
        val a = fresh(1)
        // Definition 1 opens with defaults: one member, a one-day duration and two attributes
        // shown in content.
        assertEquals("1 members", text(a, R.id.tvMembers))
        assertEquals("1 day", text(a, R.id.tvDuration))
        assertEquals("Warehouse and 1 more", text(a, R.id.spShowInContent))

        click(a, R.id.fabAdd)
        val d = dialog() as AlertDialog
        val box = d.findViewById<LinearLayout>(R.id.container)!!
        box.findViewWithTag<View>("Urgent").performClick()
        d.findViewById<SearchView>(R.id.search_view)!!.setQuery("QUA", false)
        // After searching "QUA", the visible rows are Quantity, which matches, and Urgent, which
        // was ticked before the search.
        assertEquals(listOf("Quantity", "Urgent"),
                (0 until box.childCount).map { box.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { it.tag })
        pick("Quantity")
        assertEquals(listOf("Quantity", "Urgent"), rows(a).map { it[0] })

        // Tapping the second row opens the condition editor for a result, passing the definition
        // id, the attribute as JSON and the row's current condition.
        a.findViewById<RecyclerView>(R.id.rvConditions).getChildAt(1).performClick()
        val edit = shadowOf(a).nextStartedActivityForResult
        assertEquals(AlarmsExtras.getConditionRequest(), edit.requestCode)
        assertEquals(EditConditionActivity::class.java.name, edit.intent.component!!.className)
        assertEquals(1, edit.intent.getIntExtra(AlarmsExtras.definitionIdExtra(), -1))
        assertEquals("BOOLEAN", JSONObject(edit.intent.getStringExtra(AlarmsExtras.attributeExtra())).getString("dataType"))
        assertEquals("Urgent", JSONObject(edit.intent.getStringExtra(AlarmsExtras.conditionExtra())).getString("mainVariableName"))
        // A boolean true returned for Urgent keeps the row order, and the row's summary then reads
        // On.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, Intent().putExtra(AlarmsExtras.conditionExtra(),
                """{"class":".ValueComparisonCondition","mainVariableName":"Urgent","operator":"EQUALS","compareValue":{"class":".BooleanValue","data":true}}"""))
        idle()
        assertEquals(listOf("Quantity", "Urgent"), rows(a).map { it[0] })
        assertTrue(rows(a)[1].contains("On"))

        click(a, R.id.tvMembers)
        val members = shadowOf(a).nextStartedActivityForResult
        assertEquals(AlarmsExtras.getMembersRequest(), members.requestCode)
        assertEquals(MembersActivity::class.java.name, members.intent.component!!.className)
        // The members screen receives the current recipients as a JSON array in the members extra.
        assertEquals("anna.berg", JSONArray(members.intent.getStringExtra(AlarmsExtras.membersExtra())).getJSONObject(0).getString("identity2"))
        shadowOf(a).receiveResult(members.intent, Activity.RESULT_OK, Intent().putExtra(AlarmsExtras.membersExtra(),
                """[{"class":".UserDistribution","identity2":"chen.li"},{"class":".GroupDistribution","identifier":"Finance"}]"""))
        idle()
        // One user and one group distribution count as 2 members.
        assertEquals("2 members", text(a, R.id.tvMembers))

        type(a, R.id.txtMessage, "Late ")
        a.findViewById<EditText>(R.id.txtMessage).text.append("@")
        // Typing @ at the end of the message opens a popup of attribute names; picking one
        // replaces the @ with the name in brackets plus a space, so "Late @" becomes "Late
        // [Quantity] ".
        assertEquals(listOf("Warehouse", "Quantity"), popup("Quantity"))
        assertEquals("Late [Quantity] ", text(a, R.id.txtMessage))
        // The category field behaves the same way when it starts empty.
        a.findViewById<EditText>(R.id.txtCategory).text.append("@")
        popup("Warehouse")
        assertEquals("[Warehouse] ", text(a, R.id.txtCategory))

        click(a, R.id.layoutCaption)
        // Tapping the caption turns its arrow by 180 degrees.
        assertEquals(180f, a.findViewById<View>(R.id.ivCaption).rotation, 0f)
    }

    @Test
    fun newAlarmIsSavedAsDraft() {
        signIn()
        val a = ready(1, "Supplier", """{"class":".StringValue","data":"Steel"}""")
        click(a, R.id.btnDuration)
        // Durations are stored as ISO-8601 periods, so the chosen 2 weeks is saved as P2W.
        assertEquals(listOf("1 day", "3 days", "1 week", "2 weeks", "1 month"), popup("2 weeks"))
        assertEquals("2 weeks", text(a, R.id.tvDuration))
        click(a, R.id.spShowInContent)
        // the search keeps Warehouse unticked
        pick("Warehouse", "Supplier", query = "r")
        click(a, R.id.cbAsEmail)
        type(a, R.id.txtName, "Steel orders")
        type(a, R.id.txtCategory, "Buying")
        saveDraft(a)
        // Saving a draft returns to MainActivity; only then is the stored instance read.
        waitFor { started() == MainActivity::class.java.name }

        val s = stored(110)
        assertEquals("Initial", s.getString("status"))
        assertEquals("Steel orders", s.getString("instanceName"))
        // Message and category are stored together in alertMessage joined by ##, so "Late" and
        // "Buying" give "Late##Buying".
        assertEquals("Late##Buying", s.getString("alertMessage"))
        assertEquals("P2W", s.getString("lifetime"))
        assertEquals("Steel", s.getJSONObject("conditionData").getJSONArray("conditions").getJSONObject(0).getJSONObject("compareValue").getString("data"))
        val dist = s.getJSONObject("distributionData").getJSONArray("distributions").getJSONObject(0)
        assertEquals("anna.berg", dist.getString("identity2"))
        // Ticking cbAsEmail sets sendEmail on the default distribution.
        assertTrue(dist.getBoolean("sendEmail"))
        val shown = s.getJSONObject("attributeData").getJSONArray("attributes").let { at ->
            (0 until at.length()).map { at.getJSONObject(it) }.filter { it.getBoolean("showInResult") }.map { it.getString("name") }
        }
        // Supplier was ticked and Warehouse unticked in the dialog, leaving Supplier and Quantity
        // shown, in that order.
        assertEquals(listOf("Supplier", "Quantity"), shown)
    }

    @Test
    fun validationMessagesInOrderThenDraftIsUpdated() {
        signIn()
        // Draft 101 is stripped of name, message, lifetime, conditions and distributions, so each
        // check fails in turn.
        service.instance(101).put("instanceName", JSONObject.NULL).put("alertMessage", JSONObject.NULL).put("lifetime", JSONObject.NULL)
                .put("conditionData", JSONObject().put("conditions", JSONArray()))
                .put("distributionData", JSONObject().put("distributions", JSONArray()))
        val a = draft(101)
        // Each step corrects only the field the previous save complained about, so the errors must
        // arrive in the order listed below.
        val steps = listOf<() -> Unit>(
                { type(a, R.id.txtName, "Checked") },
                { click(a, R.id.fabAdd); pick("Amount") },
                { condition(a, "Amount", """{"class":".DecimalValue","data":2.5}""") },
                { result(a, AlarmsExtras.getMembersRequest(), AlarmsExtras.membersExtra(), """[{"class":".GroupDistribution","identifier":"Finance"}]""") },
                { click(a, R.id.btnDuration); popup("3 days") },
                { type(a, R.id.txtMessage, "Look") })
        val messages = steps.map { fix ->
            saveDraft(a)
            // The error dialog's texts are captured before it is dismissed and the next correction
            // is applied.
            dialogText().also { dialog()?.dismiss(); fix() }
        }
        // Every message is a dialog with the title Error and an OK button.
        assertEquals(listOf(R.string.error_empty_name, R.string.error_no_conditions, R.string.error_empty_condition,
                R.string.error_no_distributions, R.string.error_select_duration, R.string.error_empty_message).map { listOf("Error", a.getString(it), "OK") },
                messages)
        saveDraft(a)
        waitFor { started() == MainActivity::class.java.name }
        val s = stored(101)
        assertEquals("Checked", s.getString("instanceName"))
        assertEquals("Look", s.getString("alertMessage"))
        assertEquals("P3D", s.getString("lifetime"))
        assertEquals("Initial", s.getString("status"))
        // Still 9 instances, so saving a stored draft updates it in place.
        assertEquals(9, service.instances().size)
    }

    @Test
    fun startCreatesStartsAndReturnsToList() {
        signIn()
        val a = ready(1, "Quantity", """{"class":".IntegerValue","data":5}""")
        // Start and the add button stand above the collapsed sheet.
        fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        val sheetTop = top(a.findViewById(R.id.layoutBottom))
        // The window location gives each view's top; the bottom of Start and of the add button
        // must not pass the sheet's top.
        for (id in listOf(R.id.btnStart, R.id.fabAdd)) a.findViewById<View>(id).let { assertTrue(top(it) + it.height <= sheetTop) }
        click(a, R.id.btnStart)
        // Start both creates and starts the new alarm, and success is reported in a dialog.
        waitFor { dialogText().contains(a.getString(R.string.upload_start_alarm_success)) }
        assertEquals("Started", stored(110).getString("status"))
        // A started alarm gets a non-empty startDate.
        assertTrue(stored(110).getString("startDate").isNotEmpty())
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the success dialog returns to the list.
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test
    fun inactiveDefinitionBlocksCreateAndStart() {
        signIn()
        // Definition 3 is inactive: creation is refused before anything is stored, so the count
        // stays at 9.
        val fresh = ready(3, "Balance", """{"class":".DecimalValue","data":1.0}""")
        click(fresh, R.id.btnStart)
        waitFor { dialogText().contains(fresh.getString(R.string.create_alarm_inactive_error)) }
        assertEquals(9, service.instances().size)

        // The list was loaded while the definition was active: the service refuses the start.
        val stale = draft(109)
        click(stale, R.id.btnStart)
        waitFor { dialogText().contains(stale.getString(R.string.start_alarm_inactive_error)) }
        // The refused start leaves draft 109 in Initial.
        assertEquals("Initial", stored(109).getString("status"))

        val known = draft(109, canStart = false)
        type(known, R.id.txtName, "Renamed")
        click(known, R.id.btnStart)
        // With canStart false the error shows at once, with no wait.
        assertTrue(dialogText().contains(known.getString(R.string.start_alarm_inactive_error)))
        Thread.sleep(200)
        idle()
        // After a short pause, the stored name is still the original, so the rename was not
        // uploaded.
        assertEquals("Credit draft", stored(109).getString("instanceName"))
    }

    @Test
    fun startFailuresOfferRetry() {
        signIn()
        val fresh = ready(1, "Quantity", """{"class":".IntegerValue","data":5}""")
        val a = draft(101)
        val failure = a.findViewById<View>(R.id.layoutFailure)
        // The port is kept so the restarted stub listens where the app already connects.
        val port = service.port()
        service.stop()
        click(fresh, R.id.btnStart)
        // For a new alarm, the failure shows as a snackbar whose action opens the details, here a
        // refused connection.
        waitFor { texts(fresh).contains(fresh.getString(R.string.create_alarm_error)) }
        click(fresh, R.id.snackbar_action)
        assertTrue(dialogText()[0].contains("Connection refused"))
        dialog()!!.dismiss()
        click(a, R.id.btnStart)
        waitFor { failure.visibility == View.VISIBLE }
        // For a stored draft, the failure shows in layoutFailure with the upload error.
        assertTrue(texts(failure).contains(a.getString(R.string.upload_alarm_error)))

        // service is reassigned so the rest of the test talks to the restarted stub.
        service = StubService.start(port)
        val seeded = service.instance(101)
        retry(failure)
        // The upload is in, its answer not yet handed to the app: the service now refuses the start.
        repeat(500) { if (service.instance(101) === seeded) Thread.sleep(20) }
        // Pointing the instance at definition 99 makes the following start fail, so the failure
        // text now names the start step.
        service.instance(101).put("definitionId", 99)
        waitFor { failure.visibility == View.VISIBLE }
        assertTrue(texts(failure).contains(a.getString(R.string.start_alarm_error)))
        // Restoring definition 1 lets the second retry go through to Started.
        service.instance(101).put("definitionId", 1)
        retry(failure)
        waitFor { dialogText().contains(a.getString(R.string.upload_start_alarm_success)) }
        assertEquals("Started", stored(101).getString("status"))
    }

    @Test
    fun storedDraftShowsItsFormAndDialogKeepsTickedConditions() {
        signIn()
        val a = draft(101)
        assertEquals("Late orders North", text(a, R.id.txtName))
        assertEquals(listOf("Warehouse", "Quantity"), rows(a).map { it[0] })
        // The Warehouse condition holds two values, summarised as "North and 1 more".
        assertTrue(rows(a)[0].contains("North and 1 more"))
        assertEquals("1 members", text(a, R.id.tvMembers))
        assertEquals("Order late", text(a, R.id.txtMessage))
        assertEquals("Purchasing", text(a, R.id.txtCategory))
        assertEquals("1 week", text(a, R.id.tvDuration))
        assertTrue(a.findViewById<CheckBox>(R.id.cbAsEmail).isChecked)

        click(a, R.id.fabAdd)
        // Picking Warehouse again unticks it and drops its row; Supplier is appended after
        // Quantity.
        pick("Warehouse", "Supplier")
        assertEquals(listOf("Quantity", "Supplier"), rows(a).map { it[0] })
        // Quantity's range condition reads "10 - 100".
        assertTrue(rows(a)[0].contains("10 - 100"))
    }

    @Test
    fun reuseSavesACopyAsNewAlarm() {
        signIn()
        val before = stored(102).toString()
        // actionReuse with instance 102 opens that alarm's form to be saved as a new one.
        val a = editor(Intent(app, EditActivity::class.java).setAction(AlarmsExtras.actionReuse()).putExtra(AlarmsExtras.instanceIdExtra(), 102))
        assertEquals("Big late orders", text(a, R.id.txtName))
        saveDraft(a)
        waitFor { started() == MainActivity::class.java.name }
        val copy = stored(110)
        assertEquals("Big late orders", copy.getString("instanceName"))
        assertEquals("Initial", copy.getString("status"))
        // The copy is a new Initial instance without startDate but with all 3 conditions and 2
        // distributions, while 102's text stays exactly as before.
        assertFalse(copy.has("startDate"))
        assertEquals(3, copy.getJSONObject("conditionData").getJSONArray("conditions").length())
        assertEquals(2, copy.getJSONObject("distributionData").getJSONArray("distributions").length())
        assertEquals(before, stored(102).toString())
    }

    /** The editor opened by [i], recreated as a rotation does after [edit]. */
    private fun rotated(i: Intent, edit: (Activity) -> Unit): Activity {
        // setup runs the activity through create, start and resume; recreate saves its state,
        // destroys it and builds a new instance from that state, as a configuration change does.
        val c = Robolectric.buildActivity(EditActivity::class.java, i).setup()
        edit(formShown(c.get()))
        return formShown(c.recreate().get())
    }

    @Test
    fun rotationKeepsTheEditsOfStoredAndNewAlarms() {
        signIn()
        // A stored draft whose cached copy has run out is not loaded again over an added condition
        val draft = rotated(Intent(app, EditActivity::class.java).putExtra(AlarmsExtras.instanceIdExtra(), 101)) {
            click(it, R.id.fabAdd)
            pick("Urgent")
            // With 101 gone from the cache, a reload after recreation would have to fetch it
            // again; three rows afterwards show the added Urgent row survived.
            app.removeCachedItem(101)
        }
        assertEquals(listOf("Warehouse", "Quantity", "Urgent"), rows(draft).map { it[0] })
        // A new alarm's default recipient is not fetched again over the picked members
        val fresh = rotated(Intent(app, EditActivity::class.java).putExtra(AlarmsExtras.definitionIdExtra(), 1)) {
            result(it, AlarmsExtras.getMembersRequest(), AlarmsExtras.membersExtra(), """[{"class":".UserDistribution","identity2":"chen.li"},{"class":".GroupDistribution","identifier":"Finance"}]""")
        }
        // Two members after recreation show the picked result was kept over the default recipient.
        assertEquals("2 members", text(fresh, R.id.tvMembers))
    }
}

package com.branerix.ion.mobile.alarms

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.branerix.ion.mobile.alarms.AlarmsExtras.conditionExtra
import com.branerix.ion.mobile.alarms.data.ConditionOperator
import com.branerix.ion.mobile.alarms.data.ConditionOperator.*
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConditionEditorTest : AppHost() {
    /**
     * The refusal text for blank or unusable values; the tests below show it also covers numbers
     * past Int, a lone point and a lone sign.
     */
    private val EMPTY = "Enter a value for every condition."

    private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    /**
     * An instance's attributes sit under attributeData.attributes.
     */
    private fun attrs(i: JSONObject) = list(i.getJSONObject("attributeData").getJSONArray("attributes"))

    /** The editor as EditActivity opens it for [cond] on the attribute [name]. */
    private fun open(name: String, cond: JSONObject = JSONObject().put("class", ".ValueComparisonCondition")
            .put("mainVariableName", name).put("operator", "EQUALS"), edit: (JSONObject) -> Unit = {}): EditConditionActivity {
        // The first instance with an attribute of that name supplies the definition id. edit runs
        // on the attribute before it is serialised into the intent, for example to set
        // hasCodeValues.
        val inst = service.instances().first { i -> attrs(i).any { it.optString("name") == name } }
        val attr = attrs(inst).first { it.optString("name") == name }.also(edit)
        return launch(EditConditionActivity::class.java, Intent(app, EditConditionActivity::class.java)
                .putExtra(AlarmsExtras.definitionIdExtra(), inst.getInt("definitionId"))
                .putExtra(AlarmsExtras.attributeExtra(), attr.toString()).putExtra(conditionExtra(), cond.toString()))
    }

    private fun <T : View> EditConditionActivity.v(id: Int) = findViewById<T>(id)

    private fun EditConditionActivity.pick(op: ConditionOperator) {
        val rv = v<RecyclerView>(R.id.rvOperators)
        // Rows are bound only once they are scrolled into view, so each position is scrolled to
        // and idled before its holder is looked up; the row tagged with op is clicked.
        for (i in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(i)
            idle()
            rv.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { it.tag == op }?.let { it.performClick(); idle(); return }
        }
        fail("no $op")
    }

    /**
     * zip pairs the texts with the value, from and to fields in that order, so type("", "10",
     * "100") leaves the single value blank and fills the range.
     */
    private fun EditConditionActivity.type(vararg text: String) =
            listOf(R.id.txtValue, R.id.txtFromValue, R.id.txtToValue).zip(text).forEach { (id, t) -> v<EditText>(id).setText(t) }

    /** Done, once the codes are in: the condition JSON returned. */
    private fun EditConditionActivity.done(): JSONObject {
        // Done is clicked repeatedly until the activity finishes, because code values may still be
        // loading from the service.
        waitFor { shadowOf(this).clickMenuItem(R.id.action_done); isFinishing }
        assertEquals(RESULT_OK, shadowOf(this).resultCode)
        return JSONObject(shadowOf(this).resultIntent.getStringExtra(conditionExtra()))
    }

    /**
     * All numbers become Double, so 2 and 2.0 or Int and Long compare equal; objects become maps,
     * so key order does not matter.
     */
    private fun norm(x: Any?): Any? = when (x) {
        is JSONObject -> x.keys().asSequence().associateWith { norm(x.get(it)) }
        is JSONArray -> (0 until x.length()).map { norm(x.get(it)) }
        is Number -> x.toDouble()
        else -> x
    }

    private fun same(expected: String, actual: JSONObject) = assertEquals(norm(JSONObject(expected)), norm(actual))

    /**
     * data is inserted raw, so a string value must carry its own quotes, as "\"South\"" does.
     */
    private fun vc(name: String, op: String, type: String, data: Any) =
            """{"class":".ValueComparisonCondition","mainVariableName":"$name","operator":"$op","compareValue":{"class":".$type","data":$data}}"""

    /**
     * incl sets both includeFrom and includeTo.
     */
    private fun range(name: String, cls: String, incl: Boolean, type: String, from: Any, to: Any) =
            """{"class":".$cls","mainVariableName":"$name","includeFrom":$incl,"includeTo":$incl,"fromValue":{"class":".$type","data":$from},"toValue":{"class":".$type","data":$to}}"""

    /** 1 June 2025 (8:45 with [time]) through the date button's picker. */
    private fun EditConditionActivity.pickDate(time: Boolean = false) {
        v<TextView>(R.id.btnValue).performClick()
        // DatePicker months are zero-based, so 5 is June.
        dialog()!!.findViewById<DatePicker>(R.id.datePicker).updateDate(2025, 5, 1)
        if (time) dialog()!!.findViewById<TimePicker>(R.id.timePicker).apply { hour = 8; minute = 45 }
        button(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun eachValueTypeReturnsItsConditionJson() {
        signIn()
        // "a, b ,c" is split on commas and trimmed to a, b and c.
        same("""{"class":".InSetCondition","mainVariableName":"Supplier","stringSet":["a","b","c"]}""",
                open("Supplier").run { pick(INSET); type("a, b ,c"); done() })
        same(range("Quantity", "InRangeCondition", true, "IntegerValue", 10, 100),
                open("Quantity").run { pick(INRANGE); type("", "10", "100"); done() })
        // OUTRANGE returns both bounds exclusive and INRANGE both inclusive; the 2 typed as
        // DecimalValue matches 2.0 through norm.
        same(range("Amount", "OutRangeCondition", false, "DecimalValue", 1.5, 2),
                open("Amount").run { pick(OUTRANGE); type("", "1.5", "2"); done() })
        // Code values: the single spinner for EQUALS, the multi-select dialog for INSET
        same(vc("Warehouse", "NOTEQUALS", "StringValue", "\"South\""), open("Warehouse").run {
            // Three code values must load before selecting; index 1 gives South.
            waitFor { v<Spinner>(R.id.spValue).count == 3 }
            pick(NOTEQUALS); v<Spinner>(R.id.spValue).setSelection(1); done()
        })
        same("""{"class":".InSetCondition","mainVariableName":"Warehouse","stringSet":["North","East"]}""", open("Warehouse").run {
            waitFor { v<Spinner>(R.id.spValue).count == 3 }
            pick(INSET)
            v<TextView>(R.id.spMultiValue).performClick()
            val rows = dialog()!!.findViewById<ViewGroup>(R.id.container)
            // Ticking rows 0 and 2 gives North and East, shown as the first one plus a count.
            listOf(0, 2).forEach { rows.getChildAt(it).findViewById<CheckBox>(R.id.cbChecked).performClick() }
            button(AlertDialog.BUTTON_POSITIVE)
            assertEquals("North and 1 more", v<TextView>(R.id.spMultiValue).text.toString())
            done()
        })
        same(vc("Urgent", "NOTEQUALS", "BooleanValue", true), open("Urgent").run {
            // The click turns the switch on, so the returned value is true.
            pick(NOTEQUALS); v<Switch>(R.id.swValue).performClick()
            assertEquals("On", v<Switch>(R.id.swValue).text.toString()); done()
        })
        // Dates through their pickers: days and seconds since the epoch, picked in UTC
        same(vc("DueDate", "SMALLER", "DateValue", 20240), open("DueDate").run { pick(SMALLER); pickDate(); done() })
        // 20240 days after the epoch is 1 June 2025. Times 86400 that is 1748736000 s, and adding
        // 8 h 45 min (31500 s) gives 1748767500.
        same(vc("LastUpdate", "LARGEREQUALS", "DateTimeValue", 1748767500), open("LastUpdate").run { pick(LARGEREQUALS); pickDate(true); done() })
        // Durations in milliseconds (the other units: in the stored conditions' round trip)
        same(vc("Delay", "EQUALS", "DurationValue", 1814400000), open("Delay").run { v<Spinner>(R.id.spValue).setSelection(2); type("3"); done() })
    }

    /**
     * A refused Done shows a dialog with Error and the message and leaves the activity running.
     * The dialog is dismissed so the next dialog() finds a new one.
     */
    private fun EditConditionActivity.refused(message: String) {
        shadowOf(this).clickMenuItem(R.id.action_done)
        idle()
        assertTrue(dialogText().toString(), dialogText().containsAll(listOf("Error", message)))
        assertFalse(isFinishing)
        dialog()!!.dismiss()
    }

    @Test
    fun wrongValuesShowAnErrorAndKeepTheEditorOpen() {
        signIn()
        open("Supplier").refused(EMPTY)
        // Numbers: blank, past the Int range, a lone point or a lone sign
        open("Delay").run { refused(EMPTY); type("3000000000"); refused(EMPTY) }
        // A range with an empty end, or with a lone point as its start, is refused with the same
        // message.
        open("Amount").run { pick(OUTRANGE); type("", "5", ""); refused(EMPTY); type("", ".", "2"); refused(EMPTY) }
        open("Quantity").run {
            // A lone minus is not a number.
            type("-"); refused(EMPTY)
            // From 100 to 10 is refused with its own message, while equal ends 5 and 5 pass.
            pick(INRANGE); type("", "100", "10")
            refused("In range: the first value must not be larger than the second.")
            type("", "5", "5")
            same(range("Quantity", "InRangeCondition", true, "IntegerValue", 5, 5), done())
        }
        // Codes the service does not have: the failure layout with the reason
        open("Supplier") { it.put("hasCodeValues", true) }.run {
            // With hasCodeValues set, the editor asks the service for the attribute's codes, and
            // the failure layout must show the 404 it gets.
            waitFor { v<View>(R.id.layoutFailure).visibility == View.VISIBLE }
            assertTrue(texts(this).toString(), texts(this).any { "404" in it })
        }
    }

    @Test
    fun storedConditionsLoadIntoTheViewsAndComeBackUnchanged() {
        signIn()
        // Every condition stored in the instances, plus a Delay of 129600000 ms (129600 s, so 36
        // hours), which matches the last shown entry.
        val stored = service.instances().flatMap { list(it.getJSONObject("conditionData").getJSONArray("conditions")) } +
                JSONObject(vc("Delay", "EQUALS", "DurationValue", 129600000))
        // The expected day is formatted in UTC, like the picker's midnight, while the date-time
        // uses the default zone.
        val day = DateFormat.getDateInstance(DateFormat.MEDIUM).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(20240 * 86400000L))
        val time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(1748767500000L))
        // Each entry lists the texts its stored condition must show, split on ; when several views
        // carry them, in the same order as stored.
        val shown = "North and 1 more|10;100|5000.5|On|Steel|2;days|2|$day|$time|1;5|East|10000.0|2;weeks|Ltd|Nord|36;hours".split("|")
        // A stored condition with no expected texts fails here first.
        assertEquals(shown.size, stored.size)
        stored.zip(shown).forEach { (c, texts) ->
            open(c.getString("mainVariableName"), c).run {
                waitFor { texts(this).containsAll(texts.split(";")) }
                // Done must return the loaded condition unchanged.
                same(c.toString(), done())
            }
        }
    }

    /** The picker gives midnight UTC of the picked day; the button shows that day in any zone. */
    @Test
    fun aPickedDateShowsItsDayWestOfUtc() {
        val zone = TimeZone.getDefault()
        // Midnight UTC on 1 June is 20:00 on 31 May in New York, so formatting in the local zone
        // would show the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            open("DueDate").run { pickDate(); assertEquals("Jun 1, 2025", v<TextView>(R.id.btnValue).text.toString()) }
        } finally {
            // The default zone is global to the JVM, so it is restored even when the assertion
            // fails.
            TimeZone.setDefault(zone)
        }
    }
}

/*
 * Lets the user edit one alarm condition for a single attribute and hands the result back to the
 * caller as a JSON string. onCreate reads the attribute, the condition and a definition id.
 * createOperatorList then inflates input views that match the attribute's dataType into the
 * layoutValue container and picks the operators to offer. bindConditionValue fills those views
 * from the existing condition, and choosing an operator afterwards only toggles which views are
 * visible. The done action reads the visible views back into a new condition, sets it as the
 * RESULT_OK extra and finishes. For coded attributes, loadCodes fetches the allowed values, and
 * while its snackbar shows the done action is ignored.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.Switch
import com.branerix.ion.mobile.alarms.adapter.OperatorListAdapter
import com.branerix.ion.mobile.alarms.data.AlarmStatusHelper
import com.branerix.ion.mobile.alarms.data.ConditionOperator
import com.branerix.ion.mobile.alarms.data.ValueType
import com.branerix.ion.mobile.alarms.data.getLiveData
import com.branerix.ion.mobile.alarms.ui.AbstractDateButton
import com.branerix.ion.mobile.alarms.ui.MultiSelectSpinner
import com.branerix.ion.mobile.ui.FailureLayout
import ion.api.sdk.android.client.HttpMethod
import ion.api.sdk.android.client.request.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The three fields below hold all of the editing state. onCreate sets them, onSaveInstanceState
 * carries them across recreation, and only the done action replaces condition.
 */
class EditConditionActivity : BaseActivity() {

    /**
     * Lazy, so it must not be touched before setContentView. Its first use is as the loading
     * snackbar's anchor, after the layout is set.
     */
    private val layoutFailure by lazy { findViewById<FailureLayout>(R.id.layoutFailure) }

    /**
     * Stays -1 when neither saved state nor intent carries it. Its only use is in the codes
     * request path.
     */
    private var definitionId = -1
    /**
     * The keys read are name, dataType and hasCodeValues. A missing name makes onCreate finish at
     * once. dataType must name a ValueType constant, because ValueType.valueOf throws for any
     * other string, including when the key is absent.
     */
    private var attribute = JSONObject()
    /**
     * Its class decides whether it is handled as a range, a set or a plain comparison. When class
     * is none of the three known ones, operator must name a ConditionOperator or onCreate throws
     * at valueOf.
     */
    private var condition = JSONObject()

    /**
     * Copies the existing condition into the views that createOperatorList has already added, so
     * it must run after that method. Set and range conditions are handled first and return early.
     * All other conditions need a compareValue, and without one the views keep their defaults.
     */
    private fun bindConditionValue(view: View) {
        when (condition.optString("class")) {
            ".InSetCondition" -> {
                // A missing stringSet is treated as an empty set.
                val values = condition.optJSONArray("stringSet") ?: JSONArray()
                val codings = Array(values.length()) { values.optString(it) }
                if (attribute.optBoolean("hasCodeValues")) {
                    val spValue = view.findViewById<Spinner>(R.id.spValue).apply {
                        visibility = View.GONE
                    }
                    // With code values the set is edited in the multi-select spinner, which takes
                    // the stored values as its selection before the codes arrive.
                    view.findViewById<MultiSelectSpinner>(R.id.spMultiValue).apply {
                        visibility = View.VISIBLE
                        selectedItems = codings.toList()
                        // Inside the callback, items is the loaded array while this.items is the
                        // spinner's property. The single spinner is filled too, so switching to
                        // EQUALS or NOTEQUALS later has choices.
                        loadCodes { items ->
                            spValue.adapter = ArrayAdapter<String>(
                                this@EditConditionActivity, android.R.layout.simple_spinner_dropdown_item, items
                            )
                            this.items = items.toList()
                            // Assigned to itself after items is replaced, so its setter runs again
                            // with the loaded items in place.
                            selectedItems = selectedItems
                        }
                    }
                } else {
                    // Free-text sets are shown comma-separated, and the done action splits on
                    // commas and trims. So ["a", "b"] shows as "a, b" and saves back as ["a",
                    // "b"].
                    view.findViewById<EditText>(R.id.txtValue).apply {
                        setText(codings.joinToString(", "))
                    }
                }
                return
            }
            ".OutRangeCondition", ".InRangeCondition" -> {
                // Bounds are shown as their raw data text. A missing fromValue or toValue leaves
                // that field empty.
                condition.optJSONObject("fromValue")?.let {
                    view.findViewById<EditText>(R.id.txtFromValue).apply {
                        setText(it.opt("data").toString())
                    }
                }
                condition.optJSONObject("toValue")?.let {
                    view.findViewById<EditText>(R.id.txtToValue).apply {
                        setText(it.opt("data").toString())
                    }
                }
                // Switches the container to the range inputs. The ?. calls let layouts without
                // these ids pass.
                view.findViewById<View>(R.id.layoutString)?.visibility = View.GONE
                view.findViewById<View>(R.id.layoutRange)?.visibility = View.VISIBLE
                return
            }
        }
        // A plain comparison without compareValue leaves every input at the default
        // createOperatorList gave it.
        val compareValue = condition.optJSONObject("compareValue") ?: return
        val valueType = ValueType.valueOf(attribute.optString("dataType"))
        when (valueType) {
            ValueType.STRING, ValueType.DECIMAL, ValueType.INTEGER -> {
                if (attribute.optBoolean("hasCodeValues")) {
                    // The stored value is matched as text against the loaded codes, so an integer
                    // 5 selects the code "5".
                    val value = compareValue.opt("data").toString()
                    val spValue = view.findViewById<Spinner>(R.id.spValue)
                    val spMultiValue = view.findViewById<MultiSelectSpinner>(R.id.spMultiValue)
                    // The selection can only be made once the codes arrive. If no code matches
                    // value, the spinner keeps its first item.
                    loadCodes { codes ->
                        val adapter = ArrayAdapter<String>(
                            this@EditConditionActivity, android.R.layout.simple_spinner_dropdown_item, codes
                        )
                        spValue.adapter = adapter
                        for (i in 0 until adapter.count) {
                            if (value == adapter.getItem(i)) {
                                // The false argument skips the selection animation.
                                spValue.setSelection(i, false)
                                break
                            }
                        }
                        // The multi-select spinner gets the codes too, so switching to INSET has
                        // choices. selectedItems is reassigned so its setter runs with the new
                        // items.
                        spMultiValue.apply {
                            items = codes.toList()
                            selectedItems = selectedItems
                        }
                    }
                } else {
                    // Decimals go through optDouble, so a stored 5 shows as "5.0". Other types
                    // show the raw data text.
                    view.findViewById<EditText>(R.id.txtValue).apply {
                        setText(
                            if (valueType == ValueType.DECIMAL) compareValue.optDouble("data").toString()
                            else compareValue.opt("data").toString()
                        )
                    }
                }
            }
            ValueType.BOOLEAN -> {
                view.findViewById<Switch>(R.id.swValue).apply {
                    isChecked = compareValue.optBoolean("data")
                    // The label is set here as well because the listener added in
                    // createOperatorList fires only when the checked state changes. Binding false
                    // onto an unchecked switch is no change, so the listener would not run.
                    setText(if (isChecked) R.string.on else R.string.off)
                }
            }
            ValueType.DATETIME -> {
                // DateTime data is seconds since the epoch, so 86400 becomes 86400000 ms.
                val value = compareValue.optLong("data")
                val date = Date(TimeUnit.MILLISECONDS.convert(value, TimeUnit.SECONDS))
                view.findViewById<AbstractDateButton>(R.id.btnValue).apply {
                    this.date = date
                }
            }
            ValueType.DATE -> {
                // Date data is whole days since the epoch, so 2 becomes 172800000 ms.
                val value = compareValue.optLong("data")
                val date = Date(TimeUnit.MILLISECONDS.convert(value, TimeUnit.DAYS))
                view.findViewById<AbstractDateButton>(R.id.btnValue).apply {
                    this.date = date
                }
            }
            ValueType.DURATION -> {
                // Show the duration in weeks, days or hours, whichever unit holds the stored milliseconds exactly
                val value = compareValue.optLong("data")
                // it is the whole number of days in value, truncated. For 1209600000 ms (14 days),
                // it is 14, and 2 weeks rebuilt in ms equals value, so position 2 and amount 2 are
                // used.
                val amount = TimeUnit.DAYS.convert(value, TimeUnit.MILLISECONDS).let {
                    // A stored 0 passes this first test and shows as 0 weeks. Spinner positions
                    // follow the order the done action expects: 0 hours, 1 days, 2 weeks.
                    if (value == TimeUnit.MILLISECONDS.convert(
                            it / 7, TimeUnit.DAYS
                        ) * 7
                    ) {
                        view.findViewById<Spinner>(R.id.spValue).setSelection(2)
                        it / 7
                    } else if (value == TimeUnit.MILLISECONDS.convert(it, TimeUnit.DAYS)) {
                        // 259200000 ms (3 days) fails the weeks test because 3 / 7 is 0, then
                        // passes this one and selects position 1 with amount 3.
                        view.findViewById<Spinner>(R.id.spValue).setSelection(1)
                        it
                    } else {
                        // 18000000 ms has it at 0, fails both tests and is shown as 5 hours. Any
                        // remainder under an hour is dropped.
                        val hours = TimeUnit.HOURS.convert(value, TimeUnit.MILLISECONDS)
                        view.findViewById<Spinner>(R.id.spValue).setSelection(0)
                        view.findViewById<EditText>(R.id.txtValue).setText(hours.toString())
                        // Returns because the hours text is already set. The weeks and days cases
                        // fall through to the setText below.
                        return
                    }
                }
                view.findViewById<EditText>(R.id.txtValue).setText(amount.toString())
            }
        }
    }

    /**
     * Whether text parses as the number that valueType stores, so "-", "." or a value past the
     * Int range is refused like a blank one. Other types take any text.
     */
    private fun isNumber(text: String, valueType: ValueType) = when (valueType) {
        ValueType.INTEGER -> text.toIntOrNull() != null
        ValueType.DECIMAL -> text.toDoubleOrNull() != null
        else -> true
    }

    /**
     * Inflates the input views for the attribute's dataType, adds them to the layoutValue
     * container and returns the operators offered. The six comparisons listed first remain for
     * DATETIME, DATE, DURATION and the null branch, which never reassign operators. Must run after
     * setContentView and after loadingSnackbar exists, since the coded branch may call loadCodes.
     */
    private fun createOperatorList(): List<ConditionOperator> {
        var operators: List<ConditionOperator> = listOf(
            ConditionOperator.EQUALS,
            ConditionOperator.SMALLER,
            ConditionOperator.LARGER,
            ConditionOperator.NOTEQUALS,
            ConditionOperator.SMALLEREQUALS,
            ConditionOperator.LARGEREQUALS
        )
        val valueType = ValueType.valueOf(attribute.optString("dataType"))
        val viewValue = when (valueType) {
            ValueType.STRING, ValueType.DECIMAL, ValueType.INTEGER -> {
                if (attribute.optBoolean("hasCodeValues")) {
                    // Coded attributes get both a single and a multi-select spinner. The operator
                    // callback in onCreate decides which one shows.
                    layoutInflater.inflate(
                        R.layout.flow_value_spinner, findViewCached(ViewIds.layoutValue) as FrameLayout, false
                    ).apply {
                        val spValue = findViewById<Spinner>(R.id.spValue)
                        // A one-item placeholder stands in until the codes arrive.
                        spValue.adapter = ArrayAdapter<String>(
                            this@EditConditionActivity, android.R.layout.simple_spinner_dropdown_item,
                            arrayOf(getString(R.string.loading_))
                        )
                        val spMultiValue = findViewById<MultiSelectSpinner>(R.id.spMultiValue)
                        spMultiValue.tag = attribute.optString("name")
                        // When a compareValue exists, bindConditionValue requests the codes and
                        // selects the stored one, so the request here is made only without it.
                        if (!condition.has("compareValue")) loadCodes { codings ->
                            spValue.adapter = ArrayAdapter<String>(
                                this@EditConditionActivity, android.R.layout.simple_spinner_dropdown_item,
                                codings
                            )
                            spMultiValue.apply {
                                items = codings.toList()
                                selectedItems = selectedItems
                            }
                        }
                    }.also {
                        // Coded values offer only equality and set membership, not ordering.
                        operators = listOf(
                            ConditionOperator.EQUALS,
                            ConditionOperator.NOTEQUALS,
                            ConditionOperator.INSET
                        )
                    }
                } else {
                    layoutInflater.inflate(
                        R.layout.flow_value_string, findViewCached(ViewIds.layoutValue) as FrameLayout, false
                    ).apply {
                        // Numeric types limit the keyboard to signed integers or signed decimals.
                        // isNumber still checks the text on save.
                        val inputType = when (valueType) {
                            ValueType.STRING -> InputType.TYPE_CLASS_TEXT
                            ValueType.DECIMAL -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                            ValueType.INTEGER -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                            else -> InputType.TYPE_CLASS_TEXT
                        }
                        findViewById<EditText>(R.id.txtValue).apply {
                            this.inputType = inputType
                        }
                        // Strings get text-matching operators and set membership. Numbers get
                        // ordering and range operators.
                        if (valueType == ValueType.STRING) {
                            operators = listOf(
                                ConditionOperator.EQUALS,
                                ConditionOperator.CONTAINS,
                                ConditionOperator.STARTSWITH,
                                ConditionOperator.NOTEQUALS,
                                ConditionOperator.ENDSWITH,
                                ConditionOperator.INSET
                            )
                        } else {
                            operators = listOf(
                                ConditionOperator.EQUALS,
                                ConditionOperator.SMALLER,
                                ConditionOperator.LARGER,
                                ConditionOperator.NOTEQUALS,
                                ConditionOperator.SMALLEREQUALS,
                                ConditionOperator.LARGEREQUALS,
                                ConditionOperator.INRANGE,
                                ConditionOperator.OUTRANGE
                            )
                            // The range view is added to the container here, before the
                            // single-value view is added at the end of the method. Both then live
                            // in the container, and the operator callback toggles which is
                            // visible. Only uncoded INTEGER and DECIMAL attributes get it,
                            // matching the range operators offered here.
                            layoutInflater.inflate(
                                R.layout.flow_value_range, findViewCached(ViewIds.layoutValue) as FrameLayout,
                                false
                            ).apply {
                                // Range bounds use the same numeric input type as the single
                                // field.
                                findViewById<EditText>(R.id.txtFromValue).apply {
                                    this.inputType = inputType
                                }
                                findViewById<EditText>(R.id.txtToValue).apply {
                                    this.inputType = inputType
                                }
                            }.also {
                                (findViewCached(ViewIds.layoutValue) as FrameLayout).addView(it)
                            }
                        }
                    }
                }
            }
            ValueType.BOOLEAN -> {
                // The label listener keeps the switch text at on or off as it is toggled.
                layoutInflater.inflate(
                    R.layout.flow_value_boolean, findViewCached(ViewIds.layoutValue) as FrameLayout, false
                ).apply {
                    findViewById<Switch>(R.id.swValue).apply {
                        setOnCheckedChangeListener(CheckedLabelListener)
                    }
                }.also {
                    operators = listOf(
                        ConditionOperator.EQUALS,
                        ConditionOperator.NOTEQUALS
                    )
                }
            }
            ValueType.DATETIME, ValueType.DATE -> {
                (if (valueType == ValueType.DATETIME)
                    layoutInflater.inflate(
                        R.layout.flow_value_datetime, findViewCached(ViewIds.layoutValue) as FrameLayout, false
                    ) else layoutInflater.inflate(
                    R.layout.flow_value_date, findViewCached(ViewIds.layoutValue) as FrameLayout, false
                )).apply {
                    findViewById<AbstractDateButton>(R.id.btnValue).apply {
                        // New conditions start at the current time. bindConditionValue overwrites
                        // this when a stored value exists.
                        this.date = Calendar.getInstance().time
                        tag = attribute.optString("name")
                    }
                }
            }
            ValueType.DURATION -> {
                // The duration layout is read through txtValue for the amount and spValue for the
                // unit, by both bindConditionValue and the done action.
                layoutInflater.inflate(
                    R.layout.flow_value_duration, findViewCached(ViewIds.layoutValue) as FrameLayout, false
                )
            }
            else -> null
        }
        // The value view is added on each call, so calling this method twice would add a second
        // copy.
        if (viewValue != null) (findViewCached(ViewIds.layoutValue) as FrameLayout).addView(viewValue)
        return operators
    }

    /**
     * Maps view ids to views found earlier. The map is created on first use and never cleared, so
     * its entries stay tied to the content view set in onCreate.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * A lookup that found nothing is not served from the map, so the next call for that id looks
     * it up again.
     */
    fun findViewCached(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        if (viewCache!![viewId] == null) {
            viewCache!![viewId] = findViewById(viewId)
        }
        return viewCache!![viewId]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is used after recreation and the intent on first start. Both use the same
        // AlarmsExtras keys that onSaveInstanceState writes.
        try {
            if (savedInstanceState != null) {
                definitionId = savedInstanceState.getInt(AlarmsExtras.definitionIdExtra(), -1)
                attribute = JSONObject(savedInstanceState.getString(AlarmsExtras.attributeExtra()))
                condition = JSONObject(savedInstanceState.getString(AlarmsExtras.conditionExtra()))
            } else {
                definitionId = intent.getIntExtra(AlarmsExtras.definitionIdExtra(), -1)
                attribute = JSONObject(intent.getStringExtra(AlarmsExtras.attributeExtra()))
                condition = JSONObject(intent.getStringExtra(AlarmsExtras.conditionExtra()))
            }
        } catch (exc: Exception) {
            // A missing or malformed extra is only logged, and a field that failed to parse keeps
            // its default. An empty attribute then fails the name check below.
            Log.e(EditConditionActivity::class.java.name, exc.message ?: exc.javaClass.name)
        }
        // Without a name there is nothing to title, request codes for or put in mainVariableName.
        // The activity closes without setting a result.
        if (!attribute.has("name")) {
            finish()
            return
        }
        title = attribute.optString("name")
        // Must come before layoutFailure, the snackbar and any findViewCached call, because all of
        // them look up views in this layout.
        setContentView(R.layout.flow_edit_condition)
        // Created before createOperatorList, which may call loadCodes and show it. It is
        // indefinite, so it stays until loadCodes dismisses it on success or on error.
        loadingSnackbar = Snackbar.make(layoutFailure, R.string.loading_, Snackbar.LENGTH_INDEFINITE)
        (findViewCached(ViewIds.rvOperators) as RecyclerView).apply {
            setHasFixedSize(true)
            // Operators are laid out in one horizontal row.
            layoutManager = LinearLayoutManager(this@EditConditionActivity, LinearLayoutManager.HORIZONTAL, false)
        }
        // Adds the value views as a side effect. The binding at the end of onCreate depends on
        // them, and the selected operator must be one of the returned list for the scroll to find
        // it.
        val operators = createOperatorList()
        // Set and range conditions are stored by class rather than by an operator field, so the
        // operator is derived from the class. For example, ".InRangeCondition" selects INRANGE.
        val selected = when (condition.optString("class")) {
            ".InSetCondition" -> ConditionOperator.INSET
            ".InRangeCondition" -> ConditionOperator.INRANGE
            ".OutRangeCondition" -> ConditionOperator.OUTRANGE
            else -> ConditionOperator.valueOf(condition.optString("operator"))
        }
        (findViewCached(ViewIds.rvOperators) as RecyclerView).adapter = OperatorListAdapter(
            selected, operators
        ) {
            (findViewCached(ViewIds.layoutValue) as FrameLayout).let { viewContainer ->
                when (it) {
                    // The callback receives the chosen operator and only changes visibility. No
                    // values are read or cleared, so input typed under one operator stays when
                    // switching to another.
                    ConditionOperator.INSET -> {
                        // Shows the text field for free-text sets and the multi-select spinner for
                        // coded ones. Each ?. lets layouts without an id pass.
                        viewContainer.findViewById<View>(R.id.layoutString)?.visibility = View.VISIBLE
                        viewContainer.findViewById<View>(R.id.spValue)?.visibility = View.GONE
                        viewContainer.findViewById<View>(R.id.spMultiValue)?.visibility = View.VISIBLE
                        viewContainer.findViewById<View>(R.id.layoutRange)?.visibility = View.GONE
                    }
                    // Range operators hide every single-value input, whichever layout is in the
                    // container.
                    ConditionOperator.INRANGE, ConditionOperator.OUTRANGE -> {
                        viewContainer.findViewById<View>(R.id.layoutString)?.visibility = View.GONE
                        viewContainer.findViewById<View>(R.id.spValue)?.visibility = View.GONE
                        viewContainer.findViewById<View>(R.id.spMultiValue)?.visibility = View.GONE
                        viewContainer.findViewById<View>(R.id.layoutRange)?.visibility = View.VISIBLE
                    }
                    else -> {
                        // Shows the single spinner for coded attributes or the text field
                        // otherwise, and hides the set and range inputs.
                        viewContainer.findViewById<View>(R.id.layoutString)?.visibility = View.VISIBLE
                        viewContainer.findViewById<View>(R.id.spValue)?.visibility = View.VISIBLE
                        viewContainer.findViewById<View>(R.id.spMultiValue)?.visibility = View.GONE
                        viewContainer.findViewById<View>(R.id.layoutRange)?.visibility = View.GONE
                    }
                }
            }
        }
        (findViewCached(ViewIds.rvOperators) as RecyclerView).scrollToPosition(
            operators.indexOf(selected)
        )
        (findViewCached(ViewIds.layoutValue) as FrameLayout).let { viewContainer ->
            bindConditionValue(viewContainer)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the done action that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.done_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                // Codes are still loading, so the spinners may hold only the placeholder. The
                // press is ignored and false passes it on.
                if (loadingSnackbar.isShown) return false
                val valueType = ValueType.valueOf(attribute.optString("dataType"))
                // The adapter tracks the current choice, starting from the operator derived in
                // onCreate.
                val selected = (findViewCached(ViewIds.rvOperators) as RecyclerView).let {
                    (it.adapter as OperatorListAdapter).selected
                }
                (findViewCached(ViewIds.layoutValue) as FrameLayout).let { viewContainer ->
                    when (selected) {
                        ConditionOperator.INRANGE, ConditionOperator.OUTRANGE -> {
                            // The casts rely on the range layout, which createOperatorList adds
                            // only for uncoded INTEGER and DECIMAL attributes, the only ones
                            // offered range operators.
                            val sFromValue = viewContainer.findViewById<View>(R.id.txtFromValue)
                                .let { (it as EditText).text.toString() }
                            val sToValue = viewContainer.findViewById<View>(R.id.txtToValue)
                                .let { (it as EditText).text.toString() }
                            // Both bounds are required. A blank one, or one that is not a number
                            // of the value type, shows the empty-condition error, and no result is
                            // returned.
                            if (!sFromValue.isBlank() && !sToValue.isBlank() && isNumber(sFromValue, valueType) && isNumber(sToValue, valueType)) {
                                // Both bounds are parsed with the attribute's type and compared as
                                // doubles. From 10 to 5 shows the range error with the operator's
                                // label, while equal bounds are accepted.
                                val pair = when (valueType) {
                                    ValueType.INTEGER -> sFromValue.toInt() to sToValue.toInt()
                                    ValueType.DECIMAL -> sFromValue.toDouble() to sToValue.toDouble()
                                    else -> 0 to 0
                                }
                                if (pair.first.toDouble() > pair.second.toDouble()) {
                                    showErrorMessage(
                                        getString(
                                            R.string.error_range_condition,
                                            getString(
                                                AlarmStatusHelper.getConditionIcon(selected)
                                                    .second
                                            )
                                        )
                                    )
                                    return false
                                }
                                condition = JSONObject().apply {
                                    // INRANGE is saved with both bounds included, OUTRANGE with
                                    // both excluded.
                                    if (selected == ConditionOperator.INRANGE) {
                                        put("class", ".InRangeCondition")
                                        put("includeFrom", true)
                                        put("includeTo", true)
                                    } else {
                                        put("class", ".OutRangeCondition")
                                        put("includeFrom", false)
                                        put("includeTo", false)
                                    }
                                    // mainVariableName ties the condition to the edited attribute,
                                    // and every branch sets it.
                                    put(
                                        "mainVariableName",
                                        attribute.optString("name")
                                    )
                                    // The value class and data follow the attribute type, and
                                    // bindConditionValue reads data back in the same form.
                                    put("fromValue", JSONObject().apply {
                                        if (valueType == ValueType.INTEGER) {
                                            put("class", ".IntegerValue")
                                            put("data", pair.first.toInt())
                                        } else if (valueType == ValueType.DECIMAL) {
                                            put("class", ".DecimalValue")
                                            put("data", pair.first.toDouble())
                                        }
                                    })
                                    put("toValue", JSONObject().apply {
                                        if (valueType == ValueType.INTEGER) {
                                            put("class", ".IntegerValue")
                                            put("data", pair.second.toInt())
                                        } else if (valueType == ValueType.DECIMAL) {
                                            put("class", ".DecimalValue")
                                            put("data", pair.second.toDouble())
                                        }
                                    })
                                }
                            } else {
                                showErrorResId(R.string.error_empty_condition)
                                return false
                            }
                        }
                        ConditionOperator.INSET -> {
                            // Coded attributes build the set from the multi-select spinner, others
                            // from the comma-separated text. No blank or number check applies to
                            // sets.
                            condition = JSONObject(
                                "{\"class\" : \".InSetCondition\"}"
                            ).apply {
                                put(
                                    "mainVariableName",
                                    attribute.optString("name")
                                )
                                JSONArray().apply {
                                    if (attribute.optBoolean("hasCodeValues")) {
                                        for (selectedValue in findViewById<MultiSelectSpinner>(R.id.spMultiValue).selectedItems) {
                                            put(selectedValue)
                                        }
                                    } else {
                                        // Splits on commas only and trims each part, so "a , b"
                                        // gives ["a", "b"].
                                        for (splitValue in findViewById<EditText>(R.id.txtValue).text.split(",")) {
                                            put(splitValue.trim())
                                        }
                                    }
                                }.let {
                                    put("stringSet", it)
                                }
                            }
                        }
                        else -> {
                            // Every other operator is stored by name, with a single compareValue
                            // of the attribute's type.
                            condition = JSONObject(
                                "{\"class\" : \".ValueComparisonCondition\"}"
                            ).apply {
                                put(
                                    "mainVariableName",
                                    attribute.optString("name")
                                )
                                put("operator", selected.toString())
                                JSONObject().apply {
                                    when (valueType) {
                                        ValueType.STRING, ValueType.DECIMAL, ValueType.INTEGER -> {
                                            // Coded values are taken as the text of the single
                                            // spinner's selected item.
                                            val sValue = if (attribute.optBoolean("hasCodeValues"))
                                                findViewById<Spinner>(R.id.spValue).selectedItem.toString()
                                            else findViewById<EditText>(R.id.txtValue).text.toString()
                                            // apply is inline, so this return false leaves
                                            // onOptionsItemSelected before condition is assigned.
                                            // The previous condition is kept and the activity
                                            // stays open. isNumber accepts any STRING, so strings
                                            // are refused only when blank.
                                            if (sValue.isBlank() || !isNumber(sValue, valueType)) {
                                                showErrorResId(R.string.error_empty_condition)
                                                return false
                                            }
                                            when (valueType) {
                                                ValueType.STRING -> {
                                                    put(
                                                        "class", ".StringValue"
                                                    )
                                                    put("data", sValue)
                                                }
                                                ValueType.INTEGER -> {
                                                    put(
                                                        "class", ".IntegerValue"
                                                    )
                                                    put("data", sValue.toInt())
                                                }
                                                ValueType.DECIMAL -> {
                                                    put(
                                                        "class", ".DecimalValue"
                                                    )
                                                    put("data", sValue.toDouble())
                                                }
                                                else -> Unit
                                            }
                                        }
                                        ValueType.BOOLEAN -> {
                                            val checked = findViewById<Switch>(R.id.swValue).isChecked
                                            put("class", ".BooleanValue")
                                            put("data", checked)
                                        }
                                        ValueType.DATETIME, ValueType.DATE -> {
                                            val date = findViewById<AbstractDateButton>(R.id.btnValue).date
                                            // DATETIME is saved in whole seconds and DATE in whole
                                            // days since the epoch, the units bindConditionValue
                                            // reads. The conversions truncate, so 1.5 days after
                                            // the epoch saves as day 1.
                                            if (valueType == ValueType.DATETIME) {
                                                put("class", ".DateTimeValue")
                                                put(
                                                    "data",
                                                    TimeUnit.SECONDS.convert(date.time, TimeUnit.MILLISECONDS)
                                                )
                                            } else {
                                                put("class", ".DateValue")
                                                put(
                                                    "data",
                                                    TimeUnit.DAYS.convert(date.time, TimeUnit.MILLISECONDS)
                                                )
                                            }
                                        }
                                        ValueType.DURATION -> {
                                            val sValue = findViewById<EditText>(R.id.txtValue).text.toString()
                                            // The amount is checked as INTEGER whatever the
                                            // attribute's own type, so it must fit an Int.
                                            if (sValue.isBlank() || !isNumber(sValue, ValueType.INTEGER)) {
                                                showErrorResId(R.string.error_empty_condition)
                                                return false
                                            }
                                            // Spinner position selects the unit: 0 hours, 1 days, 2 weeks
                                            var data = sValue.toInt().toLong()
                                            // For example, 3 at position 2 becomes 21 days, or
                                            // 1814400000 ms.
                                            when (findViewById<Spinner>(R.id.spValue).selectedItemPosition) {
                                                0 -> data = TimeUnit.MILLISECONDS.convert(
                                                    data, TimeUnit.HOURS
                                                )
                                                1 -> data = TimeUnit.MILLISECONDS.convert(
                                                    data, TimeUnit.DAYS
                                                )
                                                2 -> data = TimeUnit.MILLISECONDS.convert(
                                                    data * 7, TimeUnit.DAYS
                                                )
                                            }
                                            put("class", ".DurationValue")
                                            put("data", data)
                                        }
                                    }
                                }.let {
                                    put("compareValue", it)
                                }
                            }
                        }
                    }
                }
                // Only the condition is returned. definitionId and attribute are not put in the
                // result.
                val result = Intent()
                result.putExtra(AlarmsExtras.conditionExtra(), condition.toString())
                setResult(Activity.RESULT_OK, result)
                // setResult comes before finish so the caller receives the extra.
                finish()
                true
            }
            else -> false
        }
    }

    /**
     * Holds no state, so one shared instance serves any switch. The label follows the new checked
     * state.
     */
    private object CheckedLabelListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
            buttonView.setText(if (checked) R.string.on else R.string.off)
        }
    }

    /**
     * Writes the keys that onCreate reads first on recreation. condition is the one loaded at
     * start unless the done action has replaced it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(AlarmsExtras.definitionIdExtra(), definitionId)
        outState.putString(AlarmsExtras.attributeExtra(), attribute.toString())
        outState.putString(AlarmsExtras.conditionExtra(), condition.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * Error callback for the codes request. It keeps the original consumer so a retry delivers the
     * codes to the same place.
     */
    private inner class CodesErrorHandler(
        private val callback: (Array<String>) -> Unit
    ) : (String?) -> Unit {
        override fun invoke(message: String?) {
            // Dismissed first so the done action is no longer blocked while the error shows.
            loadingSnackbar.dismiss()
            Log.e(this@EditConditionActivity.javaClass.name, message.toString())
            // An expired session is renewed first and the codes are then requested again
            if (message != null && message.contains("401 Unauthorized")) {
                // The runnable calls loadCodes again with the same callback. Each retry builds a
                // new handler, so another failure repeats this choice.
                app.reauthenticate(RetryLoadRunnable(this))
            } else {
                // The failure layout offers a reload that repeats the request with the same
                // callback.
                layoutFailure.showError(
                    R.string.data_load_error, message, ReloadCodesAction(this)
                )
            }
        }

        /**
         * Holds only the handler, to reach its callback. It is handed to reauthenticate.
         */
        private inner class RetryLoadRunnable(
            private val handler: CodesErrorHandler
        ) : Runnable {
            override fun run() {
                loadCodes(handler.callback)
            }
        }

        /**
         * Handed to the failure layout as its reload action.
         */
        private inner class ReloadCodesAction(
            private val handler: CodesErrorHandler
        ) : () -> Unit {
            override fun invoke() {
                loadCodes(handler.callback)
            }
        }
    }

    /**
     * Requests the attribute's codes for this definition and hands them to callback as strings.
     * The path uses definitionId and the attribute name as they are, and the request carries the
     * app's auth headers.
     */
    private fun loadCodes(callback: (Array<String>) -> Unit) {
        val attributeName = attribute.optString("name")
        val request = Request.builder(
            HttpMethod.GET, "definition/$definitionId/attribute/$attributeName/codes", Void::class.java
        ).apply { headers(app.authHeaders) }.build()
        // Shown before the request, so the done action is blocked until the result or the error
        // handler dismisses it.
        loadingSnackbar.show()
        // When ionServicesClient is null, nothing is observed and the callback never runs.
        app.ionServicesClient?.let {
            it.getLiveData(
                request, JSONArray::class.java, CodesErrorHandler(callback)
            )
        }?.observe(this, Observer {
            loadingSnackbar.dismiss()
            // Each element becomes a string through optString. A null result gives an empty array,
            // which leaves the spinners with no choices.
            callback(if (it == null) emptyArray() else Array(it.length()) { i -> it.optString(i) })
        })
    }
}

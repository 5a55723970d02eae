/*
 * Runs the screen for building or editing an alarm instance: it loads a definition, an existing
 * instance or the current user as recipient, then fills the form. The working state lives in
 * instanceJson and attributes, which the form, the attribute dialog, the condition and member
 * screens and validateForm all read and rewrite. Saving or starting must pass validateForm first,
 * because it copies the form into instanceJson. New instances are created, then uploaded with the
 * form's fields, and then optionally started. Every network step shows a progress indicator and
 * offers a retry on failure.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.app.ProgressDialog
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import com.branerix.ion.mobile.alarms.adapter.ConditionListAdapter
import com.branerix.ion.mobile.alarms.data.ConditionOperator
import com.branerix.ion.mobile.alarms.data.getInstance
import com.branerix.ion.mobile.alarms.data.getLiveData
import com.branerix.ion.mobile.alarms.data.startInstance
import ion.api.sdk.android.client.HttpMethod
import ion.api.sdk.android.client.request.Request
import com.branerix.ion.mobile.ui.FailureLayout
import kotlinx.android.synthetic.main.flow_checked_dropdown_item.view.*
import kotlinx.android.synthetic.main.flow_edit.*
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet

/**
 * Displays the alarm editing workspace, where the conditions, distributions and message of an alarm
 * instance can be set before it is saved or started.
 */
class EditActivity : BaseActivity() {
    /**
     * Built only when first needed and shared by create, update and start calls, each of which
     * dismisses it in both the success and the error callback.
     */
    private val progressDialogLazy: ProgressDialog by lazy {
        ProgressDialog(this).apply {
            isIndeterminate = true
            setMessage(getString(R.string.please_wait_))
        }
    }

    /**
     * Resolved lazily, so it is only looked up after setContentView in onCreate has run.
     */
    private val layoutFailureLazy: FailureLayout by lazy { findViewById<FailureLayout>(R.id.layoutFailure) }

    /**
     * Attribute descriptors taken from attributeData, matched everywhere by their "name".
     * populateForm appends to it on each load rather than replacing it.
     */
    private val attributes = ArrayList<JSONObject>()
    private val dateFormat: DateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM)
    private val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * -1 means no definition is known; the value is rewritten from the loaded instance or the
     * passed-in JSON.
     */
    private var definitionId: Int = -1
    /**
     * -1 means no stored instance should be loaded, and onCreate then takes another path.
     */
    private var instanceId: Int = -1
    /**
     * Working copy of the instance that the form edits and uploads. It is saved as a string in
     * onSaveInstanceState and parsed again in onCreate.
     */
    private var instanceJson: JSONObject = JSONObject()
    private var canStart = true
    /**
     * When true, loadInstance drops the loaded "id", so saving creates a new instance instead of
     * overwriting the old one.
     */
    private var launchedFromAction: Boolean = false

    /**
     * Walks the dialog rows, each tagged with its attribute name, and returns the first attribute
     * descriptor for every ticked row. Rows whose name has no descriptor are skipped.
     */
    private fun collectCheckedItems(container: LinearLayout): List<JSONObject> {
        val checked = ArrayList<JSONObject>()
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            val cb = view.findViewById<CheckBox>(R.id.cbChecked)
            if (cb != null && cb.isChecked) {
                val json = attributes.firstOrNull { it.optString("name") == view.tag.toString() }
                if (json != null) {
                    checked.add(json)
                }
            }
        }
        return checked
    }

    /**
     * Creates an alarm instance for the given definition ID and passes the response as a
     * [JSONObject] to [onSuccess].
     */
    private fun createInstance(id: Int, onSuccess: (response: JSONObject) -> Unit) {
        // Shown before the request is built, so both callbacks below must dismiss it; if no
        // ionServicesClient exists, nothing dismisses it.
        progressDialogLazy.show()
        val request = Request.builder(HttpMethod.POST, "instance/create", Void::class.java).apply {
            headers(app.authHeaders)
            params(mapOf("definitionId" to id.toString()))
        }.build()
        val client = app.ionServicesClient
        if (client != null) {
            client.getLiveData(request, JSONObject::class.java) { msg ->
                progressDialogLazy.dismiss()

                Log.e(javaClass.name, msg.toString())
                // A server reply containing status 460 maps to the create_alarm_inactive_error
                // message, and any other failure gets a snackbar whose action shows the raw
                // message.
                if (msg != null && msg.contains("HTTP status code : 460")) {
                    showErrorResId(R.string.create_alarm_inactive_error)

                } else {
                    val root = btnStart.parent as View
                    Snackbar.make(root, R.string.create_alarm_error, Snackbar.LENGTH_LONG)
                            .setAction(R.string.ion_library_details) {
                                AlarmsExtras.showMessageDialog(this@EditActivity, msg)
                            }.show()
                }
            }.observe(LifecycleOwner { lifecycle }, Observer { data ->
                progressDialogLazy.dismiss()
                // The success value is assumed non-null; the response becomes the new instance
                // that callers pass on to updateInstance.
                onSuccess(data!!)
            })
        }
    }

    /**
     * Lists only the attributes ticked in spShowInContent; with none ticked the "@" stays as typed
     * and no menu appears.
     */
    private fun showMentionMenu(editText: EditText, atPosition: Int) {
        if (spShowInContent.selectedItems.isNotEmpty()) {
            val menu = PopupMenu(this, editText)
            for (attr in spShowInContent.selectedItems) {
                menu.menu.add(attr)
            }
            menu.setOnMenuItemClickListener(MentionMenuListener(editText, atPosition))
            menu.show()
        }
    }

    /**
     * Show the given [JSONObject] alarm definition or instance data on the form.
     */
    private fun populateForm(json: JSONObject) {
        // The monitor name from a definition wins; an instance without one keeps whatever name is
        // already in txtName.
        title = if (json.has("monitorName")) {
            json.optString("monitorName")
        } else {
            txtName.text
        }

        layoutTop.visibility = View.VISIBLE
        layoutBottom.visibility = View.VISIBLE
        btnStart.visibility = View.VISIBLE

        // Appends rather than replaces, so repeated loads would add the same attributes again; the
        // pickers below use distinct() on the names.
        json.optJSONObject("attributeData")?.optJSONArray("attributes")?.let {
            for (i in 0 until it.length()) {
                attributes.add(it.optJSONObject(i))
            }
        }

        // Must run after attributes is filled, because the condition adapter looks up each
        // condition's attribute by name.
        refreshConditions()
        refreshDistributions()

        spShowInContent.items = attributes.map { it.optString("name") }.distinct()
        spShowInContent.selectedItems = attributes.filter { it.optBoolean("showInResult") }
                .map { it.optString("name") }

        // The stored message has the form "message##category". For example, "Pump high##Ops" gives
        // message "Pump high" and category "Ops". With more than two parts, the first is the
        // message and the last is the category.
        val alertArr = if (instanceJson.isNull("alertMessage"))
            emptyList<String>()
        else
            instanceJson.optString("alertMessage").split("##")

        txtCategory.setText(if (alertArr.size > 1) alertArr[alertArr.size - 1] else "")
        txtCategory.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = Unit
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // count == 1 fires only when a single character was inserted, so pasting "@abc"
                // does not open the mention menu.
                if (!isFinishing && count == 1 && s.subSequence(start, start + count).toString() == "@") {
                    showMentionMenu(txtCategory, start)
                }
            }
        })

        txtMessage.setText(if (alertArr.isNotEmpty()) alertArr[0] else "")
        txtMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = Unit
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!isFinishing && count == 1 && s.subSequence(start, start + count).toString() == "@") {
                    showMentionMenu(txtMessage, start)
                }
            }
        })

        // Instances without a "lifetime" key default to the first entry of period_values.
        val durationValue = if (instanceJson.has("lifetime"))
            instanceJson.optString("lifetime")
        else
            resources.getStringArray(R.array.period_values)[0]

        tvDuration.text = AlarmsExtras.formatDuration(this, durationValue)
        // An explicit null lifetime leaves the tag null, which makes validateForm demand a
        // duration; any other case keeps the value so the form can be saved unchanged.
        btnDuration.tag = if (instanceJson.has("lifetime") && instanceJson.isNull("lifetime")) null else durationValue
        btnDuration.setOnClickListener {
            PopupMenu(this, it).apply {
                var i = 0
                val values = resources.getStringArray(R.array.period_values)
                for (name in resources.getStringArray(R.array.period_strings)) {
                    // period_strings and period_values are index-aligned; the machine value rides
                    // along in titleCondensed so the click handler can store it in the tag.
                    menu.add(name).titleCondensed = values[i]
                    i++
                }
                setOnMenuItemClickListener {
                    tvDuration.text = it.title
                    btnDuration.tag = it.titleCondensed
                    true
                }
            }.show()
        }

        val distributionArr = instanceJson.optJSONObject("distributionData")?.optJSONArray("distributions")
        if (distributionArr != null) {
            var email: JSONObject? = null
            for (i in 0 until distributionArr.length()) {
                val d = distributionArr.optJSONObject(i)
                // The email box is ticked if any one distribution has sendEmail set; validateForm
                // later writes the box's state back onto every distribution.
                if (d?.optBoolean("sendEmail") == true) {
                    email = d
                    break
                }
            }
            cbAsEmail.isChecked = email != null
        }
    }

    /**
     * Uploads the given alarm instance and passes the response to [onSuccess].
     *
     * @param json The alarm instance JSON object to upload.
     */
    private fun updateInstance(json: JSONObject, onSuccess: (response: JSONObject) -> Unit) {

        // JSONObject does not override equals, so this is a reference check. It is true when json
        // is a separate object, such as the response from createInstance, and the form fields that
        // validateForm stored in instanceJson are then copied onto it. It relies on validateForm
        // having run, since get throws for a missing key.
        if (instanceJson != json) {
            for (attrName in listOf("instanceName", "conditionData", "alertMessage", "lifetime",
                    "distributionData", "attributeData")) {
                json.put(attrName, instanceJson.get(attrName))
            }
        }

        progressDialogLazy.show()
        val id = json.getInt("id")

        val request = Request.builder(HttpMethod.PUT, "instance/$id", JSONObject::class.java).apply {
            headers(app.authHeaders + ("Content-Type" to "application/json"))
            body(json)
        }.build()
        val client = app.ionServicesClient
        if (client != null) {
            client.getLiveData(request, JSONObject::class.java) { info ->
                progressDialogLazy.dismiss()

                Log.e(javaClass.name, info.toString())
                // The retry action repeats the whole upload with the same json and callback.
                layoutFailureLazy.showError(R.string.upload_alarm_error, info) {
                    updateInstance(json, onSuccess)
                }
            }.observe(LifecycleOwner { lifecycle }, Observer { data ->
                progressDialogLazy.dismiss()
                // Drops the cached copy, so the next getInstance fetches the uploaded state.
                app.removeCachedItem(id)
                onSuccess(data!!)
            })
        }
    }

    /**
     * Starts monitoring for the given alarm instance.
     */
    private fun startAlarm(json: JSONObject) {
        progressDialogLazy.show()
        // The success dialog returns to MainActivity only after the user confirms.
        startInstance(json.getInt("id"), {
            progressDialogLazy.dismiss()
            AlertDialog.Builder(this, R.style.DialogTheme).apply {
                setMessage(R.string.upload_start_alarm_success)
                setPositiveButton(android.R.string.ok) { dlg, _ ->
                    dlg.cancel()

                    openMainActivity()
                }
            }.show()
        }, { info: String?, retry: Boolean ->
            if (retry) {
                app.reauthenticate(Runnable { startAlarm(json) })
            } else {
                progressDialogLazy.dismiss()

                Log.e(javaClass.name, info.toString())
                // Status 462 maps to the start_alarm_inactive_error message; other failures offer
                // a retry on the failure layout.
                if (info != null && info.contains("HTTP status code : 462")) {
                    showErrorResId(R.string.start_alarm_inactive_error)

                } else {
                    layoutFailureLazy.showError(R.string.start_alarm_error, info) { startAlarm(json) }
                }
            }
        })
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and returns false.
     * Fields written before that failure, such as instanceName, stay written. Only a full pass
     * leaves instanceJson complete for updateInstance.
     */
    private fun validateForm(): Boolean {
        if (txtName.text.isBlank()) {
            showErrorResId(R.string.error_empty_name)
            return false
        }
        instanceJson.put("instanceName", txtName.text.toString())

        val conditionsArr = instanceJson.optJSONObject("conditionData")?.optJSONArray("conditions")
        if ((conditionsArr?.length() ?: 0) == 0) {
            showErrorResId(R.string.error_no_conditions)
            return false
        }
        for (i in 0 until (conditionsArr?.length() ?: 0)) {
            val con = conditionsArr?.optJSONObject(i)
            val value = con?.optString("class")
            // Set and range conditions are accepted without a "compareValue"; every other class,
            // and any missing condition object, must carry one.
            if (value != ".InSetCondition" && value != ".InRangeCondition" && value != ".OutRangeCondition" && (con == null || !con.has("compareValue"))) {
                showErrorResId(R.string.error_empty_condition)
                return false
            }
        }

        val distributionsArr = instanceJson.optJSONObject("distributionData")?.optJSONArray("distributions")
        if ((distributionsArr?.length() ?: 0) == 0) {
            showErrorResId(R.string.error_no_distributions)
            return false
        }
        // The non-null assertion holds because the check above has already returned when the array
        // was null or empty.
        for (i in 0 until distributionsArr!!.length()) {
            distributionsArr.optJSONObject(i)?.put("sendEmail", cbAsEmail.isChecked)
        }

        if (btnDuration.tag == null) {
            showErrorResId(R.string.error_select_duration)
            return false
        }
        if (txtMessage.text.isBlank()) {
            showErrorResId(R.string.error_empty_message)
            return false
        }
        instanceJson.put("definitionId", definitionId)
        // Writes the inverse of the split in populateForm. For example, message "Pump high" with
        // category "Ops" is stored as "Pump high##Ops", and a blank category stores the message
        // alone.
        instanceJson.put("alertMessage",
                if (txtCategory.text.isBlank()) txtMessage.text.toString()
                else txtMessage.text.toString() + "##" + txtCategory.text.toString())
        instanceJson.put("lifetime", btnDuration.tag.toString())

        val array = JSONArray()
        // The shared attribute objects are changed in place, so attributes and the uploaded
        // attributeData reflect the same showInResult flags.
        for (prop in attributes) {
            prop.put("showInResult", spShowInContent.selectedItems.contains(prop.optString("name")))
            array.put(prop)
        }
        val attProps = JSONObject()
        attProps.put("attributes", array)
        instanceJson.put("attributeData", attProps)
        return true
    }

    private fun openMainActivity() {
        val mainIntent = Intent(this, MainActivity::class.java)
        // These flags bring an existing MainActivity to the front and drop the screens above it,
        // instead of stacking a new copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainIntent)
    }

    private fun showAttributeDialog() {
        // Attributes that already have a condition start out ticked.
        val selected = HashSet<String>()
        instanceJson.optJSONObject("conditionData")?.optJSONArray("conditions")?.let {
            for (i in 0 until it.length()) {
                selected.add(it.optJSONObject(i).optString("mainVariableName"))
            }
        }

        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.flow_multiselect_dialog, null)
        val container = layout.findViewById<LinearLayout>(R.id.container)
        val title = layout.findViewById<TextView>(R.id.title).apply { setText(R.string.attributes) }
        val searchView = layout.findViewById<SearchView>(R.id.search_view).apply {
            setOnSearchClickListener { title.visibility = View.GONE }
            setOnCloseListener {
                title.visibility = View.VISIBLE
                false
            }
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    val checked = collectCheckedItems(container)
                    for (i in 0 until container.childCount) {
                        val view = container.getChildAt(i)
                        val name = view.tag.toString()
                        // Ticked rows always stay visible, so a search never hides a selection;
                        // the others show when their name contains the query, ignoring case.
                        if (checked.any { it.optString("name") == name }
                                || name.contains(newText, true)) {
                            view.visibility = View.VISIBLE
                        } else {
                            view.visibility = View.GONE
                        }
                    }
                    return true
                }

                override fun onQueryTextSubmit(query: String): Boolean = false
            })
        }

        for (name in attributes.map { it.optString("name") }.distinct()) {
            val view = inflater
                    .inflate(R.layout.flow_checked_dropdown_item, container, false) as ViewGroup
            view.apply {
                tag = name
                tvText.text = name
                cbChecked.isChecked = selected.contains(name)
                // The checkbox itself ignores touches, and the whole row forwards its click to it,
                // so the row is the tap target.
                cbChecked.isClickable = false
                setOnClickListener { it.findViewById<View>(R.id.cbChecked).performClick() }
                container.addView(this)
            }
        }

        AlertDialog.Builder(this, R.style.DialogTheme).apply {
            setView(layout)
            setCancelable(true)
            setPositiveButton(R.string.save) { dlg, _ ->
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, 0)

                // Conditions of attributes that are still ticked are kept as they were, with their
                // edited values, and those attributes are removed from added. Unticked ones are
                // dropped. For example, conditions on A and B with B and C ticked give B's old
                // condition plus a new one for C.
                val added = ArrayList<JSONObject>(collectCheckedItems(container))
                val conditions = JSONArray()
                val condData = instanceJson.optJSONObject("conditionData")
                val curr = condData?.optJSONArray("conditions")
                if (curr != null) {
                    for (i in 0 until curr.length()) {
                        val json = curr.optJSONObject(i)
                        val found = added.firstOrNull { it.optString("name") == json.optString("mainVariableName") }
                        if (found != null) {
                            conditions.put(json)
                            added.remove(found)
                        }
                    }
                }

                for (attr in added) {
                    // A newly ticked attribute gets a value comparison with the EQUALS operator
                    // and no compareValue, so validateForm rejects it until it is edited.
                    JSONObject("{\"class\" : \".ValueComparisonCondition\"}").apply {
                        put("mainVariableName", attr.optString("name"))
                        put("operator", ConditionOperator.EQUALS.toString())
                        conditions.put(this)
                    }
                }

                val conditionData = JSONObject()
                conditionData.put("conditions", conditions)
                instanceJson.put("conditionData", conditionData)
                refreshConditions()
                dlg.dismiss()
            }
            setNegativeButton(android.R.string.cancel) { d, _ ->
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, 0)
                d.cancel()
            }
        }.show()
    }

    private fun loadDefinition() {
        val request = Request.builder(HttpMethod.GET, "definition/$definitionId", Void::class.java).apply {
            headers(app.authHeaders)
        }.build()
        // While the snackbar is shown, the add and start buttons and the save-draft item ignore
        // taps.
        loadingSnackbar.show()

        val client = app.ionServicesClient
        if (client != null) {
            client.getLiveData(request, JSONObject::class.java, ::onLoadError)
                    .observe(LifecycleOwner { lifecycle }, Observer { onDefinitionLoaded(it) })
        }
    }

    private fun onDefinitionLoaded(json: JSONObject?) {
        loadingSnackbar.dismiss()

        // A JSON with at most one key counts as a new instance, such as the single
        // distributionData set by loadUserDistribution. It gets a default name built from the
        // monitor name and the current date and time.
        if (instanceJson.length() <= 1) {
            val cal = Calendar.getInstance()
            txtName.setText(String.format(getString(R.string.alarm_name_template),
                    json!!.optString("monitorName"),
                    dateFormat.format(cal.time),
                    timeFormat.format(cal.time)
            ))
        }
        populateForm(json!!)
    }

    private fun onLoadError(info: String?) {
        loadingSnackbar.dismiss()

        Log.e(javaClass.name, info.toString())

        // A 401 reply is retried through app.reauthenticate instead of showing the failure layout.
        if (info != null && (info.contains("401 Unauthorized"))) {
            app.reauthenticate(Runnable {
                loadDefinition()
            })
        } else {
            layoutFailureLazy.showError((R.string.data_load_error), info) {
                loadDefinition()
            }
        }
    }

    private fun loadInstance() {

        loadingSnackbar.show()

        getInstance(instanceId, { jsonInstance: JSONObject ->
            loadingSnackbar.dismiss()
            // Removing "id" makes optInt("id") return 0 later, so start or save takes the create
            // path.
            if (launchedFromAction) jsonInstance.remove("id")
            instanceJson = jsonInstance
            txtName.setText(if (instanceJson.isNull("instanceName"))
                ""
            else
                instanceJson.optString("instanceName"))
            // definitionId is taken from the instance before populateForm, because the condition
            // editor launched from the list needs it.
            definitionId = instanceJson.optInt("definitionId")
            populateForm(jsonInstance)

        }, { message: String?, retry: Boolean ->
            if (retry) {
                app.reauthenticate(Runnable {
                    loadInstance()
                })
            } else {
                loadingSnackbar.dismiss()
                layoutFailureLazy.showError((R.string.data_load_error), message) { loadInstance() }
            }
        })
    }

    private fun loadUserDistribution() {

        loadingSnackbar.show()
        app.fetchDetail(lifecycle,
        { response: JSONObject ->
            loadingSnackbar.dismiss()
            // A response with an error list or a Status other than 1 shows the failure layout with
            // the answer and a retry, without building a distribution or loading the definition.
            if (!response.isNull("ErrorList") || response.optInt("Status") != 1) {
                layoutFailureLazy.showError((R.string.data_load_error), response.toString()) { loadUserDistribution() }
                return@fetchDetail
            }

            // Only the first user in UserDetailList becomes the default recipient.
            val userJson = response.optJSONArray("UserDetailList").optJSONObject(0)
            val distJson = JSONObject("{\"class\" : \".UserDistribution\"}")

            distJson.put("fullName", userJson.optString("FirstName") + " " + userJson.optString("LastName"))
            distJson.put("identity2", userJson.optString("UserName"))

            // Replaces any existing distributions with this single user, and only then loads the
            // definition so onDefinitionLoaded sees a one-key instanceJson.
            instanceJson.put("distributionData", JSONObject().put(
                    "distributions",
                    JSONArray(listOf(distJson))
            ))
            loadDefinition()
        },
        { info: String?, retry: Boolean ->
            loadingSnackbar.dismiss()
            if (retry) {
                app.reauthenticate(Runnable { loadUserDistribution() })
            } else {
                layoutFailureLazy.showError((R.string.data_load_error), info) { loadUserDistribution() }
            }
        })
    }

    private fun refreshConditions() {
        val conditions = ArrayList<JSONObject>()
        instanceJson.optJSONObject("conditionData")?.optJSONArray("conditions")?.let {
            for (i in 0 until it.length()) {
                conditions.add(it.optJSONObject(i))
            }
        }

        // The adapter is created once and is fed new lists afterwards. Its click opens the
        // condition editor only when the condition's attribute is known, and the result comes back
        // in onActivityResult.
        val adapter = rvConditions.adapter as? ConditionListAdapter
        if (adapter == null) {
            rvConditions.adapter =
                    ConditionListAdapter(this, conditions, attributes) { cond: JSONObject ->
                        val attr = attributes.firstOrNull {
                            it.optString("name") == (cond.optString("mainVariableName"))
                        }
                        if (attr != null) {
                            startActivityForResult(Intent(this, EditConditionActivity::class.java).apply {
                                putExtra(AlarmsExtras.definitionIdExtra(), definitionId)
                                putExtra(AlarmsExtras.attributeExtra(), attr.toString())
                                putExtra(AlarmsExtras.conditionExtra(), cond.toString())
                            }, AlarmsExtras.getConditionRequest())
                        }
                    }

        } else {
            adapter.updateData(conditions, attributes)
        }
    }

    private fun refreshDistributions() {
        // With at least one distribution the member count is shown, otherwise the invite text.
        if ((instanceJson.optJSONObject("distributionData")?.optJSONArray("distributions")?.length() ?: 0) > 0) {
            tvMembers.text =
                    String.format(getString(R.string._members),
                            instanceJson.optJSONObject("distributionData")?.optJSONArray("distributions")?.length()
                                    ?: 0)
        } else {
            tvMembers.setText(R.string.invite)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AlarmsExtras.getMembersRequest()) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing or unparsable result leaves the distributions unchanged, but the label
                // is still refreshed.
                val distributions = try {
                    JSONArray(data?.getStringExtra(AlarmsExtras.membersExtra()))
                } catch (ignored: Exception) {
                    null
                }
                if (distributions != null) {
                    instanceJson.put("distributionData", JSONObject().put("distributions", distributions))
                }
                refreshDistributions()
            }
        } else if (requestCode == AlarmsExtras.getConditionRequest()) {
            if (resultCode == Activity.RESULT_OK) {
                val edited = try {
                    JSONObject(data?.getStringExtra(AlarmsExtras.conditionExtra()))
                } catch (ignored: Exception) {
                    null
                }
                if (edited != null) {
                    val updated = JSONArray()
                    instanceJson.optJSONObject("conditionData")?.optJSONArray("conditions")?.let {
                        for (i in 0 until it.length()) {
                            val json = it.optJSONObject(i)
                            // The edited condition replaces every condition on the same
                            // mainVariableName, and the order of the list is kept.
                            if (json.optString("mainVariableName") == edited.optString("mainVariableName")) {
                                updated.put(edited)
                            } else {
                                updated.put(json)
                            }
                        }
                    }
                    val conditionData = JSONObject()
                    conditionData.put("conditions", updated)
                    instanceJson.put("conditionData", conditionData)
                }
                refreshConditions()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        try {
            // Restored state wins over the intent. If building instanceJson throws, the ids and
            // canStart read before it are kept, and instanceJson keeps its empty default.
            if (savedInstanceState != null) {
                definitionId = savedInstanceState.getInt(AlarmsExtras.definitionIdExtra(), -1)
                instanceId = savedInstanceState.getInt(AlarmsExtras.instanceIdExtra(), -1)
                canStart = savedInstanceState.getBoolean(AlarmsExtras.canStartExtra(), true)
                instanceJson = JSONObject(savedInstanceState.getString(AlarmsExtras.instanceJsonExtra()))
            } else {
                if (intent.action != null) {
                    launchedFromAction = intent.action == AlarmsExtras.actionReuse()
                }
                definitionId = intent.getIntExtra(AlarmsExtras.definitionIdExtra(), -1)
                instanceId = intent.getIntExtra(AlarmsExtras.instanceIdExtra(), -1)
                canStart = intent.getBooleanExtra(AlarmsExtras.canStartExtra(), true)
                instanceJson = JSONObject(intent.getStringExtra(AlarmsExtras.instanceJsonExtra()))
            }
        } catch (e: Exception) {
            Log.e(EditActivity::class.java.name, e.message ?: e.javaClass.name)

        }

        setContentView(R.layout.flow_edit)

        ViewCompat.setElevation(layoutFailureLazy, 8f)

        // The loading snackbar has to exist before any load starts at the end of onCreate.
        loadingSnackbar = Snackbar.make(coordinatorLayout, R.string.loading_, Snackbar.LENGTH_INDEFINITE)

        rvConditions.setHasFixedSize(true)
        rvConditions.layoutManager = LinearLayoutManager(this)

        fabAdd.setOnClickListener {
            if (!loadingSnackbar.isShown) {
                showAttributeDialog()
            }
        }

        val behavior = BottomSheetBehavior.from(layoutBottom)
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Remembers the last settled state, so a settling sheet can point the caption arrow
            // toward where it is heading.
            private var lastState = BottomSheetBehavior.STATE_COLLAPSED
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The arrow turns to 90 degrees mid-slide; 0 means collapsed and 180 expanded.
                if (slideOffset > 0 && slideOffset < 1) {
                    ivCaption.rotation = 90f
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        lastState = newState
                        ivCaption.rotation = 180f
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        lastState = newState
                        ivCaption.rotation = 0f
                    }
                    BottomSheetBehavior.STATE_SETTLING -> {
                        if (lastState == BottomSheetBehavior.STATE_COLLAPSED) {
                            ivCaption.rotation = 180f
                        } else {
                            ivCaption.rotation = 0f
                        }
                    }
                }
            }
        })

        layoutCaption.setOnClickListener {
            if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }

        tvMembers.setOnClickListener {
            val distArr = instanceJson.optJSONObject("distributionData")?.optJSONArray("distributions")
            startActivityForResult(Intent(this, MembersActivity::class.java).apply {
                putExtra(AlarmsExtras.membersExtra(), distArr?.toString() ?: "[]")
            }, AlarmsExtras.getMembersRequest())
        }

        btnStart.setOnClickListener {
            if (!loadingSnackbar.isShown) {
                if (canStart) {
                    if (validateForm()) {
                        // A stored instance (id > 0) is uploaded and then started. Otherwise an
                        // instance is created, the form is copied onto the response by
                        // updateInstance, and the result is started.
                        if (instanceJson.optInt("id") > 0) {
                            updateInstance(instanceJson, onSuccess = { jsonUpdated ->
                                startAlarm(jsonUpdated)
                            })

                        } else {
                            createInstance(instanceJson.getInt("definitionId")) { response ->
                                updateInstance(response) { jsonUpdated ->
                                    startAlarm(jsonUpdated)
                                }
                            }
                        }
                    }
                } else {
                    showErrorResId(R.string.start_alarm_inactive_error)
                }
            }
        }

        // The launch modes are tried in this order: edit a stored instance, show it again as
        // restored after recreation, reopen a passed-in draft that names its definition, start
        // fresh from a definition with the user as recipient (a restored one keeps its
        // recipients), or close when none applies.
        if (instanceId != -1 && !instanceJson.has("definitionId")) {
            loadInstance()

        } else if (instanceId != -1) {
            txtName.setText(instanceJson.optString("instanceName"))
            populateForm(instanceJson)

        } else if (instanceJson.has("definitionId")) {
            txtName.setText(instanceJson.optString("instanceName"))
            definitionId = instanceJson.optInt("definitionId")

            loadDefinition()

        } else if (definitionId != -1) {
            if (instanceJson.has("distributionData")) loadDefinition() else loadUserDistribution()

        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.save_draft_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == R.id.action_save_draft) {
            // The same create or update flow as the start button, but it returns to MainActivity
            // without starting the alarm.
            if (!loadingSnackbar.isShown && validateForm()) {
                if (instanceJson.optInt("id") > 0) {
                    updateInstance(instanceJson, onSuccess = { openMainActivity() })

                } else {
                    createInstance(instanceJson.getInt("definitionId")) { response ->
                        updateInstance(response) { openMainActivity() }
                    }
                }
            }
            // The item counts as handled even when loading is in progress or validation fails.
            return true
        }

        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(AlarmsExtras.definitionIdExtra(), definitionId)
        outState.putInt(AlarmsExtras.instanceIdExtra(), instanceId)
        outState.putBoolean(AlarmsExtras.canStartExtra(), canStart)
        // instanceJson is stored as text, so every edit the form has already written to it
        // survives recreation.
        outState.putString(AlarmsExtras.instanceJsonExtra(), instanceJson.toString())
        super.onSaveInstanceState(outState)
    }
}

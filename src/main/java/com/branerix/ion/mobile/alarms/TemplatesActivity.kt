/*
 * Shows the alarm definition headers as a list. onCreate gives the RecyclerView an empty
 * TemplateAdapter and then calls fetchTemplates, which asks the service for "definition/headers"
 * and passes each returned JSON object to that adapter. A failure containing "401 Unauthorized"
 * reauthenticates and fetches again. Any other failure shows the failure layout, whose retry also
 * calls fetchTemplates.
 */
package com.branerix.ion.mobile.alarms

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.branerix.ion.mobile.alarms.adapter.AlternatingItemDecoration
import com.branerix.ion.mobile.alarms.adapter.TemplateAdapter
import com.branerix.ion.mobile.alarms.data.getLiveData
import com.branerix.ion.mobile.ui.FailureLayout
import ion.api.sdk.android.client.HttpMethod
import ion.api.sdk.android.client.request.Request
import org.json.JSONArray

/**
 * Lists the alarm definitions. TemplateAdapter opens the editor for the one picked.
 */
class TemplatesActivity : BaseActivity() {

    private val layoutFailure: FailureLayout by lazy {
        findViewById<FailureLayout>(R.id.layoutFailure)
    }

    /**
     * Loads definition headers as MainActivity does: "401 Unauthorized" reauthenticates and
     * fetches again, any other failure shows the failure layout with a retry.
     */
    private fun fetchTemplates() {
        // The auth headers are read from the app on each call, so a fetch after reauthenticate
        // carries the current ones.
        val request = Request.builder(HttpMethod.GET, "definition/headers", Void::class.java)
                .headers(app.authHeaders)
                .build()

        // The callback receives the failure message, which may be null. When the client is null,
        // nothing is requested and nothing is observed.
        app.ionServicesClient?.getLiveData(request, JSONArray::class.java) {
            if (it != null && it.contains("401 Unauthorized")) {
                app.reauthenticate(Runnable {
                    fetchTemplates()
                })
            } else {
                // The retry calls this method again, building a new request and LiveData instead
                // of reusing the failed ones.
                layoutFailure.showError(R.string.data_load_error, it) {
                    fetchTemplates()
                }
            }
        }?.observe(LifecycleOwner { lifecycle }, Observer<JSONArray> {
            (findViewById<RecyclerView>(R.id.rvTemplates).adapter as TemplateAdapter).setTemplates(it?.let { jsonArray ->
                (0 until jsonArray.length()).map { jsonArray.optJSONObject(it) }
            } ?: emptyList())
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.flow_templates)

        // The adapter must be set before fetchTemplates runs, because the observer casts this
        // list's adapter to TemplateAdapter.
        findViewById<RecyclerView>(R.id.rvTemplates).apply {
            layoutManager = LinearLayoutManager(this@TemplatesActivity)
            // The gap is one_dp times 8, cut to whole pixels by toInt.
            addItemDecoration(AlternatingItemDecoration((resources.getDimension(R.dimen.one_dp) * 8).toInt()))
            adapter = TemplateAdapter(this@TemplatesActivity, emptyList())
        }

        fetchTemplates()
    }
}

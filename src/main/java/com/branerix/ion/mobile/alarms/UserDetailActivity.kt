/*
 * Fetches the signed-in user's detail through the app and fills name, user name and title from the
 * first UserDetailList entry. An expired sign-in reauthenticates and loads again; any other
 * failure shows the failure layout with a retry.
 */
package com.branerix.ion.mobile.alarms

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.branerix.ion.mobile.ui.FailureLayout

/**
 * Shows the signed-in user. Log out returns RESULT_OK, which MainActivity turns into a sign-out.
 */
class UserDetailActivity : BaseActivity() {

    private val layoutFailure: FailureLayout by lazy {
        findViewById<FailureLayout>(R.id.layoutFailure)
    }

    private fun loadUserDetail() {
        // The fetch is tied to this activity's lifecycle. When UserDetailList or its first entry
        // is missing, the texts keep what the layout set.
        app.fetchDetail(lifecycle, { response ->
            response.optJSONArray("UserDetailList")?.optJSONObject(0)?.let {
                findViewById<TextView>(R.id.tvName).text = "${it.optString("FirstName")} ${it.optString("LastName")}"
                findViewById<TextView>(R.id.tvUserName).text = it.optString("UserName")
                // optString renders a JSON null as the text "null", so a null Title is shown as
                // blank instead.
                findViewById<TextView>(R.id.tvTitle).text = if (it.isNull("Title")) "" else it.optString("Title")
            }
        }, { message, expired ->
            if (expired) {
                app.reauthenticate(Runnable {
                    loadUserDetail()
                })
            } else {
                layoutFailure.showError(R.string.data_load_error, message) {
                    loadUserDetail()
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.flow_user_detail)

        // The button only reports RESULT_OK and closes; the sign-out itself is left to the caller.
        findViewById<View>(R.id.btnLogOut).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        loadUserDetail()
    }
}

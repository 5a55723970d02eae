/*
 * Lets the user pick which users and groups belong to a distribution list. It starts from the JSON
 * list passed in (or saved state), then loads the user detail, then loads users and groups in
 * parallel, building a two-tab pager once both have arrived. A search query narrows both tabs
 * through shared filter lambdas. Done merges the checked names back into the original list and
 * returns it.
 */
package com.branerix.ion.mobile.alarms

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.branerix.ion.mobile.alarms.members.GroupListFragment
import com.branerix.ion.mobile.alarms.members.UserListFragment
import com.branerix.ion.mobile.ui.FailureLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lets the user pick users and groups for a distribution list. The list arrives as a JSON array
 * string under AlarmsExtras.membersExtra(), and the edited list goes back under the same key.
 */
class MembersActivity : BaseActivity() {

    /**
     * The first entry of UserDetailList from fetchDetail; its UserGUID keys both list loads, and
     * populateTabs finishes the activity if it is still null.
     */
    private var userDetail: JSONObject? = null


    /**
     * Lazy so the view is looked up only after setContentView has run in onCreate.
     */
    private val layoutFailureLazy = lazy { findViewById<FailureLayout>(R.id.layoutFailure) }

    /**
     * Title and fragment per tab, users at index 0 and groups after; the pager shows nothing until
     * it holds two entries.
     */
    private val tabs = ArrayList<Pair<CharSequence, Fragment>>()

    /**
     * Names currently checked, users by UserName and groups by Name; seeded from the incoming list
     * and edited by onMemberCheckedChanged.
     */
    private val selectedUsers = ArrayList<String>()
    private val selectedGroups = ArrayList<String>()

    private lateinit var allUsers : List<JSONObject>
    private lateinit var allGroups : List<JSONObject>

    /**
     * Current search filters, read both here and in the pager's instantiateItem so newly created
     * fragments get the same narrowing.
     */
    private var fUserFilter : (JSONObject) -> Boolean = { true }
    private var fGroupFilter : (JSONObject) -> Boolean = { true }

    private val searchListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }

        // Checked members always pass the filter, so a query never hides a selection; for example
        // "n l" matches the user "Ann Lee" because first and last name are joined with a space and
        // compared ignoring case.
        override fun onQueryTextChange(searchStr: String): Boolean {
            if (searchStr.isEmpty()) {
                fUserFilter = { true }
                fGroupFilter = { true }

            } else {

                fUserFilter = { user: JSONObject ->
                    val userName = user.optString("UserName")
                    val firstName = user.optString("FirstName")
                    val lastName = user.optString("LastName")
                    selectedUsers.contains(userName) || "$firstName $lastName".contains(searchStr, ignoreCase = true)
                }

                fGroupFilter = { group: JSONObject ->
                    val name = group.optString("Name")
                    selectedGroups.contains(name) || name.contains(searchStr, ignoreCase = true)
                }
            }

            // Pushes the refiltered lists straight into the fragments the pager already holds.
            for (tab in tabs) {
                val frag = tab.second
                if (frag is UserListFragment) {
                    frag.updateItems(allUsers.filter(fUserFilter))
                }
                if (frag is GroupListFragment) {
                    frag.updateItems(allGroups.filter(fGroupFilter))
                }
            }

            return false
        }
    }

    /**
     * Loads the users for userGUID and hands the UserDetailList array to callback, which runs only
     * on a successful answer.
     */
    private fun loadUsers(userGUID: String, callback: (JSONArray) -> Unit) {
        loadingSnackbar.show()


        // Shared failure path: when doRetry is set it re-authenticates and repeats the whole load,
        // otherwise it shows the failure layout whose retry action repeats it.
        val failureCallback: (String, Boolean) -> Unit = { message, doRetry ->
            loadingSnackbar.dismiss()
            if (doRetry) {
                app.reauthenticate(Runnable { loadUsers(userGUID, callback) })
            } else {
                layoutFailureLazy.value.showError(R.string.data_load_error, message) {
                    loadUsers(userGUID, callback)
                }
            }
        }
        app.fetchAllUsers(userGUID, lifecycle, { obj: JSONObject ->
            loadingSnackbar.dismiss()
            // Any other status or a non-null ErrorList shows the failure layout with the answer
            // and a retry instead of calling back, so that tab is not added yet.
            if (obj.isNull("ErrorList") && obj.optInt("Status") == 1) {
                // A missing UserDetailList yields an empty array rather than null.
                callback(obj.optJSONArray("UserDetailList") ?: JSONArray())
            } else failureCallback(obj.toString(), false)
        }, failureCallback)
    }

    /**
     * Same flow as loadUsers, but takes LiveSearchResultList, which populateTabs uses as the group
     * list.
     */
    private fun searchLive(userGUID: String, callback: (JSONArray) -> Unit) {
        loadingSnackbar.show()


        val failureCallback: (String, Boolean) -> Unit = { message, doRetry ->
            loadingSnackbar.dismiss()
            if (doRetry) {
                app.reauthenticate(Runnable { searchLive(userGUID, callback) })
            } else {
                layoutFailureLazy.value.showError(R.string.data_load_error, message) {
                    searchLive(userGUID, callback)
                }
            }
        }
        app.fetchLiveSearch(userGUID, lifecycle, { obj: JSONObject ->
            loadingSnackbar.dismiss()
            if (obj.isNull("ErrorList") && obj.optInt("Status") == 1) {
                callback(obj.optJSONArray("LiveSearchResultList") ?: JSONArray())
            } else failureCallback(obj.toString(), false)
        }, failureCallback)
    }

    /**
     * First step of loading; on success it stores the detail and starts populateTabs, and it
     * retries the same way as the other loaders.
     */
    private fun loadUserDetail() {
        loadingSnackbar.show()


        val failureCallback: (String, Boolean) -> Unit = { message, doRetry ->
            loadingSnackbar.dismiss()
            if (doRetry) {
                app.reauthenticate(Runnable { loadUserDetail() })
            } else {
                layoutFailureLazy.value.showError(R.string.data_load_error, message) {
                    loadUserDetail()
                }
            }
        }
        app.fetchDetail(lifecycle, { obj: JSONObject ->
            loadingSnackbar.dismiss()
            if (obj.isNull("ErrorList") && obj.optInt("Status") == 1) {
                userDetail = obj.optJSONArray("UserDetailList").optJSONObject(0)
                populateTabs()
            } else failureCallback(obj.toString(), false)
        }, failureCallback)
    }

    /**
     * Starts both list loads at once, so their callbacks may run in either order.
     */
    private fun populateTabs() {
        val detail = this.userDetail
        if ( detail != null ) {

            // Load the users...
            loadUsers(detail.optString("UserGUID")) {

               // Keeps only users whose Status is 100 or 102.
               allUsers = (0 until it.length()).map { index -> it.optJSONObject(index) }
                    .filter { listOf(100, 102).contains(it.optInt("Status")) }

                val usersTab = getText(R.string.users)

                // Inserting at index 0 keeps the users tab first even when the groups arrived
                // earlier.
                tabs.add(0, Pair(usersTab, UserListFragment()))

                // The pager is only filled once both the users and the groups have arrived
                if (tabs.size == 2) {
                    findViewById<ViewPager>(R.id.pager).adapter?.notifyDataSetChanged()
                    findViewById<SearchView>(R.id.searchView).visibility = View.VISIBLE
                } else {
                    // Each loader dismisses the snackbar when it answers, so the first to finish
                    // shows it again; this keeps Done ignored until the other list is in.
                    loadingSnackbar.show()
                }
            }

            // Load the groups
            searchLive(detail.optString("UserGUID")) {

                allGroups = (0 until it.length()).map { index -> it.optJSONObject(index) }

                val groupsTab = getText(R.string.groups)
                // Appending puts groups after users whichever callback runs first.
                tabs.add(tabs.size, Pair(groupsTab, GroupListFragment()))

                if (tabs.size == 2) {
                    findViewById<ViewPager>(R.id.pager).adapter?.notifyDataSetChanged()
                    findViewById<SearchView>(R.id.searchView).visibility = View.VISIBLE
                } else {
                    loadingSnackbar.show()
                }
            }

        } else {
            Toast.makeText(app, R.string.data_load_error, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Adds or removes one name from the matching selection list; a remove drops only the first
     * equal entry.
     */
    fun onMemberCheckedChanged(userMode: Boolean, selected:Boolean, id : String) {
        val addTarget = if (userMode) selectedUsers else selectedGroups
        if (selected) {
            addTarget.add(id)
        } else {
            addTarget.remove(id)
        }
    }

    /**
     * The list as received; stays empty if parsing fails in onCreate.
     */
    private var distributions = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Saved state wins over the intent extra; any exception while parsing is only logged
            // and leaves the empty array.
            distributions =  if (savedInstanceState != null)  JSONArray(savedInstanceState.getString(AlarmsExtras.membersExtra())) else JSONArray(intent.getStringExtra(AlarmsExtras.membersExtra()))
        } catch (e: Exception) {
            Log.e(MembersActivity::class.java.name, e.message.toString())
        }

        (0 until distributions.length()).map { distributions.optJSONObject(it) }.forEach {

            // Entries that are not objects give null and match no branch, as do entries of any
            // other class.
            when (it?.optString("class")) {
                ".UserDistribution" -> selectedUsers.add(it.optString("identity2"))
                ".GroupDistribution" -> selectedGroups.add(it.optString("identifier"))
            }
        }
        // After recreation the picks made so far replace those read from the list.
        savedInstanceState?.getStringArrayList("selectedUsers")?.let { selectedUsers.clear(); selectedUsers.addAll(it) }
        savedInstanceState?.getStringArrayList("selectedGroups")?.let { selectedGroups.clear(); selectedGroups.addAll(it) }

        setContentView(R.layout.flow_members)

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(searchListener)

        loadingSnackbar = Snackbar.make(layoutFailureLazy.value, R.string.loading_, Snackbar.LENGTH_INDEFINITE)

        // The tab strip follows the pager, whose adapter is set on the next line.
        findViewById<TabLayout>(android.R.id.tabs).setupWithViewPager(findViewById(R.id.pager))
        findViewById<ViewPager>(R.id.pager).adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // Reporting zero pages until both tabs exist stops getPageTitle and getItem from
            // indexing a partly filled list.
            override fun getCount() = if (tabs.size == 2) 2 else 0

            override fun getPageTitle(pos: Int) = tabs[pos].first

            override fun getItem(pos: Int) = tabs[pos].second

            override fun instantiateItem(container: ViewGroup, position: Int): Any {

                // The base call returns the existing fragment or creates one through getItem;
                // either way it is refreshed with the current filter and selection, and both lists
                // are set by the time the count is two.
                val fragment = super.instantiateItem(container, position) as Fragment

                if (fragment is UserListFragment) {
                    fragment.updateItems(allUsers.filter(fUserFilter), true, selectedUsers)
                }

                if (fragment is GroupListFragment) {
                    fragment.updateItems(allGroups.filter(fGroupFilter),false, selectedGroups)
                }

                return fragment
            }
        }

        loadUserDetail()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.done_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Rebuilds the list from scratch: kept entries first, then new ones.
            R.id.action_done -> {

                // Ignore the action while data is still loading
                if (!loadingSnackbar.isShown) {

                    val newDistributions = JSONArray()

                    // Existing entries that are still checked are copied unchanged in their
                    // original order and struck from the selection lists, so only new picks
                    // remain; unchecked entries are left out.
                    val currentDistribution = (0 until distributions.length()).map { distributions.optJSONObject(it) }

                    currentDistribution.forEach {

                        when(it?.optString("class")) {

                            ".UserDistribution" -> {
                                val userName = it.optString("identity2")
                                if (selectedUsers.contains(userName)) {
                                    newDistributions.put(it)
                                    selectedUsers.remove(userName)
                                }
                            }

                            ".GroupDistribution" -> {
                                val name = it.optString("identifier")
                                if (selectedGroups.contains(name)) {
                                    newDistributions.put(it)
                                    selectedGroups.remove(name)
                                }
                            }
                        }
                    }

                    // For example, with the incoming user "a" and selections [a, b], the result
                    // holds a's original object followed by a new entry for b. A name with no
                    // matching loaded user is dropped.
                    selectedUsers.forEach {

                        allUsers.find { user -> it == user.optString("UserName") }?.let {

                            // Each new entry carries a class value that the onCreate parser
                            // recognises.
                            val newUser= JSONObject("{\"class\" : \".UserDistribution\"}")
                            newUser.put("fullName","${it.optString("FirstName")} ${it.optString("LastName")}")
                            newUser.put("identity2",it.optString("UserName"))

                            newDistributions.put(newUser)
                        }
                    }

                    // Group names that match no loaded group are dropped, as for users.
                    selectedGroups.forEach {
                        allGroups.find { group -> it == group.optString("Name") }?.let {
                            val newGroup= JSONObject("{\"class\" : \".GroupDistribution\"}")
                            newGroup.put("identifier",it.optString("Name"))
                            newGroup.put("description",it.optString("Description"))

                            newDistributions.put(newGroup)
                        }
                    }

                    val resultIntent = Intent()
                    resultIntent.putExtra(AlarmsExtras.membersExtra(),newDistributions.toString() )

                    setResult(RESULT_OK, resultIntent)

                    finish()
                }

                true
            }
            else -> false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The list as received, which Done merges into, and the selections made since.
        outState.putString(AlarmsExtras.membersExtra(), distributions.toString())
        // Restored in onCreate after the list is parsed, so they replace the picks read from it.
        outState.putStringArrayList("selectedUsers", selectedUsers)
        outState.putStringArrayList("selectedGroups", selectedGroups)
        super.onSaveInstanceState(outState)
    }
}

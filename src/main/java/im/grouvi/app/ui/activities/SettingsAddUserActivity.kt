/*
 * Shows a settings screen that lists users from SettingsAddUserViewModel, with a search field in
 * the toolbar and an info message that replaces the list whenever the view model supplies one. The
 * view model is fetched in onPreCreate, so it already exists when onCreate builds the adapter and
 * subscribes to its live events. Those events drive all navigation and errors: opening a profile,
 * editing or adding a user, or picking from the phone's contacts. Search state lives in
 * viewModel.query, where null means search is closed and any string means it is open.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.SettingsNewUserAdapter
import im.grouvi.app.entity.Contact
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.viewmodels.SettingsAddUserViewModel

/** Add user activity.
 *****************************************************************************************************/
class SettingsAddUserActivity: ToolbarActivity() {

    private lateinit var viewModel: SettingsAddUserViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var infoTextView: TextView

    companion object {
        /**
         * Request code for the contact picker, matched in onActivityResult to find its result.
         */
        const val selectContactRequestCode = 1

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsAddUserActivity::class.java))
        }
    }

    override fun onPreCreate() {
        super.onPreCreate()
        // Scoped to this activity, so the same instance and its query and stored scroll position
        // survive configuration changes.
        viewModel = ViewModelProviders.of(this).get(SettingsAddUserViewModel::class.java)
        viewModel.init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_add_user)

        val adapter = SettingsNewUserAdapter(viewModel)

        setToolbarTitle(R.string.settings_admin_add_user_title)
        infoTextView = findViewById(R.id.info_text)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.adapter = adapter
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        syncInfoText()

        // The adapter reads its rows straight from the view model, so each users event simply
        // rebinds the whole list.
        viewModel.usersLiveEvent.observe(this, Observer {
            adapter.notifyDataSetChanged()
        })
        viewModel.openUserLiveEvent.observe(this, Observer { openUser ->
            openUser?.let { user ->
                ProfileActivity.start(this, user)
            }
        })
        viewModel.editUserLiveEvent.observe(this, Observer { editUser ->
            editUser?.let { user ->
                AddUserActivity.start(this, user)
            }
        })
        viewModel.infoTextLiveEvent.observe(this, Observer {
            syncInfoText()
        })

        viewModel.addManuallyClickedLiveEvent.observe(this, Observer {
            AddUserActivity.start(this)
        })
        viewModel.addFromAddressBookClickedLiveEvent.observe(this, Observer {
            // The picker's result comes back through onActivityResult under
            // selectContactRequestCode.
            startActivityForResult(
                SelectContactsActivityNew.getIntent(
                    this,
                    true,
                    App.s(R.string.settings_admin_add_user_add_from_phone_title)),
                selectContactRequestCode)
        })

        viewModel.generalErrorLiveEvent.observe(this, Observer { errorMessage ->
            errorMessage?.let {
                AlertDialogFragment.newAlertMessage(it).show(supportFragmentManager, "error_alert")
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == selectContactRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                (data?.getStringExtra("key_returned_contacts_list")?.let {
                    try {
                        GsonFactory.gson.fromJson<List<Contact>>(it,
                            object: TypeToken<List<Contact>>() {}.type)
                    }
                    catch (e: JsonParseException) {
                        e.printStackTrace()
                        null
                    }
                })?.let { contacts ->
                    contacts.firstOrNull()?.let { contact ->
                        AddUserActivity.start(this, withContact = contact)
                    }
                }
            }
        }

        // Called for every request code, so results this activity does not handle still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_new_user_items, menu)

        val searchMenuItem = menu.findItem(R.id.search)
        val searchView = searchMenuItem.actionView as SearchView

        searchView.queryHint = App.s(R.string.settings_admin_add_user_search_placeholder)
        // An unlimited max width lets the expanded search field fill the toolbar, and the IME flag
        // stops the keyboard from switching to full-screen extract mode.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI

        // A non-null query means search was open before recreation, so it is reopened with its
        // text, and false sets the text without submitting it.
        viewModel.query?.let { query ->
            searchMenuItem.expandActionView()
            searchView.setQuery(query, false)
        }

        // Attached only after the restore above, so that programmatic expand neither saves a
        // scroll position nor resets the restored query to an empty string.
        searchMenuItem.setOnActionExpandListener(object: MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                storeScrollPosition()
                viewModel.query = ""
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                // The null check keeps a collapse that follows no matching expand from restoring a
                // stale position.
                if (viewModel.query != null) {
                    viewModel.query = null
                    restoreScrollPosition()
                }
                return true
            }
        })

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean { return false }
            override fun onQueryTextChange(query: String): Boolean {
                // Changes are forwarded only while search is open and the text really differs, so
                // text cleared after a collapse does not reopen search.
                viewModel.query?.let { oldQuery ->
                    if (query != oldQuery) {
                        viewModel.query = query
                    }
                }
                return false
            }
        })

        searchView.setOnQueryTextFocusChangeListener(object: View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Leaving the field while no users match collapses search, which restores the
                // earlier scroll position.
                if (!hasFocus && viewModel.getUsers().isEmpty())
                    searchMenuItem.collapseActionView()
            }
        })

        return true
    }

    private fun storeScrollPosition() {
        val position = layoutManager.findFirstVisibleItemPosition()
        // If the first visible row has no laid-out view, for example in an empty list, nothing is
        // stored and the previous values stay.
        val offset = layoutManager.findViewByPosition(position)?.top ?: return
        viewModel.storedTopOffset = offset
        viewModel.storedScrollPosition = position
    }

    private fun restoreScrollPosition() {
        // Restoring is skipped while the list is empty, and a missing offset counts as 0.
        if (!viewModel.getUsers().isEmpty()) {
            viewModel.storedScrollPosition?.let { position ->
                layoutManager.scrollToPositionWithOffset(position, viewModel.storedTopOffset ?: 0)
            }
        }
    }

    /**
     * The message and the list are never shown together: a non-null infoText, a string resource
     * resolved through App.s, shows the message and hides the list, and null does the reverse.
     */
    private fun syncInfoText() {
        viewModel.infoText?.let { infoText ->
            infoTextView.setText(App.s(infoText))
        }
        infoTextView.visibility = if (viewModel.infoText != null) { View.VISIBLE } else { View.GONE }
        recyclerView.visibility = if (viewModel.infoText != null) { View.GONE } else { View.VISIBLE }
    }
}

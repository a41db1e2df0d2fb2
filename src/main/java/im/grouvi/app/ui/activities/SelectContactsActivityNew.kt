/*
 * Shows a searchable list of contacts the user can check, then hands the checked ones back to the
 * caller as a JSON string in the activity result. SelectContactsViewModel holds the state:
 * contacts, search query, checked contacts and title. The activity observes the model's three live
 * events to redraw the list, return the selection or refresh one row. onStart loads contacts
 * behind the READ_CONTACTS permission, or offers the app settings page when that permission is
 * missing. Search text is written into viewModel.query, and the list is then refreshed from
 * viewModel.getContacts().
 */
package im.grouvi.app.ui.activities

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.SelectContactsAdapterNew
import im.grouvi.app.core.toJsonString
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.viewmodels.SelectContactsViewModel

class SelectContactsActivityNew : ToolbarActivity(), AlertDialogFragment.Listener {
    private lateinit var viewModel: SelectContactsViewModel
    private lateinit var adapter: SelectContactsAdapterNew
    private lateinit var recyclerView: RecyclerView
    private lateinit var submitButtonWrapper: View
    private lateinit var submitButton: Button
    /**
     * This is set only when the settings page is opened, so that onStart can close the screen if
     * the user returns still without the permission.
     */
    private var openedAppInfoPage: Boolean = false

    companion object {
        const val keySingleSelectMode = "key_single_select_mode"
        const val keyTitle = "key_title"
        const val keyReturnedContactsList = "key_returned_contacts_list"

        /**
         * Action code given to the dialog and checked in both button callbacks, so only clicks on
         * this dialog open settings or finish the screen.
         */
        const val actionOpenSettings = 1

        /**
         * Inside start, the parameter keyTitle shadows the companion constant of the same name and
         * is passed on as the title. Because this uses startActivity, no result comes back to the
         * caller.
         */
        fun start(context: Context, singleSelectMode: Boolean = false, keyTitle: String? = null) {
            context.startActivity(getIntent(context, singleSelectMode, keyTitle))
        }

        fun getIntent(context: Context, singleSelectMode: Boolean = false, title: String? = null): Intent {
            val intent = Intent(context, SelectContactsActivityNew::class.java)
            intent.putExtra(keySingleSelectMode, singleSelectMode)
            intent.putExtra(keyTitle, title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_list_new)
        viewModel = ViewModelProviders.of(this)[SelectContactsViewModel::class.java]
        // With no extras, the screen falls back to multi-select mode and a null title.
        val singleSelectMode = intent?.extras?.getBoolean(keySingleSelectMode, false) ?: false
        val title = intent?.extras?.getString(keyTitle)
        viewModel.apply {
            init(singleSelectMode = singleSelectMode, title = title)
            // All three observers are bound to this activity's lifecycle. The click event carries
            // a row position, and a null position is ignored.
            showContactsLiveEvent.observe(this@SelectContactsActivityNew, Observer { showContacts() })
            returnContactsLiveEvent.observe(this@SelectContactsActivityNew, Observer { returnSelectedContacts() })
            onContactClickLiveEvent.observe(this@SelectContactsActivityNew, Observer { it?.let(::onContactClicked) })
        }
        // initUI must run after init, because it reads viewModel.title and hands the view model to
        // the adapter.
        initUI()
    }

    override fun onStart() {
        super.onStart()
        // Came back from the app settings page without granting the permission
        if (openedAppInfoPage && permissionNotGranted(READ_CONTACTS)) {
            finish()
        } else if (viewModel.getContacts().isEmpty()) {
            performWithPermission(READ_CONTACTS,
                    Runnable { viewModel.loadContacts() },
                    Runnable {
                        AlertDialogFragment
                                .newInstance(
                                        getString(R.string.access_contacts_message, getString(R.string.app_name)),
                                        R.string.access_contacts, R.string.access_settings, R.string.alert_cancel,
                                        actionOpenSettings
                                )
                                .show(supportFragmentManager, "action_open_settings")
                    }
            )
        } else {
            showContacts()
        }
    }

    private fun initUI() {
        recyclerView = findViewById<View>(R.id.recycle_view) as RecyclerView
        submitButtonWrapper = findViewById(R.id.submit_button_wrapper)
        submitButton = findViewById<View>(R.id.submit_button) as Button
        // The submit button does the same as returnContactsLiveEvent.
        submitButton.setOnClickListener { returnSelectedContacts() }
        setToolbarTitle(viewModel.title)
        adapter = SelectContactsAdapterNew(viewModel)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_groups, menu)

        val searchItem = menu.findItem(R.id.search_button)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = App.s(R.string.settings_invite_search_placeholder)
        // Unlimited width lets the expanded search view use the whole toolbar. NO_EXTRACT_UI keeps
        // the keyboard from opening a full-screen editor.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI

        // When the model still holds a query, for example after recreation, the search view is
        // expanded and refilled without submitting.
        viewModel.query?.let {
            searchItem.expandActionView()
            searchView.setQuery(it, false)
        }
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Input is trimmed and lowercased before filtering, so "  Ann " becomes "ann".
                // Returning false keeps the SearchView's default handling.
                query.trim().toLowerCase().run(::filterContacts)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                query.trim().toLowerCase().run(::filterContacts)
                return false
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val search = menu.findItem(R.id.search_button)
        val searchView = search.actionView as SearchView
        menu.findItem(R.id.search_button).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        searchView.maxWidth = Integer.MAX_VALUE
        // Clearing focus stops the search field from taking focus each time the menu is prepared.
        searchView.clearFocus()
        return super.onPrepareOptionsMenu(menu)
    }

    private fun filterContacts(query: String) {
        viewModel.query = query
        showContacts()
    }

    private fun openAndroidAppInfoPage() {
        openedAppInfoPage = true
        // The package URI opens this app's own details page in system settings.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${applicationContext.packageName}")
        })
    }

    override fun onPositiveButtonClick(actionType: Int?) {
        if (actionType == actionOpenSettings) {
            openAndroidAppInfoPage()
        }
    }

    override fun onNegativeButtonClick(actionType: Int?) {
        if (actionType == actionOpenSettings) {
            // Cancelling the permission dialog closes the screen; other action types are ignored.
            finish()
        }
    }

    private fun onContactClicked(position: Int) {
        // Only the clicked row is redrawn, and then the button's count is updated.
        adapter.notifyItemChanged(position)
        syncSubmitButton()
    }

    private fun returnSelectedContacts() {
        val selectedContacts = viewModel.checkedContacts
        // An empty selection returns RESULT_CANCELED with no data; otherwise the list goes back as
        // JSON under keyReturnedContactsList.
        if (selectedContacts.isEmpty()) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(keyReturnedContactsList, selectedContacts.toJsonString()))
        }
        finish()
    }

    private fun showContacts() {
        adapter.contacts = viewModel.getContacts()
        // The whole list is rebound, because a query change can alter every row.
        adapter.notifyDataSetChanged()
        syncSubmitButton()
    }

    /**
     * The cast needs the RecyclerView's parent to be a FrameLayout. With nothing checked, the
     * button is hidden and the margin is 0. With 3 checked, the text reads "<share_select> (3)"
     * and the list gets a bottom margin of LayoutHelper.dp(48F), so its last rows stay above the
     * button wrapper.
     */
    private fun syncSubmitButton() {
        val selectedContacts = viewModel.checkedContacts
        if (selectedContacts.isEmpty()) {
            submitButtonWrapper.visibility = View.GONE
            recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
                setMargins(0, 0, 0, 0)
            }
        } else {
            submitButtonWrapper.visibility = View.VISIBLE
            submitButton.text = "${App.s(R.string.share_select)} (${selectedContacts.size})"
            recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
                setMargins(0, 0, 0, LayoutHelper.dp(48F))
            }
        }
    }
}

/*
 * Lists the phone's contacts so the user can invite several of them by SMS or pick one to hand
 * back to the caller. On start it asks for contacts permission and loads the contacts through
 * ContactsHelper. If the intent asks for app users, it sends their phone numbers to the backend
 * and moves any matches into existingContacts before both lists reach the shared adapter. The
 * search field narrows those lists by name. Selection callbacks from the adapter either finish
 * with a result in single-select mode or reveal an invite button that opens the SMS app with the
 * checked numbers.
 */
package im.grouvi.app.ui.activities

import android.Manifest.permission.READ_CONTACTS
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.adapters.SelectContactsAdapter
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.subscribe
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.ContactsHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import im.grouvi.app.ui.fragments.DirectChatHelperFragment

import rx.Subscriber

open class SelectContactsActivity : ToolbarActivity(), SelectContactsAdapter.Listener, View.OnClickListener {

    protected lateinit var button: Button
    private lateinit var buttonWrapper: View
    /**
     * Set just before sending the user to the system app-details page, so that onStart can close
     * the activity if permission is still missing on return.
     */
    private var openedAppInfoPage = false
    protected lateinit var progress: View
    protected lateinit var recyclerView: RecyclerView
    private var showAppUsers = false
    private var singleSelectMode = false

    /**
     * Unfiltered source lists; after the backend lookup, contacts keeps only those without a
     * matching user and existingContacts pairs each matched user with its contact.
     */
    protected var contacts: List<Contact> = ArrayList()
    protected var existingContacts: List<ExistingContact> = ArrayList()

    /**
     * Starts empty; showContacts and filterContacts assign the real lists later.
     */
    protected val adapter = SelectContactsAdapter(ArrayList(), ArrayList(), false, null)
    private var text = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts_list)
        initUI()
        // Missing extras fall back to an empty string and false.
        text = intent?.extras?.getString(Intent.EXTRA_TEXT) ?: ""
        singleSelectMode = intent?.extras?.getBoolean(KEY_SINGLE_SELECT_MODE, false) ?: false
        showAppUsers = intent?.extras?.getBoolean(KEY_LOAD_APP_USERS, false) ?: false
        if (singleSelectMode) {
            setToolbarTitle(R.string.title_contacts)
        } else {
            setToolbarTitle(R.string.settings_invite_title)
        }
        adapter.showUsers = true
        adapter.singleSelectMode = singleSelectMode
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_groups, menu)
        val searchItem = menu.findItem(R.id.search_button)
        val searchView = searchItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()))
        searchView.queryHint = getString(R.string.settings_invite_search_placeholder)
        val searchPlate = searchView.findViewById(R.id.search_src_text) as SearchView.SearchAutoComplete
        searchPlate.setHintTextColor(App.c(R.color.light_grey))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String): Boolean {
                // Returning false leaves the SearchView's own handling in place; filtering happens
                // on every keystroke, not only on submit.
                filterContacts(query.trim().toLowerCase())
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                filterContacts(query.trim().toLowerCase())
                return false
            }
        })
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val searchItem = menu.findItem(R.id.search_button)
        val searchView = searchItem.actionView as SearchView
        menu.findItem(R.id.search_button).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Lets the expanded search field take the full toolbar width instead of its default cap.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.clearFocus()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The query arrives trimmed and lowercased, and it is matched as a substring of the lowercased
     * name, so "an" keeps both "Anna" and "Dan". An empty query restores the full lists. The
     * unfiltered fields are never changed here.
     */
    private fun filterContacts(query: String) {
        if (query.isEmpty()) {
            adapter.existingContacts = existingContacts
            adapter.contacts = contacts
        } else {
            adapter.existingContacts = existingContacts.filter { it.user.fullName.toLowerCase().contains(query) }
            adapter.contacts = contacts.filter { it.name.toLowerCase().contains(query) }
        }
        // adapter.items is emptied each time the lists are swapped, as in showContacts and the
        // backend callback.
        adapter.items.clear()
        adapter.notifyDataSetChanged()
    }

    private fun initUI() {
        progress = findViewById(R.id.activity_contacts_list_progress)
        recyclerView = findViewById(R.id.activity_contacts_list_recycler) as RecyclerView
        buttonWrapper = findViewById(R.id.activity_contacts_list_invite_button_wrapper)
        button = findViewById(R.id.activity_contacts_list_invite_button) as Button
        button.setOnClickListener(this)
        adapter.listener = this
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs on return from the settings page; there, a still-denied permission
        // closes the screen instead of asking again.
        if (openedAppInfoPage && permissionNotGranted(READ_CONTACTS)) {
            finish()
        } else if (contacts.isEmpty()) {
            performWithPermission(READ_CONTACTS, Runnable {
                ContactsHelper.getContacts().subscribe(subscriptions, onNext = {
                    contacts = it
                    onContactsLoaded()
                })
            }, Runnable {
                // Lets the user open the app-details settings page or leave the screen.
                AlertDialog.Builder(this)
                    .setTitle(R.string.access_contacts)
                    .setMessage(getString(R.string.access_contacts_message, getString(R.string.app_name), getString(R.string.app_name)))
                    .setPositiveButton(R.string.access_settings) { dialog, which ->
                        openAndroidAppInfoPage()
                    }
                    .setNegativeButton(R.string.alert_cancel) { dialog, which ->
                        finish()
                    }.show()
            })
        }
    }

    internal fun openAndroidAppInfoPage() {
        openedAppInfoPage = true
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Points the settings page at this app through a "package:" URI built from its own package
        // name.
        val uri = Uri.parse("package:" + applicationContext.packageName)
        intent.data = uri
        this.startActivity(intent)
    }

    /**
     * Open so subclasses can change what follows a successful contacts load.
     */
    protected open fun onContactsLoaded() {
        if (showAppUsers) {
            loadGrouviUsersByContacts()
        } else {
            showContacts()
        }
    }

    // Moves contacts that already have an account into existingContacts
    private fun loadGrouviUsersByContacts() {
        // Sends every contact's pid in a map under the "phones" key.
        subscribe(ApiClient.getService().usersByPhoneNumber(hashMapOf("phones" to contacts.map { it.pid })), object: Subscriber<List<User>>() {
            // Under the RxJava contract only one of onCompleted and onError ends the stream, so
            // showContacts runs once after the lookup.
            override fun onCompleted() {
                showContacts()
            }

            // On error the contacts are shown without their app users.
            override fun onError(e: Throwable?) {
                showContacts()
            }

            override fun onNext(users: List<User>?) {
                if (users != null && users.isNotEmpty()) {
                    // Each returned user is paired with the first contact sharing its pid, and
                    // users with no match are dropped. Example: contacts A(pid 1), B(pid 2), C(pid
                    // 3) and users with pid 2 give existingContacts [user 2 with B] and contacts
                    // [A, C].
                    existingContacts = users.map { user ->
                        contacts.find { it.pid == user.pid }?.let {
                            ExistingContact(user, it)
                        }
                    }.filterNotNull()
                    contacts = contacts.filterNot { existingContacts.map { it.user.pid }.contains(it.pid) }
                    // No redraw here; the new lists appear when onCompleted calls showContacts.
                    adapter.items.clear()
                    adapter.existingContacts = existingContacts
                }
            }

        })
    }

    /**
     * Single-select mode returns the user's full name and pid as the picked number; otherwise a
     * direct chat with the user's id opens.
     */
    override fun onGrouviUserClick(user: User) {
        if (singleSelectMode) {
            finishWithContactInfo(user.fullName, user.pid)
        } else {
            DirectChatHelperFragment.start(this, user.id)
        }
    }

    override fun onSelectedContactsChange(contacts: Set<Contact>) {
        if (singleSelectMode && contacts.isNotEmpty()) {
            // The set has no guaranteed order, so whichever element comes first is returned, and
            // the activity finishes at once.
            val contact = contacts.toList()[0]
            finishWithContactInfo(contact.name, contact.originalNumber)
        } else {
            if (contacts.isEmpty()) {
                buttonWrapper.visibility = View.GONE
                // The cast requires the RecyclerView to sit in a FrameLayout; any other parent
                // throws ClassCastException.
                val params = recyclerView.layoutParams as FrameLayout.LayoutParams
                params.setMargins(0, 0, 0, 0)
                recyclerView.layoutParams = params
            } else {
                buttonWrapper.visibility = View.VISIBLE
                // The button text is the plural string for the current selection count.
                button.text = App.sp(R.plurals.invite_n_friend, contacts.size)
                val params = recyclerView.layoutParams as FrameLayout.LayoutParams
                // A 48dp bottom margin keeps the last rows from sitting under the visible invite
                // button.
                params.setMargins(0, 0, 0, LayoutHelper.dp(48F))
                recyclerView.layoutParams = params
            }
        }
    }

    private fun finishWithContactInfo(name: String, number: String?) {
        // A null number cancels the pick instead of returning a name alone.
        if (number != null) {
            setResult(RESULT_OK, Intent().putExtra(Constants.KEY_NAME, name).putExtra(Constants.KEY_NUMBER, number))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    override fun onClick(v: View?) {
        if (v == button) {
            onInviteClick()
        }
    }

    protected open fun onInviteClick() {
        // Numbers come from the adapter's checked contacts in its own order.
        val list = adapter.checkedContacts.map { c -> c.originalNumber }
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            AlertDialogFragment.newAlertMessage(R.string.your_device_does_not_support_sms).show(supportFragmentManager, "alert_message")
            return
        }

        // With no signed-in user the link is just the deeplink base URL; a user with id 42 turns
        // it into the base followed by "r/42".
        var uid = ""
        if (AppSession.user != null) {
            uid = "r/${AppSession.user?.id}"
        }
        val url = "${App.s(R.string.deeplink_api_url)}$uid"
        val text = App.s(R.string.invite_app, App.s(R.string.app_name), url)

        // Each number is followed by ", ", so 111 and 222 give "sms:111, 222, ".
        val uri = StringBuilder("sms:")
        list.forEach {
            uri.append(it).append(", ")
        }

        val sendIntent = Intent(Intent.ACTION_VIEW)
        sendIntent.type = "vnd.android-dir/mms-sms"
        sendIntent.data = Uri.parse(uri.toString())
        // The invite text travels in the "sms_body" extra.
        sendIntent.putExtra("sms_body", text)
        startActivity(sendIntent)
        // The screen closes as soon as the SMS app is launched.
        finish()
    }

    /**
     * Pushes the current lists to the adapter, then swaps the progress view for the list.
     */
    protected fun showContacts() {
        adapter.items.clear()
        adapter.contacts = contacts
        adapter.existingContacts = existingContacts
        adapter.notifyDataSetChanged()
        recyclerView.visibility = View.VISIBLE
        progress.visibility = View.GONE
    }

    companion object {

        const val KEY_LOAD_APP_USERS = "key_load_app_users"
        const val KEY_SINGLE_SELECT_MODE = "key_single_select_mode"

        fun start(context: Context, loadAppUsers: Boolean = false, singleSelectMode: Boolean = false) {
            context.startActivity(getIntent(context, loadAppUsers, singleSelectMode))
        }

        /**
         * Carries only the two mode flags; no EXTRA_TEXT is added here, so onCreate reads text as
         * an empty string for intents built this way.
         */
        fun getIntent(context: Context, loadAppUsers: Boolean = false, singleSelectMode: Boolean = false) : Intent {
            val intent = Intent(context, SelectContactsActivity::class.java)
            intent.putExtra(KEY_LOAD_APP_USERS, loadAppUsers)
            intent.putExtra(KEY_SINGLE_SELECT_MODE, singleSelectMode)
            return intent
        }
    }
}

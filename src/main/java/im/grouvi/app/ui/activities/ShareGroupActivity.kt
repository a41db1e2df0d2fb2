/*
 * Lets the user share a text (and optional link) with phone contacts, with their own chat
 * channels, or with outside apps. onCreate reads the extras and closes if no text was passed.
 * onStart loads contacts once READ_CONTACTS is granted, and loads memberships once. The adapter's
 * selection callbacks swap the apps bar for an invite button. Inviting sends the link to each
 * selected channel and opens a comment dialog, then hands selected phone numbers to the SMS app.
 */
package im.grouvi.app.ui.activities

import android.Manifest
import android.app.Activity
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
import android.text.TextUtils
import android.util.LongSparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.SelectedContactsAdapter
import im.grouvi.app.adapters.ShareGroupAdapter
import im.grouvi.app.core.ChannelsManager
import im.grouvi.app.core.ChatManager
import im.grouvi.app.core.MembershipsManager
import im.grouvi.app.core.MessagesManager
import im.grouvi.app.core.TextTagger
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelItem
import im.grouvi.app.entity.Contact
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Message
import im.grouvi.app.helpers.ContactsHelper
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.listeners.ShareToAppsListener
import im.grouvi.app.ui.dialogs.CommentInputDialogFragment

import java.util.ArrayList
import java.util.Collections

/**
 * The activity is its own listener for the list adapter, the apps bar, the selected-item chips and
 * the comment dialog, so every one of those callbacks lands in this class.
 */
class ShareGroupActivity : ToolbarActivity(), ShareGroupAdapter.Listener, ShareToAppsListener, SelectedContactsAdapter.Listener, CommentInputDialogFragment.Listener {

    /**
     * Request code for both share choosers; onActivityResult matches it to slide the apps bar back
     * in.
     */
    val OPEN_SHARE_INTENT = 122
    /**
     * Filled by initApps with the entries of apps that are installed, in the order of apps;
     * AppsViewHolder.bind dims icons missing from it.
     */
    val availableApps: MutableList<String> = ArrayList()
    /**
     * Full, unfiltered contact list; filterContacts builds filtered copies from it and never
     * replaces it, and onStart reloads only while it is empty.
     */
    protected var contacts: List<Contact> = ArrayList()
    /**
     * Full, unfiltered membership list built once by loadMemberships; the search filter and
     * showContacts both read from it.
     */
    private var channelItems: ArrayList<ChannelItem> = ArrayList()
    protected val adapter = ShareGroupAdapter(ArrayList(), null)
    protected val selectedContactsAdapter: SelectedContactsAdapter = SelectedContactsAdapter()
    private var text: String = ""
    /**
     * Sent as the url of each group wildcard message; stays "" when no url extra was given.
     */
    private var link: String = ""
    private var showMemberships: Boolean = true
    val apps: Array<String> = arrayOf(
            FB_PACKAGE,
            WA_PACKAGE,
            FM_PACKAGE,
            TW_PACKAGE
    )
    protected var mainContainer: View? = null
    protected var selectedContainer: View? = null
    protected var buttonWrapper: View? = null
    protected var progress: View? = null
    protected var recyclerView: RecyclerView? = null
    protected var selectedContactsRecycler: RecyclerView? = null
    protected var appsWrapper: View? = null
    private var appsHolder: AppsViewHolder? = null
    protected var button: Button? = null
    /**
     * Set just before opening the system app settings, so onStart can tell it is returning from
     * there and close if contacts access is still denied.
     */
    private var openedAppInfoPage: Boolean = false
    /**
     * Guards loadMemberships, which appends to channelItems; without it every onStart would add
     * each membership again.
     */
    private var membershipsAlreadyLoaded: Boolean = false

    companion object {
        const val FB_PACKAGE = "com.facebook.katana"
        const val FM_PACKAGE = "com.facebook.orca"
        const val TW_PACKAGE = "com.twitter.android"
        const val WA_PACKAGE = "com.whatsapp"
        const val keyShowMemberships = "show_memberships"
        const val keyText = "text"
        const val keyTitle = "title"
        const val keyUrl = "extra_url"

        /**
         * Only a non-null text lets the activity stay open, because onCreate finishes when the
         * text extra is absent; null title and url are simply not put.
         */
        fun getIntent(context: Context, text: String? = null, title: String? = null, url: String? = null, showMemberships: Boolean = true): Intent {
            val intent = Intent(context, ShareGroupActivity::class.java)
            text?.let { intent.putExtra("text", it) }
            title?.let { intent.putExtra("title", it) }
            url?.let { intent.putExtra("extra_url", it) }
            intent.putExtra(keyShowMemberships, showMemberships)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_group)
        setToolbarTitle(R.string.share_share_group)
        initApps()
        initUI()
        val intent = intent
        // The text extra is required; initApps and initUI have already run, but the activity
        // closes at once without it.
        if ((intent.extras != null) && intent.extras.containsKey(keyText)) {
            text = intent.extras.getString(keyText)
            link = intent.extras.getString(keyUrl, "")
            showMemberships = intent.extras.getBoolean(keyShowMemberships, true)
            if (intent.extras.containsKey(keyTitle)) {
                val title = intent.extras.getString(keyTitle)
                setToolbarTitle(title)
            }
        } else {
            finish()
        }
    }

    /**
     * getApplicationIcon throws NameNotFoundException for a package that is not installed, so a
     * successful lookup counts as installed.
     */
    private fun initApps() {
        for (app in apps) {
            try {
                packageManager.getApplicationIcon(app)
                availableApps.add(app)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_groups, menu)
        val searchItem = menu.findItem(R.id.search_button)
        val searchView: SearchView = searchItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val componentName = componentName
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setQueryHint(getString(R.string.abc_search_hint))

        val searchText = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        searchText.setHintTextColor(App.c(R.color.light_grey))

        // Both submit and every keystroke re-filter the list; returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                filterContacts(s)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                filterContacts(newText)
                return false
            }
        })
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val searchItem = menu.findItem(R.id.search_button)
        val searchView: SearchView = searchItem.actionView as SearchView
        menu.findItem(R.id.search_button)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Int.MAX_VALUE lets the expanded search field stretch across the whole toolbar.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.clearFocus()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Matching is a case-insensitive substring test on the trimmed query; for example " an "
     * becomes "an" and keeps both "Ann" and "Dana".
     */
    private fun filterContacts(query: String) {
        val searchQ = query.trim()
        if (searchQ.isEmpty()) {
            adapter.memberships = channelItems
            adapter.contacts = contacts
            // An empty query restores both full lists and the adapter's default membership count,
            // whereas a non-empty one shows every matching membership.
            adapter.resetVisibleMemebersipsCount()
        } else {
            val filteredChannelItems = ArrayList<ChannelItem>()
            for (ci in channelItems) {
                val channel = ci.channel
                val name: String
                // Direct channels are matched by the other user's short name. The cast in the else
                // branch holds because loadMemberships only adds DirectChannel and GroupChannel
                // items.
                if (channel is DirectChannel) {
                    name = channel.user.shortName
                } else {
                    name = (channel as GroupChannel).name
                }
                if (name.contains(searchQ, ignoreCase = true)) {
                    filteredChannelItems.add(ci)
                }
            }
            adapter.memberships = filteredChannelItems
            adapter.visibleMemberships = adapter.memberships.size
            val filteredContacts = ArrayList<Contact>()
            for (contact in contacts) {
                if (contact.name.contains(searchQ, ignoreCase = true)) {
                    filteredContacts.add(contact)
                }
            }
            adapter.contacts = filteredContacts
        }
        // As in showContacts, the adapter's items are cleared before the refresh so it is rebuilt
        // from the new contacts and memberships.
        adapter.items.clear()
        adapter.notifyDataSetChanged()
    }

    private fun initUI() {
        mainContainer = findViewById<View>(R.id.activity_share_group_container)
        selectedContainer = findViewById<View>(R.id.activity_share_group_selected_contacts_wrapper)
        progress = findViewById<View>(R.id.activity_contacts_list_progress)
        selectedContactsRecycler = findViewById<RecyclerView>(R.id.activity_share_group_selected_contacts_recycler)
        recyclerView = findViewById<RecyclerView>(R.id.activity_contacts_list_recycler)
        appsWrapper = findViewById<View>(R.id.activity_share_group_apps_wrapper)
        buttonWrapper = findViewById<View>(R.id.activity_contacts_list_invite_button_wrapper)
        button = findViewById<Button>(R.id.activity_contacts_list_invite_button)

        button?.setOnClickListener { onInviteClick() }

        // The holder looks its views up in the activity layout, so this must follow
        // setContentView; bind relies on initApps having run first, as onCreate ensures.
        appsHolder = AppsViewHolder(this, this)

        appsHolder?.bind(availableApps)

        adapter.listener = this
        recyclerView?.setLayoutManager(LinearLayoutManager(this))
        recyclerView?.setAdapter(adapter)

        selectedContactsAdapter.listener = this
        selectedContactsRecycler?.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        selectedContactsRecycler?.setAdapter(selectedContactsAdapter)

        // Both bars start shifted down by their own height, the same hidden position hideAnimated
        // uses, and showAnimated slides them back to zero.
        appsWrapper?.let { it.translationY = it.measuredHeight.toFloat() }
        buttonWrapper?.let { it.translationY = it.measuredHeight.toFloat() }
    }

    override fun onStart() {
        super.onStart()
        // Returning from app settings without the permission closes the screen instead of asking
        // again.
        if (openedAppInfoPage && permissionNotGranted(Manifest.permission.READ_CONTACTS)) {
            finish()
        } else {
            // Contacts are fetched only while the list is empty. On grant they load asynchronously
            // and then refresh the list. On refusal a dialog offers the settings page or closes
            // the activity.
            if (contacts.isEmpty()) {
                performWithPermission(Manifest.permission.READ_CONTACTS, Runnable { ContactsHelper.getContacts().subscribeAsync(subscriptions, { contacts = it; showContacts() }) }, Runnable {
                    AlertDialog.Builder(this)
                            .setTitle(R.string.access_contacts)
                            .setMessage(getString(R.string.access_contacts_invite, getString(R.string.app_name)))
                            .setPositiveButton(R.string.access_settings) { _, _ -> openAndroidAppInfoPage() }
                            .setNegativeButton(
                                    R.string.alert_cancel) { _, _ -> finish() }
                            .show()
                })
            }
        }

        // Runs on each start when enabled, but loadMemberships returns early after its first
        // complete run.
        if (showMemberships) {
            loadMemberships()
        }
    }

    /**
     * Builds an id-to-channel map and a channel-to-last-message map, then pairs each membership
     * with its channel and last message. The retainAll, sort and flag below depend on these
     * subscribe callbacks having already filled the maps and list.
     */
    private fun loadMemberships() {
        if (membershipsAlreadyLoaded) return
        val channelsSparse = LongSparseArray<Channel>()
        ChannelsManager.get()
                .subscribe({ channels -> for (ch in channels) channelsSparse.put(ch.id, ch) })
        val messageSparse = LongSparseArray<Message>()
        MessagesManager.getAllLastByChannels().subscribe({ messages -> for (m in messages) messageSparse.put(m.channelId, m) })
        MembershipsManager.get()
                .subscribe { memberships ->
                    for (m in memberships) {
                        // Memberships whose channel id is not in the channel map are skipped.
                        val channel = channelsSparse.get(m.channelId)
                        if (channel != null) {
                            if (channel is DirectChannel) {
                                channelItems.add(ChannelItem(m, channel, messageSparse.get(channel.id)))
                            } else if (channel is GroupChannel) {
                                // A group is offered only when at least one of these four flags is
                                // set.
                                if (channel.isPublic || channel.isAnonymous || channel.isMandatory || channel.isPrivate) {
                                    channelItems.add(ChannelItem(m, channel, messageSparse.get(channel.id)))
                                }
                            }
                        }
                    }
                }
        // Drops deleted, banned and not-allowed read-only entries, then orders the rest by
        // ChannelItem's own ordering.
        channelItems.retainAll { filterChannelItem(it) }
        Collections.sort(channelItems)

        membershipsAlreadyLoaded = true
        // This can run before contacts have arrived, in which case the list first shows
        // memberships with whatever contacts are loaded so far.
        showContacts()
    }

    /**
     * Examples: a read-only group where the role is neither owner nor admin gives false, and the
     * same group with an admin role gives true. A direct channel that is neither deleted nor
     * banned gives true.
     */
    private fun filterChannelItem(channelItem: ChannelItem): Boolean {
        val channel = channelItem.channel
        val membership = channelItem.membership

        val deleted = channel.deleted
        if (deleted) {
            return false
        }

        val banType = membership.banType
        if (banType.isBanned) {
            return false
        }

        // Read-only groups can only be shared to by their owners and admins
        return if (channel is GroupChannel) membership.role.isOwner || membership.role.isAdmin || !channel.readOnly else true
    }

    /**
     * Removing a chip goes through the main adapter, which owns the selection state.
     */
    override fun onSelectedContactDelete(contact: Contact) {
        adapter.unselect(contact)
    }

    override fun onSelectedMembershipDelete(channelItem: ChannelItem) {
        adapter.unselect(channelItem)
    }

    /**
     * The flag is set before leaving so the next onStart checks the permission again.
     */
    fun openAndroidAppInfoPage() {
        openedAppInfoPage = true
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", applicationContext.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * With nothing selected the invite bar hides and the apps bar returns; otherwise they swap.
     * The label counts both kinds, so 2 contacts plus 1 channel gives the plural form for 3.
     */
    override fun onSelectedItemsChange(contacts: List<Contact>, memberships: List<ChannelItem>) {
        if (contacts.isEmpty() && memberships.isEmpty()) {
            hideAnimated(buttonWrapper)
            showAnimated(appsWrapper)
            selectedContainer?.visibility = View.GONE
        } else {
            hideAnimated(appsWrapper)
            showAnimated(buttonWrapper)
            button?.text = App.sp(R.plurals.invite_n_friend, contacts.size + memberships.size)
            selectedContainer?.visibility = View.VISIBLE
        }
        // The chip adapter is given the main adapter's selection lists rather than the callback's
        // parameters.
        selectedContactsAdapter.selectedContacts = adapter.selectedContacts
        selectedContactsAdapter.selectedMemberships = adapter.selectedMemberships
        selectedContactsAdapter.notifyDataSetChanged()
    }

    /**
     * Installation is checked again on click because dimmed icons stay clickable. The text goes in
     * as both subject and body of an intent limited to that package.
     */
    override fun onAppClick(app: String) {
        try {
            packageManager.getApplicationIcon(app)
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.`package` = app
            share.putExtra(Intent.EXTRA_SUBJECT, text)
            share.putExtra(Intent.EXTRA_TEXT, text)
            startActivityForResult(Intent.createChooser(share, "Invite via"), OPEN_SHARE_INTENT)
            hideAnimated(appsWrapper)
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Shakes the list as feedback when no more channels can be selected.
     */
    override fun onMaxMembershipSelected() {
        val animShake = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)
        recyclerView?.startAnimation(animShake)
    }

    /**
     * No package is set, so the chooser lists every app that accepts plain text.
     */
    override fun onMoreAppsClick() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, text)
        startActivityForResult(Intent.createChooser(share, "Invite via"), OPEN_SHARE_INTENT)
        hideAnimated(appsWrapper)
    }

    /**
     * The apps bar comes back whatever the result code, since the chooser may have been cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OPEN_SHARE_INTENT) {
            showAnimated(appsWrapper)
        }
    }

    /**
     * With channels selected, the link messages go out first and the dialog's onSendClick
     * continues the flow; otherwise only contacts are handled, and they count as shared through an
     * app.
     */
    private fun onInviteClick() {
        if (!adapter.selectedMemberships.isEmpty()) {
            sendGroupWildcard()
            CommentInputDialogFragment.newInstance().show(supportFragmentManager, "comment_input_dialog")
        } else {
            onChatMessagesSent(true)
        }
    }

    /**
     * Selected contacts always go to the SMS app followed by a plain finish. Without contacts the
     * success check mark is shown only after the comment dialog flow.
     */
    private fun onChatMessagesSent(sharedWithApp: Boolean) {
        val contacts = adapter.selectedContacts.map { it.originalNumber }
        if (!contacts.isEmpty()) {
            openSMSApp(contacts)
            finish()
        } else {
            if (sharedWithApp) {
                finish()
            } else {
                finishWithSuccess()
            }
        }
    }

    /**
     * Each number is followed by ", ", so ["123", "456"] becomes "sms:123, 456, "; the shared text
     * goes in the sms_body extra.
     */
    private fun openSMSApp(numbers: List<String>) {
        val numbersString = StringBuilder("sms:")
        for (i in numbers.indices) {
            numbersString.append(numbers[i]).append(", ")
        }
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.type = "vnd.android-dir/mms-sms"
        smsIntent.data = Uri.parse(numbersString.toString())
        smsIntent.putExtra("sms_body", text)
        startActivity(smsIntent)
    }

    /**
     * An empty comment sends nothing, but the contacts and finish step still runs.
     */
    override fun onSendClick(messageText: String) {
        if (messageText.length > 0) {
            sendComment(messageText)
        }
        onChatMessagesSent(false)
    }

    /**
     * Each selected channel gets one message with empty text and the shared link as its url.
     */
    private fun sendGroupWildcard() {
        for (ch in adapter.selectedMemberships) {
            ChatManager.sendMessage(ch.channel.id, "", ArrayList(), null, null, null, link)
        }
    }

    /**
     * Whitespace-only comments pass the length check in onSendClick but are dropped here. The url
     * and tags come from the comment alone, so every channel gets the same values.
     */
    private fun sendComment(comment: String) {
        if (!comment.isBlank()) {
            for (ci in adapter.selectedMemberships) {
                val url = getUrl(comment)
                val tags = TextTagger.tagsForText(comment)
                ChatManager.sendMessage(ci.channel.id, comment, ArrayList(), null, null, tags, url)
            }
        }
    }

    /**
     * Returns the first span that Helper.urlPattern matches, or null for empty text or no
     * match.
     */
    private fun getUrl(text: String): String? {
        if (!TextUtils.isEmpty(text)) {
            val matcher = Helper.urlPattern.matcher(text)
            if (matcher.find()) {
                return text.subSequence(matcher.start(), matcher.end()).toString()
            }
        }
        return null
    }

    /**
     * Puts back the full unfiltered lists, which drops any active search filter. It then swaps the
     * progress view for the list and reveals the apps bar if it is GONE.
     */
    protected fun showContacts() {
        adapter.items.clear()
        adapter.contacts = contacts
        adapter.memberships = channelItems
        adapter.notifyDataSetChanged()


        recyclerView?.visibility = View.VISIBLE
        progress?.visibility = View.GONE
        if (appsWrapper?.visibility == View.GONE) {
            showAnimated(appsWrapper)
        }
    }

    /**
     * After the slide ends, the main container's bottom margin becomes the bar height minus 4dp so
     * the list is not hidden behind the bar. The cast requires the container to sit in a
     * FrameLayout.
     */
    private fun showAnimated(view: View?) {
        if (view != null) {
            view.visibility = View.VISIBLE
            view.animate().translationY(0f).withEndAction {
                val params = mainContainer?.layoutParams as FrameLayout.LayoutParams
                params.setMargins(0, 0, 0, view.measuredHeight - LayoutHelper.dp(4f))
                mainContainer?.layoutParams = params
            }
        }
    }

    /**
     * Slides the view down by its height but leaves it VISIBLE. The container margin is reset at
     * once, not after the animation.
     */
    private fun hideAnimated(view: View?) {
        view?.animate()?.translationY(view.measuredHeight.toFloat())
        val params = mainContainer?.layoutParams as FrameLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        mainContainer?.layoutParams = params
    }

    /**
     * Shows the success check mark before closing.
     */
    protected fun finishWithSuccess() {
        Helper.showSuccessCheckMark()
        super.finish()
    }

    /**
     * Wires the four fixed app buttons to onAppClick with their package names and the extra button
     * to onMoreAppsClick.
     */
    class AppsViewHolder(activity: Activity, val listener: ShareToAppsListener) {
        val whatspapp = activity.findViewById<View>(R.id.share_to_apps_whatsapp)
        val messenger = activity.findViewById<View>(R.id.share_to_apps_messenger)
        val fb = activity.findViewById<View>(R.id.share_to_apps_fb)
        val twitter = activity.findViewById<View>(R.id.share_to_apps_twitter)
        val more = activity.findViewById<View>(R.id.share_to_apps_more)

        init {
            whatspapp.setOnClickListener { listener.onAppClick(WA_PACKAGE) }
            messenger.setOnClickListener { listener.onAppClick(FM_PACKAGE) }
            fb.setOnClickListener { listener.onAppClick(FB_PACKAGE) }
            twitter.setOnClickListener { listener.onAppClick(TW_PACKAGE) }
            more.setOnClickListener { listener.onMoreAppsClick() }
        }

        // Apps that are not installed are shown dimmed
        fun bind(availableApps: List<String>) {
            whatspapp.alpha = if (availableApps.contains(WA_PACKAGE)) 1.0f else 0.2f
            fb.alpha = if (availableApps.contains(FB_PACKAGE)) 1.0f else 0.2f
            messenger.alpha = if (availableApps.contains(FM_PACKAGE)) 1.0f else 0.2f
            twitter.alpha = if (availableApps.contains(TW_PACKAGE)) 1.0f else 0.2f
        }
    }
}

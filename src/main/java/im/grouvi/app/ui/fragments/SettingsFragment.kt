/*
 * Builds the settings tab. Each row's click either starts an activity directly or calls
 * SettingsViewModel, whose live events are observed in onCreate and turned into navigation or a UI
 * refresh. AppSession state (login, current user, owner/admin flags, newer-version flag) decides
 * which sections are visible and what the badge counters show. The same visibility and badge
 * helpers run once in onViewCreated and again on every userUpdatedLiveEvent. viewModel must be
 * created in onPreCreate before onCreate subscribes to it, and every view helper goes through
 * requireView, so they only work while the view exists.
 */
package im.grouvi.app.ui.fragments

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LocaleHelper
import im.grouvi.app.modules.similarApp.SimilarAppsModule
import im.grouvi.app.ui.activities.DevLogsActivity
import im.grouvi.app.ui.activities.EditProfileActivity
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.SavedMessagesActivity
import im.grouvi.app.ui.activities.SelectContactsActivity
import im.grouvi.app.ui.activities.SetChatBackgroundActivity
import im.grouvi.app.ui.activities.SettingsAlertsSoundsActivity
import im.grouvi.app.ui.activities.SettingsAppSettingsActivity
import im.grouvi.app.ui.activities.SettingsChatMediaLinksActivity
import im.grouvi.app.ui.activities.SettingsPaymentAccountsActivity
import im.grouvi.app.ui.activities.SettingsPoweredByActivity
import im.grouvi.app.ui.activities.SettingsPrivacyActivity
import im.grouvi.app.ui.activities.SettingsSecurityActivity
import im.grouvi.app.ui.activities.SwitchLanguageActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.BaseViewModel
import im.grouvi.app.viewmodels.SettingsViewModel
import kotlinx.android.synthetic.main.fragment_settings_with_toolbar.view.*

import java.util.Locale

/**
 * Settings tab that reads session state straight from AppSession rather than from the view model.
 */
class SettingsFragment: BaseTabFragment() {

    companion object {
        /**
         * Stores the position argument under the key "position"; it defaults to 0 when omitted.
         */
        fun newInstance(position: Int = 0): SettingsFragment {
            return SettingsFragment().apply {
                arguments = Bundle().apply {
                    putInt("position", position)
                }
            }
        }
    }

    /**
     * Set in onPreCreate; any earlier read, including through getBaseViewModel or the observers in
     * onCreate, throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SettingsViewModel

    /**
     * Built in onViewCreated and captured by the click listener in setVersionInfo, so the copied
     * text always matches the displayed text.
     */
    private var version : String = ""

    override fun getBaseViewModel(): BaseViewModel? {
        return viewModel
    }

    /**
     * Only the logout item gets a listener; its visibility is managed separately in
     * updateOptionsMenuItemsVisibility.
     */
    override fun builder(): FragmentToolbar {
        return FragmentToolbar.Builder()
                .withId(R.id.toolbar)
                .withTitleId(R.id.toolbar_title)
                .withTitle(R.string.settings_header_settings)
                .withMenu(R.menu.settings)
                .withMenuItems(mutableListOf(R.id.logout),
                    mutableListOf(MenuItem.OnMenuItemClickListener {
                        // Returning false reports the click as not consumed, so the dialog is the
                        // only effect here.
                        showLogOutWarning()
                        false
                    }))
                .build()
    }

    /**
     * Hides logout when no one is logged in; rerun after each user update because login state can
     * change while the tab is alive.
     */
    private fun updateOptionsMenuItemsVisibility() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val logout = toolbar.menu.findItem(R.id.logout)

        logout.isVisible = AppSession.isLoggedIn()
    }

    /**
     * Order matters here: version must be composed before setVersionInfo reads it, and the debug
     * rows are wired before the user state is applied.
     */
    @SuppressLint("CutPasteId")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The hint shows the current language named in that language itself, via
        // getCurrentLanguageDisplayName.
        requireView().setting_language.hint = getCurrentLanguageDisplayName()
        requireView().setting_app_settings.setTitle(App.s(R.string.settings_cell_admin_settings, App.s(R.string.app_name)))

        // These rows only notify the view model; the actual navigation happens in the live-event
        // observers registered in onCreate.
        requireView().login_wrapper.setOnClickListener { viewModel.onLoginButtonClick() }
        requireView().avatar_image_view.setOnClickListener { openPublicProfile() }
        requireView().view_profile_wrapper.setOnClickListener { openPublicProfile() }
        requireView().edit_profile_wrapper.setOnClickListener { openEditProfile() }
        requireView().setting_my_saves.setOnClickListener { viewModel.onMySavesClick() }
        requireView().setting_wallet.setOnClickListener { viewModel.onWalletItemClick() }

        requireView().setting_update_available.setOnClickListener { openUpdateLink() }
        // activity?.let skips the launch when the fragment is detached, instead of passing a null
        // context.
        requireView().setting_language.setOnClickListener { activity?.let { SwitchLanguageActivity.start(it) } }

        requireView().setting_chat_background.setOnClickListener {
            startActivity(Intent(activity, SetChatBackgroundActivity::class.java))
        }

        requireView().setting_chat_media_links.setOnClickListener {
            activity?.let { SettingsChatMediaLinksActivity.start(it) }
        }

        requireView().setting_notifications.setOnClickListener { viewModel.onNotificationsItemClick() }
        requireView().setting_privacy.setOnClickListener { viewModel.onPrivacyItemClick() }
        requireView().setting_security.setOnClickListener { viewModel.onSecurityItemClick() }

        requireView().setting_app_settings.setOnClickListener {
            activity?.let { SettingsAppSettingsActivity.start(it) }
        }

        requireView().settings_invite_friends_link.setOnClickListener {
            activity?.let { SelectContactsActivity.start(it, AppSession.isLoggedIn()) }
        }

        requireView().settings_similar_apps.setOnClickListener {
            activity?.let { SimilarAppsModule.start(it) }
        }

        requireView().powered_by_view.setOnClickListener {
            activity?.let { SettingsPoweredByActivity.start(it) }
        }

        // The visible version label starts from the app name; debug builds extend it below.
        version = "${App.s(R.string.app_name)} v3.22.3"

        // Only the exact string "false" counts as a debug build; any other resource value is
        // treated as release.
        val isDebugBuild = App.s(R.string.is_release) == "false"

        // Debug-only extras: a build suffix on the version label, the debug section, the dev logs
        // entry and the debug-info switch.
        if (isDebugBuild) {
            version = version + " (603)"

            requireView().debug_wrapper.visibility = View.VISIBLE

            requireView().settings_dev_logs.setOnClickListener {
                activity?.let { DevLogsActivity.start(it) }
            }

            // The switch is set from the preference before its listener is attached, so this
            // initial sync does not write the preference back.
            requireView().message_debug_switch.setSwitchChecked(Preferences.isShowDebugInfo)

            // Tapping anywhere on the row toggles the switch, which in turn fires the
            // checked-change listener that persists the value.
            requireView().message_debug_switch.setOnClickListener {
                requireView().message_debug_switch.toggleSwitch()
            }

            requireView().message_debug_switch.itemSwitch.setOnCheckedChangeListener { _, isChecked ->
                Preferences.isShowDebugInfo = isChecked
            }
        }

        setVersionInfo()

        // Initial render from the current session; later changes arrive through
        // userUpdatedLiveEvent.
        setUser(AppSession.user)
        syncBottomNavigationBadge(AppSession.user)

        setAppAdminItemsVisibility()

        setNewDevicesBadgeCounter(AppSession.user?.newDevicesCount)

        setAppSettingsBadgeCounter()

        updateOptionsMenuItemsVisibility()
    }

    /**
     * Example: a stored language "es" gives Locale("es"), whose display name in its own locale is
     * "español", which capitalize turns into "Español".
     */
    private fun getCurrentLanguageDisplayName() : String {
        val locale = Locale(LocaleHelper.getLanguage(App.context))
        val displayLanguage = locale.getDisplayLanguage(locale)

        return displayLanguage.capitalize()
    }

    override fun onPreCreate() {
        super.onPreCreate()

        // The view model is scoped to this fragment, so the same instance survives configuration
        // changes of this fragment.
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)
        viewModel.init()
    }

    /**
     * Observers are bound to the fragment's lifecycle, so each event is delivered only while the
     * fragment is at least started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.openWalletLiveEvent.observe(this, Observer {
            activity?.let {
                SettingsPaymentAccountsActivity.start(it)
            }
        })

        // The newer-version flag feeds the bottom-navigation badge, so the badge is recomputed
        // after the alert is shown.
        viewModel.softUpdateLiveEvent.observe(this, Observer {
            showSoftUpdateAlert()
            syncBottomNavigationBadge(AppSession.user)
        })

        // Reruns the same refresh sequence as onViewCreated, so login, logout and profile changes
        // update every section and badge.
        viewModel.userUpdatedLiveEvent.observe(this, Observer { user: User? ->
            setUser(user)

            syncBottomNavigationBadge(user)

            setNewDevicesBadgeCounter(user?.newDevicesCount)
            setAppSettingsBadgeCounter()
            setAppAdminItemsVisibility()

            updateOptionsMenuItemsVisibility()
        })

        viewModel.openSavesChannel.observe(this, Observer {
            activity?.let { SavedMessagesActivity.start(it) }
        })

        viewModel.openPrivacyLiveEvent.observe(this, Observer {
            activity?.let { SettingsPrivacyActivity.start(it) }
        })

        viewModel.openSecurityLiveEvent.observe(this, Observer {
            activity?.let { SettingsSecurityActivity.start(it) }
        })

        viewModel.openNotificationsLiveEvent.observe(this, Observer {
            activity?.let { SettingsAlertsSoundsActivity.start(it) }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings_with_toolbar, container, false)
    }

    /**
     * A null count (for example, no user) clears the badge by passing 0.
     */
    private fun setNewDevicesBadgeCounter(newDeviceCount: Int?) {
        requireView().setting_security.setCounterBadge(newDeviceCount ?: 0)
    }

    private fun setAppSettingsBadgeCounter() {
        requireView().setting_app_settings.setCounterBadge(getAppSettingsBadgeCount())
    }

    /**
     * Admin rows appear if the user is either the app owner or an app admin; otherwise they are
     * removed from the layout with GONE.
     */
    private fun setAppAdminItemsVisibility() {
        requireView().app_admin_items.visibility = if (AppSession.isCurrentUserAppOwner() || AppSession.isCurrentUserAppAdmin)
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * Section visibility follows AppSession.isLoggedIn(), not whether user is null. The parameter
     * only supplies the name and avatar.
     */
    private fun setUser(user: User?) {
        requireView().logged_out_wrapper.visibility = if (AppSession.isLoggedIn()) View.GONE else View.VISIBLE
        requireView().logged_in_wrapper.visibility = if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE

        requireView().app_settings_items.visibility = if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE
        requireView().app_settings_privacy_security.visibility = if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE
        requireView().user_items.visibility = if (AppSession.isLoggedIn()) View.VISIBLE else View.GONE

        // Similar apps is shown only when AppHelper.global is false and someone is logged in; the
        // invite row's bottom line uses the same condition.
        requireView().settings_similar_apps.visibility = if (!AppHelper.global && AppSession.isLoggedIn()) View.VISIBLE else View.GONE
        requireView().settings_invite_friends_link.setShowBottomLine(!AppHelper.global && AppSession.isLoggedIn())

        if (AppSession.isLoggedIn()) {
            requireView().username.text = user?.fullName
            user?.let { requireView().avatar_image_view.load(it) }

            val isDebugBuild = App.s(R.string.is_release) == "false"

            if (isDebugBuild) {
                requireView().debug_info_text_view.visibility = View.VISIBLE

                // The debug text reads AppSession.user rather than the user parameter.
                val debugInfo = "User ID: ${AppSession.user?.id}\nDevice ID: ${AppSession.deviceId}"
                requireView().debug_info_text_view.text = debugInfo
            }
        } else {
            // On logout, the avatar and debug text are reset so nothing from the previous user
            // remains visible.
            requireView().avatar_image_view.showPlaceHolder()

            requireView().debug_info_text_view.visibility = View.GONE
            requireView().debug_info_text_view.text = ""
        }
    }

    /**
     * Tapping the version label copies the same string to the clipboard under the label "text" and
     * confirms with a short toast.
     */
    private fun setVersionInfo() {
        requireView().version_text_view.text = version
        requireView().version_text_view.setOnClickListener {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.primaryClip = ClipData.newPlainText("text", version)

            Toast.makeText(activity, R.string.version_copied_to_clipboard, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The dialog is not cancelable, so only its buttons close it. Cancel has a null listener and
     * just dismisses the dialog.
     */
    private fun showLogOutWarning() {
        activity?.let {
            val alertDialog = AlertDialog.Builder(it)

            alertDialog.setMessage(getString(R.string.settings_cell_logout_window_description))
                .setCancelable(false)
                .setPositiveButton(R.string.settings_cell_logout_window_logout) { dialog: DialogInterface?, which: Int ->
                    AppSession.logoutWithResponse()
                }
                .setNegativeButton(R.string.alert_cancel, null)
                .show()
        }
    }

    /**
     * Opens the editor only when logged in, with a non-null session user and an attached activity;
     * otherwise the tap does nothing.
     */
    private fun openEditProfile() {
        if (AppSession.isLoggedIn()) {
            AppSession.user?.let {
                activity?.let { activity ->
                    EditProfileActivity.start(activity, it, this@SettingsFragment)
                }
            }
        }
    }

    /**
     * Unlike openEditProfile, this passes AppSession.user through without a null check.
     */
    private fun openPublicProfile() {
        if (AppSession.isLoggedIn()) {
            activity?.let {
                ProfileActivity.start(it, AppSession.user, fragment = this)
            }
        }
    }

    /**
     * When an update exists, the row shows a fixed badge of 1 on a blue background; otherwise the
     * whole row is hidden.
     */
    private fun setUpdateAvailableBadge() {
        if (AppSession.newerVersionAvailable) {
            requireView().new_version_item.visibility = View.VISIBLE
            requireView().setting_update_available.setCounterBadge(1, R.drawable.counter_blue_background)
        } else {
            requireView().new_version_item.visibility = View.GONE
        }
    }

    /**
     * Opens the store URI from resources with ACTION_VIEW; the same intent is built in
     * showSoftUpdateAlert.
     */
    private fun openUpdateLink() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(App.s(R.string.play_store_intent_uri))
        startActivity(intent)
    }

    /**
     * Each source adds at most one, whatever its size. Example: 3 new devices, 2 reported groups,
     * 0 reported users and a newer version give 1 + 1 + 0 + 1 = 3.
     */
    private fun syncBottomNavigationBadge(user: User?) {
        var count = 0

        if ((user?.newDevicesCount ?: 0) > 0) {
            count++
        }

        count += getAppSettingsBadgeCount()

        if (AppSession.newerVersionAvailable) {
            count++
        }

        // Also refreshes the update row, so callers of this method do not need to call
        // setUpdateAvailableBadge separately.
        setUpdateAvailableBadge()
        setBadgeCounter(count)
    }

    /**
     * Counts categories, not items, so the result is 0, 1 or 2. It reads AppSession.user, whatever
     * user was passed to the caller.
     */
    private fun getAppSettingsBadgeCount() : Int {
        var count = 0

        if ((AppSession.user?.reportedGroupsCount ?: 0) > 0) {
            count++
        }

        if ((AppSession.user?.reportedUsersCount ?: 0) > 0) {
            count++
        }

        return count
    }

    /**
     * Not cancelable. Install opens the store link, and Later dismisses without any other action.
     */
    private fun showSoftUpdateAlert() {
        activity?.let {
            val alertDialog = AlertDialog.Builder(it)

            alertDialog.setMessage(getString(R.string.app_update_alert))
                .setCancelable(false)
                .setTitle(R.string.settings_cell_update_available)
                .setPositiveButton(R.string.install) { dialog: DialogInterface?, which: Int ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(App.s(R.string.play_store_intent_uri))
                    startActivity(intent)
                }
                .setNegativeButton(R.string.later, null)
                .show()
        }
    }
}

/*
 * Shows one user's profile: a collapsing header with avatar, name and last-seen text above a list
 * of the user's joined groups with a footer, plus a report action in the options menu. The
 * launching intent may carry the user as JSON, a numeric user id, or both. onPreCreate decodes
 * them and passes them to ProfileViewModel.init, and onCreate then subscribes to the view model's
 * LiveData, whose observers fill the adapter, the toolbar and dialogs. Clicks in the adapter and
 * the chosen reason in the report dialog come back through the two listener interfaces, which
 * forward them to chat, the dialer or the view model.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.adapters.ProfilePageAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.ui.dialogs.InvalidProfileDialogFragment
import im.grouvi.app.ui.dialogs.ProgressDialogFragment
import im.grouvi.app.ui.dialogs.ReportReasonDialogFragment
import im.grouvi.app.ui.extensions.UserAvatarView
import im.grouvi.app.ui.fragments.DirectChatHelperFragment

import kg.jia.R

class ProfileActivity : ToolbarActivity(),
    ProfilePageAdapter.Listener,
    ReportReasonDialogFragment.Listener {
    companion object {
        private const val keyUser = "user"
        private const val keyUserId = "user_id"

        /**
         * An extra is added only for an argument that is not null, so the activity can tell an
         * absent id from any real id. When a fragment is given, the fragment starts the intent;
         * otherwise the context does.
         */
        fun start(context: Context,
                  user: User? = null,
                  userId: Long? = null,
                  fragment: Fragment? = null) {
            val intent = Intent(context, ProfileActivity::class.java)
            if (user != null) {
                intent.putExtra(keyUser, user.toJsonString())
            }
            if (userId != null) {
                intent.putExtra(keyUserId, userId)
            }

            if (fragment != null) {
                fragment.startActivity(intent)
            } else {
                context.startActivity(intent)
            }
        }
    }

    private lateinit var avatarImageView: UserAvatarView
    private lateinit var viewModel: ProfileViewModel
    private lateinit var adapter: ProfilePageAdapter

    override fun getLayoutResourceId() = im.grouvi.app.R.layout.activity_profile_layout

    /**
     * A malformed user JSON is logged and treated as no user, so init may receive null for either
     * value, or for both.
     */
    override fun onPreCreate() {
        super.onPreCreate()

        viewModel = ViewModelProviders.of(this)
            .get(ProfileViewModel::class.java)

        val user = intent.getStringExtra(keyUser)
            ?.let {
                try {
                    GsonFactory.gson.fromJson<User>(it,
                        object : TypeToken<User>() {}.type)
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    null
                }
            }
        // getLongExtra falls back to 0 when the key is missing, so the hasExtra check is what
        // keeps a missing id (null) apart from an id of 0.
        val userId = if (intent.hasExtra(keyUserId)) {
            intent.getLongExtra(keyUserId, 0L)
        } else {
            null
        }

        viewModel.init(user, userId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        adapter = ProfilePageAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = this@ProfileActivity.adapter
            layoutManager = LinearLayoutManager(this@ProfileActivity)
        }

        avatarImageView = findViewById(R.id.avatar_image_view)

        // Title and subtitle start hidden. The listener fades them in only when the app bar is
        // fully collapsed, when the absolute offset equals totalScrollRange (for example, range
        // 300 and offset -300). At every other offset it fades them out.
        toolbarTitle.alpha = 0f
        toolbarSubTitle.alpha = 0f
        findViewById<AppBarLayout>(im.grouvi.app.R.id.app_bar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalScrollRange = appBarLayout.totalScrollRange
            val currentOffset = Math.abs(verticalOffset)
            if (currentOffset == totalScrollRange) {
                toolbarTitle.animate().alpha(1f)
                toolbarSubTitle.animate().alpha(1f)
            } else {
                toolbarTitle.animate().alpha(0f)
                toolbarSubTitle.animate().alpha(0f)
            }
        }
        )

        // The LiveData fields are nullable, so the safe calls skip subscribing to any field that
        // is null. Each non-null invalid-user value opens a dialog built from that value.
        viewModel.invalidUserLiveData?.observe(this, Observer {
            it?.let {
                InvalidProfileDialogFragment.newInstance(it)
                    .show(supportFragmentManager, "invalid_profile")
            }
        })

        // Each user update reloads the avatar and the adapter's user info, then invalidates the
        // options menu so onPrepareOptionsMenu checks again whether reporting is allowed.
        viewModel.userLiveData?.observe(this, Observer { user ->
            user?.let {
                setUserAvatar(it)
                adapter.setUserInfo(it)
                invalidateOptionsMenu()
            }
        })
        viewModel.titleLiveData?.observe(this, Observer { title ->
            title?.let {
                setToolbarTitle(it)
                findViewById<TextView>(im.grouvi.app.R.id.username).text = it
            }
        })
        viewModel.subTitleLiveData?.observe(this, Observer { subtitle ->
            subtitle?.let {
                setToolbarSubTitle(it)
                findViewById<TextView>(im.grouvi.app.R.id.last_seen).text = it
            }
        })

        viewModel.joinedGroupsLiveData?.observe(this, Observer { newGroups ->
            newGroups?.let {
                // toMutableList hands the adapter a new list rather than the list held by the
                // LiveData.
                adapter.addGroups(newGroups.toMutableList())
            }
        })

        // A null or false value turns the footer spinner off; only true turns it on.
        viewModel.inProgressLiveEvent.observe(this, Observer {
            if (it == true) {
                adapter.setFooterInProgress(true)
            } else {
                adapter.setFooterInProgress(false)
            }
        })

        viewModel.footerTextLiveEvent.observe(this, Observer {
            it?.let {
                adapter.setFooterMessage(it)
            }
        })

        viewModel.reportProgressLiveEvent.observe(this, Observer {
            it?.let {
                // The emitted value is passed to the toggle under the tag report_progress, so the
                // same dialog can be found again to change its state.
                ProgressDialogFragment.toggle(supportFragmentManager, "report_progress", it)
            }
        })
    }

    override fun onStop() {
        // The options menu is closed before the activity stops.
        closeOptionsMenu()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(im.grouvi.app.R.menu.user_profile, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(im.grouvi.app.R.id.menu_action_report_user)
        // Runs again after every invalidateOptionsMenu, so the report item follows the view
        // model's current answer.
        menuItem.isVisible = viewModel.isReportEnabled()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            im.grouvi.app.R.id.menu_action_report_user -> {
                // The reason the user picks arrives back in onReportWithReason.
                ReportReasonDialogFragment().show(supportFragmentManager, "report_reason")
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onGroupClick(joinedGroup: JoinedGroup) {
        AbstractChatActivity.start(this, withChannel = joinedGroup.channel)
    }

    override fun onSendMessageClick() {
        // Does nothing until a user with an id has been loaded.
        viewModel.userLiveData?.value?.id?.let { DirectChatHelperFragment.start(this, it) }
    }

    override fun onCallClick() {
        // The dialer opens only when a user is loaded and that user has a formatted phone number.
        viewModel.userLiveData?.value?.let {
            val number = it.formattedPhoneNumber
            if (number != null) {
                LinkClickHelper.openDialActivity(number)
            }
        }
    }

    /**
     * Opens the full-size viewer only for a user with a non-empty avatar. The user goes along as
     * JSON under Constants.KEY_USER, which ProfileAvatarViewActivity decodes.
     */
    private fun onAvatarClick() {
        viewModel.userLiveData?.value?.let {
            if (!TextUtils.isEmpty(it.avatar)) {
                val intent = Intent(this, ProfileAvatarViewActivity::class.java)
                intent.putExtra(Constants.KEY_USER, it.toJsonString())
                startActivity(intent)
            }
        }
    }

    override fun onReportWithReason(reasonKey: String) {
        viewModel.reportUser(reasonKey)
    }

    private fun setUserAvatar(user: User) {
        avatarImageView.load(user, true)
        // The click handler reads the current LiveData value when clicked, not the user passed to
        // this method.
        avatarImageView.setOnClickListener {
            onAvatarClick()
        }
    }
}

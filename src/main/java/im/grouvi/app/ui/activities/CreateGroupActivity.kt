/*
 * Runs a three-step group creation wizard in a pager whose page is set only by the view model's
 * current step, not by swiping. The activity observes view model LiveData for the step, progress
 * state, toolbar title and the created group, and forwards media picks and location search results
 * to the step-one fragment and the view model. After a group is created, it either opens a share
 * screen (when the user has a usable direct chat) or goes straight to the new group's chat above
 * the groups tab.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import im.grouvi.app.R
import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.subscribe
import im.grouvi.app.entity.AppTabItem
import im.grouvi.app.entity.ChannelMembership
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.listeners.CreateGroupListener
import im.grouvi.app.ui.extensions.CustomViewPager
import im.grouvi.app.ui.fragments.CreateGroupStepOneFragment
import im.grouvi.app.ui.fragments.CreateGroupStepThreeFragment
import im.grouvi.app.ui.fragments.CreateGroupStepTwoFragment
import im.grouvi.app.ui.fragments.MediaPickerFragment
import im.grouvi.app.viewmodels.CreateGroupViewModel

class CreateGroupActivity :
        ToolbarActivity(), MediaPickerFragment.PhotoListener, CreateGroupListener {

    lateinit var viewModel: CreateGroupViewModel

    /**
     * These are vars so onAttachFragment can swap in the instances the fragment manager restores
     * after recreation; otherwise media callbacks and the listener would reach fresh, unattached
     * copies.
     */
    private var stepOneFragment = CreateGroupStepOneFragment()
    private var stepTwoFragment = CreateGroupStepTwoFragment()
    private var stepThreeFragment = CreateGroupStepThreeFragment()

    private lateinit var viewPager: CustomViewPager
    private lateinit var pagesAdapter: CreateGroupPagesAdapter

    companion object {
        private const val SEARCH_LOCATION = 1
        private const val SHARE_GROUP = 2

        fun start(context: Context) {
            val starter = Intent(context, CreateGroupActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_group)

        val fragmentManager = supportFragmentManager

        val fragments = arrayOf<Fragment>(
            stepOneFragment,
            stepTwoFragment,
            stepThreeFragment)

        pagesAdapter = CreateGroupPagesAdapter(fragmentManager, fragments)

        viewPager = findViewById(R.id.activity_create_group_view_pager)
        // Swiping is off, so pages change only through currentStepLiveData.
        viewPager.setHorizontalScrollEnabled(false)
        viewPager.setSmoothScrollEnabled(true)
        viewPager.adapter = pagesAdapter
        // This runs after super.onCreate, so any restored step-three fragment has already replaced
        // the field via onAttachFragment and is the one that gets the listener.
        stepThreeFragment.setListener(this)

        viewModel = ViewModelProviders.of(this).get(CreateGroupViewModel::class.java)
        viewModel.init()

        viewModel.groupCreatedLiveEvent.observe(this, Observer<ChannelMembership> {
            if (it != null) {
                shareGroup(it)
            }
        })

        viewModel.currentStepLiveData.observe(this, Observer<Int> { step ->
            if (step != null) {
                hideSoftKeyboard()
                // Steps are 1-based while pager items are 0-based: step 1 shows page 0 and step 3
                // shows page 2.
                viewPager.currentItem = step - 1
            }
        })

        // Both null and false hide the progress bar; only an explicit true shows it.
        viewModel.inProgressLiveEvent.observe(this, Observer<Boolean> { inProgress ->
            if (inProgress == true) {
                hideSoftKeyboard()
                showProgressBar()
            } else {
                hideProgressBar()
            }
        })

        viewModel.toolbarTitleLiveData.observe(this, Observer<Int> { title ->
            if (title != null) {
                setToolbarTitle(title)
            }
        })
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        when (fragment) {
            is CreateGroupStepOneFragment -> stepOneFragment = fragment
            is CreateGroupStepTwoFragment -> stepTwoFragment = fragment
            is CreateGroupStepThreeFragment -> stepThreeFragment = fragment
        }
    }

    override fun onBackPressed() {
        // Back walks to the previous wizard step first and only leaves the activity from the first
        // step.
        if (viewModel.hasPrev()) {
            viewModel.prev()
        } else {
            super.onBackPressed()
        }
    }

    override fun onMediaSelect(mediaPath: String) {
        stepOneFragment.onMediaSelectSuccess(mediaPath)
    }

    override fun onMediaRemove() {
        stepOneFragment.onImageRemove()
    }

    override fun openLocationPicker() {
        val starter = SearchLocationActivity.createIntent(this)
        startActivityForResult(starter, SEARCH_LOCATION)
    }

    private fun shareGroup(channelMembership: ChannelMembership) {
        // Sharing is offered only when at least one direct chat is joined and not deleted. The
        // created channel is cast to GroupChannel to read its deeplink URL.
        ChannelItemsManager.getByChannelType("Direct").subscribe(subscriptions, {
            val directChannelItem = it.firstOrNull { channelItem ->
                channelItem.membership.role.isJoined && !channelItem.channel.deleted
            }

            if (directChannelItem != null) {
                startActivityForResult(ShareOnGrouviReceiverActivity.getIntent(this,
                        (channelMembership.channel as GroupChannel).deeplinkUrl),
                        SHARE_GROUP)
            } else {
                openChat(channelMembership)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SHARE_GROUP && resultCode == Activity.RESULT_OK) {
            // The membership is read again from the event's current value; a share result other
            // than OK falls through to super and opens no chat.
            viewModel.groupCreatedLiveEvent.value?.let { openChat(it) }
        } else if (requestCode == SEARCH_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            hideSoftKeyboard()
            // The selected place's id comes back in the "location_id" extra and is resolved by the
            // view model.
            val locationId = data.getStringExtra("location_id")
            viewModel.fetchLocationDetails(locationId)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun openChat(channelMembership: ChannelMembership) {
        // MainActivity is launched as a new task on the groups tab, beneath the chat, so leaving
        // the chat lands on the groups list rather than this wizard.
        val intents = arrayOf(
                MainActivity.getIntentAsNewTask(this, activeTab = AppTabItem.GroupsTab()),
                AbstractChatActivity.createIntent(this, channelMembership.channel, channelMembership.membership))

        startActivities(intents)
    }

    /**
     * getItem hands back the pre-built instances by position; FragmentPagerAdapter calls it only
     * when no fragment for that position already exists in the manager.
     */
    private inner class CreateGroupPagesAdapter(fm: FragmentManager, private val fragments: Array<Fragment>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

    }
}

/*
 * Shows a two-tab picker for groups and contacts, with pages from ChannelPickerTabsAdapter in a
 * pager that stays in step with a bottom navigation bar. Tapping a tab moves the pager. A page
 * change moves the bar and refreshes the toolbar title from the selected bar item. Each fragment
 * reports its created view back here, and that switches its list into single-select with search. A
 * click on a channel or user ends the activity with RESULT_OK and that entity as a JSON string
 * under keyChannel or keyUser.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.ChannelPickerTabsAdapter
import im.grouvi.app.adapters.GroupShareAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.User
import im.grouvi.app.ui.extensions.CustomViewPager
import im.grouvi.app.ui.fragments.ShareBaseFragment

open class ChannelPickerActivity : SocketStateActivity(), ShareBaseFragment.Listener {
    protected lateinit var constraintLayout: ConstraintLayout
    protected lateinit var viewPager: CustomViewPager
    protected lateinit var bottomButtonWrapper: View
    protected lateinit var bottomButton: Button
    protected lateinit var adapter: ChannelPickerTabsAdapter
    protected lateinit var bottomNavigation: AHBottomNavigation

    /**
     * Empty here; it is open so subclasses can supply their own body.
     */
    open fun onSyncBottomButton() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_channel_picker)

        viewPager = findViewById(R.id.view_pager)
        bottomButtonWrapper = findViewById(R.id.bottom_button_wrapper)
        bottomButton = findViewById(R.id.bottom_button)
        bottomNavigation = findViewById(R.id.bottom_navigation)
        constraintLayout = findViewById(R.id.constraint_layout)

        adapter = ChannelPickerTabsAdapter(supportFragmentManager)

        // Keeps one page on each side alive, so with only two tabs both fragments stay alive while
        // switching.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = adapter
        // Passed false, so the page is driven from the bottom bar listener below rather than by
        // the pager itself.
        viewPager.setHorizontalScrollEnabled(false)

        // The bar item index is also the pager page index, so this order (0 groups, 1 contacts)
        // must match the page order ChannelPickerTabsAdapter gives.
        bottomNavigation.addItem(
            AHBottomNavigationItem(
                R.string.main_groups_title,
                R.drawable.ic_groups_tab_icon,
                0
            )
        )
        bottomNavigation.addItem(
            AHBottomNavigationItem(
                R.string.main_contacts_title,
                R.drawable.ic_contacts_tab_icon,
                0
            )
        )
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE)
        bottomNavigation.setTitleTextSizeInSp(12f, 12f)
        bottomNavigation.setUseElevation(false)
        bottomNavigation.setAccentColor(App.c(R.color.blue))
        bottomNavigation.setInactiveColor(App.c(android.R.color.darker_gray))

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            // Mirrors a page change onto the bar, then retitles the toolbar from the item that is
            // now current.
            override fun onPageSelected(position: Int) {
                bottomNavigation.currentItem = position
                updateToolbarTitle()
            }
        })

        // Moves the pager only when a different tab is tapped, and passing false skips the scroll
        // animation; returning true lets the bar mark the tab as selected.
        bottomNavigation.setOnTabSelectedListener { position, wasSelected ->
            if (!wasSelected) {
                viewPager.setCurrentItem(position, false)
            }
            true
        }

        // Sets the first title here, because onPageSelected does not fire for the page shown at
        // start.
        updateToolbarTitle()
    }

    /**
     * Reads the title string resource of the bar's current item, so with item 1 current the
     * toolbar shows main_contacts_title.
     */
    private fun updateToolbarTitle() {
        val title = bottomNavigation.getItem(bottomNavigation.currentItem)
            .getTitle(this)
        setToolbarTitle(title)
    }

    /**
     * Hands the channel back as JSON under keyChannel with no keyUser extra, so the caller tells
     * the two cases apart by which key is present.
     */
    override fun onItemClick(channel: Channel) {
        val intent = Intent()
        intent.putExtra(keyChannel, channel.toJsonString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onUserClick(user: User) {
        val intent = Intent()
        intent.putExtra(keyUser, user.toJsonString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onFragmentViewCreated(fragment: ShareBaseFragment) {
        // Applied as each fragment's view is created, so both tabs show single-select lists with
        // search.
        fragment.setAdapterMode(GroupShareAdapter.Mode.SINGLE_SELECT_WITH_SEARCH)
    }

    companion object {
        const val keyChannel = "channel"
        const val keyUser = "user"
    }
}

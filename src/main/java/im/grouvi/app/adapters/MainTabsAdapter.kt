/*
 * Supplies the main screen's tab fragments, with a posts tab first when the view model enables it.
 * It tracks which fragments are alive so that setting currentItem marks only the fragment at that
 * position as active. instantiateItem registers each fragment by position, and destroyItem
 * deactivates and unregisters it, keeping the registry in step with the pager.
 */
package im.grouvi.app.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import im.grouvi.app.ui.fragments.BaseTabFragment
import im.grouvi.app.ui.fragments.DirectsFragment
import im.grouvi.app.ui.fragments.GroupsFragment
import im.grouvi.app.ui.fragments.PostsFragment
import im.grouvi.app.ui.fragments.SettingsFragment
import im.grouvi.app.viewmodels.AbstractChannelItemsViewModel
import im.grouvi.app.viewmodels.MainViewModel

import java.util.ConcurrentModificationException

class MainTabsAdapter(
    val viewModel: MainViewModel,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Setting it to a position with no live fragment leaves every registered fragment inactive.
     */
    var currentItem: Int = 0
        set(value) {
            field = value
            val size = registeredFragments.size()
            // The size is read once, so any registration or removal made by setting active raises an
            // error instead of shifting keyAt/valueAt indices.
            for (i in 0 until size) {
                // The registered fragments must not change while they are being updated
                if (size != registeredFragments.size()) {
                    throw ConcurrentModificationException()
                }
                val position = registeredFragments.keyAt(i)
                val fragment = registeredFragments.valueAt(i)
                (fragment as? BaseTabFragment)?.active = position == value
            }
        }

    private val tabsCount = if (viewModel.postsVisible) 4 else 3
    /**
     * Maps pager positions onto fixed tab slots. With posts visible, positions 0 to 3 give Posts,
     * Groups, Directs, Settings; without, positions 0 to 2 give Groups, Directs, Settings.
     */
    private val positionShift = if (viewModel.postsVisible) 1 else 0
    private val registeredFragments = SparseArray<Fragment>()

    override fun getItem(position: Int): Fragment {
        return when (position - positionShift) {
            -1 -> PostsFragment.newInstance(position)
            0 -> GroupsFragment.newInstance(AbstractChannelItemsViewModel.Mode.Regular, position)
            1 -> DirectsFragment.newInstance(AbstractChannelItemsViewModel.Mode.Regular, position)
            else -> SettingsFragment.newInstance(position)
        }
    }

    override fun getCount(): Int {
        return tabsCount
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        // Registered even when the fragment manager returns an existing fragment instead of
        // calling getItem, so currentItem still reaches it.
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val fragment = registeredFragments.get(position)
        (fragment as? BaseTabFragment)?.active = false
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }
}

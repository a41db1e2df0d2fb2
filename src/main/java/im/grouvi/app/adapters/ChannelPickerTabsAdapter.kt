/*
 * Supplies the two pages of a channel picker: group channels at position 0 and direct channels at
 * every other position, each fragment carrying its position in its arguments under "position".
 * registeredFragments mirrors instantiateItem and destroyItem, so callers can reach the fragment
 * that is currently alive at a position.
 */
package im.grouvi.app.adapters

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray
import android.view.ViewGroup
import im.grouvi.app.ui.fragments.DirectChannelsFragment
import im.grouvi.app.ui.fragments.GroupChannelsFragment

class ChannelPickerTabsAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    var registeredFragments = SparseArray<Fragment>()

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> GroupChannelsFragment().setPositionArgument(position)
            else -> DirectChannelsFragment().setPositionArgument(position)
        }
    }

    private fun Fragment.setPositionArgument(position: Int) : Fragment {
        if (arguments == null) {
            val bundle = Bundle()
            bundle.putInt("position", position)
            arguments = bundle
        } else {
            // An existing arguments bundle is reused, so any other arguments it holds are kept.
            arguments?.putInt("position", position)
        }
        return this
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super may hand back a fragment the FragmentManager already holds instead of calling
        // getItem, which is why registration happens here.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getCount(): Int = 2
}

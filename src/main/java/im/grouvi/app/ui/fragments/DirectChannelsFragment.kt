/*
 * Lists the user's direct channels for sharing, with user search provided by UserSearchFragment.
 * Each emission of the "Direct" channel items is sorted, filtered to joined and non-deleted
 * memberships, reduced to channels, then given to the adapter and appended to channels before the
 * progress bar is hidden.
 */
package im.grouvi.app.ui.fragments

import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.subscribeAsync

class DirectChannelsFragment : ShareBaseFragment() {

    override fun getSearchFragmentInstance() : BaseSearchFragment {
        return UserSearchFragment()
    }

    override fun initSubscriptions() {
        showProgressBar()

        val observable = ChannelItemsManager.getByChannelType("Direct")
            .map {
                it.sorted()
                    .filter { it.membership.role.isJoined && !it.channel.deleted }
                    .map { it.channel }
            }

        observable.subscribeAsync(subscriptions, {
            adapter.setItems(it)
            channels.addAll(it)
            hideProgressBar()
        })
    }

}

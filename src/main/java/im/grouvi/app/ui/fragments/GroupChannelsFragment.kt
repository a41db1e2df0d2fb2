/*
 * Supplies the group channels for a ShareBaseFragment screen, with GroupSearchFragment as its
 * search screen. It loads "Group" channels asynchronously, filters them and fills the adapter.
 */
package im.grouvi.app.ui.fragments

import im.grouvi.app.core.ChannelItemsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.GroupChannel

class GroupChannelsFragment : ShareBaseFragment() {

    override fun getSearchFragmentInstance(): BaseSearchFragment {
        return GroupSearchFragment()
    }

    override fun initSubscriptions() {
        showProgressBar()

        // Keeps joined, unbanned, undeleted memberships. Read-only groups stay only for admins or
        // owners, because a non-group channel gives null and fails the == false test. The result
        // then needs at least one of four kind flags.
        ChannelItemsManager.getByChannelType("Group")
                .map { list ->
                    list.sorted()
                            .filter { it.membership.role.isJoined && !it.membership.banType.isBanned && !it.channel.deleted }
                            .filter { (it.channel as? GroupChannel)?.readOnly == false || it.membership.role.isAdmin || it.membership.role.isOwner }
                            .mapNotNull { it.channel as? GroupChannel }
                            .filter {
                                it.isPublic || it.isAnonymous || it.isMandatory || it.isPrivate
                            }
                }
                .subscribeAsync(subscriptions, { list ->
                    adapter.setItems(list)
                    // The filtered groups also go into channels, alongside the adapter.
                    channels.addAll(list)
                    hideProgressBar()
                })
    }
}

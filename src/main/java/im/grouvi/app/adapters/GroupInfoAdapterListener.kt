/*
 * Callbacks through which the group info adapter and holders report clicks, link taps and paging
 * needs.
 */
package im.grouvi.app.adapters

import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.User

interface GroupInfoAdapterListener {
    fun shareGroup()
    fun onUserClick(user: User?)
    fun showReportedUsers()
    fun showUserRequests()
    fun onBottomReached()
    fun onAddAdminButtonClick(member: GroupMember)
    fun showMedia()
    fun onLinkClick(link: String)
}

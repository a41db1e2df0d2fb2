/*
 * Renders a group's info header in a list: location, member count, description, a share action and
 * a column of menu rows for shared media, pending join requests and reported users. The
 * constructor builds the menu rows once and wires the share, requests and reported-users clicks to
 * the adapter listener. bind then fills in the text and counts for one channel and sets which rows
 * show. A holder is reused across binds, so bind sets every visibility and the media click state
 * on each call.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.GroupInfoAdapterListener
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.ui.extensions.GroupInfoMenuItemView
import im.grouvi.app.ui.extensions.LinkifyTextView

class GroupInfoViewHolder(
        view: View,
        val listener: GroupInfoAdapterListener
) : RecyclerView.ViewHolder(view) {

    /**
     * Gives the layout this holder expects, so the adapter can inflate the matching view.
     */
    companion object Layout {

        val resId = R.layout.group_info_view_holder

    }

    val locationWrapper = view.findViewById<View>(R.id.location_wrapper)
    val locationText = view.findViewById<TextView>(R.id.location_text)
    val groupDescription = view.findViewById<LinkifyTextView>(R.id.description_text_view)
    val shareLink = view.findViewById<TextView>(R.id.share)
    val membersCount = view.findViewById<TextView>(R.id.members_count)
    val menuItemsLayout = view.findViewById<LinearLayout>(R.id.menu_items_layout)

    /**
     * Holds the theme's selectableItemBackground, resolved once in init; its resourceId is the
     * last argument of every setMenu call.
     */
    private var outValue: TypedValue

    private var mediaButton: GroupInfoMenuItemView
    private var requestsItemView: GroupInfoMenuItemView
    private var spammersItemView: GroupInfoMenuItemView

    init {
        val context = itemView.context
        shareLink.setOnSingleClickListener { listener.shareGroup() }

        // Clears any children the inflated layout already holds, so only the rows built below
        // exist.
        menuItemsLayout.removeAllViews()

        outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

        mediaButton = GroupInfoMenuItemView(context)
        mediaButton.setMenu(R.string.group_group_info_shared_media, 0, false, outValue.resourceId)
        menuItemsLayout.addView(mediaButton)

        requestsItemView = GroupInfoMenuItemView(context).apply {
            setOnSingleClickListener { listener.showUserRequests() }
        }
        // Both admin rows are inserted at index 0, so the final order, first to last, is reported
        // users, pending requests, shared media.
        menuItemsLayout.addView(requestsItemView, 0)
        spammersItemView = GroupInfoMenuItemView(context).apply {
            setOnSingleClickListener { listener.showReportedUsers() }
        }
        menuItemsLayout.addView(spammersItemView, 0)

        // Both admin rows start hidden; bind shows them only when there is something to count.
        requestsItemView.visibility = View.GONE
        spammersItemView.visibility = View.GONE
    }

    fun bind(linkifyListener: LinkifyTextView.Listener, channel: GroupChannel, membership: Membership?, mediaCount: Int) {
        locationWrapper.visibility = if (channel.local) View.VISIBLE else View.GONE

        locationText.text = channel.location?.name
        membersCount.text = channel.membersCountText

        groupDescription.setListener(linkifyListener)

        // A null or empty description gets the no-description string, but the view is then hidden
        // below.
        groupDescription.text = if (TextUtils.isEmpty(channel.descriptionWithGroupAttributes)) {
            App.s(R.string.no_description)
        } else {
            channel.descriptionWithGroupAttributes
        }
        groupDescription.visibility = if (TextUtils.isEmpty(channel.descriptionWithGroupAttributes))
            View.GONE
        else
            View.VISIBLE

        // A row appears only for a channel that is not deleted, has a membership and has a
        // positive count. For example, a requestsCount of 3 shows the requests row and 0 hides it.
        // A deleted channel or a null membership hides both rows.
        if (!channel.deleted && membership != null) {
            requestsItemView.setMenu(R.string.group_group_info_pending_request, membership.requestsCount, true, outValue.resourceId)
            spammersItemView.setMenu(R.string.group_group_info_reported_users_title, membership.spammersCount, true, outValue.resourceId)
            requestsItemView.visibility = if (membership.requestsCount > 0) View.VISIBLE else View.GONE
            spammersItemView.visibility = if (membership.spammersCount > 0) View.VISIBLE else View.GONE
        } else {
            requestsItemView.visibility = View.GONE
            spammersItemView.visibility = View.GONE
        }

        // The media row stays in the layout either way. With no media it shows a count of 0 and
        // gets a null click listener.
        if (mediaCount > 0) {
            mediaButton.setMenu(R.string.group_group_info_shared_media, mediaCount, false, outValue.resourceId)
            mediaButton.setOnSingleClickListener { listener.showMedia() }
        } else {
            mediaButton.setMenu(R.string.group_group_info_shared_media, 0, false, outValue.resourceId)
            mediaButton.setOnClickListener(null)
        }

    }

}

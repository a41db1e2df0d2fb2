/*
 * Binds channel rows in a RecyclerView list, with separate bind overloads for different screens.
 * Group channels get their title, subtitle, app label and avatar through bindChannel. Each
 * overload then sets only the extra views its screen uses: the joined indicator, the row borders,
 * an add/remove button with a progress bar, or a checkbox. Taps on the row and on the image button
 * go to the two optional constructor callbacks with the holder's adapter position. Views an
 * overload does not touch keep the visibility they already had.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

class ChannelViewHolder(
    itemView: View,
    private val onClick: ((position: Int) -> Unit)? = null,
    private val onSecondaryClick: ((position: Int) -> Unit)? = null
) : RecyclerView.ViewHolder(itemView) {
    private var channelWrapper: View = itemView.findViewById(R.id.channel_wrapper)
    private var titleTextView: TextView = itemView.findViewById(R.id.title)
    private var subtitleTextView: TextView = itemView.findViewById(R.id.subtitle)
    private var labelTextView: TextView = itemView.findViewById(R.id.label)
    private var groupAvatarImageView: GroupAvatarView = itemView.findViewById(R.id.group_avatar)
    private var userAvatarImageView: UserAvatarView = itemView.findViewById(R.id.user_avatar)
    private var joinedIndicator: View = itemView.findViewById(R.id.joined_indicator)
    private val imageButton: ImageView = itemView.findViewById(R.id.image_button)
    private val progressView: View = itemView.findViewById(kg.jia.R.id.progress_bar)
    private val topSpaceView: View = itemView.findViewById(R.id.top_space)
    private val bottomHalfBorder: View = itemView.findViewById(R.id.bottom_half_border)
    private val bottomFullBorder: View = itemView.findViewById(R.id.bottom_full_border)
    private var checkBoxView: CheckBox = itemView.findViewById(R.id.checkbox)

    /**
     * Listeners are set once per holder and read adapterPosition when tapped, so a recycled holder
     * reports the row it currently shows. A null callback makes the tap do nothing.
     */
    init {
        channelWrapper.setOnSingleClickListener {
            onClick?.invoke(adapterPosition)
        }
        imageButton.setOnSingleClickListener{
            onSecondaryClick?.invoke(adapterPosition)
        }
    }

    fun bind(channel: GroupChannel, searchText: String? = null) {
        bindChannel(channel, searchText)
        joinedIndicator.visibility = if (AppSession.isUserJoinedTo(channel.id)) View.VISIBLE else View.GONE
    }

    fun bind(channel: GroupChannel, hideJoinedIndicator: Boolean, first: Boolean, last: Boolean) {
        bindChannel(channel)
        // When hidden is requested the indicator is hidden regardless of the joined state.
        if (!hideJoinedIndicator) {
            joinedIndicator.visibility = if (AppSession.isUserJoinedTo(channel.id)) View.VISIBLE else View.GONE
        } else {
            joinedIndicator.visibility = View.GONE
        }
        // Row framing for grouped lists: first=true with last=false shows the top space and the
        // half border and hides the full border. A single-row list, with both true, shows the top
        // space and the full border only.
        topSpaceView.visibility = if (first) View.VISIBLE else View.GONE
        bottomFullBorder.visibility = if (last) View.VISIBLE else View.GONE
        bottomHalfBorder.visibility = if (!last) View.VISIBLE else View.GONE
    }

    /**
     * Add/remove row: inProgress swaps the image button for the progress bar, and selected picks
     * the icon. For example, selected=true gives a red remove icon and false gives a blue add
     * icon.
     */
    fun bind(channel: GroupChannel, selected: Boolean, inProgress: Boolean) {
        bindChannel(channel)
        progressView.visibility = if (inProgress) View.VISIBLE else View.GONE
        imageButton.visibility = if (!inProgress) View.VISIBLE else View.GONE
        imageButton.setImageDrawable(
            if (selected)
                LayoutHelper.getTintedDrawable(R.drawable.baseline_remove_circle_black_24, R.color.red)
            else
                LayoutHelper.getTintedDrawable(R.drawable.baseline_add_circle_outline_black_24, R.color.blue)
        )
    }

    /**
     * Row taps set here call this method's onClick rather than the constructor one. Taps are
     * skipped while the holder has no adapter position (RecyclerView.NO_POSITION).
     */
    fun bindWithCheckmark(channel: Channel, last: Boolean, selected: Boolean, onClick: ((Int) -> Unit)? = null) {
        checkBoxView.isChecked = selected
        checkBoxView.visibility = View.VISIBLE
        bottomHalfBorder.visibility = if (last) View.GONE else View.VISIBLE
        // The avatar is chosen by type: a GroupChannel shows the group avatar and every other
        // Channel shows the user avatar. Channel types other than the two in the when below get
        // only these visibility changes and the click listener.
        userAvatarImageView.visibility = if (channel is GroupChannel) View.GONE else View.VISIBLE
        groupAvatarImageView.visibility = if (channel is GroupChannel) View.VISIBLE else View.GONE
        channelWrapper.setOnClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                onClick?.invoke(adapterPosition)
            }
        }
        when (channel) {
            is GroupChannel -> {
                bindChannel(channel)
                subtitleTextView.visibility = View.VISIBLE
            }
            is DirectChannel -> {
                userAvatarImageView.load(channel.user)
                titleTextView.text = channel.user.shortName
                subtitleTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Shared by all GroupChannel bindings. highlightText is null except in the search bind, which
     * passes the search text on to LayoutHelper.getHighlightedSpannable for the title.
     */
    private fun bindChannel(channel: GroupChannel, highlightText: String? = null) {
        titleTextView.text = LayoutHelper.getHighlightedSpannable(channel.getTitleSpannable(
            R.color.grey), highlightText)
        subtitleTextView.text = channel.membersCountAndLocationInfoText
        // Label is shown only for channels that belong to another app
        if (AppHelper.appId != channel.appId && channel.appLabel != null) {
            labelTextView.visibility = View.VISIBLE
            labelTextView.text = channel.appLabel
        } else {
            labelTextView.visibility = View.GONE
        }
        groupAvatarImageView.loadThumb(channel)
    }

    companion object {
        val layoutResourceId = R.layout.view_holder_channel
    }
}

/*
 * Shows the user's channels as selectable rows for sharing, or a single info row when there are
 * none. Selection lives in AppSession.selectedChannelIds rather than in the adapter, so it
 * outlives the list. A click toggles the channel there, redraws the row and then reports the
 * channel to the listener.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.InfoTextViewHolder
import im.grouvi.app.adapters.holders.ShareMembershipItemViewHolder
import im.grouvi.app.entity.Channel

class GroupShareAdapter(private val groupClickListener: GroupShareAdapter.Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ShareMembershipItemViewHolder.Listener {

    private var VIEW_TYPE_EMPTY = 0
    private val VIEW_TYPE_MEMBERSHIP = 1

    private val channels = mutableListOf<Channel>()

    /**
     * Only MULTI_SELECT changes binding, by telling the row to show its checked state; the other
     * modes bind alike.
     */
    var mode = Mode.SINGLE_SELECT

    override fun onChannelClick(position: Int) {
        this.onChannelChecked(position)
        notifyItemChanged(position)
        // The listener hears of the click even when the limit blocked the selection.
        this.groupClickListener.onItemClick(this.channels[position])
    }

    /**
     * Toggles the channel's id in a copy of the session selection and writes the copy back. Adding
     * is capped at 5 ids; at the cap the selection stays as it was and the listener is told
     * instead.
     */
    private fun onChannelChecked(position: Int) {
        val groupId = this.channels[position].id
        val checkedGroups = AppSession.selectedChannelIds.toMutableList()

        if (checkedGroups.contains(groupId)) {
            checkedGroups.remove(groupId)
        } else if (checkedGroups.size >= 5) {
            this.groupClickListener.onLimitReached()
        } else {
            checkedGroups.add(groupId)
        }

        AppSession.selectedChannelIds = checkedGroups
    }

    /**
     * The list is copied, so later changes to the caller's list don't reach the adapter.
     */
    fun setItems(channels: List<Channel>) {
        this.channels.clear()
        this.channels.addAll(channels)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = if(this.channels.isEmpty()) VIEW_TYPE_EMPTY else VIEW_TYPE_MEMBERSHIP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when(viewType) {
            VIEW_TYPE_MEMBERSHIP -> ShareMembershipItemViewHolder(inflater.inflate(ShareMembershipItemViewHolder.layoutResourceId, parent, false), this)
            else -> InfoTextViewHolder(inflater.inflate(InfoTextViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(this.channels.isEmpty()) {
            (holder as InfoTextViewHolder).bindView(App.s(R.string.main_groups_no_groups_yet))
        } else {
            val id = this.channels[position].id
            // The checked state is read from the session on every bind, so it follows changes made
            // elsewhere.
            val checkedIds = AppSession.selectedChannelIds
            val isChecked = checkedIds.contains(id)
            (holder as ShareMembershipItemViewHolder).bindView(this.channels[position], mode == Mode.MULTI_SELECT, isChecked)
        }
    }

    /**
     * An empty list still yields one row, the "no groups yet" message.
     */
    override fun getItemCount() = if(this.channels.size == 0) 1 else this.channels.size

    interface Listener {
        fun onItemClick(channel: Channel)

        fun onLimitReached()
    }

    enum class Mode {
        SINGLE_SELECT, MULTI_SELECT, SINGLE_SELECT_WITH_SEARCH
    }
}

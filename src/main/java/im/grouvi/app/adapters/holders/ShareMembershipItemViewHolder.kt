/*
 * Binds one channel row in a selectable list, showing the title and then either a group avatar
 * with a subtitle or, for a direct channel, a user avatar. A checkbox is shown only in
 * multi-select mode. Taps on the row or the checkbox both reach the Listener with the row's
 * adapter position, and the checked state changes only when the owner calls bindView again.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.rey.material.widget.CheckBox

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.ui.extensions.GroupAvatarView
import im.grouvi.app.ui.extensions.UserAvatarView

class ShareMembershipItemViewHolder(itemView: View,
                                   private val listener: Listener)
  : RecyclerView.ViewHolder(itemView), View.OnClickListener {

  interface Listener {
    fun onChannelClick(position: Int)
  }

  companion object {
    /**
     * Inflation must use this layout, since the view lookups below expect its title, subtitle,
     * avatar and checkbox ids.
     */
    val layoutResourceId: Int
      get() = R.layout.view_holder_search_channel
  }

  private val groupTitleTextView: TextView = itemView.findViewById<TextView>(R.id.title)
  private val groupSubtitleTextView: TextView = itemView.findViewById<TextView>(R.id.subtitle)
  private val groupAvatarImage: GroupAvatarView = itemView.findViewById<GroupAvatarView>(R.id.group_avatar)
  private val userAvatarImage: UserAvatarView = itemView.findViewById<UserAvatarView>(R.id.user_avatar)
  private val checkBox: CheckBox = itemView.findViewById<CheckBox>(R.id.checkbox)

  init {
    itemView.setOnClickListener(this)
    checkBox.setOnClickListener(this)
    // Clicks on the checkbox are handled by the whole item
    checkBox.setClickable(false)
  }

  fun bindView(channel: Channel, multiSelect: Boolean, checked: Boolean) {
    checkBox.visibility = if (multiSelect) View.VISIBLE else View.GONE
    // Skipping the call when the state already matches avoids needless updates when a recycled row
    // is rebound.
    if (checked != checkBox.isChecked) {
      checkBox.setCheckedImmediately(checked)
    }

    groupTitleTextView.text = channel.getTitleSpannable(R.color.grey)

    if (channel is GroupChannel) {
      groupSubtitleTextView.visibility = View.VISIBLE
      // A local group at a location named Park gets "Park. " before the member-count plural, while
      // a blank or missing name adds nothing.
      var s = ""
      if (channel.local) {
        val name = channel.location?.name
        if (name != null && name.isNotEmpty()) {
          s = "$name. "
        }
      }
      s += App.sp(R.plurals.group_channel_n_members,
          channel.membersCount)
      groupSubtitleTextView.text = s
      groupAvatarImage.loadThumb(channel)
      groupAvatarImage.visibility = View.VISIBLE
      userAvatarImage.visibility = View.GONE
    } else {
      groupSubtitleTextView.visibility = View.GONE
      // Every non-group channel is taken to be a DirectChannel, and the cast throws for any other
      // subtype.
      userAvatarImage.load((channel as DirectChannel).user)
      userAvatarImage.visibility = View.VISIBLE
      groupAvatarImage.visibility = View.GONE
    }
  }

  override fun onClick(v: View) {
    // adapterPosition is passed unchecked, so it may be RecyclerView.NO_POSITION while the adapter
    // is updating.
    listener.onChannelClick(adapterPosition)
  }

}

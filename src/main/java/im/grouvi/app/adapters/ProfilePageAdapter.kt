/*
 * Feeds a RecyclerView that shows a profile as one info row at position 0, one row per joined
 * group at positions 1 to n, and a footer row at n+1. Callers set the user, append or clear groups
 * and update the footer's progress or message, and each change triggers a refresh. Button and
 * group clicks from the rows are passed on to the Listener given at construction.
 */
package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.ChannelViewHolder
import im.grouvi.app.adapters.holders.ProfileFooterViewHolder
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.User
import im.grouvi.app.ui.emoji.EmojiManager

class ProfilePageAdapter(private val listener : Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val VIEW_TYPE_INFO = 0
    private val VIEW_TYPE_GROUP = 2
    private val VIEW_TYPE_FOOTER = 3

    private var user: User? = null
    /**
     * List index i is shown at adapter position i + 1.
     */
    private var joinedGroups = mutableListOf<JoinedGroup>()
    /**
     * One shared instance is changed in place by the footer setters, and the footer holder is
     * bound to it again on each refresh.
     */
    private val footerElement = FooterElement()

    // Group rows start after the user info row, hence the offset.
    private fun onGroupClick(position: Int) {
        listener.onGroupClick(joinedGroups[position - 1])
    }

    fun clear() {
        // Only groups are removed and the user is kept, so the footer moves up to position 1.
        joinedGroups.clear()
        notifyDataSetChanged()
    }

    fun addGroups(joinedGroups: MutableList<JoinedGroup>) {
        // Appends to the existing groups rather than replacing them, then redraws every row.
        this.joinedGroups.addAll(joinedGroups)
        notifyDataSetChanged()
    }

    /**
     * With 3 groups, position 0 is info, 1 to 3 are groups and 4 is the footer; with no groups,
     * position 1 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_INFO
            joinedGroups.size + 1 -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_GROUP
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_INFO -> {
                UserInfoHolder(inflater.inflate(R.layout.profile_info_holder, parent, false),
                    onSendMessageClick = { listener.onSendMessageClick() }, onCallClick = { listener.onCallClick() }
                )
            }
            VIEW_TYPE_GROUP -> {
                ChannelViewHolder(inflater.inflate(ChannelViewHolder.layoutResourceId, parent, false),
                    ::onGroupClick
                )
            }
            else -> ProfileFooterViewHolder(inflater.inflate(ProfileFooterViewHolder.layoutResourceId, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            // While the user is null the info row is left unbound.
            holder is UserInfoHolder -> user?.let { holder.bind(it) }
            holder is ProfileFooterViewHolder -> holder.bindView(footerElement)
            // Flags the first group row (position 1) and the last one (position n, e.g. 3 of 3),
            // and whether the shown user equals the session user.
            holder is ChannelViewHolder -> holder.bind(joinedGroups[position - 1].channel, AppSession.user == user, position == 1, position == joinedGroups.size)
        }
    }

    /**
     * Adds the info and footer rows, so the count is at least 2 even with no user or groups.
     */
    override fun getItemCount(): Int = joinedGroups.size + 2

    fun setFooterInProgress(inProgress: Boolean) {
        footerElement.inProgress = inProgress
        // Footer sits at n + 1, so only that row is rebound.
        notifyItemChanged(joinedGroups.size + 1)
    }

    fun setFooterMessage(messageText: String) {
        footerElement.messageText = messageText
        notifyItemChanged(joinedGroups.size + 1)
    }

    fun setUserInfo(user: User?) {
        this.user = user
        notifyDataSetChanged()
    }

    /**
     * Binds the profile header row, with the message and call buttons wired to the click callbacks
     * passed in from the adapter.
     */
    class UserInfoHolder(view: View, private val onSendMessageClick: () -> Unit, private val onCallClick: () -> Unit) : RecyclerView.ViewHolder(view) {
        private val messageButton = view.findViewById<TextView>(R.id.send_message)
        private val separator = view.findViewById<View>(R.id.action_btns_separator)
        private val callButton = view.findViewById<TextView>(R.id.call)
        private val userDescription = view.findViewById<TextView>(R.id.user_description)
        private val userDescriptionBottomBorder = view.findViewById<View>(R.id.user_description_bottom_border)

        fun bind(user: User) {
            // A disabled button does not deliver the click set just below, so unregistered users
            // cannot start a message.
            messageButton.isEnabled = !user.unregistered
            messageButton.setOnClickListener {
                onSendMessageClick()
            }
            // TextUtils.isEmpty is true for null or "", and the call button and its separator are
            // hidden together in that case.
            val hideSeparator = TextUtils.isEmpty(user.contactPhone)
            separator.visibility = if(hideSeparator) View.GONE else View.VISIBLE
            callButton.visibility = if(hideSeparator) View.GONE else View.VISIBLE
            callButton.setOnClickListener {
                onCallClick()
            }
            // Emoji are replaced inside a SpannableString sized to the text view's paint before it
            // is assigned; a null description leaves the earlier text in place.
            user.description?.let {
                val descriptionSpannableStr = SpannableString(it)
                EmojiManager.replaceEmoji(descriptionSpannableStr, userDescription.paint)
                userDescription.text = descriptionSpannableStr
            }

            // An empty description still sets the text but hides the view and its border.
            userDescription.visibility = if(user.description != null && user.description!!.isNotEmpty()) View.VISIBLE else View.GONE
            userDescriptionBottomBorder.visibility = if(user.description != null && user.description!!.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    class FooterElement {
        var inProgress = false
        var messageText : String? = null
    }

    interface Listener {
        fun onGroupClick(joinedGroup: JoinedGroup)
        fun onSendMessageClick()
        fun onCallClick()
    }
}

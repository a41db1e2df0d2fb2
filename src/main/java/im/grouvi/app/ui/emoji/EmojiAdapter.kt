/*
 * Binds one category's emojis into grid cells, swapping in the user's saved skin tone where one is
 * stored and forwarding taps to a Listener. A tap always inserts the shown emoji; a long press
 * opens the tone picker for skinned emojis and otherwise inserts. A null list is shown as empty.
 */
package im.grouvi.app.ui.emoji

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import im.grouvi.app.R

class EmojiAdapter(
    private val emojis: List<Emoji>?,
    private val listener: EmojiAdapter.Listener
) : RecyclerView.Adapter<EmojiAdapter.ViewHolder>() {

    private val selectedSkins: Map<String, Int>

    init {
        // Fetched once per adapter; keys are the unicodeString of the base emoji and values are
        // tone positions passed to getSkinnedEmoji.
        this.selectedSkins = EmojiManager.selectedSkinTones
    }

    override fun getItemCount(): Int {
        return emojis?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_emoji, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: EmojiAdapter.ViewHolder, position: Int) {
        if (emojis != null) {
            emojis[position]
            viewHolder.bind(emojis[position])
        }
    }

    fun updateEmojis() {
        notifyDataSetChanged()
    }

    fun updateSkinnedEmoji(emoji: Emoji) {
        // indexOf relies on Emoji.equals, which compares code points only, so a toned emoji finds
        // its untoned entry in the list.
        val position = emojis?.indexOf(emoji)
        if (position != null && position > -1) {
            notifyItemChanged(position)
        }
    }

    inner class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView), View.OnClickListener, View.OnLongClickListener {
        private val imageView: ImageView = convertView.findViewById(R.id.emoji)
        private val skinnedIndicator: ImageView = convertView.findViewById(R.id.skinned_indicator)

        /**
         * Holds what was actually shown, which may be a toned copy rather than the list item
         * itself.
         */
        private var emoji: Emoji? = null

        init {
            convertView.setOnClickListener(this)
            convertView.setOnLongClickListener(this)
        }

        fun bind(emoji: Emoji) {
            if (!selectedSkins.isEmpty() &&
                selectedSkins[emoji.unicodeString] != null) {
                // The bound emoji becomes the toned copy, so clicks insert the saved tone rather
                // than the base emoji.
                this.emoji = emoji.getSkinnedEmoji(selectedSkins[emoji.unicodeString] ?: 0)
                skinnedIndicator.visibility = View.VISIBLE
            } else {
                this.emoji = emoji
                skinnedIndicator.visibility = if (emoji.isSkinned) View.VISIBLE else View.GONE
            }
            this.emoji?.resourceId?.let { imageView.setImageResource(it) }
        }

        override fun onClick(v: View) {
            emoji?.let { listener.insertEmoji(it) }
        }

        override fun onLongClick(v: View): Boolean {
            return emoji?.let {
                if (it.isSkinned) {
                    listener.openSkinSelector(it, v)
                } else {
                    listener.insertEmoji(it)
                }
                // This returns from onLongClick itself, consuming the press; the elvis false
                // applies only before any emoji has been bound.
                return true
            } ?: false
        }
    }

    interface Listener {
        fun insertEmoji(emoji: Emoji)

        fun openSkinSelector(emoji: Emoji, view: View)
    }
}

/*
 * Feeds a RecyclerView of chat background tiles: a gallery tile at position 0, a
 * default-background tile at position 1, then one thumbnail per entry of items. Each adapter
 * position maps to a view holder type and, for thumbnails, to items[position - 2]. The holders
 * turn taps back into listener calls with that offset undone. currentPreview decides which tile
 * shows its selection overlay and holds either an items index or
 * SetChatBackgroundActivity.DEFAULT_SELECTED. All three holders inflate the same layout and differ
 * only in image source and click callback.
 */
package im.grouvi.app.ui.activities

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

import im.grouvi.app.R

/**
 * items holds the values passed to bgThumbUrl; currentPreview and currentSelected are plain
 * mutable fields, so tiles redraw only after the caller notifies the adapter of a change.
 */
class ChatBackgroundsAdapter(
        var items: List<String>,
        var currentPreview: Int,
        var currentSelected: Int,

        val listener: ChatBackgroundsAdapter.ChatBackgroundItemsListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TYPE_GALLERY = 1
    private val TYPE_DEFAULT = 2
    private val TYPE_IMAGE = 3

    /**
     * The first two positions are fixed tiles, and every later position is an image, whatever
     * items contains.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_GALLERY
            1 -> TYPE_DEFAULT
            else -> TYPE_IMAGE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Example: with currentPreview 3, position 5 binds items[3] with its overlay shown, and
        // position 4 binds items[2] without it.
        when (position) {
            // The gallery tile is always bound unselected.
            0 -> (holder as GalleryViewHolder).bind(false)
            // The default tile is highlighted only when currentPreview equals DEFAULT_SELECTED,
            // never for an items index.
            1 -> (holder as DefaultViewHolder).bind(currentPreview == SetChatBackgroundActivity.DEFAULT_SELECTED)
            else -> {
                (holder as ChatBackgrounViewHolder).bind(
                        position - 2 == currentPreview,
                        bgThumbUrl(items[position - 2])
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than image or gallery falls to the else branch and becomes the default
        // tile.
        return when {
            viewType == TYPE_IMAGE -> ChatBackgrounViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_chat_background, parent, false), listener
            )
            viewType == TYPE_GALLERY -> GalleryViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_chat_background, parent, false), listener
            )
            else -> DefaultViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_holder_chat_background, parent, false), listener
            )
        }
    }

    /**
     * Two more than items for the gallery and default tiles, so an empty items list still shows
     * both.
     */
    override fun getItemCount() = items.size + 2

    class ChatBackgrounViewHolder(view: View?, listener: ChatBackgroundItemsListener) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = itemView.findViewById(R.id.view_holder_chat_bg_image)
        private val selection: View = itemView.findViewById(R.id.view_holder_chat_bg_selection)
        val listener = listener

        /**
         * Sets the overlay both ways because recycled holders keep the visibility left by their
         * last bind.
         */
        fun bind(selected: Boolean, thumbUrl: String) {
            Picasso.with(image.context).load(thumbUrl).into(image)
            selection.visibility = if (selected) View.VISIBLE else View.GONE
        }

        /**
         * adapterPosition is read at click time, so it reflects the holder's current place; a tap
         * at position 4 reports index 2.
         */
        init {
            itemView.setOnClickListener { view ->
                listener.onImageClick(adapterPosition - 2)
            }
        }
    }

    class GalleryViewHolder(view: View?, listener: ChatBackgroundItemsListener) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = itemView.findViewById(R.id.view_holder_chat_bg_image)
        private val selection: View = itemView.findViewById(R.id.view_holder_chat_bg_selection)
        val listener = listener

        /**
         * The shown adapter only ever passes false here.
         */
        fun bind(selected: Boolean) {
            image.setImageResource(R.drawable.gallery)
            selection.visibility = if (selected) View.VISIBLE else View.GONE
        }

        init {
            itemView.setOnClickListener { view ->
                listener.onGalleryClick()
            }
        }
    }

    class DefaultViewHolder(view: View?, listener: ChatBackgroundItemsListener) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = itemView.findViewById(R.id.view_holder_chat_bg_image)
        private val selection: View = itemView.findViewById(R.id.view_holder_chat_bg_selection)
        val listener: ChatBackgroundItemsListener

        /**
         * Receives true only while currentPreview equals DEFAULT_SELECTED.
         */
        fun bind(selected: Boolean) {
            image.setImageResource(R.drawable.chat_background)
            selection.visibility = if (selected) View.VISIBLE else View.GONE
        }

        init {
            this.listener = listener

            itemView.setOnClickListener { view ->
                listener.onDefaultClick()
            }
        }
    }

    /**
     * onImageClick receives an index into items, not an adapter position.
     */
    interface ChatBackgroundItemsListener {
        fun onImageClick(index: Int)
        fun onDefaultClick()
        fun onGalleryClick()
    }
}

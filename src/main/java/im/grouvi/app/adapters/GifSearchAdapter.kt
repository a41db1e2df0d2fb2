package im.grouvi.app.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import im.grouvi.app.adapters.holders.GifItemViewHolder
import im.grouvi.app.entity.GiphyImage

/**
 * Row of GIF previews. Taps come back from the holder as positions and are passed on as the image
 * at that position, or null when the position is no longer valid.
 */
class GifSearchAdapter(private val listener: Listener) : RecyclerView.Adapter<GifItemViewHolder>(),
    GifItemViewHolder.Listener {

    interface Listener {
        fun onGifClick(giphyImage: GiphyImage?)
    }

    private val items = mutableListOf<GiphyImage>()

    /**
     * Shows the given list in place of the items shown before.
     */
    fun addItems(gifs: List<GiphyImage>) {
        items.clear()
        items.addAll(gifs)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(GifItemViewHolder.getLayoutResourceId(), parent, false)
        return GifItemViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: GifItemViewHolder, position: Int) {
        holder.bindView(items[position])
    }

    override fun onGifClick(gifPosition: Int) {
        listener.onGifClick(items.getOrNull(gifPosition))
    }
}

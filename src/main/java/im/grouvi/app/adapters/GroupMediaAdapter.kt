/*
 * Builds each grid cell in code: a square image with a play icon laid over it. Binding and clicks
 * both read their attachment from the shared cursor. Each one moves the cursor to the row's
 * position and parses that row, so the cursor must stay open and keep its row order while the list
 * is shown. A click goes to the listener's showVideo or showImage, according to the attachment's
 * isVideo flag.
 */
package im.grouvi.app.adapters

import android.database.Cursor
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import im.grouvi.app.R
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.helpers.LayoutHelper

import java.io.File

/**
 * Square thumbnails of a channel's media attachments, one per cursor row. Videos carry a play
 * mark. A null cursor shows nothing.
 */
class GroupMediaAdapter(
    private val cursor: Cursor?,
    private val listener: Listener
) : RecyclerView.Adapter<GroupMediaAdapter.MediaItemViewHolder>() {

    interface Listener {
        fun showImage(attachment: MediaAttachment)
        fun showVideo(attachment: MediaAttachment)
    }

    override fun getItemCount(): Int = cursor?.count ?: 0

    /**
     * Null when there is no cursor or when moveToPosition fails for an out-of-range position, such
     * as the -1 that adapterPosition gives for a holder no longer in the layout.
     */
    private fun getAttachment(position: Int): MediaAttachment? {
        val cursor = cursor ?: return null
        return if (cursor.moveToPosition(position)) MediaAttachment.parseMediaAttachment(cursor) else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder {
        val context = parent.context
        val cell = FrameLayout(context)
        // The width fills the cell and the height wraps, so an aspect ratio of 1 makes the image
        // as tall as the column is wide.
        cell.addView(SimpleDraweeView(context).apply { aspectRatio = 1f },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Added second, so it is drawn over the image and sits at its centre.
        cell.addView(ImageView(context).apply { setImageResource(R.drawable.ic_play_arrow_white_24dp) },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return MediaItemViewHolder(cell)
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
        getAttachment(position)?.let { holder.bind(it) }
    }

    inner class MediaItemViewHolder(view: FrameLayout) : RecyclerView.ViewHolder(view) {
        /**
         * The child indexes follow the order of the views added in onCreateViewHolder: the image
         * at 0, the play icon at 1.
         */
        private val imageView = view.getChildAt(0) as SimpleDraweeView
        private val playView = view.getChildAt(1)

        init {
            view.setOnClickListener {
                // The attachment is read again at click time, from the row the holder shows now.
                getAttachment(adapterPosition)?.let {
                    if (it.isVideo) listener.showVideo(it) else listener.showImage(it)
                }
            }
        }

        /**
         * A file already on the device is shown in place of the server thumbnail.
         */
        fun bind(attachment: MediaAttachment) {
            playView.visibility = if (attachment.isVideo) View.VISIBLE else View.GONE
            // A video looks for its local thumbnail file, and an image looks for its local media
            // file.
            val localFile = File(if (attachment.isVideo) attachment.videoThumbPath else attachment.smartMediaPath)
            val uri = if (localFile.exists()) Uri.fromFile(localFile) else Uri.parse(attachment.thumbUrl ?: "")
            // Fresco decodes the picture down to about 120 dp square instead of full size, which
            // keeps memory low for small cells.
            val size = LayoutHelper.dp(120f)
            val request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(ResizeOptions(size, size))
                .build()
            // Passing the recycled view's old controller lets Fresco reuse it instead of starting
            // from scratch.
            imageView.controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.controller)
                .build()
        }
    }
}

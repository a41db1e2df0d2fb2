/*
 * Shows one media item in a drawee view. newInstance stores the item as JSON in the arguments,
 * onCreate parses it back, and loadImageToDrawee binds its URLs, sending taps to the hosting
 * MediaViewActivity.
 */
package im.grouvi.app.ui.fragments

import android.os.Bundle
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.ui.activities.MediaViewActivity

class MediaViewFragment : BaseMediaViewFragment() {

    private var mediaItem: IMediaItem? = null


    companion object {
        const val keyGalleryItem = "gallery_item"

        fun newInstance(mediaItem: IMediaItem): MediaViewFragment {
            val f = MediaViewFragment()
            val args = Bundle()
            // The item is written as IMediaItem so that onCreate can read the JSON back as that
            // same type.
            args.putString(keyGalleryItem, mediaItem.toJsonString(IMediaItem::class.java))
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the argument is missing or the JSON is malformed, mediaItem stays null, so
        // loadImageToDrawee binds nothing.
        mediaItem = try {
            arguments?.getString(keyGalleryItem)?.let {
                GsonFactory.gson.fromJson(it, object : TypeToken<IMediaItem>() {}.type)
            }
        } catch (e: JsonParseException) {
            e.printStackTrace()
            null
        }
    }

    override fun onDestroy() {
        draweeView.unbind()
        super.onDestroy()
    }

    /**
     * The safe cast makes taps do nothing when the fragment is detached or hosted by another
     * activity.
     */
    override fun onImageClick() {
        (activity as? MediaViewActivity)?.onSingleTapConfirmed()
    }

    override fun loadImageToDrawee() {
        mediaItem?.let { item ->
            draweeView.bindMedia(
                item.mediaUrl, item.thumbUrl, item.isImage, { onImageClick() },
                placeHolder = R.color.gallery_placeholder_color
            )
        }

    }
}

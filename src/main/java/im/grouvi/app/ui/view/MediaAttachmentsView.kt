/*
 * Shows a row of small thumbnails for media attachments. Each thumbnail is loaded with Fresco from
 * a local file and is removed when tapped. Thumbnails go in before the wrapper's last child, and
 * removeViews keeps that child in place. A tap reports the thumbnail's index to
 * onRemoveAttachmentCallback, removes its view and deletes the attachment's media files. show
 * fills the row only when the view is hidden, so a new list needs hide first, while addAttachment
 * can add to a row that is already visible.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import im.grouvi.app.R
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.extensions.SquareDraweeView

import java.io.File

class MediaAttachmentsView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
	private val componentsWrapper: ViewGroup

	var onRemoveAttachmentCallback: (Int) -> Unit = {}

	init {
		inflate(context, R.layout.view_chat_media_attachments, this)
		componentsWrapper = findViewById(R.id.media_components_wrapper)
	}

	fun show(attachments: List<MediaAttachment>) {
		// A second show while visible adds nothing, which keeps thumbnails from being duplicated.
		if (visibility == View.VISIBLE) return
		attachments.forEach(this::addAttachment)
		this.visibility = View.VISIBLE
	}

	fun hide() {
		removeViews()
		this.visibility = View.GONE
	}

	fun addAttachment(attachment: MediaAttachment) {
		val partialRowLayout = LayoutInflater.from(context).inflate(R.layout.partial_input_media_component, componentsWrapper, false) as FrameLayout
		val drawee = partialRowLayout.getChildAt(0) as SquareDraweeView
		val px = LayoutHelper.dp(50f)

		// Uses originalMediaPath when it is non-empty, else mediaPath. If that is null too, the !!
		// below throws a NullPointerException.
		val fileUrl = if (TextUtils.isEmpty(attachment.originalMediaPath)) attachment.mediaPath else attachment.originalMediaPath
		val imageRequest = with(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(fileUrl!!)))) {
			// Decodes at the 50 dp thumbnail size instead of full resolution, and rotates the
			// image according to its metadata.
			setResizeOptions(ResizeOptions(px, px))
			setRotationOptions(RotationOptions.autoRotate())
			build()
		}

		with (drawee) {
			// Passing the old controller lets Fresco reuse it rather than build a new one.
			controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(drawee.controller).build()
		}

		with (partialRowLayout) {
			setOnClickListener {
				// The index is read before removal. With three thumbnails, tapping the second
				// reports 1, because only thumbnails come before the trailing child.
				onRemoveAttachmentCallback.invoke(componentsWrapper.indexOfChild(it))
				componentsWrapper.removeView(it)
				MediaHelper.deleteMediaFiles(attachment)
			}
		}

		// The last child of the wrapper always stays after the attachments
		componentsWrapper.addView(partialRowLayout, componentsWrapper.childCount - 1)
		this.visibility = View.VISIBLE
	}

	fun removeViews() {
		// Removes childCount - 1 views from index 0, which leaves only the last child. For
		// example, three thumbnails plus that child means 3 views are removed.
		componentsWrapper.removeViews(0, componentsWrapper.childCount - 1)
	}
}

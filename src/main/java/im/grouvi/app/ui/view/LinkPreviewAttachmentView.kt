/*
 * Fills a small preview row for an attachment with a title, a subtitle and an optional image, each
 * picked by the attachment's concrete type. show runs the three type dispatches, sets the texts,
 * then makes the wrapper and the view visible. The image view is shown only when the chosen URL is
 * non-empty. hide only sets GONE and leaves the content, which the next show overwrites.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.GifPreviewAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.ServiceAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment

class LinkPreviewAttachmentView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
	private val linkPreviewTitleTextView: TextView
	private val linkPreviewSubTitleTextView: TextView
	private val linkPreviewDraweeView: SimpleDraweeView
	private val attachmentWrapper: View

	init {
		inflate(context, R.layout.view_chat_link_preview, this)
		attachmentWrapper = findViewById(R.id.wildcard_wrapper)
		linkPreviewTitleTextView = findViewById(R.id.wildcard_site_name_text_view)
		linkPreviewSubTitleTextView = findViewById(R.id.wildcard_title_text_view)
		linkPreviewDraweeView = findViewById(R.id.wildcard_drawee_view)
	}

	/**
	 * The old texts and image stay set until the next show replaces them.
	 */
	fun hide() {
		this.visibility = View.GONE
	}

	fun show(attachment: Attachment) {
		// For example, a VideoPreviewAttachment gets the fixed video string as its title, an empty
		// subtitle and no image.
		linkPreviewTitleTextView.text = getLinkPreviewTitle(attachment)
		linkPreviewSubTitleTextView.text = getLinkPreviewSubtitle(attachment)

		val previewImageUrl = getLinkPreviewImageUrl(attachment)
		// TextUtils.isEmpty is true for both null and an empty string, so GIF and video previews,
		// whose URL is null, hide the image view.
		if (!TextUtils.isEmpty(previewImageUrl)) {
			linkPreviewDraweeView.visibility = View.VISIBLE
			with (linkPreviewDraweeView) {
				setImageURI(Uri.parse(previewImageUrl))
			}
		} else {
			linkPreviewDraweeView.visibility = View.GONE
		}

		attachmentWrapper.visibility = View.VISIBLE
		visibility = View.VISIBLE
	}

	/**
	 * Branches are checked in order, so an attachment matching more than one type gets the first
	 * matching branch. Unknown types get an empty title.
	 */
	private fun getLinkPreviewTitle(linkPreview: Attachment): String? {
		return when (linkPreview) {
			is ServiceAttachment -> linkPreview.title
			is GifPreviewAttachment -> App.s(R.string.message_preview_gif_image)
			is VideoPreviewAttachment -> App.s(R.string.message_preview_video)
			is ImagePreviewAttachment -> App.s(R.string.message_preview_image)
			is LinkPreviewAttachment -> linkPreview.siteName
			else -> ""
		}
	}

	/**
	 * GIF and video previews fall through to else and get an empty subtitle.
	 */
	private fun getLinkPreviewSubtitle(linkPreview: Attachment): String? {
		return when (linkPreview) {
			is ServiceAttachment -> linkPreview.subtitle
			is ImagePreviewAttachment -> linkPreview.url
			is LinkPreviewAttachment -> linkPreview.title
			else -> ""
		}
	}

	/**
	 * An ImagePreviewAttachment shows its thumbUrl here while its subtitle shows the full url.
	 */
	private fun getLinkPreviewImageUrl(linkPreview: Attachment): String? {
		return when (linkPreview) {
			is ServiceAttachment -> linkPreview.imageUrl
			is ImagePreviewAttachment -> linkPreview.thumbUrl
			is LinkPreviewAttachment -> linkPreview.imageUrl
			else -> null
		}
	}
}

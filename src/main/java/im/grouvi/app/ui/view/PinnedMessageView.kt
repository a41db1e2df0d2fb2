/*
 * Displays the chat's pinned message as a bar with its preview text and an optional media
 * thumbnail. The bar starts hidden; bind shows it for a message and hides it for null. Taps on the
 * message area and on the dismiss icon go to onMessageClickCallback and onDismissClickCallback,
 * which do nothing by default. Dismissing does not hide the view itself, so the owner must call
 * bind with null.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.R
import im.grouvi.app.entity.ContentMessage

class PinnedMessageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var pinnedMessageBodyView: TextView
    private var pinnedImage: SimpleDraweeView
    private var pinnedMessageWrapper: View
    private var pinnedDismiss: ImageView

    var onMessageClickCallback: () -> Unit = {}
    var onDismissClickCallback: () -> Unit = {}

    init {
        inflate(context, R.layout.view_chat_pinned_message, this)
        pinnedMessageBodyView = findViewById(R.id.pinned_body)
        pinnedImage = findViewById(R.id.pinned_image)
        pinnedMessageWrapper = findViewById(R.id.pinned_message_wrapper)
        pinnedDismiss = findViewById(R.id.pinned_dismiss)
        pinnedMessageWrapper.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onMessageClickCallback.invoke()
            }
        })
        pinnedDismiss.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onDismissClickCallback.invoke()
            }
        })
        // The bar stays hidden until bind receives a non-null message, so nothing shows before the
        // first bind.
        visibility = View.GONE
    }

    fun bind(message: ContentMessage?) {
        if (message == null) visibility = View.GONE
        else {
            visibility = View.VISIBLE
            pinnedMessageBodyView.text = message.previewText
            val mediaPreviewUrl = message.mediaPreviewUrl
            // The thumbnail is hidden when there is no preview URL, so a previous pinned message's
            // image does not linger.
            if (mediaPreviewUrl != null) {
                pinnedImage.visibility = View.VISIBLE
                pinnedImage.setImageURI(Uri.parse(mediaPreviewUrl))
            } else pinnedImage.visibility = View.GONE
        }
    }
}

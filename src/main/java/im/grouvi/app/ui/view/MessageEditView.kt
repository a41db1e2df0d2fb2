/*
 * Shows a bar above the chat input for the message being edited. show sets a title tinted with the
 * sender's colour and the message's bubble text, adds a thumbnail of the first attachment when the
 * message has media, then makes the bar visible. The cancel button runs onCancelEditCallback and
 * then hides the bar, so the owner is told before the view disappears.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.R
import im.grouvi.app.entity.ChatItem
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ContentMessageCache

class MessageEditView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val editTitleTextView: TextView
    private val editTextView: TextView
    private val editDraweeView: SimpleDraweeView

    var onCancelEditCallback: () -> Unit = {}

    init {
        inflate(context, R.layout.view_chat_message_edit, this)
        editTitleTextView = findViewById(R.id.edit_title_text_view)
        editTextView = findViewById(R.id.edit_text_view)
        editDraweeView = findViewById(R.id.edit_drawee_view)
        findViewById<View>(R.id.edit_cancel_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onCancelEditCallback.invoke()
                hide()
            }
        })
    }

    fun show(message: ContentMessage) {
        editTitleTextView.setText(R.string.chat_edit_message_title)
        editTitleTextView.setTextColor(message.usernameColor)

        val item = ChatItem(message)

        // The text comes from a ChatItem built around the message; the cast assumes its cache is a
        // ContentMessageCache, and a cache of any other type makes the cast throw.
        editTextView.text = (item.cache as ContentMessageCache).getBubbleSpannable()
        if (!message.mediaAttachments().isEmpty()) {
            editDraweeView.visibility = View.VISIBLE
            // Only the first attachment is previewed, even when the message has several.
            val mediaAttachment = message.mediaAttachments()[0]
            editDraweeView.setImageURI(Uri.parse(mediaAttachment.thumbUrl))
        } else {
            editDraweeView.visibility = View.GONE
        }
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}

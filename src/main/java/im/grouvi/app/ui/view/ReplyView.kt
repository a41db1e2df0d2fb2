/*
 * Shows the message being replied to above the chat input: a reply icon, the author's name in
 * their colour, the preview text with emoji rendered, and a thumbnail when the message has media.
 * show refreshes each of these parts on every call, so one instance can be reused across replies.
 * The cancel button runs onCancelReplyCallback first and then hides the bar.
 */
package im.grouvi.app.ui.view

import android.content.Context
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.R
import im.grouvi.app.Theme
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.ui.emoji.EmojiManager

class ReplyView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val replyUsernameTextView: TextView
    private val replyTextView: TextView
    private val replyDraweeView: SimpleDraweeView
    private val replyIcon: ImageView

    /**
     * Set by the owner to clear its reply state; it runs before hide when cancel is tapped.
     */
    var onCancelReplyCallback: () -> Unit = {}

    init {
        inflate(context, R.layout.view_chat_reply, this)
        replyUsernameTextView = findViewById(R.id.reply_username_text_view)
        replyTextView = findViewById(R.id.reply_text_view)
        replyDraweeView = findViewById(R.id.reply_drawee_view)
        replyIcon = findViewById(R.id.reply_icon)
        findViewById<View>(R.id.reply_cancel_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onCancelReplyCallback.invoke()
                hide()
            }
        })
    }

    fun show(reply: ContentMessage) {
        replyIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_reply))
        replyUsernameTextView.text = reply.username
        replyUsernameTextView.setTextColor(reply.usernameColor)
        val previewText = reply.previewText
        if (previewText != null) {
            // The preview is copied into a SpannableString so emoji spans can be attached,
            // measured with Theme.textPaint. A null preview clears the current text.
            val string = SpannableString(previewText)
            EmojiManager.replaceEmoji(string, Theme.textPaint)
            replyTextView.text = string
        } else {
            replyTextView.text = null
        }

        // When the replied message has no media preview, the thumbnail is collapsed with GONE so
        // the text takes its space.
        val mediaPreviewUrl = reply.mediaPreviewUrl
        if (mediaPreviewUrl != null) {
            replyDraweeView.visibility = View.VISIBLE
            replyDraweeView.setImageURI(Uri.parse(mediaPreviewUrl))
        } else {
            replyDraweeView.visibility = View.GONE
        }
        // The bar becomes visible only after all of its parts are filled.
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}

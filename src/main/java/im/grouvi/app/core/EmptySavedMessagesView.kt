/*
 * A scrollable placeholder inflated from view_empty_saved_messages. bind shows it only for a
 * personal channel with zero messages and hides it otherwise, so its visibility follows the latest
 * bind call.
 */
package im.grouvi.app.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import im.grouvi.app.R
import im.grouvi.app.entity.GroupChannel

class EmptySavedMessagesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScrollView(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.view_empty_saved_messages, this)
    }

    fun bind(channel: GroupChannel, messagesCount: Int) {
        visibility = if (channel.isPersonal && messagesCount == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}

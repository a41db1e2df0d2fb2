/*
 * A scrollable placeholder inflated from view_empty_comments_group. bind shows it only for a
 * comments-group channel with zero messages and hides it otherwise, so it must be bound again
 * whenever the message count changes.
 */
package im.grouvi.app.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import im.grouvi.app.R
import im.grouvi.app.entity.GroupChannel

class EmptyCommentsGroupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScrollView(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_empty_comments_group, this)
    }

    fun bind(channel: GroupChannel, messagesCount: Int) {
        visibility = if (channel.isCommentsGroup && messagesCount == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}

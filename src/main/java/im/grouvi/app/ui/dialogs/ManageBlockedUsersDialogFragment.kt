/*
 * Shows a list of actions for blocking one chat member for a day, for a week or forever, plus an
 * optional unblock action. Each action passes the member id to the host activity's Listener.
 * newInstance packs the member id and the unblock flag into the fragment arguments, and onCreate
 * reads them back into fields that addItems then uses. The host activity must implement Listener,
 * or onCreate throws.
 */
package im.grouvi.app.ui.dialogs

import android.os.Bundle
import android.view.View

import im.grouvi.app.R

class ManageBlockedUsersDialogFragment : AbstractDialogFragment() {

    interface Listener {
        fun onBlock(memberId: Long, banPeriod: Int)

        fun onUnblock(memberId: Long)
    }

    /**
     * Stays 0 when the fragment has no arguments, because onCreate only overwrites it from a
     * present Bundle.
     */
    private var memberId: Long = 0
    private var showUnblock: Boolean = false

    /**
     * Taken from the host activity in onCreate; a failed cast is rethrown so that a host without
     * Listener fails at creation, not on the first click.
     */
    private lateinit var listener: Listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            memberId = it.getLong(memberIdKey)

            showUnblock = it.getBoolean(unblockButtonVisibilityKey)
        }

        try {
            listener = activity as Listener
        } catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement Listener interface")
        }
    }

    override fun addItems() {
        // The ban periods 1 and 7 go with the day and week labels; the forever entry below uses 0.
        addItem(R.drawable.ic_1block_24dp, R.string.group_chat_reported_messages_for_a_day, View.OnClickListener {
            listener.onBlock(memberId, 1)
        })

        addItem(R.drawable.ic_2block_24dp, R.string.group_chat_reported_messages_for_week, View.OnClickListener {
            listener.onBlock(memberId, 7)
        })

        // A ban period of 0 blocks the member forever
        addItem(R.drawable.ic_3block_24dp, R.string.group_chat_reported_messages_forever, View.OnClickListener {
            listener.onBlock(memberId, 0)
        })

        // Set from the flag given to newInstance, so the caller decides whether the member can be
        // unblocked from here.
        if (showUnblock) {
            addItem(R.drawable.ic_cancel_white_outline_24dp, R.string.message_reported_ban_controls_unblock, View.OnClickListener {
                listener.onUnblock(memberId)
            })
        }
    }

    companion object {

        private const val memberIdKey = "memberId"
        private const val unblockButtonVisibilityKey = "unblock_button_visibility"

        fun newInstance(memberId: Long, showUnblock: Boolean): ManageBlockedUsersDialogFragment {

            val args = Bundle().apply {
                putLong(memberIdKey, memberId)
                putBoolean(unblockButtonVisibilityKey, showUnblock)
            }

            return ManageBlockedUsersDialogFragment().apply { arguments = args }
        }
    }
}

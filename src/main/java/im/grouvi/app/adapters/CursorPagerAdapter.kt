package im.grouvi.app.adapters

import android.database.Cursor
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.ui.fragments.MediaViewFragment

/**
 * Pages over the rows of a channel media cursor, each row joining one attachment with its message.
 * A null cursor gives no pages.
 */
class CursorPagerAdapter(fm: FragmentManager, private val cursor: Cursor?) : MediaPagerAdapter(fm) {

    override fun getCount(): Int = cursor?.count ?: 0

    override fun getItem(position: Int): Fragment = MediaViewFragment.newInstance(getMediaItem(position)!!)

    override fun getMessage(position: Int): ContentMessage? =
        moveTo(position)?.let { Message.map(it) as? ContentMessage }

    override fun getMediaItem(position: Int): MediaAttachment? =
        moveTo(position)?.let { MediaAttachment.parseMediaAttachment(it) }

    private fun moveTo(position: Int): Cursor? = cursor?.takeIf { it.moveToPosition(position) }
}

/*
 * Abstract state-saving fragment pager base that also lets callers ask which message and media
 * item belong to a page position; either answer may be null.
 */
package im.grouvi.app.adapters

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.attachment.IMediaItem

abstract class MediaPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    abstract fun getMessage(position: Int): ContentMessage?

    abstract fun getMediaItem(position: Int): IMediaItem?
}

/*
 * Base class for gallery fragments that show media entries and let the user tick them for sending.
 * subscribeMediaLoader listens on the main thread to MediaLoader's shared subject and hands each
 * Gallery to the subclass's loadData. The checkbox listener enforces the selection limit and reads
 * the current entry's video metadata or image bounds into the MediaEntry. It then reports the
 * change to the host activity's OnAction. onActivityCreated sets the limit and the host before any
 * checkbox event can use them, and onDestroy unsubscribes and drops the references.
 */
package im.grouvi.app.ui.fragments

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.widget.CompoundButton
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.gallery.MediaLoader
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

abstract class GalleryContentFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    private var mSubscriptionMediaLoader: Subscription? = null
    protected var mOnAction: MediaFragment.OnAction? = null
    /**
     * This stays 0 until onActivityCreated. At 0, any new tick would be rejected, because the
     * selected count is always at least 0.
     */
    private var mMaxSelectableItems = 0
    protected var mMediaEntry: MediaEntry? = null
    protected var mVideoDuration: Long = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This falls back to Constants.MEDIA_UPLOAD_LIMIT when the extra or the activity is
        // missing.
        mMaxSelectableItems = activity?.intent?.getIntExtra("max_selectable_items", Constants.MEDIA_UPLOAD_LIMIT) ?: Constants.MEDIA_UPLOAD_LIMIT
        // The host activity must implement MediaFragment.OnAction, or this cast throws
        // ClassCastException.
        mOnAction = activity as MediaFragment.OnAction
    }

    fun subscribeMediaLoader() {
        // Dropping the earlier subscription keeps repeated calls from delivering each Gallery
        // twice.
        mSubscriptionMediaLoader?.unsubscribe()
        mSubscriptionMediaLoader = MediaLoader.subject.observeOn(AndroidSchedulers.mainThread()).subscribe { gallery -> loadData(gallery) }
        // The subscription is made before reload, so this fragment is already listening when the
        // reload emits.
        if (!MediaLoader.isInit) {
            MediaLoader.reload()
        }
    }

    protected abstract fun loadData(gallery: Gallery)

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Without a current entry, the box cannot stay ticked.
        if (mMediaEntry == null) {
            buttonView.isChecked = false
            return
        }
        // The limit applies only when adding an entry that is not selected yet. For example, with
        // a limit of 10 and 10 selected, an eleventh tick is reverted and an alert is shown.
        if (isChecked && !mOnAction!!.isSelectedEntry(mMediaEntry!!)) {
            if (mOnAction!!.countSelectedItems() >= mMaxSelectableItems) {
                buttonView.isChecked = false
                AlertDialogFragment.newAlertMessage(getString(R.string.you_may_send_up_at_once, Constants.MEDIA_UPLOAD_LIMIT)).show((context as? AppCompatActivity)?.supportFragmentManager, "alert_message")
                return
            }
        }
        // Video metadata is read on both tick and untick. A missing value makes toLong or parseInt
        // throw, which reverts the box.
        if (mMediaEntry!!.isVideo) {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                mediaMetadataRetriever.setDataSource(mMediaEntry!!.path)
                mMediaEntry!!.duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
                mMediaEntry!!.width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                mMediaEntry!!.height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            } catch (e: Exception) {
                AlertDialogFragment.newAlertMessage(R.string.can_not_read_file).show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
                buttonView.isChecked = false
                return
            } finally {
                // The finally block releases the retriever even on the early return from the
                // catch.
                mediaMetadataRetriever.release()
            }
        } else {
            val options = BitmapFactory.Options()
            // Only the size is decoded, with no pixel allocation. outWidth and outHeight stay -1
            // when the file can't be decoded.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(mMediaEntry!!.path, options)
            // An unreadable image blocks only a tick, while an untick still goes on to the report
            // below.
            if (isChecked && (options.outWidth == -1 || options.outHeight == -1)) {
                AlertDialogFragment.newAlertMessage(R.string.can_not_read_file).show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
                buttonView.isChecked = false
                return
            }
            mMediaEntry!!.width = options.outWidth
            mMediaEntry!!.height = options.outHeight
        }
        // The host receives the entry with its freshly read size and the new checked state.
        mOnAction!!.onChangeSelectedItems(mMediaEntry!!, isChecked)
    }

    override fun onDestroy() {
        // Unsubscribing stops MediaLoader from calling loadData on a destroyed fragment.
        if (mSubscriptionMediaLoader != null) {
            mSubscriptionMediaLoader!!.unsubscribe()
            mSubscriptionMediaLoader = null
        }
        mMediaEntry = null
        mOnAction = null
        super.onDestroy()
    }
}

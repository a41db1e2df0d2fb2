/*
 * Shows a grid of gallery albums or media items for a picker screen and passes selection events to
 * the hosting activity. When the activity is created, it reads the selection limit and select mode
 * from the activity intent and the media type and album id from the fragment arguments. It then
 * subscribes to MediaLoader.subject, and each Gallery that arrives rebuilds the adapter and the
 * grid layout. Clicks either open another picker or preview activity, carrying the current intent
 * extras along, or in single-select mode return the chosen entry and finish the activity.
 * onDestroy cancels the subscription and releases the adapter.
 */
package im.grouvi.app.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.adapters.MediaAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.AlbumEntry
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.gallery.MediaLoader
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.ui.activities.GalleryItemActivity
import im.grouvi.app.ui.activities.PhotoPickerActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class MediaFragment : Fragment() {
    private var mMediaWidget: RecyclerView? = null
    var mediaAdapter: MediaAdapter? = null
        private set
    var mMediaAlbumId: Int = -1
    var mSelectModeMultiple: Boolean = false
    internal var mOnAction: OnAction? = null

    private var mSubscriptionMediaLoader: Subscription? = null
    private var mMaxSelectableItems: Int = 0
    private var mMediaType = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view!! call relies on onActivityCreated running after onCreateView has returned the
        // inflated layout.
        mMediaWidget = view!!.findViewById(R.id.media) as RecyclerView
        (mMediaWidget as RecyclerView).itemAnimator = null

        // This is null when the host activity does not implement OnAction, and initAdapter's
        // mOnAction!! calls would then throw.
        mOnAction = activity as? OnAction

        // Both extras fall back to their defaults when the extra is absent or the fragment has no
        // activity.
        mMaxSelectableItems = activity?.intent?.getIntExtra("max_selectable_items", Constants.MEDIA_UPLOAD_LIMIT) ?: Constants.MEDIA_UPLOAD_LIMIT
        mSelectModeMultiple = activity?.intent?.getBooleanExtra("select_mode_multiples", false) ?: false

        mMediaWidget!!.setHasFixedSize(true)
        mMediaWidget!!.addItemDecoration(ItemDecoration())

        if (arguments != null) {
            mMediaType = arguments?.getInt(MEDIA_TYPE) ?: 0
            // Stays -1 when no folder id was passed, and that value is what gets handed to the
            // adapter and the preview intent.
            mMediaAlbumId = arguments?.getInt(MEDIA_FOLDER_ID, -1) ?: -1
        }

        // Called last so that the type, album id, limit and select mode are already set when a
        // Gallery arrives.
        loadGallery()
    }

    override fun onDestroy() {
        // Unsubscribing first stops any later Gallery emission from calling initAdapter after
        // mMediaWidget has been set to null.
        if (mSubscriptionMediaLoader != null) {
            mSubscriptionMediaLoader!!.unsubscribe()
            mSubscriptionMediaLoader = null
        }

        if (mediaAdapter != null) {
            mediaAdapter!!.onDestroy()
        }

        mediaAdapter = null
        mMediaWidget = null

        super.onDestroy()
    }

    fun loadGallery() {
        // Drops any previous subscription so that calling loadGallery again does not build the
        // adapter twice per emission.
        mSubscriptionMediaLoader?.unsubscribe()
        // Results are delivered on the main thread because initAdapter changes the RecyclerView.
        mSubscriptionMediaLoader = MediaLoader.subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Gallery> {
                    override fun call(gallery: Gallery) {
                        initAdapter(gallery)
                    }
                })

        // A reload is requested only when the loader is not yet initialised; otherwise the adapter
        // is built only from whatever the subject emits to this subscriber.
        if (!MediaLoader.isInit) {
            MediaLoader.reload()
        }
    }

    fun initAdapter(gallery: Gallery) {
        mediaAdapter = MediaAdapter(gallery, mMediaType, mSelectModeMultiple)
        mediaAdapter!!.setMaxSelectableItems(mMaxSelectableItems)
        if (mOnAction!!.getSelectedEntriesList() != null) {
            mediaAdapter!!.setPhotoSelectedEntries(mOnAction!!.getSelectedEntriesList())
        }
        mediaAdapter!!.setAlbumId(mMediaAlbumId)
        // Group type 0 gives thumb size 2 and a 2-column grid; any other type gives thumb size 1
        // and 3 columns. ItemDecoration chooses its margins from that span count.
        mediaAdapter!!.setThumbSize(if (mediaAdapter!!.getGroupType() == 0) 2 else 1)
        mMediaWidget!!.layoutManager = GridLayoutManager(activity, if (mediaAdapter!!.getGroupType() != 0) 3 else 2)
        mediaAdapter!!.setOnAction(object : MediaAdapter.OnAction {

            override fun onClickHeader() {

            }

            override fun onClickAlbum(albumEntry: AlbumEntry) {
                // This runs before the host intent's extras are copied into the new intent.
                mOnAction!!.updateSelectedEntriesIntent()

                // open album
                val i = Intent(activity, PhotoPickerActivity::class.java)
                // The host's extras, such as max_selectable_items and select_mode_multiples, are
                // carried into the nested picker, then MEDIA_TYPE and MEDIA_FOLDER_ID are
                // overwritten with the album's kind and position.
                activity?.intent?.extras?.let { i.putExtras(it) }
                if (albumEntry.isVideo) {
                    i.putExtra(MEDIA_TYPE, MediaAdapter.TYPE_EXACT_ALBUM_VIDEO)
                    i.putExtra(MEDIA_FOLDER_ID, gallery.findVideoAlbumPosition(albumEntry))
                } else {
                    i.putExtra(MEDIA_TYPE, MediaAdapter.TYPE_EXACT_ALBUM_PHOTO)
                    i.putExtra(MEDIA_FOLDER_ID, gallery.findPhotoAlbumPosition(albumEntry))
                }
                startActivityForResult(i, 10)
            }

            override fun onMaxSelectedItems() {
                AlertDialogFragment.newAlertMessage(getString(R.string.you_may_send_up_at_once, Constants.MEDIA_UPLOAD_LIMIT)).show((context as? AppCompatActivity)?.supportFragmentManager, "alert_message")
            }

            override fun onClickPhoto(view: View?, mediaEntry: MediaEntry) {
                mOnAction!!.updateSelectedEntriesIntent()

                if (mSelectModeMultiple) {
                    // open preview
                    val i = Intent(activity, GalleryItemActivity::class.java)
                    activity?.intent?.extras?.let { i.putExtras(it) }
                    i.putExtra("image_id", mediaEntry.mediaId)
                    i.putExtra("album_id", mMediaAlbumId)
                    i.putExtra("is_video", mediaEntry.isVideo)
                    startActivityForResult(i, 10)
                } else {
                    // In single-select mode the result is a one-element list serialised as JSON
                    // under "selected_images", returned with RESULT_OK.
                    val items = ArrayList<MediaEntry>()
                    items.add(mediaEntry)

                    val intent = Intent()
                    intent.putExtra("selected_images", items.toJsonString())
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                }
            }

            override fun onChangeSelectedItems(entry: MediaEntry, isChecked: Boolean) {
                mOnAction!!.onChangeSelectedItems(entry, isChecked)
            }

            override fun onMaxDurationSelectedVideoItem(mediaEntry: MediaEntry) {
                // When the fragment is detached the builder is null and no dialog appears.
                // Pressing OK goes through onClickPhoto as an ordinary click. The minutes use
                // integer division: 150000 ms / 1000 / 60 gives 2.
                val builder = if (activity != null) AlertDialog.Builder(activity!!) else null
                builder?.setTitle(getString(R.string.trim_video))
                builder?.setPositiveButton(R.string.alert_ok) { dialogInterface, i -> onClickPhoto(null, mediaEntry) }
                builder?.setMessage(getString(R.string.chat_attachment_videos_longer_than_x_minutes, Constants.MAX_VIDEO_DURATION / 1000 / 60))
                builder?.show()
            }

            override fun onException(e: Exception) {
                AlertDialogFragment.newAlertMessage(R.string.can_not_read_file).show((context as? AppCompatActivity)?.supportFragmentManager, "alert_message")
            }
        })

        mMediaWidget!!.adapter = mediaAdapter
    }

    /**
     * Selection state is held by the host. The adapter is seeded from getSelectedEntriesList, and
     * each toggle is passed on through onChangeSelectedItems.
     */
    interface OnAction {
        fun getSelectedEntriesList(): List<MediaEntry>?
        fun isSelectedEntry(entry: MediaEntry): Boolean
        fun onChangeSelectedItems(entry: MediaEntry, selected: Boolean)
        fun countSelectedItems(): Int
        fun updateSelectedEntriesIntent()
    }

    inner class ItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            // The bottom spacing set here is the only offset while no adapter exists; the 2-column
            // branch replaces it.
            val space = view.resources.getDimension(R.dimen.thumb_span_size)

            // Bottom spacing for every item
            outRect.bottom = space.toInt()

            if (mediaAdapter != null) {
                // Assumes the decoration runs only while mMediaWidget is still set.
                val spanCount = (mMediaWidget!!.layoutManager as GridLayoutManager).spanCount

                val position = parent.getChildAdapterPosition(view)

                // Two columns for albums, three columns for media items
                if (spanCount == 2) {
                    outRect.top = LayoutHelper.dimenToPx(R.dimen.album_thumb_span_size_top)
                    outRect.bottom = LayoutHelper.dimenToPx(R.dimen.album_thumb_span_size_bottom)

                    // The position == 0 test is already covered by the modulo check. Even
                    // positions take the outer album margin on the left and half the centre gap on
                    // the right, and odd positions take the mirror image, so the two halves add up
                    // to the full centre gap between the columns.
                    if (position == 0 || position % 2 == 0) {
                        outRect.left = LayoutHelper.dimenToPx(R.dimen.album_thumb_span_size_left)
                        outRect.right = LayoutHelper.dimenToPx(R.dimen.album_thumb_span_size_center) / 2
                    } else {
                        outRect.left = LayoutHelper.dimenToPx(R.dimen.album_thumb_span_size_center) / 2
                        outRect.right = LayoutHelper.dimenToPx(R.dimen.album_thumb_span_size_left)
                    }
                } else {
                    // For space = 8 the three columns get left/right offsets of (0,4), (4,4) and
                    // (4,0). A NO_POSITION value of -1 gives -1 % 3 = -1 and falls into the (4,0)
                    // branch.
                    if (position != 0 && position % 3 != 0) {
                        if (position % 3 == 1) {
                            outRect.left = (space / 2).toInt()
                            outRect.right = outRect.left
                        } else {
                            outRect.left = (space / 2).toInt()
                            outRect.right = 0
                        }
                    } else {
                        outRect.left = 0
                        outRect.right = (space / 2).toInt()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * These keys are used both in the fragment arguments and in the intents sent to
         * PhotoPickerActivity.
         */
        val MEDIA_TYPE = "media_type"
        val MEDIA_FOLDER_ID = "media_folder_id"
    }
}

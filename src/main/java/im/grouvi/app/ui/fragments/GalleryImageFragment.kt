/*
 * Shows one gallery image in a zoomable view, with an optional selection checkbox.
 * onActivityCreated finds the view and checkbox, sets how taps behave, then calls
 * subscribeMediaLoader. loadData resolves the entry from the "image_id" argument and shows the
 * cached bitmap or the file path right away. When a cached bitmap is shown first, it also starts a
 * full decode on a computation thread that replaces the first image. onDestroy cancels that decode
 * before recycling the view.
 */
package im.grouvi.app.ui.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.entity.Gallery
import im.grouvi.app.gallery.MediaManager
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import java.io.File

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GalleryImageFragment : GalleryContentFragment(),
        CompoundButton.OnCheckedChangeListener {

    private var mImageView: SubsamplingScaleImageView? = null
    private var mImageCheckbox: CheckBox? = null
    /**
     * Set only when a cached bitmap was shown first and a full decode is pending; cancelled in
     * onDestroy.
     */
    private var mSubscription: Subscription? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mImageView = view?.findViewById(R.id.media_view_image)
        mImageCheckbox = view?.findViewById(R.id.media_checkbox)
        mImageCheckbox?.setOnCheckedChangeListener(this)
        // In multi-select mode a tap on the image flips the checkbox, so the change reaches the
        // listener registered above; otherwise the checkbox is hidden.
        if (arguments?.getBoolean("select_mode_multiples", false) == true) {
            mImageView?.setOnClickListener { mImageCheckbox?.let { it.isChecked = !(it.isChecked) } }
        } else {
            mImageCheckbox?.visibility = View.GONE
        }

        subscribeMediaLoader()
    }

    override fun onDestroy() {
        mImageCheckbox = null
        // Cancelling first keeps a late decode result from being delivered to the view that is
        // recycled next.
        if (mSubscription != null && !mSubscription!!.isUnsubscribed) {
            mSubscription!!.unsubscribe()
        }
        mImageView?.recycle()
        mImageView = null
        super.onDestroy()
    }

    override fun loadData(gallery: Gallery) {
        // -1 is used only when there are no arguments at all; a missing key gives getInt's default
        // of 0.
        mMediaEntry = gallery.findMediaEntry(arguments?.getInt("image_id") ?: -1)

        mImageView?.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
        mImageView?.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)

        val bitmap = MediaManager.Cache.getCache().get(mMediaEntry?.mediaId)
        // True for 90 or 270 degrees, e.g. 270 % 180 = 90. With no entry, rotation is null, and
        // the later check rotation != 0 is then true.
        val reverseRotation = mMediaEntry != null && mMediaEntry!!.orientation % 180 == 90
        val rotation = mMediaEntry?.orientation
        // Read the image bounds from the file when the entry has no dimensions
        if ((mMediaEntry?.width == 0 || mMediaEntry?.height == 0) &&
                (bitmap != null && !bitmap.isRecycled) && mMediaEntry?.path != null
        ) {
            try {
                val f = File(mMediaEntry?.path)

                val options = BitmapFactory.Options()
                // Only the header is read and no pixels are allocated; if the file cannot be
                // decoded, outWidth and outHeight come back as -1, which the check below rejects.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(f.absolutePath, options)
                mMediaEntry?.width = options.outWidth
                mMediaEntry?.height = options.outHeight
                // A zero or negative size from the header is treated as an unreadable file.
                if ((mMediaEntry?.width ?: 0) <= 0 || (mMediaEntry?.height ?: 0) <= 0) {
                    throw Exception("corrupted image")
                }
            } catch (e: Exception) {
                LogHelper.e(e)

                // Returning here sets no image, starts no decode and skips the selection check at
                // the end.
                mMediaEntry = null
                AlertDialogFragment.newAlertMessage(R.string.can_not_read_file)
                        .show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
                return
            }
        }

        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // Built before the branch but subscribed only in the two bitmap branches. When the path is
        // handed to the view, no decode runs.
        val decodeImageObservable =
                MediaManager.Helper.getDecodeImageObservable(mMediaEntry, displayMetrics)

        // Without a usable cached bitmap, the view loads the file itself. A cached bitmap at
        // orientation 0 takes the last branch, and one at 90 takes the rotated-copy branch.
        if ((bitmap == null || bitmap.isRecycled) && mMediaEntry?.path != null) {
            mImageView?.setImage(ImageSource.uri(mMediaEntry?.path))
        } else if (reverseRotation || rotation != 0) {
            val matrix = Matrix()
            if (mMediaEntry != null) {
                // The filtered rotated copy is a new bitmap, so the cached bitmap itself stays
                // unrotated.
                matrix.postRotate(mMediaEntry!!.orientation.toFloat())
            }
            val rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The scale limit is computed from the cached bitmap's own width and height, not from
            // the rotated copy.
            mImageView?.maxScale =
                    MediaManager.Helper.calculateMaxScale(bitmap.width, bitmap.height, displayMetrics).toFloat()
            mImageView?.setImage(ImageSource.bitmap(rotatedBitmap))

            // Decoding runs off the main thread and the result is delivered on the main thread,
            // where the view is updated. On error the first image simply stays and the error is
            // logged.
            mSubscription = decodeImageObservable
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ decodedBitmap ->
                        mImageView?.maxScale =
                                MediaManager.Helper.calculateMaxScale(
                                        decodedBitmap.width, decodedBitmap.height, displayMetrics).toFloat()
                        mImageView?.setImage(ImageSource.bitmap(decodedBitmap))
                    }, { e -> LogHelper.e(Exception(e)) })
        } else {
            mImageView?.maxScale =
                    MediaManager.Helper.calculateMaxScale(bitmap.width, bitmap.height, displayMetrics).toFloat()
            // cachedBitmap tells the view not to recycle this bitmap, because the cache still
            // holds it; the rotated copy above is passed with bitmap() instead.
            mImageView?.setImage(ImageSource.cachedBitmap(bitmap))

            mSubscription = decodeImageObservable
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ decodedBitmap ->
                        mImageView?.maxScale =
                                MediaManager.Helper.calculateMaxScale(
                                        decodedBitmap.width, decodedBitmap.height, displayMetrics).toFloat()
                        mImageView?.setImage(ImageSource.bitmap(decodedBitmap))
                    }, { e -> LogHelper.e(Exception(e)) })
        }

        // Setting the box here also fires the checked-change listener registered in
        // onActivityCreated.
        if (mOnAction?.isSelectedEntry(mMediaEntry!!) == true) {
            mImageCheckbox?.isChecked = true
        }
    }

}

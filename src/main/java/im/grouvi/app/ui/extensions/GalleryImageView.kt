/*
 * Shows one gallery media entry as a bitmap. It first checks an optional shared LruCache keyed by
 * media id, and otherwise loads the bitmap in the background with MediaItemLoader. Callers set the
 * entry, and optionally the cache, before calling loadImage. The view's tag holds the media id
 * last requested, which lets loadImage skip redundant work and lets a finished load discard a
 * bitmap meant for an earlier entry. Detaching clears the entry and cancels any pending load and
 * fade.
 */
package im.grouvi.app.ui.extensions

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import im.grouvi.app.R
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.gallery.MediaItemLoader

class GalleryImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {

    // region Members
    private var mMediaItemLoader: MediaItemLoader? = null

    /**
     * Set by setPhotoEntry and cleared on detach. loadImage needs it to be non-null once past its
     * early return.
     */
    private var mMediaEntry: MediaEntry? = null

    private var mAlphaAnimation: ObjectAnimator? = null

    private var mCacheManager: LruCache<Int, Bitmap>? = null
    // endregion

    // region Public Methods
    fun setPhotoEntry(mediaEntry: MediaEntry) {
        mMediaEntry = mediaEntry
    }

    fun setCacheManager(cacheManager: LruCache<Int, Bitmap>) {
        mCacheManager = cacheManager
    }

    fun loadImage() {
        // Already showing a live bitmap for this entry
        if (mMediaEntry != null && tag != null && mMediaEntry!!.mediaId == tag as Int
                        && (drawable as BitmapDrawable).bitmap != null
                        && !(drawable as BitmapDrawable).bitmap.isRecycled) {
            return
        }

        if (mAlphaAnimation != null) {
            mAlphaAnimation!!.cancel()
        }
        // Resets alpha in case a fade was cancelled midway, so a cached bitmap or the placeholder
        // is not left half transparent.
        alpha = 1f

        val mediaEntry = mMediaEntry!!

        val imageId = mediaEntry.mediaId
        // The tag is recorded before any load starts, so a loader started for an earlier entry
        // sees a different tag and drops its bitmap.
        tag = imageId
        rotation = 0f

        var bitmap: Bitmap?
        val cacheManager = mCacheManager
        if (cacheManager != null) {
            bitmap = cacheManager.get(imageId)
            if (bitmap != null && !bitmap.isRecycled) {
                // Rotation was reset to 0 above, so only a real bitmap gets the entry's
                // orientation and the placeholder stays upright.
                rotation = mediaEntry.orientation.toFloat()
                setImageBitmap(bitmap)
                return
            }
        }

        setImageResource(R.drawable.placeholder)
        if (mMediaItemLoader != null) {
            // Cancels this view's previous load so that only the newest request can deliver a
            // bitmap.
            mMediaItemLoader!!.cancel(false)
        }
        // Captured in a local so the callback applies this entry's orientation even if mMediaEntry
        // changes before it runs.
        val orientation = mediaEntry.orientation
        mMediaItemLoader = object : MediaItemLoader(context.contentResolver) {
            override fun onPostExecute(bmp: Bitmap?) {
                // A null mMediaEntry means the view was detached while loading, so the bitmap is
                // neither cached nor shown.
                if (bmp == null || isCancelled || mMediaEntry == null) {
                    return
                }

                // Ignore results for an entry this view no longer shows
                if (getTag() as Int == imageId) {
                    if (mCacheManager != null) {
                        mCacheManager!!.put(imageId, bmp)
                    }

                    if (mAlphaAnimation == null) {
                        // Created once and reused, so each new bitmap fades from half to full
                        // opacity over 300 ms.
                        mAlphaAnimation = ObjectAnimator.ofFloat(this@GalleryImageView, View.ALPHA, 0.5f, 1f)
                        mAlphaAnimation!!.duration = 300L
                    }

                    mAlphaAnimation!!.start()

                    rotation = orientation.toFloat()
                    setImageBitmap(bmp)
                }

            }
        }

        mMediaItemLoader!!.execute(mediaEntry)
    }
    // endregion

    // region Overridden Methods
    override fun onDraw(canvas: Canvas) {
        // A recycled bitmap is not drawn. loadImage's early check then fails on the recycled
        // bitmap, and it fetches a fresh one from the cache or the loader.
        if ((drawable as BitmapDrawable).bitmap != null
                && (drawable as BitmapDrawable).bitmap.isRecycled) {
            if (mMediaEntry != null) {
                loadImage()
            }
        } else {
            super.onDraw(canvas)
        }
    }

    override fun onDetachedFromWindow() {
        mMediaEntry = null
        if (mMediaItemLoader != null) {
            mMediaItemLoader!!.cancel(false)
        }
        if (mAlphaAnimation != null) {
            mAlphaAnimation!!.cancel()
        }
        mAlphaAnimation = null
        mMediaItemLoader = null
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        // Inflation leaves the view without a cache, so lookups and stores only happen after
        // setCacheManager.
        mCacheManager = null
        super.onFinishInflate()
    }
    // endregion
}

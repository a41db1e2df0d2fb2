/*
 * Shows one gallery video with a trim timeline, a play toggle and the original and estimated
 * export details. onActivityCreated finds the views, creates the MediaPlayer and subscribes to the
 * loader. loadData then reads duration, file size and the first frame off the main thread and
 * restores any saved trim from the selected-entry list. The player is prepared only on the first
 * play, seek or trim, through initVideoIfRequired. While it plays, a 25 ms timer moves the
 * timeline cursor and rewinds at the trim end; trim callbacks keep mVideoStartTime/mVideoEndTime
 * and the matching selected entry in step.
 */
package im.grouvi.app.ui.fragments

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.entity.Gallery
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.ui.extensions.VideoTimelineView
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class GalleryVideoFragment : GalleryContentFragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener,
    VideoTimelineView.OnAction {
    internal var mMediaPlayer: MediaPlayer? = null
    private var mVideoView: TextureView? = null
    private var mSurface: Surface? = null
    private var mImageView: ImageView? = null
    private var mMediaSeekTime: TextView? = null
    /**
     * True once the player is bound to the current surface; cleared when the surface is destroyed
     * or playback stops, so the next interaction prepares the player again.
     */
    private var mVideoInit: Boolean = false
    internal var mTimeline: VideoTimelineView? = null
    private var mBitmap: Bitmap? = null
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    /**
     * Megabytes: byte length divided by 1024 twice, so 5,242,880 bytes gives 5.0.
     */
    private var mFileSize: Float = 0.toFloat()
    private var mOriginalVideoInfo: TextView? = null
    private var mExportVideoInfo: TextView? = null
    private var mVideoCheckbox: CheckBox? = null
    /**
     * Trim bounds in milliseconds; an end of 0 means no end limit, because tick only rewinds when
     * mVideoEndTime is non-zero.
     */
    internal var mVideoStartTime: Int = 0
    internal var mVideoEndTime: Int = 0
    private var mPlayButton: ImageView? = null
    /**
     * Playback position in milliseconds, written to the saved state and read back in
     * onActivityCreated.
     */
    internal var mVideoCurrentTime: Int = 0
    private var mTimer: Timer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_viewer, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_TIME, mVideoCurrentTime)
    }

    /**
     * The timer is stopped first so no queued tick reaches the player after it is released; reset
     * comes before release.
     */
    override fun onDestroy() {
        stopTimer()
        if (mBitmap != null) {
            mBitmap!!.recycle()
        }
        mBitmap = null
        mTimeline!!.destroy()
        mTimeline = null
        mVideoView = null
        mImageView = null
        mOriginalVideoInfo = null
        mPlayButton = null
        mTimer = null
        mVideoCheckbox = null
        mMediaEntry = null
        mMediaSeekTime = null
        if (mMediaPlayer != null) {
            mMediaPlayer!!.reset()
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
        if (mSurface != null) {
            mSurface!!.release()
        }
        mSurface = null
        super.onDestroy()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mVideoView = view!!.findViewById<TextureView>(R.id.media_view_video)

        mVideoView!!.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            }

            // While the placeholder image is showing, the player is not prepared yet, so binding
            // is left to initVideoIfRequired.
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                if (mImageView!!.visibility == View.VISIBLE) {
                    return
                }

                if (mSurface != null) {
                    mSurface!!.release()
                }
                mSurface = Surface(surfaceTexture)
                mMediaPlayer!!.setSurface(mSurface)
                adjustAspectRatio(mMediaPlayer!!.videoWidth, mMediaPlayer!!.videoHeight)
                mVideoInit = true
            }

            // Clearing the flag makes the next play, seek or trim build a new Surface and prepare
            // again.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                mVideoInit = false
                // Returning true lets the TextureView release the SurfaceTexture.
                return true
            }
        }

        mImageView = view!!.findViewById<ImageView>(R.id.media_view_video_placeholder)
        mMediaSeekTime = view!!.findViewById<TextView>(R.id.media_seek_time)
        mTimeline = view!!.findViewById<VideoTimelineView>(R.id.video_timeline)
        mTimeline!!.visibility = View.INVISIBLE
        mTimeline!!.setOnAction(this)
        // Timeline frames load only while the page is visible; setUserVisibleHint switches this
        // later.
        mTimeline!!.setCanLoadFrames(userVisibleHint)
        mOriginalVideoInfo = view!!.findViewById<TextView>(R.id.media_video_info_input)
        mExportVideoInfo = view!!.findViewById<TextView>(R.id.media_video_info_output)
        mVideoCheckbox = view!!.findViewById<CheckBox>(R.id.media_checkbox)

        val args = arguments
        // The selection checkbox appears only when the arguments ask for multiple selection.
        if (args == null || !args.getBoolean("select_mode_multiples", false)) {
            mVideoCheckbox?.visibility = View.GONE
        }

        mPlayButton = view!!.findViewById<ImageView>(R.id.media_play)
        mPlayButton!!.setOnClickListener(this)
        // Play stays disabled until the metadata load succeeds.
        mPlayButton!!.isEnabled = false
        mVideoView!!.setOnClickListener(this)

        mMediaPlayer = MediaPlayer()

        if (savedInstanceState != null) {
            mVideoCurrentTime = savedInstanceState.getInt(KEY_CURRENT_TIME, 0)
        }
        subscribeMediaLoader()
    }

    override fun loadData(gallery: Gallery) {
        // The entry id comes from the "image_id" argument, or 0 without arguments; with no match
        // the timeline stays hidden and play stays disabled.
        mMediaEntry = gallery.findVideoEntry(if (arguments != null) arguments!!.getInt("image_id") else 0)
        if (mMediaEntry == null) {
            return
        }
        mTimeline!!.setVideoPath(mMediaEntry!!.path!!)

        if (mOnAction!!.isSelectedEntry(mMediaEntry!!)) {
            mVideoCheckbox!!.isChecked = true
        }
        // The listener is attached after the initial check, so restoring the selection does not
        // call onCheckedChanged.
        mVideoCheckbox!!.setOnCheckedChangeListener(this)

        object : AsyncTask<Boolean, Boolean, Boolean>() {
            // A missing file or any exception while reading metadata or the first frame gives
            // false; width and height are taken from that frame.
            protected override fun doInBackground(vararg params: Boolean?): Boolean? {
                try {
                    val file = File(mMediaEntry!!.path!!)
                    if (!file.exists()) {
                        return false
                    }
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    try {
                        mediaMetadataRetriever.setDataSource(mMediaEntry!!.path)

                        mVideoDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                        mFileSize = File(mMediaEntry!!.path!!).length() / 1024.0f / 1024.0f
                        mBitmap = mediaMetadataRetriever.getFrameAtTime()
                        mWidth = mBitmap!!.width
                        mHeight = mBitmap!!.height
                    } finally {
                        mediaMetadataRetriever.release()
                    }
                    return true
                } catch (e: Exception) {
                    return false
                }

            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                // The fragment may already be detached when the task finishes, so its views are
                // not touched then.
                if (activity == null) {
                    return
                }
                if (result!!) {
                    // Trim limits are fractions of the duration: a minimum of 1000 ms on a 20,000
                    // ms video is 0.05. Longer videos are also capped at
                    // Constants.MAX_VIDEO_DURATION, and the end time starts at that cap.
                    mTimeline!!.setProgressTrimMinDistance(1000f / mVideoDuration)
                    if (mVideoDuration > Constants.MAX_VIDEO_DURATION) {
                        mTimeline!!.setProgressTrimMaxDistance(Constants.MAX_VIDEO_DURATION.toFloat() / mVideoDuration)
                        mVideoEndTime = Constants.MAX_VIDEO_DURATION
                    }
                    mTimeline!!.visibility = View.VISIBLE
                    mOriginalVideoInfo!!.text = String.format(
                        Locale.US, "%dx%d, %.1fMB, %s",
                        mWidth, mHeight, mFileSize,
                        DateHelper.durationHumanReadable(mVideoDuration)
                    )
                    mImageView!!.setImageBitmap(mBitmap)
                    mPlayButton!!.isEnabled = true
                    this@GalleryVideoFragment.updateExportVideoInfo()
                    this@GalleryVideoFragment.updateTimeline()
                    mTimeline!!.visibility = View.VISIBLE
                } else {
                    mOriginalVideoInfo!!.text = getString(R.string.chat_attachment_video_can_not_be_read)
                    mPlayButton!!.isEnabled = false
                }
            }

        }.execute()
    }

    /**
     * Copies the current trim bounds into every selected entry with this media id.
     */
    protected fun updatePhotoEntry() {
        if (this.mOnAction!!.getSelectedEntriesList() != null) {
            for (entry in this.mOnAction!!.getSelectedEntriesList()!!) {
                if (entry.mediaId == mMediaEntry!!.mediaId) {
                    entry.trimTimeStart = mVideoStartTime.toLong()
                    entry.trimTimeEnd = mVideoEndTime.toLong()
                }
            }
        }
    }

    /**
     * Scales the longer side to at most 640 and keeps the ratio: 1920x1080 gives 640x360,
     * 1080x1920 gives 360x640. The bitrate is the smaller of 115200 and
     * size/(duration/100000)*10000; 10 MB over 60,000 ms gives about 166,667, so 115200 is used.
     * The size is bitrate times trimmed milliseconds divided by 10^9: 115200 * 60000 gives about
     * 6.9.
     */
    protected fun updateExportVideoInfo() {
        val h: Int
        var w: Int
        if (mWidth >= mHeight) {
            w = 640.coerceAtMost(mWidth)
            h = w * mHeight / mWidth
        } else {
            h = 640.coerceAtMost(mHeight)
            w = h * mWidth / mHeight
        }

        // estimated bitrate, capped at 115200
        var bitrate = 115200.0f
        val bitrate2 = mFileSize / (mVideoDuration / 100000.0f) * 10000
        if (bitrate > bitrate2) {
            bitrate = bitrate2
        }

        val duration: Int = ((mTimeline!!.getProgressTrimEnd() - mTimeline!!.getProgressTrimStart()) * mVideoDuration).toInt()
        val size = bitrate * duration / 1000f / 1000f / 1000f

        mExportVideoInfo!!.text = String.format(Locale.US, "%dx%d, ~%.1fMB, %s", w, h, size, DateHelper.durationHumanReadable(duration.toLong()))
    }

    /**
     * Applies the saved trim of the first selected entry for this media. It prepares the player
     * and seeks to the start. A saved end above 0 is applied; otherwise the current end time is
     * written back into the entry.
     */
    protected fun updateTimeline() {
        if (mVideoDuration == 0L) {
            return
        }
        if (this.mOnAction!!.getSelectedEntriesList() == null) {
            return
        }
        for (entry in this.mOnAction!!.getSelectedEntriesList()!!) {
            if (entry.mediaId == mMediaEntry!!.mediaId) {
                var start = entry.trimTimeStart.toFloat() / mVideoDuration
                val end = entry.trimTimeEnd.toFloat() / mVideoDuration

                mTimeline!!.setProgressTrimStart(start)
                mVideoStartTime = entry.trimTimeStart.toInt()
                initVideoIfRequired()
                pauseVideo()
                mMediaPlayer!!.seekTo(mVideoStartTime)
                mTimeline!!.setProgressCurrentVideo(start)

                if (entry.trimTimeEnd > 0) {
                    mTimeline!!.setProgressTrimEnd(end)
                    mVideoEndTime = entry.trimTimeEnd.toInt()
                } else {
                    entry.trimTimeEnd = mVideoEndTime.toLong()
                }
                return
            }
        }
    }

    /**
     * Only checking copies the trim into the entry.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        super.onCheckedChanged(buttonView, isChecked)

        if (isChecked) {
            updatePhotoEntry()
        }
    }

    public override fun onPause() {
        pauseVideo()
        super.onPause()
    }

    /**
     * Showing the placeholder and clearing mVideoInit makes the next play prepare the player
     * again.
     */
    fun stopVideo() {
        stopTimer()
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.stop()
            }
        }
        mImageView!!.visibility = View.VISIBLE
        mVideoInit = false
        mPlayButton!!.visibility = View.VISIBLE
    }

    /**
     * Leaving view stops playback only once the player has been bound. mTimeline is null before
     * onActivityCreated and after onDestroy.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (!isVisibleToUser && mMediaPlayer != null && mVideoInit) {
            stopVideo()
        }
        if (mTimeline != null) {
            mTimeline!!.setCanLoadFrames(isVisibleToUser)
        }
    }

    /**
     * A Timer thread fires every 25 ms and posts tick to the view's thread; any earlier timer is
     * cancelled first.
     */
    fun initTimer() {
        val task = object : TimerTask() {
            override fun run() {
                // Progress and player calls run on the view's thread.
                view?.post { tick() }
            }

            private fun tick() {
                try {
                    if (mMediaPlayer!!.duration == -1) {
                        return
                    }

                    // startTime and dt come from two clock reads, so dt is about currentPosition.
                    // Progress is a fraction of the player's duration, for example 3000 of 60000
                    // gives 0.05, and it is replaced by the direct position ratio when the two
                    // differ by more than 0.01.
                    val startTime = System.currentTimeMillis() - mMediaPlayer!!.currentPosition
                    val dt = System.currentTimeMillis() - startTime
                    var progress = dt.toFloat() / mMediaPlayer!!.duration
                    val progress2 = mMediaPlayer!!.currentPosition.toFloat() / mMediaPlayer!!.duration
                    if (Math.abs(progress - progress2) > 0.01) {
                        progress = progress2
                    }

                    if (progress > 1) {
                        return
                    }
                    // At or past the trim end, the cursor returns to the start fraction, for
                    // example 2000 of 60000 gives 0.033, and a later post seeks back and pauses.
                    if (mVideoEndTime != 0 && mVideoEndTime <= mMediaPlayer!!.currentPosition) {
                        progress = mVideoStartTime.toFloat() / mMediaPlayer!!.duration
                        view?.post { mMediaPlayer!!.seekTo(mVideoStartTime); pauseVideo() }
                    }
                    // Scales progress by the metadata duration, not by the player's duration.
                    mVideoCurrentTime = (mVideoDuration * progress).toInt()
                    mTimeline!!.setProgressCurrentVideo(progress)
                } catch (e: Exception) {
                    LogHelper.e(e)
                }

            }
        }

        if (mTimer != null) {
            mTimer!!.cancel()
        }
        mTimer = Timer()
        mTimer!!.scheduleAtFixedRate(task, 0, 25)
    }

    fun stopTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
        }
        mTimer = null
    }

    /**
     * The timer stops before pausing so the cursor stays where playback stopped.
     */
    fun pauseVideo() {
        stopTimer()
        if (mMediaPlayer!!.isPlaying) {
            mMediaPlayer!!.pause()
        }
        mPlayButton!!.visibility = View.VISIBLE
    }

    fun playVideo() {
        initTimer()
        mPlayButton!!.visibility = View.INVISIBLE
        mMediaPlayer!!.start()
    }

    /**
     * Set as the completion listener; it rewinds to the trim start instead of 0.
     */
    fun onComplete() {
        mPlayButton!!.visibility = View.VISIBLE
        stopTimer()

        mTimeline!!.setProgressCurrentVideo(mVideoStartTime.toFloat() / mVideoDuration)
        mMediaPlayer!!.seekTo(mVideoStartTime)
    }

    /**
     * The play button and the video surface both toggle playback. Enabled is checked again after
     * initVideoIfRequired because a failed prepare disables play.
     */
    override fun onClick(v: View) {
        if (!mPlayButton!!.isEnabled) {
            return
        }

        if (v.id == R.id.media_play || v.id == R.id.media_view_video) {
            initVideoIfRequired()
            if (!mPlayButton!!.isEnabled) {
                return
            }
            if (mMediaPlayer!!.isPlaying) {
                pauseVideo()
            } else {
                playVideo()
            }
        }
    }

    /**
     * The flag is set even when prepare fails; play is then disabled instead.
     */
    private fun initVideoIfRequired() {
        if (!mVideoInit) {
            initVideoIfRequired(mVideoView!!.surfaceTexture)
            mVideoInit = true
        }
    }

    /**
     * The player is reset first, because MediaPlayer accepts setDataSource only when idle. Prepare
     * runs before the video size is read for the aspect ratio. Only on success is the placeholder
     * hidden so the TextureView's frames show.
     */
    private fun initVideoIfRequired(texture: SurfaceTexture) {
        val surface = Surface(texture)
        if (mSurface != null) {
            mSurface!!.release()
        }
        mSurface = surface

        try {
            mMediaPlayer!!.reset()
            mMediaPlayer!!.setDataSource(mMediaEntry!!.path)
            mMediaPlayer!!.setSurface(surface)
            // Synchronous prepare, so video size and seeking are ready on return; on failure the
            // placeholder stays and playing is disabled.
            mMediaPlayer!!.prepare()
            mMediaPlayer!!.setOnCompletionListener { onComplete() }
            adjustAspectRatio(mMediaPlayer!!.videoWidth, mMediaPlayer!!.videoHeight)
            mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
            LogHelper.e(e)
            mPlayButton!!.isEnabled = false
            return
        }

        mVideoView!!.visibility = View.VISIBLE
        mImageView!!.visibility = View.GONE
    }

    /**
     * Progress is a 0 to 1 fraction: 0.25 of 60,000 ms gives a start of 15,000 ms. The time label
     * shows while dragging and hides when the drag finishes.
     */
    override fun onTrimStart(progress: Float, finish: Boolean) {
        initVideoIfRequired()
        pauseVideo()

        mVideoStartTime = (mVideoDuration * progress).toInt()
        mMediaPlayer!!.seekTo(mVideoStartTime)
        mTimeline!!.setProgressCurrentVideo(progress)

        mMediaSeekTime!!.text = DateHelper.durationHumanReadable((mVideoDuration * progress).toLong())
        mMediaSeekTime!!.visibility = if (finish) View.INVISIBLE else View.VISIBLE

        updatePhotoEntry()
        updateExportVideoInfo()
    }

    /**
     * While dragging, playback seeks to the new end to preview it. On finish it returns to the
     * cursor, or to the trim start if the cursor is now past the new end.
     */
    override fun onTrimEnd(progress: Float, finish: Boolean) {
        initVideoIfRequired()
        pauseVideo()

        mVideoEndTime = (mVideoDuration * progress).toInt()
        mMediaSeekTime!!.text = DateHelper.durationHumanReadable((mVideoDuration * progress).toLong())
        mMediaSeekTime!!.visibility = if (finish) View.INVISIBLE else View.VISIBLE

        if (finish) {
            val position = (mTimeline!!.getProgressCurrentVideo() * mVideoDuration).toInt()
            if (position > mVideoEndTime) {
                mMediaPlayer!!.seekTo(mVideoStartTime)
                mTimeline!!.setProgressCurrentVideo(mTimeline!!.getProgressTrimStart())
            } else {
                mMediaPlayer!!.seekTo(position)
            }
        } else {
            mMediaPlayer!!.seekTo(mVideoEndTime)
        }

        updatePhotoEntry()
        updateExportVideoInfo()
    }

    /**
     * While dragging only the label changes; the player seeks only on finish and is always paused
     * afterwards.
     */
    override fun onSeekTo(progress: Float, finish: Boolean) {
        initVideoIfRequired()

        if (finish) {
            mMediaPlayer!!.seekTo((mVideoDuration * progress).toInt())
            mMediaSeekTime!!.visibility = View.INVISIBLE
        } else {
            mMediaSeekTime!!.text = DateHelper.durationHumanReadable((mVideoDuration * progress).toLong())
            mMediaSeekTime!!.visibility = View.VISIBLE
        }

        pauseVideo()
    }

    /**
     * Fits the video inside the view and centers it. A 1920x1080 video in a 1080x1920 view gives a
     * ratio of 0.5625 and a height of 607, which is under 1920, so it is width-limited: 1080x607
     * with a y offset of (1920-607)/2 = 656. setScale replaces whatever getTransform returned.
     */
    private fun adjustAspectRatio(videoWidth: Int, videoHeight: Int) {
        val viewWidth = mVideoView!!.width
        val viewHeight = mVideoView!!.height
        val aspectRatio = videoHeight.toDouble() / videoWidth

        val newWidth: Int
        val newHeight: Int
        if (viewHeight > (viewWidth * aspectRatio).toInt()) {
            // limited by narrow width; restrict height
            newWidth = viewWidth
            newHeight = (viewWidth * aspectRatio).toInt()
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight
            newWidth = (viewHeight / aspectRatio).toInt()
        }
        val xOff = (viewWidth - newWidth) / 2
        val yOff = (viewHeight - newHeight) / 2

        val txform = Matrix()
        mVideoView!!.getTransform(txform)
        txform.setScale(newWidth.toFloat() / viewWidth, newHeight.toFloat() / viewHeight)
        txform.postTranslate(xOff.toFloat(), yOff.toFloat())
        mVideoView!!.setTransform(txform)
    }

    companion object {
        /**
         * Bundle key for mVideoCurrentTime.
         */
        private val KEY_CURRENT_TIME = "key_current_time"
    }
}

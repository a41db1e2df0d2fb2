/*
 * Plays one video file on its own surface and exposes the player to a MediaController. On creation
 * it builds a MediaPlayer plus an OnPlayerPreparedListener that caches the screen size. When the
 * surface first appears it sets the stored path and prepares the player; onPrepared then fits the
 * view to the video's aspect ratio and starts playback. Later surface creations only restart the
 * player. onPause and onResume detach and reattach the view from the resizing logic, and detaching
 * from the window releases the player.
 */
package im.grouvi.app.ui.extensions

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.MediaController
import im.grouvi.app.core.LogHelper

class GrouvideoView : SurfaceView, MediaController.MediaPlayerControl, SurfaceHolder.Callback {

    /**
     * Called with what and extra both 0 when setup in surfaceCreated throws; it is dereferenced
     * with !!, so it must be set before the surface is created.
     */
    private var onErrorListener: MediaPlayer.OnErrorListener? = null
    private var videoPath: String? = null
    private var mp: MediaPlayer? = null
    /**
     * Becomes true before setDataSource runs, so a source that failed once is not retried; later
     * surfaces only call start.
     */
    private var sourceSet = false
    private var onPreparedListener: OnPlayerPreparedListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screen size is read again because rotation swaps width and height; the cast requires the
        // context to be an Activity.
        onPreparedListener!!.setWindowBounds((context as Activity).windowManager)
        onPreparedListener!!.changeBounds(mp)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        // In the layout editor no player or listener is created, so both stay null.
        if (!isInEditMode) {
            onPreparedListener = OnPlayerPreparedListener((context as Activity).windowManager, this)

            holder.addCallback(this)
            mp = MediaPlayer()
            mp!!.setOnPreparedListener(onPreparedListener)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The display is attached before prepare so the prepared video has somewhere to render.
        mp!!.setDisplay(holder)
        try {
            if (!sourceSet) {
                sourceSet = true
                mp!!.setDataSource(videoPath)
                mp!!.prepare()
            } else {
                // The surface is being recreated, for example after onPause, so the player is
                // already prepared and only resumes.
                mp!!.start()
            }
        } catch (e: Exception) {
            LogHelper.e(e)
            onErrorListener!!.onError(mp, 0, 0)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After release mp is null, and the control methods below use mp!!, so they need the view
        // to still be attached.
        mp?.release()
        mp = null
    }

    override fun start() {
        mp!!.start()
    }

    override fun pause() {
        mp!!.pause()
    }

    override fun getDuration(): Int {
        return mp!!.duration
    }

    override fun getCurrentPosition(): Int {
        return mp!!.currentPosition
    }

    override fun seekTo(i: Int) {
        mp!!.seekTo(i)
    }

    override fun isPlaying(): Boolean {
        return mp!!.isPlaying
    }

    override fun getBufferPercentage(): Int {
        // Buffering is not tracked; the controller always sees 0.
        return 0
    }

    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    override fun getAudioSessionId(): Int {
        return mp!!.audioSessionId
    }

    /**
     * Re-enables resizing in the listener; the display itself is reattached by surfaceCreated.
     */
    fun onResume() {
        onPreparedListener!!.setSurfaceView(this)
    }

    fun onPause() {
        mp!!.pause()
        // Unbinding the display keeps the player from drawing to a surface that may be destroyed;
        // clearing the listener's view turns changeBounds into a no-op.
        mp!!.setDisplay(null)
        onPreparedListener!!.setSurfaceView(null)
    }

    fun setVideoPath(videoPath: String) {
        this.videoPath = videoPath
    }

    fun setOnErrorListener(onErrorListener: MediaPlayer.OnErrorListener) {
        this.onErrorListener = onErrorListener
    }

    fun setOnCompleteListener(onCompleteListener: MediaPlayer.OnCompletionListener?) {
        // No player exists in edit mode or after detach, so the listener is silently not set.
        if (mp != null) {
            mp!!.setOnCompletionListener(onCompleteListener)
        }
    }

    /**
     * Holds the cached screen size and the view to resize, fits that view when the player is
     * prepared, then starts playback.
     */
    class OnPlayerPreparedListener(windowManager: WindowManager, private var surfaceView: View?) : MediaPlayer.OnPreparedListener {
        private var screenWidth: Int = 0
        private var screenHeight: Int = 0

        init {
            setWindowBounds(windowManager)
        }

        fun setWindowBounds(windowManager: WindowManager) {
            // Pixel size of the default display, used as the box the video must fit into.
            screenWidth = windowManager.defaultDisplay.width
            screenHeight = windowManager.defaultDisplay.height
        }

        fun setSurfaceView(surfaceView: View?) {
            this.surfaceView = surfaceView
        }

        override fun onPrepared(mp: MediaPlayer) {
            if (surfaceView != null) {
                changeBounds(mp)
            }
            // Starts playback only if it is not already running.
            if (!mp.isPlaying) {
                mp.start()
            }
        }

        // Fits the surface into the screen while keeping the video's aspect ratio
        fun changeBounds(mp: MediaPlayer?) {
            if (surfaceView != null && mp != null) {
                val videoHeight = mp.videoHeight
                val videoWidth = mp.videoWidth

                val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
                val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()

                val lp = surfaceView!!.layoutParams
                // A video wider than the screen fills the width. Example: 1920x1080 video (1.78)
                // on a 1080x1920 screen (0.5625) gives width 1080 and height 1080/1.78 = 607.
                if (videoProportion > screenProportion) {
                    lp.width = screenWidth
                    lp.height = (screenWidth / videoProportion).toInt()
                } else {
                    // Otherwise the height is filled. Example: 720x1280 video on a 1080x1920
                    // screen has equal ratios, giving width 0.5625*1920 = 1080 and height 1920.
                    lp.width = (videoProportion * screenHeight).toInt()
                    lp.height = screenHeight
                }
                // Assigning the params back triggers a new layout with the new size.
                surfaceView!!.layoutParams = lp
            }
        }
    }
}

/*
 * Hosts a YouTube player for one video, whose id comes from saved state, fragment arguments or
 * setVideoPlayer. Once an id is known, initialize is called with the API key, and the player
 * arrives later in onInitializationSuccess. That callback loads or resumes the video, hides the
 * fullscreen button and applies the stored fullscreen flag. Because player is null until then, an
 * earlier setFullScreen only records the flag, and switchToFullscreen applies it once the player
 * exists. The Listener gets onControlsShow when a video is set and onControlsHide each time
 * playback starts.
 */
package im.grouvi.app.ui.fragments

import android.os.Bundle

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import im.grouvi.app.R

class YouTubeVideoFragment : YouTubePlayerSupportFragment(),
        YouTubePlayer.OnInitializedListener {

    /**
     * Request code passed to the recovery dialog shown when initialization fails with an error the
     * user can fix.
     */
    private val RECOVERY_DIALOG_REQUEST = 1
    private val KEY_VIDEO_ID = "KEY_VIDEO_ID"
    private var mVideoId: String? = null
    private var isFullScreen = false

    private var player: YouTubePlayer? = null
    private var listener: Listener? = null

    private val playbackListener = MyPlaybackEventListener()

    interface Listener {
        fun onControlsShow()

        fun onControlsHide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments

        // Saved state wins over arguments, so a recreated fragment keeps the video it already had.
        // If neither bundle holds the key, mVideoId stays null and no initialization happens.
        when {
            savedInstanceState != null && savedInstanceState.containsKey(KEY_VIDEO_ID) -> {
                this.mVideoId = savedInstanceState.getString(KEY_VIDEO_ID)
            }
            args != null && args.containsKey(KEY_VIDEO_ID) -> {
                this.mVideoId = args.getString(KEY_VIDEO_ID)
            }
        }

        if (mVideoId != null) {
            initialize(getString(R.string.google_api_key), this)
        }
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider,
                                         player: YouTubePlayer,
                                         wasRestored: Boolean) {
        if (mVideoId != null) {
            // A restored player already has the video, so it only resumes. A fresh player must
            // load it by id.
            if (!wasRestored) {
                player.loadVideo(mVideoId)
            } else {
                player.play()
            }
        }

        this.player = player
        this.player?.setPlaybackEventListener(playbackListener)

        this.player?.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT)
        this.player?.setShowFullscreenButton(false)

        // Applies the flag set earlier by setVideoPlayer or setFullScreen, since either may run
        // before the player exists.
        switchToFullscreen()
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider,
                                         errorReason: YouTubeInitializationResult) {
        if (errorReason.isUserRecoverableError) {
            errorReason.getErrorDialog(activity, RECOVERY_DIALOG_REQUEST).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_VIDEO_ID, mVideoId)
    }

    fun setVideoPlayer(videoId: String,
                       listener: Listener,
                       isFullScreen: Boolean = false) {
        this.listener = listener
        this.listener?.onControlsShow()

        this.isFullScreen = isFullScreen
        this.mVideoId = videoId

        initialize(getString(R.string.google_api_key), this)
    }

    fun setFullScreen(value: Boolean) {
        this.isFullScreen = value
        switchToFullscreen()
    }

    fun closeVideo() {
        // After release the reference is dropped, so later setFullScreen calls do nothing until a
        // new initialization delivers a player.
        player?.release()
        player = null
    }

    private fun switchToFullscreen() {
        player?.setFullscreen(isFullScreen)
    }

    private inner class MyPlaybackEventListener : YouTubePlayer.PlaybackEventListener {
        override fun onPlaying() {
            listener?.onControlsHide()
        }

        override fun onPaused() {
        }

        override fun onStopped() {
        }

        override fun onBuffering(isBuffering: Boolean) {
        }

        override fun onSeekTo(endPositionMillis: Int) {
        }
    }
}

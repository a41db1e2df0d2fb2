/*
 * Plays one video, whose path comes in as an intent extra, and keeps the screen on until playback
 * completes. start builds the intent; onCreate reads the path, sets up the toolbar, and wires a
 * MediaController anchored to the container. Resume and pause are forwarded to the video view. A
 * playback error shows a toast and closes the screen, and onStop also finishes the activity.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.MediaController
import android.widget.Toast

import im.grouvi.app.R
import im.grouvi.app.ui.extensions.GrouvideoView

class VideoPlayerActivity : BaseMediaViewActivity() {

    private var mediaController: MediaController? = null
    private var container: View? = null
    private var videoView: GrouvideoView? = null
    private var mediaPath: String? = null

    /**
     * Starts true, but onCreate toggles it once, so the toolbar begins hidden and the first touch
     * shows it.
     */
    internal var visible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_player)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        container = findViewById(R.id.video_view_holder)

        mediaPath = intent.getStringExtra(keyVideoPath)

        toolbar = findViewById(kg.jia.R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        supportActionBar!!.title = ""

        toggleTopBarVisibility()

        videoView = findViewById(R.id.video_view)
        // Throws if the activity was started without the path extra, so launch it through start.
        videoView!!.setVideoPath(mediaPath!!)

        // create and set the media controller
        mediaController = MediaController(this)
        mediaController!!.setMediaPlayer(videoView)

        videoView!!.setOnErrorListener { _, _, _ ->
            Toast.makeText(applicationContext, getString(R.string.chat_attachment_cant_play_this_file), Toast.LENGTH_SHORT).show()
            finish()
            false
        }

        // Lets the display sleep again once playback finishes.
        videoView!!.setOnCompleteListener { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        mediaController!!.setEnabled(true)
        mediaController!!.setAnchorView(container)
        // Each touch flips the toolbar and shows the controller; returning false leaves the touch
        // unconsumed.
        container!!.setOnTouchListener { _, _ ->
            toggleTopBarVisibility()
            mediaController!!.show()
            false
        }
    }

    private fun toggleTopBarVisibility() {
        visible = !visible
        toolbar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun getMediaPath(): String? {
        return mediaPath
    }

    override fun onResume() {
        super.onResume()
        videoView!!.onResume()
    }

    override fun onStop() {
        super.onStop()
        mediaController!!.hide()
        videoView!!.setOnCompleteListener(null)
        // Finishing here means the player is not kept in the back stack once it is no longer
        // visible.
        finish()
    }

    override fun onPause() {
        super.onPause()
        videoView!!.onPause()
    }

    companion object {

        const val keyVideoPath = "video_path"

        /**
         * Passes the path under keyVideoPath, which onCreate reads back.
         */
        fun start(context: Context, videoPath: String) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra(keyVideoPath, videoPath)
            context.startActivity(intent)
        }

    }

}

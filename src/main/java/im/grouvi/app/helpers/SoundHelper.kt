/*
 * Plays the user's chosen outgoing-message sound and reads sound settings from Preferences. One
 * shared MediaPlayer is kept in audioPlayer. Each play first stops and releases any earlier
 * player, and both the completion listener and the error path release it again, so a new play
 * never leaves the old player running.
 */
package im.grouvi.app.helpers

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import im.grouvi.app.App.Companion.context
import im.grouvi.app.App.Companion.s
import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.Preferences

object SoundHelper {
    private val TAG = SoundHelper::class.java.name

    private var audioPlayer: MediaPlayer? = null

    /**
     * Nothing plays when no outgoing sound is stored. prepare() runs synchronously, so a bad URI
     * fails here and lands in the catch, which frees the half-built player.
     */
    fun playOutgoingMessageSound() {
        try {
            val outgoingMessageSound = Preferences.outgoingMessageSound
            if (outgoingMessageSound != null) {
                val ringtoneUri = Uri.parse(outgoingMessageSound)
                cleanupPlayer()
                audioPlayer = MediaPlayer()
                audioPlayer?.apply {
                    setAudioStreamType(AudioManager.STREAM_RING)
                    setDataSource(context, ringtoneUri)
                    setOnCompletionListener { cleanupPlayer() }
                    prepare()
                    start()
                }
            }
        } catch (exception: java.lang.Exception) {
            LogHelper.e(exception)
            audioPlayer?.let {
                it.release()
                audioPlayer = null
            }
        }
    }

    /**
     * Stop and release sit in separate try blocks, so a failing stop still lets the player be
     * released.
     */
    @Suppress("DEPRECATION")
    private fun cleanupPlayer() {
        if (audioPlayer != null) {
            try {
                audioPlayer!!.stop()
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.message)
            }

            try {
                audioPlayer!!.release()
                audioPlayer = null
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.message)
            }
        }
    }


    /**
     * Parsed from the preference on every read, so a changed setting takes effect without any
     * caching.
     */
    val notificationSoundUri: Uri
        get() {

            return Uri.parse(Preferences.incomingMessageSound)
        }


    fun getRingtoneName(ringtoneUriString: Uri): String {
        if (ringtoneUriString.toString().isNotEmpty()) {
            // A sound that can't be found (no ringtone) reads as none.
            val ringtone = RingtoneManager.getRingtone(context, ringtoneUriString)
            return ringtone?.getTitle(context) ?: s(R.string.settings_chat_settings_alerts_sounds_none_sound)
        } else {
            return s(R.string.settings_chat_settings_alerts_sounds_none_sound)
        }
    }
}

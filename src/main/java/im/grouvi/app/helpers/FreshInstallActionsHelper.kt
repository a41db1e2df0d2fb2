/*
 * On a background thread, copies a bundled notification sound from the app's assets into the
 * shared Notifications folder on external storage. It then registers the file with MediaStore and
 * stores its content URI as the incoming message sound. The work runs only when that file is
 * absent, so a later call with the file present skips both the copy and the registration.
 */
package im.grouvi.app.helpers

import android.content.ContentValues
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import im.grouvi.app.App
import im.grouvi.app.Constants
import im.grouvi.app.core.Preferences
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object FreshInstallActionsHelper {
    val TAG: String = FreshInstallActionsHelper::class.java.simpleName

    fun copySoundToNotificationFolder() {
        val task = object : AsyncTask<Void, Void, Void>() {
            protected override fun doInBackground(vararg params: Void): Void? {
                val assets = App.context.assets

                try {
                    val check = File(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_NOTIFICATIONS + "/" + Constants.notificationSoundFile)
                    if (!check.exists()) {
                        val out = FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_NOTIFICATIONS + "/" + Constants.notificationSoundFile)
                        try {
                            val asset = assets.openFd("sounds/" + Constants.notificationSoundFile)
                            val `is` = asset.createInputStream()
                            `is`.use { copy(it, out) }
                            `is`.close()
                            out.flush()
                            out.close()
                        } catch (e: IOException) {
                            out.close()
                            check.delete()
                            throw e
                        }

                        // Title is the file name without its extension
                        val parts = Constants.notificationSoundFile.split(Regex("\\.").toPattern()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val uri = registerSound(check, parts[0])
                        // A null insert result leaves the stored sound preference unchanged.
                        if (uri != null) Preferences.incomingMessageSound = uri.toString()
                    }


                } catch (e: IOException) {
                    Log.e("tag", "Failed to get asset file.", e)
                }

                return null
            }
        }
        task.execute()
    }

    @Throws(IOException::class)
    internal fun copy(inStream: FileInputStream, outStream: FileOutputStream) {
        // Copies the bytes readable from the input stream.
        inStream.copyTo(outStream)
        inStream.close()
        outStream.close()
    }

    internal fun registerSound(file: File, title: String): Uri? {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg")
        values.put(MediaStore.Audio.AudioColumns.ARTIST, "Grouvi")

        // Flagged as usable for ringtones, notifications and alarms but not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true)
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true)
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false)
        // Picks the internal or external audio table according to the file's path.
        val uri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
        // Removes any row already pointing at this path before inserting, so repeated registration
        // does not leave duplicate entries.
        App.context.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath))
        return App.context.contentResolver.insert(uri, values)
    }
}

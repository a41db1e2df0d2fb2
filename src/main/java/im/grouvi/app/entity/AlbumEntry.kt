/*
 * Groups one bucket's media in insertion order plus a mediaId index; a repeated id appears twice
 * in photos but only once in photosByIds.
 */
package im.grouvi.app.entity

import android.util.SparseArray

class AlbumEntry(var bucketId:Int, var bucketName:String, var coverPhoto:MediaEntry, var isVideo:Boolean) {
    var photos:MutableList<MediaEntry> = mutableListOf()
    var photosByIds:SparseArray<MediaEntry> = SparseArray()

    fun addPhoto(mediaEntry:MediaEntry) {
        photos.add(mediaEntry)
        photosByIds.put(mediaEntry.mediaId, mediaEntry)
    }
}

/*
 * Groups device media into an all-photos entry, an all-videos entry and album lists, with linear
 * lookups of media by mediaId and of albums by bucketId.
 */
package im.grouvi.app.entity

class Gallery {

    var allPhotos: AlbumEntry? = null
    var allVideos: AlbumEntry? = null
    var videoAlbumsList: MutableList<AlbumEntry> = ArrayList()
    var photoAlbumsList: MutableList<AlbumEntry> = ArrayList()

    /**
     * allPhotos must be set before calling, because the !! throws on null; returns the first match
     * or null.
     */
    fun findMediaEntry(id: Int): MediaEntry? {
        for (mediaEntry in allPhotos!!.photos) {
            if (mediaEntry.mediaId == id) return mediaEntry
        }
        return null
    }

    fun findVideoEntry(id: Int): MediaEntry? {
        for (mediaEntry in allVideos!!.photos) {
            if (mediaEntry.mediaId == id) return mediaEntry
        }
        return null
    }

    /**
     * Matches by bucketId rather than by instance, and returns the first matching index or -1 when
     * none matches.
     */
    private fun findAlbumPosition(
        albumEntry: AlbumEntry,
        albumEntryList: List<AlbumEntry>
    ): Int {
        var index = 0

        for (aEntry in albumEntryList) {
            if (aEntry.bucketId == albumEntry.bucketId) return index
            index++
        }

        return -1
    }

    fun findVideoAlbumPosition(albumEntry: AlbumEntry): Int {
        return findAlbumPosition(albumEntry, videoAlbumsList)
    }

    fun findPhotoAlbumPosition(albumEntry: AlbumEntry): Int {
        return findAlbumPosition(albumEntry, photoAlbumsList)
    }
}

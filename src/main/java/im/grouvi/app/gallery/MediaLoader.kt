package im.grouvi.app.gallery

import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.SparseArray
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.entity.AlbumEntry
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

/**
 * Single shared loader: every subscription to mObservable scans MediaStore photos and then videos,
 * groups them into albums and emits one Gallery, which reload() forwards into subject.
 */
object MediaLoader {
  /**
   * A BehaviorSubject replays its latest Gallery to new subscribers, so a screen that subscribes
   * after a scan has finished still gets the result; each reload() pushes a fresh Gallery into it.
   */
  val subject = BehaviorSubject.create<Gallery>()
  /**
   * Set to true just before the scanned Gallery is emitted, and nothing in this object sets it
   * back.
   */
  var isInit = false

  /**
   * Columns are later found by name with getColumnIndex, so their order here does not matter.
   */
  val PROJECTION_PHOTOS = "_id, bucket_id, bucket_display_name, width, height, _data, datetaken, orientation, _data".split(", ").toTypedArray()
  /**
   * Unlike the photo list, this one includes duration, which goes into each video MediaEntry.
   */
  val PROJECTION_VIDEOS = "_id, bucket_id, width, height, bucket_display_name, _data, datetaken, duration".split(", ").toTypedArray()
  private val FOLDER_CAMERA = "Camera"

  /* *
   * Base observable.
   */
  private var mObservable: Observable<Gallery>? = null

  init {
    // The observable must exist before reload() is called, because reload() dereferences it with
    // !!.
    createObservable()
  }

  fun createObservable() {
    // The lambda runs again for each subscription, so every reload() performs a full new scan and
    // builds new lists.
    mObservable = Observable.create<Gallery> { subscriber: Subscriber<in Gallery> ->
      // --- Starting
      val photoAlbums = ArrayList<AlbumEntry>()
      val videoAlbums = ArrayList<AlbumEntry>()
      // Maps a bucket id to its album. The photo and video passes share it, and it is cleared
      // before the video pass.
      val sparseArray = SparseArray<AlbumEntry>()
      var allVideos: AlbumEntry? = null

      /*
       * 'All photos' album, created with the first photo found.
       */
      var allPhotos: AlbumEntry? = null

      /*
       * Photos stored under DCIM/Camera mark the camera album, which is put right after the all-photos album.
       */
      val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

      // For example, a DCIM path of /storage/emulated/0/DCIM gives the prefix
      // /storage/emulated/0/DCIM/Camera/. The trailing slash stops a folder such as Camera2 from
      // matching.
      val dcimCamera = dcim.absolutePath + "/" + FOLDER_CAMERA + "/"
      // Holds the bucket id of the first new album whose first item lies under the camera prefix.
      // It is reset to null before the video pass.
      var camera: Int? = null
      // The same cursor variable is reused for the video query, and each pass closes it in its own
      // finally.
      var photos: Cursor? = null
      try {
        /*
        * Querying for photos
        */
        // On api 23+ the storage permission has to be granted at runtime
        val havePermission = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        // Without the permission the pass is skipped and its lists stay empty, but a Gallery is
        // still emitted at the end.
        if (havePermission) { // permission is obligatory on M+ devices
          // Rows are sorted newest first, so the entry passed to AlbumEntry when an album is
          // created is the album's most recent photo.
          photos = MediaStore.Images.Media.query(App.context.contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_PHOTOS, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")
          if (photos != null) {
            val idColumn = photos.getColumnIndex(MediaStore.Images.Media._ID)
            val bucketIdColumn = photos.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameColumn = photos.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val pathColumn = photos.getColumnIndex(MediaStore.Images.Media.DATA)
            val dateColumn = photos.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
            val degreeColumn = photos.getColumnIndex(MediaStore.Images.Media.ORIENTATION)
            val widthColumn = photos.getColumnIndex(MediaStore.Images.Media.WIDTH)
            val heightColumn = photos.getColumnIndex(MediaStore.Images.Media.HEIGHT)
            while (photos.moveToNext()) {
              val id = photos.getInt(idColumn)
              val bucketId = photos.getInt(bucketIdColumn)
              val bucketName = photos.getString(bucketNameColumn)
              val path = photos.getString(pathColumn)
              val dateTaken = photos.getLong(dateColumn)
              val degree = photos.getInt(degreeColumn)
              val width = photos.getInt(widthColumn)
              val height = photos.getInt(heightColumn)
              // Rows without a file path are skipped entirely, so they neither create albums nor
              // count toward the all-photos album.
              if (TextUtils.isEmpty(path)) { // path is empty, so we have nothing to do
                continue
              }
              // Photos pass false and 0L where the video pass passes true and the clip duration.
              val entry = MediaEntry(bucketId, id, dateTaken, path, degree, width, height, false, 0L)

              // all photos
              if (allPhotos == null) {
                // Gets bucket id 0 and a localized title, and is inserted at index 0 so it comes
                // before every bucket album.
                allPhotos = AlbumEntry(0, App.context.getString(R.string.all_photo), entry, false)
                photoAlbums.add(0, allPhotos)
              }
              allPhotos.addPhoto(entry)

              // current album
              var album: AlbumEntry? = sparseArray[bucketId]
              if (album == null) {
                album = AlbumEntry(bucketId, bucketName, entry, false)
                sparseArray.put(bucketId, album)
                // here we can try to determine that this is a Camera folder
                if (camera == null && path.startsWith(dcimCamera)) {
                  camera = bucketId
                  photoAlbums.add(1, album) // if detected -> will appear right after the all-photos album
                } else {
                  photoAlbums.add(album) // add it to the end
                }
              }
              // The album is non-null here, either taken from the map or just created.
              album!!.addPhoto(entry)
            }
          }
        }
      } catch (ex: Throwable) {
        // The error goes to the subscriber, and execution then continues with the video pass
        // below.
        subscriber.onError(ex)
      } finally {
        try {
          // Closing in finally releases the cursor even if reading a row throws. A failure to
          // close is only logged.
          photos?.close()
        } catch (skip: Exception) {
          LogHelper.e(skip)
        }
      }

      try {
        val havePermission = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        if (havePermission) {
          // Clearing the map makes a bucket holding both photos and videos get its own video album
          // instead of reusing the photo album.
          sparseArray.clear()
          camera = null
          /*
           * Querying for videos
           */
          photos = MediaStore.Images.Media.query(App.context.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_VIDEOS, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")
          if (photos != null) {
            val idColumn = photos.getColumnIndex(MediaStore.Images.Media._ID)
            val bucketIdColumn = photos.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameColumn = photos.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val pathColumn = photos.getColumnIndex(MediaStore.Images.Media.DATA)
            val dateColumn = photos.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
            val durationColumn = photos.getColumnIndex(MediaStore.Video.Media.DURATION)
            val widthColumn = photos.getColumnIndex(MediaStore.Images.Media.WIDTH)
            val heightColumn = photos.getColumnIndex(MediaStore.Images.Media.HEIGHT)
            while (photos.moveToNext()) {
              val id = photos.getInt(idColumn)
              val bucketId = photos.getInt(bucketIdColumn)
              val bucketName = photos.getString(bucketNameColumn)
              val path = photos.getString(pathColumn)
              val dateTaken = photos.getLong(dateColumn)
              val duration = photos.getLong(durationColumn)
              val width = photos.getInt(widthColumn)
              val height = photos.getInt(heightColumn)
              if (TextUtils.isEmpty(path)) { // path is empty, so we have nothing to do
                continue
              }
              // Videos are stored with orientation 0 and their duration from the cursor.
              val entry = MediaEntry(bucketId, id, dateTaken, path, 0, width, height, true, duration)

              // all videos
              if (allVideos == null) {
                // The all-videos album follows the same scheme as all-photos: id 0, created from
                // the first video with a path, and kept at index 0.
                allVideos = AlbumEntry(0, App.context.getString(R.string.all_video), entry, true)
                videoAlbums.add(0, allVideos)
              }
              allVideos.addPhoto(entry)
              // current album
              var album: AlbumEntry? = sparseArray[bucketId]
              if (album == null) {
                album = AlbumEntry(bucketId, bucketName, entry, true)
                sparseArray.put(bucketId, album)
                // here we can try to determine that this is a Camera folder
                if (camera == null && path.startsWith(dcimCamera)) {
                  camera = bucketId
                  // Index 1 always exists here, since the all-videos album was inserted at index 0
                  // earlier in this pass.
                  videoAlbums.add(1, album) // if detected -> will appear right after the all-videos album
                } else {
                  videoAlbums.add(album) // add it to the end
                }
              }
              album!!.addPhoto(entry)
            }
          }
        }
      } catch (ex: Throwable) {
        subscriber.onError(ex)
      } finally {
        try {
          photos?.close()
        } catch (skip: Exception) {
          LogHelper.e(skip)
        }
      }

      // --- Finished
      val result = Gallery()
      // These fields stay null when no item with a path was found or the permission was missing.
      result.allPhotos = allPhotos
      result.allVideos = allVideos
      result.photoAlbumsList = photoAlbums
      result.videoAlbumsList = videoAlbums

      isInit = true
      // Each subscription emits exactly one Gallery here and then completes.
      subscriber.onNext(result)
      subscriber.onCompleted()
    }
  }

  /* *
   * Loads all media in background.
   * Use 'subject' observable to get result.
   */
  fun reload() {
    // The scan runs on an io thread and its Gallery is forwarded into subject, so callers should
    // observe subject. Errors are only logged and never sent to subject, so subject stays usable
    // for later reloads.
    mObservable!!.subscribeOn(Schedulers.io())
      .subscribe({ subject.onNext(it) }, { LogHelper.e(this, "Media scan failed", it) })
  }
}

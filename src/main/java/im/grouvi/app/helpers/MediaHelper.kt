/*
 * Gathers the app's media utilities: decoding, downsampling, rotating and saving bitmaps as JPEG;
 * locating the cache and public app folders; turning URIs into local copies and classifying them
 * as image, video or unsupported; copying files into the device gallery; sharing local files or
 * Fresco-cached bitmaps through chooser intents; and building Fresco requests that load only from
 * local files, from cache, or when downloading is allowed. The object keeps no mutable state;
 * functions work from their arguments, App.context, MediaStore and the Fresco pipeline. Folder
 * paths end in a separator so callers can append file names. Fresco callbacks can run off the main
 * thread, so toasts and the check mark are posted to the main looper.
 */
package im.grouvi.app.helpers

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast

import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.memory.PooledByteBuffer
import com.facebook.common.memory.PooledByteBufferInputStream
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.yalantis.ucrop.UCrop

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.BlurPostprocessor
import im.grouvi.app.core.LogHelper
import im.grouvi.app.entity.ImageParams
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.MediaAttachment
import im.grouvi.app.gallery.MediaLoader
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor

import rx.Observable
import rx.schedulers.Schedulers

object MediaHelper {

    /**
     * Result of extractMediaType; getPath picks a .jpg or .mp4 extension from it and returns null
     * for NOT_SUPPORTED.
     */
    enum class MediaType {
        IMAGE, VIDEO, NOT_SUPPORTED
    }

    /**
     * Log tag for the Fresco callbacks, built from the fully qualified class name.
     */
    private val TAG = MediaHelper::class.java.name

    /**
     * Hashes a file's leading bytes with MD5 and returns 32 uppercase hex digits, or null when the
     * file can't be opened or read. Reading goes in 1024-byte blocks and stops after the block
     * that pushes the running total past maxReadBytes, so slightly more than the limit is hashed:
     * with a limit of 50000 and full reads, 49 blocks (50176 bytes) reach the digest. Files
     * shorter than the limit are hashed whole.
     */
    fun getChunkMD5Checksum(filePath: String, maxReadBytes: Long): String? {
        var fileInputStream : FileInputStream? = null
        try {
            fileInputStream = FileInputStream(filePath)
            val buffer = ByteArray(1024)
            val digest = MessageDigest.getInstance("MD5")
            var numRead = 0
            var totalReadBytes = 0L
            do {
                numRead = fileInputStream.read(buffer)
                totalReadBytes += numRead
                // Only positive counts reach the digest, so the end-of-stream -1 adds nothing to
                // the hash.
                if (numRead > 0)
                    digest.update(buffer, 0, numRead)
                if (totalReadBytes > maxReadBytes)
                    break
            } while (numRead != -1)

            val md5Bytes = digest.digest()

            val sb = StringBuilder()
            for (b in md5Bytes) {
                // With %02x each byte, negative ones included, prints as exactly two hex digits,
                // e.g. -1 as ff.
                sb.append(String.format("%02x", b))
            }
            return sb.toString().toUpperCase(Locale.ENGLISH)

        } catch (e: Exception) {
            // Unreadable file: no checksum
        } finally {
            // Closing in finally runs after both the return and the failure path; a close error is
            // swallowed so it can't replace the result.
            try {
                fileInputStream?.close()
            } catch (e: Exception) {
            }
        }

        return null
    }

    /**
     * Prefers the external cache folder and falls back to internal cache when external storage is
     * unavailable.
     */
    private fun getCacheFolderPath(): String {
        val cacheDir = App.context.externalCacheDir ?: App.context.cacheDir
        return cacheDir.path + File.separator
    }

    /**
     * Public folder on external storage named by the app_directory string resource; saved and
     * gallery files go here.
     */
    internal fun getAppFolderPath(): String {
        return Environment.getExternalStorageDirectory().toString() + File.separator + App.s(R.string.app_directory) + File.separator
    }

    fun getMediaCacheFolderPath(): String {
        return getCacheFolderPath() + "media" + File.separator
    }

    /**
     * Only the parent folders are created; the returned File itself may not exist yet.
     */
    fun getFileInAppFolder(fileName: String): File {
        val path = getAppFolderPath() + fileName
        createDirectories(path)
        return File(path)
    }

    /**
     * A random UUID name keeps repeated writes, such as several shares, from overwriting each
     * other.
     */
    fun getRandomImagePathInCacheFolder(): String {
        return getMediaCacheFolderPath() + UUID.randomUUID().toString().toLowerCase() + ".jpg"
    }

    /**
     * Treats filePath as a file: when it doesn't exist, only its parent folders are created, never
     * the path itself. An existing path or one without a parent is left alone.
     */
    fun createDirectories(filePath: String) {
        val file = File(filePath)
        if (!file.exists() && file.parentFile != null)
            file.parentFile.mkdirs()
    }

    /**
     * Only a video's thumbnail file is removed; for other attachments nothing is deleted.
     */
    fun deleteMediaFiles(attachment: MediaAttachment) {
        if (attachment.isVideo) {
            File(attachment.videoThumbPath).delete()
        }
    }

    /**
     * Writes a downsized, upright JPEG copy and reports its byte size and pixel size. Decoding
     * keeps the longest side at or above size; with exact set, getScaledBitmap then cuts it down
     * to size, while without it the result can be up to twice size. If the save fails, File.length
     * gives 0 for the missing file.
     */
    @JvmOverloads
    fun createScaledImage(sourceFilePath: String, targetFilePath: String, size: Int, quality: Int, exact: Boolean = true): ImageParams {
        var smallerBitmap = decodeSampledBitmapFromFile(sourceFilePath, size)
        if (exact)
            smallerBitmap = getScaledBitmap(smallerBitmap, size)
        createDirectories(targetFilePath)
        saveBitmapToFile(smallerBitmap, targetFilePath, quality)
        return ImageParams(File(targetFilePath).length(), smallerBitmap.width, smallerBitmap.height)
    }

    /**
     * Uses the platform's MINI_KIND frame grab; when no frame can be made the method returns
     * without writing anything.
     */
    fun createVideoThumbnail(sourceFilePath: String, targetFilePath: String, quality: Int) {
        val videoBitmap = ThumbnailUtils.createVideoThumbnail(sourceFilePath, MediaStore.Images.Thumbnails.MINI_KIND) ?: return
        val directory = File(targetFilePath).parentFile
        directory.mkdirs()
        saveBitmapToFile(videoBitmap, targetFilePath, quality)
    }

    /**
     * Returns compress's result, or false after logging an IOException or NullPointerException;
     * use closes the stream either way.
     */
    fun saveBitmapToFile(bitmap: Bitmap, filePath: String, quality: Int): Boolean {
        var isSaveSuccessful = false
        try {
            isSaveSuccessful = FileOutputStream(filePath).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        } catch (e: IOException) {
            LogHelper.e(e)
        } catch (e: NullPointerException) {
            LogHelper.e(e)
        }
        return isSaveSuccessful
    }

    /**
     * Tell the media scanner about the new file so that it is immediately available to the user.
     */
    fun registerMediaInDeviceGallery(file: File) {
        val scanIntent: Intent
        // From KitKat on, a scan broadcast for the single file is sent; older versions get a
        // media-mounted broadcast for the file's URI instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri = Uri.fromFile(file)
            scanIntent.data = contentUri
        } else {
            val intent = Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file.absolutePath))
            scanIntent = intent
        }
        App.context.sendBroadcast(scanIntent)
    }

    /**
     * Shrinks proportionally so the longest side equals maxSize; bitmaps already within it come
     * back unchanged. Example: 2000x1500 with maxSize 1280 gives a factor of 0.64 and 1280x960,
     * with sizes truncated toward zero.
     */
    private fun getScaledBitmap(sourceBitmap: Bitmap, maxSize: Int): Bitmap {
        val sourceWidth = sourceBitmap.width
        val sourceHeight = sourceBitmap.height
        val longestSideLength = Math.max(sourceWidth, sourceHeight)

        if (longestSideLength <= maxSize)
            return sourceBitmap

        val mult = maxSize.toFloat() / longestSideLength
        val newWidth = (sourceWidth * mult).toInt()
        val newHeight = (sourceHeight * mult).toInt()
        return Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true)
    }

    /**
     * Picks a power-of-two sample size that keeps the longest side at least minSize, then turns
     * the result upright from EXIF. The loop doubles sampleSize until the side divided by it is no
     * longer above minSize, then uses the previous step: 4000 px with minSize 1000 stops at 4 and
     * decodes with 2, giving 2000 px; an 800 px image stops at 2 and decodes with 1.
     */
    fun decodeSampledBitmapFromFile(filePath: String, minSize: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        BitmapFactory.decodeFile(filePath, options)

        val originalHeight = options.outHeight
        val originalWidth = options.outWidth
        var sampleSize = 1
        val longestSideLength = Math.max(originalHeight, originalWidth)

        do {
            sampleSize *= 2
        } while (longestSideLength / sampleSize > minSize)

        // Halving undoes the last doubling, which already took the side to minSize or below.
        options.inSampleSize = sampleSize / 2
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(filePath, options)
        return getCorrectlyRotatedBitmap(bitmap, filePath)
    }

    /**
     * Rotates around the bitmap's centre; Bitmap.createBitmap sizes the result to the rotated
     * bounds, so width and height swap for 90 and 270 degrees.
     */
    fun getCorrectlyRotatedBitmap(scaledBitmap: Bitmap, filePath: String): Bitmap {
        val correctRotationAngle = getCorrectRotationAngle(filePath)
        val matrix = Matrix()
        matrix.setRotate(correctRotationAngle.toFloat(), scaledBitmap.width / 2f, scaledBitmap.height / 2f)
        return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
    }

    /**
     * Maps the EXIF orientation tag to degrees. An unreadable file, a missing tag and the flipped
     * or transposed orientations all give 0.
     */
    private fun getCorrectRotationAngle(filePath: String): Int {
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(filePath)
        } catch (e: IOException) {
            LogHelper.e(e)
        }

        val orienString = exif?.getAttribute(ExifInterface.TAG_ORIENTATION)
        val orientation = if (orienString != null) Integer.parseInt(orienString) else ExifInterface.ORIENTATION_NORMAL

        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Copies the whole stream into this file and closes both the input and the file stream.
     */
    private fun File.copyInputStreamToFile(inputStream: InputStream) {
        inputStream.use { input ->
            this.outputStream().use { fileOut ->
                input.copyTo(fileOut)
            }
        }
    }

    /**
     * Returns a local file path for uri. File URIs give their own path without copying; other URIs
     * are copied into the media cache under a random name ending in .jpg or .mp4 per
     * extractMediaType, and unsupported types return null. Each call for a content URI makes a new
     * copy.
     */
    fun getPath(uri: Uri): String? {

        if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        var path: String? = null

        val type = extractMediaType(uri)
        val targetPath = getMediaCacheFolderPath() + UUID.randomUUID().toString().toLowerCase()
        val file = when (type) {
            MediaHelper.MediaType.IMAGE -> File("$targetPath.jpg")
            MediaHelper.MediaType.VIDEO -> File("$targetPath.mp4")
            MediaHelper.MediaType.NOT_SUPPORTED -> null
        } ?: return null

        createDirectories(file.path)
        val inputStream = App.context.contentResolver.openInputStream(uri)
        file.copyInputStreamToFile(inputStream)
        path = file.path

        return path
    }

    /**
     * Classifies by extension for file URIs and by the resolver's MIME type for content URIs;
     * every other scheme is NOT_SUPPORTED.
     */
    fun extractMediaType(uri: Uri): MediaHelper.MediaType {
        when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> {
                // Takes the text after the last dot; a name without a dot yields the whole
                // segment, which then matches no listed extension.
                return when (uri.lastPathSegment.substring(uri.lastPathSegment.lastIndexOf(".") + 1).toLowerCase()) {
                    "jpg", "png", "jpeg" -> MediaHelper.MediaType.IMAGE
                    "mp4", "3gp" -> MediaHelper.MediaType.VIDEO
                    else -> MediaHelper.MediaType.NOT_SUPPORTED
                }
            }
            // The MIME type is mapped back to an extension and checked against a short list, so
            // other image or video types, and URIs the resolver can't type, fall through to
            // NOT_SUPPORTED. GIF is accepted here but not in the file branch.
            ContentResolver.SCHEME_CONTENT -> {
                val type = App.context.contentResolver.getType(uri)
                if (type != null) {
                    when {
                        type.contains("image") -> {
                            when (MimeTypeMap.getSingleton().getExtensionFromMimeType(type)?.toLowerCase()) {
                                "jpeg", "jpg", "png", "gif" -> return MediaHelper.MediaType.IMAGE
                            }
                        }
                        type.contains("video") -> {
                            // Unlike the image branch, the extension is compared without
                            // lowercasing.
                            when (MimeTypeMap.getSingleton().getExtensionFromMimeType(type)) {
                                "mp4", "mpeg", "3gpp" -> return MediaHelper.MediaType.VIDEO
                            }
                        }
                    }
                }
                return MediaHelper.MediaType.NOT_SUPPORTED
            }
            else -> return MediaHelper.MediaType.NOT_SUPPORTED
        }
    }

    /**
     * Maps the lowercased extension to a MIME type. No dot, or a dot at index 0, gives an empty
     * extension; an extension MimeTypeMap doesn't know makes the !! throw.
     */
    fun getMimeType(filePath: String): String {
        val extension = filePath.lastIndexOf('.').let { if (it > 0) filePath.substring(it + 1).toLowerCase() else "" }
        val mime = MimeTypeMap.getSingleton()
        val type = mime.getMimeTypeFromExtension(extension)
        return type!!
    }

    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        FileInputStream(src).use { inStream ->
            FileOutputStream(dst).use { outStream ->
                val inChannel = inStream.channel
                val outChannel = outStream.channel
                inChannel.transferTo(0, inChannel.size(), outChannel)
            }
        }
    }

    @Throws(IOException::class)
    fun saveToGallery(mediaPath: String) {
        val destFile = File(getAppFolderPath() + URLUtil.guessFileName(mediaPath, null, null))
        createDirectories(destFile.path)
        copyFile(File(mediaPath), destFile)
        registerMediaInDeviceGallery(destFile)
    }

    /**
     * Fetches the encoded bytes for imageUrl from Fresco and writes them unchanged into the public
     * app folder, then registers the file with the gallery. The executor runs callbacks in place
     * on whatever thread Fresco delivers them, so user feedback is posted to the main looper.
     */
    fun saveImageFromFrescoCache(imageUrl: String) {

        Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(imageUrl), App.context)
                .subscribe(object : BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
                    override fun onNewResultImpl(dataSource: DataSource<CloseableReference<PooledByteBuffer>>) {
                        // Intermediate results are ignored; only the final result is saved.
                        if (!dataSource.isFinished) {
                            return
                        }
                        var imageRef: CloseableReference<PooledByteBuffer>? = null
                        try {
                            imageRef = dataSource.result
                            if (imageRef != null) {

                                val byteBuffer = imageRef.get()
                                val inputStream = PooledByteBufferInputStream(byteBuffer)
                                val inBuf = BufferedInputStream(inputStream)

                                // The random UUID prefix keeps repeated saves of the same URL from
                                // colliding.
                                val destFilePath = MediaHelper.getAppFolderPath() + UUID.randomUUID().toString().toLowerCase() + "_" + URLUtil.guessFileName(imageUrl, null, null)
                                val destFile = File(destFilePath)
                                MediaHelper.createDirectories(destFile.path)

                                try {
                                    inBuf.use {
                                        BufferedOutputStream(FileOutputStream(destFilePath)).use { outBuf ->

                                            do {
                                                val byte = inBuf.read()
                                                if (byte != -1) {
                                                    outBuf.write(byte)
                                                }
                                            } while (byte != -1)
                                        }
                                    }

                                    MediaHelper.registerMediaInDeviceGallery(File(destFilePath))

                                    Handler(Looper.getMainLooper()).post {
                                        Helper.showSuccessCheckMark()
                                    }

                                } catch (e: IOException) {
                                    // A half-written image is deleted and gallery registration is
                                    // skipped.
                                    destFile.delete()
                                    LogHelper.e(e)
                                    MediaHelper.showMessage(R.string.failed_to_save_to_gallery)
                                }
                            }
                        } finally {
                            // Releases the pooled buffer reference on every path, including a null
                            // result.
                            CloseableReference.closeSafely(imageRef)
                        }
                    }

                    // Fetch failures are logged with their cause and shown with the same toast as
                    // write failures.
                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<PooledByteBuffer>>) {
                        val throwable = dataSource.failureCause
                        Log.e(TAG, "onFailureImpl: ", throwable)
                        MediaHelper.showMessage(R.string.failed_to_save_to_gallery)
                    }
                }, Executor { it.run() })
    }

    /**
     * Posts to the main looper so background callbacks can call it.
     */
    internal fun showMessage(text: Int) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(App.context, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shares an image only if Fresco already holds its decoded bitmap in the memory cache; nothing
     * is fetched from disk or network here. The bitmap is written as JPEG at quality 90 to a
     * random cache file and shared through a FileProvider URI. A missing bitmap, a failed write or
     * a fetch failure shows an alert.
     */
    fun shareFrescoImage(activity: Activity, mediaUrl: String) {
        val uri = Uri.parse(mediaUrl) ?: return
        val imagePipeline = Fresco.getImagePipeline()
        val imageRequest = ImageRequest.fromUri(uri)
        val dataSource = imagePipeline.fetchImageFromBitmapCache(imageRequest, null)

        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                val myBitmap = bitmap
                if (myBitmap != null) {
                    try {
                        val destFileName = MediaHelper.getRandomImagePathInCacheFolder()
                        MediaHelper.createDirectories(destFileName)
                        val fos = FileOutputStream(destFileName)
                        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                        val localImage = File(destFileName)

                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        // A FileProvider content URI lets the receiving app read the private cache
                        // file.
                        val uri = MediaHelper.getFileUriViaFileProvider(localImage)
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        shareIntent.type = "image/jpeg"
                        activity.startActivity(Intent.createChooser(shareIntent, App.context.resources.getText(R.string.share)))
                    } catch (e: FileNotFoundException) {
                        Log.d(TAG, "File not found: " + e.message)
                        val alertDialog = AlertDialogFragment.newAlertMessage(R.string.failed_to_share_image)
                        alertDialog.show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
                    } catch (e: IOException) {
                        Log.d(TAG, "Error accessing file: " + e.message)
                        val alertDialog = AlertDialogFragment.newAlertMessage(R.string.failed_to_share_image)
                        alertDialog.show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
                    }

                } else {
                    Log.d(TAG, "Can't get file from Fresco cache: ")
                    val alertDialog = AlertDialogFragment.newAlertMessage(R.string.failed_to_share_image)
                    alertDialog.show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                val alertDialog = AlertDialogFragment.newAlertMessage(R.string.failed_to_share_image)
                alertDialog.show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
            }
        }, CallerThreadExecutor.getInstance())
    }

    /**
     * Prefers an existing local file, then the remote URL through the memory cache, and shows an
     * alert when neither is available.
     */
    fun shareMedia(activity: Activity, iMediaItem: IMediaItem) {
        if (!TextUtils.isEmpty(iMediaItem.mediaPath) && File(iMediaItem.mediaPath).exists()) {
            shareStoredMedia(activity, iMediaItem.mediaPath!!)
        } else if (iMediaItem.mediaUrl != null) {
            iMediaItem.mediaUrl?.let {
                shareFrescoImage(activity, it)
            }
        } else {
            val alertDialog = AlertDialogFragment.newAlertMessage(R.string.failed_to_share_image)
            alertDialog.show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
        }
    }

    private fun shareStoredMedia(activity: Activity, mediaPath: String) {
        val file = File(mediaPath)
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        val uri = MediaHelper.getFileUriViaFileProvider(file)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        val uriType = Uri.fromFile(file)
        if (MediaHelper.extractMediaType(uriType) === MediaHelper.MediaType.VIDEO) {
            shareIntent.type = "video/*"
        } else {
            shareIntent.type = "image/jpeg"
        }
        activity.startActivity(Intent.createChooser(shareIntent, App.context.resources.getText(R.string.share_share_to)))
    }

    /**
     * Sets a square crop capped at 1024x1024 with no crop frame or grid, colours from the blue and
     * black resources, and a circular dim layer when cropPreviewOval is set. The same UCrop passed
     * in is returned.
     */
    fun defaultConfig(uCrop: UCrop, cropPreviewOval: Boolean): UCrop {
        val options = UCrop.Options()
        options.setShowCropFrame(false)
        options.setCropGridColumnCount(0)
        options.setCropGridRowCount(0)
        options.setActiveWidgetColor(App.c(R.color.blue))
        options.setToolbarColor(App.c(R.color.black))
        options.setStatusBarColor(App.c(R.color.black))
        if (cropPreviewOval) {
            options.setCircleDimmedLayer(true)
        }
        uCrop.withAspectRatio(1f, 1f)
                .withMaxResultSize(1024, 1024)
                .withOptions(options)
        return uCrop
    }

    /**
     * Masks the bitmap to the oval inscribed in its bounds, so square input gives a circle and
     * other shapes an ellipse. An opaque oval is drawn first; SRC_IN then keeps source pixels only
     * where that oval has alpha, so its red never shows and the corners stay transparent.
     */
    fun getCircleBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width,
                bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val color = 0xffff0000.toInt()
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawOval(rectF, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    /**
     * Uses binary units and US digits: whole bytes under 1024, whole KB, then MB and GB with one
     * decimal. Example: 1536 gives "2 KB" (1.5 rounded half up) and 1572864 gives "1.5 MB".
     */
    fun formatFileSize(size: Long): String {
        when {
            size < 1024 -> return String.format(Locale.US, "%d B", size)
            size < 1048576 -> return String.format(Locale.US, "%.0f KB", size / 1024f)
            size < 1073741824 -> return String.format(Locale.US, "%.1f MB", size / 1024f / 1024f)
        }
        return String.format(Locale.US, "%.1f GB", size / 1024f / 1024f / 1024f)
    }

    /**
     * Checks whether the newest gallery image or video is a copy of file; if so, file is deleted
     * in the background and the existing path returned, otherwise file is registered with the
     * gallery and its own path returned. A copy means a different path, equal length and equal MD5
     * of roughly the first 50 KB. An empty query also leads to registering file.
     */
    fun removeLatestDuplicateItem(file : File, isVideo: Boolean): String {
        var path:String? = null
        var cursor : Cursor? = null
        try {
            // Appending LIMIT 1 to the sort order narrows the query to the single most recently
            // taken item.
            cursor = MediaStore.Images.Media.query(App.context.contentResolver,
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    if (isVideo) MediaLoader.PROJECTION_VIDEOS else MediaLoader.PROJECTION_PHOTOS,
                    null, null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC LIMIT 1")

            if (cursor!!.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                // The path and length tests run first; both checksums are computed only when those
                // pass.
                if (path == file.absolutePath || File(path).length() != file.length() ||
                        getChunkMD5Checksum(path, 50000L) != getChunkMD5Checksum(file.absolutePath, 50000L)){
                    path = null
                }
            }
        } finally {
            cursor?.close()
        }

        if (path != null) {
            // Deletion runs on the io scheduler, so the method returns before the file is gone.
            Observable.create<Any> {
                file.delete()
                it.onCompleted()
            }
                    .subscribeOn(Schedulers.io())
                    .subscribe()
        } else {
            path = file.absolutePath
            registerMediaInDeviceGallery(file)
        }

        // path is non-null here: either the matched gallery path or file's own path.
        return path!!
    }

    /**
     * Loads a local file resized to a square of LayoutHelper.dp(100f), turned upright from its
     * EXIF data.
     */
    fun getImageRequestWithResize(filePath: String): ImageRequest {
        val thumbSize = LayoutHelper.dp(100f)
        return ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(filePath)))
                .setResizeOptions(ResizeOptions(thumbSize, thumbSize))
                .setRotationOptions(RotationOptions.autoRotate())
                .build()
    }

    /**
     * Same local, auto-rotated load at full size.
     */
    fun getImageRequest(filePath: String): ImageRequest {
        return ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(filePath)))
                .setRotationOptions(RotationOptions.autoRotate())
                .build()
    }

    /**
     * Remote thumbnail resized like the local one, with BlurPostprocessor applied.
     */
    fun getThumbnailRequest(thumbUrl: String): ImageRequest {
        val size = LayoutHelper.dp(100f)
        return ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbUrl))
                .setResizeOptions(ResizeOptions(size, size))
                .setPostprocessor(BlurPostprocessor())
                .build()
    }

    /**
     * As getThumbnailRequest, but forceStaticImage makes an animated GIF decode only its first
     * frame.
     */
    fun getGifThumbnailRequest(thumbUrl: String): ImageRequest {
        val size = LayoutHelper.dp(100f)
        val imageDecodeOptions = ImageDecodeOptionsBuilder()
        imageDecodeOptions.setForceStaticImage(true)
        return ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbUrl))
                .setResizeOptions(ResizeOptions(size, size))
                .setImageDecodeOptions(ImageDecodeOptions(imageDecodeOptions))
                .setPostprocessor(BlurPostprocessor())
                .build()
    }

    /**
     * Draws the bitmap over white so transparent pixels become white and partly transparent ones
     * blend with it; the copy keeps the source config.
     */
    fun paintImageTransparencyIntoWhite(bitmap: Bitmap): Bitmap {
        val newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return newBitmap
    }

    /**
     * Case-insensitive check of the text after the last dot.
     */
    fun imageIsPng(imageUrl: String): Boolean {
        return imageUrl.substring(imageUrl.lastIndexOf(".") + 1).toLowerCase() == "png"
    }

    /**
     * Swaps stored width and height so they match the upright image: 4000x3000 tagged ROTATE_90
     * becomes 3000x4000. Mutates entry; an IOException from reading EXIF goes to the caller.
     */
    fun updateWidthHeightByRotationAngle(entry: MediaEntry) {
        val exif = ExifInterface(entry.path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Need position changing only for 90 and 270 degrees.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            val height = entry.height
            entry.height = entry.width
            entry.width = height
        }
    }

    /**
     * The authority is the package name plus ".provider" and has to match this app's declared
     * provider; FileProvider throws IllegalArgumentException for a file outside its configured
     * paths.
     */
    fun getFileUriViaFileProvider(mediaFile: File): Uri? {
        return FileProvider.getUriForFile(App.context, App.context.applicationContext.packageName + ".provider", mediaFile)
    }

    /**
     * Uses the local file at smartMediaPath when it exists, otherwise the remote URL only if
     * Fresco has it cached or auto-download is allowed. Null means nothing may be loaded now,
     * including when there is no URL.
     */
    fun getImageRequest(mediaItem: IMediaItem, autoDownloadAllowed: Boolean): ImageRequest? {
        return if (File(mediaItem.smartMediaPath).exists()) {
            ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(mediaItem.smartMediaPath)))
                    .setRotationOptions(RotationOptions.autoRotate())
                    .build()
        } else {
            val mediaUrl = mediaItem.mediaUrl ?: return null
            if (existsInFrescoCache(mediaUrl) || autoDownloadAllowed) {
                ImageRequest.fromUri(mediaUrl)
            } else {
                null
            }
        }
    }

    /**
     * Keyed by URL: a full file in the media cache named from the URL wins, then the cached or
     * permitted remote URL. With imgSize the request is resized to a square of
     * LayoutHelper.dp(imgSize), otherwise it loads full size; unlike the item version, no rotation
     * option is set.
     */
    fun getControlledImageRequest(mediaUrl: String, autoDownloadAllowed: Boolean, imgSize: Float? = null): ImageRequest? {
        val fullFileExists = File(getMediaPath(mediaUrl)).exists()
        return if (fullFileExists || existsInFrescoCache(mediaUrl) || autoDownloadAllowed) {
            val builder = ImageRequestBuilder.newBuilderWithSource(
                    if (fullFileExists) Uri.fromFile(File(getMediaPath(mediaUrl))) else Uri.parse(mediaUrl))
            imgSize?.let {
                val size = LayoutHelper.dp(it)
                builder.setResizeOptions(ResizeOptions(size, size))
            }
            builder.build()
        } else {
            null
        }
    }

    /**
     * Gives the blurred, resized thumbnail request only when the thumbnail is cached or
     * downloading is allowed, else null.
     */
    fun getControlledThumbnailRequest(thumbUrl: String, downloadAllowed: Boolean): ImageRequest? {
        return if (existsInFrescoCache(thumbUrl) || downloadAllowed) {
            val size = LayoutHelper.dp(100f)
            ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbUrl))
                    .setResizeOptions(ResizeOptions(size, size))
                    .setPostprocessor(BlurPostprocessor())
                    .build()
        } else {
            null
        }
    }

    /**
     * True when the decoded bitmap is in memory or the encoded image is on disk; the disk check is
     * synchronous and blocks the calling thread.
     */
    fun existsInFrescoCache(imageUrl: String): Boolean {
        val imagePipeline = Fresco.getImagePipeline()
        val uri = Uri.parse(imageUrl)
        return imagePipeline.isInBitmapMemoryCache(uri) || imagePipeline.isInDiskCacheSync(uri)
    }

    /**
     * Maps a URL to its expected file in the media cache; URLs with the same guessed file name
     * share one path.
     */
    fun getMediaPath(mediaUrl: String): String = getMediaCacheFolderPath() + URLUtil.guessFileName(mediaUrl, null, null)

    /**
     * Returns height divided by width, clamped to 0.3..2, and 1 when either side is zero.
     * Examples: 1000x3000 gives 3, clamped to 2; 4000x1000 gives 0.25, raised to 0.3; 1200x900
     * gives 0.75.
     */
    fun getImageRatio(width: Int, height: Int): Float {
        if (width == 0 || height == 0)
            return 1f
        var ratio = height.toFloat() / width.toFloat()
        if (ratio > 2f)
            ratio = 2f
        if (ratio < 0.3f)
            ratio = 0.3f
        return ratio
    }
}

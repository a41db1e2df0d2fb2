/*
 * Lets the user pick a chat background from a list of remote image names, the phone's gallery or
 * the built-in default, shows it as a preview and stores it on the device. Each adapter callback
 * sets adapter.currentPreview, and saveBackgroundImage then works from that value: it writes a
 * thumbnail and a full-size JPEG to two fixed paths in filesDir, or deletes them for the default,
 * and records the index in Preferences. After a write, onDownloadFinish clears Picasso's cache for
 * both paths and fetches them again. The companion object holds the paths and is also the lock
 * that serializes file writes.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.Preferences
import im.grouvi.app.helpers.BitmapHelper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.Size

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SetChatBackgroundActivity: ToolbarActivity(), ChatBackgroundsAdapter.ChatBackgroundItemsListener {
    /**
     * Both markers are negative, so they can never equal a list position, which starts at 0.
     */
    companion object Background {
        const val DEFAULT_SELECTED = -3
        const val GALLERY_SELECTED = -2

        /**
         * The path is fixed, so each save overwrites the previous background; the companion makes
         * these paths callable without an activity instance.
         */
        fun getBGFilePath(): String {
            return App.context.filesDir.absolutePath + "/background.jpg"
        }

        fun getBGThumbPath(): String {
            return App.context.filesDir.absolutePath + "/background_thumb.jpg"
        }
    }

    private var progress: ProgressBar? = null
    private var backgroundView: ImageView? = null
    private var backgroundList: RecyclerView? = null
    private val PICK_IMAGE = 123
    private var imageFromGallery: Uri? = null
    private var dpiSuffix = "hdpi"
    private var images: MutableList<String> = ArrayList()
    /**
     * The adapter gets the same list object, which is still empty here and is filled in onCreate.
     */
    private val adapter = ChatBackgroundsAdapter(images, -1, -1, this)
    /** Picasso holds its Target weakly: this keeps the running download. */
    private var downloader: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.settings_chat_settings_chat_background_title)
        // The suffix picks the density folder of the remote URL and the size the saved images are
        // scaled to.
        dpiSuffix = LayoutHelper.getDpiSuffix(resources.displayMetrics)

        setContentView(R.layout.activity_set_chat_background)

        progress = findViewById(R.id.background_progress)
        backgroundList = findViewById(R.id.backgrounds_list)
        backgroundView = findViewById(R.id.background_view)
        backgroundView?.setOnClickListener({ toggleFullViewMode() })
        backgroundList?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        images.addAll(resources.getStringArray(R.array.backgrounds))
        adapter.items = images
        // currentSelected and currentPreview both start from the stored choice;
        // saveBackgroundImage compares currentPreview with Preferences to skip downloading the
        // background that is already saved.
        adapter.currentSelected = Preferences.selectedBackground
        adapter.currentPreview = Preferences.selectedBackground

        // The small thumbnail file shows first, and the full file loads only if the thumbnail
        // succeeds; when no thumbnail exists, the default drawable stays and the full file is not
        // tried.
        Picasso.with(this)
                .load(File(getBGThumbPath()))
                .placeholder(R.drawable.chat_background)
                .error(R.drawable.chat_background)
                .into(backgroundView, object: Callback.EmptyCallback() {
                    override fun onSuccess() {
                        Picasso.with(this@SetChatBackgroundActivity)
                                .load(File(getBGFilePath()))
                                .placeholder(R.drawable.chat_background)
                                .error(R.drawable.chat_background)
                                .into(backgroundView)
                    }
                })

        backgroundList?.adapter = adapter
    }

    private fun toggleFullViewMode() {
        // Hiding the list leaves the preview full screen; a second tap brings the list back.
        if (backgroundList != null && backgroundList!!.visibility == View.VISIBLE) {
            backgroundList?.visibility = View.GONE
        } else {
            backgroundList?.visibility = View.VISIBLE
        }
    }

    override fun onGalleryClick() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The chosen image comes back through onActivityResult under PICK_IMAGE.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE)
    }

    override fun onDefaultClick() {
        backgroundView?.setImageResource(R.drawable.chat_background)
        adapter.currentPreview = DEFAULT_SELECTED
        adapter.notifyDataSetChanged()
        // Because currentPreview is DEFAULT_SELECTED, saving deletes the stored files instead of
        // writing new ones.
        saveBackgroundImage()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or one without a Uri changes nothing.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data?.data != null) {
            imageFromGallery = data.data
            try {
                // If decoding throws IOException, it is only logged, and neither the preview
                // marker nor the stored choice changes.
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageFromGallery)
                backgroundView?.setImageBitmap(bitmap)
                adapter.currentPreview = GALLERY_SELECTED
                adapter.notifyDataSetChanged()
                saveBackgroundImage()
            } catch (e: IOException) {
                LogHelper.e(e)
            }
        }
    }

    override fun onImageClick(position: Int) {
        adapter.currentPreview = position
        adapter.notifyDataSetChanged()
        progress?.visibility = View.VISIBLE
        // The thumbnail always comes from the mdpi folder and then becomes the placeholder for the
        // full-density image, so the preview never goes blank. The save runs only after both loads
        // succeed; if either fails, only the progress bar is hidden.
        Picasso.with(this).load(bgThumbUrl(images[position]))
                .into(backgroundView, object: Callback.EmptyCallback() {
                    override fun onSuccess() {
                        Picasso.with(this@SetChatBackgroundActivity).load(bgUrl(images[position], dpiSuffix))
                                .placeholder(backgroundView?.getDrawable())
                                .into(backgroundView, object: Callback.EmptyCallback() {
                                    override fun onSuccess() {
                                        progress?.visibility = View.GONE
                                        saveBackgroundImage()
                                    }

                                    override fun onError() {
                                        progress?.visibility = View.GONE
                                    }
                                })
                    }

                    override fun onError() {
                        progress?.visibility = View.GONE
                    }
                })
    }

    /**
     * Stores the previewed background locally (gallery image, default or downloaded one)
     * and remembers the choice.
     */
    private fun saveBackgroundImage() {
        // The gallery image is decoded again from the kept Uri, because the bitmap shown in the
        // view is not stored.
        if (adapter.currentPreview == GALLERY_SELECTED) {
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageFromGallery)
            saveBGToLocalStorage(bitmap,
                    ::onDownloadFinish,
                    LayoutHelper.getBgSizeForDpi(dpiSuffix))
        } else if (adapter.currentPreview == DEFAULT_SELECTED) {
            // With the files gone, the reload in onDownloadFinish finds nothing, so later loads
            // fall back to the default drawable.
            clearSavedBgFiles()
            onDownloadFinish()
        } else if (adapter.currentPreview != Preferences.selectedBackground) {
            // Download happens only when the previewed position differs from the stored one. The
            // Target writes the bitmap to disk and is kept in downloader until Picasso delivers
            // it.
            Picasso.with(this@SetChatBackgroundActivity)
                    .load(bgUrl(images[adapter.currentPreview], dpiSuffix))
                    .into(createDownloader(::onDownloadFinish).also { downloader = it })
        }
        // Remember the user's background choice
        Preferences.selectedBackground = adapter.currentPreview
    }

    /**
     * Drops the cached background files from Picasso and loads them again.
     */
    private fun onDownloadFinish() {
        // Invalidating before fetch makes later loads of these paths read the new files, not
        // cached bitmaps. After a file save, this runs on the worker thread.
        val ctx = this@SetChatBackgroundActivity
        Picasso.with(ctx).invalidate(File(getBGThumbPath()))
        Picasso.with(ctx).invalidate(File(getBGFilePath()))
        Picasso.with(ctx).load(File(getBGThumbPath())).fetch()
        Picasso.with(ctx).load(File(getBGFilePath())).fetch()
    }

    /**
     * onFinish runs on both success and failure; on failure the previously saved files stay in
     * place.
     */
    private fun createDownloader(onFinish: () -> Unit): Target {
        return object: Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                saveBGToLocalStorage(bitmap,
                        onFinish,
                        LayoutHelper.getBgSizeForDpi(dpiSuffix))
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                onFinish()
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
    }

    private fun saveBGToLocalStorage(bitmap: Bitmap, onFinish: () -> Unit, size: Size) {
        // Writing happens off the main thread. The lock on the companion stops two saves from
        // interleaving writes to the same two files, and onFinish runs after the lock is released.
        Thread(Runnable {
            synchronized(Background) {
                // The thumbnail is written first, matching the order in which onCreate reads them.
                writeBitmapToFile(bitmap, size.thumb(), getBGThumbPath())
                writeBitmapToFile(bitmap, size, getBGFilePath())
            }
            onFinish()
        }).start()
    }

    private fun clearSavedBgFiles() {
        File(getBGThumbPath()).delete()
        File(getBGFilePath()).delete()
    }

    /**
     * FileOutputStream truncates an existing file, so createNewFile returning false does no harm.
     * The bitmap is scaled to the target size with its aspect ratio kept, then JPEG-encoded at
     * quality 80. An IOException is only logged.
     */
    private fun writeBitmapToFile(bitmap: Bitmap, size: Size, path:String) {
        val file = File(path)
        try {
            file.createNewFile()
            val ostream = FileOutputStream(file)
            BitmapHelper().resizeAspectRatio(bitmap, size).compress(Bitmap.CompressFormat.JPEG, 80, ostream)
            ostream.flush()
            ostream.close()
        } catch (e : IOException) {
            LogHelper.e(e)
        }
    }
}

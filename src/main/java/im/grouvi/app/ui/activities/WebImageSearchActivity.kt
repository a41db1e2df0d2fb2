/*
 * Lets the user search the web for an image, pick one, and crop it into a file whose path the
 * caller supplies. Queries go through BingApiClient in pages of PAGE_SIZE, and each page is
 * appended to imageResults, which the grid adapter displays. The endless scroll listener requests
 * the next page while haveMoreDataToLoad is set. Tapping a tile downloads the full image through
 * the Fresco pipeline, writes it to targetFilePath, then opens UCrop on that same file. A
 * completed crop ends the activity with RESULT_OK.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.yalantis.ucrop.UCrop
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.adapters.EndlessScrollListener
import im.grouvi.app.adapters.ImagesSearchAdapter
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.backend.BingApiClient
import im.grouvi.app.entity.SearchImageResult
import im.grouvi.app.entity.SearchImageResultWrapper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.dialogs.AlertDialogFragment
import java.io.File
import java.io.IOException
import java.net.UnknownHostException

class WebImageSearchActivity : ToolbarActivity() {

    /**
     * Path from the "media_path" extra. The downloaded bitmap is written here and UCrop then
     * overwrites it in place, so the finished image is left at this path.
     */
    private var targetFilePath: String? = null
    /**
     * From the "crop_oval" extra and passed to MediaHelper.defaultConfig when the crop screen is
     * configured.
     */
    private var cropPreviewOval: Boolean = false
    /**
     * Last submitted query. It stays null until the first submit, which keeps the scroll listener
     * from loading anything before then.
     */
    private var searchQuery: String? = null
    /**
     * Text from the "search_web_text" extra, used only to prefill the search field.
     */
    private var groupName: String? = null
    private var imagesSearchAdapter: ImagesSearchAdapter? = null
    private var imagesGridView: GridView? = null
    private val PAGE_SIZE = 150
    private var noResultsTextView: TextView? = null
    /**
     * Start index of the next page to request. 0 means a fresh search, and each successful page
     * adds PAGE_SIZE, so after two pages it is 300.
     */
    private var offset: Int = 0
    private var searchProgressBar: View? = null
    /**
     * Cleared when a page returns fewer than PAGE_SIZE items, which stops further loads until the
     * next submit sets it again.
     */
    private var haveMoreDataToLoad: Boolean = false
    private var searchView: SearchView? = null
    /**
     * Blocks a second download from starting while one is in flight. It is reset on both success
     * and failure.
     */
    private var downloadingFullSizeImage: Boolean = false

    internal val imageResults = ArrayList<SearchImageResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_image_search)

        targetFilePath = intent.getStringExtra("media_path")
        groupName = intent.getStringExtra("search_web_text")
        cropPreviewOval = intent.getBooleanExtra("crop_oval", false)

        imagesGridView = findViewById(R.id.images_grid_view) as GridView?
        noResultsTextView = findViewById(R.id.no_results_text_view) as TextView?
        searchProgressBar = findViewById(R.id.search_progress_bar)

        haveMoreDataToLoad = true
        imagesSearchAdapter = ImagesSearchAdapter(this)
        imagesGridView?.adapter = imagesSearchAdapter
        // Loads the next page when the grid is scrolled near its end, but only after a query was
        // submitted and while more data is expected.
        imagesGridView?.setOnScrollListener(object : EndlessScrollListener() {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                val query = searchQuery
                if (haveMoreDataToLoad && query != null) {
                    searchForImages(query)
                }
            }
        })
        noResultsTextView?.visibility = View.GONE

        setImageDownloadListener()
    }

    private fun setImageDownloadListener() {
        imagesGridView!!.setOnItemClickListener { parent, view, position, id ->
            if (!downloadingFullSizeImage) {
                downloadingFullSizeImage = true
                val progressBar = view.findViewById<View>(kg.jia.R.id.progress_bar)
                val imageShade = view.findViewById<View>(R.id.image_shade)
                progressBar.visibility = View.VISIBLE
                imageShade.visibility = View.VISIBLE
                val result = imageResults[position]

                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(result.imageUrl)).build()
                // With CallerThreadExecutor the callbacks run on whatever thread delivers the
                // result, so the view changes below are posted to the tapped view.
                Fresco.getImagePipeline().fetchDecodedImage(request, App.context).subscribe(object : BaseBitmapDataSubscriber() {
                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                        imageFailure()
                    }

                    override fun onNewResultImpl(bitmap: Bitmap?) {
                        if (bitmap == null) {
                            imageFailure()
                            return
                        }
                        var finalBitmap = bitmap
                        // PNG transparency is painted white before the bitmap is saved.
                        if (MediaHelper.imageIsPng(result.imageUrl!!)) {
                            finalBitmap = MediaHelper.paintImageTransparencyIntoWhite(finalBitmap)
                        }

                        // A failed write takes the same route as a failed download: the tile's
                        // overlay is hidden and an alert is shown.
                        if (!MediaHelper.saveBitmapToFile(finalBitmap, targetFilePath!!, 90)) {
                            imageFailure()
                            return
                        }
                        downloadingFullSizeImage = false
                        val file = File(targetFilePath!!)
                        cropImage(file)
                        view.post {
                            progressBar.visibility = View.GONE
                            imageShade.visibility = View.GONE
                        }
                    }

                    private fun imageFailure() {
                        downloadingFullSizeImage = false
                        view.post {
                            progressBar.visibility = View.GONE
                            imageShade.visibility = View.GONE
                            AlertDialogFragment.newAlertMessage(R.string.chat_attachment_can_not_load_image).show(supportFragmentManager, "alert_message")
                        }
                    }
                }, CallerThreadExecutor.getInstance())
            }
        }
    }

    fun cropImage(file: File) {
        // Source and destination are the same file, so the crop replaces the downloaded image.
        val crop = UCrop.of(Uri.fromFile(file), Uri.fromFile(file))
        MediaHelper.defaultConfig(crop, cropPreviewOval).start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        searchView?.clearFocus()

        // Only a completed crop closes the screen. A cancelled crop returns here and the user can
        // pick another image.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.web_image_search, menu)
        val searchItem = menu.findItem(R.id.search_button)
        searchView = searchItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Opens the search field right away. The prefilled group name is set without submitting,
        // so no search runs until the user submits.
        searchView?.onActionViewExpanded()
        searchView?.queryHint = getString(R.string.web_image_search_placeholder)

        if (!TextUtils.isEmpty(groupName)) {
            searchView?.setQuery(groupName, false)
        }

        val queryTextListener = object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(cs: String): Boolean {
                if (TextUtils.isEmpty(cs)) {
                    imageResults.clear()
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // A new submit restarts paging. Offset 0 makes updateGridView replace the old
                // results instead of appending to them.
                haveMoreDataToLoad = true
                offset = 0
                searchQuery = query
                searchForImages(query)
                return false
            }
        }
        searchView!!.setOnQueryTextListener(queryTextListener)
        return true
    }

    private fun searchForImages(query: String) {
        searchProgressBar?.visibility = View.VISIBLE
        noResultsTextView?.visibility = View.GONE

        subscribe(BingApiClient.service.search(query, "Medium", offset, PAGE_SIZE), object : ApiSubscriberNew<SearchImageResultWrapper>() {
            override fun onSuccess(imagesWrapper: SearchImageResultWrapper) {
                val value = imagesWrapper.value
                // A short page marks the end of the results, for example 40 items when 150 were
                // requested.
                if (value.size < PAGE_SIZE) {
                    haveMoreDataToLoad = false
                }
                updateGridView(value as MutableList<SearchImageResult>)
            }

            override fun onError(throwable: Throwable) {
                searchProgressBar?.visibility = View.GONE
                noResultsTextView?.visibility = View.VISIBLE
                imagesGridView?.visibility = View.GONE
                // Only I/O errors, which include an unknown host, add the no-connection alert.
                // Every error shows the no-results view and hides the grid.
                if (throwable is UnknownHostException || throwable is IOException) {
                    AlertDialogFragment.newAlertMessage(R.string.no_internet_connection).show(supportFragmentManager, "alert_message")
                }
            }

            override fun onFinish() {
                searchProgressBar?.visibility = View.GONE
            }
        })
    }

    private fun updateGridView(imageList: MutableList<SearchImageResult>) {
        // An empty first page shows the no-results text. An empty later page falls through,
        // appends nothing and still advances offset.
        if (offset == 0 && imageList.size == 0) {
            noResultsTextView?.visibility = View.VISIBLE
            imagesGridView?.visibility = View.GONE
            return
        }
        noResultsTextView?.visibility = View.GONE
        imagesGridView?.visibility = View.VISIBLE

        // The first page of a search replaces everything shown before and scrolls the grid back to
        // the top.
        if (offset == 0) {
            imageResults.clear()
            imagesGridView?.smoothScrollToPosition(0)
        }

        var list = imageList
        // The new page is checked against the tail of imageResults before it is appended.
        if (imageResults.size > 3) {
            list = removeDuplicates(imageList)
        }
        imageResults.addAll(list)

        // Offset advances by the full page size even when duplicates were removed, so the next
        // request starts right after the page just requested.
        offset += PAGE_SIZE

        imagesSearchAdapter?.setImageResults(imageResults)
        imagesSearchAdapter?.notifyDataSetChanged()
    }

    private fun removeDuplicates(imageList: MutableList<SearchImageResult>): MutableList<SearchImageResult> {
        // drop new items that match any of the last ten existing results
        for (i in 1..10) {
            // Matching uses SearchImageResult equality, and remove drops only the first equal item
            // in the new page.
            if (imageList.contains(imageResults[imageResults.size - i])) {
                imageList.remove(imageResults[imageResults.size - i])
            }
        }

        return imageList
    }
}

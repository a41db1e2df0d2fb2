/*
 * Shows one image in a pager and offers share and save-to-gallery actions, all working from the
 * image URL passed in the launching intent. `start` puts that URL in the intent. `onCreate`
 * attaches a `SingleMediaViewAdapter`, wires the share button and calls `setImageUrls`, which
 * subclasses may override to fill both URLs. Only then does it hand the thumbnail and full URL to
 * the adapter.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import im.grouvi.app.R
import im.grouvi.app.adapters.SingleMediaViewAdapter
import im.grouvi.app.helpers.MediaHelper

open class SingleImageViewActivity : BaseMediaViewActivity() {
    companion object {
        const val keyImageUrl = "image_url"

        /**
         * A null URL starts nothing, so this path never opens the screen without the extra.
         */
        fun start(context: Context, imageUrl: String?) {
            if (imageUrl != null) {
                val intent = Intent(context, SingleImageViewActivity::class.java)
                intent.putExtra(keyImageUrl, imageUrl)
                context.startActivity(intent)
            }
        }
    }

    protected var imageUrl: String? = null
    get() = field
    set(value) {
        field = value
    }

    protected var thumbUrl: String? = null
    get() = field
    set(value) {
        field = value
    }

    protected lateinit var adapter: SingleMediaViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = SingleMediaViewAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        shareImage.setOnClickListener {
            // The URL is read at click time, and a null or empty value shares nothing.
            imageUrl?.let { it ->
                if (!TextUtils.isEmpty(it)) MediaHelper.shareFrescoImage(this, it)
            }
        }
        // `setImageUrls` must run before `setItem`, or the adapter would receive the initial null
        // URLs.
        setImageUrls()
        adapter.setItem(thumbUrl, imageUrl)
    }

    protected open fun setImageUrls() {
        imageUrl = intent.getStringExtra(keyImageUrl)
        // With no separate thumbnail, the full image serves as its own.
        thumbUrl = imageUrl
    }

    override fun getMediaPath(): String {
        // When no URL is set, callers get an empty path rather than null.
        return imageUrl ?: ""
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save_to_gallery -> saveToGallery()
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // The save item falls through to here and is reported as handled.
        return true
    }

    override fun saveToGallery() {
        val url = imageUrl
        if (url != null) {
            // Without a URL, saving silently does nothing.
            MediaHelper.saveImageFromFrescoCache(url)
        }
    }
}

/*
 * Loads an HTML path from the launch extras into a WebView with JavaScript enabled and puts the
 * title from the same extras in the toolbar. A WebViewClient hides the progress view when a page
 * finishes. When a load fails, it swaps the WebView for the error text.
 */
package im.grouvi.app.ui.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.rey.material.widget.ProgressView
import im.grouvi.app.Constants
import im.grouvi.app.R

class HtmlViewerActivity : ToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Extras must be present, because every read below uses !! and throws without them.
        val intent = getIntent()
        val webView = findViewById<WebView>(R.id.webview)
        val progressBar = findViewById<ProgressView>(kg.jia.R.id.progress_bar)
        val errorText = findViewById<TextView>(kg.jia.R.id.error_text)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Callers can force a fresh load with the no-cache flag. Otherwise cached content is used
        // when present, and the network only as a fallback.
        if (intent.extras!!
                .getBoolean(Constants.KEY_DO_NOT_USE_CACHE, false)
        ) {
            webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        } else {
            webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                super.onPageFinished(webView, url)
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Any error reported here hides the whole WebView in favor of the error text.
                webView.visibility = View.GONE
                errorText.visibility = View.VISIBLE
            }
        }
        val title = intent.extras!!
            .getString(Constants.KEY_TITLE)
        val localHtmlPath = intent.extras!!
            .getString(Constants.KEY_LOCAL_HTML_PATH)

        setToolbarTitle(title)
        webView.loadUrl(localHtmlPath)
    }
}

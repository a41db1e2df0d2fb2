/*
 * Rewrites outgoing requests in one shared interceptor. It reads the key from resources and the
 * user agent from preferences on every request, so a user agent stored later takes effect without
 * rebuilding the client.
 */
package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.Preferences

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

// Adds the Bing subscription key and, if known, the webview user agent to every request.
object BingHeadersInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
            .header("Ocp-Apim-Subscription-Key", App.s(R.string.bing_key))
            .method(request.method(), request.body())
        val userAgent = Preferences.webviewUserAgent
        // When no user agent is stored, this interceptor sets no User-Agent header.
        if (userAgent != null) {
            builder.header("User-Agent", userAgent)
        }
        return chain.proceed(builder.build())
    }
}

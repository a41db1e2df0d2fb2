/*
 * Keeps one running Downloader per URL in a concurrent map. startDownloader registers a downloader
 * before starting it, and each Downloader removes its URL when it finishes or fails.
 */
package im.grouvi.app.core

import java.util.concurrent.ConcurrentHashMap

object DownloaderPool {

    private val downloaders = ConcurrentHashMap<String, Downloader>()

    fun startDownloader(url: String, path: String): Downloader {
        val downloader = Downloader(url, path).also {
            // Putting a URL that is already present replaces the earlier entry.
            downloaders[url] = it
        }

        downloader.start()

        return downloader
    }

    fun removeDownloader(url: String) {
        downloaders.remove(url)
    }

    fun getDownloader(url: String): Downloader? {
        return if (downloaders.containsKey(url)) {
            downloaders[url]
        } else null
    }
}

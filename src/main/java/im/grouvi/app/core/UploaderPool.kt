/*
 * Keeps running uploaders keyed by file path, one per path, with a newer start replacing the old
 * entry, and announces each started uploader on uploaderSubject. Uploader removes its own entry
 * when its upload completes or fails.
 */
package im.grouvi.app.core

import rx.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

object UploaderPool {
    private val uploaders = ConcurrentHashMap<String, Uploader>()
    val uploaderSubject = PublishSubject.create<Uploader>()

    fun startUploader(path: String, credentials: Map<String, String>): Uploader {
        val uploader = Uploader(path, credentials)
        uploaders[path] = uploader
        uploader.start()
        uploaderSubject.onNext(uploader)
        return uploader
    }

    fun removeUploader(path: String) {
        uploaders.remove(path)
    }

    fun getUploader(path: String): Uploader? {
        return if (uploaders.containsKey(path)) uploaders[path] else null
    }
}

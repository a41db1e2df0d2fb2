/*
 * Tracks video converters by attachment media path, starting each one and announcing it on
 * converterSubject. The concurrent map lets lookups and removals come from different threads.
 */
package im.grouvi.app.core

import im.grouvi.app.entity.attachment.VideoAttachment

import rx.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

object ConverterPool {

    private val converters = ConcurrentHashMap<String, VideoConverter>()
    val converterSubject = PublishSubject.create<VideoConverter>()

    fun startConverter(attachment: VideoAttachment): VideoConverter {
        val converter = VideoConverter(attachment)
        // A second start for the same mediaPath replaces the stored converter; the earlier one is
        // not stopped here.
        converters.put(attachment.mediaPath, converter)
        converter.start()
        // Subscribers only hear of a converter after start has been called.
        converterSubject.onNext(converter)
        return converter
    }

    fun removeConverter(path: String) {
        converters.remove(path)
    }

    fun getConverter(path: String): VideoConverter? {
        return if(converters.containsKey(path)) {
            converters.get(path)
        } else { null }
    }
}

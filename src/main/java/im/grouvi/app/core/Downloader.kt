/*
 * Downloads a URL to a file on a background thread and reports progress as fractions from 0 to 1.
 * Bytes go first into a sibling file with the "_dl" suffix, which is renamed to the target path
 * once the stream ends and deleted on any failure. The observable does no work until start
 * subscribes it, and the subject then re-emits its progress and terminal event to listeners.
 * Cancellation is a shared flag that the reading loop polls, and in every case the finally block
 * unregisters the URL from DownloaderPool.
 */
package im.grouvi.app.core

import im.grouvi.app.AppSession
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import okhttp3.Request
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

class Downloader(url: String, private val path: String) {

    /**
     * The target path is only written by the rename after a full read, so callers never see a
     * partly written file there.
     */
    private val downloadingPath = path + DOWNLOADING_SUFFIX

    @Volatile
    private var cancelled = false

    /**
     * A BehaviorSubject hands its latest progress value to listeners that subscribe late, and it
     * also receives onCompleted or onError.
     */
    val subject: BehaviorSubject<Float> = BehaviorSubject.create()

    /**
     * Emits 0 first, then the fraction read so far when the length is known. Any failure or cancel deletes the partial file
     * and ends with onError.
     */
    private val observable = Observable.create<Float> { subscriber ->
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            val file = File(downloadingPath)
            val dir = file.parentFile

            if (!dir.exists()) {
                dir.mkdirs()
            }

            val request = Request.Builder()
                .url(url)
                .build()
            val response = AppSession.httpClient.newCall(request).execute()

            // Non-success responses are closed here and rethrown, so the catch below deletes the
            // partial file and reports onError.
            if (!response.isSuccessful) {
                response.close()
                throw TransferFailedException("Invalid Response")
            }

            val body = response.body()!!
            val bufferSize = 4096
            inputStream = body.byteStream()
            val contentLength = body.contentLength()

            outputStream = FileOutputStream(file)
            var readTotal: Long = 0
            val buffer = ByteArray(bufferSize)

            subscriber.onNext(0f)
            while (true) {
                // Polled once per chunk, so a cancel takes effect only after the current read
                // returns.
                if (cancelled) {
                    throw TransferFailedException("Cancelled")
                }

                val count = inputStream!!.read(buffer)
                if (count == -1) {
                    outputStream!!.flush()

                    renameDownloadedFile()

                    subscriber.onCompleted()
                    break
                }

                readTotal += count
                // contentLength is -1 when unknown, and then only the initial 0 is emitted. For
                // example, 4096 of 8192 bytes gives 0.5.
                if (contentLength > 0) {
                    val progress: Float = 1f * readTotal / contentLength
                    subscriber.onNext(progress)
                }

                outputStream!!.write(buffer, 0, count)
            }
        } catch (e: IOException) {
            removeFailedFile()
            subscriber.onError(e)
        } catch (e: IllegalArgumentException) {
            removeFailedFile()
            subscriber.onError(e)
        } catch (e: TransferFailedException) {
            removeFailedFile()
            subscriber.onError(e)
        } finally {
            try {
                inputStream?.close()
            } catch (ignored: IOException) {
            }

            try {
                outputStream?.close()
            } catch (ignored: IOException) {
            }

            // Runs on success, error and cancel alike, removing this URL from the pool.
            DownloaderPool.removeDownloader(url)
        }
    }

    /**
     * sample passes on at most one progress value per 25 ms. subscribeOn moves the whole blocking
     * download onto the IO scheduler.
     */
    fun start() {
        observable
            .sample(25, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(subject)
    }

    fun cancel() {
        cancelled = true
    }

    private fun removeFailedFile() {
        File(downloadingPath).delete()
    }

    private fun renameDownloadedFile() {
        File(downloadingPath).renameTo(File(path))
    }

    companion object {
        private const val DOWNLOADING_SUFFIX = "_dl"
    }
}

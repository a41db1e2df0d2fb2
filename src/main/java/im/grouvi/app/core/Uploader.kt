/*
 * Uploads one file as a multipart form post built from the supplied credentials and reports its
 * progress. Nothing runs until start(), which subscribes the deferred upload on the io scheduler
 * and samples its progress fractions every 25 ms into progressSubject. It also builds observable,
 * which ignores progress and emits the final media URL once the upload completes. The upload body
 * sets key and requestBody, which the URL and cancel() depend on, and removes this uploader from
 * UploaderPool when the upload ends either way.
 */
package im.grouvi.app.core

import android.util.Log
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.AmazonApiClient
import im.grouvi.app.backend.ProgressRequestBody
import im.grouvi.app.helpers.MediaHelper
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

class Uploader(val path: String, incomingCredentials: Map<String, String>) {
    private val TAG = "Uploader"

    private val progressObservable = Observable.create<Float> { subscriber ->
        val file = File(path)

        val name = file.name
        val mimeType = MediaHelper.getMimeType(path)

        val params = HashMap<String, String?>(incomingCredentials)
        // The form's target URL comes from the "action" entry, which is taken out so it is not
        // also sent as a field; without that entry url!! below throws.
        val url = params.remove("action")

        // The ${filename} placeholder in the key is filled with the file's name, so
        // "up/${filename}" for photo.jpg becomes "up/photo.jpg". The result is kept for the URL
        // that observable emits.
        key = params["key"]?.replace("\${filename}", name)
        params["key"] = key
        params["Content-Type"] = mimeType
        params["utf8"] = true.toString()

        val fields = HashMap<String, RequestBody>()

        params.forEach {
            fields[it.key] = RequestBody.create(MediaType.parse("text/plain"), it.value)
        }

        requestBody = ProgressRequestBody(file, MediaType.parse(mimeType), object : ProgressRequestBody.Listener {
            override fun onProgressUpdate(fraction: Float) {
                subscriber.onNext(fraction)
            }
        })

        AmazonApiClient.service.upload(url!!, fields, requestBody!!)
                .subscribe(object : Subscriber<ResponseBody>() {
                    override fun onNext(response: ResponseBody?) {
                        subscriber.onNext(1f)
                    }

                    override fun onCompleted() {
                        subscriber.onCompleted()
                        UploaderPool.removeUploader(path)
                    }

                    override fun onError(e: Throwable?) {
                        Log.e(TAG, "error: ", e)
                        subscriber.onError(e)
                        UploaderPool.removeUploader(path)
                    }

                })
    }

    /**
     * Because this is a BehaviorSubject, a subscriber that arrives late still gets the latest
     * fraction.
     */
    val progressSubject = BehaviorSubject.create<Float>()
    var observable: Observable<String>? = null
    var key: String? = null
    var requestBody: ProgressRequestBody? = null

    fun start() {
        this.progressObservable.sample(25, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(progressSubject)

        observable = Observable.create { subscriber ->
            progressSubject.subscribe(object : Subscriber<Float>() {
                override fun onNext(t: Float?) {}
                override fun onCompleted() {
                    subscriber.onNext(App.s(R.string.media_upload_url) + "/" + key!!)
                    subscriber.onCompleted()
                }

                override fun onError(e: Throwable?) {
                    subscriber.onError(e)
                }
            })
        }
    }

    fun cancel() {
        if (requestBody != null) {
            requestBody!!.cancel()
        }
    }
}

package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

import rx.Observable

/**
 * Form upload to the storage service (S3 style), built once on first access. It has no logging
 * interceptor: logging a body would read the whole file once more.
 */
object AmazonApiClient {

    interface Service {
        /**
         * Posts to the absolute url from the upload credentials: the credential fields first, then
         * the file as the "file" part, which such forms require to come last.
         */
        @Multipart
        @POST
        fun upload(
            @Url url: String,
            @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
            @Part("file\"; filename=\"file") file: RequestBody
        ): Observable<ResponseBody>
    }

    val service: Service

    init {
        // The base URL is never used, since every call passes an absolute @Url.
        val retrofit = Retrofit.Builder()
            .baseUrl(App.s(R.string.media_upload_url) + "/")
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(AppSession.httpClient)
            .build()

        service = retrofit.create(Service::class.java)
    }
}

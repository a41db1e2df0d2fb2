/*
 * Builds one shared Retrofit client for a link preview endpoint that offers two views of the same
 * request. One is the raw response body as an RxJava 1 Observable, the other an Attachment parsed
 * by Gson as an RxJava 2 Single. Both call adapter factories are registered, so Retrofit picks the
 * one matching each method's return type. The init block runs once, on first access of the object.
 */
package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.entity.attachment.Attachment

import io.reactivex.Single

import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

object LinkPreviewApiClient {

    interface Service {
        @GET("link-preview")
        fun linkPreview(@Query("url") url: String): Observable<ResponseBody>

        @GET("link-preview")
        fun generateAttachment(@Query("url") url: String): Single<Attachment>
    }

    @get:JvmName("service")
    val service: Service

    init {
        val httpBuilder = AppSession.httpClient.newBuilder()

        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpBuilder.addInterceptor(loggingInterceptor)

        val retrofit = Retrofit.Builder()
            .baseUrl(App.s(R.string.link_preview_api_url) + "/")
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpBuilder.build())
            .build()

        service = retrofit.create(Service::class.java)
    }

    fun getService(): Service {
        return service
    }
}

/*
 * Builds the Retrofit client once, on first access to the object. It parses JSON with the app's
 * shared Gson and returns Flowables, for use with RxJava 2 subscribers. Its HTTP log level is
 * fixed at BODY, whatever the build type.
 */
package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.entity.Article

import io.reactivex.Flowable

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Shared Retrofit service for the posts (articles) API, built once on first access.
 */
object PostsApiClient {

    interface Service {
        /**
         * The id fills the path segment, so article(42) requests articles/42 under the posts base
         * URL.
         */
        @GET("articles/{id}")
        fun article(@Path("id") id: Long): Flowable<Article>

        /**
         * Each id is sent as its own ids[] value, e.g. ids[]=1&ids[]=2.
         */
        @GET("articles")
        fun articles(@Query("ids[]") ids: List<Long>): Flowable<List<Article>>
    }

    /**
     * Assigned once, in init, and shared by every caller.
     */
    val service: Service

    init {
        // newBuilder keeps the session client's settings and connection pool. The logging
        // interceptor is added only to this copy.
        val httpBuilder = AppSession.httpClient.newBuilder()
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpBuilder.addInterceptor(loggingInterceptor)

        val retrofit = Retrofit.Builder()
            .baseUrl(App.s(R.string.posts_api_url))
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpBuilder.build())
            .build()

        service = retrofit.create(Service::class.java)
    }
}

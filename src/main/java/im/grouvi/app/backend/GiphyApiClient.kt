/*
 * Builds one shared Retrofit client for a GIF API with search and trending calls. Both calls take
 * the API key per call as a query parameter, not through an interceptor. The init block runs once,
 * on first access, and copies the shared OkHttp client. It then adds a header-level logger and
 * creates the Service proxy that both the property and getService return.
 */
package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GiphyImageSearchResults
import im.grouvi.app.GsonFactory
import im.grouvi.app.R

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

object GiphyApiClient {

    interface Service {
        /**
         * Resolved against the base URL (the giphy_api_url setting), whose trailing slash keeps
         * its last path part: .../giphy/ gives .../giphy/search.
         */
        @GET("search")
        fun search(
            @Query("q") query: String,
            @Query("api_key") apiKey: String
        ): Observable<GiphyImageSearchResults>

        /**
         * Resolves against the same base URL as search and sends only the key.
         */
        @GET("trending")
        fun trending(
            @Query("api_key") apiKey: String
        ): Observable<GiphyImageSearchResults>
    }

    /**
     * Compiles as service() so the getter does not clash with getService().
     */
    @get:JvmName("service")
    val service: Service

    init {
        val httpBuilder = AppSession.httpClient.newBuilder()
        val loggingInterceptor = HttpLoggingInterceptor()
        // HEADERS logs request and response lines and headers but not bodies, so large result
        // pages stay out of the log.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        httpBuilder.addInterceptor(loggingInterceptor)

        val retrofit = Retrofit.Builder()
            .baseUrl(App.s(R.string.giphy_api_url))
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(httpBuilder.build())
            .build()

        service = retrofit.create(Service::class.java)
    }

    fun getService(): Service {
        return service
    }
}

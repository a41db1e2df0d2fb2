/*
 * Builds one shared Retrofit client for an image search endpoint, returning search results as
 * RxJava 1 Observables parsed with the app's Gson instance. The object's init block runs once, on
 * first access. It copies the shared OkHttp client, adds the header interceptor and a body logger,
 * and creates the Service proxy that both the property and getService return.
 */
package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.entity.SearchImageResultWrapper

import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

import rx.Observable

object BingApiClient {

    interface Service {
        @GET("search")
        fun search(
            @Query("q") query: String,
            @Query("size") size: String,
            @Query("offset") offset: Int,
            @Query("count") count: Int
        ): Observable<SearchImageResultWrapper>
    }

    /**
     * The JvmName annotation makes the getter compile as service(), so it does not clash on the
     * JVM with the explicit getService() below.
     */
    @get:JvmName("service")
    val service: Service

    init {
        // newBuilder shares the app client's connection pool and settings, while the interceptors
        // added here apply only to this copy.
        val httpBuilder = AppSession.httpClient.newBuilder()
            .addInterceptor(BingHeadersInterceptor)
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        // The logger is added after the header interceptor, so the logged requests already carry
        // the headers that interceptor sets.
        httpBuilder.addInterceptor(loggingInterceptor)

        val retrofit = Retrofit.Builder()
            .baseUrl(App.s(R.string.bing_image_search_url))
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

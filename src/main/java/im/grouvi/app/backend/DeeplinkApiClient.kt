/*
 * Builds one shared Retrofit client for a single GET endpoint that returns a ClickedLink as an
 * RxJava 1 Observable. The init block runs once, on first access of the object, so the stored user
 * agent is read only at that moment. If it is null then, no header interceptor is installed, and a
 * value saved later has no effect until the process restarts. Otherwise a network interceptor sets
 * JSON Accept and the user agent on each request.
 */
package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.ClickedLink

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

import rx.Observable

object DeeplinkApiClient {

    interface Service {
        /**
         * Takes no parameters, so only the headers set in init vary the request.
         */
        @GET("clicked_link")
        fun clickedLink(
        ): Observable<ClickedLink>
    }

    @get:JvmName("service")
    val service: Service

    init {
        val httpBuilder = AppSession.httpClient.newBuilder()
        val userAgent = Preferences.webviewUserAgent
        if (userAgent != null) {
            // A network interceptor runs after OkHttp's own header handling, so this User-Agent
            // replaces the default on the wire. It is skipped for responses served from cache.
            httpBuilder.addNetworkInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    // userAgent is the non-null value captured during init, not a fresh read of
                    // preferences.
                    return chain.proceed(
                        request.newBuilder()
                            .header("Accept", "application/json")
                            .header("User-Agent", userAgent)
                            .method(request.method(), request.body())
                            .build()
                    )
                }
            })
        }
        // An application interceptor runs before network interceptors, so the logged request does
        // not show the Accept and User-Agent headers added above.
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpBuilder.addInterceptor(loggingInterceptor)

        val retrofit = Retrofit.Builder()
            .baseUrl(App.s(R.string.deeplink_api_url))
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

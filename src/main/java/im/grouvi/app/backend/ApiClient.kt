package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R

import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's own REST API, built once on first access. Every request of a signed-in device carries
 * its access token as "Authorization: Bearer <token>"; the server knows the device and user by it.
 */
object ApiClient {

    /**
     * Kotlin callers use either `ApiClient.service` or `ApiClient.getService()`; Java uses
     * `ApiClient.INSTANCE.getService()`.
     */
    @get:JvmName("service")
    val service: ApiService

    fun getService(): ApiService = service

    init {
        val httpBuilder = AppSession.httpClient.newBuilder()
            // The token is read on every request, so a sign-in or sign-out takes effect at once.
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                val token = AppSession.accessToken
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            })
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level =
            if (App.s(R.string.is_release) == "false") HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        httpBuilder.addInterceptor(loggingInterceptor)

        val retrofit = Retrofit.Builder()
            .baseUrl(App.s(R.string.api_url))
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpBuilder.build())
            .build()

        service = retrofit.create(ApiService::class.java)
    }
}

/*
 * Sets up the application process: attachBaseContext applies the locale wrapper and MultiDex, and
 * onCreate returns early in the LeakCanary analyzer process, otherwise assigning instance, moving
 * legacy auth and user data into Preferences, and starting Fresco, Crashlytics and device, upload
 * and update sync. The resource helpers in the companion read instance, so they work only after
 * onCreate has set it.
 */
package im.grouvi.app

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.support.multidex.MultiDex
import android.support.v4.content.ContextCompat
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.squareup.leakcanary.LeakCanary
import im.grouvi.app.core.BackgroundManager
import im.grouvi.app.core.ChatManager
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.Preferences
import im.grouvi.app.core.RemoteDataManager
import im.grouvi.app.core.SoftUpdateManager
import im.grouvi.app.core.database.SettingsManager
import im.grouvi.app.core.mqtt.SocketManager
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.AuthData
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.DeviceHelper
import im.grouvi.app.helpers.LocaleHelper
import im.grouvi.app.jobs.NotificationsSyncer
import im.grouvi.app.managers.NetworkManager
import im.grouvi.app.mqttclient.MqttAndroidClient
import io.fabric.sdk.android.Fabric

class App : Application() {

    var socketClient: MqttAndroidClient? = null

    /**
     * Runs before onCreate; MultiDex.install needs the attached base context, so it follows the
     * super call.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        LogHelper.logWithTag("Sync Performance", "App created")

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return
        }

        LeakCanary.install(this)

        // Assigned before every later step so App.context and the companion helpers are usable by
        // the code that follows.
        instance = this
        prepareAuthData()

        BackgroundManager.init(this)

        initFresco()

        // Reading each Kotlin object here makes its initializer run now, during startup, instead
        // of on first use elsewhere.
        val networkManager: NetworkManager = NetworkManager
        val socketManager: SocketManager = SocketManager
        val chatManager: ChatManager = ChatManager
        val notificationsSyncer: NotificationsSyncer = NotificationsSyncer
        val remoteDataManager: RemoteDataManager = RemoteDataManager

        DeviceHelper.syncDeviceInfoToServer()

        Fabric.with(this, Crashlytics())

        ChatManager.failUploading().subscribeInBackground()
        SoftUpdateManager.sync()
    }

    /**
     * Migrates once: both keys must be present and the device id nonzero, since 0 is the default
     * for a missing long; if either is absent neither key is touched. Removing the old keys makes
     * the next launch skip this branch.
     */
    private fun prepareAuthData() {
        // move separately stored auth keys into AuthData
        val accessToken: String? = Preferences.preferences.getString("access_token", null)
        val deviceId: Long = Preferences.preferences.getLong("device_id", 0)

        if (accessToken != null && deviceId != 0L) {
            val authData = AuthData()
            authData.accessToken = accessToken
            authData.deviceId = deviceId

            Preferences.authData = authData
            Preferences.preferences.edit()
                    .remove("access_token")
                    .remove("device_id")
                    .apply()
        }

        // The old stored user moves once, like the keys above; with none, Preferences.user is
        // left as it was.
        val user = SettingsManager.getUser()
        if (user != null) {
            Preferences.user = user
            SettingsManager.removeUser()
        }
    }

    private fun initFresco() {
        // Images go under the external cache directory in an images folder, capped at 50 MiB
        // normally and 10 or 5 MiB on low or very low disk space; 50 * 1024 * 1024 gives
        // 52,428,800 bytes.
        val diskCacheConfig = DiskCacheConfig.newBuilder(this)
                .setBaseDirectoryPath(externalCacheDir)
                .setBaseDirectoryName("images")
                .setMaxCacheSize((50 * 1024 * 1024).toLong())
                .setMaxCacheSizeOnLowDiskSpace((10 * 1024 * 1024).toLong())
                .setMaxCacheSizeOnVeryLowDiskSpace((5 * 1024 * 1024).toLong())
                .build()

        val imagePipelineConfig = ImagePipelineConfig.newBuilder(this)
                .setMainDiskCacheConfig(diskCacheConfig)
                .setDownsampleEnabled(true)
                .experiment().setDecodeCancellationEnabled(true)       // optional
                .build()


        // Must run before any Fresco drawee view is inflated.
        Fresco.initialize(this, imagePipelineConfig)
    }

    companion object {

        /**
         * Never set in the LeakCanary analyzer process, since onCreate returns before it is set
         * there.
         */
        lateinit var instance: App
            private set

        val context: Context
            get() = instance.applicationContext

        @Throws(Resources.NotFoundException::class)
        fun s(id: Int, vararg formatArgs: Any): String {
            val string: String = instance.getString(id)
            return String.format(string, *formatArgs)
        }

        /**
         * count is passed twice, once to choose the plural form and once as the format argument,
         * so count 1 picks the one form and writes 1 into it.
         */
        fun sp(id: Int, count: Int): String {
            return instance.resources
                    .getQuantityString(id, count, count)
        }

        fun c(id: Int): Int {
            return ContextCompat.getColor(instance, id)
        }

        /**
         * Returns the dimension converted to pixels for the current display.
         */
        fun dim(id: Int): Float {
            return context.resources.getDimension(id)
        }

        fun d(id: Int): Drawable? {
            return ContextCompat.getDrawable(instance, id)
        }

        fun logd(log: String) {
            Log.d(Thread.currentThread().name, log)
        }

        fun loge(log: String) {
            Log.e(Thread.currentThread().name, log)
        }
    }
}

/*
 * Keeps one TLS-secured MQTT connection to the chat server in step with login,
 * foreground/background mode and network availability, and uses it as a two-way JSON event
 * channel. Lifecycle events from BackgroundManager and NetworkManager call connect() or
 * disconnect(). These set the shouldBeConnected intent flag and move the state property through
 * DISCONNECTED, CONNECTING and CONNECTED, and every real change is pushed to stateSubject. The
 * Paho callbacks connectComplete, connectionLost and messageArrived close the loop: a lost or
 * failed connection starts a 5-second retry loop while the connection is still wanted. Incoming
 * payloads are gzip-compressed JSON handed to SocketDispatcher, and outgoing events are wrapped as
 * a type/data map and published with QoS 1 only while connected.
 */
package im.grouvi.app.core.mqtt

import android.os.Handler
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.SocketIncomingMessage
import im.grouvi.app.core.BackgroundManager
import im.grouvi.app.core.LogHelper
import im.grouvi.app.core.SocketDispatcher
import im.grouvi.app.core.mqtt.SocketManager.State.CONNECTED
import im.grouvi.app.core.mqtt.SocketManager.State.CONNECTING
import im.grouvi.app.core.mqtt.SocketManager.State.DISCONNECTED
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Membership
import im.grouvi.app.helpers.Helper
import im.grouvi.app.jobs.OfflineSyncer
import im.grouvi.app.managers.NetworkManager
import im.grouvi.app.mqttclient.MqttAndroidClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.text.Charsets
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import rx.subjects.PublishSubject

object SocketManager : MqttCallbackExtended {
    /**
     * In seconds; postDelayed needs milliseconds, so 60 becomes 60000.
     */
    private const val backgroundTimeout: Long = 60
    /**
     * Snapshot of the mode at the start of the last connect attempt, so connectComplete can report
     * a mode change that happened while connecting.
     */
    private var lastConnectionIsBackground = false
    /**
     * Intent flag: set by connect(), cleared by disconnect() and resetClient(). Connection loss
     * and connect failure only retry while it is true.
     */
    private var shouldBeConnected = false
    /**
     * Non-null while the retry loop runs; the null checks before reconnect() rely on this so only
     * one loop is started.
     */
    private var reconnectSubscription: Subscription? = null
    /**
     * Emits only through the state setter, so subscribers see transitions, not the current value
     * on subscribe.
     */
    val stateSubject: PublishSubject<State> = PublishSubject.create()
    /**
     * A no-argument Handler binds to the Looper of the thread that first initialises this object.
     */
    private val timeoutHandler: Handler = Handler()

    var state: State = DISCONNECTED
        set(value) {
            // Equal assignments are ignored, so each transition is emitted once.
            if (field != value) {
                field = value
                stateSubject.onNext(value)
            }
        }

    val isConnected: Boolean
        get() = state == CONNECTED

    /**
     * Object init runs on first access, so lifecycle observation starts only once something
     * references SocketManager.
     */
    init {
        // Observe background mode
        BackgroundManager.subject.subscribeInBackground(Action1 { goBackground ->
            if (goBackground) {
                onEnterBackground()
            } else {
                onEnterForeground()
            }
        })

        // Observe network connection state
        NetworkManager.stateSubject.subscribeInBackground(Action1 { connected ->
            if (connected) {
                onNetworkConnected()
            } else {
                onNetworkDisconnected()
            }
        })
    }

    /**
     * The client is cached on App.instance, so every caller shares one. Its client id is the
     * device id, and without one no client exists and every getClient()?. call here does nothing.
     */
    fun getClient(): MqttAndroidClient? {
        val existingClient = App.instance.socketClient
        if (existingClient != null) {
            return existingClient
        }
        // Port 8883 is the standard port for MQTT over TLS.
        val serverUrl = "ssl://" + App.s(R.string.mqtt_url) + ":8883"
        val udid = AppSession.deviceId
        return if (udid != null) {
            val client = MqttAndroidClient(App.instance, serverUrl, udid.toString())
            client.setCallback(this)
            App.instance.socketClient = client
            client
        } else {
            null
        }
    }

    private fun getConnectionOptions(): MqttConnectOptions {
        val token = AppSession.accessToken

        // Flags are appended in order; in background with pending offline changes the name gets
        // ":silent:modified" added.
        var username = "android:3.22.3"
        if (BackgroundManager.inBackground) {
            username += ":silent"
        }
        if (OfflineSyncer.hasOfflineChanges()) {
            username += ":modified"
        }

        val options = MqttConnectOptions()
        // May be null when keystore setup failed, since configureSSLSocketFactory only logs those
        // errors.
        options.socketFactory = configureSSLSocketFactory()
        // Paho's own reconnect is off because reconnect() runs the retry loop; with a clean
        // session the server keeps no state between connects.
        options.isAutomaticReconnect = false
        options.isCleanSession = true
        options.userName = username
        options.mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
        // The access token is the password; with no token the password is null.
        options.password = token?.toCharArray()
        return options
    }

    fun resetClient() {
        try {
            // Disconnect errors are only logged so the reset always finishes.
            getClient()?.disconnect()
        } catch (e: MqttException) {
            LogHelper.e(e)
        }
        // Clearing the cache makes the next getClient() build a new client, which the next
        // connect() connects.
        App.instance.socketClient = null
        shouldBeConnected = false
        state = DISCONNECTED
    }

    private const val BAD_USERNAME_OR_PASSWORD: Int = 4
    private const val NOT_AUTHORIZED: Int = 5
    private const val UNACCEPTABLE_PROTOCOL_VERSION: Int = 1

    /* Lifecycle State Events */

    internal fun onEnterBackground() {
        // The server is told about background mode at once, and a disconnect is scheduled 60
        // seconds later; onEnterForeground removes pending callbacks, so returning within that
        // time keeps the connection.
        LogHelper.log(this, "On Enter Background")

        // If background mode, set client to background mode
        emitBackgroundMode()

        // If still in background mode after timeout, disconnect client
        timeoutHandler.postDelayed({
            // disconnect() clears shouldBeConnected, so no retry loop outlives the background
            // timeout.
            disconnect()
        }, backgroundTimeout * 1000)
    }

    internal fun onEnterForeground() {
        LogHelper.log(this, "On Enter Foreground")

        // A live connection only needs the mode event; otherwise connect() sends the mode via the
        // username flag.
        if (isConnected) {
            // If connected, set client to foreground mode
            emitForegroundMode()
        } else {
            // If not connected, connect to socket
            connect()
        }

        // Clear queues
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    internal fun onNetworkConnected() {
        LogHelper.log(this, "On Network Connected")

        // If in foreground and network connection returns, connect
        if (BackgroundManager.inForeground) {
            // In background a returning network does not reconnect; the next foreground event
            // does.
            connect()
        }
    }

    internal fun onNetworkDisconnected() {
        // Only logged; the connection drop itself is reported through connectionLost.
        LogHelper.log(this, "On Network Disconnected")
    }

    /* Connection Management */

    @Synchronized
    fun connect() {
        // Logged-out calls return before touching shouldBeConnected.
        if (!AppSession.isLoggedIn()) {
            return
        }

        shouldBeConnected = true
        // CONNECTING and CONNECTED make repeat calls no-ops, so retry ticks do nothing while an
        // attempt is in flight. Without a network only the intent is recorded, and
        // onNetworkConnected calls connect() later.
        if (state == DISCONNECTED && NetworkManager.isNetworkAvailable()) {
            connectToMqtt()
        }
    }

    internal fun disconnect() {
        // The retry loop stops first so a pending tick cannot reconnect after the disconnect.
        reconnectSubscription?.unsubscribe()
        reconnectSubscription = null

        shouldBeConnected = false

        if (state != DISCONNECTED) {
            // state is not changed here; it becomes DISCONNECTED in the disconnect success
            // callback.
            disconnectMqtt()
        }
    }

    private fun reconnect() {
        // interval first fires after 5 seconds with i = 0, 1, 2…; the direct connect() below is
        // the immediate attempt. The loop ends in connectComplete or disconnect().
        reconnectSubscription = Observable
                .interval(5, TimeUnit.SECONDS)
                .subscribeInBackground({ i ->
                    LogHelper.log(this, "Socket Reconnecting... Attempt $i")
                    connect()
                })
        connect()
    }

    /**
     * The only place state becomes CONNECTED; the connect listener's onSuccess defers to this
     * callback.
     */
    override fun connectComplete(reconnect: Boolean, serverURI: String) {
        LogHelper.log(this, "Socket Connect Success")
        LogHelper.logWithTag("Sync Performance", "Connected")

        reconnectSubscription?.unsubscribe()
        reconnectSubscription = null

        state = CONNECTED

        // Example: a connect started in background (username ending ":silent") completes after the
        // app returned to foreground, so the foreground event is sent. If the mode did not change,
        // the username already told the server and nothing is sent.
        if (lastConnectionIsBackground && BackgroundManager.inForeground) {
            emitForegroundMode()
        } else if (!lastConnectionIsBackground && BackgroundManager.inBackground) {
            emitBackgroundMode()
        }
    }

    override fun connectionLost(cause: Throwable?) {
        LogHelper.log(this, "Socket Connection Lost: ${cause?.message}")
        // Sync status is cleared before state changes, so state subscribers see the unsynced flag.
        SocketDispatcher.setSynced(false)
        state = DISCONNECTED

        // Auto reconnect if the connection is still wanted
        if (shouldBeConnected && reconnectSubscription == null) {
            reconnect()
        }
    }

    override fun messageArrived(topic: String, message: MqttMessage) {
        try {
            // Payloads must be gzip data; anything else throws in decompress and is logged by the
            // outer catch.
            val messageData = message.payload
            val json = decompress(messageData)
            val deserialized = try {
                GsonFactory.gson.fromJson<SocketIncomingMessage>(json, object : TypeToken<SocketIncomingMessage>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            } ?: return
            // Messages still arrive after logout until the socket closes; they are parsed but not
            // dispatched.
            if (AppSession.isLoggedIn()) {
                SocketDispatcher.dispatch(deserialized)
            }

            val eventMap = try {
                // The body is parsed a second time as a generic map only for the log line.
                GsonFactory.gson.fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
            LogHelper.log(this, "Socket Message arrived: ", eventMap)
        } catch (e: Exception) {
            LogHelper.log(this, "Socket Message Arrive Error: ${e.message}")
            LogHelper.e(e)
        }
    }

    private fun disconnectMqtt() {
        LogHelper.log(this, "Disconnecting from socket...")
        try {
            // Asynchronous: state stays unchanged until onSuccess, and a failure leaves it as it
            // was.
            getClient()?.disconnect(null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    LogHelper.log(SocketManager, "Socket Disconnect Success")
                    // Update connection status
                    state = DISCONNECTED
                    SocketDispatcher.setSynced(false)
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    LogHelper.log(SocketManager, "Socket Disconnect Failure")
                }
            })
        } catch (e: MqttException) {
            LogHelper.e(e)
        }
    }

    private fun connectToMqtt() {
        LogHelper.log(this, "Connecting to socket...")
        LogHelper.logWithTag("Sync Performance", "Start connection")
        // Set before the client call so concurrent connect() calls, including retry ticks, see
        // CONNECTING and return.
        state = CONNECTING

        try {
            lastConnectionIsBackground = BackgroundManager.inBackground
            getClient()?.connect(getConnectionOptions(), null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    // Wait for connectComplete
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    LogHelper.e(SocketManager, "Socket Connect Failure", exception)
                    state = DISCONNECTED
                    // The reason code is read from the token's exception.
                    val exception = asyncActionToken.exception
                    // The reason code of a refused connect is the MQTT 3.1.1 CONNACK return code.
                    // Credential refusals (4, 5) end the session, and a protocol refusal (1)
                    // triggers the hard-update flow. Any other failure is retried while the
                    // connection is still wanted.
                    when (exception.reasonCode) {
                        BAD_USERNAME_OR_PASSWORD, NOT_AUTHORIZED -> {
                            AppSession.logout()
                        }
                        UNACCEPTABLE_PROTOCOL_VERSION -> {
                            Helper.processHardUpdateError()
                        }
                        else -> if (shouldBeConnected && reconnectSubscription == null) reconnect()
                    }
                }
            })
        } catch (e: MqttException) {
            // A synchronous throw resets state so a later connect() can try again.
            state = DISCONNECTED
            LogHelper.e(e)
        }
    }

    private fun emitForegroundMode() {
        // Like every emit, sent only while connected; nothing is queued.
        emit("user-in-foreground")
    }

    private fun emitBackgroundMode() {
        emit("user-in-background")
    }

    fun sendMessage(data: Any) {
        emit("message-send", data)
    }

    fun emitMembershipChanges(memberships: List<Membership>) {
        emit("memberships-changed", memberships)
    }

    fun subscribeChannel(channel: Channel? = null, membership: Membership) {
        val data = HashMap<String, Any?>()
        data["membership"] = membership
        // Only direct channels add the other user's id to the payload.
        if (channel is DirectChannel) {
            data["user_id"] = channel.user.id
        }
        emit("group-subscribe", data)
    }

    fun unsubscribeChannel(channel: Channel? = null, membership: Membership) {
        val data = HashMap<String, Any?>()
        // Only the membership is sent in the payload.
        data["membership"] = membership
        emit("group-unsubscribe", data)
    }

    fun sendAppRated() {
        emit("app_rated")
    }

    fun updateMeTyping(channel: Channel, membership: Membership, typing: Boolean) {
        val data = HashMap<String, Any?>()
        data["channel_id"] = channel.id
        data["membership_id"] = membership.id
        data["typing"] = typing

        // Anonymous groups show the membership username; other channels show the current user's
        // first name. With no user set, no name key is sent at all.
        if (channel is GroupChannel && channel.isAnonymous) {
            data["name"] = membership.username ?: ""
        } else {
            AppSession.user?.let { data["name"] = it.firstName ?: "" }
        }

        emit("user-typing-changed", data)
    }

    private fun emit(eventName: String, data: Any? = null) {
        // Events while not connected are dropped, not queued.
        if (!isConnected) { return }
        val eventMap = HashMap<String, Any?>()
        // Example: sendMessage(x) publishes {"type":"message-send","data":x}; events without data
        // omit the data key.
        eventMap["type"] = eventName
        if (data != null) {
            eventMap["data"] = data
        }

        try {
            // If serialisation yields null the event is dropped.
            val messageText = eventMap.toJsonString() ?: return
            val message = MqttMessage()
            // QoS 1 means at-least-once delivery, so the server may see duplicates.
            message.qos = 1
            message.payload = messageText.toByteArray(Charsets.UTF_8)
            // Every event goes to the single topic "grouvi_server"; the result is only logged.
            getClient()?.publish("grouvi_server", message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    LogHelper.log(SocketManager, "Socket Message Sent: ", eventMap)
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                    LogHelper.log(SocketManager, "Socket Message Send Failure: ${exception?.message}")
                }
            })
        } catch (e: Exception) {
            LogHelper.log(this, "Socket Message Send Failure: ${e.message}")
            LogHelper.e(e)
        }
    }

    /* SSL Config */

    private fun configureSSLSocketFactory(): SSLSocketFactory? {
        // Stays null if any of the caught keystore or TLS errors occurs.
        var socketFactory: SSLSocketFactory? = null

        try {
            // "BKS" is the Bouncy Castle keystore type.
            val trustStoreAlias = "BKS"
            val keyPassword = App.s(R.string.mqtt_ssl_password)

            // Keystore with the trusted CA and the client key
            val trustStore = KeyStore.getInstance(trustStoreAlias)
            // One keystore supplies both the client key and the trusted CA, and the same password
            // opens the store and its key.
            App.context.resources.openRawResource(R.raw.socket_keystore).use { trustStream ->
                trustStore.load(trustStream, keyPassword.toCharArray())
            }

            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(trustStore, keyPassword.toCharArray())

            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(trustStore)

            val sc = SSLContext.getInstance("TLS")
            val trustManagers = trustManagerFactory.trustManagers
            // A null SecureRandom makes the context use its default source.
            sc.init(kmf.keyManagers, trustManagers, null)

            socketFactory = sc.socketFactory

        } catch (e: KeyStoreException) {
            LogHelper.e(e)
        } catch (e: IOException) {
            LogHelper.e(e)
        } catch (e: NoSuchAlgorithmException) {
            LogHelper.e(e)
        } catch (e: CertificateException) {
            LogHelper.e(e)
        } catch (e: UnrecoverableKeyException) {
            LogHelper.e(e)
        } catch (e: KeyManagementException) {
            LogHelper.e(e)
        }

        return socketFactory
    }

    /* Compression */

    @Throws(IOException::class)
    private fun decompress(compressed: ByteArray): String {
        // Read chunk size, also used as the GZIPInputStream buffer size.
        val BUFFER_SIZE = 512
        val inputStream = ByteArrayInputStream(compressed)
        val gis = GZIPInputStream(inputStream, BUFFER_SIZE)
        val data = ByteArray(BUFFER_SIZE)
        val bytesStream = ByteArrayOutputStream()
        var bytesRead: Int? = null
        // The lambda assigns the read count and returns it, so the loop ends on -1. Example: a
        // 1200-byte body may arrive in reads of 512, 512 and 176 bytes.
        while ({bytesRead = gis.read(data); bytesRead }() != -1) {
            bytesStream.write(data, 0, bytesRead!!)
        }
        gis.close()
        inputStream.close()
        // The decompressed bytes are decoded as UTF-8 JSON text.
        return bytesStream.toString("UTF-8")
    }

    /**
     * Delivery acknowledgements are ignored; the publish listener in emit logs the result instead.
     */
    override fun deliveryComplete(token: IMqttDeliveryToken) {  }

    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }
}

/*
 * Wraps Paho's MqttAsyncClient so that nothing the network threads report reaches the app off the
 * main thread. setCallback and onMainThread both wrap the caller's object in one that only posts
 * the real call to a Handler on the main looper. Each action method passes its arguments through
 * unchanged, apart from that wrapping, and returns Paho's token at once. Callbacks that fire
 * before setCallback is called are not forwarded.
 */
package im.grouvi.app.mqttclient

import android.content.Context
import android.os.Handler

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The app's MQTT client: Paho's asynchronous client with in-memory persistence. As with Paho's
 * Android client, the callback and every action listener run on the main thread; the calls
 * return Paho's tokens and throw its MqttException.
 */
class MqttAndroidClient(context: Context, serverUri: String, clientId: String) {

    /**
     * MemoryPersistence keeps in-flight QoS 1 and 2 messages only in memory, so they are lost when
     * the process dies.
     */
    private val client = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
    /**
     * Posts through one handler run in the order they were posted, so events keep Paho's order.
     */
    private val mainHandler = Handler(context.mainLooper)

    /**
     * connectComplete reaches the callback only when it is an MqttCallbackExtended.
     */
    fun setCallback(callback: MqttCallback) {
        // Each call replaces the callback Paho holds, so only the latest one receives events.
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // The type is tested when the event arrives; a plain MqttCallback never hears
                // about reconnects.
                if (callback is MqttCallbackExtended) {
                    mainHandler.post { callback.connectComplete(reconnect, serverURI) }
                }
            }

            override fun connectionLost(cause: Throwable?) {
                mainHandler.post { callback.connectionLost(cause) }
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                // Returns as soon as the post is queued, so Paho treats the message as handled
                // before the app has seen it.
                mainHandler.post { callback.messageArrived(topic, message) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {
                mainHandler.post { callback.deliveryComplete(token) }
            }
        })
    }

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener?): IMqttToken {
        // The returned token completes on Paho's thread; only the listener is moved to the main
        // thread.
        return client.connect(options, userContext, onMainThread(listener))
    }

    fun disconnect(): IMqttToken {
        // Without a listener the returned token is the only way to learn the outcome.
        return client.disconnect()
    }

    fun disconnect(userContext: Any?, listener: IMqttActionListener?): IMqttToken {
        return client.disconnect(userContext, onMainThread(listener))
    }

    fun publish(topic: String, message: MqttMessage, userContext: Any?, listener: IMqttActionListener?): IMqttDeliveryToken {
        // The delivery token is returned before publishing finishes; success or failure reaches
        // the listener later on the main thread.
        return client.publish(topic, message, userContext, onMainThread(listener))
    }

    private fun onMainThread(listener: IMqttActionListener?): IMqttActionListener? {
        // A null listener stays null, so Paho is given no listener at all.
        if (listener == null) return null
        return object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                mainHandler.post { listener.onSuccess(asyncActionToken) }
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                mainHandler.post { listener.onFailure(asyncActionToken, exception) }
            }
        }
    }
}

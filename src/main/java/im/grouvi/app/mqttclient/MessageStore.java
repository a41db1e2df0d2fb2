/*
 * Contract for keeping arrived MQTT messages, grouped by client handle, until they are discarded
 * or cleared.
 */
package im.grouvi.app.mqttclient;

import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttMessage;

//Implement this interface to store arrived messages
interface MessageStore {
    String storeArrived(String clientHandle, String topic, MqttMessage message);
    void clearArrivedMessages(String clientHandle);
    void close();
    boolean discardArrived(String clientHandle, String id);
    Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);

    /**
     * One stored message as returned by getAllArrivedMessages, exposed only through getters.
     */
    interface StoredMessage {
        String getMessageId();
        String getClientHandle();
        String getTopic();
        MqttMessage getMessage();
    }
}

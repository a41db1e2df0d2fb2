// Part of the stand-in server (see StandInServer): the socket, MQTT 3.1.1 over TLS on port 8883, speaking the few
// packets the app's client uses. Client id = device id, password = access token (CONNACK 5 for a bad one). The
// app never subscribes: pushes go to each connected device of a user as gzip-compressed JSON; the app's events come
// on topic grouvi_server as {"type": ..., "data": ...} and go to the listeners added with on().
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Unlike an MQTT 3.1.1 broker, it routes nothing by subscription. SUBSCRIBE and UNSUBSCRIBE fall
 * through to the default case and get no SUBACK or UNSUBACK. Every push goes out at QoS 0 on the
 * device's own topic, and no session, retained message or queued message outlives a connection.
 */
public final class MqttBroker {
    public static final int PORT = 8883;
    static final String PASSWORD = "socket-password";

    private final StandInServer server;
    private final Map<String, List<BiConsumer<Map<String, Object>, Object>>> listeners = new ConcurrentHashMap<>();
    /** The open connections by device id. */
    private final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    private SSLServerSocket socket;

    MqttBroker(StandInServer server) {
        this.server = server;
    }

    void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/socket-server.p12")) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        socket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(PORT, 50, InetAddress.getByName(StandInServer.HOST));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> new Connection(client).run(), "stand-in mqtt client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in mqtt");
        accept.setDaemon(true);
        accept.start();
    }

    /** Handles the app's event of that type: (sending device, its data). */
    public void on(String type, BiConsumer<Map<String, Object>, Object> listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public boolean isConnected(long deviceId) {
        return connections.containsKey(deviceId);
    }

    /** Sends {key: kind, "data": data} to every connected device of the user, e.g. ("entity", "Message", row). */
    public void push(long userId, String key, String kind, Object data) {
        push(userId, Store.row(key, kind, "data", data));
    }

    /** Sends the message as it is, e.g. {"type": "rate-app", "last_time": false}, to every connected device of the user. */
    public void push(long userId, Map<String, Object> message) {
        for (Map<String, Object> device : server.store.where("devices", d -> d.get("user_id").equals(userId))) {
            Connection connection = connections.get((Long) device.get("id"));
            if (connection != null) {
                connection.publish(Json.write(message));
            }
        }
    }

    /** Closes the device's connection, as the server does when its token is revoked. */
    public void disconnect(long deviceId) {
        Connection connection = connections.remove(deviceId);
        if (connection != null) {
            connection.close();
        }
    }

    void disconnectAll() {
        for (Long deviceId : connections.keySet()) {
            disconnect(deviceId);
        }
    }

    private final class Connection {
        private final Socket client;
        private Map<String, Object> device;

        Connection(Socket client) {
            this.client = client;
        }

        void run() {
            try (DataInputStream in = new DataInputStream(client.getInputStream())) {
                while (true) {
                    int header = in.readUnsignedByte();
                    byte[] packet = new byte[readLength(in)];
                    in.readFully(packet);
                    if (!handle(header, packet)) {
                        break;
                    }
                }
            } catch (EOFException ignored) {
                // the app closed the socket
            } catch (IOException e) {
                System.out.println("[stand-in] socket: " + e);
            } finally {
                if (device != null) {
                    connections.remove((Long) device.get("id"), this);
                }
                close();
            }
        }

        private boolean handle(int header, byte[] packet) throws IOException {
            switch (header >> 4) {
                case 1: // CONNECT
                    return connect(packet);
                case 3: { // PUBLISH
                    int qos = (header >> 1) & 3;
                    int topicLength = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
                    String topic = new String(packet, 2, topicLength, StandardCharsets.UTF_8);
                    int start = 2 + topicLength + (qos > 0 ? 2 : 0);
                    // Any QoS above 0 is answered with PUBACK. MQTT 3.1.1 answers QoS 2 with
                    // PUBREC and completes it with PUBREL and PUBCOMP, but here PUBREC and PUBCOMP
                    // are never sent and PUBREL is ignored by the default case.
                    if (qos > 0) {
                        send(0x40, new byte[] {packet[2 + topicLength], packet[3 + topicLength]}); // PUBACK
                    }
                    if ("grouvi_server".equals(topic)) {
                        event(new String(packet, start, packet.length - start, StandardCharsets.UTF_8));
                    }
                    return true;
                }
                case 12: // PINGREQ
                    send(0xD0, new byte[0]);
                    return true;
                case 14: // DISCONNECT
                    return false;
                default:
                    return true;
            }
        }

        private boolean connect(byte[] packet) throws IOException {
            // The protocol name and level are skipped, not checked. An MQTT 3.1.1 server answers
            // an unsupported level with CONNACK 1 and closes the connection.
            int at = 2 + (((packet[0] & 0xff) << 8) | (packet[1] & 0xff)) + 1; // protocol name, level
            int flags = packet[at] & 0xff;
            // The keep-alive is stepped over unread, so a silent client is never dropped. MQTT
            // 3.1.1 requires the server to disconnect a client that sends nothing for one and a
            // half keep-alive periods.
            at += 3; // flags, keep alive
            String clientId = readString(packet, at);
            at += 2 + clientId.getBytes(StandardCharsets.UTF_8).length;
            if ((flags & 0x04) != 0) { // will topic and message
                at += 2 + readString(packet, at).getBytes(StandardCharsets.UTF_8).length;
                at += 2 + (((packet[at] & 0xff) << 8) | (packet[at + 1] & 0xff));
            }
            String username = null;
            if ((flags & 0x80) != 0) {
                username = readString(packet, at);
                at += 2 + username.getBytes(StandardCharsets.UTF_8).length;
            }
            String password = (flags & 0x40) != 0 ? readString(packet, at) : null;
            String[] client = String.valueOf(username).split(":");
            if (client.length > 1 && server.store.first("releases", v -> Boolean.TRUE.equals(v.get("required"))
                    && v.get("platform").equals(client[0]) && ProfileRoutes.compareVersions((String) v.get("version"), client[1]) > 0) != null) {
                send(0x20, new byte[] {0, 1}); // unacceptable version: a required release is newer than the app
                return false;
            }
            Map<String, Object> found = password == null ? null : server.store.deviceByToken(password);
            if (found == null || !String.valueOf(found.get("id")).equals(clientId)) {
                send(0x20, new byte[] {0, 5}); // not authorized
                return false;
            }
            device = found;
            device.put("silent", username != null && username.contains(":silent"));
            Connection old = connections.put((Long) device.get("id"), this);
            if (old != null) {
                old.close();
            }
            send(0x20, new byte[] {0, 0});
            server.store.insert("launches", Store.row("device_id", device.get("id"), "user_id", device.get("user_id"),
                    "created_at", Json.now()));
            // The stand-in holds nothing back for a device, so the sync of a connect is complete at once.
            publish(Json.write(Store.row("type", "sync-completed")));
            return true;
        }

        private void event(String json) {
            Map<String, Object> event = Json.read(json);
            List<BiConsumer<Map<String, Object>, Object>> handlers = listeners.get(String.valueOf(event.get("type")));
            if (device != null && handlers != null) {
                for (BiConsumer<Map<String, Object>, Object> handler : handlers) {
                    handler.accept(device, event.get("data"));
                }
            }
        }

        void publish(String json) {
            try {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(json.getBytes(StandardCharsets.UTF_8));
                }
                byte[] topic = ("device/" + device.get("id")).getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(topic.length >> 8);
                packet.write(topic.length);
                packet.write(topic);
                packet.write(zipped.toByteArray());
                send(0x30, packet.toByteArray()); // PUBLISH, QoS 0
            } catch (IOException e) {
                System.out.println("[stand-in] push: " + e);
            }
        }

        private synchronized void send(int header, byte[] body) throws IOException {
            OutputStream out = client.getOutputStream();
            out.write(header);
            int length = body.length;
            do {
                int digit = length % 128;
                length /= 128;
                out.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            out.write(body);
            out.flush();
        }

        void close() {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /**
     * This reads as many continuation bytes as arrive. MQTT 3.1.1 allows at most four and treats a
     * longer remaining length as a malformed packet.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int length = 0;
        int multiplier = 1;
        int digit;
        do {
            digit = in.readUnsignedByte();
            length += (digit & 127) * multiplier;
            multiplier *= 128;
        } while ((digit & 128) != 0);
        return length;
    }

    private static String readString(byte[] packet, int at) {
        int length = ((packet[at] & 0xff) << 8) | (packet[at + 1] & 0xff);
        return new String(packet, at + 2, length, StandardCharsets.UTF_8);
    }
}

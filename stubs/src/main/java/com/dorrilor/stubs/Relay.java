package com.dorrilor.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the relay server. Signaling WebSocket: keeps the registered jukeboxes and sends
 * every client the jukebox_map when it changes, records listeners and answers a listen with the
 * target's jukebox_owner, forwards a stream's metadata to its listeners and tells the client that
 * registered a stream when its agent stopped. UDP: forwards each audio datagram of a stream, sent
 * by an agent as [16-byte stream UUID][format byte][opus], as [format byte][opus] to that stream's
 * listeners from its own UDP port.
 */
public final class Relay extends WebSocketServer {
    public static final int WS_PORT = 8082;
    public static final int UDP_PORT = 24444;
    private static final Logger LOGGER = LoggerFactory.getLogger("relay");
    private static final int UUID_BYTES = 16;

    private record Jukebox(int x, int y, int z, String dimension, WebSocket owner) {
    }

    private record Listener(InetSocketAddress address, String target) {
    }

    /** Every message received from a client, in order. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Jukebox> jukeboxes = new ConcurrentHashMap<>();
    private final Map<WebSocket, Listener> listeners = new ConcurrentHashMap<>();
    private final Map<String, String> lastMetadata = new ConcurrentHashMap<>();
    private final DatagramSocket udp;
    private final Thread forwarder;

    public Relay(int wsPort, int udpPort) throws SocketException {
        super(new InetSocketAddress(wsPort));
        setReuseAddr(true);
        udp = new DatagramSocket(udpPort);
        forwarder = new Thread(this::forwardAudio, "relay-udp");
        forwarder.setDaemon(true);
        forwarder.start();
    }

    public static void main(String[] args) throws Exception {
        new Relay(WS_PORT, UDP_PORT).start();
    }

    @Override
    public void onStart() {
        LOGGER.info("[Relay] signaling on :{}, audio on udp :{}", getPort(), udp.getLocalPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        LOGGER.info("[Relay] client connected from {}", conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        listeners.remove(conn);
        if (jukeboxes.values().removeIf(jukebox -> jukebox.owner() == conn)) {
            broadcastMap();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LOGGER.warn("[Relay] {}", ex.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        received.add(json);
        String action = json.get("action").getAsString();
        LOGGER.info("[Relay] <- {}", message);
        switch (action) {
            case "register_jukebox" -> {
                jukeboxes.put(json.get("player_id").getAsString(), new Jukebox(json.get("x").getAsInt(),
                        json.get("y").getAsInt(), json.get("z").getAsInt(), json.get("dimension").getAsString(), conn));
                broadcastMap();
            }
            case "unregister_jukebox" -> {
                if (jukeboxes.remove(json.get("player_id").getAsString()) != null) {
                    broadcastMap();
                }
            }
            case "listen" -> {
                String target = json.get("target").getAsString();
                Listener previous = listeners.put(conn, new Listener(new InetSocketAddress(
                        conn.getRemoteSocketAddress().getAddress(), json.get("udp_port").getAsInt()), target));
                Jukebox jukebox = jukeboxes.get(target);
                if (jukebox != null) {
                    JsonObject owner = location(jukebox);
                    owner.addProperty("action", "jukebox_owner");
                    owner.addProperty("target", target);
                    conn.send(owner.toString());
                }
                // A listener new to this stream gets its now-playing; a repeated listen is a keep-alive.
                String metadata = lastMetadata.get(target);
                if (metadata != null && (previous == null || !previous.target().equals(target))) {
                    conn.send(metadata);
                }
            }
            case "unlisten" -> listeners.remove(conn);
            // From an agent: its stream's now-playing, and the end of its stream.
            case "metadata" -> {
                String stream = json.get("stream_uuid").getAsString();
                lastMetadata.put(stream, message);
                listeners.forEach((listener, entry) -> {
                    if (entry.target().equalsIgnoreCase(stream)) {
                        listener.send(message);
                    }
                });
            }
            case "stop" -> {
                Jukebox jukebox = jukeboxes.get(json.get("stream_uuid").getAsString());
                if (jukebox != null) {
                    jukebox.owner().send(message);
                }
            }
            default -> LOGGER.warn("[Relay] unknown action {}", action);
        }
    }

    private void broadcastMap() {
        JsonObject map = new JsonObject();
        jukeboxes.forEach((stream, jukebox) -> map.add(stream, location(jukebox)));
        JsonObject message = new JsonObject();
        message.addProperty("action", "jukebox_map");
        message.add("active_jukeboxes", map);
        broadcast(message.toString());
    }

    private static JsonObject location(Jukebox jukebox) {
        JsonObject location = new JsonObject();
        location.addProperty("x", jukebox.x());
        location.addProperty("y", jukebox.y());
        location.addProperty("z", jukebox.z());
        location.addProperty("dimension", jukebox.dimension());
        return location;
    }

    private void forwardAudio() {
        byte[] buf = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!udp.isClosed()) {
            try {
                udp.receive(packet);
                // Shorter datagrams carry no stream, such as the clients' hole-punch byte.
                if (packet.getLength() <= UUID_BYTES + 1) {
                    continue;
                }
                ByteBuffer data = ByteBuffer.wrap(buf, 0, packet.getLength());
                String stream = new UUID(data.getLong(), data.getLong()).toString();
                for (Listener listener : listeners.values()) {
                    if (listener.target().equalsIgnoreCase(stream)) {
                        udp.send(new DatagramPacket(buf, UUID_BYTES, packet.getLength() - UUID_BYTES, listener.address()));
                    }
                }
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    LOGGER.warn("[Relay] udp: {}", e.toString());
                }
            }
        }
    }

    /** Stops the signaling server and frees the UDP port, which happens once the forwarder leaves its receive. */
    public void shutdown() throws InterruptedException {
        stop(1000);
        udp.close();
        forwarder.join();
    }

    /** A signaling client of the relay at host that only sends: an agent's link, or another player's mod. */
    public static WebSocketClient sendingClient(String host) throws URISyntaxException {
        return new WebSocketClient(new URI("ws://" + host + ":" + WS_PORT)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
    }
}

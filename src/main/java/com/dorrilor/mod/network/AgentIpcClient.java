/*
 * Keeps a WebSocket connection to an agent, sends it JSON start and stop commands for one player
 * UUID, and passes metadata text frames to DorrilorMod.updateMetadata. A start requested while
 * disconnected is held in pendingStartUuid and streamingRequested, and onOpen sends it once the
 * socket opens. onClose and onError call scheduleReconnect, which runs at most one background
 * thread at a time. That thread waits a doubling delay and then calls reconnect, and onOpen resets
 * the delay.
 */
package com.dorrilor.mod.network;

import com.dorrilor.mod.DorrilorMod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class AgentIpcClient extends WebSocketClient {
    private static final long RECONNECT_INITIAL_DELAY_MS = 2000;
    private static final long RECONNECT_MAX_DELAY_MS = 15000;

    /**
     * Set by scheduleReconnect to block a second reconnect thread. It is cleared by onOpen, or by
     * the reconnect thread just before it retries.
     */
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    /**
     * Delay for the next reconnect. It doubles after each scheduled attempt up to
     * RECONNECT_MAX_DELAY_MS and returns to the initial value on a successful open.
     */
    private volatile long nextReconnectDelayMs = RECONNECT_INITIAL_DELAY_MS;
    /**
     * UUID still waiting to go out in a start command; empty means nothing is queued. It is
     * cleared once a start frame is sent or streaming is stopped.
     */
    private volatile String pendingStartUuid = "";
    /**
     * Only while this is true does onOpen resend a queued start.
     */
    private volatile boolean streamingRequested = false;

    public AgentIpcClient(URI serverUri) {
        super(serverUri);
        // The library takes this lost-connection interval in seconds.
        setConnectionLostTimeout(15);
    }

    // ── Send commands to agent ────────────────────────────────────────────────

    /**
     * Requests streaming for the given player UUID.
     * If the IPC connection is not open yet, the request is queued and sent on connect.
     */
    public void startStreaming(String playerUuid) {
        // Null or blank UUIDs are ignored and leave any earlier queued request in place.
        if (playerUuid == null || playerUuid.isBlank()) return;
        streamingRequested = true;
        pendingStartUuid = playerUuid;

        if (!isOpen()) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Agent] start queued (IPC not connected)");
            return;
        }

        // pendingStartUuid is cleared only when send does not throw. On failure the UUID stays
        // queued for the next onOpen.
        sendStartNow(playerUuid);
    }

    /** Stop streaming for the current player bind. */
    public void stopStreaming() {
        streamingRequested = false;
        pendingStartUuid = "";
        // The flags are cleared even while disconnected, so a later onOpen will not replay a start
        // that was stopped.
        if (!isOpen()) return;
        sendStopAction("stop", "stop");
    }

    /** Stops streaming with the exit variant of the stop action. */
    public void stopStreamingForGameExit() {
        streamingRequested = false;
        pendingStartUuid = "";
        if (!isOpen()) return;
        sendStopAction("stop_exit", "stop_exit");
    }

    private void sendStopAction(String action, String logLabel) {
        String payload = String.format(Locale.ROOT, "{\"action\":\"%s\"}", action);
        try {
            send(payload);
            DorrilorMod.LOGGER.info("[Dorrilor/Agent] -> {}", logLabel);
        } catch (Exception ex) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Agent] {} send failed: {}", logLabel, ex.toString());
        }
    }

    private void sendStartNow(String playerUuid) {
        // The UUID is formatted into a fixed template, so every start frame asks for the stereo
        // format.
        String payload = String.format(
                Locale.ROOT,
            "{\"action\":\"start\",\"player_uuid\":\"%s\",\"stream_format\":\"stereo\",\"caps\":[\"stereo\"]}",
                playerUuid
        );
        try {
            send(payload);
            pendingStartUuid = "";
            DorrilorMod.LOGGER.info("[Dorrilor/Agent] -> start player_uuid={}", playerUuid);
        } catch (Exception ex) {
            DorrilorMod.LOGGER.warn("[Dorrilor/Agent] start send failed: {}", ex.toString());
        }
    }

    // ── WebSocket lifecycle ───────────────────────────────────────────────────

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        reconnectScheduled.set(false);
        nextReconnectDelayMs = RECONNECT_INITIAL_DELAY_MS;
        DorrilorMod.LOGGER.info("[Dorrilor/Agent] Connected to {} ({})", getURI(), handshakedata.getHttpStatus());
        // Reading the field once into a local makes the blank check and the send use the same
        // value.
        String queued = pendingStartUuid;
        if (streamingRequested && !queued.isBlank()) {
            sendStartNow(queued);
        }
    }

    @Override
    public void onMessage(String message) {
        // Text frames from agent: only metadata updates are handled
        try {
            // A frame that is not a JSON object, or any parse error, is swallowed by the catch
            // below.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            // A missing or null action becomes an empty string and matches nothing. Lower-casing
            // makes the comparison case-insensitive.
            String action = json.has("action") && !json.get("action").isJsonNull()
                    ? json.get("action").getAsString().toLowerCase(Locale.ROOT)
                    : "";

            if ("metadata".equals(action)) {
                String title         = getString(json, "title");
                String artist        = getString(json, "artist");
                String playbackState = getString(json, "playback_state");
                DorrilorMod.updateMetadata(title, artist, playbackState);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        DorrilorMod.LOGGER.info("[Dorrilor/Agent] Closed ({}) remote={} reason={}", code, remote, reason);
        scheduleReconnect("close " + code);
    }

    @Override
    public void onError(Exception ex) {
        DorrilorMod.LOGGER.warn("[Dorrilor/Agent] Error: {}", ex.toString());
        // An error on a socket that is still open is only logged. Reconnecting waits for onClose.
        if (!isOpen()) {
            scheduleReconnect("error");
        }
    }

    private void scheduleReconnect(String source) {
        if (isOpen()) {
            reconnectScheduled.set(false);
            return;
        }
        // Only the first caller since the flag was released starts a thread. For example, onError
        // and onClose from one failure produce a single reconnect.
        if (!reconnectScheduled.compareAndSet(false, true)) {
            return;
        }

        final long delayMs = nextReconnectDelayMs;
        // Successive delays are 2000, 4000, 8000, then 15000 ms, because the doubled 16000 is
        // capped. They stay at 15000 until onOpen resets them.
        nextReconnectDelayMs = Math.min(nextReconnectDelayMs * 2, RECONNECT_MAX_DELAY_MS);

        Thread t = new Thread(() -> {
            try {
                DorrilorMod.LOGGER.warn("[Dorrilor/Agent] Reconnect scheduled in {} ms ({})", delayMs, source);
                Thread.sleep(delayMs);
                // Released before the attempt: a connection that fails at once calls onError and
                // onClose on its own thread, and they must be able to schedule the next one.
                reconnectScheduled.set(false);
                // The open check is repeated after the sleep because the socket may have connected
                // in the meantime.
                if (!isOpen()) {
                    reconnect();
                }
            } catch (InterruptedException ignored) {
                reconnectScheduled.set(false);
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                DorrilorMod.LOGGER.warn("[Dorrilor/Agent] Reconnect attempt failed: {}", ex.toString());
            }
        }, "Dorrilor-Agent-Reconnect");
        // As a daemon, the sleeping thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns an empty string for a missing key, a JSON null, or a value Gson cannot read as a
     * string, such as an object or array.
     */
    private static String getString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) return "";
        try {
            return json.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }
}

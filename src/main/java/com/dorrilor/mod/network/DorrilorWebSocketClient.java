/*
 * Keeps a WebSocket connection to a signaling server and maintains a map from stream UUIDs to
 * jukebox coordinates and dimension, built from incoming messages. onMessage dispatches on the
 * lower-cased action. jukebox_map replaces the whole map, jukebox_owner and owner_hint add or
 * overwrite one entry, and metadata and stop are forwarded to DorrilorMod. onClose empties the
 * map, and getActiveJukeboxesSnapshot hands out copies. Reconnection uses the same single-thread,
 * doubling-delay scheme, reset in onOpen and capped at 30000 ms.
 */
package com.dorrilor.mod.network;

import com.dorrilor.mod.DorrilorMod;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2338;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class DorrilorWebSocketClient extends WebSocketClient {
    private static final long RECONNECT_INITIAL_DELAY_MS = 2000;
    private static final long RECONNECT_MAX_DELAY_MS = 30000;

    /**
     * A concurrent map, so the copy in getActiveJukeboxesSnapshot can run while socket callbacks
     * modify it.
     */
    private final ConcurrentHashMap<UUID, JukeboxLocation> activeJukeboxes = new ConcurrentHashMap<>();
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    private volatile long nextReconnectDelayMs = RECONNECT_INITIAL_DELAY_MS;

    public record JukeboxLocation(int x, int y, int z, String dimension) {
        /**
         * Keeps only x, y and z; the dimension is not part of the returned position.
         */
        public class_2338 toBlockPos() {
            return new class_2338(x, y, z);
        }
    }

    public DorrilorWebSocketClient(URI serverUri) {
        super(serverUri);
        setConnectionLostTimeout(15);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        reconnectScheduled.set(false);
        nextReconnectDelayMs = RECONNECT_INITIAL_DELAY_MS;
        DorrilorMod.LOGGER.info("[Dorrilor/WS] Connected to {} ({})", getURI(), handshakedata.getHttpStatus());
                // Runs after the reconnect flag and delay are reset.
                DorrilorMod.onSignalingConnected();
    }

    @Override
    public void onMessage(String message) {
        DorrilorMod.LOGGER.debug("[Dorrilor/WS] <- {}", message);
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            // A missing or null action becomes an empty string and lands in the default branch, as
            // does any unknown action.
            String action = getString(json, "action").toLowerCase(Locale.ROOT);
            switch (action) {
                case "jukebox_map" -> handleJukeboxMap(json);
                case "metadata" -> handleMetadata(json);
                case "stop" -> DorrilorMod.onAgentStopOrDisconnect("agent stop action");
                case "jukebox_owner", "owner_hint" -> handleOwnerHint(json);
                default -> {
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void handleJukeboxMap(JsonObject json) {
        // A message without an active_jukeboxes object empties the map rather than keeping the old
        // entries.
        if (!json.has("active_jukeboxes") || !json.get("active_jukeboxes").isJsonObject()) {
            activeJukeboxes.clear();
            return;
        }

        JsonObject map = json.getAsJsonObject("active_jukeboxes");
        HashMap<UUID, JukeboxLocation> next = new HashMap<>(map.size());

        // Bad entries are skipped one at a time without rejecting the rest: a key that is not a
        // UUID, a value that is not an object, or a missing or unreadable coordinate.
        for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
            final UUID streamUuid;
            try {
                streamUuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            if (!entry.getValue().isJsonObject()) continue;
            JsonObject loc = entry.getValue().getAsJsonObject();
            int x = getInt(loc, "x", Integer.MIN_VALUE);
            int y = getInt(loc, "y", Integer.MIN_VALUE);
            int z = getInt(loc, "z", Integer.MIN_VALUE);
            // Integer.MIN_VALUE marks a missing or unreadable coordinate, so a real coordinate of
            // that value is dropped too.
            if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || z == Integer.MIN_VALUE) continue;
            String dimension = getString(loc, "dimension");
            // A blank or missing dimension defaults to minecraft:overworld.
            if (dimension.isBlank()) dimension = "minecraft:overworld";
            next.put(streamUuid, new JukeboxLocation(x, y, z, dimension));
        }

        // Stream UUIDs absent from this message disappear. For example, two valid entries plus one
        // keyed "abc" leave exactly two.
        activeJukeboxes.clear();
        activeJukeboxes.putAll(next);
    }

    private static void handleMetadata(JsonObject json) {
        String title = getString(json, "title");
        String artist = getString(json, "artist");
        String playbackState = getString(json, "playback_state");
        String streamUuid = getString(json, "stream_uuid");
        // stream_uuid wins, and target is used only when it is blank. The value may still be empty
        // when passed on.
        if (streamUuid.isBlank()) streamUuid = getString(json, "target");
        DorrilorMod.updateMetadata(title, artist, playbackState, streamUuid);
    }

    private void handleOwnerHint(JsonObject json) {
        // The first non-blank of target, stream_uuid and uuid is used, in that order.
        String streamUuid = getString(json, "target");
        if (streamUuid.isBlank()) streamUuid = getString(json, "stream_uuid");
        if (streamUuid.isBlank()) streamUuid = getString(json, "uuid");

        final UUID parsedUuid;
        try {
            // If all three are blank, or the text is not a UUID, parsing throws and the hint is
            // dropped.
            parsedUuid = UUID.fromString(streamUuid);
        } catch (IllegalArgumentException ignored) {
            return;
        }

        int x = getInt(json, "x", Integer.MIN_VALUE);
        int y = getInt(json, "y", Integer.MIN_VALUE);
        int z = getInt(json, "z", Integer.MIN_VALUE);
        String dimension = getString(json, "dimension");
        if (dimension.isBlank()) dimension = "minecraft:overworld";
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE || z == Integer.MIN_VALUE) {
            return;
        }

        // This adds or overwrites one entry and leaves the others in place.
        activeJukeboxes.put(parsedUuid, new JukeboxLocation(x, y, z, dimension));
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        if (!json.has(key) || json.get(key).isJsonNull()) return fallback;
        try {
            // Gson also accepts numeric strings such as "12". Anything it cannot read as an int
            // yields the fallback.
            return json.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String getString(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) return "";
        try {
            return json.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // The map stays empty after a close until a new jukebox_map or owner hint arrives.
        activeJukeboxes.clear();
        DorrilorMod.LOGGER.info("[Dorrilor/WS] Closed ({}) remote={} reason={}", code, remote, reason);
        scheduleReconnect("close " + code);
    }

    @Override
    public void onError(Exception ex) {
        if (!isOpen()) {
            scheduleReconnect("error");
        }
        DorrilorMod.LOGGER.error("[Dorrilor/WS] Error", ex);
    }

    private void scheduleReconnect(String source) {
        if (isOpen()) {
            reconnectScheduled.set(false);
            return;
        }
        if (!reconnectScheduled.compareAndSet(false, true)) {
            return;
        }

        final long delayMs = nextReconnectDelayMs;
        // Delays run 2000, 4000, 8000, 16000, then 30000 ms once the doubled 32000 is capped.
        nextReconnectDelayMs = Math.min(nextReconnectDelayMs * 2, RECONNECT_MAX_DELAY_MS);

        Thread reconnectThread = new Thread(() -> {
            try {
                DorrilorMod.LOGGER.warn("[Dorrilor/WS] Reconnect scheduled in {} ms ({})", delayMs, source);
                Thread.sleep(delayMs);
                // Released before the attempt: a connection that fails at once calls onError and
                // onClose on its own thread, and they must be able to schedule the next one.
                reconnectScheduled.set(false);
                if (!isOpen()) {
                    reconnect();
                }
            } catch (InterruptedException ignored) {
                reconnectScheduled.set(false);
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                DorrilorMod.LOGGER.warn("[Dorrilor/WS] Reconnect attempt failed", ex);
            }
        }, "Dorrilor-WS-Reconnect");
        reconnectThread.setDaemon(true);
        reconnectThread.start();
    }

    public Map<UUID, JukeboxLocation> getActiveJukeboxesSnapshot() {
        // Returns a copy, so callers can iterate or keep it without seeing later updates or
        // changing the live map.
        return new HashMap<>(activeJukeboxes);
    }
}

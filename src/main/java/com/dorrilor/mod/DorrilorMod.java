/*
 * Connects local jukebox use to a relay: it registers the player's own jukebox over a signaling
 * WebSocket, asks the relay to send UDP audio for a nearby stream, and feeds decoded frames to a
 * SpatialAudioPlayer kept per jukebox position. onInitializeClient starts the WebSocket, the agent
 * IPC client and the UDP receiver, and hooks tick, disconnect and shutdown events. After that, all
 * logic runs in static methods that share volatile static fields. Register and unregister messages
 * that can't be sent while the socket is closed wait in the pending fields until
 * onSignalingConnected sends them. Each tick checks that the registration is still valid, and
 * every 20 ticks a listen target is chosen by distance.
 */
package com.dorrilor.mod;

import com.dorrilor.mod.audio.DecodedAudioFrame;
import com.dorrilor.mod.audio.ListenTuning;
import com.dorrilor.mod.audio.SpatialAudioPlayer;
import com.dorrilor.mod.audio.UdpAudioReceiver;
import com.dorrilor.mod.network.AgentIpcClient;
import com.dorrilor.mod.network.DorrilorWebSocketClient;
import com.dorrilor.mod.render.JukeboxBlockEntityRenderer;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2591;
import net.minecraft.class_310;
import net.minecraft.class_5616;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dorrilor Client — Main Entry Point.
 * <p>
 * Responsibilities:
 * - Connect to the Dorrilor Signaling Server via WebSocket (DorrilorWebSocketClient)
 * - Receive audio over UDP (UdpAudioReceiver)
 * - Play spatial audio (SpatialAudioPlayer)
 * - Jukebox interaction: right-click → register → listen
 */
public class DorrilorMod implements ClientModInitializer {

    public static final String MOD_ID = "dorrilor";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Read once at class load from the dorrilor.relay.host system property; WS_URL and
     * RELAY_UDP_HOST are built from it, so changing the property later has no effect.
     */
    public static final String RELAY_HOST = System.getProperty("dorrilor.relay.host", "relay.example");
    public static final String WS_URL = "ws://" + RELAY_HOST + ":8082";
    public static final String AGENT_IPC_URL = "ws://127.0.0.1:8080";
    public static final String UDP_BIND_HOST = "0.0.0.0";
    /**
     * Used both as the local bind port and as the udp_port value in listen requests, so the relay
     * sends audio to the port the receiver listens on.
     */
    public static final int UDP_PORT = 50000;
    public static final String RELAY_UDP_HOST = RELAY_HOST;
    public static final int RELAY_UDP_PORT = 24444;

    /**
     * A proximity scan runs on ticks whose counter is a multiple of this, e.g. ticks 20, 40, 60.
     */
    private static final int PROXIMITY_TICK_INTERVAL = 20;
    /**
     * Minimum gap between repeated listen requests to the same target; switching to a different
     * target bypasses it.
     */
    private static final long LISTEN_RETRY_MS = 1500;
    /**
     * While this window is running after the player dies, a dimension mismatch or a missing block
     * does not unregister the jukebox.
     */
    private static final long STREAMER_DEATH_GRACE_MS = 15_000;
    private static final ListenTuning LISTEN_TUNING = ListenTuning.getInstance();

    /**
     * Each stays null if its construction in onInitializeClient threw, which is why every use
     * checks for null.
     */
    private static DorrilorWebSocketClient wsClient;
    private static AgentIpcClient agentClient;
    private static UdpAudioReceiver udpReceiver;

    /** Active players — one per playing jukebox, keyed by block position. */
    private static final ConcurrentHashMap<class_2338, SpatialAudioPlayer> ACTIVE_PLAYERS = new ConcurrentHashMap<>();
    /**
     * Only this player receives decoded frames; other entries in ACTIVE_PLAYERS are ticked but get
     * no audio.
     */
    private static volatile SpatialAudioPlayer currentPlayer;
    private static volatile class_2338 activeJukeboxPos;

    /**
     * Stream the relay was last asked to send us; empty means not listening.
     */
    private static volatile String activeListenTargetUuid = "";
    private static volatile long nextListenAllowedAtMs = 0;

    private static volatile int proximityTickCounter = 0;

    /**
     * Refreshed every tick from the client player and sent as player_id, with "anonymous" used
     * when it is blank.
     */
    private static volatile String localPlayerUuid = "";
    /**
     * These three describe the jukebox last sent in register_jukebox and are cleared together by
     * sendUnregisterJukebox.
     */
    private static volatile String registeredStreamerUuid = "";
    private static volatile class_2338 registeredJukeboxPos;
    private static volatile String registeredJukeboxDimension = "";
    private static volatile String currentTitle = "";
    private static volatile String currentArtist = "";
    private static volatile String currentPlaybackState = "";
    /**
     * Queued operations for a closed socket; recording one for a UUID cancels a queued opposite
     * operation for the same UUID.
     */
    private static volatile String pendingUnregisterUuid = "";
    private static volatile String pendingUnregisterReason = "";
    private static volatile String pendingRegisterUuid = "";
    private static volatile class_2338 pendingRegisterPos;
    /**
     * Epoch milliseconds until which the death grace holds; 0 means no grace.
     */
    private static volatile long streamerRetentionUntilMs = 0;

    /**
     * Immutable snapshot built by getRenderState; active is true in every instance that
     * getRenderState returns.
     */
    public record JukeboxRenderState(class_2338 pos, String title, String artist, String playbackState, float visualizerLevel,
            boolean active) {
    }

    @Override
    public void onInitializeClient() {
        LOGGER.info("[Dorrilor] Client initializing…");

        class_5616.method_32144(
                class_2591.field_11907,
                JukeboxBlockEntityRenderer::new);

        // Each subsystem starts in its own try block, so one failure leaves the others running and
        // only its own static stays null.
        try {
            wsClient = new DorrilorWebSocketClient(URI.create(WS_URL));
            wsClient.connect();
        } catch (Exception e) {
            LOGGER.error("[Dorrilor] WebSocket init failed", e);
        }

        try {
            agentClient = new AgentIpcClient(URI.create(AGENT_IPC_URL));
            agentClient.connect();
        } catch (Exception e) {
            LOGGER.error("[Dorrilor] Agent IPC init failed", e);
        }

        try {
            // Decoded frames arrive in onDecodedPcm, which hands them to whatever currentPlayer is
            // at that moment.
            udpReceiver = new UdpAudioReceiver(UDP_BIND_HOST, UDP_PORT, RELAY_UDP_HOST, RELAY_UDP_PORT,
                    DorrilorMod::onDecodedPcm);
            udpReceiver.start();
        } catch (Exception e) {
            LOGGER.error("[Dorrilor] UDP receiver init failed", e);
        }

        ClientTickEvents.END_CLIENT_TICK.register(DorrilorMod::onClientTick);
        // A play disconnect and client shutdown run the same teardown. If both fire, the second
        // pass finds cleared state and repeats only the agent's game-exit stop.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                onGameSessionEnded("play disconnect"));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client ->
                onGameSessionEnded("client stopping"));
    }

    // ==================== Player interaction ====================

    public static void handleJukeboxClick(class_2338 pos, String playerUuid) {
        // Makes the clicking player the stream owner and creates or reuses the player for this
        // position as currentPlayer. It registers the jukebox, asks to listen to the owner's own
        // stream, then tells the local agent to start streaming.
        LOGGER.info("[Dorrilor] Jukebox interaction at {}", pos);
        // A null or malformed UUID becomes empty. localPlayerUuid then keeps its old value,
        // register and agent start are skipped, and the listen request only logs a warning.
        String ownerUuid = normalizeUuid(playerUuid);
        if (!ownerUuid.isBlank()) {
            localPlayerUuid = ownerUuid;
        }

        // The key uses the same method_10062 form as activeJukeboxPos, so getRenderState finds
        // this player by looking up activeJukeboxPos.
        SpatialAudioPlayer player = ACTIVE_PLAYERS.computeIfAbsent(pos.method_10062(), SpatialAudioPlayer::new);
        player.ensureStarted();
        currentPlayer = player;
        activeJukeboxPos = pos.method_10062();
        // Clearing any grace means a later missing block or dimension change unregisters at once.
        streamerRetentionUntilMs = 0;

        sendRegisterJukebox(pos.method_10062(), ownerUuid);
        // activeListenTargetUuid and the retry timer are not set here; the next proximity scan
        // decides whether to resend.
        sendListenRequest(ownerUuid, true);

        if (agentClient != null && !ownerUuid.isBlank()) {
            agentClient.startStreaming(ownerUuid);
        }
    }

    private static void sendRegisterJukebox(class_2338 pos, String ownerUuid) {
        // Nothing is queued for a null position or a blank owner.
        if (pos == null || ownerUuid == null || ownerUuid.isBlank()) {
            return;
        }

        // Only one register is queued; a new one overwrites the earlier UUID and position.
        if (wsClient == null || !wsClient.isOpen()) {
            pendingRegisterUuid = ownerUuid;
            pendingRegisterPos = pos.method_10062();
            LOGGER.warn("[Dorrilor/Relay] register_jukebox queued (WebSocket not connected)");
            return;
        }

        // getCurrentDimensionId returns empty when no world is loaded, so the overworld id is used
        // in that case.
        String dimension = getCurrentDimensionId(class_310.method_1551());
        if (dimension.isBlank()) {
            dimension = "minecraft:overworld";
        }

        // Locale.ROOT keeps %d output as plain ASCII digits; for example, position (-12, 64, 300)
        // yields "x":-12,"y":64,"z":300.
        String payload = String.format(Locale.ROOT,
                "{\"action\":\"register_jukebox\",\"player_id\":\"%s\",\"x\":%d,\"y\":%d,\"z\":%d,\"dimension\":\"%s\",\"stream_format\":\"stereo\"}",
                ownerUuid,
                pos.method_10263(),
                pos.method_10264(),
                pos.method_10260(),
                dimension);
        wsClient.send(payload);
        // Registered state changes only after an actual send, so a queued register leaves the
        // registered fields untouched until it is flushed.
        registeredStreamerUuid = ownerUuid;
        registeredJukeboxPos = pos;
        registeredJukeboxDimension = dimension;
        pendingRegisterUuid = "";
        pendingRegisterPos = null;
        // A fresh register for the same owner cancels a queued unregister (compared
        // case-insensitively), so a reconnect won't remove the new registration.
        if (ownerUuid.equalsIgnoreCase(pendingUnregisterUuid)) {
            pendingUnregisterUuid = "";
            pendingUnregisterReason = "";
        }
        LOGGER.info("[Dorrilor/Relay] register_jukebox stream={} at {} dim={}", ownerUuid, pos, dimension);
    }

    /**
     * The two-argument form makes the agent use stopStreaming rather than
     * stopStreamingForGameExit.
     */
    private static void sendUnregisterJukebox(String ownerUuid, String reason) {
        sendUnregisterJukebox(ownerUuid, reason, false);
    }

    private static void sendUnregisterJukebox(String ownerUuid, String reason, boolean restoreFullVolume) {
        if (ownerUuid == null || ownerUuid.isBlank()) {
            return;
        }
        String unregisterReason = (reason == null || reason.isBlank()) ? "unspecified" : reason;
        // When the socket is closed, the unregister is queued, overwriting any earlier one. Local
        // registered state is still cleared below right away, so ticks and scans stop treating the
        // jukebox as the player's own.
        if (wsClient == null || !wsClient.isOpen()) {
            pendingUnregisterUuid = ownerUuid;
            pendingUnregisterReason = unregisterReason;
            LOGGER.warn("[Dorrilor/Relay] unregister queued stream={} ({})", ownerUuid, unregisterReason);
        } else {
            String payload = String.format(Locale.ROOT,
                    "{\"action\":\"unregister_jukebox\",\"player_id\":\"%s\"}",
                    ownerUuid);
            wsClient.send(payload);
        }
        LOGGER.info("[Dorrilor/Relay] unregister_jukebox stream={} ({})", ownerUuid, unregisterReason);

        registeredStreamerUuid = "";
        registeredJukeboxPos = null;
        registeredJukeboxDimension = "";
        streamerRetentionUntilMs = 0;
        // Drops a queued register for the same owner so a reconnect doesn't re-register what was
        // just removed.
        if (ownerUuid.equalsIgnoreCase(pendingRegisterUuid)) {
            pendingRegisterUuid = "";
            pendingRegisterPos = null;
        }

        // The agent is stopped whether the message was sent or queued; restoreFullVolume selects
        // the game-exit variant.
        if (agentClient != null) {
            if (restoreFullVolume) {
                agentClient.stopStreamingForGameExit();
            } else {
                agentClient.stopStreaming();
            }
        }
    }

    private static void onGameSessionEnded(String reason) {
        // Teardown runs in this order: unlisten, unregister, stop all players, then clear the
        // queued register and metadata. Unlisten is silently skipped if the socket is closed,
        // while the unregister is queued instead.
        String shutdownReason = (reason == null || reason.isBlank()) ? "session ended" : reason;
        LOGGER.info("[Dorrilor] Session ended: {}", shutdownReason);

        if (!activeListenTargetUuid.isBlank()) {
            sendUnlistenRequest();
            activeListenTargetUuid = "";
            nextListenAllowedAtMs = 0;
        }

        String streamUuid = registeredStreamerUuid;
        if (!streamUuid.isBlank()) {
            sendUnregisterJukebox(streamUuid, shutdownReason, true);
        } else if (agentClient != null) {
            agentClient.stopStreamingForGameExit();
        }

        stopAllActivePlayers(shutdownReason);
        // pendingUnregisterUuid is left alone, so an unregister queued during teardown is still
        // sent on the next signaling connect.
        pendingRegisterUuid = "";
        pendingRegisterPos = null;
        streamerRetentionUntilMs = 0;
        currentTitle = "";
        currentArtist = "";
        currentPlaybackState = "";

    }

    private static void stopAllActivePlayers(String reason) {
        // Each stop is caught separately so one failure neither skips the rest nor prevents the
        // clear. Setting currentPlayer to null makes onDecodedPcm drop frames.
        for (SpatialAudioPlayer player : ACTIVE_PLAYERS.values()) {
            try {
                player.stop();
            } catch (Exception ex) {
                LOGGER.warn("[Dorrilor/AL] Failed to stop player during {}: {}", reason, ex.getMessage());
            }
        }
        ACTIVE_PLAYERS.clear();
        currentPlayer = null;
        activeJukeboxPos = null;
    }

    /** Called when the local agent stops or disconnects. */
    public static void onAgentStopOrDisconnect(String reason) {
        // Acts only while a stream is registered. A null reason becomes "agent stop/disconnect"; a
        // blank one becomes "unspecified" inside sendUnregisterJukebox.
        String streamUuid = registeredStreamerUuid;
        if (streamUuid.isBlank()) {
            return;
        }
        sendUnregisterJukebox(streamUuid, reason == null ? "agent stop/disconnect" : reason);
    }

    /** Called when signaling websocket reconnects in order to flush lifecycle ops. */
    public static void onSignalingConnected() {
        // Order matters: a queued unregister goes first, then a queued register. Only when nothing
        // was queued for registering is the current registration resent.
        if (wsClient == null || !wsClient.isOpen()) {
            return;
        }

        // Pending fields are cleared before sending so the same unregister is not flushed twice.
        String streamUuid = pendingUnregisterUuid;
        if (!streamUuid.isBlank()) {
            String reason = pendingUnregisterReason.isBlank() ? "queued unregister" : pendingUnregisterReason;
            pendingUnregisterUuid = "";
            pendingUnregisterReason = "";
            String payload = String.format(Locale.ROOT,
                    "{\"action\":\"unregister_jukebox\",\"player_id\":\"%s\"}",
                    streamUuid);
            wsClient.send(payload);
            LOGGER.info("[Dorrilor/Relay] flushed queued unregister_jukebox stream={} ({})", streamUuid, reason);
        }

        String queuedRegisterUuid = pendingRegisterUuid;
        class_2338 queuedRegisterPos = pendingRegisterPos;
        if (!queuedRegisterUuid.isBlank() && queuedRegisterPos != null) {
            pendingRegisterUuid = "";
            pendingRegisterPos = null;
            // sendRegisterJukebox queues it again if the socket closed in the meantime.
            sendRegisterJukebox(queuedRegisterPos, queuedRegisterUuid);
            LOGGER.info("[Dorrilor/Relay] flushed queued register_jukebox stream={} at {}", queuedRegisterUuid,
                    queuedRegisterPos);
            // Returning here avoids sending the same registration a second time in the refresh
            // below.
            return;
        }

        String activeStreamUuid = registeredStreamerUuid;
        class_2338 activePos = registeredJukeboxPos;
        if (!activeStreamUuid.isBlank() && activePos != null) {
            // Sends the existing registration again, so the relay receives it on the new
            // connection.
            sendRegisterJukebox(activePos.method_10062(), activeStreamUuid);
            LOGGER.info("[Dorrilor/Relay] refreshed register_jukebox stream={} at {} after signaling reconnect",
                    activeStreamUuid, activePos);
        }
    }

    /**
     * forceLog only controls warnings; repeat sends from scans pass false so a closed socket does
     * not log every scan.
     */
    private static void sendListenRequest(String streamUuid, boolean forceLog) {
        if (streamUuid == null || streamUuid.isBlank()) {
            if (forceLog) {
                LOGGER.warn("[Dorrilor/Relay] listen ignored: missing target UUID.");
            }
            return;
        }

        if (wsClient == null || !wsClient.isOpen()) {
            if (forceLog) {
                LOGGER.warn("[Dorrilor/Relay] WebSocket signaling is not connected.");
            }
            return;
        }

        String playerId = (localPlayerUuid == null || localPlayerUuid.isBlank()) ? "anonymous" : localPlayerUuid;
        // target and stream_uuid both carry streamUuid. udp_port advertises the local receiver
        // port, and caps lists only stereo.
        String payload = String.format(Locale.ROOT,
                "{\"action\":\"listen\",\"target\":\"%s\",\"stream_uuid\":\"%s\",\"player_id\":\"%s\",\"udp_port\":%d,\"caps\":[\"stereo\"]}",
                streamUuid,
                streamUuid,
                playerId,
                UDP_PORT);
        wsClient.send(payload);
        LOGGER.info("[Dorrilor/Relay] listen target={} player={} udp_port={}", streamUuid, playerId, UDP_PORT);
    }

    private static void sendUnlistenRequest() {
        // Unlisten is skipped rather than queued when the socket is closed, but callers still
        // clear activeListenTargetUuid.
        if (wsClient == null || !wsClient.isOpen()) {
            return;
        }
        String playerId = (localPlayerUuid == null || localPlayerUuid.isBlank()) ? "anonymous" : localPlayerUuid;
        String payload = String.format(Locale.ROOT,
                "{\"action\":\"unlisten\",\"player_id\":\"%s\"}",
                playerId);
        wsClient.send(payload);
        LOGGER.info("[Dorrilor/Relay] unlisten player={}", playerId);
    }

    // ==================== Audio callback ====================

    private static void onDecodedPcm(DecodedAudioFrame frame) {
        // The volatile is read once so the null check and feed use the same player even if
        // teardown nulls it concurrently.
        SpatialAudioPlayer p = currentPlayer;
        if (p != null)
            p.feed(frame);
    }

    // ==================== Client tick ====================

    private static void onClientTick(class_310 client) {
        LISTEN_TUNING.onClientTick();

        // While dead with a registered stream, the grace end is pushed to now + 15000 ms every
        // tick and never moved earlier, so it expires 15 s after the last dead tick.
        if (client.field_1724 != null) {
            localPlayerUuid = client.field_1724.method_5845();
            if (!client.field_1724.method_5805() && !registeredStreamerUuid.isBlank()) {
                long retentionUntil = System.currentTimeMillis() + STREAMER_DEATH_GRACE_MS;
                if (retentionUntil > streamerRetentionUntilMs) {
                    streamerRetentionUntilMs = retentionUntil;
                }
            }
        }

        maintainStreamerRegistration(client);

        // The counter increments on every tick; only multiples of PROXIMITY_TICK_INTERVAL trigger
        // a scan.
        proximityTickCounter++;
        if (proximityTickCounter % PROXIMITY_TICK_INTERVAL == 0) {
            updateProximityListen(client);
        }

        SpatialAudioPlayer.updateListenerVelocity(client);
        // Every player in the map is ticked, not only currentPlayer.
        for (SpatialAudioPlayer player : ACTIVE_PLAYERS.values()) {
            player.onClientTick(client);
        }
    }

    private static void maintainStreamerRegistration(class_310 client) {
        // Returns early unless a stream is registered and both world and player exist. While the
        // player is dead, it only extends the grace window.
        class_2338 pos = registeredJukeboxPos;
        String streamUuid = registeredStreamerUuid;
        if (pos == null || streamUuid.isBlank() || client == null || client.field_1724 == null
                || client.field_1687 == null) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        if (!client.field_1724.method_5805()) {
            long retentionUntil = nowMs + STREAMER_DEATH_GRACE_MS;
            if (retentionUntil > streamerRetentionUntilMs) {
                streamerRetentionUntilMs = retentionUntil;
            }
            return;
        }

        // Example: death at t, respawn in another dimension at t+5 s. The grace lasts until about
        // t+20 s, so nothing happens until then; if the mismatch remains, the jukebox is
        // unregistered with "dimension changed".
        boolean graceActive = nowMs < streamerRetentionUntilMs;

        String currentDim = getCurrentDimensionId(client);
        if (!registeredJukeboxDimension.equals(currentDim)) {
            if (graceActive) {
                return;
            }
            sendUnregisterJukebox(streamUuid, "dimension changed");
            return;
        }

        // An unregister also happens if the block at the registered position is no longer
        // class_2246.field_10223 once grace is over.
        if (!client.field_1687.method_8320(pos).method_27852(class_2246.field_10223)) {
            if (graceActive) {
                return;
            }
            sendUnregisterJukebox(streamUuid, "block removed");
            return;
        }

        // Once dimension and block both check out, the grace is used up.
        if (graceActive) {
            streamerRetentionUntilMs = 0;
        }
    }

    private static void updateProximityListen(class_310 client) {
        // Prefers the player's own registered jukebox when it is within the radius. Otherwise it
        // picks the nearest other jukebox in the same dimension from the socket's snapshot; if
        // none qualifies, it unlistens.
        if (client == null || client.field_1687 == null || client.field_1724 == null || wsClient == null) {
            return;
        }

        // Squared distances are compared with the squared radius, avoiding square roots; an offset
        // of (20, 10, 0) gives 500.
        double listenRadiusSq = LISTEN_TUNING.listenRadiusSq();
        String currentDimension = getCurrentDimensionId(client);
        if (currentDimension.isBlank()) {
            return;
        }

        String localStreamUuid = registeredStreamerUuid;
        class_2338 localJukeboxPos = registeredJukeboxPos;
        // The player's own jukebox takes precedence even when another stream is closer.
        if (!localStreamUuid.isBlank()
                && localJukeboxPos != null
                && currentDimension.equals(registeredJukeboxDimension)) {
            double localDistSq = localJukeboxPos.method_46558().method_1025(client.field_1724.method_19538());
            if (localDistSq <= listenRadiusSq) {
                SpatialAudioPlayer player = ACTIVE_PLAYERS.computeIfAbsent(localJukeboxPos.method_10062(),
                        SpatialAudioPlayer::new);
                player.ensureStarted();
                currentPlayer = player;
                activeJukeboxPos = localJukeboxPos.method_10062();

                long now = System.currentTimeMillis();
                // A changed target is sent at once with warnings enabled. The same target is
                // resent at most every 1500 ms; if scans land 1000 ms apart, every second scan
                // resends.
                boolean changedTarget = !localStreamUuid.equalsIgnoreCase(activeListenTargetUuid);
                boolean retryDue = now >= nextListenAllowedAtMs;
                if (changedTarget || retryDue) {
                    sendListenRequest(localStreamUuid, changedTarget);
                    activeListenTargetUuid = localStreamUuid;
                    nextListenAllowedAtMs = now + LISTEN_RETRY_MS;
                }
                return;
            }
        }

        class_2338 bestPos = null;
        String bestTarget = "";
        double bestDistSq = Double.MAX_VALUE;

        for (Map.Entry<UUID, DorrilorWebSocketClient.JukeboxLocation> entry : wsClient
                .getActiveJukeboxesSnapshot().entrySet()) {
            UUID uuid = entry.getKey();
            DorrilorWebSocketClient.JukeboxLocation location = entry.getValue();
            if (uuid == null || location == null) {
                continue;
            }

            String target = uuid.toString();
            // The player's own stream and jukeboxes in other dimensions are skipped.
            if (target.equalsIgnoreCase(localPlayerUuid) || !currentDimension.equals(location.dimension())) {
                continue;
            }

            class_2338 pos = location.toBlockPos();
            double distSq = pos.method_46558().method_1025(client.field_1724.method_19538());
            // The strict less-than keeps the earlier entry on a tie, so ties depend on the
            // snapshot's iteration order.
            if (distSq <= listenRadiusSq && distSq < bestDistSq) {
                bestDistSq = distSq;
                bestPos = pos;
                bestTarget = target;
            }
        }

        // Players for earlier targets stay in ACTIVE_PLAYERS; only currentPlayer switches, so
        // audio moves to the new position.
        if (bestPos != null && !bestTarget.isBlank()) {
            SpatialAudioPlayer player = ACTIVE_PLAYERS.computeIfAbsent(bestPos.method_10062(), SpatialAudioPlayer::new);
            player.ensureStarted();
            currentPlayer = player;
            activeJukeboxPos = bestPos.method_10062();

            long now = System.currentTimeMillis();
            boolean changedTarget = !bestTarget.equalsIgnoreCase(activeListenTargetUuid);
            boolean retryDue = now >= nextListenAllowedAtMs;
            if (changedTarget || retryDue) {
                sendListenRequest(bestTarget, changedTarget);
                activeListenTargetUuid = bestTarget;
                nextListenAllowedAtMs = now + LISTEN_RETRY_MS;
            }
        } else if (!activeListenTargetUuid.isBlank()) {
            sendUnlistenRequest();
            activeListenTargetUuid = "";
            nextListenAllowedAtMs = 0;
        }
    }

    // ==================== Accessors ====================

    public static DorrilorWebSocketClient getWsClient() {
        return wsClient;
    }

    public static void updateMetadata(String title, String artist, String playbackState) {
        updateMetadata(title, artist, playbackState, null);
    }

    public static void updateMetadata(String title, String artist, String playbackState, String streamUuid) {
        // Null becomes empty and values are trimmed. The metadata is global, so render state shows
        // it for whichever position is active.
        currentTitle = title == null ? "" : title.trim();
        currentArtist = artist == null ? "" : artist.trim();
        currentPlaybackState = playbackState == null ? "" : playbackState.trim();
        LOGGER.info("[Dorrilor/Metadata] {} - {} ({})", currentArtist, currentTitle,
                currentPlaybackState.isBlank() ? "unknown" : currentPlaybackState);
    }

    private static String getCurrentDimensionId(class_310 client) {
        // Empty means no world; callers treat empty as an unknown dimension.
        if (client == null || client.field_1687 == null) {
            return "";
        }
        return client.field_1687.method_27983().method_29177().toString();
    }

    private static String normalizeUuid(String raw) {
        // Blank or unparsable input gives empty. Parsing also normalizes case, e.g. "
        // 123E4567-E89B-12D3-A456-426614174000 " becomes "123e4567-e89b-12d3-a456-426614174000".
        if (raw == null || raw.isBlank()) {
            return "";
        }
        try {
            return UUID.fromString(raw.trim()).toString();
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    public static JukeboxRenderState getRenderState(class_2338 pos) {
        // Returns null unless pos equals activeJukeboxPos and that position's player reports
        // isActivelyPlaying. Fields are read into locals for a single snapshot.
        if (pos == null)
            return null;
        class_2338 activePos = activeJukeboxPos;
        if (activePos == null || !activePos.equals(pos))
            return null;

        SpatialAudioPlayer player = ACTIVE_PLAYERS.get(activePos);
        if (player == null || !player.isActivelyPlaying()) {
            return null;
        }

        String title = currentTitle;
        String artist = currentArtist;
        String playback = currentPlaybackState;
        float level = player.getVisualizerLevel();
        return new JukeboxRenderState(activePos, title, artist, playback, level, true);
    }
}

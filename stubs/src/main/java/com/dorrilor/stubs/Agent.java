/*
 * Converts the WAV once, in the constructor, into a 48 kHz interleaved sample array, interpolating
 * each channel linearly when the source rate differs, so streaming only slices that array. A start
 * message first interrupts and joins any running stream thread before it launches a new one, and
 * both paths are synchronized on the agent, so at most one streamer runs at a time. The streamer
 * paces its frames against a fixed schedule counted from its start time, with frame n due at 20 ms
 * times n+1, so a late wake-up does not push back later frames. The relay link is kept across
 * streams and is reopened only when it is closed.
 */
package com.dorrilor.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the player's local music agent, a WebSocket on 127.0.0.1:8080. On start it streams
 * the PCM WAV file it was given (converted to 48 kHz 16-bit, mono or stereo) in real time as 20 ms
 * Opus frames to the relay's UDP port, each as [16-byte player UUID][format byte][opus], and sends
 * the now-playing metadata to the mod and to the relay. stop and stop_exit end the stream; at the
 * end of the file it tells the relay that the stream stopped.
 */
public final class Agent extends WebSocketServer {
    public static final int PORT = 8080;
    private static final Logger LOGGER = LoggerFactory.getLogger("agent");
    private static final int SAMPLE_RATE = 48_000;
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50;

    /** Every message received from the mod, in order. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());

    private final short[] pcm;
    private final int channels;
    private final String title;
    private final String artist;
    private final String relayHost;
    private WebSocketClient relayLink;
    private Thread streamer;

    public Agent(File wav, String title, String artist, String relayHost) throws Exception {
        super(new InetSocketAddress("127.0.0.1", PORT));
        setReuseAddr(true);
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        AudioFormat source = in.getFormat();
        this.channels = source.getChannels();
        if (channels != 1 && channels != 2) {
            throw new IllegalArgumentException("mono or stereo WAV only, got " + channels + " channels");
        }
        byte[] bytes = AudioSystem.getAudioInputStream(
                new AudioFormat(source.getSampleRate(), 16, channels, true, false), in).readAllBytes();
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        this.pcm = resample(samples, channels, source.getSampleRate());
        this.title = title;
        this.artist = artist;
        this.relayHost = relayHost;
    }

    /** Arguments: the WAV file, then optionally the title (default: the file name) and the artist. */
    public static void main(String[] args) throws Exception {
        File wav = new File(args[0]);
        String title = args.length > 1 ? args[1] : wav.getName().replaceFirst("\\.[^.]*$", "");
        String artist = args.length > 2 ? args[2] : "";
        new Agent(wav, title, artist, System.getProperty("dorrilor.relay.host", "127.0.0.1")).start();
    }

    /** Linear interpolation to 48 kHz, per channel. */
    private static short[] resample(short[] in, int channels, float rate) {
        if (rate == SAMPLE_RATE) {
            return in;
        }
        int inFrames = in.length / channels;
        int outFrames = (int) ((long) inFrames * SAMPLE_RATE / rate);
        short[] out = new short[outFrames * channels];
        for (int i = 0; i < outFrames; i++) {
            double pos = i * rate / SAMPLE_RATE;
            int at = (int) pos;
            int next = Math.min(at + 1, inFrames - 1);
            double frac = pos - at;
            for (int c = 0; c < channels; c++) {
                out[i * channels + c] = (short) Math.round(in[at * channels + c] * (1 - frac) + in[next * channels + c] * frac);
            }
        }
        return out;
    }

    @Override
    public void onStart() {
        LOGGER.info("[Agent] listening on 127.0.0.1:{} with \"{}\" by \"{}\" ({} s, {} ch)", getPort(), title, artist,
                pcm.length / channels / SAMPLE_RATE, channels);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        LOGGER.info("[Agent] mod connected");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        LOGGER.warn("[Agent] {}", ex.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        received.add(json);
        LOGGER.info("[Agent] <- {}", message);
        switch (json.get("action").getAsString()) {
            case "start" -> startStream(conn, UUID.fromString(json.get("player_uuid").getAsString()));
            case "stop", "stop_exit" -> stopStream();
            default -> {
            }
        }
    }

    private synchronized void startStream(WebSocket mod, UUID player) {
        stopStream();
        streamer = new Thread(() -> stream(mod, player), "agent-stream");
        streamer.start();
    }

    private synchronized void stopStream() {
        if (streamer != null) {
            streamer.interrupt();
            try {
                streamer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            streamer = null;
        }
    }

    private void stream(WebSocket mod, UUID player) {
        try (DatagramSocket udp = new DatagramSocket()) {
            WebSocketClient relay = relayLink();
            JsonObject metadata = new JsonObject();
            metadata.addProperty("action", "metadata");
            metadata.addProperty("title", title);
            metadata.addProperty("artist", artist);
            metadata.addProperty("playback_state", "playing");
            mod.send(metadata.toString());
            metadata.addProperty("stream_uuid", player.toString());
            if (relay.isOpen()) {
                relay.send(metadata.toString());
            }

            OpusEncoder encoder = new OpusEncoder(SAMPLE_RATE, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            InetSocketAddress target = new InetSocketAddress(relayHost, Relay.UDP_PORT);
            short[] frame = new short[FRAME_SAMPLES * channels];
            byte[] packet = new byte[1500];
            ByteBuffer header = ByteBuffer.wrap(packet).putLong(player.getMostSignificantBits())
                    .putLong(player.getLeastSignificantBits()).put((byte) channels);
            int headerLength = header.position();
            long startNs = System.nanoTime();
            LOGGER.info("[Agent] streaming to udp {} as {}", target, player);
            for (int at = 0, n = 0; at < pcm.length; at += frame.length, n++) {
                // The last frame is padded with silence.
                Arrays.fill(frame, (short) 0);
                System.arraycopy(pcm, at, frame, 0, Math.min(frame.length, pcm.length - at));
                int length = encoder.encode(frame, 0, FRAME_SAMPLES, packet, headerLength, packet.length - headerLength);
                udp.send(new DatagramPacket(packet, headerLength + length, target));
                LockSupport.parkNanos(startNs + TimeUnit.MILLISECONDS.toNanos(20L * (n + 1)) - System.nanoTime());
                if (Thread.currentThread().isInterrupted()) {
                    LOGGER.info("[Agent] stream stopped");
                    return;
                }
            }
            LOGGER.info("[Agent] end of file");
            JsonObject stop = new JsonObject();
            stop.addProperty("action", "stop");
            stop.addProperty("stream_uuid", player.toString());
            if (relay.isOpen()) {
                relay.send(stop.toString());
            }
        } catch (Exception e) {
            LOGGER.warn("[Agent] stream failed: {}", e.toString());
        }
    }

    /** The agent's own signaling link to the relay, opened when a stream starts. */
    private synchronized WebSocketClient relayLink() throws Exception {
        if (relayLink == null || !relayLink.isOpen()) {
            relayLink = Relay.sendingClient(relayHost);
            relayLink.connectBlocking(2, TimeUnit.SECONDS);
        }
        return relayLink;
    }
}

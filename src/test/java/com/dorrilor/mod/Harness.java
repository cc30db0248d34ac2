package com.dorrilor.mod;

import static org.junit.jupiter.api.Assertions.fail;

import com.dorrilor.stubs.Agent;
import com.dorrilor.stubs.ExampleClient;
import com.dorrilor.stubs.Relay;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.java_websocket.client.WebSocketClient;

/** Starts the relay and agent stand-ins on this machine and the mod in the example host. */
final class Harness {
    /**
     * startMod plays as this id, so tests compare ids in relay and agent messages against it.
     */
    static final UUID PLAYER = UUID.fromString("3f2b6c1e-8a4d-4e7f-9b21-5c6d7e8f9a0b");
    /**
     * Used only by until; awaitPort has its own limit of 100 tries 50 ms apart, about five
     * seconds.
     */
    private static final long TIMEOUT_MS = 10_000;

    private Harness() {
    }

    static Relay startRelay() throws Exception {
        Relay relay = new Relay(Relay.WS_PORT, Relay.UDP_PORT);
        relay.start();
        // Only the WebSocket port is awaited, not the UDP one.
        awaitPort(Relay.WS_PORT);
        return relay;
    }

    /** The agent with a stereo 44.1 kHz tone of the given length, titled "Tide" by "Harbour". */
    static Agent startAgent(double seconds) throws Exception {
        File wav = Files.createTempFile("song", ".wav").toFile();
        // Frames are per channel pair: 30 seconds give 1,323,000 frames and a 5,292,000-byte
        // buffer, 4 bytes per frame.
        int frames = (int) (seconds * 44_100);
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Interleaved left then right: 440 Hz left, 660 Hz right, amplitude 12,000 of 32,767.
            pcm.putShort((short) (12_000 * Math.sin(2 * Math.PI * 440 * i / 44_100.0)));
            pcm.putShort((short) (12_000 * Math.sin(2 * Math.PI * 660 * i / 44_100.0)));
        }
        // Signed and little-endian to match the buffer; the stream length is given in frames, not
        // bytes.
        AudioFormat format = new AudioFormat(44_100, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames),
                AudioFileFormat.Type.WAVE, wav);
        Agent agent = new Agent(wav, "Tide", "Harbour", "127.0.0.1");
        agent.start();
        awaitPort(Agent.PORT);
        return agent;
    }

    /** The example host with OpenAL open and the mod loaded through its entrypoint. */
    static ExampleClient startMod() throws Exception {
        ExampleClient host = new ExampleClient(PLAYER);
        host.openAudio();
        host.loadMod();
        return host;
    }

    /** Runs the client loop until the condition holds, failing after ten seconds. */
    static void until(ExampleClient host, BooleanSupplier condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked before each frame, so no frame runs if it already holds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            host.frame();
        }
    }

    /** Runs the client loop until a message with the action is in received, and returns the last one. */
    static JsonObject await(ExampleClient host, List<JsonObject> received, String action) throws Exception {
        until(host, () -> count(received, action) > 0, action);
        return last(received, action);
    }

    static int count(List<JsonObject> received, String action) {
        // The stream runs under the list's lock; it only keeps out writers that lock the same
        // list.
        synchronized (received) {
            return (int) received.stream().filter(m -> m.get("action").getAsString().equals(action)).count();
        }
    }

    static JsonObject last(List<JsonObject> received, String action) {
        synchronized (received) {
            return received.stream().filter(m -> m.get("action").getAsString().equals(action))
                    .reduce((a, b) -> b).orElse(null);
        }
    }

    static void frames(ExampleClient host, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            host.frame();
        }
    }

    /** RMS of what OpenAL has written to its WAV file so far (32-bit float samples after a 68-byte header). */
    static double openAlOutputRms() throws Exception {
        byte[] wav = Files.readAllBytes(Path.of("target/openal-out.wav"));
        // A file shorter than 68 bytes makes wrap throw.
        ByteBuffer data = ByteBuffer.wrap(wav, 68, wav.length - 68).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int n = 0;
        // A trailing partial sample is ignored.
        while (data.remaining() >= 4) {
            float sample = data.getFloat();
            sum += sample * sample;
            n++;
        }
        // No samples gives 0 rather than NaN.
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }

    /** Another signaling client of the relay, such as another player's mod or an agent's link. */
    static WebSocketClient relayClient() throws Exception {
        WebSocketClient client = Relay.sendingClient("127.0.0.1");
        client.connectBlocking();
        return client;
    }

    private static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // A successful connect means something listens; the probe socket is closed at once.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        fail("nothing listening on " + port);
    }
}

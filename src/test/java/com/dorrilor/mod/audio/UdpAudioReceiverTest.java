/*
 * Runs a UdpAudioReceiver on local ports with a plain DatagramSocket standing in for the relay,
 * and collects the decoded frames in a shared queue. Each test encodes one Opus frame with
 * Concentus, sends it with or without a leading format byte, and polls the queue. The receiver
 * lives for the whole class, so a frame one test leaves unread would reach the next.
 */
package com.dorrilor.mod.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The receiver's rules: only the relay's datagrams, and the format byte before the Opus packet. */
class UdpAudioReceiverTest {
    private static final int RECEIVER_PORT = 50_100;
    private static final int RELAY_PORT = 24_500;
    private static final InetSocketAddress RECEIVER = new InetSocketAddress("127.0.0.1", RECEIVER_PORT);
    private static final BlockingQueue<DecodedAudioFrame> frames = new LinkedBlockingQueue<>();
    private static UdpAudioReceiver receiver;
    private static DatagramSocket relay;

    @BeforeAll
    static void start() throws Exception {
        // The receiver accepts datagrams only from this address, so the tests must send from this
        // socket on its fixed port.
        relay = new DatagramSocket(RELAY_PORT);
        receiver = new UdpAudioReceiver("127.0.0.1", RECEIVER_PORT, "127.0.0.1", RELAY_PORT, frames::add);
        receiver.start();
    }

    @AfterAll
    static void stop() {
        receiver.stop();
        relay.close();
    }

    @Test
    void formatByteSelectsMonoOrStereoAndARawPacketIsDecodedAsMono() throws Exception {
        send(relay, withFormat(1, opus(1)));
        assertFrame(1, 960);
        send(relay, withFormat(2, opus(2)));
        assertFrame(2, 1920);
        byte[] raw = opus(1);
        // Sent without a format byte, the packet must begin with a byte above 2, or it would be
        // read as a format byte.
        assertTrue((raw[0] & 0xFF) > 2, "an ordinary Opus packet does not start with 0, 1 or 2");
        send(relay, raw);
        assertFrame(1, 960);
    }

    @Test
    void datagramsFromAnotherAddressAreIgnored() throws Exception {
        try (DatagramSocket stranger = new DatagramSocket()) {
            send(stranger, withFormat(1, opus(1)));
        }
        // If no frame arrives within half a second, the datagram counts as dropped.
        assertNull(frames.poll(500, TimeUnit.MILLISECONDS));
    }

    private static void assertFrame(int channels, int samples) throws InterruptedException {
        DecodedAudioFrame frame = frames.poll(2, TimeUnit.SECONDS);
        assertEquals(channels, frame.channels());
        assertEquals(samples, frame.samples().length);
    }

    /** One 20 ms Opus frame of a tone. */
    private static byte[] opus(int channels) throws Exception {
        // 960 samples per channel is 20 ms at 48 kHz, so a mono frame decodes to 960 shorts and a
        // stereo frame to 1920 interleaved shorts.
        short[] pcm = new short[960 * channels];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(i * 0.05));
        }
        // The packet is cut to the length the encoder returns from a 1500-byte buffer.
        byte[] out = new byte[1500];
        int length = new OpusEncoder(48_000, channels, OpusApplication.OPUS_APPLICATION_AUDIO).encode(pcm, 0, 960, out, 0, out.length);
        byte[] packet = new byte[length];
        System.arraycopy(out, 0, packet, 0, length);
        return packet;
    }

    private static byte[] withFormat(int format, byte[] opus) {
        byte[] datagram = new byte[opus.length + 1];
        datagram[0] = (byte) format;
        System.arraycopy(opus, 0, datagram, 1, opus.length);
        return datagram;
    }

    private static void send(DatagramSocket from, byte[] datagram) throws Exception {
        from.send(new DatagramPacket(datagram, datagram.length, RECEIVER));
    }
}

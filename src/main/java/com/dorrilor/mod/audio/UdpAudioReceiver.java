/*
 * Receives audio datagrams from one remote endpoint and passes decoded PCM frames to a sink. start
 * opens and connects the socket, then starts a daemon receive thread and a scheduled one-byte
 * hole-punch sender. The receive thread copies each datagram into a jitter queue stamped to play
 * 40 ms after arrival. On every receive or 5 ms timeout it drains entries that are due, strips an
 * optional one-byte format tag, Opus-decodes the rest and hands the result to the sink. The queue
 * is shared with stop and guarded by its own monitor; the volatile running flag ends the loop.
 */
package com.dorrilor.mod.audio;

import com.dorrilor.mod.DorrilorMod;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class UdpAudioReceiver {
    private static final int FORMAT_LEGACY = 0;
    private static final int FORMAT_MONO = 1;
    private static final int FORMAT_STEREO = 2;
    private static final int MAX_DATAGRAM = 4096;
    /**
     * The short timeout makes receive return often when no datagram arrives, so due packets are
     * still flushed on schedule during silence.
     */
    private static final int SOCKET_TIMEOUT_MS = 5;
    private static final long JITTER_BUFFER_NS = TimeUnit.MILLISECONDS.toNanos(40);
    /**
     * When the cap is exceeded, poll removes the head, which is the entry with the earliest play
     * time, not the newest arrival.
     */
    private static final int MAX_JITTER_QUEUE = 256;
    /** Interval for resending a single-byte UDP packet to the server port. */
    private static final long HOLE_PUNCH_INTERVAL_MS = 15_000;
    private static final byte[] HOLE_PUNCH_PAYLOAD = { 0 };

    private final String bindHost;
    private final int port;
    private final String remoteHost;
    private final int remotePort;
    private final Consumer<DecodedAudioFrame> sink;
    /**
     * Play times come from System.nanoTime at arrival, so two equal stamps fall back to the
     * arrival counter and keep receive order.
     */
    private final PriorityQueue<BufferedPacket> jitterQueue = new PriorityQueue<>(
            Comparator.comparingLong(BufferedPacket::playAtNanos).thenComparingLong(BufferedPacket::sequence));

    private Thread thread;
    private volatile boolean running;
    private DatagramSocket socket;
    private OpusAudioDecoder decoder;
    /**
     * Arrival counter for tie-breaking; only the receive thread increments it, inside the queue
     * lock.
     */
    private long sequence;
    private ScheduledExecutorService holePunchExecutor;

    public UdpAudioReceiver(
            String bindHost,
            int port,
            String remoteHost,
            int remotePort,
            Consumer<DecodedAudioFrame> sink) {
        this.bindHost = bindHost;
        this.port = port;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.sink = sink;
    }

    public void start() throws Exception {
        this.decoder = new OpusAudioDecoder();
        this.socket = new DatagramSocket(port, InetAddress.getByName(bindHost));
        // Lock socket to the server address.
        this.socket.connect(InetAddress.getByName(remoteHost), remotePort);
        // The socket, decoder and timeout are all set before the thread starts, because loop uses
        // them without null checks.
        this.socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        this.running = true;
        this.thread = new Thread(this::loop, "Dorrilor-UDP-Receiver");
        this.thread.setDaemon(true);
        this.thread.start();

        // First hole-punch immediately, then at a fixed interval.
        sendHolePunch();
        holePunchExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Dorrilor-UDP-HolePunch");
            t.setDaemon(true);
            return t;
        });
        holePunchExecutor.scheduleAtFixedRate(
                this::sendHolePunch,
                HOLE_PUNCH_INTERVAL_MS,
                HOLE_PUNCH_INTERVAL_MS,
                TimeUnit.MILLISECONDS);

        DorrilorMod.LOGGER.info(
                "[Dorrilor/UDP] Listening on {}:{} connected to {}:{} (jitter={}ms, hole-punch every {}ms)",
                bindHost,
                port,
                remoteHost,
                remotePort,
                TimeUnit.NANOSECONDS.toMillis(JITTER_BUFFER_NS),
                HOLE_PUNCH_INTERVAL_MS);
    }

    public void stop() {
        // Cleared first so the exception that closing the socket causes in the blocked receive is
        // not logged as an error.
        running = false;
        if (holePunchExecutor != null) {
            holePunchExecutor.shutdownNow();
            holePunchExecutor = null;
        }
        if (socket != null) {
            socket.close();
        }
        synchronized (jitterQueue) {
            jitterQueue.clear();
        }
    }

    private void sendHolePunch() {
        // Read once into a local because stop can close the field's socket from another thread at
        // any moment.
        DatagramSocket s = socket;
        if (s == null || s.isClosed()) {
            return;
        }
        try {
            s.send(new DatagramPacket(HOLE_PUNCH_PAYLOAD, HOLE_PUNCH_PAYLOAD.length));
        } catch (Exception e) {
            if (running) {
                DorrilorMod.LOGGER.debug("[Dorrilor/UDP] hole-punch send failed: {}", e.getMessage());
            }
        }
    }

    private void loop() {
        byte[] buf = new byte[MAX_DATAGRAM];
        // One buffer is reused for every receive; enqueue copies the bytes because the next
        // receive overwrites them.
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (this.running) {
            try {
                socket.receive(packet);
                enqueue(packet);
                flushReady();
            } catch (SocketTimeoutException ignored) {
                flushReady();
            } catch (Exception e) {
                if (this.running) {
                    DorrilorMod.LOGGER.warn("[Dorrilor/UDP] receive error: {}", e.getMessage());
                }
            }
        }
    }

    private void enqueue(DatagramPacket packet) {
        int length = packet.getLength();
        // Empty datagrams are dropped, so every queued entry has at least one byte.
        if (length <= 0) {
            return;
        }
        byte[] copy = new byte[length];
        System.arraycopy(packet.getData(), packet.getOffset(), copy, 0, length);
        long playAt = System.nanoTime() + JITTER_BUFFER_NS;
        synchronized (jitterQueue) {
            jitterQueue.add(new BufferedPacket(playAt, sequence++, copy));
            if (jitterQueue.size() > MAX_JITTER_QUEUE) {
                jitterQueue.poll();
            }
        }
    }

    /**
     * Drains every entry whose play time has passed; the lock covers only peek and poll, so
     * decoding and the sink run unlocked.
     */
    private void flushReady() {
        while (running) {
            BufferedPacket ready;
            synchronized (jitterQueue) {
                BufferedPacket head = jitterQueue.peek();
                if (head == null || head.playAtNanos() > System.nanoTime()) {
                    return;
                }
                ready = jitterQueue.poll();
            }
            if (ready == null) {
                return;
            }
            byte[] data = ready.data();
            if (data.length <= 0) {
                continue;
            }

            // A first byte of 0, 1 or 2 is read as a format tag and skipped; any other first byte
            // means the whole datagram is mono Opus. Example: first byte 2 decodes bytes 1..n-1 as
            // stereo.
            int format = FORMAT_LEGACY;
            int opusOffset = 0;
            int first = data[0] & 0xFF;
            if (first == FORMAT_MONO || first == FORMAT_STEREO || first == FORMAT_LEGACY) {
                format = first;
                opusOffset = 1;
            }

            int channels = format == FORMAT_STEREO ? 2 : 1;
            short[] pcm = decoder.decode(data, opusOffset, data.length - opusOffset, channels);
            // A legacy datagram whose Opus data happens to start with 0, 1 or 2 fails the tagged
            // decode, so it is retried whole as mono.
            if (pcm == null && opusOffset == 1) {
                channels = 1;
                pcm = decoder.decode(data, 0, data.length, channels);
            }
            if (pcm == null) {
                continue;
            }
            // The sink is called on the receive thread, once per decoded datagram.
            sink.accept(new DecodedAudioFrame(pcm, channels));
        }
    }

    private record BufferedPacket(long playAtNanos, long sequence, byte[] data) {
    }
}

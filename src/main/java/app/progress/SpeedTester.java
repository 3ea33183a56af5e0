/*
 * Runs a ping and then a timed download on several threads, all on threads of its own, and reports
 * text lines to a MessageListener and byte counts to a ProgressListener. run() waits for the ping,
 * then sets the shared deadline and starts a fixed pool whose workers each fetch the url once and
 * add into the shared received and total counters. Workers read the deadline both to size their
 * socket timeouts and to stop reading.
 */
package app.progress;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Download speed test: pings the host, then downloads the url on several threads until the body
 * ends or the timeout passes. The listener gets onStart, onProgress as data arrives and onFinish
 * exactly once; the callback gets the ping result and any failure.
 * <p>
 * The system property speedtest.server (a URL) points the ping and the download at another
 * server, e.g. one on 127.0.0.1; unset, the callers' own host and url are used.
 */
public class SpeedTester {
    private final String host;
    private final String url;
    private final int threads;
    private final long timeout;
    private final MessageListener callback;
    private final ProgressListener listener;
    /**
     * Counts bytes read by all workers together; two workers reading 100000 bytes each end it at
     * 200000.
     */
    private final AtomicLong received = new AtomicLong();
    /**
     * Sums the Content-Length of each response; a response without a length adds nothing, so total
     * can stay below received.
     */
    private final AtomicLong total = new AtomicLong();
    /**
     * Volatile because run() writes it on the speed-test thread and pool workers read it.
     */
    private volatile long deadline;

    private SpeedTester(Builder builder) {
        host = serverHost(builder.host);
        url = serverUrl(builder.url);
        // A zero or negative thread count still runs one worker.
        threads = Math.max(1, builder.threads);
        timeout = builder.timeout;
        callback = builder.callback;
        listener = builder.listener;
    }

    public static String serverHost(String host) {
        String server = System.getProperty("speedtest.server");
        return server == null ? host : URI.create(server).getHost();
    }

    public static String serverUrl(String url) {
        String server = System.getProperty("speedtest.server");
        return server == null ? url : server;
    }

    /** Runs the test on its own threads and returns at once. */
    public void start() {
        new Thread(this::run, "speed-test").start();
    }

    private void run() {
        try {
            PingTask ping = new PingTask("ping -c 3 " + host);
            ping.run();
            deliver(ping.isReachable() ? "ping " + host + ": " + ping.getAvgValue() + " ms" : "ping " + host + ": unreachable");
            if (listener != null) listener.onStart();
            // Set only after the ping, so ping time does not eat the download budget.
            deadline = System.currentTimeMillis() + timeout;
            ExecutorService pool = Executors.newFixedThreadPool(threads);
            for (int i = 0; i < threads; i++) {
                pool.execute(this::download);
            }
            pool.shutdown();
            // Waits at most timeout from here; shutdownNow then interrupts the workers, which
            // leave their read loop at the next check.
            if (!pool.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            deliver("interrupted");
        } finally {
            // In finally, so onFinish also comes after an interrupt or an exception thrown by the
            // ping.
            if (listener != null) listener.onFinish(received.get(), total.get());
        }
    }

    private void download() {
        HttpURLConnection connection = null;
        try {
            // At least 1 ms, because HttpURLConnection takes a timeout of 0 as no timeout at all.
            int left = (int) Math.max(1, deadline - System.currentTimeMillis());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(left);
            connection.setReadTimeout(left);
            // Reading the length opens the connection; on a failed connection it yields -1 and the
            // exception comes from getInputStream below.
            long length = connection.getContentLengthLong();
            if (length > 0) total.addAndGet(length);
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                int n;
                // Deadline and interrupt are checked between reads; a read stuck on a silent
                // server ends through the read timeout set above instead.
                while (System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted()
                        && (n = in.read(buffer)) != -1) {
                    long bytes = received.addAndGet(n);
                    // Called on worker threads, possibly at the same time from several of them.
                    if (listener != null) listener.onProgress(bytes, total.get());
                }
            }
        } catch (Exception e) {
            // Each failing worker reports its own line, so three refused workers give three
            // messages.
            deliver(url + ": " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void deliver(String message) {
        if (callback != null) callback.deliver(message);
    }

    public static class Builder {
        private String host;
        private String url;
        private int threads = 1;
        private long timeout = 10000;
        private MessageListener callback;
        private ProgressListener listener;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder threads(int threads) {
            this.threads = threads;
            return this;
        }

        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder callback(MessageListener callback) {
            this.callback = callback;
            return this;
        }

        public Builder listener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        public SpeedTester build() {
            return new SpeedTester(this);
        }
    }
}

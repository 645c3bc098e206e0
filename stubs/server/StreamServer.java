// Stand-in (stubs/): a SHOUTcast-style stream server for the app's remote file and live stream, on localhost.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a SHOUTcast-style stream server, on localhost only:
 * {@code /remote.mp3} serves the audio file, {@code /live} streams it in a loop at the bitrate
 * (each open connection is a listener), {@code /7.html} is the SHOUTcast v1 status page
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}
 * computed from the live connections and the settings below.
 * <p>Run: {@code java stubs/server/StreamServer.java [port=8765] [audio-file=stubs/server/remote.mp3]};
 * settings as system properties {@code stream.max}, {@code stream.bitrate}, {@code stream.title}.
 */
public class StreamServer {
    /**
     * Only reported on the status page; /live never checks it and accepts any number of
     * connections, whereas a SHOUTcast server turns listeners away once it is full.
     */
    public int maxListeners = Integer.getInteger("stream.max", 32);
    /** In kbit/s: the pace of /live and the figure reported. */
    public int bitrate = Integer.getInteger("stream.bitrate", 128);
    /** Reported song title; null = the audio file's name. */
    public String songTitle = System.getProperty("stream.title");

    private final int port;
    private final File audioFile;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<InetAddress> seen = ConcurrentHashMap.newKeySet();
    private byte[] audio;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    public StreamServer(int port, File audioFile) {
        this.port = port;
        this.audioFile = audioFile;
    }

    public void start() throws IOException {
        audio = Files.readAllBytes(audioFile.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestURI().getPath()) {
            case "/remote.mp3":
                send(exchange, "audio/mpeg", audio);
                break;
            case "/live":
                live(exchange);
                break;
            case "/7.html":
                String title = songTitle != null ? songTitle : audioFile.getName();
                // STREAMSTATUS is always 1 here, whereas SHOUTcast reports 0 while no source is
                // connected.
                send(exchange, "text/html", ("<html><body>" + listeners.get() + ",1," + peak.get() + ","
                        + maxListeners + "," + seen.size() + "," + bitrate + "," + title
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the audio in a loop, a tenth of a second's worth at a time, until the client goes away. */
    private void live(HttpExchange exchange) throws IOException {
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        seen.add(exchange.getRemoteAddress().getAddress());
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            // Plain audio bytes only; a client's Icy-MetaData request is ignored, whereas
            // SHOUTcast would interleave title metadata into the stream.
            for (int pos = 0; running; Thread.sleep(100)) {
                for (int left = bitrate * 1000 / 8 / 10; left > 0; ) {
                    int n = Math.min(left, audio.length - pos);
                    out.write(audio, pos, n);
                    pos = (pos + n) % audio.length;
                    left -= n;
                }
                out.flush();
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            listeners.decrementAndGet();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StreamServer(port, new File(args.length > 1 ? args[1] : "stubs/server/remote.mp3")).start();
        System.out.println("Stream server on http://localhost:" + port + "/ (remote.mp3, live, 7.html)");
    }
}

/*
 * Runs ResumableDownload, which fetches a large file through ParallelStream in 4 MiB ranges. The
 * other side is an in-process HTTP server that honours Range, If-Range and ETag and holds two 20
 * MiB versions of the file. A one-shot trap on the third range either cuts the connection after 1
 * MiB or switches the server to the second version. The tests then check the final bytes, the
 * retries reported and the ranges requested.
 */
package fr.lantalin.pocketboot.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ResumableDownload d'un gros fichier par ParallelStream, contre un serveur local à plages et ETag. */
public class ParallelStreamTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 20 MiB, which is five 4 MiB chunks.
     */
    private static final int SIZE = 20 << 20;
    /** Troisième morceau de 4 Mio demandé par ParallelStream : celui que le piège vise, une fois. */
    private static final String TRAP = "bytes=" + (8 << 20) + "-" + ((12 << 20) - 1);
    /**
     * Versions 0 and 1 use different seeds, so any mix of the two in the result is detected.
     */
    private final byte[][] data = {bytes(1), bytes(2)};
    /**
     * Read and written on the server's pool threads, hence volatile.
     */
    private volatile int ver;
    /**
     * The handler's getAndSet(null) fires the trap on the first matching request only.
     */
    private final AtomicReference<String> trap = new AtomicReference<>();
    /**
     * Synchronized because requests arrive on several server threads at once.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private final List<String> retries = new ArrayList<>();
    private HttpServer server;

    private static byte[] bytes(long seed) {
        byte[] b = new byte[SIZE];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Before public void start() throws IOException {
        // Port 0 takes a free port, which download reads back from the server. A cached pool lets
        // the parallel range requests be served concurrently.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/w.iso", ex -> {
            try {
                String range = ex.getRequestHeaders().getFirst("Range");
                String ifRange = ex.getRequestHeaders().getFirst("If-Range");
                ranges.add(range);
                // "cut" : la connexion tombe après 1 Mio ; "change" : le fichier change sur le serveur.
                String t = TRAP.equals(range) ? trap.getAndSet(null) : null;
                if ("change".equals(t)) ver = 1;
                // ver changes before the data and ETag are picked, so the trapped request itself
                // already gets version 1 with tag "v1".
                byte[] d = data[ver];
                String tag = "\"v" + ver + "\"";
                ex.getResponseHeaders().set("ETag", tag);
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                long a = 0, b = d.length - 1;
                // A stale If-Range gets the whole file with status 200, so a client resuming with
                // an old ETag sees that the file changed.
                if (range != null && (ifRange == null || ifRange.equals(tag))) {
                    // substring(6) drops "bytes=", and limit -1 keeps the empty end of an open
                    // range such as "bytes=8388608-". That range then runs to the last byte.
                    String[] p = range.substring(6).split("-", -1);
                    a = Long.parseLong(p[0]);
                    if (!p[1].isEmpty()) b = Long.parseLong(p[1]);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + d.length);
                    ex.sendResponseHeaders(206, b - a + 1);
                } else {
                    ex.sendResponseHeaders(200, d.length);
                }
                // On a cut the declared length stays full but only 1 MiB is written, so the client
                // receives a truncated body.
                ex.getResponseBody().write(d, (int) a, "cut".equals(t) ? 1 << 20 : (int) (b - a + 1));
            } catch (IOException ignored) {
            } finally {
                // close runs even after an ignored write error, so every exchange is ended.
                ex.close();
            }
        });
        server.start();
    }

    @After public void stop() {
        server.stop(0);
    }

    private byte[] download(String trapKind) throws IOException {
        trap.set(trapKind);
        File dest = new File(tmp.getRoot(), "w.iso");
        new ResumableDownload(5, 10).download("http://127.0.0.1:" + server.getAddress().getPort() + "/w.iso",
                dest, new ResumableDownload.Events() {
                    @Override public void progress(long downloaded, long total) {}
                    // Each retry reported by the downloader is recorded so the test can count
                    // them.
                    @Override public void retry(String message) { retries.add(message); }
                });
        return Files.readAllBytes(dest.toPath());
    }

    @Test public void cutResumesFromDiskAndEndsWhole() throws IOException {
        Meter.reset();
        assertArrayEquals(data[0], download("cut"));
        // Exactly one retry follows the single cut.
        assertEquals(1, retries.size());
        // Les deux premiers morceaux étaient rendus : la reprise part de 8 Mio, avec l'ETag.
        assertTrue(ranges.contains("bytes=" + (8 << 20) + "-"));
        // Counted from Meter.reset, at least the whole 20 MiB went over the network.
        assertTrue(Meter.netBytes() >= SIZE);
    }

    @Test public void changedFileRestartsWhole() throws IOException {
        // The change strikes mid-download, yet the result is entirely version 1, with no chunk of
        // version 0 left in it.
        assertArrayEquals(data[1], download("change"));
    }
}

package com.brabeza.library.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.tencent.wecomic.testing.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The download service's queue, driven by the messages the app's pages send it and watched through
 * a DownloadClient: three downloads at a time and the rest wait in order, a paused file resumes
 * where it stopped, a deleted download loses its files, a missing file fails.
 */
public class DownloadQueueTest extends AppTestBase {

    /**
     * Every file is SIZE bytes and the host holds back everything past SIZE / 2 = 10000. A paused
     * file therefore has 10000 bytes on disk and resumes with "Range: bytes=10000-".
     */
    private static final int SIZE = 20000;

    /**
     * Each test instance gets its own host on a free loopback port, bound when the instance is
     * built.
     */
    private final ServerSocket host = newHost();
    /**
     * One latch per file name, put there by start(). The serving thread for that file blocks on it
     * after the first half.
     */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    /**
     * Every request the host saw, as "name@offset", e.g. "c2@10000" for chapter 2's resume.
     */
    private final Set<String> requests = ConcurrentHashMap.newKeySet();
    /**
     * The latest item per chapter, keyed by extra2, which start() fills with the chapter number.
     */
    private final Map<Long, DownloadItem> items = new ConcurrentHashMap<>();
    private final Set<Long> removed = ConcurrentHashMap.newKeySet();
    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "queue");

    @After
    public void closeHost() throws Exception {
        host.close();
        // Closing the socket ends the accept loop. Counting every gate down frees serving threads
        // still blocked, so none outlive the test.
        gates.values().forEach(CountDownLatch::countDown);
    }

    @Test
    public void queueRunsThreeAtATimeInOrderPausesResumesDeletesAndFails() throws Exception {
        dir.mkdirs();
        Messenger service = new Messenger(downloadService.onBind(new Intent()));
        DownloadClient client = new DownloadClient.Builder(RuntimeEnvironment.getApplication())
                .setQuery(new DownloadClient.QueryArgs(null, null, -1), new DownloadClient.ItemListener() {
                    @Override
                    public void onItemChanged(DownloadItem item) {
                        items.put(item.extra2, item);
                    }

                    @Override
                    public void onItemAdded(DownloadItem item) {
                        items.put(item.extra2, item);
                    }

                    @Override
                    public void onItemRemoved(DownloadItem item) {
                        removed.add(item.extra2);
                    }
                }).build();
        client.startConnection2(null);
        waitFor(client::isServiceReady);

        // Five chapters: the first three run (half of each file arrives), the other two wait in order.
        for (long chapter = 1; chapter <= 5; chapter++) {
            start(service, chapter, "c" + chapter);
            // Gives each start time to reach the service before the next, so the queue sees the
            // chapters in order 1 to 5.
            idle(200);
        }
        waitFor(() -> running(1) && running(2) && running(3) && waiting(4) && waiting(5));
        // The host stops at its gate after 10000 of 20000 bytes, which is 50 percent.
        assertEquals(50, items.get(1L).totalPercent);

        // Chapter 4 is paused while it waits: when chapter 1 is done, chapter 5 takes its place.
        send(service, 5, items.get(4L).downloadId);
        waitFor(() -> !waiting(4));
        gates.get("c1").countDown();
        waitFor(() -> items.get(1L).status == 4 && running(5));
        // No request for c4 from byte 0 shows the paused chapter never started.
        assertFalse(requests.contains("c4@0"));
        assertArrayEquals(content("c1"), Files.readAllBytes(file(1).toPath()));

        // Chapter 2 is paused half-way and resumed: the rest of its file is asked for and appended.
        // (The JDK's HttpURLConnection lets disconnect() wait for a blocked read, so the host sends on
        // once the pause has been asked for; on a device the closed socket ends the read.)
        send(service, 5, items.get(2L).downloadId);
        // Lets the pause reach the service before the gate lets the second half out.
        idle(500);
        gates.get("c2").countDown();
        waitFor(() -> items.get(2L).status == 2);
        // Exactly half is on disk: nothing sent after the pause was written.
        assertEquals(SIZE / 2, file(2).length());
        send(service, 6, items.get(2L).downloadId);
        waitFor(() -> items.get(2L).status == 4);
        // The resume asked only for the missing half, from byte 10000.
        assertTrue(requests.contains("c2@" + SIZE / 2));
        assertArrayEquals(content("c2"), Files.readAllBytes(file(2).toPath()));

        // Chapter 3 is deleted while it runs: its record and its file go.
        Message delete = Message.obtain(null, 13);
        delete.getData().putLongArray("_id_list", new long[] {items.get(3L).downloadId});
        service.send(delete);
        // Lets the delete land before the gate opens, so chapter 3 is still running when deleted.
        idle(500);
        gates.get("c3").countDown();
        waitFor(() -> removed.contains(3L) && !file(3).exists());

        // A file the host does not have fails the download.
        start(service, 6, "missing");
        // Item 6 arrives asynchronously, so containsKey guards the get against null.
        waitFor(() -> items.containsKey(6L) && items.get(6L).status == 5);
        client.closeConnection();
    }

    private void start(Messenger service, long chapter, String name) throws Exception {
        gates.put(name, new CountDownLatch(1));
        Message msg = Message.obtain(null, 20);
        Bundle data = msg.getData();
        data.putStringArray("_urls", new String[] {"http://127.0.0.1:" + host.getLocalPort() + "/" + name});
        data.putStringArray("_paths", new String[] {file(chapter).getPath()});
        data.putLong("_extras1", 9);
        data.putLong("_extras2", chapter);
        service.send(msg);
    }

    private static void send(Messenger service, int what, long id) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.getData().putLong("_id", id);
        service.send(msg);
    }

    private File file(long chapter) {
        return new File(dir, "page" + chapter);
    }

    private boolean running(long chapter) {
        DownloadItem item = items.get(chapter);
        // waiting() checks only the same bit of extra5, whatever the status, so a chapter is never
        // both running and waiting.
        return item != null && item.status == 3 && (item.extra5 & 1) == 0;
    }

    private boolean waiting(long chapter) {
        DownloadItem item = items.get(chapter);
        return item != null && (item.extra5 & 1) != 0;
    }

    private void waitFor(BooleanSupplier condition) {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts the condition once
        // more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] content(String name) {
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // The bytes depend only on the name, so the host and the assertions compute the same
            // file without sharing it.
            body[i] = (byte) (name.hashCode() + i * 7);
        }
        return body;
    }

    /** A picture host that sends half of each file, then the rest once the test opens its gate. */
    private ServerSocket newHost() {
        try {
            // Port 0 lets the system pick a free port. Binding to loopback keeps the host local.
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        Socket c = socket.accept();
                        Thread t = new Thread(() -> serve(c));
                        t.setDaemon(true);
                        t.start();
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
            return socket;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // For a request line such as "GET /c2 HTTP/1.1" the name is "c2".
            String name = in.readLine().split(" ")[1].substring(1);
            int from = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                if (h.toLowerCase().startsWith("range: bytes=")) {
                    // Keeps only the digits, so "Range: bytes=10000-" gives 10000.
                    from = Integer.parseInt(h.replaceAll("\\D", ""));
                }
            }
            requests.add(name + "@" + from);
            OutputStream out = s.getOutputStream();
            if (name.equals("missing")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] body = content(name);
            // A ranged request gets 206 and Content-Length SIZE - from, e.g. 10000 for a resume
            // from the half.
            out.write(((from > 0 ? "HTTP/1.1 206 Partial Content" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                    + (SIZE - from) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Only a request starting before the half waits at the gate. A resume from 10000 gets
            // the rest at once.
            if (from < SIZE / 2) {
                out.write(body, from, SIZE / 2 - from);
                out.flush();
                // The name must have been started through start(), or there is no gate. "missing"
                // returns before this point.
                gates.get(name).await();
            }
            // Continues from the half, or from a later offset if the request asked for one.
            int rest = Math.max(from, SIZE / 2);
            out.write(body, rest, SIZE - rest);
            out.flush();
        } catch (Exception gone) {
            // the download was paused or deleted
        }
    }
}

package com.tencent.wecomic.stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A stand-in for the app's backend: a local HTTP/1.1 server (plain JDK sockets) that speaks the
 * app's wire format, keeps its data in memory (Store, seeded from resources/seed) and answers
 * every endpoint the app calls (Api). It also serves the placeholder images its data points to
 * (/img/...), the avatars the app uploads (/upload/...) and plain pages for the H5 links (/h5/...).
 * The JDK's own HttpServer is not used: it refuses the "//api/..." targets that the app sends
 * for its paths with a leading slash (BaseUrl + path).
 */
public final class StubServer {

    /** One HTTP request as read from the socket; headers are case-insensitive. */
    static final class Exchange {
        String method, path, query;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        int status = 200;
        String type = "text/plain", key, range;
        byte[] out = new byte[0];
    }

    private final Store store;
    private final Api api;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private ServerSocket socket;
    private ExecutorService pool;
    private String baseUrl;

    private StubServer() throws IOException {
        store = new Store();
        api = new Api(store);
    }

    /** Starts a server with fresh seed data on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.baseUrl = "http://127.0.0.1:" + s.socket.getLocalPort() + "/";
        s.api.base = s.baseUrl;
        s.pool.execute(() -> {
            while (!s.socket.isClosed()) {
                try {
                    Socket c = s.socket.accept();
                    s.pool.execute(() -> s.serve(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return s;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        try {
            socket.close();
            for (Socket c : open) {
                c.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** The server's data; read (or change) it while holding its lock: synchronized (store()). */
    public Store store() {
        return store;
    }

    /** The key both sides share (the app's "TKey" setting). */
    public String key() {
        return store.tkey;
    }

    /** Runs the server on the port given (or a free one), prints its base URL and keeps running. */
    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    /** Answers the requests of one connection, kept alive until the client closes it. */
    private void serve(Socket c) {
        open.add(c);
        try (Socket conn = c) {
            InputStream in = new BufferedInputStream(conn.getInputStream());
            OutputStream out = conn.getOutputStream();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String[] parts = line.split(" ");
                Exchange ex = new Exchange();
                ex.method = parts[0];
                String target = parts.length > 1 ? parts[1] : "/";
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    int slash = target.indexOf('/', target.indexOf("//") + 2);
                    target = slash < 0 ? "/" : target.substring(slash);
                }
                int q = target.indexOf('?');
                ex.path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
                ex.query = q < 0 ? null : target.substring(q + 1);
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        ex.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                    }
                }
                ex.body = readBody(in, ex.headers);
                handle(ex);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status
                        + (ex.status == 200 ? " OK" : ex.status == 206 ? " Partial Content" : " Error"))
                        .append("\r\nContent-Type: ").append(ex.type).append("\r\nContent-Length: ")
                        .append(ex.out.length).append("\r\nCache-Control: no-cache\r\n");
                if (ex.key != null) {
                    head.append("base64-key: ").append(ex.key).append("\r\n");
                }
                if (ex.range != null) {
                    head.append("Content-Range: ").append(ex.range).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(ex.out);
                out.flush();
                if ("close".equalsIgnoreCase(ex.headers.get("Connection")) || line.endsWith("HTTP/1.0")) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(c);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == '\n') {
                return sb.toString().trim();
            }
            sb.append((char) b);
        }
        return sb.length() == 0 ? null : sb.toString().trim();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(readFully(in, size));
            }
            readLine(in);
            return body.toByteArray();
        }
        String length = headers.get("Content-Length");
        return length == null ? new byte[0] : readFully(in, Integer.parseInt(length));
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        for (int off = 0, r; off < n; off += r) {
            if ((r = in.read(buf, off, n - off)) < 0) {
                throw new IOException("Truncated body");
            }
        }
        return buf;
    }

    private void handle(Exchange ex) {
        try {
            String path = ex.path;
            if (path.startsWith("img/") || path.startsWith("upload/") || path.startsWith("h5/")) {
                serveFile(ex, path);
                return;
            }
            List<String> segs = new ArrayList<>(Arrays.asList(path.split("/")));
            Api.Handler handler = null;
            int n = segs.size();
            while (n > 0 && (handler = api.routes.get(String.join("/", segs.subList(0, n)))) == null) {
                n--;
            }
            if (handler == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, call(ex, handler, segs.subList(n, segs.size())));
        } catch (RuntimeException e) {
            reply(ex, envelope(Store.BAD_PARAM, "Bad request: " + e.getMessage(), null));
        }
    }

    private JSONObject call(Exchange ex, Api.Handler handler, List<String> rest) {
        byte[] body = ex.body;
        Map<String, String> headers = new HashMap<>();
        boolean signed = false;
        for (String name : Wire.SIGNED) {
            String v = ex.headers.get(name);
            headers.put(name, v);
            signed |= v != null;
        }
        headers.put("b-imei", ex.headers.get("b-imei"));
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String> e : Wire.query(ex.query).entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        String type = String.valueOf(ex.headers.get("Content-Type"));
        String method = ex.method.toUpperCase(Locale.US);
        byte[] file = null;
        if (type.startsWith("multipart/")) {
            Map<String, String> fields = new HashMap<>();
            file = Wire.multipart(body, type, fields);
            for (Map.Entry<String, String> e : fields.entrySet()) {
                params.put(e.getKey(), e.getValue());
            }
        } else {
            String text = "POST".equals(method) && body.length > 0 ? new String(body, StandardCharsets.UTF_8) : null;
            String sc = ex.headers.get("SC");
            if (sc == null ? signed : !sc.equals(Wire.sign(headers, store.tkey, text))) {
                return envelope(Store.BAD_SIGN, "Signature mismatch", null);
            }
            if (text != null) {
                try {
                    JSONObject json = Wire.decryptBody(text, store.tkey);
                    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String k = it.next();
                        params.put(k, json.get(k));
                    }
                } catch (Exception e) {
                    return envelope(Store.BAD_PARAM, "Unreadable request body", null);
                }
            }
        }
        synchronized (store) {
            Req r = new Req(store, headers, params, rest);
            r.file = file;
            Store.Device d = r.device();
            r.prevSeen = d.lastSeen;
            d.lastSeen = Store.now();
            try {
                return envelope(Store.OK, "OK", handler.handle(r));
            } catch (Store.Fail f) {
                return envelope(f.code, f.getMessage(), f.data);
            } catch (Exception e) {
                return envelope(Store.BAD_PARAM, "Bad request: " + e.getMessage(), null);
            }
        }
    }

    /** The envelope; a refusal carries an empty object as data, which every parser accepts. */
    static JSONObject envelope(int code, String msg, Object data) {
        return new JSONObject().put("error_code", code).put("msg", msg)
                .put("data", data == null ? new JSONObject() : data);
    }

    private void reply(Exchange ex, JSONObject envelope) {
        ex.key = Wire.random(8);
        send(ex, 200, "text/plain; charset=utf-8",
                Wire.encodeReply(envelope.toString(), ex.key).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Exchange ex, int status, String type, byte[] out) {
        ex.status = status;
        ex.type = type;
        ex.out = out;
    }

    /** /img/c/{comic}/{h|s|v}.png, /img/cc/{comic}/{chapter}.png, /img/p/{comic}/{chapter}/{n}.png, /img/a/{user}.png, /img/b/{name}.png. */
    private void serveFile(Exchange ex, String path) {
        if (path.startsWith("upload/")) {
            byte[] data;
            synchronized (store) {
                data = api.uploads.get(path.substring(7));
            }
            if (data == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "image/jpeg", data);
            }
            return;
        }
        if (path.startsWith("h5/")) {
            String page = "<html><head><title>WeComics</title></head><body><p>" + path.substring(3)
                    + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] p = path.replace(".png", "").split("/");
        int w, h;
        long key;
        try {
            switch (p[1]) {
                case "c":
                    w = p[3].equals("h") ? 320 : p[3].equals("s") ? 200 : 180;
                    h = p[3].equals("h") ? 180 : p[3].equals("s") ? 200 : 240;
                    key = Long.parseLong(p[2]);
                    break;
                case "cc":
                    w = 160;
                    h = 90;
                    key = Long.parseLong(p[3]);
                    break;
                case "p":
                    w = Api.PAGE_W;
                    h = Api.PAGE_H;
                    key = Long.parseLong(p[3]) * 7 + Long.parseLong(p[4]);
                    break;
                case "a":
                    w = h = 96;
                    key = Long.parseLong(p[2]);
                    break;
                default:
                    w = 300;
                    h = 200;
                    key = p[2].hashCode();
            }
        } catch (RuntimeException e) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        final int fw = w, fh = h;
        final long fk = key;
        byte[] png = images.computeIfAbsent(path, k -> Png.solid(fw, fh, Png.colorOf(fk)));
        // A download resumed after a pause asks for the rest of the file ("Range: bytes=N-").
        String range = ex.headers.get("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        if (from > 0 && from < png.length) {
            ex.range = "bytes " + from + "-" + (png.length - 1) + "/" + png.length;
            send(ex, 206, "image/png", Arrays.copyOfRange(png, from, png.length));
        } else {
            send(ex, 200, "image/png", png);
        }
    }
}

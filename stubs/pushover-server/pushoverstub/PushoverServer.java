// Stand-in for the Pushover servers (api.pushover.net and client.pushover.net),
// used by tests and the start example. It serves plain HTTP and websocket on 127.0.0.1,
// holds one user account, and keeps all state in memory.
package pushoverstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class PushoverServer {

    private static final String APP_NAME = "Stand-in";
    private static final String APP_ICON = "stand-in";
    private static final Pattern DEVICE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,25}");
    private static final Pattern UPDATE_HIGHEST =
            Pattern.compile("/1/devices/([^/]+)/update_highest_message\\.json");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Device {
        final String id;
        final String name;
        final String os;
        final List<JSONObject> messages = new ArrayList<>();

        Device(String id, String name, String os) {
            this.id = id;
            this.name = name;
            this.os = os;
        }
    }

    private static final class Attachment {
        final byte[] bytes;
        final String type;

        Attachment(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final Object lock = new Object();
    private final String email;
    private final String password;
    private final String twofa;
    private final String userKey = randomId(30);
    private final String secret = randomId(64);
    private final String appToken = randomId(30);
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<WebSocket, String> loggedIn = new HashMap<>();
    private final Map<String, Attachment> attachments = new HashMap<>();
    private long nextMessageId = 1;
    private long nextAttachmentId = 1;
    private byte[] iconPng;
    private byte[] silentWav;

    private HttpServer http;
    private ExecutorService httpExecutor;
    private Socket ws;

    private PushoverServer(String email, String password, String twofa) {
        this.email = email;
        this.password = password;
        this.twofa = twofa;
    }

    public static PushoverServer start(String email, String password, String twofaCodeOrNull) {
        return start(email, password, twofaCodeOrNull, 0, 0);
    }

    private static PushoverServer start(String email, String password, String twofa, int httpPort, int wsPort) {
        PushoverServer s = new PushoverServer(email, password, twofa);
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            s.http.createContext("/", s::handle);
            s.httpExecutor = Executors.newCachedThreadPool();
            s.http.setExecutor(s.httpExecutor);
            s.http.start();
            s.ws = s.new Socket(new InetSocketAddress("127.0.0.1", wsPort));
            s.ws.setReuseAddr(true);
            s.ws.start();
            if (!s.ws.started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("websocket server did not start");
            }
            if (s.ws.startError != null) {
                throw new IllegalStateException("websocket server did not start", s.ws.startError);
            }
        } catch (IOException | InterruptedException e) {
            s.stop();
            throw new IllegalStateException(e);
        }
        return s;
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String clientUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    public String userKey() {
        return userKey;
    }

    public String appToken() {
        return appToken;
    }

    /**
     * Keep-alive frames go out here only when this is called (main does so every 30 seconds); the
     * Pushover client server sends them on its own.
     */
    public void sendPing() {
        List<WebSocket> targets;
        synchronized (lock) {
            targets = new ArrayList<>(loggedIn.keySet());
        }
        for (WebSocket c : targets) {
            if (c.isOpen()) {
                c.send("#");
            }
        }
    }

    public void stop() {
        if (ws != null) {
            try {
                ws.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (http != null) {
            http.stop(0);
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> p = params(ex);
            Matcher m = UPDATE_HIGHEST.matcher(path);
            if (method.equals("POST") && path.equals("/1/users/login.json")) {
                login(ex, p);
            } else if (method.equals("POST") && path.equals("/1/devices.json")) {
                registerDevice(ex, p);
            } else if (method.equals("GET") && path.equals("/1/messages.json")) {
                fetchMessages(ex, p);
            } else if (method.equals("POST") && m.matches()) {
                updateHighest(ex, p, m.group(1));
            } else if (method.equals("POST") && path.equals("/1/messages.json")) {
                sendMessage(ex, p);
            } else if (method.equals("GET") && path.startsWith("/attachments/")) {
                Attachment a;
                synchronized (lock) {
                    a = attachments.get(path.substring("/attachments/".length()));
                }
                if (a == null) {
                    notFound(ex);
                } else {
                    bytes(ex, a.bytes, a.type);
                }
            } else if (method.equals("GET") && path.startsWith("/icons/") && path.endsWith(".png")) {
                bytes(ex, icon(), "image/png");
            } else if (method.equals("GET") && path.startsWith("/sounds/") && path.length() > "/sounds/".length()) {
                bytes(ex, sound(), "audio/wav");
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 500, error("internal error"));
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, Map<String, String> p) throws Exception {
        String e = p.getOrDefault("email", "");
        String pw = p.getOrDefault("password", "");
        if (!e.equalsIgnoreCase(email) || !pw.equals(password)) {
            json(ex, 400, error("login failed: invalid email or password"));
        } else if (twofa != null && !twofa.equals(p.get("twofa"))) {
            json(ex, 412, error("two-factor authentication code is missing or invalid"));
        } else {
            json(ex, 200, new JSONObject().put("status", 1).put("id", userKey).put("secret", secret));
        }
    }

    private void registerDevice(HttpExchange ex, Map<String, String> p) throws Exception {
        String name = p.getOrDefault("name", "");
        String os = p.getOrDefault("os", "");
        JSONObject answer;
        int code = 400;
        synchronized (lock) {
            if (!secret.equals(p.get("secret"))) {
                answer = error("secret is invalid");
            } else if (!DEVICE_NAME.matcher(name).matches()) {
                answer = nameError("is invalid (1-25 characters: letters, digits, _ and -)");
            } else if (devices.values().stream().anyMatch(d -> d.name.equals(name))) {
                answer = nameError("has already been taken");
            } else {
                Device d = new Device(randomId(30), name, os);
                devices.put(d.id, d);
                answer = new JSONObject().put("status", 1).put("id", d.id);
                code = 200;
            }
        }
        json(ex, code, answer);
    }

    private void fetchMessages(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject answer;
        int code = 400;
        synchronized (lock) {
            Device d = devices.get(p.getOrDefault("device_id", ""));
            if (!secret.equals(p.get("secret"))) {
                answer = error("secret is invalid").put("disabled_for_licensing", false);
            } else if (d == null) {
                answer = error("device_id is invalid").put("disabled_for_licensing", false);
            } else {
                JSONArray list = new JSONArray();
                for (JSONObject msg : d.messages) {
                    list.put(new JSONObject(msg.toString()));
                }
                // is_android_licensed is fixed true and is_ios_licensed false in this stub, while
                // Pushover reports the account's own licenses.
                answer = new JSONObject()
                        .put("status", 1)
                        .put("messages", list)
                        .put("user", new JSONObject()
                                .put("quiet_hours", false)
                                .put("is_android_licensed", true)
                                .put("is_ios_licensed", false)
                                .put("is_desktop_licensed", "R".equals(d.os)))
                        .put("device", new JSONObject()
                                .put("name", d.name)
                                .put("encryption_enabled", false)
                                .put("default_sound", "po")
                                .put("always_use_default_sound", false)
                                .put("default_high_priority_sound", "po")
                                .put("default_high_priority", false));
                code = 200;
            }
        }
        json(ex, code, answer);
    }

    private void updateHighest(HttpExchange ex, Map<String, String> p, String deviceId) throws Exception {
        JSONObject answer;
        int code = 400;
        synchronized (lock) {
            Device d = devices.get(deviceId);
            long highest;
            try {
                highest = Long.parseLong(p.getOrDefault("message", ""));
            } catch (NumberFormatException e) {
                highest = -1;
            }
            if (!secret.equals(p.get("secret"))) {
                answer = error("secret is invalid");
            } else if (d == null) {
                answer = error("device_id is invalid");
            } else if (highest < 0) {
                answer = error("message is invalid");
            } else {
                final long h = highest;
                d.messages.removeIf(msg -> msg.optLong("id") <= h);
                answer = new JSONObject().put("status", 1);
                code = 200;
            }
        }
        json(ex, code, answer);
    }

    private void sendMessage(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject answer;
        int code = 400;
        List<WebSocket> notify = new ArrayList<>();
        synchronized (lock) {
            String text = p.getOrDefault("message", "");
            if (!appToken.equals(p.get("token"))) {
                answer = error("application token is invalid");
            } else if (!userKey.equals(p.get("user"))) {
                answer = error("user identifier is invalid");
            } else if (text.trim().isEmpty()) {
                // Only a blank message is refused in this stub; the Pushover API also refuses a
                // message longer than 1024 characters.
                answer = error("message cannot be blank");
            } else {
                long id = nextMessageId++;
                // Priority takes any integer here, or 0 when missing or unreadable; the Pushover
                // API accepts only -2 to 2 and refuses priority 2 without retry and expire.
                JSONObject msg = new JSONObject()
                        .put("id", id)
                        .put("id_str", Long.toString(id))
                        .put("umid", id)
                        .put("message", text)
                        .put("app", APP_NAME)
                        .put("aid", 1)
                        .put("icon", APP_ICON)
                        .put("date", System.currentTimeMillis() / 1000)
                        .put("priority", parseInt(p.get("priority")))
                        .put("acked", 0);
                for (String key : new String[] {"title", "sound", "url", "url_title"}) {
                    String v = p.get(key);
                    if (v != null && !v.isEmpty()) {
                        msg.put(key, v);
                    }
                }
                if ("1".equals(p.get("html"))) {
                    msg.put("html", 1);
                }
                String b64 = p.get("attachment_base64");
                if (b64 != null && !b64.isEmpty()) {
                    String type = p.getOrDefault("attachment_type", "application/octet-stream");
                    long aid = nextAttachmentId++;
                    String file = aid + "." + extension(type);
                    attachments.put(file, new Attachment(Base64.getMimeDecoder().decode(b64), type));
                    msg.put("attachment", new JSONObject()
                            .put("id", aid)
                            .put("url", apiUrl() + "/attachments/" + file)
                            .put("content_type", type));
                }
                // Every registered device gets the message, since the device parameter is not read
                // in this stub; Pushover sends only to the named devices when one is given.
                for (Device d : devices.values()) {
                    d.messages.add(new JSONObject(msg.toString()));
                }
                for (Map.Entry<WebSocket, String> e : loggedIn.entrySet()) {
                    if (devices.containsKey(e.getValue())) {
                        notify.add(e.getKey());
                    }
                }
                answer = new JSONObject().put("status", 1);
                code = 200;
            }
        }
        for (WebSocket c : notify) {
            if (c.isOpen()) {
                c.send("!");
            }
        }
        json(ex, code, answer);
    }

    private static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().contains("json")) {
                JSONObject o = new JSONObject(text);
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    if (!o.isNull(k)) {
                        p.put(k, String.valueOf(o.get(k)));
                    }
                }
            } else {
                parseForm(text, p);
            }
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static JSONObject error(String text) throws Exception {
        return new JSONObject().put("status", 0).put("errors", new JSONArray().put(text));
    }

    private static JSONObject nameError(String text) throws Exception {
        return new JSONObject().put("status", 0)
                .put("errors", new JSONObject().put("name", new JSONArray().put(text)));
    }

    private static void notFound(HttpExchange ex) throws Exception {
        json(ex, 404, error("not found"));
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws Exception {
        body.put("request", UUID.randomUUID().toString());
        bytes(ex, code, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void bytes(HttpExchange ex, byte[] data, String type) throws IOException {
        bytes(ex, 200, data, type);
    }

    private static void bytes(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private byte[] icon() throws IOException {
        synchronized (lock) {
            if (iconPng == null) {
                BufferedImage img = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                // Every /icons/ name gets the same 72 by 72 flat-coloured image in this stub,
                // where Pushover serves each app's own icon.
                g.setColor(new Color(0x24, 0x9D, 0xF1));
                g.fillRect(0, 0, 72, 72);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                iconPng = out.toByteArray();
            }
            return iconPng;
        }
    }

    /** Half a second of silence: 8 kHz, 8-bit mono PCM WAV. */
    private byte[] sound() {
        synchronized (lock) {
            // Every /sounds/ name gets this same silence in this stub, where Pushover serves each
            // sound's own audio.
            if (silentWav == null) {
                int samples = 4000;
                ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
                b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
                b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
                b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                        .putShort((short) 1).putShort((short) 1)
                        .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
                b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
                for (int i = 0; i < samples; i++) {
                    b.put((byte) 0x80);
                }
                silentWav = b.array();
            }
            return silentWav;
        }
    }

    private static String extension(String type) {
        switch (type.toLowerCase()) {
            case "image/png": return "png";
            case "image/jpeg": return "jpg";
            case "image/gif": return "gif";
            default: return "bin";
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String randomId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- websocket

    private final class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            String[] parts = text.trim().split(":", 3);
            boolean ok;
            synchronized (lock) {
                ok = parts.length == 3 && parts[0].equals("login")
                        && devices.containsKey(parts[1]) && secret.equals(parts[2]);
                if (ok) {
                    loggedIn.put(conn, parts[1]);
                }
            }
            if (!ok) {
                // Of the Pushover client server's one-character frames, only '#', '!' and 'E' are
                // sent in this stub; 'R' (reconnect) and 'A' (logged in elsewhere) never are.
                conn.send("E");
                conn.close();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (lock) {
                loggedIn.remove(conn);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) {
                startError = e;
                started.countDown();
            }
        }
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        String email = null;
        String password = null;
        String twofa = null;
        int port = 0;
        int wsPort = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--email": email = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--twofa": twofa = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--ws-port": wsPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (email == null || password == null) {
            System.err.println("usage: PushoverServer --email E --password P [--twofa CODE] [--port N] [--ws-port N]");
            System.exit(2);
        }
        PushoverServer s = start(email, password, twofa, port, wsPort);
        System.out.println("apiUrl=" + s.apiUrl());
        System.out.println("clientUrl=" + s.clientUrl());
        System.out.println("userKey=" + s.userKey());
        System.out.println("appToken=" + s.appToken());
        System.out.flush();
        while (true) {
            Thread.sleep(30_000);
            s.sendPing();
        }
    }
}

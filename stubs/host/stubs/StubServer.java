package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the MDText servers, which cannot be had: one HTTPS server on this machine (the
 * localhost certificate the build makes, which the test JVM trusts) for the text server (path
 * /text/) and every practice server (path /{practice}/handler/). It keeps its data in memory,
 * seeded from stubs/data.json, serves the files under stubs/www to GET, and hands each POST (and
 * protected.php, which a WebView GETs) to the action registered for its file and "accion". Every answer sets a session cookie when the
 * request has none.
 */
public final class StubServer {
    /** An action answers a parsed request. */
    public interface Action {
        Reply handle(Req req) throws Exception;
    }

    /** Thrown by an action to answer with a bare status. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status) {
            super("status " + status);
            this.status = status;
        }
    }

    /** A POST: its file, its practice (null on the text server), form fields and files. */
    public static final class Req {
        public String file;
        public String practice;
        public String session;
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String param(String name) {
            String value = form.get(name);
            if (value == null) {
                throw new Failure(400);
            }
            return value;
        }
    }

    public static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply json(Object value) {
            return file(GSON.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Reply ok() {
            return new Reply(200, new byte[0], "text/plain");
        }

        public static Reply file(byte[] body, String type) {
            return new Reply(200, body, type);
        }
    }

    public static final Gson GSON = new Gson();
    private static final Map<String, Action> ACTIONS = new HashMap<>();
    /** Issued tokens: a practice token maps to its practice, a text token to "text". */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Files that a descargar action prepared, by session cookie, for protected.php. */
    private static final Map<String, Reply> PREPARED = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static JsonObject data;
    private static KeyPair keys;
    private static Path www;

    static {
        LoginActions.register();
        WhiteboardActions.register();
        ChatActions.register();
        ListActions.register();
        HelpActions.register();
        on("protected.php", "", req -> {
            Reply prepared = req.session == null ? null : PREPARED.get(req.session);
            if (prepared == null) {
                throw new Failure(403);
            }
            return prepared;
        });
    }

    private StubServer() {
    }

    /** Returns the action that this one replaces, if any. */
    public static Action on(String file, String accion, Action action) {
        return ACTIONS.put(file + ":" + accion, action);
    }

    /**
     * Starts the server once, and each time puts its data back to the seed and forgets every
     * token, session file and the server's own state.
     */
    public static synchronized void start() throws Exception {
        Path seed = Paths.get(System.getProperty("stub.data", "stubs/data.json"));
        data = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8))
                .getAsJsonObject();
        www = seed.resolveSibling("www");
        TOKENS.clear();
        PREPARED.clear();
        if (server == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            listen();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", data.get("port").getAsInt()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::exchange);
        server.start();
    }

    public static JsonObject data() {
        return data;
    }

    /** The seed's JSON element as an object of the given class. */
    public static <T> T read(JsonElement element, Class<T> type) {
        return GSON.fromJson(element, type);
    }

    /** The object in items whose key holds id, or null. */
    public static JsonObject find(JsonArray items, String key, int id) {
        for (JsonElement element : items) {
            if (element.getAsJsonObject().get(key).getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    public static String issueToken(String owner) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, owner);
        return token;
    }

    /** Fails with 401 unless the request carries a token issued for its practice. */
    public static void requirePracticeToken(Req req) {
        if (!req.practice.equals(TOKENS.get(req.form.get("token")))) {
            throw new Failure(401);
        }
    }

    /** Fails with 401 unless the request carries a text server token. */
    public static void requireTextToken(Req req) {
        if (!"text".equals(TOKENS.get(req.form.get("token")))) {
            throw new Failure(401);
        }
    }

    /** Keeps a file for protected.php to serve to this request's session. */
    public static void prepare(Req req, byte[] body, String type) {
        PREPARED.put(req.session, Reply.file(body, type));
    }

    /** The server's public key, X.509 in PEM, which it hands out as the user's publickey. */
    public static String publicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    /** Encrypts a message text with the server's private key, as the real server sends texts. */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        String session = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("STUBSESSID=")) {
                    session = cookie.substring("STUBSESSID=".length());
                }
            }
        }
        if (session == null) {
            session = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", "STUBSESSID=" + session + "; Path=/");
        }
        try {
            reply = answer(exchange, session);
        } catch (Failure failure) {
            reply = new Reply(failure.status, new byte[0], "text/plain");
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, new byte[0], "text/plain");
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply answer(HttpExchange exchange, String session) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (exchange.getRequestMethod().equals("GET") && !path.endsWith("/protected.php")) {
            Path file = www.resolve(path.substring(1)).normalize();
            if (!file.startsWith(www) || !Files.isRegularFile(file)) {
                throw new Failure(404);
            }
            return Reply.file(Files.readAllBytes(file), Files.probeContentType(file));
        }

        Req req = new Req();
        req.session = session;
        String[] parts = path.substring(1).split("/");
        req.file = parts[parts.length - 1];
        if (parts.length == 2 && parts[0].equals("text")) {
            req.practice = null;
        } else if (parts.length == 3 && parts[1].equals("handler") && servesPractice(parts[0])) {
            req.practice = parts[0];
        } else {
            throw new Failure(404);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    req.form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        Action action = ACTIONS.get(req.file + ":" + req.form.getOrDefault("accion", ""));
        if (action == null) {
            throw new Failure(404);
        }
        if (req.form.containsKey("key") && !req.form.get("key").equals(data.get("key").getAsString())) {
            throw new Failure(403);
        }
        return action.handle(req);
    }

    /** A practice is served while the seed names a practice server for it. */
    private static boolean servesPractice(String practice) {
        return data.getAsJsonObject("practiceServers").has(practice);
    }

    private static void parseMultipart(byte[] body, String boundary, Req req) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                req.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                req.form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        int start = headers.indexOf(" " + name + "=\"");
        if (start < 0) {
            return null;
        }
        start += name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}

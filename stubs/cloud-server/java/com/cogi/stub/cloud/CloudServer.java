/*
 * Serves every request through one handler. handle() strips the slashes, splits the path, decodes
 * the query, reads the body and maps the auth-token header to a user. Then, holding the server's
 * lock, it sends paths under legacy to the XML dispatcher and all others to the JSON one; the
 * public test methods take the same lock, so only one thread touches the maps at a time. A runtime
 * error becomes an empty 400 for a bad argument or cast, and 500 otherwise. Session update times
 * come from now(), which only increases, so a change made after an updates reply always carries a
 * time above that reply's current_time. Media chunks count against a quota of the user's offers'
 * cloud_mb × 1000 kB, and a chunk that would exceed it is answered with 402.
 */
package com.cogi.stub.cloud;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the app's cloud (not the real service): a small in-memory server on 127.0.0.1, built
 * on the JDK's com.sun.net.httpserver. It answers both of the app's clients: CloudProxy (JSON:
 * users, clients, subscriptions and offers, storage use, sessions, media, transcripts, acquisition
 * sources, shares) and CloudServiceProxyRetrofit (XML under /legacy: conversations, chunks,
 * highlights, audio URLs, transcription orders, calls, subscription and billing changes,
 * registration). Everything it answers comes from what it was sent.
 * Not rebuilt, by design: billing (every payment fails until a test's own call setBillingPaid),
 * the telephone bridge (a call gets an id and the configured server number, dials nobody, and its
 * state moves only through setCallState or endCall), and transcription by people (orders are
 * stored; a test hands in the text with putTranscript / putHighlightTranscript).
 * Start: CloudServer.start() in tests, or main() from the command line (see the README).
 */
public class CloudServer {
    static final String APP_FREE = "e532bea7-3d7e-425b-9c5e-c251d3c68d87";
    static final String PAYG = "09e86b70-0edd-43ef-bdf7-76d48c696dbf";
    static final String LEGACY_PROCESS = "5351d28c-d80e-411b-8aff-f78c04d4d491";
    static final String APP_STORE_PROCESS = "5fe446d3-090f-42bc-98dd-41a25154ac2";
    static final String PAYG_STORAGE = "3b0f7c7e-5d1a-4a8e-9a55-6f2d2f0c4e10";

    /** The offers this cloud sells: uuid -> offer JSON (children listed under their parent). */
    private final Map<String, Map<String, Object>> offers = new LinkedHashMap<>();

    private static class User {
        String email, password;
        final List<String> offers = new ArrayList<>();
        boolean paid;
        Map<String, Object> card;
        final List<Object> acquisitionSources = new ArrayList<>();
    }

    private static class Session {
        User owner;
        Map<String, Object> json;
        long updated;
    }

    private static class Medium {
        User owner;
        String mime, purpose, parent;
        final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        byte[] data;
    }

    private static class Conversation {
        String id, title, key = UUID.randomUUID().toString();
        User owner;
        long start;
        final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        byte[] audio;
        long durationMs, recordedMs;
        boolean complete;
    }

    private static class Highlight {
        int id, start, end, state;
        Conversation conversation;
        String transcription;
    }

    private static class Call {
        String sessionId, from, to, state;
        User owner;
        Conversation conversation;
    }

    private final HttpServer http;
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Medium> media = new HashMap<>();
    private final Map<String, String> transcripts = new HashMap<>();
    /** transcript uuid -> note uuid, for ordered transcripts not handed in yet. */
    private final Map<String, String> transcriptOrders = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> shares = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<Integer, Highlight> highlights = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private int lastId;
    private long lastTime;
    private String serverNumber = "5555550123";

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        addOffer("f50aa6b1-97a7-48f5-954a-5fd0e76747a7", "Standard Trial", 0, 50000, 0.025, 0, true, null, LEGACY_PROCESS, "CLOUD", "PHONE", "SCRIBE");
        addOffer("937dffb5-594a-4f66-9164-aba8afbfc7b1", "Standard", 14.99, 50000, 0.025, 0, true, null, LEGACY_PROCESS, "CLOUD", "PHONE", "SCRIBE");
        addOffer("f9122d4e-5822-4f2d-a97d-0a21f9fd0c21", "Standard (In-App Purchase)", 14.99, 50000, 0.025, 0, true, null, APP_STORE_PROCESS, "CLOUD", "PHONE", "SCRIBE");
        addOffer("cd47f5ce-eb16-4502-8e28-1aad36495851", "Standard (In-App Purchase)", 14.99, 50000, 0.025, 0, true, null, APP_STORE_PROCESS, "CLOUD", "PHONE", "SCRIBE_PENDING_BILLING");
        addOffer("46a41a7f-b8b0-4dbe-8aa2-25bef407324d", "Pro", 39.99, 250000, 0.02, 0, true, null, LEGACY_PROCESS, "CLOUD", "PHONE", "SCRIBE");
        addOffer("91e23576-a3a4-45ab-bf9b-dc924641a6d0", "Pro (In-App Purchase)", 39.99, 250000, 0.02, 0, true, null, APP_STORE_PROCESS, "CLOUD", "PHONE", "SCRIBE");
        addOffer("68cc3016-eac1-4e78-ac20-72f71e4637fa", "Pro (In-App Purchase)", 39.99, 250000, 0.02, 0, true, null, APP_STORE_PROCESS, "CLOUD", "PHONE", "SCRIBE_PENDING_BILLING");
        addOffer(PAYG, "Pay-As-You-Go", 0, 500, 1.0 / 30, 0.05, true, null, LEGACY_PROCESS, "CLOUD", "PHONE", "SCRIBE");
        addOffer(PAYG_STORAGE, "Additional Storage", 4.99, 50000, 0, 0, true, PAYG, LEGACY_PROCESS, "CLOUD");
        addOffer(APP_FREE, "Free", 0, 500, -1, 0, false, null, LEGACY_PROCESS, "CLOUD", "SCRIBE_PENDING_BILLING", "PHONE_PENDING_BILLING");
    }

    private void addOffer(String uuid, String name, double cost, double cloudMb, double transcriptionRate,
            double callRate, boolean billing, String parent, String process, String... features) {
        Map<String, Object> offer = new LinkedHashMap<>();
        offer.put("uuid", uuid);
        offer.put("name", name);
        offer.put("cost", cost);
        offer.put("cloud_mb", cloudMb);
        offer.put("is_billing_required", billing);
        offer.put("parent_id", parent);
        offer.put("features", map("features", Arrays.asList((Object[]) features)));
        offer.put("transcription_rates", transcriptionRate < 0 ? null : List.of(map("cost_per_sec", transcriptionRate)));
        offer.put("call_rate_table", callRate > 0 ? map("cost_as_low_as", callRate) : null);
        offer.put("children", new ArrayList<>());
        offer.put("payment_processes", List.of(map("uuid", process)));
        offers.put(uuid, offer);
        if (parent != null) list(offers.get(parent), "children").add(offer);
    }

    // ---------------------------------------------------------------- public API for tests

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static CloudServer start() throws IOException {
        return start(0);
    }

    public static CloudServer start(int port) throws IOException {
        CloudServer server = new CloudServer(port);
        server.http.start();
        return server;
    }

    /** The value for the app's CloudServer setting, e.g. http://127.0.0.1:41234 */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Makes the user's payments go through (or fail again). */
    public synchronized void setBillingPaid(String email, boolean paid) {
        users.get(email).paid = paid;
    }

    /** The number placed calls are told to dial. */
    public synchronized void setServerNumber(String number) {
        serverNumber = number;
    }

    /** Call server session ids of the calls made so far, oldest first. */
    public synchronized List<String> callSessionIds() {
        return new ArrayList<>(calls.keySet());
    }

    public synchronized String getCallState(String callServerSessionId) {
        return calls.get(callServerSessionId).state;
    }

    /** Moves a call to a TuiState name; POST_PROCESSING or SYSTEM_ERROR end it. */
    public synchronized void setCallState(String callServerSessionId, String state) {
        Call call = calls.get(callServerSessionId);
        call.state = state;
        if (state.equals("POST_PROCESSING") || state.equals("SYSTEM_ERROR")) endCall(call);
    }

    /** Hands in the recording of a call (MP3), as the bridge would have recorded it. */
    public synchronized void putCallAudio(String callServerSessionId, byte[] audio) {
        Conversation c = calls.get(callServerSessionId).conversation;
        c.audio = audio;
        if (c.complete) c.recordedMs = audioDurationMs(audio);
    }

    /** Note uuids whose transcripts were ordered and not handed in yet. */
    public synchronized List<String> transcriptOrders() {
        return new ArrayList<>(transcriptOrders.values());
    }

    /** Hands in the transcript ordered for a note; false if none was ordered. */
    public synchronized boolean putTranscript(String noteUuid, String text) {
        for (Iterator<Map.Entry<String, String>> it = transcriptOrders.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> order = it.next();
            if (order.getValue().equals(noteUuid)) {
                transcripts.put(order.getKey(), text);
                it.remove();
                for (Session s : sessions.values()) {
                    for (Object note : list(s.json, "notes")) {
                        if (noteUuid.equals(((Map<?, ?>) note).get("uuid"))) s.updated = now();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Ids of highlights whose transcription was ordered and not handed in yet. */
    public synchronized List<Integer> highlightOrders() {
        List<Integer> ids = new ArrayList<>();
        for (Highlight h : highlights.values()) if (h.state == 1) ids.add(h.id);
        return ids;
    }

    /** Hands in the text for an ordered highlight transcription; false if none was ordered. */
    public synchronized boolean putHighlightTranscript(int highlightId, String text) {
        Highlight h = highlights.get(highlightId);
        if (h == null || h.state != 1) return false;
        h.state = 2;
        h.transcription = "<span class=\"speakerText\">" + esc(text) + "</span>";
        return true;
    }

    /**
     * Command-line start: prints the base URL, then reads commands from stdin:
     * "paid EMAIL", "state CALL_SESSION_ID STATE", "transcript NOTE_UUID TEXT",
     * "highlight ID TEXT", "number NUMBER", "calls", "orders".
     */
    public static void main(String[] args) throws IOException {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "paid": server.setBillingPaid(w[1], true); break;
                    case "state": server.setCallState(w[1], w[2]); break;
                    case "transcript": System.out.println(server.putTranscript(w[1], w[2])); break;
                    case "highlight": System.out.println(server.putHighlightTranscript(Integer.parseInt(w[1]), w[2])); break;
                    case "number": server.setServerNumber(w[1]); break;
                    case "calls": System.out.println(server.callSessionIds()); break;
                    case "orders": System.out.println(server.transcriptOrders() + " " + server.highlightOrders()); break;
                    default: System.out.println("unknown command");
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static class Reply {
        int code;
        String type;
        byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static class Request {
        String method;
        String[] path;
        Map<String, String> query;
        Headers headers;
        byte[] body;
        User user;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            return (Map<String, Object>) Json.parse(text());
        }

        boolean is(String method, String... path) {
            if (!method.equals(this.method) || path.length != this.path.length) return false;
            for (int i = 0; i < path.length; i++) {
                if (!path[i].equals("*") && !path[i].equals(this.path[i])) return false;
            }
            return true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            r.path = path.isEmpty() ? new String[0] : path.split("/");
            r.query = form(exchange.getRequestURI().getRawQuery());
            r.headers = exchange.getRequestHeaders();
            r.body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                r.user = tokens.get(r.headers.getFirst("auth-token"));
                reply = r.path.length > 0 && r.path[0].equals("legacy") ? legacy(r) : route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = status(e instanceof IllegalArgumentException || e instanceof ClassCastException ? 400 : 500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int code) {
        return new Reply(code, "application/json", new byte[0]);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> map, String key) {
        return (List<Object>) map.get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A strictly increasing server clock in ms. */
    private long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /** 200 with all bytes, or 206 with the asked "bytes=a-b" range. */
    private static Reply bytes(byte[] data, String type, String range) {
        if (range == null || !range.startsWith("bytes=")) return new Reply(200, type, data);
        String[] ends = range.substring(6).split("-", -1);
        int start = Integer.parseInt(ends[0].trim());
        int end = ends[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1].trim()), data.length - 1);
        if (start > end) return status(416);
        Reply reply = new Reply(206, type, Arrays.copyOfRange(data, start, end + 1));
        reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return reply;
    }

    // ---------------------------------------------------------------- JSON API (CloudProxy)

    private User newUser(String email, String password) {
        User user = new User();
        user.email = email;
        user.password = password;
        user.offers.add(APP_FREE);
        users.put(email, user);
        return user;
    }

    private Reply token(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return json(map("token", token));
    }

    private Reply route(Request r) {
        if (r.is("POST", "clients")) {
            String uuid = UUID.randomUUID().toString();
            clients.put(uuid, (String) r.json().get("info"));
            return json(map("uuid", uuid));
        }
        if (r.is("POST", "users") || r.is("POST", "users", "login")) {
            Map<String, Object> in = r.json();
            String email = (String) in.get("email"), password = (String) in.get("password");
            boolean login = r.path.length == 2;
            if (!clients.containsKey(in.get("client_id"))) return status(login ? 403 : 401);
            if (email == null || !email.contains("@") || password == null || password.isEmpty()) return status(login ? 401 : 400);
            User user = users.get(email);
            if (login && (user == null || !user.password.equals(password))) return status(401);
            if (!login && user != null) return status(409);
            if (!login) user = newUser(email, password);
            if (in.get("acquisition_sources") != null) user.acquisitionSources.addAll((List<?>) in.get("acquisition_sources"));
            return token(user);
        }
        User user = r.user;
        if (user == null) return status(401);
        if (r.is("GET", "users", "current", "subscriptions")) {
            List<Object> subscriptions = new ArrayList<>();
            for (String uuid : user.offers) subscriptions.add(map("offer", offers.get(uuid)));
            return json(map("subscriptions", subscriptions));
        }
        if (r.is("PUT", "users", "subscriptions")) {
            Map<String, Object> offer = offers.get(r.json().get("offer_uuid"));
            if (offer == null) return status(404);
            return status(subscribe(user, offer));
        }
        if (r.is("DELETE", "users", "subscriptions", "*")) {
            return status(user.offers.remove(r.path[2]) ? 200 : 404);
        }
        if (r.is("PUT", "users", "current", "acquisition-sources")) {
            user.acquisitionSources.addAll(list(r.json(), "acquisition_sources"));
            return json(map());
        }
        if (r.is("GET", "users", "billing-info")) {
            return json(map("billing_infos", user.card == null ? List.of() : List.of(user.card)));
        }
        if (r.is("GET", "users", "storage-use")) {
            return json(map("used", usedBytes(user) / 1000.0, "available", availableKb(user)));
        }
        if (r.is("POST", "sessions")) return putSession(user, obj(r.json().get("session")));
        if (r.is("GET", "sessions", "updates", "*")) {
            long since = Long.parseLong(r.path[2]);
            List<Object> uuids = new ArrayList<>();
            for (Session s : sessions.values()) {
                if (s.owner == user && s.updated > since) uuids.add(s.json.get("uuid"));
            }
            return json(map("session_uuids", uuids, "current_time", now()));
        }
        if (r.is("GET", "sessions", "*")) {
            Session s = sessions.get(r.path[1]);
            if (s == null || s.owner != user) return status(404);
            Map<String, Object> out = new LinkedHashMap<>(s.json);
            List<Object> sessionShares = new ArrayList<>();
            for (Map<String, Object> share : shares.values()) {
                if (share.get("session_uuid").equals(r.path[1])) sessionShares.add(map("uuid", share.get("uuid")));
            }
            out.put("session_public_shares", sessionShares);
            return json(out);
        }
        if (r.is("POST", "session-shares")) {
            Map<String, Object> share = new LinkedHashMap<>(obj(r.json().get("session_public_share")));
            Session s = sessions.get(share.get("session_uuid"));
            if (s == null || s.owner != user) return status(404);
            if (share.get("uuid") == null) share.put("uuid", UUID.randomUUID().toString());
            shares.put((String) share.get("uuid"), share);
            s.updated = now();
            return json(map("uuid", share.get("uuid")));
        }
        if (r.is("POST", "media") || r.is("POST", "media", "*", "media")) {
            Map<String, Object> in = obj(r.json().get("medium"));
            String uuid = (String) in.get("uuid");
            if (uuid == null || in.get("mime_type") == null) return status(400);
            if (media.containsKey(uuid)) return status(409);
            Medium m = new Medium();
            m.owner = user;
            m.mime = (String) in.get("mime_type");
            m.purpose = (String) in.get("purpose");
            m.parent = r.path.length == 3 ? r.path[1] : null;
            media.put(uuid, m);
            return json(map());
        }
        if (r.is("POST", "media", "*", "media_chunks")) {
            Medium m = media.get(r.path[1]);
            if (m == null || m.owner != user) return status(404);
            byte[] part = filePart(r);
            if (part == null) return status(400);
            if ((usedBytes(user) + part.length) / 1000.0 > availableKb(user)) return status(402);
            m.chunks.put(Integer.parseInt(r.query.get("order")), part);
            return json(map());
        }
        if (r.is("GET", "media", "*", "finalize")) {
            Medium m = media.get(r.path[1]);
            if (m == null || m.owner != user) return status(404);
            int count = Integer.parseInt(r.query.get("count"));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                if (!m.chunks.containsKey(i)) return status(409);
                all.writeBytes(m.chunks.get(i));
            }
            m.data = all.toByteArray();
            m.chunks.clear();
            return json(map());
        }
        if (r.is("GET", "media", "*")) {
            Medium m = media.get(r.path[1]);
            if (m == null || m.owner != user || m.data == null) return status(404);
            return bytes(m.data, m.mime, r.headers.getFirst("Range"));
        }
        if (r.is("POST", "transcripts")) {
            Map<String, Object> in = obj(r.json().get("transcript"));
            String uuid = (String) in.get("uuid");
            if (uuid == null || uuid.isEmpty()) return status(400);
            transcripts.put(uuid, (String) in.get("transcript_text"));
            transcriptOrders.remove(uuid);
            return json(map());
        }
        if (r.is("GET", "transcripts", "*")) {
            String text = transcripts.get(r.path[1]);
            return text == null ? status(404) : json(map("uuid", r.path[1], "transcript_text", text));
        }
        return status(404);
    }

    /** 200, or 402 when the offer needs billing and the user's payments fail, 403 for an orphan add-on. */
    private int subscribe(User user, Map<String, Object> offer) {
        if ((Boolean) offer.get("is_billing_required") && !user.paid) return 402;
        String parent = (String) offer.get("parent_id");
        if (parent != null && !user.offers.contains(parent)) return 403;
        if (parent == null) {
            // A new primary offer replaces the old one and the add-ons that hung on it.
            user.offers.removeIf(uuid -> offers.get(uuid).get("parent_id") == null
                    || !offer.get("uuid").equals(offers.get(uuid).get("parent_id")));
        }
        if (!user.offers.contains(offer.get("uuid"))) user.offers.add((String) offer.get("uuid"));
        return 200;
    }

    private long usedBytes(User user) {
        long used = 0;
        for (Medium m : media.values()) {
            if (m.owner != user) continue;
            if (m.data != null) used += m.data.length;
            for (byte[] chunk : m.chunks.values()) used += chunk.length;
        }
        return used;
    }

    private double availableKb(User user) {
        double mb = 0;
        for (String uuid : user.offers) mb += ((Number) offers.get(uuid).get("cloud_mb")).doubleValue();
        return mb * 1000;
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(Request r) {
        String type = r.headers.getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int part = indexOf(body, boundary, 0);
        while (part >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
            int next = indexOf(body, boundary, part + boundary.length);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, part, headersEnd - part, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            part = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Stores a pushed session, echoing its children under the keys the app pulls. */
    private Reply putSession(User user, Map<String, Object> in) {
        String uuid = (String) in.get("uuid");
        if (uuid == null || in.get("version_code") == null) return status(400);
        Session s = sessions.get(uuid);
        if (s != null && s.owner != user) return status(403);
        Map<String, String> oldTranscripts = new HashMap<>();
        if (s != null) {
            for (Object note : list(s.json, "notes")) {
                Map<String, Object> t = obj(obj(note).get("note_transcript"));
                if (t != null) oldTranscripts.put((String) obj(note).get("uuid"), (String) t.get("uuid"));
            }
        } else {
            s = new Session();
            s.owner = user;
        }
        Map<String, Object> json = new LinkedHashMap<>(in);
        json.remove("prev_version_code");
        List<Object> notes = new ArrayList<>();
        for (Object item : rename(json, "notes_attributes", "notes")) {
            Map<String, Object> note = new LinkedHashMap<>(obj(item));
            rename(note, "note_media_attributes", "note_media");
            Object transcript = note.remove("note_transcript_attributes");
            if (transcript != null) {
                Map<String, Object> t = new LinkedHashMap<>(obj(transcript));
                String tuuid = (String) t.get("uuid");
                if (tuuid == null || tuuid.isEmpty()) {
                    // An order for a transcript by people: the transcript gets its uuid now and
                    // stays missing (404) until putTranscript hands its text in.
                    tuuid = oldTranscripts.get(note.get("uuid"));
                    if (tuuid == null) {
                        tuuid = UUID.randomUUID().toString();
                        transcriptOrders.put(tuuid, (String) note.get("uuid"));
                    }
                    t.put("uuid", tuuid);
                }
                note.put("note_transcript", t);
            }
            notes.add(note);
        }
        json.put("notes", notes);
        rename(json, "text_tags_attributes", "text_tags");
        rename(json, "contact_tags_attributes", "contact_tags");
        s.json = json;
        s.updated = now();
        sessions.put(uuid, s);
        return json(map("version_code", json.get("version_code")));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> rename(Map<String, Object> map, String from, String to) {
        Object value = map.remove(from);
        List<Object> list = value == null ? new ArrayList<>() : (List<Object>) value;
        map.put(to, list);
        return list;
    }

    // ---------------------------------------------------------------- legacy XML API (CloudServiceProxyRetrofit)

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply xml(String status, String msg, String inner) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status + "</status><msg>"
                + esc(msg) + "</msg>" + inner + "</response>";
        return new Reply(200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(String inner) {
        return xml("200", "OK", inner);
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String conversationXml(Conversation c) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<conversation>" + tag("id", c.id) + tag("starttime", utc.format(new Date(c.start)))
                + tag("durationms", c.durationMs) + tag("recordeddurationms", c.recordedMs)
                + tag("iscomplete", c.complete) + "</conversation>";
    }

    private Conversation newConversation(User owner, long start, String title) {
        Conversation c = new Conversation();
        c.id = Integer.toString(++lastId);
        c.owner = owner;
        c.start = start;
        c.title = title;
        conversations.put(c.id, c);
        return c;
    }

    private Highlight addHighlight(Conversation c, int start, int end) {
        Highlight h = new Highlight();
        h.id = ++lastId;
        h.conversation = c;
        h.start = start;
        h.end = end;
        highlights.put(h.id, h);
        return h;
    }

    private void endCall(Call call) {
        if (!call.state.equals("SYSTEM_ERROR")) call.state = "POST_PROCESSING";
        Conversation c = call.conversation;
        if (!c.complete) {
            c.complete = true;
            c.durationMs = System.currentTimeMillis() - c.start;
            c.recordedMs = c.audio != null ? audioDurationMs(c.audio) : c.durationMs;
        }
    }

    private Reply legacy(Request r) {
        Map<String, String> f = r.headers.getFirst("Content-Type") != null
                && r.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")
                ? form(r.text()) : new HashMap<>();
        if (r.is("GET", "legacy", "audio", "*", "*")) {
            Conversation c = conversations.get(r.path[2]);
            if (c == null || c.audio == null || !c.key.equals(r.path[3])) return status(404);
            return bytes(c.audio, "audio/mpeg", r.headers.getFirst("Range"));
        }
        if (r.is("POST", "legacy", "register")) {
            String email = f.get("email"), password = f.get("password");
            StringBuilder errors = new StringBuilder();
            if (email == null || !email.contains("@")) errors.append("<error><param>email</param><msg>A valid email address is required.</msg></error>");
            else if (users.containsKey(email)) errors.append("<error><param>email</param><msg>This email address is already registered.</msg></error>");
            if (password == null || password.isEmpty()) errors.append("<error><param>password</param><msg>A password is required.</msg></error>");
            if (errors.length() > 0) return xml("400", "Registration failed", "<errors>" + errors + "</errors>");
            newUser(email, password);
            return ok("");
        }
        User user = r.user;
        if (user == null) return xml("401", "Not authorized", "");
        if (r.is("POST", "legacy", "calls", "place") || r.is("POST", "legacy", "calls", "make")) {
            boolean place = r.path[2].equals("place");
            if (f.get("from") == null || (!place && f.get("to") == null)) return xml("400", "A phone number is missing", "");
            if (!user.paid) return xml("602", "Payment failed", "");
            Call call = new Call();
            call.sessionId = UUID.randomUUID().toString();
            call.owner = user;
            call.from = f.get("from");
            call.to = f.get("to");
            call.state = place ? "WAIT_FOR_START" : "PLACING_CALL";
            call.conversation = newConversation(user, System.currentTimeMillis(), "Call " + call.from + " - " + call.to);
            calls.put(call.sessionId, call);
            return ok(tag("callserversessionid", call.sessionId) + (place ? tag("server_number", serverNumber) : ""));
        }
        if (r.is("POST", "legacy", "calls", "end") || r.is("GET", "legacy", "calls", "*", "*")) {
            Call call = calls.get(r.method.equals("POST") ? f.get("session") : r.path[2]);
            if (call == null || call.owner != user) return xml("404", "No such call", "");
            if (r.method.equals("POST")) {
                endCall(call);
                return ok("");
            }
            if (r.path[3].equals("state")) return ok(tag("state", call.state));
            if (r.path[3].equals("conversation")) return ok(tag("conversationid", call.conversation.id));
            return xml("404", "Not found", "");
        }
        if (r.is("POST", "legacy", "billing")) {
            Map<String, Object> in = r.json();
            String card = (String) in.get("card"), expires = (String) in.get("expires");
            if (card == null || card.length() < 4 || expires == null || expires.length() != 4) return xml("400", "Incomplete card", "");
            if (!user.paid) return ok(tag("historycode", 9)); // declined
            user.card = map("card_last_four", card.substring(card.length() - 4), "card_type", in.get("type"),
                    "card_exp_month", Long.parseLong(expires.substring(0, 2)), "card_exp_year", 2000 + Long.parseLong(expires.substring(2)));
            return ok(tag("historycode", 8));
        }
        if (r.is("POST", "legacy", "subscription")) {
            String name = f.get("offer");
            Map<String, Object> offer = "App_Free".equals(name) || "App_Free_No_Card".equals(name) ? offers.get(APP_FREE) : null;
            for (Map<String, Object> o : offers.values()) if (o.get("name").equals(name)) offer = o;
            if (offer == null) return xml("400", "Unknown offer", "");
            int code = subscribe(user, offer);
            return code == 200 ? ok("") : code == 402 ? xml("601", "Payment failed", "") : xml("400", "Not allowed", "");
        }
        if (r.is("DELETE", "legacy", "subscription")) {
            user.offers.clear();
            users.remove(user.email); // the account is closed: later log-ins are refused as unknown
            tokens.values().removeIf(u -> u == user); // and its tokens no longer work
            return ok("");
        }
        if (r.is("POST", "legacy", "conversations")) {
            if (f.get("start") == null) return xml("400", "Start time missing", "");
            return ok(tag("conversationid", newConversation(user, Long.parseLong(f.get("start")), f.get("title")).id));
        }
        if (r.is("GET", "legacy", "conversations")) {
            long time = Long.parseLong(r.query.get("time"));
            StringBuilder list = new StringBuilder("<conversation_list>");
            for (Conversation c : conversations.values()) {
                if (c.owner == user && Math.abs(c.start - time) <= 3600000L) list.append(conversationXml(c));
            }
            return ok(list + "</conversation_list>");
        }
        if (r.is("POST", "legacy", "highlights", "transcribe")) {
            Highlight h = highlights.get(Integer.valueOf(f.get("highlight")));
            if (h == null || h.conversation.owner != user) return xml("404", "No such highlight", "");
            if (!user.paid) return xml("603", "Payment failed", "");
            if (h.state == 0 || h.state == 3) h.state = 1;
            return ok("");
        }
        if (r.path.length < 3 || !r.path[1].equals("conversations")) return xml("404", "Not found", "");
        Conversation c = conversations.get(r.path[2]);
        if (c == null || c.owner != user) return xml("404", "No such conversation", "");
        if (r.is("GET", "legacy", "conversations", "*")) return ok(conversationXml(c));
        if (r.is("PUT", "legacy", "conversations", "*", "chunks", "*")) {
            if (c.complete) return xml("400", "Conversation is complete", "");
            c.chunks.put(Integer.parseInt(r.path[4]), r.body);
            return ok("");
        }
        if (r.is("POST", "legacy", "conversations", "*", "complete")) {
            int count = Integer.parseInt(f.get("count"));
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            for (int i = 0; i < count; i++) {
                if (!c.chunks.containsKey(i)) return xml("400", "Chunk " + i + " is missing", "");
                audio.writeBytes(c.chunks.get(i));
            }
            c.audio = audio.toByteArray();
            c.chunks.clear();
            c.recordedMs = c.durationMs = audioDurationMs(c.audio);
            c.complete = true;
            if (Boolean.parseBoolean(f.get("highlight"))) addHighlight(c, 0, (int) c.recordedMs);
            return ok("");
        }
        if (r.is("POST", "legacy", "conversations", "*", "highlights")) {
            try {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(f.get("highlightsXML").getBytes(StandardCharsets.UTF_8)))
                        .getElementsByTagName("highlight");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    addHighlight(c, Integer.parseInt(e.getElementsByTagName("startoffsetms").item(0).getTextContent().trim()),
                            Integer.parseInt(e.getElementsByTagName("endoffsetms").item(0).getTextContent().trim()));
                }
            } catch (Exception e) {
                return xml("400", "Bad highlight list", "");
            }
            return ok("");
        }
        if (r.is("GET", "legacy", "conversations", "*", "highlights")) {
            StringBuilder list = new StringBuilder("<highlight_list>");
            for (Highlight h : highlights.values()) {
                if (h.conversation != c) continue;
                list.append("<highlight>").append(tag("id", h.id)).append(tag("startoffsetms", h.start))
                        .append(tag("endoffsetms", h.end)).append(tag("transcriptionstatus", h.state))
                        .append(tag("transcribed", h.state == 2));
                if (h.transcription != null) list.append(tag("transcription", h.transcription));
                list.append("</highlight>");
            }
            return ok(list + "</highlight_list>");
        }
        if (r.is("GET", "legacy", "conversations", "*", "audio-url")) {
            if (c.audio == null) return xml("404", "No audio yet", "");
            return ok(tag("audio_url", baseUrl() + "/legacy/audio/" + c.id + "/" + c.key));
        }
        return xml("404", "Not found", "");
    }

    /** Length of MP3 (frame by frame) or WAV audio in ms; 0 when it can't be told. */
    static long audioDurationMs(byte[] b) {
        if (b.length > 44 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') {
            long byteRate = (b[28] & 0xffL) | (b[29] & 0xffL) << 8 | (b[30] & 0xffL) << 16 | (b[31] & 0xffL) << 24;
            return byteRate == 0 ? 0 : (b.length - 44) * 1000L / byteRate;
        }
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[] rates = {44100, 48000, 32000};
        long samples = 0;
        int sampleRate = 0, i = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        while (i + 4 <= b.length) {
            int version = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3;
            int bitrate = (b[i + 2] >> 4) & 0xf, rateIndex = (b[i + 2] >> 2) & 3, padding = (b[i + 2] >> 1) & 1;
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0 && version != 1 && layer == 1
                    && bitrate > 0 && bitrate < 15 && rateIndex < 3) {
                int rate = rates[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int perFrame = version == 3 ? 1152 : 576;
                samples += perFrame;
                sampleRate = rate;
                i += perFrame / 8 * (version == 3 ? mpeg1 : mpeg2)[bitrate] * 1000 / rate + padding;
            } else {
                i++;
            }
        }
        return sampleRate == 0 ? 0 : samples * 1000 / sampleRate;
    }
}

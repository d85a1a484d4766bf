/*
 * start() binds the JDK HTTP server and a front socket listener to separate free loopback ports,
 * and endpoint() names only the front port, so every client connection goes through accept(),
 * which gives each connection its own daemon thread in serve(). serve() reads the request head
 * byte by byte. It then either relays the raw bytes both ways to the HTTP server, where handle()
 * answers tokens and batch recognitions, or completes the WebSocket handshake and hands the
 * connection to stream(). Both paths build their answer in the synchronized results() from the
 * text setTranscript() last stored.
 */
package com.cogi.stub.watson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for IBM Watson speech-to-text (not the real service, and it recognizes no speech): a
 * plain HTTP server on 127.0.0.1 that the served Watson SDK is pointed at through the app's
 * "pref_asr_endpoint" setting (SpeechRecognizer.ENDPOINT_KEY). A batch recognize request
 * (POST .../v1/recognize) is answered in the SDK's result format with the text a test handed in
 * through setTranscript, its words spread evenly over the length of the audio received. It also
 * hands out tokens (GET /authorization/api/v1/token). The SDK turns only https:// into wss://, so
 * against this http:// address it streams over a plain ws:// WebSocket (GET .../v1/recognize):
 * the start message is answered with {"state":"listening"}, the first audio with those words as
 * a final result (spread over the audio received so far), and the stop message with a close.
 * The JDK's HTTP server cannot upgrade a connection, so a socket listener takes the endpoint's
 * port, serves upgrades itself and passes every other connection on to the HTTP server.
 */
public class WatsonServer {
    private final HttpServer http;
    private final ServerSocket front;
    private String transcript = "";
    private byte[] lastAudio;

    private WatsonServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static WatsonServer start() throws IOException {
        WatsonServer server = new WatsonServer();
        server.http.start();
        daemon(server::accept);
        return server;
    }

    /** The value for the app's speech-to-text endpoint setting. */
    public String endpoint() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/speech-to-text/api";
    }

    public void stop() {
        http.stop(0);
        try {
            front.close();
        } catch (IOException ignored) {
        }
    }

    /** The words the next recognitions answer with. */
    public synchronized void setTranscript(String text) {
        transcript = text.trim();
    }

    /** The audio of the last recognize request. */
    public synchronized byte[] lastAudio() {
        return lastAudio;
    }

    public static void main(String[] args) throws IOException {
        WatsonServer server = start();
        if (args.length > 0) server.setTranscript(String.join(" ", args));
        System.out.println(server.endpoint());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] audio = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String body;
        if (path.endsWith("/v1/token")) {
            body = "stand-in-token";
        } else if (path.endsWith("/v1/recognize") && exchange.getRequestMethod().equals("POST")) {
            body = recognize(audio, exchange.getRequestHeaders().getFirst("Content-Type"));
        } else {
            code = 404;
            body = "{\"error\":\"Not found\",\"code\":404}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // One exchange per connection: the front listener looks only at a connection's first request.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.getResponseHeaders().set("Content-Type", code == 200 && path.endsWith("/v1/token") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String recognize(byte[] audio, String contentType) {
        lastAudio = audio;
        return results(seconds(audio, contentType));
    }

    private synchronized String results(double seconds) {
        if (transcript.isEmpty()) return "{\"results\":[],\"result_index\":0}";
        String[] words = transcript.split("\\s+");
        StringBuilder times = new StringBuilder(), confidences = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = "\"" + words[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (i > 0) {
                times.append(',');
                confidences.append(',');
            }
            times.append(String.format(Locale.US, "[%s,%.2f,%.2f]", word, seconds * i / words.length, seconds * (i + 1) / words.length));
            confidences.append(String.format(Locale.US, "[%s,%.2f]", word, 0.9));
        }
        return "{\"results\":[{\"final\":true,\"alternatives\":[{\"transcript\":\""
                + transcript.replace("\\", "\\\\").replace("\"", "\\\"") + " \",\"confidence\":0.9,\"timestamps\":["
                + times + "],\"word_confidence\":[" + confidences + "]}]}],\"result_index\":0}";
    }

    /** Length of WAV audio from its header, or of raw "audio/l16;rate=R" audio; 0 if unknown. */
    private static double seconds(byte[] b, String contentType) {
        if (b.length > 44 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') {
            long byteRate = (b[28] & 0xffL) | (b[29] & 0xffL) << 8 | (b[30] & 0xffL) << 16 | (b[31] & 0xffL) << 24;
            return byteRate == 0 ? 0 : (b.length - 44) / (double) byteRate;
        }
        return seconds(b.length, contentType);
    }

    private static double seconds(long bytes, String contentType) {
        if (contentType != null && contentType.startsWith("audio/l16") && contentType.contains("rate=")) {
            String rate = contentType.replaceAll(".*rate=(\\d+).*", "$1");
            return bytes / 2.0 / Integer.parseInt(rate);
        }
        return 0;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "watson-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = front.accept();
                daemon(() -> serve(client));
            }
        } catch (IOException closed) {
            // stop() closed the listener.
        }
    }

    /** A WebSocket upgrade is served here; any other connection is piped to the HTTP server. */
    private void serve(Socket client) {
        try (client; Socket plain = new Socket()) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (!bytes.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                bytes.write(b);
            }
            String head = bytes.toString(StandardCharsets.ISO_8859_1);
            Matcher key = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)").matcher(head);
            if (!key.find()) {
                plain.connect(http.getAddress());
                plain.getOutputStream().write(bytes.toByteArray());
                daemon(() -> {
                    try {
                        in.transferTo(plain.getOutputStream());
                    } catch (IOException ignored) {
                    }
                });
                plain.getInputStream().transferTo(out);
            } else if (!head.matches("(?s)GET \\S*/v1/recognize[ ?].*")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                        (key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                stream(new DataInputStream(new BufferedInputStream(in)), new DataOutputStream(out));
            }
        } catch (IOException | NoSuchAlgorithmException ignored) {
            // The client went away.
        }
    }

    /** One streaming recognition: a start message, audio frames, a stop message. */
    private void stream(DataInputStream in, DataOutputStream out) throws IOException {
        String contentType = null;
        long audio = 0;
        boolean answered = false;
        while (true) {
            int opcode = in.readUnsignedByte() & 0x0f;
            int second = in.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            if (length == 127) length = in.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            String text = opcode == 1 ? new String(payload, StandardCharsets.UTF_8) : "";
            if (opcode == 8 || text.matches("(?s).*\"action\"\\s*:\\s*\"stop\".*")) {
                // Stop is answered with a close frame carrying code 1000, whereas the Watson
                // service sends its last results and a new listening state and keeps the socket
                // open.
                out.write(new byte[] {(byte) 0x88, 2, 0x03, (byte) 0xe8});
                return;
            } else if (text.matches("(?s).*\"action\"\\s*:\\s*\"start\".*")) {
                Matcher type = Pattern.compile("\"content-type\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
                contentType = type.find() ? type.group(1) : null;
                send(out, "{\"state\":\"listening\"}");
            } else if (opcode == 2 && !answered) {
                audio += length;
                String results = results(seconds(audio, contentType));
                answered = !results.contains("\"results\":[]");
                if (answered) send(out, results);
            }
        }
    }

    private static void send(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(0x81);
        if (bytes.length < 126) {
            out.write(bytes.length);
        } else if (bytes.length < 65536) {
            out.write(126);
            out.writeShort(bytes.length);
        } else {
            out.write(127);
            out.writeLong(bytes.length);
        }
        out.write(bytes);
        out.flush();
    }
}

package com.cogi.stub.watson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * STAND-IN for IBM Watson speech-to-text (not the real service, and it recognizes no speech): a
 * plain HTTP server on 127.0.0.1 that the served Watson SDK is pointed at through the app's
 * "pref_asr_endpoint" setting (SpeechRecognizer.ENDPOINT_KEY). A batch recognize request
 * (POST .../v1/recognize) is answered in the SDK's result format with the text a test handed in
 * through setTranscript, its words spread evenly over the length of the audio received. It also
 * hands out tokens (GET /authorization/api/v1/token); the SDK opens its streaming socket as wss://
 * only, which this plain stand-in does not serve.
 */
public class WatsonServer {
    private final HttpServer http;
    private String transcript = "";
    private byte[] lastAudio;

    private WatsonServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public static WatsonServer start() throws IOException {
        WatsonServer server = new WatsonServer();
        server.http.start();
        return server;
    }

    /** The value for the app's speech-to-text endpoint setting. */
    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/speech-to-text/api";
    }

    public void stop() {
        http.stop(0);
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
        exchange.getResponseHeaders().set("Content-Type", code == 200 && path.endsWith("/v1/token") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String recognize(byte[] audio, String contentType) {
        lastAudio = audio;
        if (transcript.isEmpty()) return "{\"results\":[],\"result_index\":0}";
        String[] words = transcript.split("\\s+");
        double seconds = seconds(audio, contentType);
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
        if (contentType != null && contentType.startsWith("audio/l16") && contentType.contains("rate=")) {
            String rate = contentType.replaceAll(".*rate=(\\d+).*", "$1");
            return b.length / 2.0 / Integer.parseInt(rate);
        }
        return 0;
    }
}

// Stand-in for the Google Cloud Translation API v2 (a web service that cannot be reached here): a
// plain HTTP server on this machine's loopback address and a free port, answering the requests
// that util/translator/TextTranslator sends. It does NO real translation: each text comes back
// marked with the target language, e.g. "Hello" to "ja" gives "[ja] Hello"; an empty text stays
// empty, and a text already in the target language comes back as it is. The detected source
// language is a plain guess from the script of the text (kana: "ja", hangul: "ko", other CJK
// ideographs: "zh", anything else: "en"), and is left out when the request names a source.
//
// Request:  POST /language/translate/v2?key=KEY with a JSON body
//           {"q": ["text", ...] or "text", "target": "ja", "format": "text", "source": optional}
// Response: {"data": {"translations": [{"translatedText": "...", "detectedSourceLanguage": "en"}]}}
// Errors:   {"error": {"code": N, "message": "...", "status": "..."}} with that HTTP status
//           (403 no key, 400 wrong key or bad body, 404 other path, 405 other method).
package translator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslationServer {

    public static final String PATH = "/language/translate/v2";

    private final HttpServer server;
    private final String apiKey;

    private TranslationServer(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    /**
     * Starts a server on the loopback address and a free port that accepts only the given key.
     */
    public static TranslationServer start(String apiKey) throws IOException {
        HttpServer httpServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TranslationServer translationServer = new TranslationServer(httpServer, apiKey);
        httpServer.createContext("/", translationServer::handle);
        httpServer.start();
        return translationServer;
    }

    /**
     * The endpoint in the form TextTranslator uses: the key is appended to it.
     */
    public String getEndpointUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort()
                + PATH + "?key=";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                sendError(exchange, 404, "NOT_FOUND", "Not found");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "METHOD_NOT_ALLOWED", "Use POST");
                return;
            }
            String key = queryParameter(exchange.getRequestURI().getRawQuery(), "key");
            if (key == null || key.isEmpty()) {
                sendError(exchange, 403, "PERMISSION_DENIED", "The request is missing a valid API key.");
                return;
            }
            if (!key.equals(apiKey)) {
                sendError(exchange, 400, "INVALID_ARGUMENT", "API key not valid.");
                return;
            }

            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                sendError(exchange, 400, "INVALID_ARGUMENT", "Invalid JSON payload.");
                return;
            }
            // Any non-empty target is accepted, even a code the real service does not support and
            // would reject with a 400 error.
            String target = request.optString("target", "");
            if (target.isEmpty()) {
                sendError(exchange, 400, "INVALID_ARGUMENT", "Target language is required.");
                return;
            }
            // This stub sets no limit on the number or size of the texts, unlike the real service,
            // which rejects requests that are too large.
            Object q = request.opt("q");
            JSONArray texts;
            if (q instanceof JSONArray) {
                texts = (JSONArray) q;
            } else if (q instanceof String) {
                texts = new JSONArray().put(q);
            } else {
                sendError(exchange, 400, "INVALID_ARGUMENT", "Required Text.");
                return;
            }
            String source = request.optString("source", "");

            JSONArray translations = new JSONArray();
            for (int i = 0; i < texts.length(); i++) {
                String text = texts.optString(i, "");
                String from = source.isEmpty() ? guessLanguage(text) : source;
                JSONObject translation = new JSONObject();
                // The format field is never read, so text always comes back unescaped. The real
                // service treats input as HTML unless format is "text".
                translation.put("translatedText", markText(text, from, target));
                if (source.isEmpty()) {
                    translation.put("detectedSourceLanguage", from);
                }
                translations.put(translation);
            }
            JSONObject response = new JSONObject()
                    .put("data", new JSONObject().put("translations", translations));
            send(exchange, 200, response);
        } catch (JSONException e) {
            sendError(exchange, 500, "INTERNAL", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private static String markText(String text, String from, String target) {
        if (text.isEmpty() || primaryLanguage(from).equals(primaryLanguage(target))) {
            return text;
        }
        return "[" + target + "] " + text;
    }

    private static String primaryLanguage(String tag) {
        int dash = tag.indexOf('-');
        return (dash < 0 ? tag : tag.substring(0, dash)).toLowerCase();
    }

    private static String guessLanguage(String text) {
        boolean han = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) {
                return "ja";
            }
            if (script == Character.UnicodeScript.HANGUL) {
                return "ko";
            }
            if (script == Character.UnicodeScript.HAN) {
                han = true;
            }
            i += Character.charCount(cp);
        }
        return han ? "zh" : "en";
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String pairName = eq < 0 ? pair : pair.substring(0, eq);
            if (pairName.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void sendError(HttpExchange exchange, int code, String status, String message)
            throws IOException {
        try {
            JSONObject error = new JSONObject()
                    .put("code", code)
                    .put("message", message)
                    .put("status", status);
            send(exchange, code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            exchange.sendResponseHeaders(code, -1);
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server until the process is stopped: java translator.TranslationServer [KEY].
     * The key defaults to the app's placeholder google_api_key.
     */
    public static void main(String[] args) throws IOException {
        TranslationServer translationServer = start(args.length > 0 ? args[0] : "stand-in-api-key");
        System.out.println(translationServer.getEndpointUrl());
    }
}

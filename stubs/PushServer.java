// A stand-in for the push server, which can't be had here: it serves the one call that
// PushPoller makes, GET /api/push/v1/poll?after=N with "Authorization: Bearer <token>", over
// HTTPS on 127.0.0.1:443, from a JSON data file of events and a schedule that it reads on
// every request.
//
// Usage: java stubs/PushServer.java <keystore.p12> <password> <token> <data.json>
// data.json: {"events": [{"id", "group", "text"}], "schedule": [{"key", "group", "text", "at"}],
//             "nextPollSeconds": N}

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        String token = args[2];
        Path data = Path.of(args[3]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/push/v1/poll", exchange -> {
            try {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                Map<?, ?> given = (Map<?, ?>) new Json(Files.readString(data)).value();
                reply(exchange, poll(given, after(exchange.getRequestURI().getRawQuery())));
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("push stand-in listening on https://127.0.0.1:443");
    }

    static long after(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("after=")) return Long.parseLong(pair.substring(6));
            }
        }
        return 0;
    }

    // Events past the cursor, oldest first; the cursor is the newest id the server holds.
    static Map<String, Object> poll(Map<?, ?> given, long after) {
        List<Map<?, ?>> events = new ArrayList<>();
        long cursor = after;
        for (Object o : list(given.get("events"))) {
            Map<?, ?> event = (Map<?, ?>) o;
            long id = ((Number) event.get("id")).longValue();
            cursor = Math.max(cursor, id);
            if (id > after) events.add(event);
        }
        events.sort(Comparator.comparingLong(e -> ((Number) e.get("id")).longValue()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("events", events);
        out.put("cursor", cursor);
        out.put("schedule", list(given.get("schedule")));
        Object next = given.get("nextPollSeconds");
        out.put("nextPollSeconds", next == null ? 0L : next);
        return out;
    }

    static List<?> list(Object o) {
        return o == null ? List.of() : (List<?>) o;
    }

    static void reply(HttpExchange exchange, Object body) throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        write(body, text);
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void write(Object o, StringBuilder out) {
        if (o instanceof Map<?, ?> map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.append(sep);
                write(e.getKey(), out);
                out.append(':');
                write(e.getValue(), out);
                sep = ",";
            }
            out.append('}');
        } else if (o instanceof List<?> items) {
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) out.append(',');
                write(items.get(i), out);
            }
            out.append(']');
        } else if (o instanceof String s) {
            out.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(o); // numbers, booleans, null
        }
    }

    // A small reader of JSON text: objects, arrays, strings, numbers, true, false, null.
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return map; }
                do {
                    skip();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> items = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return items; }
                do {
                    items.add(value());
                } while (next() == ',');
                return items;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
            StringBuilder out = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c != '\\') { out.append(c); continue; }
                c = s.charAt(++i);
                switch (c) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    default -> out.append(c);
                }
            }
            i++;
            return out.toString();
        }

        private char peek() {
            skip();
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            if (c != ',' && c != '}' && c != ']') throw new IllegalArgumentException("bad JSON at " + (i - 1));
            return c;
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException(c + " expected at " + i);
            i++;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}

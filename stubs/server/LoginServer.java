// Stand-in for the site's login backend, which can't be had here: a small working server on port 80
// of this machine. Users come from the arguments: MOBILE (logs in on the number alone),
// MOBILE:password:SECRET or MOBILE:otp:CODE. Run alone: java stubs/server/LoginServer.java USER...
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an HTTP server on port 80 whose login path answers from a user table built from the
 * arguments. It gives 404 for an unknown number, 202 naming the secret type when that secret is
 * missing, and 401 for a wrong secret. Otherwise it gives 200 with a random 32-hex-digit cauth
 * cookie scoped to the request's host.
 */
public class LoginServer {
    private static final SecureRandom random = new SecureRandom();

    public static HttpServer start(String... users) throws IOException {
        // number -> {secret type, secret}; both null when the number alone logs in
        final Map<String, String[]> secrets = new HashMap<>();
        for (String user : users) {
            String[] parts = user.split(":", 3);
            secrets.put(parts[0], parts.length == 3 ? new String[] {parts[1], parts[2]} : new String[2]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/aalam/base/cauth/login", exchange -> login(exchange, secrets));
        server.start();
        return server;
    }

    private static void login(HttpExchange exchange, Map<String, String[]> secrets) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String[] secret = secrets.get(query.get("value"));
        if (secret == null) {
            reply(exchange, 404, "Not registered");
        } else if (secret[0] != null && query.get(secret[0]) == null) {
            reply(exchange, 202, "{\"type\":\"" + secret[0] + "\"}");
        } else if (secret[0] != null && !secret[1].equals(query.get(secret[0]))) {
            reply(exchange, 401, "Wrong " + secret[0]);
        } else {
            byte[] token = new byte[16];
            random.nextBytes(token);
            StringBuilder value = new StringBuilder();
            for (byte b : token) {
                value.append(String.format("%02x", b));
            }
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            exchange.getResponseHeaders().add("Set-Cookie", "cauth=" + value + "; Domain=" + host + "; Path=/");
            reply(exchange, 200, "OK");
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args);
        System.out.println("Login server listening on port 80 for " + args.length + " users");
    }
}

// Stand-in for the Mailgun messages API, which can't be reached from here: POST /v3/<domain>/messages
// with Basic credentials for the user "api" and the form fields from, to, subject and text. Each
// message is written as one new file in DIR. Run alone: java stubs/mailgun/MailgunServer.java PORT DIR
package mailgun;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MailgunServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File dir) throws IOException {
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/v3/", exchange -> {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "Forbidden");
                return;
            }
            Map<String, String> form = new HashMap<>();
            // Only URL-encoded bodies are read; Mailgun also accepts multipart form data, which
            // this stub would not parse.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
            }
            if (!form.containsKey("from") || !form.containsKey("to") || !form.containsKey("text")) {
                answer(exchange, 400, "{\"message\": \"from, to and text are required\"}");
                return;
            }
            int n = count.incrementAndGet();
            Files.writeString(new File(dir, n + ".txt").toPath(), "From: " + form.get("from") + "\nTo: " + form.get("to")
                    + "\nSubject: " + form.getOrDefault("subject", "") + "\n\n" + form.get("text"));
            answer(exchange, 200, "{\"id\": \"<" + System.currentTimeMillis() + "." + n + "@stub>\", \"message\": \"Queued. Thank you.\"}");
        });
        server.start();
        return server;
    }

    private static boolean authorized(String header) {
        try {
            // Any password is accepted for the user "api", unlike Mailgun, which rejects an API
            // key it does not know.
            return header != null && header.startsWith("Basic ")
                    && new String(Base64.getDecoder().decode(header.substring(6)), UTF_8).startsWith("api:");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

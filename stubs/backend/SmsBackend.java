// Stand-in for the SMS back end (sendSms.php, solde.php and the SMS operator behind them), on
// 127.0.0.1, with one account. Start: java stubs/backend/SmsBackend.java [port [units [expiry]]]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsBackend {

    // the SMS delivered, in order: {number, message}
    public final List<String[]> sent = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String expires;
    private int units;

    public SmsBackend(int port, int units, String expires) throws IOException {
        this.units = units;
        this.expires = expires;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sendSms.php", this::sendSms);
        server.createContext("/solde.php", this::solde);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void sendSms(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String tel = form.get("tel");
        if (units == 0) {
            reply(ex, "{\"error\":\"no unit left\",\"tel\":\"" + tel + "\"}");
            return;
        }
        units--;
        sent.add(new String[] {tel, form.get("message")});
        System.out.println("SMS to " + tel + ": " + form.get("message"));
        reply(ex, "{\"tel\":\"" + tel + "\",\"availableUnits\":" + units + "}");
    }

    private void solde(HttpExchange ex) throws IOException {
        if (form(ex).getOrDefault("token", "").isEmpty()) {
            reply(ex, "{\"error\":\"no token\"}");
            return;
        }
        reply(ex, "{\"availableUnits\":" + units + ",\"expires\" : \"" + expires + "\",\"scDescription\":\"SMS\"}");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SmsBackend backend = new SmsBackend(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 100,
                args.length > 2 ? args[2] : "2027-06-30T23:59:59");
        System.out.println("SMS back-end stand-in on http://127.0.0.1:" + backend.port() + "/");
    }
}

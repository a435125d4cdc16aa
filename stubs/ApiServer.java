/*
 * Stand-in for the app's API server (http://api.example/ in OkHttpUtils), which can't be had here.
 * Not compiled into the app. Run: java stubs/ApiServer.java PORT DIR [force]
 *
 * The app reaches it as its HTTP proxy, so requests arrive in absolute form and are routed on the
 * URI's path. GET /v2/config/version answers the newest planets-<version>.apk in DIR (versions
 * compared part by part as numbers) as {"code":200,"data":{"version","link","is_force"}}, is_force
 * "1" when started with force; the link is served here too and sends that file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ApiServer {
    static File dir;
    static String force;

    public static void main(String[] args) throws IOException {
        dir = new File(args[1]);
        force = args.length > 2 && args[2].equals("force") ? "1" : "0";
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer on port " + args[0] + ", serving " + dir.getAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.equals("/v2/config/version")) {
            String newest = null;
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                String version = versionOf(file.getName());
                if (version != null && (newest == null || compare(version, newest) > 0)) {
                    newest = version;
                }
            }
            String data = newest == null ? "null" : "{\"version\":\"" + newest + "\",\"link\":\"http://"
                    + exchange.getRequestHeaders().getFirst("Host") + "/planets-" + newest + ".apk\",\"is_force\":\""
                    + force + "\"}";
            send(exchange, 200, "application/json", ("{\"code\":200,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(dir, path.substring(1));
        if (versionOf(file.getName()) != null && file.isFile()) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String versionOf(String name) {
        return name.matches("planets-\\d+(\\.\\d+)*\\.apk") ? name.substring(8, name.length() - 4) : null;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

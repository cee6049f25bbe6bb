// Stand-in for the crash and log upload servers that LogUploader posts to (its placeholder URLs,
// api.crashreports.example and api.logservice.example, can't be reached): listens on loopback, stores
// each POSTed JSON body as a file, and answers with its status (200, or e.g. 500 when told to fail).
// Start: java stubs/uploadserver/UploadServer.java [port=8765] [dir=upload-server] [status=200]
// Point the app at it with the system property txx.upload.server=http://127.0.0.1:<port>.
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class UploadServer {
    private final HttpServer server;
    private final File dir;
    private final int status;
    private final AtomicInteger count = new AtomicInteger();

    public UploadServer(int port, File dir, int status) throws IOException {
        this.dir = dir;
        this.status = status;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port it listens on (a free one when started with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = "POST".equals(exchange.getRequestMethod()) ? status : 405;
        if (code / 100 == 2) {
            // One file a body, numbered in arrival order: 0001.json, 0002.json, ...
            Files.write(new File(dir, String.format("%04d.json", count.incrementAndGet())).toPath(), body);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " (" + body.length + " bytes) -> " + code);
        byte[] answer = ("{\"ok\":" + (code / 100 == 2) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "upload-server");
        int status = args.length > 2 ? Integer.parseInt(args[2]) : 200;
        UploadServer server = new UploadServer(port, dir, status);
        System.out.println("Upload stand-in on http://127.0.0.1:" + server.port() + ", bodies in "
                + dir.getAbsolutePath() + ", answering " + status);
    }
}

/*
 * Stand-in for the update server, which can't be reached from here. It is not part of the program:
 * it answers every GET with a small HTML page that states the version it was given, like the
 * update page that Help -> Check for Update... reads, and listens on 127.0.0.1 only.
 *
 * Run: java stubs/UpdateServer.java PORT VERSION
 * Then start the program with -Dprlg.versionUrl=http://127.0.0.1:PORT/prlg/PRLGversion2.htm
 */

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] page = ("<html><body><p>Version " + args[1] + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(page);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update page stand-in: http://127.0.0.1:" + port + "/ states version " + args[1]);
    }
}

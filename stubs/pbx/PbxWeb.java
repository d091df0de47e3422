/*
 * Stands in for the PBX's web server, HTTPS on 127.0.0.1 with the PbxTls certificate:
 * POST /password-recovery/ with the form field "email" answers 200 for an e-mail of a PBX user and
 * 404 for any other; GET of a path whose last segment is an avatar file name of the PbxServer
 * answers that image.
 */
package pbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

class PbxWeb {

    private final PbxServer pbx;
    private final HttpsServer server;

    PbxWeb(PbxServer pbx, SSLContext tls) throws IOException {
        this.pbx = pbx;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 404;
        if (path.equals("/password-recovery/") && exchange.getRequestMethod().equals("POST")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                if (field.startsWith("email=")
                        && pbx.user(URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8)) != null) {
                    status = 200;
                }
            }
        } else if (exchange.getRequestMethod().equals("GET")) {
            synchronized (pbx) {
                byte[] image = pbx.avatars.get(path.substring(path.lastIndexOf('/') + 1));
                if (image != null) {
                    status = 200;
                    body = image;
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                }
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

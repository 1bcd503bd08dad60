/*
 * Stand-in for the address-book server, which can't be had here: a small HTTP server written from
 * what ICMServiceDownloadTask asks (GET /cardbone/platform/gr with xsl, code, pin, j_guid) and what
 * ICMService expects back. It serves a folder holding one file per code and PIN, named CODE_PIN.xml:
 * 200 with that file; 401 for a known code with another PIN; 410 for an unknown code.
 *
 * Run: java stubs/server/addressbook/AddressBookServer.java PORT FOLDER
 */
package addressbook;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AddressBookServer {
    public static final String PATH = "/cardbone/platform/gr";

    /** Starts serving the folder on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String code = query.getOrDefault("code", "");
            String pin = query.getOrDefault("pin", "");
            int status;
            byte[] body;
            File file = new File(folder, code + "_" + pin + ".xml");
            if (!(code + pin).matches("[A-Za-z0-9]+")) {
                status = 410;
                body = "Unknown code".getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                status = 200;
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            } else if (folder.list((dir, name) -> name.startsWith(code + "_")).length > 0) {
                status = 401;
                body = "Wrong PIN".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 410;
                body = "Unknown code".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}

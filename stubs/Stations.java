/*
 * Stand-in for the stations' title servers (http://203.0.113.10:PORT/currentsong?sid=1) and cover
 * servers (http://covers.example/.../cover_reader.php and the images they name), which can't be had
 * here. It is the app's HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port), so each
 * request arrives with its whole address. It serves DIR/PORT/currentsong, the song now playing on
 * the channel whose title server has that port, and DIR/PORT/SONG.png, that song's cover.
 * Run: java stubs/Stations.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;

public class Stations {

    /** The title server's port of each cover server, as the app pairs them. */
    static String coverPort(String server) {
        switch (server) {
            case "player_beta_ior": return "9368";
            case "DeepCoverServer": return "9958";
            case "PodCoverServer": return "9374";
            default: return null;
        }
    }

    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, File dir) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String[] parts = path.split("/");
        byte[] body = null;
        if (path.equals("/currentsong")) {
            body = read(new File(dir, uri.getPort() + "/currentsong"));
        } else if (path.endsWith("/cover_reader.php") && parts.length > 2) {
            String port = coverPort(parts[parts.length - 2]);
            byte[] song = port == null ? null : read(new File(dir, port + "/currentsong"));
            if (song != null) {
                String name = URLEncoder.encode(new String(song, "UTF-8").trim(), "UTF-8").replace("+", "%20");
                body = ("<div id=\"scores\">http://covers.example/covers/" + port + "/" + name + ".png</div>\n")
                        .getBytes("UTF-8");
            }
        } else if (path.startsWith("/covers/") && parts.length == 4) {
            body = read(new File(dir, parts[2] + "/" + parts[3]));
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stations stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}

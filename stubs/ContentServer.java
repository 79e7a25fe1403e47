/*
 * Stand-in for the app's content server, which cannot be had here: a small server for trying the app
 * on this machine, not the real one. Run from the project's folder:
 *
 *     java stubs/ContentServer.java [port]        (port 8765 when none is given)
 *
 * and point the app at http://localhost:PORT (the tanlib.baseURL system property, see README.md).
 * It serves the files of stubs/content/ at their own path (/Home, /Menu, /Pubs, /Config,
 * /Version/android, and the images and page that they name), with "{base}" in a text file replaced
 * by http://localhost:PORT. /Stats is made on each request: one object whose Home, Menu, Pubs and
 * Config values are the lowercase hex SHA-1 of the bytes served for each. Anything else is a 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ContentServer {

    private static final String[] STATS_CLASSES = {"Home", "Menu", "Pubs", "Config"};

    private final Path mFolder;
    private final String mBase;

    ContentServer(Path folder, String base) {
        mFolder = folder.toAbsolutePath().normalize();
        mBase = base;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ContentServer content = new ContentServer(Paths.get("stubs", "content"), "http://localhost:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", content::handle);
        server.start();
        System.out.println("Content server stand-in on " + content.mBase + ", serving " + content.mFolder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            body = path.equals("/Stats") ? stats() : served(path);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                    : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The bytes served at a path: the file of the folder there, or null when there is none. */
    private byte[] served(String path) throws IOException {
        Path file = mFolder.resolve(path.substring(1)).normalize();
        if (!file.startsWith(mFolder) || !Files.isRegularFile(file)) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(file);
        if (path.endsWith(".png")) {
            return bytes;
        }
        return new String(bytes, StandardCharsets.UTF_8).replace("{base}", mBase).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] stats() throws IOException, NoSuchAlgorithmException {
        StringBuilder json = new StringBuilder("[{");
        for (String name : STATS_CLASSES) {
            byte[] bytes = served("/" + name);
            if (json.length() > 2) {
                json.append(',');
            }
            json.append('"').append(name).append("\":\"").append(bytes == null ? "" : sha1(bytes)).append('"');
        }
        return json.append("}]").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

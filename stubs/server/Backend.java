// Stand-in for the restaurant's backend (the web service the app reaches at APP.online and
// APP.path): a small HTTP server on 127.0.0.1 that answers "ONLINE" at /check_con.php, serves the
// POST endpoints under /mobil from the in-memory state of a Restaurant, and serves the images the
// replies name under /images/.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Restaurant restaurant;

    private Backend(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        restaurant = new Restaurant(Restaurant.loadSeed(), "http://127.0.0.1:" + http.getAddress().getPort());
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts a backend with fresh state from the seed file; port 0 takes any free port. */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    /** The base address, e.g. http://127.0.0.1:8080, for the app's "server" setting. */
    public String base() {
        return restaurant.base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Card billing: card orders are refused unless a test sets this to accept them. */
    public void acceptCards(boolean accept) {
        restaurant.acceptCards = accept;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.base());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/check_con.php")) {
                send(exchange, HttpURLConnection.HTTP_OK, "text/plain; charset=UTF-8", "ONLINE".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/")) {
                String name = path.substring("/images/".length());
                byte[] file = restaurant.files.get(name);
                if (file == null && name.matches("[A-Za-z0-9_-]+\\.png")) {
                    file = placeholder(name);
                }
                if (file == null) {
                    send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", new byte[0]);
                } else {
                    String type = restaurant.fileTypes.get(name);
                    send(exchange, HttpURLConnection.HTTP_OK, type != null ? type : "image/png", file);
                }
            } else if (restaurant.handlers.containsKey(path)) {
                // A field the caller did not send reads as empty text.
                Map<String, String> params = new HashMap<String, String>() {
                    @Override
                    public String get(Object key) {
                        String value = super.get(key);
                        return value != null ? value : "";
                    }
                };
                byte[] body = readAll(exchange.getRequestBody());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    readMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), params);
                } else {
                    readForm(new String(body, StandardCharsets.UTF_8), params);
                }
                String[] parts;
                synchronized (restaurant) {
                    parts = restaurant.handlers.get(path).handle(params);
                }
                send(exchange, HttpURLConnection.HTTP_OK, "text/xml; charset=UTF-8", reply(parts).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The app's reply layout: an XML prolog, then one row whose parts are base64 of UTF-8 text. */
    static String reply(String[] parts) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rows><row>");
        for (int i = 0; i < parts.length; i++) {
            String value = parts[i] != null ? parts[i] : "";
            xml.append("<part").append(i + 1).append('>')
                    .append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)))
                    .append("</part").append(i + 1).append('>');
        }
        return xml.append("</row></rows>").toString();
    }

    /** Form fields are URL-encoded, and each value is base64 of UTF-8 text. */
    private static void readForm(String body, Map<String, String> params) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        decode(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
            }
        }
    }

    /** Multipart: string parts are base64 like form fields; a file part is kept as bytes. */
    private static void readMultipart(byte[] body, String boundary, Map<String, String> params) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                params.put(name, decode(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
            } else {
                params.put(name + ".filename", new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                params.put(name + ".bytes", content);
                String typeLine = headers.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
                params.put(name + ".type", typeLine.equals(headers) ? "application/octet-stream" : typeLine.trim());
            }
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** A solid colour PNG for an image name; the colour comes from the name. */
    private byte[] placeholder(String name) throws IOException {
        synchronized (restaurant) {
            byte[] made = restaurant.files.get(name);
            if (made != null) {
                return made;
            }
            BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            restaurant.files.put(name, png.toByteArray());
            return png.toByteArray();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

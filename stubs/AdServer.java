/*
 * Stand-in for the ad service that the ad screens ask (BCAdsClientBanner). Not the real service:
 * a small local server that answers the four paths the client calls, in the forms it parses.
 *
 *   java stubs/AdServer.java PORT ADS-FILE
 *
 * It listens on 127.0.0.1:PORT; start the emulator with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT so that every http:// request of the MIDlet comes here.
 *   /connect.php      a new client id for an unknown client, with both timers at 1 minute
 *   /fetchads.php     the lines of ADS-FILE, one ad a line
 *   /showpng.php      a PNG banner for ?cid=, as wide as the size code ?imgsize= asks for
 *   /addexposures.php prints each ad id and count of ?cidnum= and keeps the totals
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class AdServer {
    /**
     * Banner widths for the size codes 1 to 4, each fitting the narrowest screen of its code
     * (VMSAdsCanvas.get_ads_size: up to 168, 216, 300 px and wider).
     */
    static final int[] WIDTHS = {120, 168, 216, 300};

    static final Set<String> clients = new HashSet<>();
    static final Map<String, Integer> totals = new TreeMap<>();
    static int nextClient = 1000;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        String ads = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/connect.php", ex -> {
            String id = query(ex).get("clientid");
            synchronized (clients) {
                if (id == null || !clients.contains(id)) {
                    id = String.valueOf(nextClient++);
                    clients.add(id);
                }
            }
            send(ex, "text/plain", ("clientid=" + id + ";refresh_min=1;addexposure_min=1;").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/fetchads.php", ex -> send(ex, "text/plain", ads.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/showpng.php", ex -> {
            Map<String, String> q = query(ex);
            int cid = Integer.parseInt(q.get("cid"));
            int size = Math.max(1, Math.min(4, Integer.parseInt(q.getOrDefault("imgsize", "3"))));
            send(ex, "image/png", banner(cid, WIDTHS[size - 1], 40));
        });
        server.createContext("/addexposures.php", ex -> {
            Map<String, String> q = query(ex);
            for (String pair : q.getOrDefault("cidnum", "").split(",")) {
                String[] idCount = pair.split(":");
                if (idCount.length == 2) {
                    synchronized (totals) {
                        totals.merge(idCount[0], Integer.valueOf(idCount[1]), Integer::sum);
                        System.out.println("exposures client " + q.get("clientid") + " ad " + idCount[0] + ": "
                            + idCount[1] + " (total " + totals.get(idCount[0]) + ")");
                    }
                }
            }
            send(ex, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("ad server on 127.0.0.1:" + port);
    }

    static byte[] banner(int cid, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x204080 + cid * 0x1357 & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString("Ad " + cid, 8, height / 2 + 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

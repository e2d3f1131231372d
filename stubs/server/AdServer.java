// Stand-in for the game's ad and score server, which is gone: a plain HTTP server on this machine that answers
// what the game sends (text id 45 points the game at it): blank placeholder pictures for the ads, a caption
// record, and a short reply to a posted score. Start it with: java -cp target/dhmb-stubs.jar server.AdServer
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AdServer {

    public static final int PORT = 8765;

    private AdServer() {
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("ad server on http://localhost:" + PORT + "/dhmb");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/dhmb", AdServer::handle);
        http.start();
        return http;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String action = String.valueOf(query.get("ACTION"));
        byte[] body = null;
        if (action.equals("getAd")) {
            body = picture(String.valueOf(query.get("AD_LABEL")));
        } else if (action.equals("getCaption")) {
            body = caption();
        } else if (action.equals("postScore")) {
            Map<String, String> payload = new HashMap<String, String>();
            for (String pair : String.valueOf(query.get("MPAYLOAD")).split("\\|")) {
                String[] kv = pair.split("\\^", 2);
                payload.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            body = ("Thanks " + query.get("UNAME") + ", " + payload.get("gameScore") + " is in the contest").getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    // a blank picture of one flat colour, in the size the game shows the ad in; null for an unknown label
    private static byte[] picture(String label) throws IOException {
        int w;
        int h;
        Color colour;
        if (label.equals("gs_ad") || label.equals("xs_ad") || label.equals("cs_ad")) {
            w = 64;
            h = 48;
            colour = label.equals("gs_ad") ? Color.ORANGE : label.equals("xs_ad") ? Color.MAGENTA : Color.PINK;
        } else if (label.equals("im_ad")) {
            // the logo and the three sponsors, four tiles side by side
            w = 4 * 32;
            h = 32;
            colour = Color.CYAN;
        } else if (label.startsWith("ban_ad_")) {
            w = 128;
            h = 24;
            colour = Color.RED;
        } else if (label.equals("bonus_ad")) {
            w = 16;
            h = 16;
            colour = Color.GREEN;
        } else {
            return null;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // the caption record: 60 fields of 24 bytes, each text from its field's start up to a zero byte
    private static byte[] caption() throws IOException {
        byte[] record = new byte[1440];
        put(record, 0, "Extras: the next season's courses are coming soon!");
        put(record, 5, "Sponsored ride");
        put(record, 10, "Well ridden!");
        put(record, 15, "See you on the trail");
        put(record, 30, "Pick a sponsor for a finish bonus");
        put(record, 35, "Tyres that grip");
        put(record, 40, "Frames that fly");
        put(record, 45, "Brakes that hold");
        put(record, 50, "Bonus %d from %s");
        put(record, 55, "TyreCo");
        put(record, 56, "FrameWorks");
        put(record, 57, "BrakeLab");
        put(record, 58, "123");
        // valid for thirty days from today
        put(record, 59, new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 30L * 86400000L)));
        byte[] counter = "7".getBytes("UTF-8");
        System.arraycopy(counter, 0, record, 1428, counter.length);
        return record;
    }

    private static void put(byte[] record, int field, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        System.arraycopy(bytes, 0, record, field * 24, bytes.length);
    }
}

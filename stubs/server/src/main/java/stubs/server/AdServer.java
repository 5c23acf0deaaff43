// Stand-in for the ad server ads.raltevio.ru: plain answers, not the real ad service.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer implements HttpHandler {

    private static final String BASE = "http://ads.raltevio.ru";
    private static final String FULLSCREEN_P1 = "bipkf";

    /** Every control pixel hit, as path and query, e.g. "/control/load?p1=bipke". */
    public final List<String> controlHits = new CopyOnWriteArrayList<String>();

    /** Every ad request, as its query, then " UA=" and " Cookie=" with those headers. */
    public final List<String> codeRequests = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String p1 = param(query, "p1");
        if (path.endsWith("/getCode")) {
            codeRequests.add(query + " UA=" + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " Cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().set("Set-Cookie", "luid1=user-" + p1 + "; Path=/; Expires=Fri, 01-Jan-2038 00:00:00 GMT");
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>"
                    + "<AdImageStatic>" + BASE + "/banner/" + p1 + ".png</AdImageStatic>"
                    + "<ExpandedAdImageStatic>" + BASE + "/banner/expanded.png</ExpandedAdImageStatic>"
                    + "<AdClickURL>" + BASE + "/click?p1=" + p1 + "</AdClickURL>"
                    + "<LoadControl>" + BASE + "/control/load?p1=" + p1 + "</LoadControl>"
                    + "<ExpandControl>" + BASE + "/control/expand?p1=" + p1 + "</ExpandControl>"
                    + "<CloseControl>" + BASE + "/control/close?p1=" + p1 + "</CloseControl>"
                    + (FULLSCREEN_P1.equals(p1) ? "<TimeOut>5</TimeOut>" : "")
                    + "</root>";
            send(exchange, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/banner/expanded.png")) {
            send(exchange, "image/png", png(240, 400, new Color(0x3366CC)));
        } else if (path.startsWith("/banner/")) {
            boolean fullscreen = path.equals("/banner/" + FULLSCREEN_P1 + ".png");
            send(exchange, "image/png", fullscreen ? png(600, 800, new Color(0xFF3366)) : png(600, 100, new Color(0xFF9900)));
        } else if (path.startsWith("/control/")) {
            controlHits.add(query == null ? path : path + "?" + query);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (path.equals("/click")) {
            send(exchange, "text/html; charset=UTF-8",
                    "<html><body>Advertiser page</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "none";
    }

    private static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Stand-in for the social networks' share and token APIs (Facebook, VK, Odnoklassniki, Mail.ru): plain answers.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialApi implements HttpHandler {

    public static final class Share {
        public final String host;
        public final String path;
        public final Map<String, String> params;

        Share(String host, String path, Map<String, String> params) {
            this.host = host;
            this.path = path;
            this.params = params;
        }
    }

    public final List<Share> shares = new CopyOnWriteArrayList<Share>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        in.close();

        String json;
        if (path.equals("/oauth/token") || path.equals("/oauth/token.do")) {
            json = token(params);
        } else if (path.equals("/me/feed") || path.equals("/method/wall.post")
                || path.equals("/platform/api") || path.equals("/api/share/addLink")) {
            shares.add(new Share(host, path, params));
            json = share(path, params, shares.size());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String share(String path, Map<String, String> params, int postId) {
        // Unlike the real services, which accept only tokens they issued, this check accepts any
        // token except an empty one, "invalid" or "expired".
        String token = params.get(path.equals("/platform/api") ? "session_key" : "access_token");
        boolean expired = "expired".equals(token);
        boolean valid = token != null && !token.isEmpty() && !expired && !"invalid".equals(token);
        if (path.equals("/me/feed")) {
            return valid ? "{\"id\":\"100_" + postId + "\"}"
                    : "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
        }
        if (path.equals("/method/wall.post")) {
            return valid ? "{\"response\":{\"post_id\":" + postId + "}}"
                    : "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}";
        }
        int errorCode = expired ? 102 : 200;
        if (path.equals("/platform/api")) {
            return valid ? "{\"post_id\":\"" + postId + "\"}"
                    : "{\"error\":{\"error_code\":" + errorCode + ",\"error_msg\":\"session error\"}}";
        }
        return valid ? "{\"success\":true}"
                : "{\"error_code\":" + errorCode + ",\"error_msg\":\"session error\"}";
    }

    private static String token(Map<String, String> params) {
        // The real token endpoints check the code or refresh token and issue new values. Here any
        // grant other than an empty one or "invalid" gets the same fixed tokens.
        String grant = "refresh_token".equals(params.get("grant_type")) ? params.get("refresh_token") : params.get("code");
        if (grant == null || grant.isEmpty() || "invalid".equals(grant)) {
            return "{\"error\":\"invalid_grant\"}";
        }
        return "{\"access_token\":\"new-token\",\"refresh_token\":\"new-refresh\",\"expires_in\":86400,"
                + "\"x_mailru_vid\":\"1000\"}";
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}

/*
 * Stand-in for the Talrozo offer-wall server (an ad service), so that the SDK runs on this machine.
 * It is not the real service: it answers the SDK's posts (initapp, clientinfo, totalscore, awardscore,
 * consumescore, adcomplete), serves the wall page and the offers' files, and keeps all in memory.
 * Plain rules, computed from what it is sent: one uid per device; points per app key and uid; award adds;
 * consume refuses more than the balance; adcomplete credits the offer's points once per token.
 *
 * Start: java stubs/TalrozoServer.java [port]   (port 8787 by default, on the loopback address)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TalrozoServer {

    static final String UNIT = "积分";
    /** advid, advname, package, points, comrequire, compage */
    static final String[][] OFFERS = {
        {"101", "Star Farm", "com.example.starfarm", "50", "安装并试玩2分钟", ""},
        {"102", "Word Quest", "com.example.wordquest", "80", "注册并进入奖励页后试玩2分钟", "com.example.wordquest.RewardActivity"},
    };

    private final Map<String, String> uidByDevice = new HashMap<>();
    private final Set<String> uids = new HashSet<>();
    private final Map<String, Integer> points = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        TalrozoServer server = new TalrozoServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Talrozo stand-in server on port " + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> p = params(query);
        System.out.println(exchange.getRequestMethod() + " /" + name + " " + p);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String key = p.get("appkey") + "/" + p.get("uid");
        int total = points.getOrDefault(key, 0);
        switch (name) {
            case "initapp":
                String uid = uids.contains(p.get("uid")) ? p.get("uid") : uidByDevice.get(p.get("uuid"));
                if (uid == null) {
                    uid = "u" + (1000 + uids.size());
                    uids.add(uid);
                    if (!p.get("uuid").isEmpty()) {
                        uidByDevice.put(p.get("uuid"), uid);
                    }
                }
                json(exchange, "\"status\":200,\"uid\":" + quote(uid));
                return;
            case "clientinfo":
                json(exchange, "\"status\":200");
                return;
            case "wall":
                send(exchange, "text/html", wall(host, p.get("uid")).getBytes(StandardCharsets.UTF_8));
                return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            if (!name.startsWith("files/") || offer(name.substring(6).replace(".apk", ""), 2) == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] file = new byte[64 * 1024];
            for (int i = 0; i < file.length; i++) {
                file[i] = (byte) name.charAt(i % name.length());
            }
            send(exchange, "application/vnd.android.package-archive", file);
            return;
        }
        if (!uids.contains(p.get("uid"))) {
            json(exchange, "\"status\":403,\"errormsg\":\"未知用户\"");
            return;
        }
        switch (name) {
            case "totalscore":
                json(exchange, "\"status\":200,\"totalscore\":" + total + ",\"unit\":" + quote(UNIT));
                return;
            case "awardscore":
                int award = Integer.parseInt(p.get("award"));
                points.put(key, total + award);
                json(exchange, "\"status\":200,\"totalscore\":" + (total + award) + ",\"award\":" + award + ",\"unit\":" + quote(UNIT));
                return;
            case "consumescore":
                int consume = Integer.parseInt(p.get("consume"));
                if (consume > total) {
                    json(exchange, "\"status\":400,\"errormsg\":" + quote("积分不足，当前积分 " + total));
                    return;
                }
                points.put(key, total - consume);
                json(exchange, "\"status\":200,\"totalscore\":" + (total - consume) + ",\"consume\":" + consume + ",\"unit\":" + quote(UNIT));
                return;
            case "adcomplete":
                String[] offer = offer(p.get("adid"), 0);
                if (offer == null || p.get("token").isEmpty() || !usedTokens.add(p.get("token"))) {
                    json(exchange, "\"status\":400,\"errormsg\":" + quote(offer == null ? "没有这个任务" : "该任务的奖励已发放"));
                    return;
                }
                int reward = Integer.parseInt(offer[3]);
                points.put(key, total + reward);
                json(exchange, "\"status\":200,\"totalscore\":" + (total + reward) + ",\"award\":" + reward + ",\"unit\":" + quote(UNIT)
                        + ",\"appid\":" + quote(offer[0]) + ",\"appname\":" + quote(offer[1]));
                return;
            default:
                json(exchange, "\"status\":404,\"errormsg\":" + quote("没有这个接口: " + name));
        }
    }

    /** The wall page: one download link per offer, as the SDK's activity parses it, and the open and return links. */
    private String wall(String host, String uid) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Talrozo</title></head><body>\n"
                + "<a href=\"talrozo:return\">返回</a>\n<ul>\n");
        for (String[] offer : OFFERS) {
            String data = "{\"advid\":" + offer[0] + ",\"advname\":" + quote(offer[1]) + ",\"package\":" + quote(offer[2])
                    + ",\"token\":" + quote("t" + offer[0] + "-" + uid) + ",\"comrequire\":" + quote(offer[4])
                    + ",\"compage\":" + quote(offer[5]) + ",\"download\":" + quote(host + "files/" + offer[2] + ".apk") + "}";
            html.append("<li>").append(offer[1]).append(" +").append(offer[3]).append(UNIT).append(" ").append(offer[4])
                    .append(" <a href=\"").append(host).append("wall?a=download&amp;data=")
                    .append(URLEncoder.encode(data, StandardCharsets.UTF_8)).append("\">下载</a>")
                    .append(" <a href=\"talrozo:open:").append(offer[2]).append("\">打开</a></li>\n");
        }
        return html.append("</ul>\n</body></html>\n").toString();
    }

    private static String[] offer(String value, int column) {
        for (String[] offer : OFFERS) {
            if (offer[column].equals(value)) {
                return offer;
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String quote(String s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, String fields) throws IOException {
        send(exchange, "application/json; charset=utf-8", ("{" + fields + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

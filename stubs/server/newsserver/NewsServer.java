/*
 * Serves news on localhost. A path under images/ that names a file returns its bytes; the four
 * endpoint names get JSON built from the news map and from in-memory sets keyed by mac_address;
 * anything else gets a 404 with no body. getNews.php returns ten items newest first from offset,
 * getNews1.php returns every id above news_id, and likeNews.php answers success 0 for an unknown
 * id.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the news server, which can't be had here. It answers the app's four endpoints
 * (getUsersCount.php, getNews.php, getNews1.php, likeNews.php) and serves the pictures under
 * images/, on a port of this machine. The news come from news.tsv beside this folder (id, title,
 * title colour, image path, date, time, text); users, views and likes are kept in memory.
 * Alone: java stubs/server/newsserver/NewsServer.java [port], from the project's root.
 */
public class NewsServer {

    /** The news by id, each as the fields of its line in news.tsv. */
    public final TreeMap<Integer, String[]> news = new TreeMap<>();
    private final Set<String> users = new HashSet<>();
    private final Map<Integer, Set<String>> views = new HashMap<>();
    private final Map<Integer, Set<String>> likes = new HashMap<>();
    private final File dir;
    private final HttpServer server;

    public NewsServer(File dir, int port) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(new File(dir, "news.tsv").toPath())) {
            String[] fields = line.split("\t");
            news.put(Integer.parseInt(fields[0]), fields);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        NewsServer server = new NewsServer(new File("stubs/server"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("News server at " + server.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        File image = new File(dir, path);
        byte[] body;
        if (path.startsWith("images/") && image.isFile()) {
            body = Files.readAllBytes(image.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            String answer = answer(path, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String answer(String endpoint, Map<String, String> params) {
        String mac = params.getOrDefault("mac_address", "");
        users.add(mac);
        switch (endpoint) {
            case "getUsersCount.php":
                return "{\"success\":1,\"count\":" + users.size() + "}";
            case "getNews.php": {
                List<String[]> newestFirst = new ArrayList<>(news.descendingMap().values());
                int offset = Math.min(Integer.parseInt(params.get("offset")), newestFirst.size());
                return items(newestFirst.subList(offset, Math.min(offset + 10, newestFirst.size())), mac);
            }
            case "getNews1.php":
                return items(new ArrayList<>(news.tailMap(Integer.parseInt(params.get("news_id")), false).values()), mac);
            case "likeNews.php": {
                int id = Integer.parseInt(params.get("news_id"));
                if (!news.containsKey(id)) {
                    return "{\"success\":0}";
                }
                Set<String> macs = likes.computeIfAbsent(id, key -> new HashSet<>());
                if ("1".equals(params.get("like"))) {
                    macs.add(mac);
                } else {
                    macs.remove(mac);
                }
                return "{\"success\":1,\"like_count\":\"" + macs.size() + "\"}";
            }
            default:
                return null;
        }
    }

    private String items(List<String[]> items, String mac) {
        StringBuilder message = new StringBuilder();
        for (String[] fields : items) {
            int id = Integer.parseInt(fields[0]);
            Set<String> seen = views.computeIfAbsent(id, key -> new HashSet<>());
            seen.add(mac);
            Set<String> liked = likes.getOrDefault(id, Collections.emptySet());
            message.append(message.length() == 0 ? "" : ",")
                    .append("{\"news_id\":").append(id)
                    .append(",\"news_title\":").append(quote(fields[1]))
                    .append(",\"news_title_color\":").append(quote(fields[2]))
                    .append(",\"news_image_path\":").append(quote(fields[3]))
                    .append(",\"news_date\":").append(quote(fields[4]))
                    .append(",\"news_time\":").append(quote(fields[5]))
                    .append(",\"news_text\":").append(quote(fields[6]))
                    .append(",\"is_likeed\":").append(liked.contains(mac) ? 1 : 0)
                    .append(",\"news_like\":\"").append(liked.size())
                    .append("\",\"news_see\":\"").append(seen.size()).append("\"}");
        }
        return "{\"success\":" + (items.isEmpty() ? 0 : 1) + ",\"message\":[" + message + "]}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

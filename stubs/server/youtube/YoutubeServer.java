/*
 * A small working replacement for YouTube, which can't be reached here: the Data API v3's
 * /youtube/v3/search and /youtube/v3/videos and the /watch page with its stream map. It serves
 * HTTPS on 127.0.0.1:443, where stubs/hosts points www.googleapis.com and www.youtube.com, with the
 * certificate that the build makes, and computes every answer from the request and the catalog
 * in stubs/youtube-catalog.tsv. The tests and the start call start().
 */
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YoutubeServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Map<String, Video> CATALOG = new LinkedHashMap<>();
    private static HttpsServer server;

    /** One row of the catalog. */
    private static final class Video {
        String id, title, channel, categoryId;
        int seconds;
        long views;
        Instant publishedAt;
        String[] relatedIds, itags;
    }

    /** Starts the server once; a second copy of this class in the same JVM finds the port taken and leaves it. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Instant now = Instant.now();
        for (String line : Files.readAllLines(Paths.get("stubs/youtube-catalog.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Video video = new Video();
            video.id = cells[0];
            video.title = cells[1];
            video.channel = cells[2];
            video.categoryId = cells[3];
            video.seconds = Integer.parseInt(cells[4]);
            video.publishedAt = now.minusSeconds(Long.parseLong(cells[5]) * 3600);
            video.views = Long.parseLong(cells[6]);
            video.relatedIds = cells[7].split(",");
            video.itags = cells[8].isEmpty() ? new String[0] : cells[8].split(",");
            CATALOG.put(video.id, video);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/youtube/v3/search", exchange -> respond(exchange, "application/json", search(parameters(exchange))));
        server.createContext("/youtube/v3/videos", exchange -> respond(exchange, "application/json", videos(parameters(exchange))));
        server.createContext("/watch", exchange -> respond(exchange, "text/html", watchPage(parameters(exchange).get("v"))));
        server.start();
    }

    /** Stops the server, as when the network is gone; start() brings it back. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private interface Answer {
        String get() throws Exception;
    }

    private static void respond(HttpExchange exchange, String contentType, Answer answer) {
        try (HttpExchange closing = exchange) {
            int status = 200;
            String body;
            try {
                body = answer.get();
            } catch (Exception e) {
                status = 400;
                body = new JSONObject().put("error", new JSONObject().put("code", 400).put("message", String.valueOf(e))).toString();
            }
            if (body == null) {
                status = 404;
                body = "Not Found";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Answer search(Map<String, String> parameters) {
        return () -> {
            // The key and part parameters are never read here. The Data API needs both, with OAuth
            // allowed in place of the key, and rejects a search without them.
            List<Video> found = new ArrayList<>();
            String relatedTo = parameters.get("relatedToVideoId");
            if (relatedTo != null) {
                Video video = CATALOG.get(relatedTo);
                for (String id : video == null ? new String[0] : video.relatedIds) {
                    found.add(CATALOG.get(id));
                }
            } else {
                found.addAll(CATALOG.values());
            }
            String query = parameters.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
            String duration = parameters.getOrDefault("videoDuration", "any");
            String category = parameters.get("videoCategoryId");
            String publishedAfter = parameters.get("publishedAfter");
            Instant after = publishedAfter == null ? Instant.MIN : Instant.parse(publishedAfter);
            found.removeIf(video -> !(matchesWords(video.title, query) && matchesDuration(video.seconds, duration)
                    && (category == null || category.equals(video.categoryId)) && video.publishedAt.isAfter(after)));
            // Any other order, including none, keeps the catalog file's order here. The Data API
            // sorts by relevance when no order is given.
            if ("viewCount".equals(parameters.get("order"))) {
                found.sort(Comparator.comparingLong((Video video) -> video.views).reversed());
            }

            int maxResults = Math.min(50, Integer.parseInt(parameters.getOrDefault("maxResults", "5")));
            String pageToken = parameters.getOrDefault("pageToken", "");
            // Page tokens here are plain decimal offsets into the filtered list, for example "50"
            // for the second page of 50. The Data API's tokens are opaque strings, and a
            // non-numeric one ends in a 400 here.
            int offset = pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
            JSONArray items = new JSONArray();
            for (Video video : found.subList(Math.min(offset, found.size()), Math.min(offset + maxResults, found.size()))) {
                items.put(new JSONObject()
                        .put("kind", "youtube#searchResult")
                        .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.id))
                        .put("snippet", new JSONObject()
                                .put("publishedAt", video.publishedAt.toString())
                                .put("title", video.title)
                                .put("channelTitle", video.channel)));
            }
            JSONObject response = new JSONObject()
                    .put("kind", "youtube#searchListResponse")
                    .put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", maxResults))
                    .put("items", items);
            if (offset + maxResults < found.size()) {
                response.put("nextPageToken", String.valueOf(offset + maxResults));
            }
            return response.toString();
        };
    }

    /** Any of the query's words in the title, ignoring case; an empty query matches all. */
    private static boolean matchesWords(String title, String query) {
        if (query.isEmpty()) {
            return true;
        }
        for (String word : query.split("\\s+")) {
            if (title.toLowerCase(Locale.ROOT).contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** YouTube's classes: short is under 4 minutes, medium 4 to 20, long over 20. */
    private static boolean matchesDuration(int seconds, String duration) {
        switch (duration) {
            case "short":
                return seconds < 240;
            case "medium":
                return seconds >= 240 && seconds <= 1200;
            case "long":
                return seconds > 1200;
            default:
                return true;
        }
    }

    private static Answer videos(Map<String, String> parameters) {
        return () -> {
            JSONArray items = new JSONArray();
            // The part parameter is ignored here, and every item gets contentDetails holding only
            // a duration. The Data API requires part and returns only the parts asked for.
            for (String id : parameters.getOrDefault("id", "").split(",")) {
                Video video = CATALOG.get(id);
                if (video != null) {
                    items.put(new JSONObject()
                            .put("kind", "youtube#video")
                            .put("id", video.id)
                            .put("contentDetails", new JSONObject().put("duration", isoDuration(video.seconds))));
                }
            }
            return new JSONObject().put("kind", "youtube#videoListResponse").put("items", items).toString();
        };
    }

    private static String isoDuration(int seconds) {
        String result = "PT";
        if (seconds >= 3600) {
            result += seconds / 3600 + "H";
        }
        if (seconds % 3600 >= 60) {
            result += seconds % 3600 / 60 + "M";
        }
        return seconds % 60 > 0 || seconds == 0 ? result + seconds % 60 + "S" : result;
    }

    /** The watch page, carrying the video's formats as a url_encoded_fmt_stream_map; none without formats. */
    private static Answer watchPage(String videoId) {
        return () -> {
            Video video = CATALOG.get(videoId);
            if (video == null) {
                return null;
            }
            List<String> formats = new ArrayList<>();
            for (String itag : video.itags) {
                String url = "https://www.youtube.com/videoplayback?id=" + video.id + "&itag=" + itag;
                String signature = Integer.toHexString((video.id + itag).hashCode());
                formats.add("itag=" + itag + "\\u0026url=" + URLEncoder.encode(url, "UTF-8") + "\\u0026sig=" + signature);
            }
            String player = formats.isEmpty() ? "" : "<script>var ytplayer = {\"args\": {\"url_encoded_fmt_stream_map\": \""
                    + String.join(",", formats) + "\"}};</script>";
            return "<!DOCTYPE html><html><head><title>" + video.title.replace("&", "&amp;").replace("<", "&lt;")
                    + " - YouTube</title></head><body>" + player + "</body></html>";
        };
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }
}

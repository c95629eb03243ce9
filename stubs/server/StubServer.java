// Stand-in for the app's backend (/api/...) and for the Google Places web service
// (/maps/api/place/...), neither of which can be had here. It answers from data.json beside it and
// does the real work: distances, filters, paging, stored reports with their pictures, favourites
// per e-mail, and photo images made at the asked size.

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer {
    static final int PAGE_SIZE = 10;

    /**
     * The whole data.json is parsed once in the constructor; every request reads from it and no
     * handler writes to it.
     */
    final JSONObject data;
    /**
     * This is the folder for uploaded report pictures; multipart creates it only when a file part
     * arrives.
     */
    final File reportDir;
    final HttpServer http;
    /** Stored reports, each the form fields with "picture" set to the saved file. */
    public final List<JSONObject> reports = new ArrayList<>();
    /** Each account's saved favourites, by e-mail. */
    public final Map<String, JSONArray> favorites = new HashMap<>();

    public StubServer(int port, File dataFile, File reportDir) throws Exception {
        // A missing or malformed data file makes the constructor throw, so no server is made.
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.reportDir = reportDir;
        // The server is bound to the loopback address only, so other machines cannot reach it; a
        // backlog of 0 lets the system pick its default.
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // One context at the root catches every path, and handle does all the routing.
        http.createContext("/", this::handle);
    }

    /**
     * Nothing is served until this is called; with no executor set, HttpServer handles requests
     * one at a time on the thread that start creates.
     */
    public void start() {
        http.start();
    }

    /** java StubServer [port] [data.json] [report folder] */
    public static void main(String[] args) throws Exception {
        // Each argument falls back to its default when absent; the two paths are relative to the
        // working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        File reports = new File(args.length > 2 ? args[2] : "target/stub-reports");
        new StubServer(port, dataFile, reports).start();
        System.out.println("Stub server on http://localhost:" + port);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            // The decoded path picks the handler, but the query stays raw so that form splits it
            // before decoding; decoding first would turn an encoded & or = inside a value into a
            // separator.
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            // Cutting the five characters of /img/ leaves the news image path as it appears in
            // data.json.
            if (path.startsWith("/img/")) {
                image(ex, path.substring(5));
            } else if (path.equals("/maps/api/place/photo")) {
                // The photo path is checked before the wider /maps/api/place/ branch below, which
                // it would also match, and where it would get INVALID_REQUEST.
                photo(ex, q);
            } else if (path.startsWith("/maps/api/place/")) {
                // Cutting the 16-character /maps/api/place/ prefix leaves the call name, such as
                // details/json.
                send(ex, 200, "application/json", places(path.substring(16), q).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // The backend takes its fields from the body only; the query parameters parsed
                // into q are not passed to api.
                byte[] body = readAll(ex.getRequestBody());
                // String.valueOf turns a missing header into the text null, which falls to the
                // URL-encoded form branch.
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                // The boundary is everything after boundary= up to the end of the header.
                Map<String, String> p = type.startsWith("multipart/form-data")
                        ? multipart(body, type.substring(type.indexOf("boundary=") + 9))
                        : form(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, "application/json", api(path, p).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure in routing, parsing or a handler becomes a 500 whose body is the
            // exception's text.
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- backend ----

    JSONObject api(String path, Map<String, String> p) throws Exception {
        String action = p.getOrDefault("action", "");
        // lang picks the language of every localised field in the reply, and it is English when
        // none is given.
        String lang = p.getOrDefault("lang", "en");
        JSONObject out = new JSONObject().put("result", false);
        // Routing uses the path and the action field joined by a space, as in /api/news list_news;
        // every reply starts with result false, and an unknown pair returns it unchanged.
        switch (path + " " + action) {
            case "/api/location list_place": {
                // location is "lat,lng" and radius is in metres, matching distance; a cate of 0
                // means any category.
                String[] at = p.get("location").split(",");
                double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
                double radius = Double.parseDouble(p.get("radius"));
                String cate = p.getOrDefault("cate", "0");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject place : places()) {
                    double d = distance(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
                    if (d <= radius && (cate.equals("0") || cate.equals(place.getString("cate")))) {
                        found.add(new JSONObject().put("place_id", place.getString("place_id")).put("name", text(place, "name", lang))
                                .put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"))
                                .put("authorize", place.getInt("authorize")).put("photos", place.getJSONArray("photos")).put("d", d));
                    }
                }
                // The list is sorted nearest first, so places at 250 m and 40 m come out 40 m
                // first; d exists only for this sort and is removed before the reply.
                found.sort(Comparator.comparingDouble(o -> o.optDouble("d")));
                JSONArray items = new JSONArray();
                for (JSONObject o : found) {
                    o.remove("d");
                    items.put(o);
                }
                return out.put("result", true).put("items", items);
            }
            case "/api/location place_detail": {
                // An unknown place_id returns result false with no item.
                JSONObject place = place(p.get("place_id"));
                if (place == null) return out;
                JSONObject item = new JSONObject();
                // These fields are copied as stored, while the next four go through text to pick
                // the language.
                for (String key : new String[]{"lat", "lng", "photos", "authorize", "authorize_id", "tel", "web", "opening_hours", "youtubes"}) {
                    item.put(key, place.get(key));
                }
                for (String key : new String[]{"name", "address", "activity", "description"}) {
                    item.put(key, text(place, key, lang));
                }
                // youtube is the first entry of youtubes, or an empty string when that list is
                // empty.
                item.put("youtube", place.getJSONArray("youtubes").optString(0, ""));
                return out.put("result", true).put("item", item);
            }
            case "/api/location list_authorize": {
                // se is lower-cased to match English names without regard to case, while Thai
                // names are matched as given; an empty se is contained in every name, so it
                // matches them all.
                String se = p.getOrDefault("se", "").toLowerCase(Locale.ROOT);
                String pv = p.getOrDefault("pv", "0"), cate = p.getOrDefault("cate", "0");
                JSONArray all = new JSONArray();
                for (JSONObject place : places()) {
                    boolean named = text(place, "name", "en").toLowerCase(Locale.ROOT).contains(se) || text(place, "name", "th").contains(se);
                    // Only places with authorize 1 are listed, and a pv or cate of 0 means any.
                    if (place.getInt("authorize") == 1 && named && (pv.equals("0") || pv.equals(place.getString("pv")))
                            && (cate.equals("0") || cate.equals(place.getString("cate")))) {
                        all.put(new JSONObject().put("place_id", place.getString("place_id")).put("name", text(place, "name", lang)));
                    }
                }
                // This list stays in data order, unsorted, and is paged like the news.
                return page(out, all, p);
            }
            case "/api/news list_news": {
                List<JSONObject> news = list(data.getJSONArray("news"));
                // create_date is compared as text and reversed, so newest first holds only for
                // dates written year first in fixed widths; a missing date sorts last.
                news.sort(Comparator.comparing((JSONObject n) -> n.optString("create_date")).reversed());
                JSONArray all = new JSONArray();
                for (JSONObject n : news) {
                    all.put(new JSONObject().put("nid", n.getInt("nid")).put("topic", text(n, "topic", lang))
                            .put("create_date", n.getString("create_date")).put("cover_image", new JSONObject().put("img_path", n.getString("cover"))));
                }
                return page(out, all, p);
            }
            case "/api/news get_news_details": {
                for (JSONObject n : list(data.getJSONArray("news"))) {
                    // nid arrives as text from the form and is compared as a string; no match
                    // gives result false.
                    if (n.getString("nid").equals(p.get("nid"))) {
                        JSONArray content = new JSONArray();
                        for (JSONObject c : list(n.getJSONArray("content"))) {
                            JSONObject row = new JSONObject().put("type", c.getString("type"));
                            // Each content row carries only the parts its source has: text, an
                            // image with its size, or a linked place with its name and first
                            // photo.
                            if (c.has("text")) row.put("text", text(c, "text", lang));
                            if (c.has("img_path")) row.put("img_path", c.get("img_path")).put("img_w", c.get("img_w")).put("img_h", c.get("img_h"));
                            if (c.has("place_id")) {
                                JSONObject place = place(c.getString("place_id"));
                                row.put("place_id", c.get("place_id")).put("name", text(place, "name", lang))
                                        .put("pic", place.getJSONArray("photos").getJSONObject(0));
                            }
                            content.put(row);
                        }
                        return out.put("result", true).put("item", new JSONObject().put("topic", text(n, "topic", lang))
                                .put("create_date", n.getString("create_date")).put("content", content));
                    }
                }
                return out;
            }
            case "/api/report send_report": {
                // Every form field is stored as sent; a picture field already holds the saved
                // file's path, set by multipart.
                JSONObject report = new JSONObject(p);
                // The add is guarded by the list's own lock because the field is public, so other
                // code reading it should take the same lock.
                synchronized (reports) {
                    reports.add(report);
                }
                return out.put("result", true);
            }
            case "/api/config get_config":
                // The provinces object goes out as atrpv and the report categories as rcate, both
                // straight from data.json.
                return out.put("result", true).put("atrpv", data.getJSONObject("provinces")).put("rcate", data.getJSONArray("report_categories"));
            case "/api/favorite list_favorite": {
                String email = p.getOrDefault("email", "");
                // Without an e-mail no account is named, so the reply keeps result false.
                if (email.isEmpty()) return out;
                synchronized (favorites) {
                    // An e-mail with nothing saved gets an empty array rather than an error.
                    return out.put("result", true).put("favorites", favorites.getOrDefault(email, new JSONArray()));
                }
            }
            case "/api/favorite save_favorite": {
                String email = p.getOrDefault("email", "");
                if (email.isEmpty()) return out;
                synchronized (favorites) {
                    // Saving replaces the account's whole list with the array parsed from the
                    // favorites field, and nothing is merged.
                    favorites.put(email, new JSONArray(p.get("favorites")));
                }
                return out.put("result", true);
            }
            default:
                return out;
        }
    }

    /** Page "page" of ten, clamped to the pages there are; allpage is 0 when nothing matched. */
    static JSONObject page(JSONObject out, JSONArray all, Map<String, String> p) throws Exception {
        // This is ceiling division: 23 items give (23 + 9) / 10 = 3 pages.
        int pages = (all.length() + PAGE_SIZE - 1) / PAGE_SIZE;
        // The asked page is clamped into 1..pages and is never below 1, so page 5 of 3 gives page
        // 3 and an empty list gives page 1 with allpage 0; a page that is not a number throws, and
        // handle answers 500.
        int page = Math.max(1, Math.min(Integer.parseInt(p.getOrDefault("page", "1")), Math.max(pages, 1)));
        JSONArray results = new JSONArray();
        // For 23 items, page 3 copies indexes 20 to 22.
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) results.put(all.get(i));
        return out.put("result", true).put("results", results).put("page", page).put("allpage", pages);
    }

    // ---- Places web service ----

    JSONObject places(String call, Map<String, String> q) throws Exception {
        // language picks the name's language as in the backend, and an unknown call name gives
        // INVALID_REQUEST.
        String lang = q.getOrDefault("language", "en");
        switch (call) {
            case "details/json": {
                JSONObject place = place(q.get("placeid"));
                if (place == null) return new JSONObject().put("status", "NOT_FOUND");
                return new JSONObject().put("status", "OK").put("result", placeResult(place, lang));
            }
            case "textsearch/json": {
                JSONArray results = new JSONArray();
                // A blank query matches nothing, so it gives ZERO_RESULTS.
                for (JSONObject place : named(q.getOrDefault("query", ""))) results.put(placeResult(place, lang));
                return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
            }
            case "autocomplete/json": {
                // Dropping the 10-character rectangle: prefix and splitting on commas and the bar
                // gives south, west, north and east; the default box is the single point 0,0,
                // which holds only a place at exactly 0,0.
                String[] box = q.getOrDefault("locationbias", "rectangle:0,0|0,0").substring(10).split("[,|]");
                List<JSONObject> found = named(q.getOrDefault("input", ""));
                // false sorts before true, so places inside the box come first; List.sort is
                // stable, so each group keeps data order.
                found.sort(Comparator.comparing(place -> !inside(place, box)));
                JSONArray predictions = new JSONArray();
                for (JSONObject place : found) {
                    String name = text(place, "name", lang);
                    predictions.put(new JSONObject().put("place_id", place.getString("place_id")).put("description", name)
                            .put("structured_formatting", new JSONObject().put("main_text", name)));
                }
                return new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
            }
            default:
                return new JSONObject().put("status", "INVALID_REQUEST");
        }
    }

    /**
     * This is the shape of one Places result: the id, the localised name, geometry.location and
     * the stored photos.
     */
    JSONObject placeResult(JSONObject place, String lang) throws Exception {
        return new JSONObject().put("place_id", place.getString("place_id")).put("name", text(place, "name", lang))
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"))))
                .put("photos", place.getJSONArray("photos"));
    }

    List<JSONObject> named(String text) throws Exception {
        // The query is trimmed and lower-cased once, and an empty query returns no places at all,
        // unlike se in list_authorize.
        String t = text.toLowerCase(Locale.ROOT).trim();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places()) {
            if (!t.isEmpty() && (text(place, "name", "en").toLowerCase(Locale.ROOT).contains(t) || text(place, "name", "th").contains(t))) {
                found.add(place);
            }
        }
        return found;
    }

    static boolean inside(JSONObject place, String[] box) {
        // A place without lat or lng gets NaN, which fails every comparison below.
        double lat = place.optDouble("lat"), lng = place.optDouble("lng");
        // The bounds are inclusive, and a box whose west is greater than its east contains
        // nothing, since no longitude is both at least west and at most east.
        return lat >= Double.parseDouble(box[0]) && lng >= Double.parseDouble(box[1])
                && lat <= Double.parseDouble(box[2]) && lng <= Double.parseDouble(box[3]);
    }

    /** A Places photo, scaled down to fit maxwidth x maxheight. */
    void photo(HttpExchange ex, Map<String, String> q) throws Exception {
        // The photo is found by its reference across every place; the first match wins, and no
        // match gives 404.
        for (JSONObject place : places()) {
            for (JSONObject ph : list(place.getJSONArray("photos"))) {
                if (ph.getString("photo_reference").equals(q.get("photoreference"))) {
                    double w = ph.getInt("width"), h = ph.getInt("height");
                    // The scale never exceeds 1, so photos are only shrunk: 4000 by 3000 with
                    // maxwidth 400 gives min(1, 0.1, 1600/3000) = 0.1, that is, 400 by 300.
                    double scale = Math.min(1, Math.min(Double.parseDouble(q.getOrDefault("maxwidth", "1600")) / w,
                            Double.parseDouble(q.getOrDefault("maxheight", "1600")) / h));
                    // Each side is at least one pixel, so even a tiny limit yields a valid image,
                    // and its colour follows the reference.
                    send(ex, 200, "image/png", png((int) Math.max(1, w * scale), (int) Math.max(1, h * scale), ph.getString("photo_reference")));
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
    }

    /** A news image; its size is the one the data gives for that path. */
    void image(HttpExchange ex, String path) throws Exception {
        // News items are searched in order, and a cover is checked before that item's content
        // images.
        for (JSONObject n : list(data.getJSONArray("news"))) {
            if (n.getString("cover").equals(path)) {
                // Covers are always drawn 400 by 300, while content images take img_w and img_h.
                send(ex, 200, "image/png", png(400, 300, path));
                return;
            }
            for (JSONObject c : list(n.getJSONArray("content"))) {
                if (path.equals(c.optString("img_path"))) {
                    send(ex, 200, "image/png", png(c.getInt("img_w"), c.getInt("img_h"), path));
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
    }

    /** A plain image of one colour, taken from its name. */
    static byte[] png(int w, int h, String name) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The same name always gets the same colour, because the hue is the low eight bits of the
        // name's hashCode, which String defines, scaled into 0..1.
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- data helpers ----

    List<JSONObject> places() throws Exception {
        // Each call returns a fresh list over data.json, so callers can sort it without reordering
        // data, though the JSONObjects in it are shared.
        return list(data.getJSONArray("places"));
    }

    JSONObject place(String id) throws Exception {
        // This is a linear search by place_id that returns null when none matches.
        for (JSONObject place : places()) if (place.getString("place_id").equals(id)) return place;
        return null;
    }

    static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** A field given as {"en": ..., "th": ...} in the asked language, English by default. */
    static String text(JSONObject o, String key, String lang) {
        // A field that is not an object comes back as its plain value, or "" when absent; an
        // object gives the asked language, then en, then "", so {"en":"Temple"} with lang th gives
        // Temple.
        JSONObject t = o.optJSONObject(key);
        if (t == null) return o.optString(key, "");
        return t.optString(lang, t.optString("en"));
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        // This is the haversine formula on a sphere of radius 6371008.8 m, so the result is in
        // metres; one degree of latitude comes to about 111 km.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- HTTP helpers ----

    static Map<String, String> form(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        // A null or empty string gives an empty map, so GETs and empty bodies still route.
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without = or with an empty name are skipped, a repeated name keeps its last
            // value, and URLDecoder turns + into a space.
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    /** Form fields of a multipart body; each file part is saved and its field names the file. */
    Map<String, String> multipart(byte[] body, String boundary) throws Exception {
        Map<String, String> out = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the split
        // unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // Splitting on --boundary leaves an empty preamble and the closing -- piece, and neither
        // has a blank line after headers, so both are skipped.
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            // The last two chars are the CRLF that precedes the next boundary.
            String value = part.substring(head + 4, part.length() - 2);
            // \b stops filename=" from matching, since name there follows a letter, and the lazy
            // match takes the first name=.
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                reportDir.mkdirs();
                // The nanoTime prefix keeps two uploads with the same file name from overwriting
                // each other.
                File file = new File(reportDir, System.nanoTime() + "_" + headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                Files.write(file.toPath(), value.getBytes(StandardCharsets.ISO_8859_1));
                out.put(name, file.getAbsolutePath());
            } else {
                // Text fields are turned back into bytes and read as UTF-8, so non-Latin text such
                // as Thai comes out right.
                out.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the body, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // An empty body gives length 0, which HttpExchange takes as chunked with no fixed length;
        // closing the stream ends the body either way.
        ex.sendResponseHeaders(status, body.length);
        // Closing the response stream is what completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the app's backends, which cannot be reached here: HTTPS on 127.0.0.1:443 and HTTP on
 * 127.0.0.1:80 for every host that the app names (stubs/hosts points them at this machine). Each answer is
 * computed from the files in stubs/data (read at each request) and the clock; it is not the real service.
 * Plain JDK. System properties: standin.keystore (PKCS12, password changeit, default
 * target/test-net/server.p12, made by build-tools/test-net.sh) and standin.data (default stubs/data).
 * Tests and the start call start() and stop(). To run it alone, as root, from the project root:
 *   bash build-tools/test-net.sh . target && java stubs/server/standin/StandInServer.java
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Robolectric may load this class in several class loaders: the servers are kept JVM-wide here. */
    private static final String SERVERS = "standin.servers";
    private static final String IMG = "https://podcasts.example/img/", STREAM = "http://icecast.vgtrk.cdnvideo.ru/";

    record J(String s) { public String toString() { return s; } }
    record R(int code, String type, byte[] body) {}
    record Show(ZonedDateTime start, ZonedDateTime end, String[] row) {}
    record Song(ZonedDateTime start, int index, String[] row) {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StandInServer: https://127.0.0.1:443 and http://127.0.0.1:80");
        Thread.currentThread().join();
    }

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(SERVERS) != null) return;
            try {
                char[] pw = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/test-net/server.p12"))) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ctx));
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                for (HttpServer s : new HttpServer[] {https, http}) {
                    s.createContext("/", StandInServer::handle);
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "standin-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    s.start();
                }
                System.getProperties().put(SERVERS, new Object[] {https, http});
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            Object[] servers = (Object[]) System.getProperties().remove(SERVERS);
            if (servers != null) for (Object s : servers) ((HttpServer) s).stop(0);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        R r;
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            r = answer(host + ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    Path.of(System.getProperty("standin.data", "stubs/data")), ZonedDateTime.now());
        } catch (Exception e) {
            e.printStackTrace();
            r = new R(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!r.type().equals("audio/wav")) { os.write(r.body()); return; }
            // Audio goes out at the pace it plays (8 kHz, 16-bit: 1600 bytes a 0.1 s), as a stream does.
            for (int i = 0; i < r.body().length; i += 1600) {
                os.write(r.body(), i, Math.min(1600, r.body().length - i));
                os.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the player stopped listening
        }
    }

    static R answer(String url, Map<String, String> q, Path d, ZonedDateTime now) throws IOException {
        LocalDate today = now.toLocalDate();
        switch (url) {
            case "api.example/mayak_api_v3/selfdestruction.json": {
                String s = Files.readString(d.resolve("settings.json")).replaceAll("\\s", "");
                return json(obj("destruction", s.contains("\"destruction\":true"), "show_dialog", s.contains("\"show_dialog\":true")));
            }
            case "radio-api.example/mayak_api_v3/radio_in_air.json": {
                Map<String, String[]> podcasts = byId(rows(d, "podcasts.txt"), 0);
                Show[] on = onAir(d, now);
                List<J> songs = new ArrayList<>();
                List<Song> played = played(d, now, today.minusDays(1));
                for (int i = played.size() - 1; i >= 0 && songs.size() < 4; i--) {
                    Song s = played.get(i);
                    songs.add(obj("song_title", s.row()[1], "song_subtitle", s.row()[2], "song_cover", IMG + "song" + s.index() + ".png", "status", "from_playlist"));
                }
                if (on == null) return json(obj("songs", arr(songs)));
                return json(obj("now_in_air_title", podcasts.get(on[0].row()[1])[2], "now_in_air_subtitle", on[0].row()[2],
                        "show_progress", ChronoUnit.MINUTES.between(on[0].start(), now),
                        "show_max", ChronoUnit.MINUTES.between(on[0].start(), on[0].end()),
                        "header_image_mobile", cover(on[0].row()[1]),
                        "next_in_air_title", podcasts.get(on[1].row()[1])[2], "next_in_air_time", on[1].row()[0],
                        "next_in_air_image", cover(on[1].row()[1]), "songs", arr(songs)));
            }
            case "info.example/mayak_api_v3/radio_in_air.json": {
                Show[] on = onAir(d, now);
                if (on == null) return json(obj("status", "ok"));
                return json(obj("status", "ok", "now_in_air_title", byId(rows(d, "podcasts.txt"), 0).get(on[0].row()[1])[2],
                        "now_in_air_subtitle", on[0].row()[2], "show_end", on[0].end().toEpochSecond()));
            }
            case "playlist-api.example/mayak_api_v2/get_playlist.php": {
                List<J> songs = new ArrayList<>();
                for (Song s : played(d, now, today))
                    songs.add(obj("song_title", s.row()[1], "song_subtitle", s.row()[2], "song_time", s.start().format(DateTimeFormatter.ofPattern("HH:mm")),
                            "song_cover", IMG + "song" + s.index() + ".png"));
                return json(obj("status", "ok", "songs", arr(songs)));
            }
            case "stations.example/mayak_api_v3/city.json": {
                List<J> stations = new ArrayList<>();
                for (String[] s : rows(d, "stations.txt"))
                    stations.add(obj("city", s[0], "frequency", s[1], "low_quality", link(s[2]), "med_quality", link(s[3]),
                            "high_quality", link(s[4]), "best_quality", link(s[5])));
                return json(obj("stations", arr(stations)));
            }
            case "podcasts.example/mayak_api_v3/podcasts_and_show.json": {
                List<J> list = new ArrayList<>();
                for (String[] p : rows(d, "podcasts.txt")) {
                    int n = episodes(d, p[0]).size();
                    list.add(obj("title", p[2], "anons", p[3], "id", p[0], "large_cover", cover(p[0]), "small_cover", cover(p[0]),
                            "episode_count_str", count(n), "episode_count", n, "in_air", inAir(d, p[0]), "type", p[1]));
                }
                return json(obj("server_time", Instant.now().toEpochMilli(), "podcasts", arr(list)));
            }
            case "podcasts.example/mayak_api_v3/episodes.json": {
                String[] p = byId(rows(d, "podcasts.txt"), 0).get(q.get("id"));
                if (p == null) return notFound();
                List<String[]> eps = episodes(d, p[0]);
                List<J> list = new ArrayList<>();
                for (String[] e : eps) {
                    int age = Integer.parseInt(e[2]);
                    String date = age > 0 ? today.minusDays(age).format(DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale("ru")))
                            : now.getHour() > 0 ? now.getHour() + " ч. назад" : now.getMinute() + " мин. назад";
                    list.add(obj("id", e[1], "title", e[4], "anons", e[5], "date", date, "duration", e[3], "large_cover", cover(p[0]), "brand", p[2]));
                }
                Color c = color("p" + p[0]);
                boolean dark = c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114 < 128000;
                boolean inAir = inAir(d, p[0]);
                return json(obj("status", "ok", "header", obj("id", p[0], "title", p[2], "episode_count_str", count(eps.size()),
                        "episode_count", eps.size(), "brand", p[2], "anons", p[3], "status", inAir ? "in_air" : "archive",
                        "text_status", inAir ? "Выходит в эфир" : "Архив выпусков", "image", cover(p[0]),
                        "background_color", String.format("#%06X", c.getRGB() & 0xFFFFFF), "theme", dark ? "dark" : "light"),
                        "episodes", arr(list)));
            }
            case "vgtrk-podcast.cdnvideo.ru/audio/listen", "vgtrk-podcast.cdnvideo.ru/audio/download":
                return byId(rows(d, "episodes.txt"), 1).containsKey(q.get("id")) ? new R(200, "audio/wav", wav(AUDIO_SECONDS)) : notFound();
            case "news-backend.example/mayak_api_v2/get_news.php": {
                LocalDate date;
                try {
                    date = LocalDate.of(Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")), Integer.parseInt(q.get("day")));
                } catch (RuntimeException e) {
                    return json(obj("status", "server_error"));
                }
                List<String[]> items = new ArrayList<>();
                for (String[] n : rows(d, "news.txt"))
                    if (today.minusDays(Integer.parseInt(n[1])).equals(date)) items.add(n);
                items.sort(Comparator.comparing((String[] n) -> n[2]).reversed());
                List<J> news = new ArrayList<>();
                for (String[] n : items)
                    news.add(obj("time", n[2], "title", n[3], "description", n[4], "news_id", n[0], "img", IMG + "news" + n[0] + ".png"));
                return json(obj("status", "ok", "title", "Новости " + date.format(DateTimeFormatter.ofPattern("d MMMM", new Locale("ru"))),
                        "news", arr(news)));
            }
            case "news-backend.example/mayak_api_v2/get_news_by_id.php": {
                String[] n = byId(rows(d, "news.txt"), 0).get(q.get("id"));
                return json(n == null ? obj("status", "not_found") : obj("status", "ok", "text", n[5]));
            }
            case "api.smotrim.ru/api/v1/tvps/channels/81/doubles/81/": {
                String time = String.valueOf(q.get("time"));
                LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                List<Show> shows = time.equals("today") ? shows(d, today, 1) : time.equals("thisWeek") ? shows(d, monday, 7)
                        : time.equals("nextWeek") ? shows(d, monday.plusDays(7), 7) : null;
                if (shows == null) return notFound();
                Map<String, String[]> podcasts = byId(rows(d, "podcasts.txt"), 0);
                List<J> data = new ArrayList<>();
                for (Show s : shows) {
                    String[] p = podcasts.get(s.row()[1]);
                    List<J> sizes = new ArrayList<>();
                    for (int i = 0; i < 16; i++) sizes.add(obj("url", cover(p[0])));
                    data.add(obj("realDateStart", s.start().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")),
                            "inAir", !s.start().isAfter(now) && s.end().isAfter(now), "title", p[2] + ". " + s.row()[2],
                            "brand", obj("title", p[2], "anons", p[3], "id", p[0], "countAudioEpisodes", episodes(d, p[0]).size()),
                            "pictures", arr(List.of(obj("sizes", arr(sizes))))));
                }
                return json(obj("metadata", obj("serverTime", now.toEpochSecond()), "data", arr(data)));
            }
            default:
                if (url.matches("icecast\\.vgtrk\\.cdnvideo\\.ru/\\w+")) {
                    String name = url.substring(url.indexOf('/') + 1);
                    for (String[] s : rows(d, "stations.txt"))
                        if (List.of(s).subList(2, 6).contains(name)) return new R(200, "audio/wav", wav(AUDIO_SECONDS));
                } else if (url.matches("podcasts\\.example/img/\\w+\\.png")) {
                    return new R(200, "image/png", png(color(url.replaceAll(".*/|\\.png$", ""))));
                }
                return notFound();
        }
    }

    /** Lines of a data file split at "|", without blank and "#" lines; a missing file has none. */
    static List<String[]> rows(Path d, String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (!Files.exists(d.resolve(file))) return rows;
        for (String l : Files.readAllLines(d.resolve(file), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) rows.add(l.split("\\|", -1));
        return rows;
    }

    static Map<String, String[]> byId(List<String[]> rows, int column) {
        Map<String, String[]> m = new HashMap<>();
        for (String[] r : rows) m.put(r[column], r);
        return m;
    }

    /** Episodes of a podcast, newest first. */
    static List<String[]> episodes(Path d, String podcastId) throws IOException {
        List<String[]> eps = new ArrayList<>();
        for (String[] e : rows(d, "episodes.txt")) if (e[0].equals(podcastId)) eps.add(e);
        eps.sort(Comparator.comparingInt(e -> Integer.parseInt(e[2])));
        return eps;
    }

    static boolean inAir(Path d, String podcastId) throws IOException {
        return rows(d, "schedule.txt").stream().anyMatch(s -> s[1].equals(podcastId));
    }

    /** The daily schedule laid out over the days from `from`, each show ending where the next begins. */
    static List<Show> shows(Path d, LocalDate from, int days) throws IOException {
        List<String[]> schedule = rows(d, "schedule.txt");
        List<Show> starts = new ArrayList<>(), shows = new ArrayList<>();
        for (int day = 0; day <= days; day++)
            for (String[] s : schedule)
                starts.add(new Show(ZonedDateTime.of(from.plusDays(day), LocalTime.parse(s[0]), ZoneId.systemDefault()), null, s));
        for (int i = 0; i + 1 < starts.size() && starts.get(i).start().toLocalDate().isBefore(from.plusDays(days)); i++)
            shows.add(new Show(starts.get(i).start(), starts.get(i + 1).start(), starts.get(i).row()));
        return shows;
    }

    /** The show on air now and the next one, or null for an empty schedule. */
    static Show[] onAir(Path d, ZonedDateTime now) throws IOException {
        List<Show> shows = shows(d, now.toLocalDate().minusDays(1), 3);
        for (int i = 0; i + 1 < shows.size(); i++)
            if (!shows.get(i).start().isAfter(now) && shows.get(i).end().isAfter(now)) return new Show[] {shows.get(i), shows.get(i + 1)};
        return null;
    }

    /** Songs started from local midnight of `from` until now; the rotation restarts each midnight. */
    static List<Song> played(Path d, ZonedDateTime now, LocalDate from) throws IOException {
        List<String[]> songs = rows(d, "songs.txt");
        List<Song> played = new ArrayList<>();
        for (LocalDate day = from; !songs.isEmpty() && !day.isAfter(now.toLocalDate()); day = day.plusDays(1)) {
            ZonedDateTime t = day.atStartOfDay(now.getZone()), end = day.plusDays(1).atStartOfDay(now.getZone());
            for (int i = 0; t.isBefore(end) && !t.isAfter(now); i = (i + 1) % songs.size()) {
                played.add(new Song(t, i + 1, songs.get(i)));
                t = t.plusSeconds(Long.parseLong(songs.get(i)[0]));
            }
        }
        return played;
    }

    static String cover(String podcastId) { return IMG + "p" + podcastId + ".png"; }

    static String link(String stream) { return stream.equals("null") ? "null" : STREAM + stream; }

    /** "1 эпизод", "3 эпизода", "12 эпизодов". */
    static String count(int n) {
        int last = n % 10;
        boolean teen = n % 100 >= 11 && n % 100 <= 14;
        return n + (teen || last == 0 || last > 4 ? " эпизодов" : last == 1 ? " эпизод" : " эпизода");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static R json(J body) { return new R(200, "application/json; charset=utf-8", body.s().getBytes(StandardCharsets.UTF_8)); }

    static R notFound() { return new R(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); }

    static J obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "," : "").append(value(kv[i])).append(':').append(value(kv[i + 1]));
        return new J(b.append('}').toString());
    }

    static J arr(List<J> items) {
        StringBuilder b = new StringBuilder("[");
        for (J item : items) b.append(b.length() > 1 ? "," : "").append(item);
        return new J(b.append(']').toString());
    }

    /** A string quoted and escaped; a number, boolean or J as it is. */
    static String value(Object v) {
        if (!(v instanceof String)) return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static Color color(String name) { return new Color(name.hashCode() * 0x9E3779B1 >>> 8); }

    static byte[] png(Color c) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Long enough that an episode does not end (and advance) while a test looks at it. */
    static final int AUDIO_SECONDS = 30;

    /** PCM 16-bit mono 8 kHz silence. */
    static byte[] wav(int seconds) {
        int rate = 8000, dataLen = rate * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataLen);
        return b.array();
    }
}

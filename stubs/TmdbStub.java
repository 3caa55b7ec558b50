// Stand-in for TMDB's web API v3, for tests and local runs. Serves the paths the app's
// TmdbRepository calls, computed from titles.tsv, 5 results a page, and refuses a wrong api_key
// with 401. Run: java stubs/TmdbStub.java <port> [apiKey, default $TMDB_STUB_KEY or stub-key] [titles.tsv]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TmdbStub {
    record Title(long id, String type, String title, String date, double rating, double popularity,
                 List<Integer> genres, String poster, List<List<String>> seasons, String overview) {}

    /**
     * Pages hold five results here; TMDB's list, search and discover endpoints return up to
     * twenty.
     */
    static final int PAGE_SIZE = 5;
    static final Comparator<Title> POPULAR = Comparator.comparingDouble(Title::popularity).reversed();
    static final Comparator<Title> TOP = Comparator.comparingDouble(Title::rating).reversed();
    static List<Title> titles = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String key = args.length > 1 ? args[1] : System.getenv().getOrDefault("TMDB_STUB_KEY", "stub-key");
        for (String line : Files.readAllLines(Path.of(args.length > 2 ? args[2] : "stubs/titles.tsv"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split("\t");
            List<List<String>> seasons = new ArrayList<>();
            if (!f[8].equals("-")) for (String s : f[8].split(";")) seasons.add(List.of(s.split("\\|")));
            titles.add(new Title(Long.parseLong(f[0]), f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]),
                Arrays.stream(f[6].split(",")).map(Integer::valueOf).toList(), f[7], seasons, f[9]));
        }
        String newest = titles.stream().map(t -> t.date().substring(0, 4)).max(String::compareTo).orElse("");
        int nowYear = newest.isEmpty() ? 0 : Integer.parseInt(newest) - 1;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String path = ex.getRequestURI().getPath();
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            Matcher show = Pattern.compile("/tv/(\\d+)(?:/season/(\\d+))?").matcher(path);
            String body = null;
            // The key is read only from the api_key query parameter, so a request that
            // authenticates with a bearer token, which TMDB v3 also accepts, gets 401 here.
            boolean denied = !key.equals(q.get("api_key"));
            switch (denied ? "" : path) {
                case "/trending/all/week" -> body = page(t -> true, POPULAR, page, true);
                case "/movie/popular" -> body = page(t -> t.type().equals("movie"), POPULAR, page, false);
                // Now playing means a release year no earlier than one below the newest year in
                // the file, not TMDB's window around the current date.
                case "/movie/now_playing" -> body = page(t -> t.type().equals("movie") && Integer.parseInt(t.date().substring(0, 4)) >= nowYear, POPULAR, page, false);
                case "/movie/top_rated" -> body = page(t -> t.type().equals("movie"), TOP, page, false);
                case "/tv/popular" -> body = page(t -> t.type().equals("tv"), POPULAR, page, false);
                case "/tv/top_rated" -> body = page(t -> t.type().equals("tv"), TOP, page, false);
                // sort_by and every filter but with_genres are ignored here, so discover always
                // orders by popularity.
                case "/discover/movie", "/discover/tv" -> {
                    String type = path.substring("/discover/".length());
                    List<Integer> wanted = Arrays.stream(q.getOrDefault("with_genres", "").split(",")).filter(s -> !s.isEmpty()).map(Integer::valueOf).toList();
                    body = page(t -> t.type().equals(type) && t.genres().containsAll(wanted), POPULAR, page, false);
                }
                // Multi search matches a title substring only and returns no people, which TMDB
                // can.
                case "/search/multi" -> {
                    String query = q.getOrDefault("query", "").toLowerCase();
                    body = page(t -> !query.isEmpty() && t.title().toLowerCase().contains(query), POPULAR, page, true);
                }
                default -> {
                    if (!denied && show.matches()) {
                        long id = Long.parseLong(show.group(1));
                        Title t = titles.stream().filter(x -> x.type().equals("tv") && x.id() == id).findFirst().orElse(null);
                        if (t != null && show.group(2) == null) body = details(t);
                        else if (t != null && Integer.parseInt(show.group(2)) >= 1 && Integer.parseInt(show.group(2)) <= t.seasons().size())
                            body = season(t, Integer.parseInt(show.group(2)));
                    }
                }
            }
            int code = body != null ? 200 : denied ? 401 : 404;
            if (body == null) body = code == 401 ? "{\"status_code\":7,\"status_message\":\"Invalid API key\",\"success\":false}"
                : "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\",\"success\":false}";
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("TMDB stub on http://127.0.0.1:" + port + " with " + titles.size() + " titles");
    }

    static String page(Predicate<Title> filter, Comparator<Title> order, int page, boolean withType) {
        List<Title> all = titles.stream().filter(filter).sorted(order).toList();
        StringJoiner results = new StringJoiner(",", "[", "]");
        all.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(t -> results.add(item(t, withType)));
        return "{\"page\":" + page + ",\"results\":" + results + ",\"total_pages\":" + (all.size() + PAGE_SIZE - 1) / PAGE_SIZE
            + ",\"total_results\":" + all.size() + "}";
    }

    static String item(Title t, boolean withType) {
        boolean tv = t.type().equals("tv");
        return "{\"id\":" + t.id() + (withType ? ",\"media_type\":" + s(t.type()) : "")
            + (tv ? ",\"name\":" : ",\"title\":") + s(t.title())
            + (tv ? ",\"first_air_date\":" : ",\"release_date\":") + s(t.date())
            + ",\"overview\":" + s(t.overview()) + ",\"poster_path\":" + s(t.poster()) + ",\"backdrop_path\":null"
            + ",\"vote_average\":" + t.rating() + ",\"popularity\":" + t.popularity() + ",\"genre_ids\":" + t.genres() + "}";
    }

    static String details(Title t) {
        StringJoiner seasons = new StringJoiner(",", "[", "]");
        for (int n = 1; n <= t.seasons().size(); n++)
            seasons.add("{\"season_number\":" + n + ",\"name\":" + s("Season " + n) + ",\"episode_count\":" + t.seasons().get(n - 1).size() + "}");
        return "{\"id\":" + t.id() + ",\"name\":" + s(t.title()) + ",\"number_of_seasons\":" + t.seasons().size() + ",\"seasons\":" + seasons + "}";
    }

    static String season(Title t, int n) {
        StringJoiner episodes = new StringJoiner(",", "[", "]");
        List<String> names = t.seasons().get(n - 1);
        for (int e = 1; e <= names.size(); e++)
            episodes.add("{\"episode_number\":" + e + ",\"season_number\":" + n + ",\"name\":" + s(names.get(e - 1)) + "}");
        return "{\"season_number\":" + n + ",\"episodes\":" + episodes + "}";
    }

    static String s(String v) {
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

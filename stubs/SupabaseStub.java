// Stand-in for the Supabase REST endpoint (PostgREST) of the app's catalog table, for tests and
// local runs. GET /rest/v1/<table> with a matching apikey header returns the rows of titles.tsv in
// the columns SupabaseCatalogRepository reads; a wrong key gets 401.
// Run: java stubs/SupabaseStub.java <port> [anonKey, default $SUPABASE_STUB_KEY or stub-anon-key] [table, default catalog] [titles.tsv]
// Poster URLs start with $SUPABASE_STUB_IMAGE_BASE, by default TMDB's image host.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * The catalogue is read once from the TSV at start, sorted by its sixth column from high to low,
 * and the first six rows are flagged trending and the first row featured. Unlike PostgREST, the
 * handler ignores the query string and the HTTP method. Select, order, limit and filter parameters
 * change nothing, and any request to the table path with the right key gets all rows and columns.
 */
public class SupabaseStub {
    static final Map<String, String> GENRES = Map.ofEntries(Map.entry("28", "Action"), Map.entry("35", "Comedy"),
        Map.entry("18", "Drama"), Map.entry("80", "Crime"), Map.entry("16", "Animation"), Map.entry("27", "Horror"),
        Map.entry("10749", "Romance"), Map.entry("99", "Documentary"), Map.entry("53", "Thriller"),
        Map.entry("878", "Science Fiction"), Map.entry("10759", "Action & Adventure"), Map.entry("10765", "Sci-Fi & Fantasy"),
        Map.entry("10751", "Family"));

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String key = args.length > 1 ? args[1] : System.getenv().getOrDefault("SUPABASE_STUB_KEY", "stub-anon-key");
        String table = args.length > 2 ? args[2] : "catalog";
        String imageBase = System.getenv().getOrDefault("SUPABASE_STUB_IMAGE_BASE", "https://image.tmdb.org/t/p");
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args.length > 3 ? args[3] : "stubs/titles.tsv")))
            if (!line.startsWith("#") && !line.isBlank()) rows.add(line.split("\t"));
        rows.sort(Comparator.comparingDouble((String[] f) -> Double.parseDouble(f[5])).reversed());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            int code = 200;
            String body;
            if (!key.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                code = 401;
                body = "{\"message\":\"Invalid API key\"}";
            } else if (!ex.getRequestURI().getPath().equals("/rest/v1/" + table)) {
                code = 404;
                body = "{\"message\":\"relation does not exist\"}";
            } else {
                StringJoiner out = new StringJoiner(",", "[", "]");
                for (int i = 0; i < rows.size(); i++) {
                    String[] f = rows.get(i);
                    StringJoiner genre = new StringJoiner(", ");
                    for (String id : f[6].split(",")) genre.add(GENRES.getOrDefault(id, "Other"));
                    out.add("{\"id\":" + s(f[1] + "-" + f[0]) + ",\"tmdb_id\":" + f[0] + ",\"title\":" + s(f[2])
                        + ",\"media_type\":" + s(f[1]) + ",\"poster_url\":" + s(imageBase + "/w500" + f[7])
                        + ",\"backdrop_url\":null,\"rating\":" + f[4] + ",\"release_year\":" + f[3].substring(0, 4)
                        + ",\"genre\":" + s(genre.toString()) + ",\"description\":" + s(f[9])
                        + ",\"is_trending\":" + (i < 6) + ",\"is_featured\":" + (i == 0) + "}");
                }
                body = out.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.out.println("Supabase stub on http://127.0.0.1:" + port + " serving table " + table + " with " + rows.size() + " rows");
    }

    static String s(String v) {
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

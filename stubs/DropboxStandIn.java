/*
 * Stand-in for the Dropbox API servers, not Dropbox's code: a small HTTP server on 127.0.0.1 that
 * serves a local folder as the account's Dropbox, over the routes that the Dropbox SDK 3.0.11
 * calls for DropboxFileSystem, written from what the SDK sends and what its readers require.
 * The sign-in page is not rebuilt: /oauth2/authorize approves at once. StandInHttps sends the
 * SDK's https requests here.
 *
 * Start: java DropboxStandIn [port 8080] [folder ./dropbox] [display name] [quota in bytes]
 */
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DropboxStandIn implements HttpHandler {

    /** Entries a list_folder page holds, so that a folder of more takes the continue route. */
    static final int PAGE = 3;

    private final File root;
    private final String name;
    private final long quota;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    /** code -> {client_id, redirect_uri} */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    /** display path -> link */
    private final Map<String, String> links = new HashMap<>();

    /** A route error: 409 with the summary and the tagged error the SDK reads. */
    private static class RouteError extends Exception {
        final String json;

        RouteError(String summary, String json) {
            super(summary);
            this.json = json;
        }

        /** "to/conflict/file" gives {".tag":"to","to":{".tag":"conflict","conflict":{".tag":"file"}}}. */
        RouteError(String summary) {
            this(summary, tagged(summary.split("/"), 0));
        }

        private static String tagged(String[] tags, int i) {
            String json = "{\".tag\":\"" + tags[i] + "\"";
            if (i + 1 < tags.length) {
                json += ",\"" + tags[i] + "\":" + tagged(tags, i + 1);
            }
            return json + "}";
        }
    }

    private DropboxStandIn(File root, String name, long quota, int port) {
        this.root = root;
        this.name = name;
        this.quota = quota;
        this.base = "http://127.0.0.1:" + port;
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 takes a free one); stop it with stop(0). */
    public static HttpServer start(int port, File folder, String name, long quota) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new DropboxStandIn(folder, name, quota, server.getAddress().getPort()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "dropbox");
        String name = args.length > 2 ? args[2] : "Stand-in User";
        long quota = args.length > 3 ? Long.parseLong(args[3]) : 2L << 30;
        folder.mkdirs();
        start(port, folder, name, quota);
        System.out.println("Dropbox stand-in on http://127.0.0.1:" + port + " serving " + folder.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, byte[] body) throws Exception {
        String route = ex.getRequestURI().getPath();
        if (route.equals("/oauth2/authorize")) {
            authorize(ex);
            return;
        } else if (route.equals("/oauth2/token")) {
            token(ex, new String(body, StandardCharsets.UTF_8));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, "application/json",
                    "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        Map<String, String> arg = parse(header != null ? header.getBytes(StandardCharsets.UTF_8) : body);
        try {
            switch (route) {
                case "/2/users/get_current_account": send(ex, account()); break;
                case "/2/users/get_space_usage": send(ex, spaceUsage()); break;
                // recursive and the other list_folder options are ignored, so only direct children
                // are listed, unlike Dropbox, which walks the whole subtree when recursive is
                // true.
                case "/2/files/list_folder": send(ex, listFolder(arg.get("path"), 0)); break;
                case "/2/files/list_folder/continue": send(ex, listFolderContinue(arg.get("cursor"))); break;
                case "/2/files/get_metadata": send(ex, metadata(existing(arg.get("path"), "path/not_found"))); break;
                case "/2/files/create_folder": send(ex, createFolder(arg.get("path"))); break;
                case "/2/files/delete": send(ex, delete(arg.get("path"))); break;
                case "/2/files/copy": send(ex, relocate(arg, false)); break;
                case "/2/files/move": send(ex, relocate(arg, true)); break;
                case "/2/files/upload": send(ex, upload(arg, body)); break;
                case "/2/files/download": download(ex, arg.get("path")); break;
                case "/2/sharing/create_shared_link_with_settings": send(ex, createLink(arg.get("path"))); break;
                case "/2/sharing/list_shared_links": send(ex, listLinks(arg.get("path"), "true".equals(arg.get("direct_only")))); break;
                default: send(ex, 404, "text/plain", "Unknown route " + route);
            }
        } catch (RouteError e) {
            send(ex, 409, "application/json",
                    "{\"error_summary\":" + q(e.getMessage() + "/") + ",\"error\":" + e.json + "}");
        }
    }

    // ---- sign-in

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || query.get("client_id") == null || redirect == null) {
            send(ex, 400, "text/plain", "response_type=code, client_id and redirect_uri are needed");
            return;
        }
        String code = fresh();
        codes.put(code, new String[] {query.get("client_id"), redirect});
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code);
        if (query.get("state") != null) {
            location += "&state=" + enc(query.get("state"));
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, String body) throws IOException {
        Map<String, String> form = form(body);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = null;
        if (auth != null && auth.startsWith("Basic ")) {
            key = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
        }
        String[] issued = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type")) || issued == null
                || !issued[0].equals(key) || !issued[1].equals(form.get("redirect_uri"))) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = fresh();
        tokens.add(token);
        send(ex, "{\"access_token\":" + q(token) + ",\"token_type\":\"bearer\",\"uid\":"
                + q(String.valueOf(name.hashCode() & 0x7fffffff)) + ",\"account_id\":" + q(accountId()) + "}");
    }

    // ---- users

    private String accountId() {
        return String.format("dbid:%35s", Integer.toHexString(name.hashCode())).replace(' ', 'A');
    }

    private String account() {
        return "{\"account_id\":" + q(accountId()) + ",\"name\":{\"given_name\":" + q(name) + ",\"surname\":\"\""
                + ",\"familiar_name\":" + q(name) + ",\"display_name\":" + q(name)
                + ",\"abbreviated_name\":" + q(name.isEmpty() ? "" : name.substring(0, 1)) + "}"
                + ",\"email\":" + q(name.toLowerCase().replaceAll("[^a-z0-9]+", ".") + "@localhost")
                + ",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\",\"referral_link\":" + q(base + "/referrals")
                + ",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"}"
                + ",\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
    }

    private String spaceUsage() throws IOException {
        long used;
        try (Stream<Path> s = Files.walk(root.toPath())) {
            used = s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        return "{\"used\":" + used + ",\"allocation\":{\".tag\":\"individual\",\"allocated\":" + quota + "}}";
    }

    // ---- files

    private File file(String path) {
        // Paths resolve on the local disk, so matching is as case-sensitive as that disk, unlike
        // Dropbox, where paths are case-insensitive.
        return (path == null || path.isEmpty() || path.equals("/")) ? root : new File(root, path);
    }

    private File existing(String path, String notFound) throws RouteError {
        File f = file(path);
        if (!f.exists()) {
            throw new RouteError(notFound);
        }
        return f;
    }

    private String display(File f) {
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static String rev(File f) {
        // rev is the file's modification time in hex, so it changes on any touch and is equal for
        // two writes in the same millisecond; Dropbox gives each saved revision its own rev.
        return String.format("%015x", f.lastModified());
    }

    private String metadata(File f) {
        String path = display(f);
        // The id here is derived from the path and changes on a move or rename, unlike a Dropbox
        // file id, which stays with the file.
        StringBuilder json = new StringBuilder("{\".tag\":\"").append(f.isDirectory() ? "folder" : "file").append("\"")
                .append(",\"name\":").append(q(f.getName()))
                .append(",\"id\":").append(q("id:" + Integer.toHexString(path.toLowerCase().hashCode())))
                .append(",\"path_lower\":").append(q(path.toLowerCase()))
                .append(",\"path_display\":").append(q(path));
        if (!f.isDirectory()) {
            // Both times come from the local file's mtime; Dropbox reports the client_modified
            // sent with an upload.
            String time = q(Instant.ofEpochSecond(f.lastModified() / 1000).toString());
            json.append(",\"client_modified\":").append(time).append(",\"server_modified\":").append(time)
                    .append(",\"rev\":").append(q(rev(f))).append(",\"size\":").append(f.length());
        }
        return json.append("}").toString();
    }

    private String listFolder(String path, int offset) throws RouteError {
        File dir = existing(path, "path/not_found");
        if (!dir.isDirectory()) {
            throw new RouteError("path/not_folder");
        }
        File[] children = dir.listFiles();
        Arrays.sort(children, Comparator.comparing(File::getName));
        List<String> entries = new ArrayList<>();
        for (int i = offset; i < Math.min(offset + PAGE, children.length); i++) {
            entries.add(metadata(children[i]));
        }
        return "{\"entries\":[" + String.join(",", entries) + "],\"cursor\":" + q((offset + PAGE) + ":" + path)
                + ",\"has_more\":" + (offset + PAGE < children.length) + "}";
    }

    private String listFolderContinue(String cursor) throws RouteError {
        int colon = cursor == null ? -1 : cursor.indexOf(':');
        try {
            // The cursor is a readable offset:path and never expires, and each page re-reads the
            // folder; Dropbox cursors are opaque.
            return listFolder(cursor.substring(colon + 1), Integer.parseInt(cursor.substring(0, colon)));
        } catch (RuntimeException e) {
            throw new RouteError("reset");
        }
    }

    private String conflict(File f) {
        return f.isDirectory() ? "folder" : "file";
    }

    private String createFolder(String path) throws RouteError {
        File f = file(path);
        if (f.exists()) {
            throw new RouteError("path/conflict/" + conflict(f));
        }
        f.mkdirs();
        return metadata(f);
    }

    private static void deleteAll(File f) throws IOException {
        try (Stream<Path> s = Files.walk(f.toPath())) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    private String delete(String path) throws RouteError, IOException {
        File f = existing(path, "path_lookup/not_found");
        String json = metadata(f);
        deleteAll(f);
        return json;
    }

    private String relocate(Map<String, String> arg, boolean move) throws RouteError, IOException {
        File from = existing(arg.get("from_path"), "from_lookup/not_found");
        File to = file(arg.get("to_path"));
        if (to.exists()) {
            // There is no check that a folder is moved into itself, unlike Dropbox, which answers
            // cant_move_folder_into_itself.
            throw new RouteError("to/conflict/" + conflict(to));
        }
        to.getParentFile().mkdirs();
        if (move) {
            Files.move(from.toPath(), to.toPath());
        } else {
            try (Stream<Path> s = Files.walk(from.toPath())) {
                for (Path p : s.collect(Collectors.toList())) {
                    Files.copy(p, to.toPath().resolve(from.toPath().relativize(p)));
                }
            }
        }
        return metadata(to);
    }

    private String upload(Map<String, String> arg, byte[] body) throws RouteError, IOException {
        File f = file(arg.get("path"));
        String mode = arg.getOrDefault("mode", "add");
        // autorename in the argument is ignored, so a conflict always fails, whereas Dropbox with
        // autorename true saves under a new name.
        boolean replace = mode.equals("overwrite")
                || (mode.equals("update") && f.isFile() && rev(f).equals(arg.get("mode.update")));
        if (f.isDirectory() || (f.exists() && !replace)) {
            String reason = "conflict/" + conflict(f);
            throw new RouteError("path/" + reason, "{\".tag\":\"path\",\"reason\":"
                    + RouteError.tagged(reason.split("/"), 0) + ",\"upload_session_id\":\"\"}");
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        return metadata(f);
    }

    private void download(HttpExchange ex, String path) throws RouteError, IOException {
        File f = existing(path, "path/not_found");
        if (f.isDirectory()) {
            throw new RouteError("path/not_file");
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // Range headers are ignored and the whole file is always sent, while Dropbox serves a
        // requested byte range.
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    // ---- sharing

    private String link(File f, String url) {
        return "{\"url\":" + q(url) + ",\"link_permissions\":{\"can_revoke\":true}," + metadata(f).substring(1);
    }

    private String createLink(String path) throws RouteError {
        File f = existing(path, "path/not_found");
        if (links.containsKey(display(f))) {
            throw new RouteError("shared_link_already_exists");
        }
        String url = base + "/s/" + fresh() + "/" + enc(f.getName());
        links.put(display(f), url);
        return link(f, url);
    }

    private String listLinks(String path, boolean directOnly) throws RouteError {
        String target = path == null ? null : display(existing(path, "path/not_found")).toLowerCase();
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, String> e : links.entrySet()) {
            File f = file(e.getKey());
            String shared = e.getKey().toLowerCase();
            if (f.exists() && (target == null || target.equals(shared)
                    || (!directOnly && target.startsWith(shared.equals("/") ? "/" : shared + "/")))) {
                found.add(link(f, e.getValue()));
            }
        }
        return "{\"links\":[" + String.join(",", found) + "],\"has_more\":false}";
    }

    // ---- plumbing

    private String fresh() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /**
     * The fields of a JSON object argument; a nested union such as the upload's mode gives its tag
     * under the field's name and its other text fields under name.field.
     */
    private static Map<String, String> parse(byte[] json) throws IOException {
        Map<String, String> m = new HashMap<>();
        JsonParser p = new JsonFactory().createParser(json);
        if (p.nextToken() != JsonToken.START_OBJECT) {
            return m;
        }
        while (p.nextToken() == JsonToken.FIELD_NAME) {
            String key = p.getCurrentName();
            if (p.nextToken() == JsonToken.START_OBJECT) {
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String field = p.getCurrentName();
                    p.nextToken();
                    if (p.getCurrentToken().isScalarValue()) {
                        m.put(field.equals(".tag") ? key : key + "." + field, p.getText());
                    } else {
                        p.skipChildren();
                    }
                }
            } else if (p.getCurrentToken().isScalarValue()) {
                m.put(key, p.getText());
            } else {
                p.skipChildren();
            }
        }
        return m;
    }

    /** A JSON string; all but printable ASCII is escaped, so it also fits an HTTP header. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json", json);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

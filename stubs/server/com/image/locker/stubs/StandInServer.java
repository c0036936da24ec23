/*
 * Stand-in for the remote services the app talks to over HTTPS, for tests on this machine:
 *  - the PIN mailer (www.pinmailer.example and www.pin-mailer.example, /webserver/pl_pinmailer.php):
 *    "mails" the PIN by writing a file into <dir>/outbox/;
 *  - PlayFab title data (TITLE_ID.playfabapi.com, /Server/GetTitleData): serves <dir>/titledata.json;
 *  - the Dropbox API v2 (api.dropboxapi.com and content.dropboxapi.com) as far as the app uses it
 *    through dropbox-core-sdk 7.0.0: OAuth token exchange and refresh, account, list, upload,
 *    download, delete and token revoke on a flat app folder kept in <dir>/dropbox/.
 * One JDK HttpsServer on 127.0.0.1:443, dispatching by Host header and path.
 * Usage: java -Djdk.tls.server.disableExtensions=server_name com.image.locker.stubs.StandInServer <dir>
 * (the PlayFab host name has an underscore; a client's SNI for it would abort the handshake).
 * <dir> holds server.p12 (PKCS12, password changeit) and the state; <dir>/standin.properties (read
 * on each request) may set dropbox.name and dropbox.email.
 */
package com.image.locker.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final String ACCOUNT_ID = "dbid:AAStandInAccount0000000000000000000"; // exactly 40 chars
    static final String UID = "12345678";
    static final String SCOPE = "account_info.read files.content.read files.content.write files.metadata.read files.metadata.write";

    static File dir;
    static File box;
    static final Set<String> accessTokens = new HashSet<>();
    static final Set<String> refreshTokens = new HashSet<>();
    static final AtomicInteger mailCount = new AtomicInteger();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "target/standin").getAbsoluteFile();
        box = new File(dir, "dropbox");
        box.mkdirs();
        loadTokens();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server listening on https://127.0.0.1:443, state in " + dir);
    }

    /** One answer: status, content type, body and extra headers. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(int code, String s) {
        return new Reply(code, "application/json", s.getBytes(StandardCharsets.UTF_8));
    }

    static void handle(HttpExchange ex) throws IOException {
        String rawHost = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String host = rawHost.toLowerCase(Locale.ROOT);
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The HTTP method is never checked, while the real PlayFab and Dropbox endpoints take
            // only POST.
            if (host.equals("www.pinmailer.example") || host.equals("www.pin-mailer.example")) {
                r = pinMailer(ex, path);
            } else if (host.endsWith(".playfabapi.com")) {
                r = playFab(path);
            } else if (host.equals("api.dropboxapi.com") || host.equals("content.dropboxapi.com")) {
                r = dropbox(ex, host.startsWith("api.") ? "api" : "content", path, body);
            } else {
                r = text(404, "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "stand-in server error: " + e);
        }
        System.out.println(ex.getRequestMethod() + " https://" + rawHost + ex.getRequestURI() + " -> " + r.code);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        r.headers.forEach(h::set);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    static Properties settings() throws IOException {
        Properties p = new Properties();
        File f = new File(dir, "standin.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    // ---- PIN mailer ----

    static Reply pinMailer(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/webserver/pl_pinmailer.php")) {
            return text(404, "Not Found");
        }
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String email = q.getOrDefault("email", "").trim();
        String key = q.getOrDefault("key", "").trim();
        if (email.isEmpty()) {
            return text(200, "ERROR: missing email");
        }
        File outbox = new File(dir, "outbox");
        outbox.mkdirs();
        String name = String.format("mail-%d-%03d.txt", System.currentTimeMillis(), mailCount.incrementAndGet());
        Files.write(new File(outbox, name).toPath(),
                ("To: " + email + "\nPIN: " + key + "\n").getBytes(StandardCharsets.UTF_8));
        return text(200, "SUCCESS");
    }

    // ---- PlayFab ----

    static Reply playFab(String path) throws IOException {
        if (!path.equals("/Server/GetTitleData")) {
            return text(404, "Not Found");
        }
        File f = new File(dir, "titledata.json");
        String data = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : "";
        if (data.isEmpty()) {
            data = "{}";
        }
        // The Keys list in the body and the secret key header are not read, so all title data
        // always comes back; PlayFab returns only the requested keys and rejects a call without a
        // valid secret key.
        return json(200, "{\"code\":200,\"status\":\"OK\",\"data\":{\"Data\":" + data + "}}");
    }

    // ---- Dropbox ----

    static Reply dropbox(HttpExchange ex, String kind, String path, byte[] body) throws IOException {
        String endpoint = kind + " " + path;
        if (endpoint.equals("api /oauth2/token")) {
            return oauthToken(form(new String(body, StandardCharsets.UTF_8)));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!isIssued(accessTokens, token)) {
            return json(401, "{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        }
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        String argText = kind.equals("content") ? argHeader : new String(body, StandardCharsets.UTF_8);
        Object arg = argText == null || argText.trim().isEmpty() ? null : parseJson(argText);
        String argPath = arg instanceof Map ? String.valueOf(((Map<?, ?>) arg).get("path")) : null;

        switch (endpoint) {
            case "api /2/users/get_current_account":
                // Every issued token gets the same account, built from standin.properties, while
                // Dropbox answers with the token's own account.
                return json(200, account(settings()));
            // The requested path, the recursive flag and paging are ignored, so the whole flat
            // folder comes back at once with has_more false; Dropbox lists only the given folder
            // and may split the result across pages.
            case "api /2/files/list_folder": {
                StringBuilder sb = new StringBuilder("{\"entries\":[");
                List<File> files = listFiles();
                for (int i = 0; i < files.size(); i++) {
                    sb.append(i > 0 ? "," : "").append(metadata(files.get(i), true));
                }
                return json(200, sb.append("],\"cursor\":\"standin-cursor-").append(files.size())
                        .append("\",\"has_more\":false}").toString());
            }
            // The write mode in the argument is ignored, so a file with the same name in any case
            // is always replaced and keeps its stored name; Dropbox's default add mode reports a
            // conflict instead.
            case "content /2/files/upload": {
                File target = find(argPath);
                if (target == null) {
                    target = new File(box, argPath.substring(1));
                }
                File tmp = new File(dir, "upload-" + Thread.currentThread().getId() + ".tmp");
                Files.write(tmp.toPath(), body);
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return json(200, metadata(target, false));
            }
            case "content /2/files/download": {
                File f = find(argPath);
                if (f == null) {
                    return notFound("path", "path");
                }
                Reply r = new Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                r.headers.put("Dropbox-API-Result", metadata(f, false));
                return r;
            }
            // Only files can be deleted here, because find never returns a folder; Dropbox deletes
            // folders too.
            case "api /2/files/delete": {
                File f = find(argPath);
                if (f == null) {
                    return notFound("path_lookup", "path_lookup");
                }
                String meta = metadata(f, true);
                Files.delete(f.toPath());
                return json(200, meta);
            }
            case "api /2/auth/token/revoke":
                synchronized (StandInServer.class) {
                    accessTokens.remove(token);
                    appendToken("revoke", token);
                }
                return json(200, "null");
            default:
                return text(404, "Not Found");
        }
    }

    static Reply notFound(String tag, String field) {
        return json(409, "{\"error_summary\":\"" + tag + "/not_found/..\",\"error\":{\".tag\":\"" + tag + "\",\""
                + field + "\":{\".tag\":\"not_found\"}}}");
    }

    /** grant_type authorization_code (the login) issues a refresh token too; refresh_token needs an issued one. */
    static Reply oauthToken(Map<String, String> f) throws IOException {
        String refresh = null;
        // Any grant type other than refresh_token counts as a code exchange and succeeds without
        // checking the code, the client or the verifier, while Dropbox rejects a code it did not
        // issue.
        if (!"refresh_token".equals(f.get("grant_type"))) {
            refresh = "rt.standin-" + newId();
        } else if (!isIssued(refreshTokens, f.getOrDefault("refresh_token", ""))) {
            return json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token is invalid or revoked\"}");
        }
        String access = "sl.standin-" + newId();
        synchronized (StandInServer.class) {
            accessTokens.add(access);
            appendToken("access", access);
            if (refresh != null) {
                refreshTokens.add(refresh);
                appendToken("refresh", refresh);
            }
        }
        // Tokens never lapse here despite expires_in, while Dropbox rejects an access token once
        // that time has passed.
        return json(200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":14400,"
                + (refresh != null ? "\"refresh_token\":\"" + refresh + "\"," : "")
                + "\"scope\":\"" + SCOPE + "\",\"uid\":\"" + UID + "\",\"account_id\":\"" + ACCOUNT_ID + "\"}");
    }

    static String account(Properties settings) {
        String name = settings.getProperty("dropbox.name", "Test User").trim();
        String email = settings.getProperty("dropbox.email", "user@mail.example");
        int space = name.indexOf(' ');
        String given = space < 0 ? name : name.substring(0, space);
        String surname = space < 0 ? "" : name.substring(space + 1).trim();
        String initials = (given.isEmpty() ? "" : given.substring(0, 1)) + (surname.isEmpty() ? "" : surname.substring(0, 1));
        return "{\"account_id\":\"" + ACCOUNT_ID + "\",\"name\":{\"given_name\":" + q(given) + ",\"surname\":" + q(surname)
                + ",\"familiar_name\":" + q(given) + ",\"display_name\":" + q(name) + ",\"abbreviated_name\":" + q(initials)
                + "},\"email\":" + q(email) + ",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\","
                + "\"referral_link\":\"https://www.dropbox.com/referrals/standin\",\"is_paired\":false,"
                + "\"account_type\":{\".tag\":\"basic\"},\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"3235641\","
                + "\"home_namespace_id\":\"3235641\"},\"country\":\"US\"}";
    }

    /** FileMetadata JSON (ASCII only, so it also fits the Dropbox-API-Result header). */
    static String metadata(File f, boolean tagged) {
        String name = f.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        String time = Instant.ofEpochSecond(f.lastModified() / 1000).toString();
        // No content_hash is sent, while Dropbox includes it in file metadata.
        return "{" + (tagged ? "\".tag\":\"file\"," : "") + "\"name\":" + q(name) + ",\"id\":" + q("id:" + lower)
                + ",\"client_modified\":\"" + time + "\",\"server_modified\":\"" + time + "\",\"rev\":\""
                + String.format("%012x%x", f.lastModified(), f.length()) + "\",\"size\":" + f.length()
                + ",\"path_lower\":" + q("/" + lower) + ",\"path_display\":" + q("/" + name) + ",\"is_downloadable\":true}";
    }

    static List<File> listFiles() {
        List<File> out = new ArrayList<>();
        File[] files = box.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** The stored file for "/name" (case-insensitive), else null. */
    static File find(String path) {
        for (File f : listFiles()) {
            if (("/" + f.getName()).equalsIgnoreCase(path)) {
                return f;
            }
        }
        return null;
    }

    // ---- tokens: kept in memory and in <dir>/tokens.txt ("access|refresh|revoke <token>" lines) ----

    static String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static synchronized boolean isIssued(Set<String> set, String token) throws IOException {
        if (!set.contains(token)) {
            loadTokens(); // tests may add tokens to tokens.txt while the server runs
        }
        return !token.isEmpty() && set.contains(token);
    }

    static synchronized void loadTokens() throws IOException {
        File f = new File(dir, "tokens.txt");
        if (!f.isFile()) {
            return;
        }
        accessTokens.clear();
        refreshTokens.clear();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && parts[0].equals("access")) {
                accessTokens.add(parts[1]);
            } else if (parts.length == 2 && parts[0].equals("refresh")) {
                refreshTokens.add(parts[1]);
            } else if (parts.length == 2 && parts[0].equals("revoke")) {
                accessTokens.remove(parts[1]);
            }
        }
    }

    static void appendToken(String kind, String token) throws IOException {
        Files.write(new File(dir, "tokens.txt").toPath(), (kind + " " + token + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- small helpers: form/query decoding, JSON quoting and a minimal JSON reader ----

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /** A JSON string literal; everything outside printable ASCII is escaped. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Parses JSON into Map / List / String / Double / Boolean / null. */
    static Object parseJson(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skipSpace(s, pos);
        if (pos[0] != s.length()) {
            throw new IllegalArgumentException("trailing text in JSON: " + s);
        }
        return v;
    }

    static void skipSpace(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    static Object value(String s, int[] p) {
        skipSpace(s, p);
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            p[0]++;
            skipSpace(s, p);
            if (s.charAt(p[0]) == (object ? '}' : ']')) {
                p[0]++;
                return object ? map : list;
            }
            while (true) {
                if (object) {
                    Object key = value(s, p);
                    skipSpace(s, p);
                    if (!(key instanceof String) || s.charAt(p[0]++) != ':') {
                        throw new IllegalArgumentException("bad JSON object: " + s);
                    }
                    map.put((String) key, value(s, p));
                } else {
                    list.add(value(s, p));
                }
                skipSpace(s, p);
                char d = s.charAt(p[0]++);
                if (d == (object ? '}' : ']')) {
                    return object ? map : list;
                }
                if (d != ',') {
                    throw new IllegalArgumentException("bad JSON: " + s);
                }
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while (true) {
                char d = s.charAt(p[0]++);
                if (d == '"') {
                    return sb.toString();
                }
                if (d == '\\') {
                    char e = s.charAt(p[0]++);
                    if (e == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
                        p[0] += 4;
                    } else {
                        sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(e)));
                    }
                } else {
                    sb.append(d);
                }
            }
        }
        int start = p[0];
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) {
            p[0]++;
        }
        String word = s.substring(start, p[0]);
        switch (word) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "null":
                return null;
            default:
                return Double.valueOf(word);
        }
    }
}

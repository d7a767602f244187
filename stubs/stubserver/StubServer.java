// Stand-in for the app's own server (string SERVER_URL) and for the hosts its audio and Bible
// downloads come from, which can't be had here. It listens on loopback; the app reaches it through
// the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort), which OkHttp follows, so every
// host the app names lands here. It keeps accounts (email, md5 hex of the password, nickname, ads
// flag), sessions (cookie "session"), and each account's notes; it records what the app reports;
// and it serves the files under its folder files/ (a Range request gets the rest of the file).
// The app has no sign-up: accounts come from the command line or from a test (addAccount).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request goes through handle, which reads the form body, finds the account behind the
 * session cookie and picks a reply by path; an exception becomes a 500 carrying the exception's
 * text. Sign-in, Google sign-in, password reset, sign-out and the two report paths need no session
 * and reply with keys Code and Msg. Other paths under /user/, /profile/ and /note/ need a session
 * and reply with lowercase code and msg, except note save, sync and delete, which use Code.
 * Sign-in compares the stored md5 hex with the password field as sent, so it matches only when the
 * app sends the hash. Any other path is read from filesDir, and anything that is not a file there
 * gives 404. Accounts, sessions and reports are synchronized, but an account's notes map is not.
 */
public class StubServer {

    public static class Account {
        public String email;
        public String passwordMd5;
        public String nickname;
        /**
         * 1 turns the app's ads off.
         */
        public int ads;
        /**
         * The app's note id to the note as it was sent.
         */
        public final Map<Integer, JSONObject> notes = new LinkedHashMap<>();
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<>());
    final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    /**
     * Each request that reported something or asked for a password reset: its path and form.
     */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final File filesDir;

    public StubServer(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * java stubserver.StubServer PORT [EMAIL PASSWORD]...
     */
    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File("stubs/stubserver/files"));
        for (int i = 1; i + 1 < args.length; i += 2) {
            stub.addAccount(args[i], args[i + 1]);
        }
        System.out.println("stub server on 127.0.0.1:" + stub.getPort());
    }

    public Account addAccount(String email, String password) {
        Account account = new Account();
        account.email = email;
        account.passwordMd5 = md5(password);
        account.nickname = email.substring(0, email.indexOf('@'));
        accounts.put(email, account);
        return account;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Account account = accounts.get(sessions.get(sessionOf(exchange)));
        JSONObject answer = new JSONObject().put("Code", 200);
        switch (path) {
            case "/user/appsign": {
                Account user = accounts.get(form.get("email"));
                if (user == null || !user.passwordMd5.equals(form.get("password"))) {
                    answer.put("Code", 401).put("Msg", "wrong email or password");
                    break;
                }
                startSession(exchange, user);
                answer.put("email", user.email).put("nickname", user.nickname).put("ads", user.ads);
                if ("1".equals(form.get("download_notes"))) {
                    answer.put("notes", new JSONArray(new ArrayList<>(user.notes.values())));
                }
                break;
            }
            case "/user/third": {
                // a Google account signs up on its first sign-in
                Account user = accounts.get(form.get("email"));
                if (user == null) {
                    user = addAccount(form.get("email"), "");
                    user.passwordMd5 = form.get("password");
                }
                startSession(exchange, user);
                break;
            }
            case "/user/forgot_password":
                if (accounts.get(form.get("Name")) == null) {
                    answer.put("Code", 404).put("Msg", "no account for " + form.get("Name"));
                } else {
                    reports.add(path + " " + form);
                }
                break;
            case "/user/sign_out":
                sessions.remove(sessionOf(exchange));
                break;
            case "/report/exception":
            case "/report/search":
                reports.add(path + " " + form);
                break;
            default:
                if (path.startsWith("/user/") || path.startsWith("/profile/") || path.startsWith("/note/")) {
                    if (account == null) {
                        answer = new JSONObject().put("code", 401).put("msg", "please sign in");
                    } else {
                        answer = handleSignedIn(path, form, account);
                    }
                    break;
                }
                sendFile(exchange, new File(filesDir, path));
                return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject handleSignedIn(String path, Map<String, String> form, Account account) throws Exception {
        JSONObject answer = new JSONObject().put("code", 200);
        switch (path) {
            case "/user/profile":
                return answer.put("email", account.email).put("nickname", account.nickname);
            case "/profile/update_nickname":
                account.nickname = form.get("Nickname");
                return answer;
            case "/profile/update_password":
                if (!account.passwordMd5.equals(form.get("OldPassword")) || !form.get("Password").equals(form.get("Password2"))) {
                    return new JSONObject().put("code", 400).put("msg", "wrong password");
                }
                account.passwordMd5 = form.get("Password");
                return answer;
            case "/profile/delete_account":
                accounts.remove(account.email);
                sessions.values().removeIf(account.email::equals);
                return answer;
            case "/note/save": {
                JSONObject note = new JSONObject(form.get("note"));
                account.notes.put(note.getInt("id"), note);
                return new JSONObject().put("Code", 200);
            }
            case "/note/sync": {
                JSONArray notes = new JSONArray(form.get("notes"));
                JSONArray result = new JSONArray();
                for (int i = 0; i < notes.length(); i++) {
                    JSONObject note = notes.getJSONObject(i);
                    account.notes.put(note.getInt("id"), note);
                    result.put(new JSONObject().put("id", note.getInt("id")));
                }
                return new JSONObject().put("Code", 200).put("result", result);
            }
            case "/note/delete":
                account.notes.remove(Integer.parseInt(form.get("note_id")));
                return new JSONObject().put("Code", 200);
            default:
                return new JSONObject().put("code", 404).put("msg", "no such request");
        }
    }

    void startSession(HttpExchange exchange, Account user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.email);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
    }

    /**
     * The app sends back the whole Set-Cookie value, so the session is the first name=value pair.
     */
    static String sessionOf(HttpExchange exchange) {
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : cookie.split(";")) {
                if (pair.trim().startsWith("session=")) {
                    return pair.trim().substring("session=".length());
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        String type = file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        if (start > 0) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        send(exchange, start > 0 ? 206 : 200, type, java.util.Arrays.copyOfRange(bytes, start, bytes.length));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the file-hosting server (which can't be had here): a small in-memory HTTP server
 * on 127.0.0.1 that answers the calls the app makes (login, account info, folder listing, folder
 * and file create/rename/move/remove, upload, download and the revision listings) with the JSON
 * shapes and error codes the app expects. All state lives in memory and is lost on stop.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final int E_NONEXISTENT_USER = 1;
    static final int E_INVALID_CREDENTIALS = 3;
    static final int E_INVALID_ACCESS_TOKEN = 4;
    static final int E_INVALID_REQUEST = 5;
    static final int E_NEED_SESSION_AUTH = 8;
    static final int E_TICKET_NOT_LIVE = 22;
    static final int E_NOT_FOUND = 404;

    static final String ROOT = "0";

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
    private final Map<String, Ticket> links = new HashMap<String, Ticket>();
    private final Set<String> usedIds = new HashSet<String>();
    private int waitingTime = 0;

    static class Account {
        String id;
        String name;
        String passHash;
        String email;
        long revision;
        /** Folders and files by id; the root "0" is implicit. */
        final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    }

    /** A folder (content == null) or a file. */
    static class Entry {
        String id;
        String name;
        String parent;
        String admin;
        byte[] content;
        Date created = new Date();
        long revision;

        boolean isFolder() {
            return content == null;
        }
    }

    static class Session {
        String login;
        Account account;
    }

    /** A download ticket from Download/Info; also kept for the link handed out by Download/Start. */
    static class Ticket {
        Account account;
        String fileId;
        String cookie;
        long issued;
        int waiting;
    }

    /** What a handler answers; sent after the state lock is released. */
    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        final List<String> cookies = new ArrayList<String>();
    }

    /** A JSON error answer, thrown by the checks of the handlers. */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public StubServer(int port) {
        this.port = port;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public synchronized String addAccount(String name, String password, String email) {
        if (findAccount(name) != null) {
            throw new IllegalArgumentException("account exists: " + name);
        }
        Account account = new Account();
        account.id = newId();
        account.name = name;
        account.passHash = sha1(password.toLowerCase());
        account.email = email;
        accounts.put(account.id, account);
        return account.id;
    }

    public synchronized String addFolder(String userId, String parentFolderId, String title) {
        return addEntry(seedAccount(userId, parentFolderId), parentFolderId, title, null).id;
    }

    public synchronized String addFile(String userId, String folderId, String filename, byte[] content) {
        return addEntry(seedAccount(userId, folderId), folderId, filename, content).id;
    }

    public synchronized void setWaitingTime(int seconds) {
        waitingTime = seconds;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public static void main(String[] args) {
        int port = 8089;
        int wait = 0;
        List<String[]> users = new ArrayList<String[]>();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--wait".equals(args[i]) && i + 1 < args.length) {
                wait = Integer.parseInt(args[++i]);
            } else if (args[i].contains(":")) {
                users.add(args[i].split(":", 3));
            } else {
                System.err.println("usage: StubServer [--port N] [--wait N] name:password[:email] ...");
                System.exit(2);
            }
        }
        StubServer stub = new StubServer(port);
        stub.setWaitingTime(wait);
        for (String[] u : users) {
            stub.addAccount(u[0], u[1], u.length > 2 ? u[2] : null);
        }
        stub.start();
        System.out.println("StubServer running at " + stub.baseUrl());
    }

    // ---- request handling ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            synchronized (this) {
                reply = route(exchange, body);
            }
            for (String cookie : reply.cookies) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, List<String>> params = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> cookies = new HashMap<String, String>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        if ("GET".equals(method) && path.startsWith("/dl/")) {
            return download(path.substring("/dl/".length()), cookies);
        }
        if ("POST".equals(method) && "/upload".equals(path)) {
            return upload(params, contentType, body);
        }
        if (!"POST".equals(method) || !path.startsWith("/api/")) {
            return text(404, "not found");
        }
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1)).forEach(
                    (k, v) -> params.computeIfAbsent(k, x -> new ArrayList<String>()).addAll(v));
        }
        try {
            switch (path.substring("/api/".length())) {
                case "User/Login": return login(params);
                case "User": return json(userInfo(params));
                case "file/list": return json(fileList(params));
                case "Folder/Create": return json(folderCreate(params));
                case "Folder/Rename": return json(rename(params, true));
                case "File/Rename": return json(rename(params, false));
                case "Folder/Remove": return json(remove(params, cookies, true));
                case "File/Remove": return json(remove(params, cookies, false));
                case "Folder/Move": return json(move(params, cookies, true));
                case "File/Move": return json(move(params, cookies, false));
                case "upload/server": return json(uploadServer(params));
                case "Download/Info": return json(downloadInfo(params));
                case "Download/Start": return json(downloadStart(params, cookies));
                case "Revision/Base/Full": return json(revisionListing(tokenAccount(params), -1));
                case "Revision/Base/Version": return json(revisionVersion(params));
                default: return text(404, "not found");
            }
        } catch (ApiError e) {
            return json(obj("err", error(e.code, e.getMessage())));
        }
    }

    private Reply login(Map<String, List<String>> params) throws ApiError {
        String name = required(params, "name");
        String pass = required(params, "pass");
        Account account = findAccount(name);
        if (account == null) {
            throw new ApiError(E_NONEXISTENT_USER, "unknown user");
        }
        if (!account.passHash.equals(pass)) {
            throw new ApiError(E_INVALID_CREDENTIALS, "invalid credentials");
        }
        String token = randomString(32);
        tokens.put(token, account);
        Session session = new Session();
        session.login = randomString(32);
        session.account = account;
        String sessionId = randomString(26);
        sessions.put(sessionId, session);

        Reply reply = json(obj("id", account.id, "access_token", token));
        reply.cookies.add("PHPSESSID=" + sessionId + "; path=/");
        reply.cookies.add("login=" + session.login + "; path=/");
        return reply;
    }

    private JsonObject userInfo(Map<String, List<String>> params) throws ApiError {
        Account account = tokenAccount(params);
        return obj("id", account.id, "name", account.name, "email", account.email);
    }

    private JsonObject fileList(Map<String, List<String>> params) throws ApiError {
        Account account = tokenAccount(params);
        String folderId = required(params, "folder");
        if (!folderExists(account, folderId)) {
            throw new ApiError(E_NOT_FOUND, "folder not found");
        }
        JsonArray folders = new JsonArray();
        JsonArray files = new JsonArray();
        for (Entry e : account.entries.values()) {
            if (e.parent.equals(folderId)) {
                (e.isFolder() ? folders : files).add(entryJson(e));
            }
        }
        return obj("folder", folders, "files", files);
    }

    private JsonObject folderCreate(Map<String, List<String>> params) throws ApiError {
        Account account = tokenAccount(params);
        String parent = required(params, "id");
        String name = required(params, "name");
        if (!folderExists(account, parent)) {
            throw new ApiError(E_NOT_FOUND, "folder not found");
        }
        return obj("id", addEntry(account, parent, name, null).id);
    }

    private JsonObject rename(Map<String, List<String>> params, boolean folder) throws ApiError {
        Account account = tokenAccount(params);
        Entry entry = entry(account, required(params, "auth"), folder);
        String name = required(params, "name");
        if (entry == null) {
            throw new ApiError(E_NOT_FOUND, "not found");
        }
        entry.name = name;
        entry.revision = ++account.revision;
        return obj("name", entry.name);
    }

    private JsonObject remove(Map<String, List<String>> params, Map<String, String> cookies, boolean folder)
            throws ApiError {
        Account account = sessionAccount(cookies);
        JsonArray results = new JsonArray();
        for (String id : requiredList(params, folder ? "folder[]" : "auth[]")) {
            Entry entry = entry(account, id, folder);
            if (entry != null) {
                delete(account, entry);
            }
            results.add(obj("err", entry != null ? null : error(E_NOT_FOUND, "not found")));
        }
        return obj(folder ? "folder" : "files", results);
    }

    private JsonObject move(Map<String, List<String>> params, Map<String, String> cookies, boolean folder)
            throws ApiError {
        Account account = sessionAccount(cookies);
        List<String> ids = requiredList(params, folder ? "folder[]" : "auth[]");
        String target = first(params, "to");
        JsonObject answer = new JsonObject();
        for (String id : ids) {
            Entry entry = entry(account, id, folder);
            boolean ok = entry != null && target != null && folderExists(account, target);
            // a folder must not go into itself or one of its descendants
            for (String f = target; ok && folder && !ROOT.equals(f); f = account.entries.get(f).parent) {
                ok = !f.equals(id);
            }
            if (ok) {
                entry.parent = target;
                entry.revision = ++account.revision;
            }
            answer.add("_" + id, obj("status", ok ? "ok" : "error"));
        }
        return answer;
    }

    private JsonObject uploadServer(Map<String, List<String>> params) throws ApiError {
        tokenAccount(params);
        return obj("host", baseUrl());
    }

    private Reply upload(Map<String, List<String>> params, String contentType, byte[] body) {
        Account account = tokens.get(first(params, "access_token"));
        if (account == null) {
            return text(403, "invalid access token");
        }
        String folderId = first(params, "folder");
        if (folderId == null || !folderExists(account, folderId)) {
            return text(404, "folder not found");
        }
        String type = contentType == null ? "" : contentType;
        Matcher boundary = BOUNDARY.matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            return text(400, "no Filedata part");
        }
        // parts are separated by CRLF "--" boundary; a leading CRLF makes the first one alike
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 1 < data.length && data[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length;
            int contentStart = indexOf(data, headerEnd, start) + headerEnd.length;
            int next = contentStart < headerEnd.length ? -1 : indexOf(data, delimiter, contentStart);
            if (next < 0) {
                break;
            }
            for (String line : new String(data, start, contentStart - start, StandardCharsets.UTF_8).split("\r\n")) {
                Matcher name = PART_NAME.matcher(line);
                Matcher filename = PART_FILENAME.matcher(line);
                if (line.toLowerCase().startsWith("content-disposition:")
                        && name.find() && "Filedata".equals(name.group(1)) && filename.find()) {
                    byte[] content = new byte[next - contentStart];
                    System.arraycopy(data, contentStart, content, 0, content.length);
                    return text(200, addEntry(account, folderId, filename.group(1), content).id + "," + content.length);
                }
            }
            pos = next;
        }
        return text(400, "no Filedata part");
    }

    private JsonObject downloadInfo(Map<String, List<String>> params) throws ApiError {
        Account account = tokenAccount(params);
        Entry file = entry(account, required(params, "auth"), false);
        if (file == null) {
            throw new ApiError(E_NOT_FOUND, "file not found");
        }
        Ticket ticket = new Ticket();
        ticket.account = account;
        ticket.fileId = file.id;
        ticket.cookie = randomString(32);
        ticket.issued = System.currentTimeMillis();
        ticket.waiting = waitingTime;
        String key = randomString(32);
        tickets.put(key, ticket);

        JsonArray cookie = new JsonArray();
        cookie.add(obj("name", "dlticket", "value", ticket.cookie));
        return obj("access", ticket.waiting, "key", key, "cookie", cookie,
                "info", obj("name", file.name, "size", file.content.length));
    }

    private JsonObject downloadStart(Map<String, List<String>> params, Map<String, String> cookies)
            throws ApiError {
        Account account = tokenAccount(params);
        Ticket ticket = tickets.get(required(params, "key"));
        if (ticket == null || ticket.account != account) {
            throw new ApiError(E_INVALID_REQUEST, "unknown download key");
        }
        if (!ticket.cookie.equals(cookies.get("dlticket"))) {
            throw new ApiError(E_NEED_SESSION_AUTH, "missing download ticket cookie");
        }
        if (System.currentTimeMillis() - ticket.issued < ticket.waiting * 1000L) {
            throw new ApiError(E_TICKET_NOT_LIVE, "ticket not live yet");
        }
        if (entry(account, ticket.fileId, false) == null) {
            throw new ApiError(E_NOT_FOUND, "file not found");
        }
        String linkId = randomString(32);
        links.put(linkId, ticket);
        return obj("link", baseUrl() + "dl/" + linkId);
    }

    private Reply download(String linkId, Map<String, String> cookies) {
        Ticket link = links.get(linkId);
        Entry file = link == null ? null : entry(link.account, link.fileId, false);
        if (file == null) {
            return text(404, "not found");
        }
        Session session = sessions.get(cookies.get("PHPSESSID"));
        if (session == null || session.account != link.account || !session.login.equals(cookies.get("login"))) {
            return text(403, "forbidden");
        }
        Reply reply = new Reply();
        reply.contentType = "application/octet-stream";
        reply.body = file.content;
        return reply;
    }

    private JsonObject revisionVersion(Map<String, List<String>> params) throws ApiError {
        Account account = tokenAccount(params);
        try {
            return revisionListing(account, Long.parseLong(required(params, "revision")));
        } catch (NumberFormatException e) {
            throw new ApiError(E_INVALID_REQUEST, "bad revision");
        }
    }

    private JsonObject revisionListing(Account account, long since) {
        JsonArray folders = new JsonArray();
        JsonArray files = new JsonArray();
        for (Entry e : account.entries.values()) {
            if (e.revision > since) {
                (e.isFolder() ? folders : files).add(entryJson(e));
            }
        }
        return obj("revision", account.revision, "folder", folders, "files", files);
    }

    // ---- state helpers ----

    private Account findAccount(String name) {
        for (Account a : accounts.values()) {
            if (a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }

    private Account seedAccount(String userId, String folderId) {
        Account account = accounts.get(userId);
        if (account == null || !folderExists(account, folderId)) {
            throw new IllegalArgumentException("unknown user or folder: " + userId + ", " + folderId);
        }
        return account;
    }

    private Account tokenAccount(Map<String, List<String>> params) throws ApiError {
        Account account = tokens.get(first(params, "access_token"));
        if (account == null) {
            throw new ApiError(E_INVALID_ACCESS_TOKEN, "invalid access token");
        }
        return account;
    }

    private Account sessionAccount(Map<String, String> cookies) throws ApiError {
        Session session = sessions.get(cookies.get("PHPSESSID"));
        if (session == null || !session.login.equals(cookies.get("login"))) {
            throw new ApiError(E_NEED_SESSION_AUTH, "session authentication needed");
        }
        return session.account;
    }

    /** The folder (folder == true) or file with this id, or null. */
    private static Entry entry(Account account, String id, boolean folder) {
        Entry e = account.entries.get(id);
        return e != null && e.isFolder() == folder ? e : null;
    }

    private static boolean folderExists(Account account, String id) {
        return ROOT.equals(id) || entry(account, id, true) != null;
    }

    private Entry addEntry(Account account, String parent, String name, byte[] content) {
        Entry e = new Entry();
        e.id = newId();
        e.name = name;
        e.parent = parent;
        e.content = content;
        if (content != null) {
            e.admin = randomString(8);
        }
        e.revision = ++account.revision;
        account.entries.put(e.id, e);
        return e;
    }

    /** Deletes an entry and, for a folder, everything in it. */
    private void delete(Account account, Entry entry) {
        for (Entry child : new ArrayList<Entry>(account.entries.values())) {
            if (child.parent.equals(entry.id)) {
                delete(account, child);
            }
        }
        account.entries.remove(entry.id);
        account.revision++;
    }

    // ---- JSON and HTTP helpers ----

    private static JsonObject entryJson(Entry e) {
        String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(e.created);
        if (e.isFolder()) {
            return obj("id", e.id, "type", "folder", "title", e.name, "created", created, "parent", e.parent);
        }
        int dot = e.name.lastIndexOf('.');
        String ext = dot >= 0 && dot < e.name.length() - 1 ? e.name.substring(dot + 1).toLowerCase() : null;
        return obj("id", e.id, "type", "file", "filename", e.name, "size", e.content.length, "ext", ext,
                "admin", e.admin, "public", false, "pass", null, "created", created, "folder", e.parent);
    }

    /** A JSON object from name/value pairs; values are JSON elements, strings, numbers, booleans or null. */
    private static JsonObject obj(Object... nameValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            JsonElement element = v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString());
            o.add((String) nameValues[i], element);
        }
        return o;
    }

    private static JsonObject error(int code, String message) {
        return obj("code", code, "message", message);
    }

    private Reply json(JsonElement answer) {
        Reply reply = new Reply();
        reply.body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply text(int status, String text) {
        Reply reply = new Reply();
        reply.status = status;
        reply.contentType = "text/plain; charset=utf-8";
        reply.body = text.getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String required(Map<String, List<String>> params, String name) throws ApiError {
        requiredList(params, name);
        return first(params, name);
    }

    private static List<String> requiredList(Map<String, List<String>> params, String name) throws ApiError {
        List<String> values = params.get(name);
        if (values == null || values.isEmpty()) {
            throw new ApiError(E_INVALID_REQUEST, "missing parameter " + name);
        }
        return values;
    }

    private static Map<String, List<String>> parseForm(String encoded) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
            }
        }
        return params;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private String newId() {
        String id;
        do {
            id = randomString(8);
        } while (!usedIds.add(id));
        return id;
    }

    private String randomString(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return s.toString();
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

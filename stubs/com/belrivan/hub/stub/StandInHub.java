/*
 * STAND-IN for the home hub server, which can't be had here. A small HTTPS server on the JDK's
 * own HttpsServer that does the real work for each request the app makes: accounts and sessions,
 * the services list from a JSON file, the update file with its worked-out size and sha256, the
 * dashboard page and its JSON, and photo storage with sha1 / sha256 checks and chunked uploads.
 * Tests start it in-process on a free port; the README's command starts it on its own.
 */
package com.belrivan.hub.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHub {
    public static final String COOKIE = "hub_session";

    /** 启动参数：账户（用户名 → 口令）、服务列表文件、更新包与版本、照片存放目录。 */
    public static final class Config {
        public int port;
        public File keystore;
        public String storePass = "changeit";
        public final Map<String, String> accounts = new LinkedHashMap<>();
        public File services;
        public File apk;
        public int versionCode;
        public String versionName = "";
        public String notes = "";
        public File store;
    }

    private final Config cfg;
    private HttpsServer server;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** sha1 → 已存文件（设备/文件名）。 */
    private final Map<String, File> photos = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, byte[]>> parts = new ConcurrentHashMap<>();
    private final List<String> alerts = new ArrayList<>();

    public StandInHub(Config cfg) { this.cfg = cfg; }

    /** 用 PKCS12 证书库做服务端 TLS。 */
    public static SSLContext tls(File keystore, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public StandInHub start() throws Exception {
        SSLContext ssl = tls(cfg.keystore, cfg.storePass);
        if (cfg.store != null) { cfg.store.mkdirs(); indexStore(cfg.store); }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", cfg.port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String m = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/hub/ping")) { send(ex, 200, "text/plain", "pong"); return; }
            if (path.equals("/hub/api/login") && m.equals("POST")) { login(ex, new String(body, StandardCharsets.UTF_8)); return; }
            if (path.equals("/hub/latest.json")) { latest(ex); return; }
            if (path.equals("/hub/update") || path.equals("/hub/hub.apk")) { apk(ex); return; }
            if (path.equals("/hub/dash.html")) { send(ex, 200, "text/html; charset=utf-8", DASH); return; }
            String user = user(ex);
            if (path.equals("/hub/services.json") || path.startsWith("/hub/api/")) {
                if (user == null) { json(ex, 401, "{\"ok\":false,\"error\":\"login required\"}"); return; }
            }
            switch (path) {
                case "/hub/services.json":
                    send(ex, 200, "application/json", new String(Files.readAllBytes(cfg.services.toPath()), StandardCharsets.UTF_8));
                    return;
                case "/hub/api/summary":
                    json(ex, 200, "{\"ok\":true,\"data\":{\"services\":" + countServices() + ",\"photos\":" + photos.size()
                        + ",\"uptime\":" + (System.currentTimeMillis() - startedAt) / 1000 + "}}");
                    return;
                case "/hub/api/mc":
                    json(ex, 200, "{\"ok\":true,\"data\":{\"servers\":[]}}");
                    return;
                case "/hub/api/backups":
                    json(ex, 200, "{\"ok\":true,\"data\":" + backups() + "}");
                    return;
                case "/hub/api/alerts":
                    synchronized (alerts) { json(ex, 200, "{\"ok\":true,\"data\":" + strings(alerts) + "}"); }
                    return;
                case "/hub/api/chat":
                    json(ex, 200, "{\"ok\":true,\"users\":" + strings(new ArrayList<>(sessions.values())) + "}");
                    return;
                case "/hub/api/photo/check":
                    check(ex, new String(body, StandardCharsets.UTF_8));
                    return;
                case "/hub/api/photo/upload":
                    store(ex, body);
                    return;
                case "/hub/api/photo/chunk":
                    chunk(ex, body);
                    return;
                case "/hub/api/photo/finish":
                    finish(ex);
                    return;
                default:
                    json(ex, 404, "{\"ok\":false,\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            json(ex, 500, "{\"ok\":false,\"error\":" + quote(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, String body) throws IOException {
        String u = field(body, "username"), p = field(body, "password");
        if (u == null || p == null || !p.equals(cfg.accounts.get(u))) {
            json(ex, 401, "{\"ok\":false,\"error\":\"bad credentials\"}");
            return;
        }
        byte[] r = new byte[16];
        new SecureRandom().nextBytes(r);
        String token = hex(r);
        sessions.put(token, u);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Max-Age=2592000; HttpOnly; Secure");
        json(ex, 200, "{\"ok\":true,\"user\":" + quote(u) + "}");
    }

    private String user(HttpExchange ex) {
        String ck = ex.getRequestHeaders().getFirst("Cookie");
        if (ck == null) return null;
        for (String part : ck.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
        }
        return null;
    }

    private void latest(HttpExchange ex) throws Exception {
        if (cfg.apk == null || !cfg.apk.isFile()) { json(ex, 404, "{\"ok\":false,\"error\":\"no update\"}"); return; }
        byte[] data = Files.readAllBytes(cfg.apk.toPath());
        String self = "https://" + ex.getRequestHeaders().getFirst("Host") + "/hub/update";
        json(ex, 200, "{\"versionCode\":" + cfg.versionCode + ",\"versionName\":" + quote(cfg.versionName)
            + ",\"notes\":" + quote(cfg.notes) + ",\"url\":" + quote(self) + ",\"size\":" + data.length
            + ",\"sha256\":\"" + digest("SHA-256", data) + "\"}");
    }

    private void apk(HttpExchange ex) throws IOException {
        if (cfg.apk == null || !cfg.apk.isFile()) { json(ex, 404, "{\"ok\":false}"); return; }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(cfg.apk.toPath()));
    }

    private static final Pattern SHA1 = Pattern.compile("\"sha1\"\\s*:\\s*\"([0-9a-fA-F]{40})\"");

    private void check(HttpExchange ex, String body) throws IOException {
        List<String> known = new ArrayList<>();
        Matcher m = SHA1.matcher(body);
        while (m.find()) if (photos.containsKey(m.group(1).toLowerCase())) known.add(m.group(1).toLowerCase());
        json(ex, 200, "{\"ok\":true,\"known\":" + strings(known) + "}");
    }

    /** 校验 sha256，按设备/文件名存下；sha1 已有则记为重复。 */
    private void store(HttpExchange ex, byte[] data) throws Exception {
        String device = header(ex, "X-Homer-Device"), name = header(ex, "X-Homer-Name"), sha = header(ex, "X-Homer-Sha256");
        if (device == null || name == null || name.contains("/") || device.contains("/") || name.startsWith(".")) {
            json(ex, 400, "{\"ok\":false,\"error\":\"bad device or name\"}");
            return;
        }
        String got = digest("SHA-256", data);
        if (sha == null || !got.equalsIgnoreCase(sha)) {
            synchronized (alerts) { alerts.add("sha256 mismatch: " + device + "/" + name); }
            json(ex, 400, "{\"ok\":false,\"error\":\"sha256 mismatch\"}");
            return;
        }
        String sha1 = digest("SHA-1", data);
        boolean dup = photos.containsKey(sha1);
        if (!dup) {
            File dir = new File(cfg.store, device);
            dir.mkdirs();
            File f = new File(dir, name);
            Files.write(f.toPath(), data);
            photos.put(sha1, f);
        }
        json(ex, 200, "{\"ok\":true,\"dup\":" + dup + ",\"sha1\":\"" + sha1 + "\"}");
    }

    private void chunk(HttpExchange ex, byte[] data) throws IOException {
        String id = header(ex, "X-Homer-Upload");
        long offset = Long.parseLong(header(ex, "X-Homer-Offset"));
        long total = Long.parseLong(header(ex, "X-Homer-Total"));
        if (id == null || offset < 0 || offset + data.length > total) { json(ex, 400, "{\"ok\":false,\"error\":\"bad chunk\"}"); return; }
        parts.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(offset, data);
        json(ex, 200, "{\"ok\":true,\"offset\":" + offset + "}");
    }

    private void finish(HttpExchange ex) throws Exception {
        String id = header(ex, "X-Homer-Upload");
        Map<Long, byte[]> got = id == null ? null : parts.remove(id);
        long total = Long.parseLong(header(ex, "X-Homer-Total"));
        if (got == null) { json(ex, 400, "{\"ok\":false,\"error\":\"unknown upload\"}"); return; }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        long at = 0;
        while (at < total) {
            byte[] p = got.get(at);
            if (p == null || p.length == 0) { json(ex, 400, "{\"ok\":false,\"error\":\"missing part @" + at + "\"}"); return; }
            all.write(p);
            at += p.length;
        }
        if (at != total) { json(ex, 400, "{\"ok\":false,\"error\":\"size mismatch\"}"); return; }
        store(ex, all.toByteArray());
    }

    private void indexStore(File dir) throws Exception {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) indexStore(f);
            else photos.put(digest("SHA-1", Files.readAllBytes(f.toPath())), f);
        }
    }

    private String backups() {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, File> e : photos.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            File f = e.getValue();
            sb.append("{\"device\":").append(quote(f.getParentFile().getName())).append(",\"name\":").append(quote(f.getName()))
                .append(",\"size\":").append(f.length()).append(",\"sha1\":\"").append(e.getKey()).append("\"}");
        }
        return sb.append(']').toString();
    }

    private int countServices() throws IOException {
        String s = new String(Files.readAllBytes(cfg.services.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"url\"\\s*:").matcher(s);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private static String header(HttpExchange ex, String k) { return ex.getRequestHeaders().getFirst(k); }

    /** 从扁平 JSON 里取一个字符串字段（登录体只有 username / password）。 */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String strings(List<String> xs) {
        StringBuilder sb = new StringBuilder("[");
        for (String x : xs) { if (sb.length() > 1) sb.append(','); sb.append(quote(x)); }
        return sb.append(']').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void json(HttpExchange ex, int code, String s) throws IOException { send(ex, code, "application/json", s); }

    private static void send(HttpExchange ex, int code, String type, String s) throws IOException {
        send(ex, code, type, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        // 有正文的一律分块（chunked）发送
        ex.sendResponseHeaders(code, head || data.length == 0 ? -1 : 0);
        if (!head && data.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String digest(String alg, byte[] data) throws Exception { return hex(MessageDigest.getInstance(alg).digest(data)); }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static final String DASH = "<!doctype html><html><head><meta charset=utf-8><title>仪表盘</title></head><body>"
        + "<h1>homer 仪表盘</h1><div id=card-svc><a href=\"homer://all\">全部服务</a> · <a href=\"homer://settings\">设置</a>"
        + " · <a href=\"homer://con\">监控台</a> · <a href=\"homer://chat\">AI 对话</a></div></body></html>";

    /** 独立运行：参数见 README。 */
    public static void main(String[] a) throws Exception {
        Config c = new Config();
        c.port = Integer.getInteger("hub.port", 8443);
        c.keystore = new File(System.getProperty("hub.tls.keystore", "target/hub-tls.p12"));
        for (String acct : System.getProperty("hub.accounts", "demo:demo123").split(",")) {
            String[] kv = acct.split(":", 2);
            c.accounts.put(kv[0], kv[1]);
        }
        c.services = new File(System.getProperty("hub.services", "stubs/services.json"));
        String apk = System.getProperty("hub.apk");
        if (apk != null) c.apk = new File(apk);
        c.versionCode = Integer.getInteger("hub.version.code", 1);
        c.versionName = System.getProperty("hub.version.name", "1.0");
        c.notes = System.getProperty("hub.notes", "");
        c.store = new File(System.getProperty("hub.store", "target/hub-store"));
        StandInHub h = new StandInHub(c).start();
        System.out.println("stand-in hub on https://localhost:" + h.port());
    }
}

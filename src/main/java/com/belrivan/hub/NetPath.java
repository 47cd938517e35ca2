/*
 * Chooses the base URL the app's web pages load from by probing the network on a background
 * thread. refresh is throttled to once per COOLDOWN_MS. It first probes the hub ping path over
 * pinned-IP HTTPS at the LAN address, and success clears override. Otherwise, a DNS-over-HTTPS
 * AAAA lookup for the hub that finds an address sets override to V6_BASE. base, kind and navQuery
 * read the shared volatile fields override and lastLan. disable clears the override and restarts
 * the cooldown.
 */
package com.belrivan.hub;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 网络路径选择：局域网可达时用原基底；否则 hub 有 AAAA 记录时，
 * 把 web 页基底 override 成 IPv6 直连基底。
 * 每 10 分钟最多探测一次。
 */
public final class NetPath {
    private NetPath() {}

    private static final String TAG = "HOMER";

    // 局域网探测地址
    private static final String LAN_PROBE = Entry.LAN_IP;

    // IPv6 直连基底
    public static final String V6_BASE = "https://v6.lab-domain.example";

    // 缓存：null = 用原基底，非空 = override
    private static volatile String override = null;
    // 上次实际检查时间，限频
    private static volatile long checkedAt = 0L;
    // 节流：10 分钟重探一次
    private static final long COOLDOWN_MS = 600_000L;
    // 上次探测是否局域网直连
    private static volatile boolean lastLan = false;

    /** 给首页 ?net= 用：lan / v6 / vps。 */
    public static String kind() {
        // The value is read once into a local so both checks see the same value while refresh may
        // change it on another thread.
        String o = override;
        // With no override, the answer follows the last LAN result. lastLan starts false, so
        // before any LAN probe succeeds this gives vps.
        if (o == null) return lastLan ? "lan" : "vps";
        if (o.startsWith(V6_BASE)) return "v6";
        return "vps";
    }

    /** 当前首页 query：net=lan|v6|vps。 */
    public static String navQuery() {
        return "net=" + kind();
    }

    /** web 页基底：没有 override 就用传入的原基底。 */
    public static String base(String vpsHub) {
        String o = override;
        // An empty override counts the same as null.
        return (o == null || o.length() == 0) ? vpsHub : o;
    }

    /** 当前 override 值。 */
    public static String current() {
        return override;
    }

    /** 清 override 走原基底，并重置限频时间，冷却期内不再重探。 */
    public static void disable(String why) {
        if (override != null) {
            Log.d(TAG, "netpath off (" + why + ")");
        }
        override = null;
        // Stamping checkedAt makes refresh return early for the next 10 minutes, so the cleared
        // override is not put straight back.
        checkedAt = System.currentTimeMillis();
    }

    /** 异步探测，不阻塞 UI。 */
    public static void refresh(final Context ctx) {
        long now = System.currentTimeMillis();
        // Example: a refresh at 0 ms probes, calls up to 599999 ms later return, and one at 600000
        // ms probes again. checkedAt is set before the thread starts, so later calls return even
        // while a probe is still running.
        if (now - checkedAt < COOLDOWN_MS) return; // 限频
        checkedAt = now;
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                String hub = new Prefs(ctx).hub();
                // lan 探测：把 hub 钉到局域网地址做 HTTPS 探活
                if (probe(hub + "/hub/ping", LAN_PROBE)) {
                    override = null; // 局域网用原基底
                    lastLan = true;
                    Log.d(TAG, "netpath lan ok");
                    return;
                }
                // 外网：hub 有 AAAA → 视作 IPv6 可用，直接 override
                String aaaa = dohAaaa();
                // With no AAAA record, the previous override stays as it was, so an earlier v6
                // choice survives; the LAN probe failed, so lastLan is cleared.
                if (aaaa == null) {
                    lastLan = false;
                    Log.d(TAG, "netpath no aaaa");
                    return;
                }
                // Only the existence of the record is checked. No connection to the IPv6 base is
                // tried before switching.
                override = V6_BASE;
                lastLan = false;
                Log.d(TAG, "netpath v6 assume " + aaaa);
            } catch (Throwable t) {
                Log.d(TAG, "netpath err " + t);
                // 异常保留原状：可能只是探测抖一下
            }
        } }, "netpath");
        t.setDaemon(true);
        t.start();
    }

    /**
     * TCP 连到指定主机:端口，timeoutMs 内连不上视为不通。
     */
    private static boolean tcpProbe(String host, int port, int timeoutMs) {
        // The socket is closed in finally on every path, including a failed name lookup.
        Socket s = new Socket();
        try {
            InetAddress addr = InetAddress.getByName(host);
            s.connect(new InetSocketAddress(addr, port), timeoutMs);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { s.close(); } catch (Throwable ignore) {}
        }
    }

    /** plain HTTP 探活：HTTP 200 即通。 */
    private static boolean probePlain(String url) {
        try {
            Http.Resp r = Http.get(url, null);
            // A null response, any non-200 code or an exception all count as unreachable.
            return r != null && r.code == 200;
        } catch (Throwable t) {
            return false;
        }
    }

    /** pinned-IP HTTPS 探活：HTTP 200 即通。 */
    private static boolean probe(String url, String ip) {
        try {
            Http.Bin b = PinnedTls.bin(url, ip, 1500, 3000);
            return b != null && b.code == 200;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * hub.* 的 AAAA 记录，走阿里公共 DoH（JSON），不依赖本地解析器。
     * 取 Answer 里第一条 type=28 且像 IPv6 地址的 data；没有就 null。
     */
    private static String dohAaaa() {
        try {
            Http.Resp r = Http.get(
                    "https://dns.alidns.com/resolve?name=hub.lab-domain.example&type=AAAA",
                    null);
            // Expects a JSON DoH reply whose Answer array holds objects with a numeric type and a
            // string data field. Type 28 is AAAA in DNS.
            if (r == null || r.code != 200 || r.body == null) return null;
            org.json.JSONObject j = new org.json.JSONObject(r.body);
            org.json.JSONArray ans = j.optJSONArray("Answer");
            if (ans == null) return null;
            for (int i = 0; i < ans.length(); i++) {
                org.json.JSONObject a = ans.optJSONObject(i);
                if (a != null && a.optInt("type") == 28) {
                    String data = a.optString("data", "");
                    // Data must be longer than two characters and have a colon after its first
                    // character, so a value starting with a colon is skipped.
                    if (data.length() > 2 && data.indexOf(':') > 0) return data;
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "netpath doh err " + t);
        }
        return null;
    }
}

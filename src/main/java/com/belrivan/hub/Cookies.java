/*
 * Rewrites raw Set-Cookie values into a complete form and feeds them to the WebView's shared
 * CookieManager. hostOf and apexOf derive the domain a cookie should cover, and normalize fills in
 * Domain, Path, Secure, HttpOnly, Max-Age and SameSite, using secondsUntil to turn Expires into a
 * duration. injectAsync stores a list of cookie strings on the main thread and signals completion
 * exactly once. header builds a Cookie request value from the same raw headers.
 */
package com.belrivan.hub;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Set-Cookie 的修正与注入 WebView CookieManager。
 *
 *  - 服务端下发的 Set-Cookie 可能不带 Domain，这里按传入的 host 补成 ".<host>"，
 *    并补齐 Path、Secure、Max-Age、SameSite，再逐条交给 CookieManager。
 */
public final class Cookies {
    private Cookies() {}

    /** 没给过期时长时兜底 30 天 */
    private static final long REMEMBER_SECONDS = 2592000L;

    /**
     * The host is lower-cased so derived Domain values are consistent. A URL with no host part, or
     * one that fails to parse, gives null.
     */
    public static String hostOf(String url) {
        try {
            String h = new URI(url).getHost();
            return h != null ? h.toLowerCase() : null;
        } catch (Throwable t) { return null; }
    }

    public static boolean isIp(String host) {
        return host != null && host.matches("^[0-9.]+$");
    }

    /** 国家顶级域下这些二级域（如 com.cn、co.uk）本身就是公共后缀。 */
    private static final List<String> SECOND_LEVEL = java.util.Arrays.asList(
            "com", "net", "org", "gov", "edu", "ac", "co");

    /** 域名取最后两段（国家域名下的 com.cn、co.uk 之类取三段）；IP、带冒号的地址或本身不超过这些段时原样返回 */
    public static String apexOf(String host) {
        if (host == null) return null;
        if (isIp(host) || host.indexOf(':') >= 0) return host;
        // Example: "a.b.c.d" splits into four labels and gives "c.d"; a two-label host such as
        // "c.d" is returned unchanged. "a.b.com.cn" gives "b.com.cn".
        String[] p = host.split("\\.");
        int keep = p.length > 2 && p[p.length - 1].length() == 2
                && SECOND_LEVEL.contains(p[p.length - 2]) ? 3 : 2;
        if (p.length <= keep) return host;
        return (keep == 3 ? p[p.length - 3] + "." : "") + p[p.length - 2] + "." + p[p.length - 1];
    }

    /**
     * 把服务端的一条 Set-Cookie 修正为可用值：
     *  - 没 Domain 且 apexHost 不是 IP 时补成 ".<apexHost>"
     *  - 没 Max-Age 但有 Expires 就换算成 Max-Age=剩余秒数；都没有（或已过期）才兜底 30 天
     *  - 补 Path（默认 /）、Secure、SameSite=Lax，保留 HttpOnly
     * 没有有效 name=value 时返回 null。
     */
    public static String normalize(String raw, String apexHost) {
        if (raw == null) return null;
        int semi = raw.indexOf(';');
        String nv = (semi < 0 ? raw : raw.substring(0, semi)).trim();
        // Rejects a value with no '=' or with '=' at the very start, so both "flag" and "=x"
        // return null.
        if (nv.length() == 0 || nv.indexOf('=') <= 0) return null;
        String domain = null, path = "/", maxAge = null, expires = null;
        boolean httpOnly = false;
        if (semi >= 0) {
            String[] params = raw.substring(semi + 1).split(";");
            for (int i = 0; i < params.length; i++) {
                String a = params[i].trim();
                if (a.length() == 0) continue;
                int e = a.indexOf('=');
                String k = (e < 0 ? a : a.substring(0, e)).trim().toLowerCase();
                String v = e < 0 ? "" : a.substring(e + 1).trim();
                // Attribute names match case-insensitively, and a Domain without a leading dot
                // gets one. Expires is only read to derive Max-Age, and attributes not handled
                // here are dropped; Secure and SameSite are re-added below in a fixed form.
                if (k.equals("domain") && v.length() > 0) domain = v.startsWith(".") ? v : "." + v;
                else if (k.equals("path") && v.length() > 0) path = v;
                else if (k.equals("max-age") && v.length() > 0) maxAge = v;
                else if (k.equals("expires") && v.length() > 0) expires = v;
                else if (k.equals("httponly")) httpOnly = true;
            }
        }
        // A null or IP apex leaves Domain off entirely, which makes the result a host-only cookie.
        if (domain == null) domain = (apexHost != null && !isIp(apexHost)) ? "." + apexHost : null;
        if (maxAge == null) {
            // Example: an Expires one hour ahead yields Max-Age=3600. A past or unparsable Expires
            // gives 0 from secondsUntil, so REMEMBER_SECONDS is used instead. A Max-Age sent by
            // the server is kept verbatim.
            long fromExpires = secondsUntil(expires);
            maxAge = String.valueOf(fromExpires > 0 ? fromExpires : REMEMBER_SECONDS);
        }
        StringBuilder out = new StringBuilder(nv);
        if (domain != null) out.append("; Domain=").append(domain);
        // Output order is fixed, e.g. "sid=1; Domain=.c.d; Path=/; Secure; Max-Age=3600;
        // SameSite=Lax", with HttpOnly inserted after Secure when present.
        out.append("; Path=").append(path).append("; Secure");
        if (httpOnly) out.append("; HttpOnly");
        out.append("; Max-Age=").append(maxAge).append("; SameSite=Lax");
        return out.toString();
    }

    /** 把多条 Set-Cookie 拼成 Cookie 请求头的值（只取 name=value，丢掉属性） */
    public static String header(List<String> setCookieHeaders) {
        StringBuilder sb = new StringBuilder();
        // Null entries and values without a leading name are skipped. For example, "a=1; Path=/"
        // and "b=2" give "a=1; b=2".
        if (setCookieHeaders == null) return "";
        for (int i = 0; i < setCookieHeaders.size(); i++) {
            String sc = setCookieHeaders.get(i);
            if (sc == null) continue;
            int semi = sc.indexOf(';');
            String nv = (semi < 0 ? sc : sc.substring(0, semi)).trim();
            if (nv.indexOf('=') > 0) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(nv);
            }
        }
        return sb.toString();
    }

    private static long secondsUntil(String httpDate) {
        if (httpDate == null || httpDate.length() == 0) return 0;
        try {
            // Only the RFC 1123 form with a zone name is parsed, in GMT; any other format falls
            // into the catch. Negative remainders are clamped, so past and unreadable dates both
            // return 0.
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = f.parse(httpDate.trim());
            if (d == null) return 0;
            long s = (d.getTime() - System.currentTimeMillis()) / 1000L;
            return s > 0 ? s : 0;
        } catch (Throwable t) { return 0; }
    }

    /**
     * 在主线程上先 setAcceptCookie(true) 再一条一条 setCookie，全部回调完毕（或最多等 3 秒）
     * 后 flush() 落盘并调用 done；done 只会被调用一次。
     */
    public static void injectAsync(final String url, final List<String> cookies, final Runnable done) {
        // All CookieManager work is posted to the main looper, so this method may be called from
        // any thread.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override public void run() {
                CookieManager cm = CookieManager.getInstance();
                try { cm.setAcceptCookie(true); } catch (Throwable ignore) {}
                if (cookies == null || cookies.isEmpty()) {
                    try { cm.flush(); } catch (Throwable ignore) {}
                    if (done != null) done.run();
                    return;
                }
                final int[] left = { cookies.size() };
                final boolean[] finished = { false };
                final Runnable finish = new Runnable() {
                    @Override public void run() {
                        // The flag makes finish idempotent: whichever comes first, the last
                        // callback or the 3000 ms timer, flushes and calls done, and the other
                        // becomes a no-op.
                        if (finished[0]) return;
                        finished[0] = true;
                        try { cm.flush(); } catch (Throwable ignore) {}
                        if (done != null) done.run();
                    }
                };
                // The timer is armed before any setCookie call, so a callback that never arrives
                // delays done by at most three seconds.
                h.postDelayed(finish, 3000);
                final ValueCallback<Boolean> cb = new ValueCallback<Boolean>() {
                    // Counts callbacks whatever ok is, so a rejected cookie still counts as
                    // handled. Example: with 3 cookies, left goes 3, 2, 1, 0 and finish runs on
                    // the third callback.
                    @Override public void onReceiveValue(Boolean ok) { if (--left[0] <= 0) finish.run(); }
                };
                for (int i = 0; i < cookies.size(); i++) {
                    try {
                        String sc = cookies.get(i);
                        cm.setCookie(url, sc, cb);
                    } catch (Throwable t) { if (--left[0] <= 0) finish.run(); }
                }
            }
        });
    }
}

/*
 * Sends HTTPS GET and POST requests for the app and picks a working route to the server on each
 * call. Public calls first ask pinFor whether the process-wide pinned IP applies. If it does, they
 * send through PinnedTls to that IP with the target rewritten by sniTarget, and any failure clears
 * the pin. Otherwise requestWithFallback tries the caller's URL through the system, then the
 * CANON_HOST rewrite, then direct connections to FALLBACK_IPS, and records one failure line per
 * route. A body that was sent but got no reply in time (NoReply) is not sent again on another
 * route. Every success passes through markOk, which sets lastRoute, lastGoodBase and lastGoodPin;
 * init should run first so that UA and the restored pin are in place.
 */
package com.belrivan.hub;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Thin HTTPS GET/POST helper over HttpURLConnection: it does not auto-follow
 * redirects (the Location header is returned to the caller), it returns the
 * response body as UTF-8 text regardless of status code, it forwards an explicit
 * Cookie header, and it collects every Set-Cookie value.
 *
 * <h3>多通道请求</h3>
 *
 * 有 pin IP 时先经 {@link PinnedTls} 直连 pin；否则或失败后依次尝试：
 *
 * <ol>
 *   <li>系统通道：标准 HttpURLConnection（系统 DNS）。</li>
 *   <li>规范域名通道：host 换成 {@link #CANON_HOST} 再走系统通道，失败再经 {@link PinnedTls} 直连公网入口 IP。</li>
 *   <li>直连通道：依次经 {@link PinnedTls} 直连 {@link #FALLBACK_IPS}（私网 IP 需先 TCP 探测通）。</li>
 * </ol>
 *
 * 任意一路成功即返回响应；全部失败则抛出 {@link FallbackFailed} 携带各通道失败摘要。
 */
public final class Http {

    private Http() {}

    private static final String TAG = "HOMER";

    /** 默认 User-Agent，init() 会用包版本号改写。 */
    static volatile String UA = "HubClient/unknown (Android)";

    /**
     * 进程级 pin IP（启动时从偏好恢复）。私网 IP 在 TCP 探测 {@link #PIN_PROBE_MS} 内
     * 不可达时会被清空，同时清空 {@link Entry#pinIp}。
     */
    static volatile String pinIp;

    /**
     * pin 对应的主机名；只有与它同站点的 URL 才走 pin。
     */
    static volatile String pinHost;

    /**
     * 规范域名：URL 的 host 为允许的 IP 或同根域主机时，换成它重试 / 用作 SNI。
     */
    static final String CANON = "https://hub.server.example";
    static final String CANON_HOST = "hub.server.example";

    /**
     * 缓存版本号拼 UA；进程内首次调用时从偏好恢复 pin。
     */
    public static void init(Context ctx) {
        // A null context leaves UA and the pin untouched and keeps pinLoaded false, so a later
        // call with a real context can still restore the pin.
        if (ctx == null) return;
        // Any failure while reading the package version keeps the previous UA, and an empty
        // versionName is ignored the same way.
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (v != null && v.length() > 0) UA = "HubClient/" + v + " (Android)";
        } catch (Throwable ignored) {}
        Log.d(TAG, "http ua=" + UA);

        // 只在进程内读一次偏好里的 pin：pinIp 与 lastBase 都在才恢复，pinHost 取 lastBase 的主机。
        if (!pinLoaded) {
            // The flag is set before preferences are read, so a restore that fails is not retried
            // in this process.
            pinLoaded = true;
            try {
                Prefs p = new Prefs(ctx);
                String pin = p.lastGoodPin(), base = p.lastBase();
                // Both values must be non-empty; for example, a saved pin with no saved base
                // restores nothing, because pinHost would have no site to match.
                if (pin != null && pin.length() > 0 && base != null && base.length() > 0) {
                    pinIp = pin.trim();
                    // pinHost comes from the base rather than the pin, and it limits which URLs
                    // pinFor will route through the pin.
                    pinHost = Cookies.hostOf(base);
                    Log.d(TAG, "pin restore " + pinIp + " for " + pinHost + " (last good base " + base + ")");
                } else {
                    Log.d(TAG, "pin restore none");
                }
            } catch (Throwable t) {
                Log.w(TAG, "pin restore failed: " + t, t);
            }
        }
    }

    /** 保证进程级只从偏好读一次 pin。 */
    private static boolean pinLoaded;

    /**
     * 这个 url 该不该走 pin IP：要求 https，且主机与 pinHost 同站点（pinHost 为空时不限）。
     * 私网 pin 先做 TCP 探测，探不通就清空 pin、返回 null。返回实际 pin IP，null=不走 pin。
     */
    private static String pinFor(String url) {
        // The volatile is read once into a local, so a concurrent clearPin cannot turn it null
        // between the checks below.
        String pin = pinIp;
        if (pin == null || url == null || !url.startsWith("https://")) return null;
        String host = Cookies.hostOf(url);
        if (host == null) return null;
        // The local shadows the field for the same reason: one consistent read for the whole
        // check.
        String pinHost = Http.pinHost;
        if (pinHost != null && !sameSite(host, pinHost)) {
            Log.d(TAG, "pin skip: host " + host + " not same site as " + pinHost);
            return null;
        }
        // 私网 pin 探不通即清空，本次不走 pin。
        if (isPrivateIp(pin)) {
            // The probe uses the URL's own port, or 443 when none is given, so a URL on :8443
            // probes pin:8443.
            int port = portOf(url);
            if (!tcpProbe(pin, port, PIN_PROBE_MS)) {
                Log.w(TAG, "pin drop: 私网入口 " + pin + ":" + port + " 在 " + PIN_PROBE_MS
                        + "ms 内不可达，清空 pin 改走入口探测（url=" + url + "）");
                // After clearing, later calls return null at the first check instead of probing
                // again, unless pinIp is set anew.
                clearPin();
                return null;
            }
        }
        // Public pins are returned without a probe, and their failures surface later as an
        // IOException in the caller, which then clears the pin.
        return pin;
    }

    /** 清空 pin（本类、Entry 与 lastGoodPin）。 */
    private static void clearPin() {
        pinIp = null;
        // Entry.pinIp is cleared here too, which keeps the two pin fields in step.
        Entry.pinIp = null;
        // lastGoodPin is cleared so the last recorded success no longer points at the dropped IP.
        lastGoodPin = null;
    }

    /**
     * 「同站点」判定：
     *   - 完全相等（大小写不敏感）→ 真。
     *   - Cookies.apexOf 结果相同（大小写不敏感）→ 真。
     */
    private static boolean sameSite(String a, String b) {
        // A null on either side is never treated as the same site.
        if (a == null || b == null) return false;
        if (a.equalsIgnoreCase(b)) return true;
        String ra = Cookies.apexOf(a);
        String rb = Cookies.apexOf(b);
        // If apexOf returns null for either host, only the exact match above counts.
        return ra != null && rb != null && ra.equalsIgnoreCase(rb);
    }


    /**
     * Holds the result of one exchange. Non-2xx statuses and 3xx redirects arrive here instead of
     * as exceptions, so callers must check code.
     */
    public static final class Resp {
        /** HTTP 状态码。 */
        public final int code;
        /** 响应体（UTF-8 文本）。 */
        public final String body;
        /** 全部 Set-Cookie 头（可能为空）。 */
        public final List<String> setCookies;
        /** Location 头（可能为 null）。 */
        public final String location;

        Resp(int code, String body, List<String> setCookies, String location) {
            this.code = code;
            // A null body and a null cookie list are normalized so callers never null-check them;
            // location can still be null.
            this.body = body == null ? "" : body;
            this.setCookies = setCookies == null ? new ArrayList<String>() : setCookies;
            this.location = location;
        }
    }

    // ---- internal -----------------------------------------------------

    /**
     * 直连兜底 IP，按顺序尝试；私网 IP 需先 TCP 探测通。
     */
    private static final String[] FALLBACK_IPS = {
        Entry.PUBLIC_IP,   // 公网入口
        Entry.LAN_IP,      // 内网入口，仅同网可达
    };

    /**
     * Used by pinFor for the pin and by requestWithFallback for the private direct-route IPs.
     */
    static final int PIN_PROBE_MS = 3000;   // 私网入口 TCP 探测超时。

    /**
     * 最近一次成功请求的通道：pin / system / canonical / canonical-direct / direct:&lt;ip&gt;。
     */
    static volatile String lastRoute = null;

    /**
     * 最近一次成功请求的 origin（{@code scheme://host[:非默认端口]}）。
     */
    static volatile String lastGoodBase = null;

    /**
     * 最近一次成功请求直连所用的 IP；走系统 DNS 时为 null。
     */
    static volatile String lastGoodPin = null;

    /**
     * 所有通道都失败时抛出，detail 为各通道失败摘要，cause 为系统通道的错误。
     */
    public static final class FallbackFailed extends IOException {
        /**
         * Holds the same text as getMessage, kept as a field so callers can show the summary
         * directly.
         */
        public final String detail;
        public FallbackFailed(String detail, IOException first) {
            // first is the system-route error, so getCause gives the first failure rather than the
            // last.
            super(detail, first);
            this.detail = detail;
        }
    }

    /**
     * 正文已发出、等回复超时：服务器可能已经执行了这个请求，所以不再换通道重发。
     */
    static final class NoReply extends java.net.SocketTimeoutException {
        NoReply(java.net.SocketTimeoutException e) {
            super(e.getMessage());
            initCause(e);
        }
    }

    /** 构建 HttpURLConnection，仅负责 open + setup（不 setDoOutput）。 */
    private static java.net.HttpURLConnection open(String url, String method, String cookie,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // openConnection does no network I/O yet; the connection is made at getResponseCode or
        // getOutputStream.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setRequestMethod(method);
        // Redirects are not followed, so read can hand back the Location header and any Set-Cookie
        // on the 3xx response.
        c.setInstanceFollowRedirects(false);
        // Caches are bypassed, so every call reaches the server.
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json, text/plain, */*");
        c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        c.setRequestProperty("User-Agent", UA);
        // An empty cookie string sends no Cookie header at all.
        if (cookie != null && cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    /** 纯 GET，返回原始响应字节。先试 pin，失败或无 pin 时走系统通道。 */
    public static byte[] getBytes(String url) throws IOException {
        // pinFor may run a TCP probe of up to PIN_PROBE_MS and clear the pin, so this call can
        // block before any request is sent.
        String pin = pinFor(url);
        if (pin != null) {
            // When the URL host is an allowed IP literal, it is rewritten to CANON_HOST so the TLS
            // handshake carries a domain name.
            String pinTarget = sniTarget(url);
            try {
                byte[] bytes = PinnedTls.bodyBytes(pinTarget, pin);
                markOk("pin", pinTarget, pin);
                return bytes;
            } catch (IOException pinErr) {
                Log.w(TAG, "net pin bytes failed (" + pin + ", " + pinTarget + "): " + pinErr, pinErr);
                // After a pin failure only the system route follows; getBytes has no canonical or
                // direct fallback.
                clearPin();
            }
        }
        InputStream is = null;
        // Timeouts here are 15 s for connect and 30 s for read.
        java.net.HttpURLConnection c = open(url, "GET", null, 15000, 30000);
        try {
            int code = c.getResponseCode();
            is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) throw new IOException("HTTP " + code);
            // markOk runs before the body is read, so lastRoute shows system even if reading the
            // body then throws.
            markOk("system", url, null);
            return PinnedTls.bodyFrom(is);
        } finally {
            // The stream is closed before disconnect, and close errors are ignored so they never
            // replace the method's result.
            try { if (is != null) is.close(); } catch (IOException ignored) {}
            c.disconnect();
        }
    }

    /**
     * GET：{@code pinIp} 非 null 且 url 为 https 时经 {@link PinnedTls#request} 直连该 IP，
     * 否则走系统 DNS。
     */
    public static Resp getPinned(String url, String cookie, String pinIp,
                                          int connectTimeout, int readTimeout) throws IOException {
        // The pin comes from the caller rather than the static pinIp, and no probe, fallback or
        // markOk runs, so the route fields stay unchanged.
        if (pinIp != null && url != null && url.startsWith("https://")) {
            return PinnedTls.request(url, "GET", null, cookie, pinIp, connectTimeout, readTimeout);
        }
        // A non-https URL or a null pin goes over the plain connection, and read disconnects it
        // when finished.
        return read(open(url, "GET", cookie, connectTimeout, readTimeout));
    }

    /**
     * 走系统 DNS 的 GET，不用 pin，也不回退。
     */
    public static Resp getViaDns(String url, String cookie,
                                          int connectTimeout, int readTimeout) throws IOException {
        // Unlike get, this does not update lastRoute, lastGoodBase or lastGoodPin.
        return read(open(url, "GET", cookie, connectTimeout, readTimeout));
    }

    /**
     * 走系统 DNS 拉响应字节，不用 pin，也不回退；任何状态码都返回。
     */
    public static Bin getBytesViaDns(String url,
                                              int connectTimeout, int readTimeout) throws IOException {
        InputStream is = null;
        java.net.HttpURLConnection c = open(url, "GET", null, connectTimeout, readTimeout);
        try {
            int code = c.getResponseCode();
            String ct = c.getContentType();
            // Failing to open the body stream is swallowed, so the status and content type still
            // return, with empty data.
            try { is = code >= 400 ? c.getErrorStream() : c.getInputStream(); } catch (IOException ignored) {}
            byte[] data = is != null ? PinnedTls.bodyFrom(is) : new byte[0];
            // ct is null when the server sends no Content-Type.
            return new Bin(code, data, ct);
        } finally {
            try { if (is != null) is.close(); } catch (IOException ignored) {}
            c.disconnect();
        }
    }

    /**
     * POST JSON body。先试 pin，失败或无 pin 时走 {@link #requestWithFallback}。
     */
    public static Resp postJson(String url, String bodyJson, String cookie) throws IOException {
        String pin = pinFor(url);
        if (pin != null) {
            String pinTarget = sniTarget(url);   // host 为 IP 时换成规范域名，用作 SNI
            try {
                // Uses the same pin timeouts as get, 15 s connect and 25 s read; only the method
                // and body differ.
                Resp r = PinnedTls.request(pinTarget, "POST", bodyJson, cookie, pin, 15000, 25000);
                markOk("pin", pinTarget, pin);
                return r;
            } catch (IOException pinErr) {
                Log.w(TAG, "net pin channel failed (" + pin + ", " + pinTarget + "): " + pinErr, pinErr);
                // A pin failure drops the pin for the whole process before the fallback chain
                // runs, so the next call does not try it first.
                clearPin();
                if (pinErr instanceof NoReply) throw pinErr;
            }
        }
        // The fallback chain receives the original url, not pinTarget, so its system route uses
        // the caller's host.
        return requestWithFallback(url, "POST", bodyJson, cookie);
    }

    /** GET，先试 pin，失败或无 pin 时走 {@link #requestWithFallback}。 */
    public static Resp get(String url, String cookie) throws IOException {
        String pin = pinFor(url);
        if (pin != null) {
            String pinTarget = sniTarget(url);
            try {
                Resp r = PinnedTls.request(pinTarget, "GET", null, cookie, pin, 15000, 25000);
                markOk("pin", pinTarget, pin);
                return r;
            } catch (IOException pinErr) {
                Log.w(TAG, "net pin channel failed (" + pin + ", " + pinTarget + "): " + pinErr, pinErr);
                clearPin();
            }
        }
        // As in postJson, the chain starts from the caller's url after any pin failure.
        return requestWithFallback(url, "GET", null, cookie);
    }

    // ---- 内部：回退请求实现 ----------------------------------

    /**
     * GET/POST 的回退链（前一通道失败才落到下一通道）：
     *   ① 系统通道 = 业务 url 原样；
     *   ② 规范域名通道 = url 的 host 换成 {@link #CANON_HOST} 重试，再经 {@link PinnedTls} 直连公网入口 IP；
     *   ③ 直连通道 = 依次直连 {@link #FALLBACK_IPS}（已在 ② 试过的 IP 跳过，私网 IP 需 TCP 探测通）；
     *   ④ 终局 → {@link FallbackFailed} 携带摘要。
     * 非 https URL 只走系统通道。
     */
    private static Resp requestWithFallback(String url, String method,
                                                     String bodyJson, String cookie) throws IOException {
        // Non-https URLs get one attempt at 15 s/25 s, and its IOException propagates as is, not
        // as FallbackFailed.
        if (url == null || !url.startsWith("https://")) {
            // 非 https URL：直接走系统 URLConnection，无回退通道。
            Resp r = exchange(url, method, bodyJson, cookie, 15000, 25000);
            markOk("system", url, null);
            return r;
        }

        // Holds one entry per route tried or skipped; they are joined into the FallbackFailed
        // message.
        List<String> failures = new ArrayList<>();
        String apiHost = Cookies.hostOf(url);

        // ---- 多通道冗余 (system → canonical → 直连 IP) ----
        IOException firstErr;
        // Any status, 4xx and 5xx included, counts as success and ends the chain; only an
        // IOException moves on to the next route, except NoReply, which ends it too.
        try {
            // The system route gets 12 s/20 s, and later routes shrink to 8/12 and then 6/10.
            Resp r = exchange(url, method, bodyJson, cookie, 12000, 20000);
            markOk("system", url, null);
            return r;
        } catch (IOException systemErr) {
            if (systemErr instanceof NoReply) throw systemErr;
            // Only this first error becomes the cause; later errors appear only in the summary
            // text.
            firstErr = systemErr;
            Log.w(TAG, "net system channel failed (" + url + "): " + systemErr, systemErr);
            failures.add("系统(" + apiHost + ") " + brief(systemErr));
        }

        String canonicalApi = canonicalUrl(url);
        if (canonicalApi != null) {
            try {
                Resp r = exchange(canonicalApi, method, bodyJson, cookie, 8000, 12000);
                markOk("canonical", canonicalApi, null);
                return r;
            } catch (IOException e) {
                if (e instanceof NoReply) throw e;
                Log.w(TAG, "net canonical channel failed (" + canonicalApi + "): " + e, e);
                failures.add("规范域名(" + CANON_HOST + ") " + brief(e));
            }
            try {
                Resp r = PinnedTls.request(canonicalApi, method, bodyJson, cookie,
                        Entry.PUBLIC_IP, 6000, 10000);
                markOk("canonical-direct", canonicalApi, Entry.PUBLIC_IP);
                return r;
            } catch (IOException e) {
                if (e instanceof NoReply) throw e;
                Log.w(TAG, "net canonical direct failed (" + Entry.PUBLIC_IP + "): " + e, e);
                failures.add("规范域名直连(" + Entry.PUBLIC_IP + ") " + brief(e));
            }
        }

        // Direct connections reuse the canonical URL when there is one, so the hostname sent is
        // CANON_HOST rather than an IP.
        String fbTarget = canonicalApi != null ? canonicalApi : url;
        for (String ip : FALLBACK_IPS) {
            // 该 IP 已在规范域名直连里试过，跳过。
            if (canonicalApi != null && Entry.PUBLIC_IP.equals(ip)) continue;
            // 私网 IP 仅当 TCP 探测通过才尝试。
            if (isPrivateIp(ip) && !tcpProbe(ip, portOf(fbTarget), PIN_PROBE_MS)) {
                Log.d(TAG, "net fallback skip " + ip + " (private, unreachable in " + PIN_PROBE_MS + "ms)");
                failures.add("直连(" + ip + ") 私网 " + PIN_PROBE_MS + "ms 不可达，跳过");
                continue;
            }
            try {
                Resp r = PinnedTls.request(fbTarget, method, bodyJson, cookie, ip, 6000, 10000);
                markOk("direct:" + ip, fbTarget, ip);
                return r;
            } catch (IOException e) {
                if (e instanceof NoReply) throw e;
                Log.w(TAG, "net fallback via " + ip + " failed: " + e,  e);
                failures.add("直连(" + ip + ") " + brief(e));
            }
        }
        // The count includes skipped entries; for example, system, canonical and canonical-direct
        // failures plus a skipped private IP give 4.
        String summary = failures.size() + " 个入口均失败：" + join(failures);
        Log.w(TAG, "net fallback failed all (" + url + "): " + summary, firstErr);
        throw new FallbackFailed(summary, firstErr);
    }

    /** 标准 URLConnection 发起请求并返回 {@link Resp}（无回退）。 */
    private static Resp exchange(String url, String method, String bodyJson,
                                         String cookie, int connectTimeout, int readTimeout) throws IOException {
        java.net.HttpURLConnection c = open(url, method, cookie, connectTimeout, readTimeout);
        try {
            // A null body sends no payload and no Content-Type, as for GET.
            if (bodyJson != null) {
                byte[] data = bodyJson.getBytes("UTF-8");
                c.setDoOutput(true);
                // Content-Length comes from the UTF-8 byte count, not the character count;
                // {"a":"中"} is 9 characters but 11 bytes.
                c.setFixedLengthStreamingMode(data.length);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                // The output stream is closed before read, which then waits for the status.
                try { os.write(data); } finally { os.close(); }
                try { return read(c); } catch (java.net.SocketTimeoutException e) { throw new NoReply(e); }
            }
            return read(c);
        } catch (IOException e) {
            // On failure the connection is disconnected here; on success read disconnects it.
            c.disconnect();
            throw e;
        }
    }

    /**
     * 把 url 的 host 换成 {@link #CANON_HOST}（非 443 端口与路径保留）。非 https、已是规范域名，
     * 或 host 不允许（见 {@link #mayUseCanon(String)}）时返回 null。
     */
    private static String canonicalUrl(String url) {
        try {
            java.net.URL u = new java.net.URL(url);
            String protocol = u.getProtocol();
            if (protocol == null || !"https".equalsIgnoreCase(protocol)) return null;
            String currentHost = u.getHost();
            if (currentHost == null) return null;
            if (CANON_HOST.equalsIgnoreCase(currentHost)) return null; // 已经是规范域名
            if (!mayUseCanon(currentHost)) return null;
            // getFile keeps the query string, so /api?x=1 survives the rewrite.
            String path = u.getFile();
            if (path == null || path.length() == 0) path = "/";
            int port = u.getPort();
            StringBuilder sb = new StringBuilder();
            sb.append("https://").append(CANON_HOST);
            if (port > 0 && port != 443) sb.append(":").append(port);
            sb.append(path);
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 该 host 是否允许换成规范域名：与规范域名同根域，或是私网 IP / 公网入口 IP 字面量。
     */
    private static boolean mayUseCanon(String host) {
        if (host == null) return false;
        // Any host whose Cookies.apexOf result matches this literal root qualifies, whatever its
        // subdomain.
        if ("server.example".equalsIgnoreCase(Cookies.apexOf(host))) return true;
        // Public IP literals other than the entry IP are refused, so those IP hosts are never
        // rewritten.
        return Cookies.isIp(host) && (isPrivateIp(host) || Entry.PUBLIC_IP.equals(host));
    }

    /**
     * TLS SNI 用的目标 URL：host 是 IP 且能换成规范域名时返回规范域名版，否则原样返回。
     */
    private static String sniTarget(String url) {
        try {
            java.net.URL u = new java.net.URL(url);
            String h = u.getHost();
            // Domain hosts are returned unchanged even when they could be rewritten; only IP
            // literals get a name for SNI.
            if (h != null && Cookies.isIp(h)) {
                String canon = canonicalUrl(url);   // host→CANON_HOST（端口/path 保留）
                // An IP that mayUseCanon rejects falls through and stays as the target.
                if (canon != null) return canon;
            }
        } catch (Throwable ignored) {}
        return url;
    }

    /** 记录最近一次成功请求的通道、origin 与直连 IP。 */
    private static void markOk(String route, String url, String pin) {
        lastRoute = route;
        // originOf returns null for a malformed url, so lastGoodBase can become null even after a
        // success.
        lastGoodBase = originOf(url);
        // A null pin marks a system-DNS route and overwrites any earlier lastGoodPin.
        lastGoodPin = pin;
        Log.d(TAG, "net ok via " + route + " base=" + lastGoodBase
                + (pin != null ? " pin=" + pin : ""));
    }

    /** 取 scheme://host[:非默认端口]。 */
    private static String originOf(String u) {
        try {
            java.net.URL url = new java.net.URL(u);
            String host = url.getHost();
            if (host == null) {
                return null;
            }
            String proto = url.getProtocol();
            int port = url.getPort();
            boolean defaultPort = ("https".equalsIgnoreCase(proto) && (port <= 0 || port == 443))
                    || ("http".equalsIgnoreCase(proto) && (port <= 0 || port == 80));
            return proto + "://" + host + (defaultPort ? "" : ":" + port);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 取端口，缺省（-1）或解析失败用 443。 */
    private static int portOf(String u) {
        try {
            int p = new java.net.URL(u).getPort();
            // getPort returns -1 when the URL has no explicit port.
            return p > 0 ? p : 443;
        } catch (Throwable t) {
            return 443;
        }
    }

    /** TCP 探针（失败即 false，释放 socket）。 */
    private static boolean tcpProbe(String host, int port, int timeoutMs) {
        // Only checks TCP reachability with no TLS; the socket is closed in finally whether or not
        // connect succeeded.
        java.net.Socket s = new java.net.Socket();
        try {
            // Callers pass the pin or a FALLBACK_IPS entry, so this connects to an IP literal with
            // the given timeout.
            s.connect(new java.net.InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Throwable t) {
            Log.d(TAG, "tcp probe " + host + ":" + port + " failed: " + t);
            return false;
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * 判断 IP 是否属于私有 / 内网段（IPv4 RFC1918 + 回环 + CGNAT + 链路本地；
     * IPv6 ULA/回环/链路本地）。非 IP 字面量返回 false。
     */
    static boolean isPrivateIp(String host) {
        if (host == null) return false;
        String h = host.trim();
        // A bracketed IPv6 address such as [fd00::1] loses its brackets, and any zone suffix after
        // % is cut off.
        if (h.startsWith("[")) h = h.substring(1, h.length() - 1);
        int pct = h.indexOf('%');
        if (pct > 0) h = h.substring(0, pct);
        // Any colon means IPv6, checked by text prefix, so fd12::1 and fe80::1 count as private.
        if (h.indexOf(':') >= 0) {
            String s = h.toLowerCase(java.util.Locale.US);
            if (s.equals("::1")) return true;
            if (s.startsWith("fd") || s.startsWith("fc")) return true;   // ULA
            if (s.startsWith("fe8") || s.startsWith("fe9")
                    || s.startsWith("fea") || s.startsWith("feb")) return true; // link-local
            return false;
        }
        String[] p = h.split("\\.");
        // Names with a dot count other than four are treated as hostnames and return false.
        if (p.length != 4) return false; // not IP literal → treat as hostname
        try {
            int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            if (a == 10) return true;                                   // 10/8
            if (a == 172 && b >= 16 && b <= 31) return true;            // 172.16/12
            if (a == 192 && b == 168) return true;                      // 192.168/16
            if (a == 100 && b >= 64 && b <= 127) return true;           // 100.64/10 CGNAT
            if (a == 127) return true;                                  // loopback
            if (a == 169 && b == 254) return true;                      // link-local
        } catch (NumberFormatException ignored) {}
        return false;
    }

    /** 精简的错误描述（异常类名: 消息，消息截至 90 字符）。 */
    private static String brief(Throwable t) {
        // Example: a SocketTimeoutException with message "timeout" gives "SocketTimeoutException:
        // timeout"; a null or blank message leaves only the class name.
        if (t == null) return "unknown";
        String m = t.getMessage();
        if (m == null) m = "";
        m = m.replace('\n', ' ').replace('\r', ' ').trim();
        // Messages longer than 90 characters keep the first 90 plus an ellipsis.
        if (m.length() > 90) m = m.substring(0, 90) + "…";
        return t.getClass().getSimpleName() + (m.length() > 0 ? ": " + m : "");
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Entries are separated by a full-width semicolon, and an empty list gives an empty
            // string.
            if (i > 0) sb.append("；");
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    private static Resp read(java.net.HttpURLConnection c) throws IOException {
        // getResponseCode sends the request and throws IOException on connection failure, which
        // the fallback chain counts as a route failure.
        int code = c.getResponseCode();
        String location = c.getHeaderField("Location");

        List<String> setCookies = new ArrayList<>();
        Map<String, List<String>> headers = c.getHeaderFields();
        // Header names are matched case-insensitively, and the null key holding the status line is
        // skipped.
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            String key = e.getKey();
            if (key == null || !key.equalsIgnoreCase("Set-Cookie")) continue;
            List<String> vals = e.getValue();
            if (vals != null) setCookies.addAll(vals);
        }

        InputStream is = null;
        String body = "";
        try {
            // Statuses of 400 and above read the error stream, and failing to open either stream
            // leaves the body empty instead of throwing.
            is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        } catch (IOException ignored) {}
        if (is != null) {
            try {
                body = slurp(is);
            } finally {
                try { is.close(); } catch (IOException ignored) {}
            }
        }
        // Disconnects after the body is read, so a returned Resp never holds a live connection.
        c.disconnect();
        return new Resp(code, body, setCookies, location);
    }

    /** 二进制响应（{@link Http#getBytesViaDns}）。 */
    public static final class Bin {
        public final int code;
        public final byte[] data;
        public final String contentType;
        Bin(int code, byte[] data, String contentType) {
            this.code = code;
            // Null data becomes an empty array, so callers can use data.length directly.
            this.data = data == null ? new byte[0] : data;
            this.contentType = contentType;
        }
    }

    private static String slurp(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Collects 8 KB chunks and then decodes all bytes at once as UTF-8, so multi-byte
        // characters split across chunks still decode correctly.
        byte[] chunk = new byte[8192];
        int n;
        while ((n = is.read(chunk)) > 0) bos.write(chunk, 0, n);
        return new String(bos.toByteArray(), "UTF-8");
    }
}

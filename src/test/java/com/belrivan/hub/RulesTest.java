/*
 * Unit checks of three static helpers that need no screen: Cookies, which rewrites Set-Cookie
 * strings for the WebView, builds a Cookie header and extracts hosts; Friendly, which turns
 * exceptions and HTTP status codes into Chinese messages; and Links, which sorts URLs into the
 * hub's own hosts and outside ones. Each test feeds fixed inputs and compares exact strings or
 * prefixes, so any change to wording or attribute order fails here.
 */
package com.belrivan.hub;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Formats ms as an HTTP-style date in GMT with a US locale, so the Expires value is the same
     * whatever the machine's default locale and time zone.
     */
    private static String httpDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    @Test public void cookiesAreCompletedForTheWebView() {
        // A bare cookie gets every attribute in this order: Domain with a leading dot from the
        // host given, Path=/, Secure, a 30-day Max-Age (30 × 86400 = 2592000 s) and SameSite=Lax.
        assertEquals("sid=1; Domain=.c.d; Path=/; Secure; Max-Age=2592000; SameSite=Lax", Cookies.normalize("sid=1", "c.d"));
        // An explicit domain wins over the host argument and gets a leading dot. A lower-case
        // attribute name is accepted, HttpOnly and the given Max-Age stay, and SameSite=None
        // becomes Lax.
        assertEquals("sid=1; Domain=.x.y; Path=/a; Secure; HttpOnly; Max-Age=60; SameSite=Lax",
            Cookies.normalize("sid=1; domain=x.y; Path=/a; HttpOnly; Max-Age=60; SameSite=None", "c.d"));
        // An Expires one hour ahead is turned into Max-Age; the accepted range of 3501 to 3600
        // leaves room for time elapsed and for rounding down to seconds.
        String soon = Cookies.normalize("sid=1; Expires=" + httpDate(System.currentTimeMillis() + 3_600_000L), "c.d");
        long age = Long.parseLong(soon.replaceAll(".*Max-Age=(\\d+);.*", "$1"));
        assertTrue(soon, age > 3500 && age <= 3600);
        // An Expires already in the past falls back to the 30-day default rather than a zero or
        // negative age.
        assertTrue(Cookies.normalize("sid=1; Expires=" + httpDate(0), "c.d").contains("Max-Age=2592000;"));
        assertEquals("sid=1; Path=/; Secure; Max-Age=2592000; SameSite=Lax", Cookies.normalize("sid=1", "10.0.0.1"));
        // A cookie with no '=' or with an empty name gives null.
        assertNull(Cookies.normalize("flag; Path=/", "c.d"));
        assertNull(Cookies.normalize("=x", "c.d"));
        // Only the name=value part of each entry goes into the header; nulls and entries without
        // '=' are dropped.
        assertEquals("a=1; b=2", Cookies.header(Arrays.asList("a=1; Path=/", null, "b=2", "junk")));
        assertEquals("", Cookies.header(null));
        // apexOf keeps the last two labels, or three when the last two are com.cn as in this case,
        // and leaves an IP address as it is.
        assertEquals("c.d", Cookies.apexOf("a.b.c.d"));
        assertEquals("c.d", Cookies.apexOf("c.d"));
        assertEquals("home.com.cn", Cookies.apexOf("hub.home.com.cn"));
        assertEquals("10.0.0.1", Cookies.apexOf("10.0.0.1"));
        // hostOf lower-cases the host and drops the scheme, port and path; a string that does not
        // parse gives null.
        assertEquals("hub.example", Cookies.hostOf("https://Hub.Example:8443/x"));
        assertNull(Cookies.hostOf("::not a url"));
    }

    @Test public void friendlyMessagesNameTheCause() {
        assertTrue(Friendly.net(new UnknownHostException("h")).startsWith("域名解析失败"));
        assertTrue(Friendly.net(new SSLHandshakeException("x")).startsWith("证书校验失败：服务器 HTTPS"));
        assertTrue(Friendly.net(new CertificateException("x")).startsWith("证书校验失败：服务器 HTTPS"));
        assertTrue(Friendly.net(new SocketTimeoutException("t")).startsWith("连接超时"));
        assertTrue(Friendly.net(new ConnectException("refused")).startsWith("无法连接"));
        // An IOException is classed by its message: trust-anchor text counts as a certificate
        // failure, and the raw message follows on a second line in full-width brackets.
        assertEquals("证书校验失败：服务器证书不受信任或已过期。\n（Trust anchor for certification path not found.）",
            Friendly.net(new IOException("Trust anchor for certification path not found.")));
        assertTrue(Friendly.net(new IOException("Cleartext HTTP traffic to x not permitted")).startsWith("系统禁止明文 HTTP"));
        assertEquals("网络错误：IOException\n（boom）", Friendly.net(new IOException("boom")));
        // An exception that is not an IOException and has no message gets only its simple class
        // name, with no bracketed line.
        assertEquals("出错了：IllegalStateException", Friendly.net(new IllegalStateException()));
        assertEquals("未知错误。", Friendly.net(null));
        assertEquals("用户名或密码不正确。", Friendly.http(401));
        assertTrue(Friendly.http(403).contains("403"));
        assertTrue(Friendly.http(404).contains("404"));
        assertTrue(Friendly.http(429).contains("429"));
        // 401 has a fixed text; 403, 404 and 429 mention the code; 503 gets the server-error text
        // with its code; any other code, such as 400, falls back to HTTP plus the number.
        assertEquals("服务端出错（503），请稍后再试。", Friendly.http(503));
        assertEquals("请求失败：HTTP 400", Friendly.http(400));
    }

    @Test public void linksAreSortedIntoOwnAndExternal() {
        assertTrue(Links.isInternal("https://localhost:8443/x"));
        assertTrue(Links.isInternal("https://192.168.50.164/"));
        assertTrue(Links.isInternal("https://LAB-DOMAIN.example/"));
        assertTrue(Links.isInternal("https://a.b.lab-domain.example/"));
        // A subdomain must be joined by a dot, so a host that only ends with the same letters is
        // external.
        assertFalse(Links.isInternal("https://evil-lab-domain.example/"));
        assertFalse(Links.isInternal("https://example.org/"));
        assertFalse(Links.isInternal("mailto:a@b"));
        assertFalse(Links.isInternal(null));
        assertTrue(Links.isHttp("HTTPS://x"));
        // openExternal refuses a non-http scheme and returns false.
        assertFalse(Links.openExternal(TestHub.ctx(), "ftp://x"));
    }
}

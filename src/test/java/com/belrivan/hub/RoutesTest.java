/*
 * Tests Http's route fallback and PinnedTls against the hub at url() and port(). Routes covered
 * are the system route, a direct route under the canonical host name, a direct IP route and a
 * saved pin, plus the summary written when all of them fail. Http keeps this state in static
 * fields, so setUp clears the pin before each test. Further tests check that a POST with no reply
 * is sent once, NetPath's LAN probe and Entry's timing of two probes.
 */
package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import com.belrivan.hub.stub.StandInHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    private String hub;
    private int port;

    @Before public void setUp() {
        hub = url();
        port = port();
        // Clearing the static pin keeps one left by another test from changing the route.
        Http.pinIp = null;
        Http.pinHost = null;
    }

    /**
     * Writes a private static field by reflection, which forces Http to reload its saved pin or
     * NetPath to probe again.
     */
    private static void setStatic(Class<?> c, String field, Object v) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, v);
    }

    @Test public void theSystemRouteIsTriedFirst() throws Exception {
        // A reachable localhost hub is served by the system route and no pin is recorded.
        Http.Resp r = Http.get(hub + "/hub/ping", null);
        assertEquals(200, r.code);
        assertEquals("pong", r.body);
        assertEquals("system", Http.lastRoute);
        assertEquals(hub, Http.lastGoodBase);
        assertNull(Http.lastGoodPin);
        assertArrayEquals(Files.readAllBytes(cfg.apk.toPath()), Http.getBytes(hub + "/hub/update"));
        // The byte, DNS and binary helpers reach the same hub; services.json answers 401 without a
        // session.
        assertEquals(401, Http.getViaDns(hub + "/hub/services.json", null, 3000, 3000).code);
        Http.Bin b = Http.getBytesViaDns(hub + "/hub/dash.html", 3000, 3000);
        assertEquals(200, b.code);
        assertTrue(b.contentType.startsWith("text/html"));
    }

    @Test public void anUnreachableHostGoesCanonicalDirectWithTheCanonicalName() throws Exception {
        Http.Resp r = Http.postJson("https://nope.server.example:" + port + "/hub/api/login",
            "{\"username\":\"" + USER + "\",\"password\":\"" + PASS + "\"}", null);
        assertEquals(200, r.code);
        assertTrue(r.setCookies.get(0).startsWith("hub_session="));
        assertEquals("canonical-direct", Http.lastRoute);
        assertEquals("https://hub.server.example:" + port, Http.lastGoodBase);
        assertEquals("127.0.0.1", Http.lastGoodPin);
    }

    @Test public void aHostWithoutACanonicalFormGoesDirect() throws Exception {
        // The lab-domain host has no canonical form, so the route is plain direct and its label
        // carries the IP.
        assertEquals(200, Http.get("https://hub.lab-domain.example:" + port + "/hub/ping", null).code);
        assertEquals("direct:127.0.0.1", Http.lastRoute);
        assertEquals("127.0.0.1", Http.lastGoodPin);
    }

    @Test public void whenEveryRouteFailsTheSummaryListsThem() throws Exception {
        try {
            Http.get("https://nowhere.invalid:" + port + "/hub/ping", null);
            fail();
        } catch (Http.FallbackFailed e) {
            // The summary counts the 3 entries and lists each with its exception, starting with
            // the system route.
            assertTrue(e.detail, e.detail.startsWith("3 个入口均失败：系统(nowhere.invalid) UnknownHostException"));
            // The direct try fails because the certificate does not match nowhere.invalid.
            assertTrue(e.detail, e.detail.contains("直连(127.0.0.1) IOException: certificate hostname mismatch: nowhere.invalid"));
            // The thrown cause is the first failure, the UnknownHostException from the system
            // route.
            assertTrue(e.getCause() instanceof UnknownHostException);
        }
    }

    @Test public void aPostThatGetsNoReplyInTimeIsNotSentAgain() throws Exception {
        SSLContext ssl = StandInHub.tls(cfg.keystore, cfg.storePass);
        AtomicInteger posts = new AtomicInteger();
        try (ServerSocket silent = ssl.getServerSocketFactory().createServerSocket(0)) {
            Thread t = new Thread(() -> {
                try {
                    // The server reads one byte per connection and never replies, so the client
                    // times out.
                    while (true) { Socket s = silent.accept(); s.getInputStream().read(); posts.incrementAndGet(); }
                } catch (IOException closed) { }
            });
            t.setDaemon(true);
            t.start();
            try {
                Http.postJson("https://localhost:" + silent.getLocalPort() + "/hub/api/login", "{}", null);
                fail();
            } catch (SocketTimeoutException e) {
                // A count of 1 proves the POST was not sent again on another route after the
                // timeout.
                assertEquals(1, posts.get());
            }
        }
    }

    @Test public void aSavedPinIsRestoredAndDroppedWhenItFails() throws Exception {
        // Resetting pinLoaded makes init read the saved pin again; the host of the hub URL becomes
        // pinHost.
        setStatic(Http.class, "pinLoaded", false);
        prefs().setLastGood(hub, "pin", "127.0.0.1");
        Http.init(ctx());
        assertEquals("127.0.0.1", Http.pinIp);
        assertEquals("localhost", Http.pinHost);
        assertEquals(200, Http.get(hub + "/hub/ping", null).code);
        assertEquals("pin", Http.lastRoute);
        assertEquals("HubClient/1.0 (Android)", Http.UA);

        Http.pinIp = "127.0.0.9";   // 私网 pin 探不通：清掉，改走系统通道
        assertEquals(200, Http.get(hub + "/hub/ping", null).code);
        assertNull(Http.pinIp);
        assertEquals("system", Http.lastRoute);
    }

    @Test public void pinnedTlsReadsChunkedResponses() throws Exception {
        // The chunked 401 body is read in full through the pinned IP.
        Http.Resp r = PinnedTls.request(hub + "/hub/services.json", "GET", null, null, "127.0.0.1", 3000, 3000);
        assertEquals(401, r.code);
        assertEquals("{\"ok\":false,\"error\":\"login required\"}", r.body);
        Http.Bin b = PinnedTls.bin(hub + "/hub/dash.html", "127.0.0.1", 3000, 3000);
        assertEquals(200, b.code);
        assertTrue(new String(b.data, "UTF-8").endsWith("</html>"));
        try {
            // A URL whose host is an IP literal is refused, since it cannot be sent as SNI.
            PinnedTls.request("https://127.0.0.1:" + port + "/hub/ping", "GET", null, null, "127.0.0.1", 3000, 3000);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().startsWith("refuse IP-literal SNI"));
        }
    }

    @Test public void theLanProbeGivesNetLan() throws Exception {
        // Setting checkedAt to 0 forces a new probe instead of a cached result.
        setStatic(NetPath.class, "checkedAt", 0L);
        prefs().setHub(hub);
        NetPath.refresh(ctx());
        waitFor("lan", () -> "lan".equals(NetPath.kind()));
        assertEquals("net=lan", NetPath.navQuery());
        // On the LAN path, base returns the hub unchanged.
        assertEquals(hub, NetPath.base(hub));
    }

    @Test public void entryReportsTheBetterOfTwoProbesOrUnreachable() throws Exception {
        // Each callback writes its own slot, and the latch waits up to 20 seconds for both.
        final long[] ms = {0, 0};
        final CountDownLatch done = new CountDownLatch(2);
        Entry.ensure(hub, (label, v) -> { ms[0] = v; done.countDown(); });
        Entry.ensure("https://localhost:1", (label, v) -> { ms[1] = v; done.countDown(); });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(ms[0] > 0);
        // A good hub reports a positive time, while the unreachable port 1 reports -1.
        assertEquals(-1, ms[1]);
    }
}

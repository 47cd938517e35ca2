package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private String hub;

    @Before public void setUp() {
        hub = fresh();
    }

    private static WebActivity open(String url, String name) {
        Intent it = new Intent(ctx(), WebActivity.class).putExtra("url", url).putExtra("name", name);
        return Robolectric.buildActivity(WebActivity.class, it).setup().get();
    }

    /**
     * The screen has one WebView, found as the first in its view tree.
     */
    private static WebView web(WebActivity a) { return views(root(a), WebView.class).get(0); }

    /** 记录答复的证书请求。 */
    static final class Req extends ClientCertRequest {
        volatile PrivateKey key;
        volatile X509Certificate[] chain;
        volatile boolean cancelled;
        @Override public String[] getKeyTypes() { return new String[]{"RSA"}; }
        @Override public Principal[] getPrincipals() { return null; }
        @Override public String getHost() { return "localhost"; }
        @Override public int getPort() { return 443; }
        @Override public void proceed(PrivateKey k, X509Certificate[] c) { key = k; chain = c; }
        @Override public void ignore() {}
        @Override public void cancel() { cancelled = true; }
    }

    @Test public void aTilesPageLoadsWithTheSession() {
        // Logging in first, and waiting for HubActivity to start, makes sure the session is saved
        // before the page opens.
        LoginActivityTest.fill(hub, USER, PASS);
        nextStarted("HubActivity");
        WebActivity a = open(hub + "/photos/", "相册");
        assertEquals(hub + "/photos/", shadowOf(web(a)).getLastLoadedUrl());
        // The cookie the WebView holds for the page must contain the saved session, so the page
        // loads as the logged-in user.
        assertTrue(CookieManager.getInstance().getCookie(hub + "/photos/").contains(prefs().sess()));
        assertNotNull(text(a, "相册"));
    }

    @Test public void externalLinksLeaveAndInternalOnesStay() {
        WebActivity a = open(hub + "/", null);
        // With no name given, the host is shown as the title.
        assertNotNull(text(a, "localhost"));
        WebViewClient c = shadowOf(web(a)).getWebViewClient();
        // An address on the lab domain counts as internal, so the WebView keeps it (false) and
        // nothing else is started.
        assertFalse(c.shouldOverrideUrlLoading(web(a), "https://nas.lab-domain.example/files"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // An outside address is taken over (true) and handed to another app with ACTION_VIEW.
        assertTrue(c.shouldOverrideUrlLoading(web(a), "https://example.org/news"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/news", out.getDataString());
        assertFalse(c.shouldOverrideUrlLoading(web(a), "intent://x"));
    }

    @Test public void aClientCertificateRequestIsAnsweredFromTheImportedDeviceCertificate() throws Exception {
        WebActivity a = open(hub + "/", "页");
        WebViewClient c = shadowOf(web(a)).getWebViewClient();
        Req none = new Req();
        // Without an imported device certificate the request is cancelled and a toast tells the
        // user to import one.
        c.onReceivedClientCertRequest(web(a), none);
        waitFor("cancel", () -> none.cancelled);
        assertTrue(ShadowToast.showedToast("请先导入设备证书"));

        // Copying the test p12 to the place ClientCert reads from, plus saving its password,
        // stands in for an import through settings.
        Files.copy(new File(System.getProperty("device.p12")).toPath(), ClientCert.p12File(a).toPath(), StandardCopyOption.REPLACE_EXISTING);
        prefs().setDeviceCertPass("devpass");
        Req req = new Req();
        c.onReceivedClientCertRequest(web(a), req);
        waitFor("proceed", () -> req.key != null);
        // The request is answered with a key and a chain whose first certificate is the device
        // certificate, CN=pad-01, and is not cancelled.
        assertTrue(req.chain[0].getSubjectX500Principal().getName().contains("CN=pad-01"));
        assertFalse(req.cancelled);
    }

    @Test public void backGoesThroughHistoryThenCloses() {
        WebActivity a = open(hub + "/", "页");
        shadowOf(web(a)).setCanGoBack(true);
        // While the WebView has history, back goes back one page and the screen stays open;
        // without history it closes.
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void aMissingUrlSaysSoAndCloses() {
        // Without a url extra the activity finishes during setup and tells the user so in a toast.
        WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(ctx(), WebActivity.class)).setup().get();
        assertTrue(a.isFinishing());
        assertTrue(ShadowToast.showedToast("没有要打开的地址"));
    }
}

/*
 * Drives DashboardActivity under Robolectric and fires its WebViewClient callbacks by hand: page
 * finished, link loads, load errors and renderer exits. Each test opens a new activity and finds
 * its WebView in the view tree. It then checks what the client loaded or evaluated, which activity
 * it started and which toast it showed. req and CRASH are small framework objects that fill in
 * only the values these callbacks are given. started turns the next launched Intent into one
 * string, so a link's routing can be compared in a single assertion.
 */
package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private String hub;

    /**
     * The value from fresh() is saved as the hub, so the dashboard URL the activity builds starts
     * with it, as the first test checks.
     */
    @Before public void setUp() {
        hub = fresh();
        prefs().setHub(hub);
    }

    /**
     * setup() runs the whole create, start and resume lifecycle; PhotoBackupTest also calls this
     * to reach the backup buttons on the dashboard.
     */
    static DashboardActivity open() { return Robolectric.buildActivity(DashboardActivity.class).setup().get(); }

    /**
     * Takes the first WebView under the activity root, so after a renderer rebuild it returns the
     * replacement view rather than the destroyed one.
     */
    static WebView web(DashboardActivity a) { return views(root(a), WebView.class).get(0); }

    /**
     * Only the URL and the main-frame flag vary; every request is otherwise a GET with a gesture,
     * no redirect and null headers.
     */
    private static WebResourceRequest req(final String url, final boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Reports a crash with priority 0 and is reused for both renderer exits in the rebuild test.
     */
    private static final RenderProcessGoneDetail CRASH = new RenderProcessGoneDetail() {
        public boolean didCrash() { return true; }
        public int rendererPriorityAtExit() { return 0; }
    };

    private static String started(DashboardActivity a) {
        Intent it = shadowOf(a).getNextStartedActivity();
        return it == null ? null : it.getComponent() == null ? it.getAction() + " " + it.getDataString()
            : it.getComponent().getShortClassName() + " " + it.getStringExtra("url");
    }

    @Test public void loadsTheDashboardPageWithTheNetworkPath() {
        DashboardActivity a = open();
        // The net value must be exactly lan, v6 or vps, and quoting the prefix keeps its dots and
        // question mark literal in the regex.
        assertTrue(shadowOf(web(a)).getLastLoadedUrl().matches(java.util.regex.Pattern.quote(hub + "/hub/dash.html?net=") + "(lan|v6|vps)"));
        // The loading text "正在加载仪表盘…" is on screen while the page loads.
        assertNotNull(text(a, "正在加载仪表盘…"));
    }

    @Test public void theCachedAnswersRenderFirstAndLiftTheSkeleton() {
        // A cached answer in prefs is handed to Dash.render as soon as the page finishes, before
        // any fresh data arrives.
        prefs().setDashCache("{\"summary\":{\"services\":3}}");
        DashboardActivity a = open();
        WebView w = web(a);
        shadowOf(w).getWebViewClient().onPageFinished(w, hub + "/hub/dash.html");
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("Dash.render({\"summary\":{\"services\":3}})"));
        // The skeleton is the parent view of the loading text, and it stays visible until the
        // render call reports back.
        android.view.View skeleton = (android.view.View) text(a, "正在加载仪表盘…").getParent();
        assertEquals(android.view.View.VISIBLE, skeleton.getVisibility());
        // A value passed to the evaluation callback means the render completed, and only then is
        // the skeleton set to GONE.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(android.view.View.GONE, skeleton.getVisibility());
    }

    @Test public void homerLinksDoWhatRouteSays() {
        DashboardActivity a = open();
        WebView w = web(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        assertTrue(c.shouldOverrideUrlLoading(w, req("homer://open?url=https%3A%2F%2Flocalhost%2Fnas%2F&name=NAS", true)));
        assertEquals(".WebActivity https://localhost/nas/", started(a));
        assertTrue(c.shouldOverrideUrlLoading(w, "homer://settings"));
        assertEquals(".SettingsActivity null", started(a));
        assertTrue(c.shouldOverrideUrlLoading(w, "homer://chat"));
        assertEquals(".WebActivity https://chat.homer.example/", started(a));
        assertTrue(c.shouldOverrideUrlLoading(w, "homer://con"));
        assertEquals(".WebActivity " + hub + "/con/", started(a));
        // all starts nothing; it evaluates script on the current page that mentions card-svc.
        assertTrue(c.shouldOverrideUrlLoading(w, "homer://all"));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("card-svc"));
        // open without a url parameter and an unknown action are still consumed, and only show a
        // toast; the unknown action's toast names it.
        assertTrue(c.shouldOverrideUrlLoading(w, "homer://open"));
        assertTrue(ShadowToast.showedToast("链接无效"));
        assertTrue(c.shouldOverrideUrlLoading(w, "homer://zap"));
        assertTrue(ShadowToast.showedToast("未识别的动作：zap"));
        // An outside https link goes to an ACTION_VIEW intent, while the lab-domain host stays in
        // WebActivity, and about:blank is left to the WebView (false).
        assertTrue(c.shouldOverrideUrlLoading(w, "https://example.org/x"));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/x", started(a));
        assertTrue(c.shouldOverrideUrlLoading(w, "https://grafana.lab-domain.example/"));
        assertEquals(".WebActivity https://grafana.lab-domain.example/", started(a));
        assertFalse(c.shouldOverrideUrlLoading(w, "about:blank"));
    }

    @Test public void theWarmUpStoresTheHubAnswers() throws Exception {
        // Signs in through the real form first, then opens the dashboard and polls until a
        // dashboard cache shows up in prefs.
        LoginActivityTest.fill(hub, USER, PASS);
        nextStarted("HubActivity");
        open();
        waitFor("dash cache", () -> prefs().dashCache() != null);
        JSONObject c = new JSONObject(prefs().dashCache());
        // The cache is one JSON object with a key per answer; summary.services and the services
        // array both count 3 here.
        for (String k : new String[]{"summary", "mc", "backups", "alerts", "chat", "services"}) assertTrue(k, c.has(k));
        assertEquals(3, c.getJSONObject("summary").getInt("services"));
        assertEquals(3, c.getJSONObject("services").getJSONArray("services").length());
    }

    @Test public void aMainFrameErrorFallsBackOnceAndOnlyOnce() {
        DashboardActivity a = open();
        WebView w = web(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // An error on a subresource (not the main frame) shows no toast and does nothing.
        c.onReceivedError(w, req(hub + "/x.png", false), null);
        assertFalse(ShadowToast.showedToast("仪表盘加载失败，已切回服务列表"));
        // Loading about:blank between steps shows whether the next error triggers another reload.
        w.loadUrl("about:blank");
        // A main-frame 404 shows a toast and reloads the dashboard URL with its net query.
        c.onReceivedHttpError(w, req(hub + "/hub/dash.html", true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertTrue(ShadowToast.showedToast("仪表盘页面不存在，已切回服务列表"));
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith(hub + "/hub/dash.html?net="));
        w.loadUrl("about:blank");
        // A second main-frame error shows no toast and leaves about:blank in place, so the
        // fallback runs only once.
        c.onReceivedError(w, req(hub + "/hub/dash.html", true), null);
        assertFalse(ShadowToast.showedToast("仪表盘加载失败，已切回服务列表"));
        assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
    }

    @Test public void aRendererExitRebuildsOnceThenFallsBack() {
        DashboardActivity a = open();
        WebView first = web(a);
        // The first crash returns true and, once the looper runs, swaps in a new WebView, destroys
        // the old one and reloads the dashboard.
        assertTrue(shadowOf(first).getWebViewClient().onRenderProcessGone(first, CRASH));
        idle();
        WebView second = web(a);
        assertNotSame(first, second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(shadowOf(second).getLastLoadedUrl().startsWith(hub + "/hub/dash.html?net="));
        // A second crash shows a toast and falls back without building another view, so the second
        // WebView stays in place.
        shadowOf(second).getWebViewClient().onRenderProcessGone(second, CRASH);
        idle();
        assertTrue(ShadowToast.showedToast("页面渲染进程反复退出，已切回服务列表"));
        assertSame(second, web(a));
    }
}

/*
 * Test helper: the stand-in hub in this JVM on a free port, the gallery folder, and small waits
 * and view look-ups for screens that work on background threads.
 */
package com.belrivan.hub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.belrivan.hub.stub.StandInHub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowApplication;

final class TestHub {
    /**
     * The only account registered on the hub; tests log in with these.
     */
    static final String USER = "alice", PASS = "s3cret";
    /**
     * Three services, two in the same group and one, the router, with no group; every call to
     * url() writes this list back to the hub's services file.
     */
    static final String SERVICES = "{\"services\":[{\"id\":\"photos\",\"name\":\"相册\",\"url\":\"https://localhost/photos/\",\"group\":\"媒体\"},"
        + "{\"id\":\"router\",\"name\":\"路由器\",\"url\":\"https://localhost/router/\"},"
        + "{\"id\":\"movies\",\"name\":\"影音\",\"url\":\"https://localhost/media/\",\"group\":\"媒体\"}]}";
    /**
     * Package-visible so tests can change fields after the hub has started; UpdaterTest relies on
     * the hub picking up a new versionCode and package without a restart.
     */
    static StandInHub.Config cfg;
    private static StandInHub hub;

    private TestHub() {}

    /** 替身 hub 的地址；首次调用时启动。 */
    static synchronized String url() {
        try {
            if (hub == null) {
                File root = Files.createTempDirectory("hub").toFile();
                cfg = new StandInHub.Config();
                cfg.keystore = new File(System.getProperty("hub.tls.keystore"));
                cfg.accounts.put(USER, PASS);
                cfg.services = new File(root, "services.json");
                cfg.apk = new File(root, "hub.apk");
                // The served package starts as the seed-1 zip with version 1 and name 1.0, which
                // UpdaterTest treats as the installed version.
                apk(cfg.apk, 1);
                cfg.versionCode = 1;
                cfg.versionName = "1.0";
                cfg.store = new File(root, "store");
                hub = new StandInHub(cfg).start();
            }
            // Rewritten on every call, not just at start-up, so a test that replaced the list gets
            // the default back the next time an address is asked for.
            services(SERVICES);
            return "https://localhost:" + hub.port();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static int port() { url(); return hub.port(); }

    /** 每个测试的起点：替身 hub 的地址，WebView 里没有 cookie。 */
    static String fresh() {
        // No callback is passed, so the call does not wait for the cookies to be removed.
        CookieManager.getInstance().removeAllCookies(null);
        return url();
    }

    static void services(String json) throws Exception {
        Files.write(cfg.services.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** 一个 40KB 的 zip，当作更新包。 */
    static void apk(File f, int seed) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(f))) {
            // Level 0 keeps the compressed size close to the raw 40000 bytes, so packages built
            // from different seeds are about the same size.
            z.setLevel(0);
            z.putNextEntry(new ZipEntry("classes.dex"));
            byte[] b = new byte[40000];
            // A fixed seed gives the same bytes each time: seed 1 rebuilds the default package
            // exactly, while seed 2 gives different content of the same length.
            new java.util.Random(seed).nextBytes(b);
            z.write(b);
            z.closeEntry();
        }
    }

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static Prefs prefs() { return new Prefs(ctx()); }

    /**
     * Runs every task already queued on the main looper, including ones posted there by background
     * threads.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** 边跑主线程消息边等，最多 20 秒。 */
    static void waitFor(String what, BooleanSupplier ok) {
        // Polls every 20 ms for up to 20000 ms, idling the main looper each round so results
        // posted by background threads get delivered; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** 等下一个被启动的 activity。 */
    static Intent nextStarted(String what) {
        ShadowApplication app = shadowOf((android.app.Application) ctx());
        // A one-element array lets the lambda hand the intent out; each call to
        // getNextStartedActivity removes that intent, so it must be kept on the call that returns
        // it.
        Intent[] got = new Intent[1];
        waitFor(what, () -> (got[0] = app.getNextStartedActivity()) != null);
        return got[0];
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    /**
     * Depth-first with the parent before its children, so index 0 of the result is the first match
     * in tree order.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** 文字恰好是 text 的 TextView；没有返回 null。 */
    static TextView text(Activity a, String text) {
        // Exact match on the characters, which also works when the view holds styled text rather
        // than a String.
        for (TextView t : views(root(a), TextView.class)) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    static void click(Activity a, String text) {
        TextView t = text(a, text);
        if (t == null) fail("no view with text " + text);
        t.performClick();
    }

    /**
     * Unlike text(), this matches any TextView that contains the part anywhere.
     */
    static boolean shows(Activity a, String part) {
        for (TextView t : views(root(a), TextView.class)) if (t.getText().toString().contains(part)) return true;
        return false;
    }
}

/*
 * Runs photo backup rounds against a temporary gallery served through GalleryProvider at the
 * MediaStore authority; uploads land under cfg.store. Rounds start from the dashboard buttons,
 * from runManual or from maybeRun, and run in the background. Tests therefore poll running(), and
 * tearDown waits for any round to end before the next test. Assertions read the counters in prefs,
 * the phase, the live log, toasts and the stored files.
 */
package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.belrivan.hub.stub.GalleryProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoBackupTest {
    private String hub;
    private File gallery;
    private long t0;

    @Before public void setUp() throws Exception {
        hub = fresh();
        gallery = Files.createTempDirectory("gallery").toFile();
        GalleryProvider.dir = gallery;
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        // t0 is one hour ago in seconds, so each photo dated t0+n is in the past and sorts by its
        // offset.
        t0 = System.currentTimeMillis() / 1000L - 3600;
        PhotoBackup.clearLive();
    }

    @After public void tearDown() {
        waitFor("round end", () -> !PhotoBackup.running());
    }

    /**
     * The content is random but seeded from the name and the time, so each file differs. The
     * modified time is the added time converted from seconds to milliseconds.
     */
    private File photo(String name, int size, long added) throws Exception {
        byte[] b = new byte[size];
        new Random(name.hashCode() + added).nextBytes(b);
        File f = new File(gallery, name);
        Files.write(f.toPath(), b);
        f.setLastModified(added * 1000L);
        return f;
    }

    private static void grant() {
        shadowOf((Application) ctx()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static void onWifi() {
        ConnectivityManager cm = ctx().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Runs the main looper two seconds ahead so posted UI updates appear.
     */
    private static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    @Test public void aManualRoundFromTheCardUploadsNewPhotosAndBackfillSkipsKnownOnes() throws Exception {
        LoginActivityTest.fill(hub, USER, PASS);
        nextStarted("HubActivity");
        photo("a.jpg", 50_000, t0);
        photo("notes.txt", 100, t0 + 5);
        // notes.txt is not counted, so the scan sees 3. big.jpg is 5 MiB plus 17 bytes and must
        // arrive byte for byte.
        File big = photo("big.jpg", 5 * 1024 * 1024 + 17, t0 + 10);
        photo("c.png", 70_000, t0 + 20);
        grant();
        DashboardActivity a = DashboardActivityTest.open();
        click(a, "立即备份");
        waitFor("round", () -> !PhotoBackup.running());
        tick();
        assertEquals("已完成", PhotoBackup.phase());
        assertEquals(3, prefs().photoDone());
        // The last timestamp becomes t0+20, the newest uploaded photo.
        assertEquals(t0 + 20, prefs().photoLastTs());
        assertTrue(ShadowToast.showedToast("已上传 3 张"));
        File stored = new File(cfg.store, "robolectric/big.jpg");
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(stored.toPath()));
        assertNotNull(text(a, "已完成"));
        assertNotNull(text(a, "本次扫描 3 张 · 已处理 3 张"));
        assertTrue(PhotoBackup.liveText().contains("走局域网通道（127.0.0.1）"));
        click(a, "日志");
        assertTrue(shows(a, "本轮：扫描 3，新增 3，跳过 0，失败 0"));

        File apk = cfg.apk;
        cfg.apk = null;   // latest.json 404：局域网探测不通，走公网通道
        try {
            click(a, "补传历史照片");
            waitFor("backfill", () -> !PhotoBackup.running());
        } finally { cfg.apk = apk; }
        // Backfill rescans the same three photos, finds them all on the hub and skips them, so
        // photoDone stays 3.
        assertEquals(3, prefs().photoSkip());
        assertEquals(3, prefs().photoDone());
        assertTrue(ShadowToast.showedToast("跳过重复 3 张（库里已有）"));
        assertTrue(PhotoBackup.liveText().contains("走公网通道"));
        assertTrue(PhotoBackup.liveText().contains("查重 3 张 → 已知 3 张"));
    }

    @Test public void aPhotoThatFailsIsPickedUpAgainAfterLaterOnesSucceed() throws Exception {
        LoginActivityTest.fill(hub, USER, PASS);
        nextStarted("HubActivity");
        photo("x1.jpg", 3000, t0);
        File x2 = photo("x2.jpg", 3000, t0 + 10);
        photo("x3.jpg", 3000, t0 + 20);
        File blocked = new File(cfg.store, "robolectric/x2.jpg");
        // A directory at x2's storage path makes that one upload fail.
        assertTrue(blocked.mkdirs());   // hub 存不下 x2
        grant();
        PhotoBackup.runManual(ctx());
        waitFor("round", () -> !PhotoBackup.running());
        assertEquals(1, prefs().photoLastFail());
        // In round 1, x1 and x3 upload and x2 fails. The last timestamp stops at t0+9, one second
        // before the failed photo, so the next round rescans from x2.
        assertEquals(t0 + 9, prefs().photoLastTs());
        assertTrue(blocked.delete());
        PhotoBackup.runManual(ctx());
        waitFor("second round", () -> !PhotoBackup.running());
        // Once the directory is deleted, round 2 uploads x2 and the timestamp moves on to t0+20.
        assertEquals(0, prefs().photoLastFail());
        assertArrayEquals(Files.readAllBytes(x2.toPath()), Files.readAllBytes(blocked.toPath()));
        assertEquals(t0 + 20, prefs().photoLastTs());
    }

    @Test public void automaticRoundsSkipWithTheirReasons() throws Exception {
        Context c = ctx();
        Prefs p = prefs();
        p.setPhotoLastSkipReason("");
        PhotoBackup.maybeRun(c);
        // With auto backup off, maybeRun returns without recording any reason.
        assertEquals("", p.photoLastSkipReason());
        p.setPhotoAuto(true);
        PhotoBackup.maybeRun(c);
        // Each condition is cleared in turn to reach the next reason: permission, then Wi-Fi, then
        // battery at 10 percent.
        assertEquals("无相册权限", p.photoLastSkipReason());
        grant();
        PhotoBackup.maybeRun(c);
        assertEquals("非 Wi-Fi", p.photoLastSkipReason());
        onWifi();
        shadowOf(c.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10);
        PhotoBackup.maybeRun(c);
        assertEquals("电量过低", p.photoLastSkipReason());
        shadowOf(c.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // With 19 hours since the last run, nothing starts and no reason is set.
        p.setPhotoLastRun(System.currentTimeMillis() - 19 * 3600_000L);
        p.setPhotoLastSkipReason("");
        PhotoBackup.maybeRun(c);
        assertFalse(PhotoBackup.running());
        assertEquals("", p.photoLastSkipReason());
        // At 21 hours a round starts; it finds no new photos and stores that as its reason.
        p.setPhotoLastRun(System.currentTimeMillis() - 21 * 3600_000L);
        PhotoBackup.maybeRun(c);
        assertTrue(PhotoBackup.running());
        waitFor("round", () -> !PhotoBackup.running());
        assertEquals("没有新照片", p.photoLastSkipReason());
    }

    @Test public void fiveFailuresInARowStopTheRound() throws Exception {
        for (int i = 0; i < 7; i++) photo("p" + i + ".jpg", 1000, t0 + i);
        grant();
        // Pointing the hub at localhost port 1 makes every upload fail.
        prefs().setHub("https://localhost:1");
        PhotoBackup.runManual(ctx());
        // Waits up to 60 seconds for the round to end.
        long end = System.currentTimeMillis() + 60_000;
        while (PhotoBackup.running() && System.currentTimeMillis() < end) Thread.sleep(100);
        Prefs p = prefs();
        // Of seven photos, the round stops after 5 failures in a row, leaves the last timestamp at
        // 0 and ends in the failed phase.
        assertEquals("连续失败 5 张，已停止本轮", p.photoLastSkipReason());
        assertEquals(5, p.photoLastFail());
        assertEquals(0, p.photoLastTs());
        assertEquals("失败", PhotoBackup.phase());
        assertTrue(PhotoBackup.status(ctx()).contains("失败 5"));
    }
}

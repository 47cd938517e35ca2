package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private String hub;
    private Activity act;

    @Before public void setUp() {
        hub = url();
        // A plain Activity is enough as the host for the updater's dialogs and started activities.
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The hub is shared by all tests, so the raised version and a swapped package must be undone
     * here.
     */
    @After public void tearDown() throws Exception {
        cfg.versionCode = 1;
        apk(cfg.apk, 1);
    }

    /** 检查更新并等到「发现新版本」，点「下载并安装」。 */
    private void offerAndAccept() {
        // Version 2 on the hub against the installed 1.0 makes the automatic check (false) offer
        // an update.
        cfg.versionCode = 2;
        cfg.versionName = "2.0";
        Updater.check(act, hub, false);
        waitFor("offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("当前 v1.0，最新版 v2.0"));
        // Clearing the latest dialog before clicking lets a later wait see only a dialog shown
        // after the download.
        ShadowAlertDialog.reset();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void aNewerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // With install permission already granted, the flow goes straight to the installer without
        // asking.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        offerAndAccept();
        Intent inst = nextStarted("installer");
        assertEquals(Intent.ACTION_VIEW, inst.getAction());
        // The package is passed through ApkProvider's content URI with the package-archive type
        // and a read grant, not as a file path.
        assertEquals(ApkProvider.uriFor(), inst.getData());
        assertEquals("application/vnd.android.package-archive", inst.getType());
        assertTrue((inst.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file and what the provider serves must both equal the hub's package byte
        // for byte.
        byte[] want = Files.readAllBytes(cfg.apk.toPath());
        assertArrayEquals(want, Files.readAllBytes(ApkProvider.fileFor(act).toPath()));
        try (InputStream in = act.getContentResolver().openInputStream(ApkProvider.uriFor())) {
            assertArrayEquals(want, in.readAllBytes());
        }
    }

    @Test public void withoutTheInstallPermissionItAsksForIt() {
        // No permission grant here, so after the download a second dialog asks for it, and its
        // button opens the unknown-sources settings screen.
        offerAndAccept();
        waitFor("permission dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("还需要允许安装应用", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test public void aWrongSha256ShowsTheDownloadFailedDialog() throws Exception {
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        cfg.versionCode = 2;
        Updater.check(act, hub, false);
        waitFor("offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        // The package is replaced after the offer was shown but before it is accepted, with the
        // same length, so only the sha256 check can catch the difference.
        apk(cfg.apk, 2);   // 同样大小、不同内容
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载失败", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("sha256 不符"));
        // A file that fails the check must not be left where the installer would find it.
        assertFalse(ApkProvider.fileFor(act).exists());
    }

    @Test public void noOfferIsShownOnceTheScreenIsClosed() {
        cfg.versionCode = 2;
        Updater.check(act, hub, false);
        // The screen is closed before the background check can answer; the wait on the HOMER log
        // line shows the check did finish, and still no dialog may appear.
        act.finish();
        waitFor("check", () -> ShadowLog.getLogsForTag("HOMER").stream().anyMatch(l -> l.msg.startsWith("update latest=2")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void aManualCheckAtTheSameVersionSaysItIsTheLatest() {
        // A manual check (true) with no newer version says so in a toast instead of staying
        // silent, and opens no dialog.
        Updater.check(act, hub, true);
        waitFor("toast", () -> ShadowToast.showedToast("已经是最新版本 v1.0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

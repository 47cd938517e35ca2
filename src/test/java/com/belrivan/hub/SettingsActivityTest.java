package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before public void setUp() { prefs().setHub(url()); }

    /**
     * setup() runs create, start and resume, so the returned screen is fully laid out.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Matches by prefix because a switch label may carry more text after the words looked for; the
     * AssertionError fails the test by naming the missing label.
     */
    private static Switch toggle(Activity a, String label) {
        for (Switch s : views(root(a), Switch.class)) if (s.getText().toString().startsWith(label)) return s;
        throw new AssertionError("no switch " + label);
    }

    /** 点导入、从文件选择器带回 p12、在口令框里填 pass 并确认。 */
    private static void importP12(SettingsActivity a, String pass) {
        click(a, "导入 .p12 文件");
        // The import button asks for a document with startActivityForResult; the test takes that
        // intent from the shadow and checks its action before answering.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The p12 path comes from the device.p12 system property, which the test run must set.
        Uri p12 = Uri.fromFile(new File(System.getProperty("device.p12")));
        // Answering with the same intent lets Robolectric route the result to the activity's
        // onActivityResult, which then shows the password prompt.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(p12));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The password field is the first EditText in the latest dialog's view tree.
        views(d.getWindow().getDecorView(), EditText.class).get(0).setText(pass);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the import, so the result is on screen before the
        // caller checks it.
        idle();
    }

    @Test public void importingAP12ShowsItsCnOrThatThePasswordIsWrong() {
        SettingsActivity a = open();
        assertNotNull(text(a, "未安装"));
        importP12(a, "devpass");
        // With the right password the status shows the certificate's CN and expiry, and the
        // password is saved.
        assertTrue(shows(a, "CN=pad-01  有效期至 "));
        assertEquals("devpass", prefs().deviceCertPass());
        importP12(a, "wrong");
        // A second import with a wrong password replaces the status with the error text, matched
        // exactly.
        assertNotNull(text(a, "口令错误或文件损坏"));
    }

    @Test public void keepAliveStartsAndStopsAtOnce() {
        SettingsActivity a = open();
        Switch keep = toggle(a, "保持服务连接");
        // Keep-alive is on by default, so the first click turns it off.
        assertTrue(keep.isChecked());
        keep.performClick();
        assertFalse(prefs().keepAlive());
        // Turning it off both saves false and stops the KeepAlive service straight away; the next
        // click starts it again.
        assertEquals(KeepAlive.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
        keep.performClick();
        assertEquals(KeepAlive.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void theLockSwitchSaysSoWhereNoLockCanWork() {
        ((ShadowBiometricManager) Shadow.extract(ctx().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        SettingsActivity a = open();
        Switch lock = toggle(a, "打开 app 时解锁");
        lock.performClick();
        // The switch is put back to off, nothing is saved, and the reason is shown on screen.
        assertFalse(lock.isChecked());
        assertFalse(prefs().bio());
        assertTrue(shows(a, "无法开启应用锁"));
    }

    @Test public void automaticPhotoBackupAsksForThePermission() {
        SettingsActivity a = open();
        toggle(a, "自动备份").performClick();
        assertTrue(prefs().photoAuto());
        // Turning on auto backup saves it and requests exactly the one permission named by
        // PhotoBackup.permName().
        assertArrayEquals(new String[]{PhotoBackup.permName()}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The Wi-Fi-only switch starts checked, since one click leaves the saved value false.
        toggle(a, "仅在 Wi-Fi").performClick();
        assertFalse(prefs().photoWifiOnly());
        // The screen reports a scan that found no photos.
        assertTrue(shows(a, "本次扫描 0 张"));
    }

    @Test public void choosingDarkBringsTheServiceListBackDark() {
        // Light is saved first so that the hub screen starts light and the change to dark can be
        // seen.
        prefs().setTheme("light");
        ActivityController<HubActivity> hub = Robolectric.buildActivity(HubActivity.class,
            new Intent(ctx(), HubActivity.class).putExtra("services", SERVICES)).setup();
        assertFalse(Theme.dark);
        // Pausing and stopping the hub screen mimics leaving it to open settings.
        hub.pause().stop();
        SettingsActivity s = open();
        click(s, "深色");
        assertEquals("dark", prefs().theme());
        // Choosing dark saves "dark" and flips the static Theme.dark at once, before any screen is
        // recreated.
        assertTrue(Theme.dark);
        // Restarting and resuming the stopped hub screen, then idling, must leave its window
        // background in the dark Theme.bg colour, 0xff0e1014.
        hub.restart().resume();
        idle();
        HubActivity back = hub.get();
        assertEquals(Theme.bg, ((ColorDrawable) back.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xff0e1014, Theme.bg);
    }
}

/*
 * Tests LoginActivity: the form, the shortcut for a saved session, expired mode and the biometric
 * app lock. Other tests use fill to sign in through the real form. It fills the first three
 * EditTexts with the hub URL, the user and the password, in that order, and clicks the login
 * button.
 */
package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private String hub;

    @Before public void setUp() {
        hub = fresh();
    }

    /** 在登录页填表并点登录，返回页面。 */
    static LoginActivity fill(String hub, String user, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<EditText> f = views(root(a), EditText.class);
        // The hub is typed with a trailing slash, yet the sign-in test expects the hub extra
        // without it.
        f.get(0).setText(hub + "/");
        f.get(1).setText(user);
        f.get(2).setText(pass);
        click(a, "登录");
        return a;
    }

    @Test public void signInReachesTheServiceListWithTheSession() {
        // After sign-in, prefs hold the hub_session cookie, the user and the last base, and the
        // WebView cookie store holds the same session for the hub.
        fill(hub, USER, PASS);
        Intent it = nextStarted("HubActivity");
        assertEquals(HubActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(hub, it.getStringExtra("hub"));
        assertTrue(it.getStringExtra("services").contains("路由器"));
        Prefs p = prefs();
        assertTrue(p.sess().startsWith("hub_session="));
        assertEquals(USER, p.user());
        assertEquals(hub, p.lastBase());
        assertTrue(CookieManager.getInstance().getCookie(hub + "/").contains(p.sess()));
    }

    @Test public void wrongPasswordShowsTheHubsAnswerAndStays() {
        LoginActivity a = fill(hub, USER, "nope");
        // The 401 message appears only after the request returns, so the test polls; the form
        // stays open and no session is saved.
        waitFor("401 message", () -> shows(a, Friendly.http(401)));
        assertFalse(a.isFinishing());
        assertNull(prefs().sess());
    }

    @Test public void anEmptyFieldIsRefusedWithoutARequest() {
        // An empty password is refused before any request, so lastBase stays unset.
        LoginActivity a = fill(hub, USER, "");
        assertTrue(shows(a, "请填写"));
        assertNull(prefs().lastBase());
    }

    @Test public void aSavedSessionGoesStraightOn() {
        // A saved hub plus a hub_session cookie skips the form and goes straight to HubActivity.
        prefs().setHub(hub);
        CookieManager.getInstance().setCookie(hub + "/", "hub_session=abc");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(HubActivity.class.getName(), nextStarted("HubActivity").getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void expiredShowsTheFormEvenWithACookie() {
        prefs().setHub(hub);
        CookieManager.getInstance().setCookie(hub + "/", "hub_session=abc");
        // expired=true overrides that shortcut: the form shows the expired notice and prefills the
        // hub field.
        Intent it = new Intent(ctx(), LoginActivity.class).putExtra("expired", true);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
        assertFalse(a.isFinishing());
        assertTrue(shows(a, "登录已过期"));
        assertEquals(hub, views(root(a), EditText.class).get(0).getText().toString());
    }

    @Test public void theAppLockGatesTheScreenAndCancelCloses() {
        prefs().setBio(true);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the lock on, no form fields exist until authentication succeeds, and idle lets the
        // success callback build them.
        assertTrue(views(root(a), EditText.class).isEmpty());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(3, views(root(a), EditText.class).size());

        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Cancelling the prompt finishes the activity instead of showing the form.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        idle();
        assertTrue(b.isFinishing());
    }
}

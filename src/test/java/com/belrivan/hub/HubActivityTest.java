/*
 * Tests HubActivity, the screen of grouped service tiles. It is started either from an Intent
 * carrying a hub and a services JSON string, or from a real sign-in through
 * LoginActivityTest.fill. The tests cover group order, refresh and silent updates on resume, the
 * 401 path, logout, the empty and broken list states, tile clicks and the biometric lock after
 * time away. Assertions read the TextView texts in view-tree order, the next started Intent, prefs
 * and toasts.
 */
package com.belrivan.hub;

import static com.belrivan.hub.TestHub.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HubActivityTest {
    private String hub;

    @Before public void setUp() {
        hub = fresh();
    }

    /** 走登录页登录，返回它交给服务列表的 intent。 */
    private Intent signedIn() {
        LoginActivityTest.fill(hub, USER, PASS);
        // Uses up the started Intent, so the caller must pass it on to build HubActivity.
        return nextStarted("HubActivity");
    }

    /**
     * The services extra can be any string, including broken JSON, and it becomes the list the
     * activity shows.
     */
    private HubActivity open(String services) {
        Intent it = new Intent(ctx(), HubActivity.class).putExtra("hub", hub).putExtra("services", services);
        return Robolectric.buildActivity(HubActivity.class, it).setup().get();
    }

    private static List<String> texts(HubActivity a) {
        List<String> out = new ArrayList<>();
        // Texts come out in view-tree order, which the grouping test reads as display order.
        for (TextView t : views(root(a), TextView.class)) out.add(t.getText().toString());
        return out;
    }


    @Test public void tilesAreGroupedInFirstSeenOrderAndTheEntryIsTimed() {
        HubActivity a = open(SERVICES);
        List<String> t = texts(a);
        // indexOf gives -1 for a missing text, so media >= 0 plus the chain of < checks also
        // proves every label is there. For example, a missing 相册 would make media < photos false.
        int media = t.indexOf("媒体"), photos = t.indexOf("相册"), movies = t.indexOf("影音"), other = t.indexOf("其他"), router = t.indexOf("路由器");
        // Headers and tiles must keep the first-seen order of SERVICES: the 媒体 header, then its 相册
        // and 影音 tiles, then 其他, then 路由器.
        assertTrue(t.toString(), media >= 0 && media < photos && photos < movies && movies < other && other < router);
        // The entry timing toast arrives later, so the test polls for text that starts with "入口
        // hub ".
        waitFor("entry toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("入口 hub "));
    }

    @Test public void refreshFetchesTheListAgain() throws Exception {
        HubActivity a = Robolectric.buildActivity(HubActivity.class, signedIn()).setup().get();
        // After services(...) sets a one-item list, pressing refresh must drop the old 相册 tile and
        // save the new list in prefs.
        services("{\"services\":[{\"name\":\"新服务\",\"url\":\"https://localhost/new/\",\"group\":\"工具\"}]}");
        click(a, "刷新");
        waitFor("new tile", () -> text(a, "新服务") != null);
        assertNull(text(a, "相册"));
        assertTrue(prefs().services().contains("新服务"));
    }

    @Test public void a401GoesBackToSignInAndDropsTheStoredList() {
        // A list is stored in prefs but nobody has signed in. The stored tiles still render, and
        // the test then expects LoginActivity, the activity finishing and the stored list removed.
        prefs().setServices(SERVICES);
        Intent it = new Intent(ctx(), HubActivity.class).putExtra("hub", hub);
        HubActivity a = Robolectric.buildActivity(HubActivity.class, it).setup().get();
        assertNotNull(text(a, "相册"));
        Intent next = nextStarted("LoginActivity");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(prefs().services());
    }

    @Test public void aChangedListIsPickedUpSilentlyOnResume() throws Exception {
        Intent it = signedIn();
        // The hub now serves a list that differs from the one handed over at sign-in, so the
        // activity replaces it on resume and shows a toast with the new count, 1.
        services("{\"services\":[{\"name\":\"新服务\",\"url\":\"https://localhost/new/\"}]}");
        HubActivity a = Robolectric.buildActivity(HubActivity.class, it).setup().get();
        waitFor("silent update", () -> text(a, "新服务") != null);
        assertTrue(ShadowToast.showedToast("服务列表已更新：1 项"));
    }

    @Test public void logoutClearsTheSession() {
        HubActivity a = Robolectric.buildActivity(HubActivity.class, signedIn()).setup().get();
        click(a, "退出");
        Intent next = nextStarted("LoginActivity");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout clears the task, removes the hub cookie and keeps the remembered user name
        // "demo".
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(CookieManager.getInstance().getCookie(hub + "/"));
        assertEquals("demo", prefs().user());
    }

    @Test public void emptyMalformedAndUnreadableListsShowTheirOwnStates() {
        // An empty array, a missing services key and text that is not JSON each show their own
        // message.
        assertNotNull(text(open("{\"services\":[]}"), "服务端没有返回任何服务"));
        assertNotNull(text(open("{\"items\":[]}"), "服务列表格式不对"));
        assertNotNull(text(open("not json"), "服务列表解析失败"));
    }

    @Test public void aTileOpensItsPageAndOneWithoutUrlOnlySaysSo() {
        HubActivity a = open("{\"services\":[{\"name\":\"相册\",\"url\":\"https://localhost/photos/\"},{\"name\":\"空的\"}]}");
        ((android.view.View) text(a, "相册").getParent()).performClick();
        // A tile click starts WebActivity with url and name extras, and a long press only shows
        // the url as a toast.
        Intent it = nextStarted("WebActivity");
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("https://localhost/photos/", it.getStringExtra("url"));
        assertEquals("相册", it.getStringExtra("name"));
        ((android.view.View) text(a, "相册").getParent()).performLongClick();
        assertTrue(ShadowToast.showedToast("https://localhost/photos/"));
        ((android.view.View) text(a, "空的").getParent()).performClick();
        // A tile without a url shows a toast and starts no activity.
        assertTrue(ShadowToast.showedToast("这个服务没配 url"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void aReturnAfterThreeMinutesAsksForTheLockAndCancelSignsOut() {
        // The lock needs both the bio pref and a device that reports it can authenticate.
        prefs().setBio(true);
        ((ShadowBiometricManager) Shadow.extract(ctx().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ActivityController<HubActivity> c = Robolectric.buildActivity(HubActivity.class,
            new Intent(ctx(), HubActivity.class).putExtra("hub", hub).putExtra("services", SERVICES)).setup();
        c.pause();
        // Two minutes away stays under the limit, so no prompt appears on resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        c.resume();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        c.pause();
        // Four minutes away passes the limit, so the prompt appears on resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        c.resume();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Cancelling the prompt sends the user to LoginActivity with expired=true.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        Intent next = nextStarted("LoginActivity");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("expired", false));
    }
}

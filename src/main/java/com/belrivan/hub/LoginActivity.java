/*
 * The launcher and the sign-in screen. With the app lock on, Lock gates the screen at launch. A
 * session that the WebView's CookieManager still holds for the saved hub goes straight on to
 * HubActivity; otherwise the form posts the user name and password to <hub>/hub/api/login, keeps
 * the Set-Cookie values as the session (in Prefs and in the WebView), records the route that worked
 * for Http.init, fetches services.json and hands it to HubActivity.
 */
package com.belrivan.hub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 登录页（启动入口）：应用锁 → 已有会话直接进服务列表，否则填表登录。 */
public class LoginActivity extends Activity {
    private Prefs prefs;
    private EditText etHub, etUser, etPass;
    private TextView tvMsg;
    private Button btnLogin;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 先 init：UA 带版本号，并恢复上次成功的 pin。
        Http.init(this);
        prefs = new Prefs(this);
        Theme.init(this);
        // 应用锁：拉起 app 时解锁，取消就关掉 app。
        if (prefs.bio()) {
            Lock.prompt(this, new Runnable() { public void run() { proceed(); } },
                new Runnable() { public void run() { finish(); } });
        } else {
            proceed();
        }
    }

    private void proceed() {
        boolean expired = getIntent().getBooleanExtra("expired", false);
        String hub = prefs.hub();
        if (!expired && hasSession(hub)) { goHub(hub, null); return; }
        setContentView(buildUi());
        Insets.apply(findViewById(android.R.id.content));
        if (expired) say("登录已过期，请重新登录", true);
    }

    /** WebView 里还有这个 hub 的 cookie 就算已登录（退出时会清掉）。 */
    private static boolean hasSession(String hub) {
        try {
            String ck = CookieManager.getInstance().getCookie(hub + "/");
            return ck != null && ck.length() > 0;
        } catch (Throwable t) { return false; }
    }

    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        Theme.applyBackground(this, sv);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Ui.dp(this, 28);
        box.setPadding(pad, Ui.dp(this, 56), pad, pad);
        box.addView(Ui.brand(this, 24), Ui.wrap());

        etHub = field("Hub 地址（https://…）", prefs.hub(), InputType.TYPE_TEXT_VARIATION_URI);
        // 没存过（或退出时清掉了）用户名时 user() 读作 demo，这时不预填。
        String user = prefs.user();
        etUser = field("用户名", "demo".equals(user) ? "" : user, InputType.TYPE_CLASS_TEXT);
        etPass = field("密码", "", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams top = Ui.matchWrap();
        top.topMargin = Ui.dp(this, 28);
        box.addView(etHub, top);
        box.addView(etUser, spaced());
        box.addView(etPass, spaced());

        btnLogin = new Button(this);
        btnLogin.setText("登录");
        btnLogin.setAllCaps(false);
        btnLogin.setTextColor(Theme.onAccent);
        btnLogin.setBackgroundResource(R.drawable.btn_bg);
        btnLogin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { signIn(); } });
        LinearLayout.LayoutParams bp = Ui.matchWrap();
        bp.topMargin = Ui.dp(this, 20);
        box.addView(btnLogin, bp);

        tvMsg = Ui.label(this, "", 13, Theme.textDim, false);
        tvMsg.setGravity(Gravity.CENTER);
        box.addView(tvMsg, spaced());
        sv.addView(box);
        return sv;
    }

    private EditText field(String hint, String value, int variation) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        e.setTextColor(Theme.text);
        e.setHintTextColor(Theme.textDim);
        e.setBackground(Ui.tile(this));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        return e;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = Ui.matchWrap();
        lp.topMargin = Ui.dp(this, 12);
        return lp;
    }

    private void say(String s, boolean error) {
        tvMsg.setText(s);
        tvMsg.setTextColor(error ? Theme.error : Theme.textDim);
    }

    private void signIn() {
        String h = etHub.getText().toString().trim();
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        final String hub = h;
        final String user = etUser.getText().toString().trim();
        final String pass = etPass.getText().toString();
        if (hub.length() == 0 || user.length() == 0 || pass.length() == 0) {
            say("请填写 Hub 地址、用户名和密码", true);
            return;
        }
        btnLogin.setEnabled(false);
        say("正在登录…", false);
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("username", user);
                body.put("password", pass);
                Http.Resp r = Http.postJson(hub + "/hub/api/login", body.toString(), null);
                if (r.code != 200) { fail(Friendly.http(r.code)); return; }
                String sess = Cookies.header(r.setCookies);
                prefs.setSess(sess);
                String apex = Cookies.apexOf(Cookies.hostOf(hub));
                List<String> cookies = new ArrayList<String>();
                for (String sc : r.setCookies) {
                    String n = Cookies.normalize(sc, apex);
                    if (n != null) cookies.add(n);
                }
                prefs.setHub(hub);
                prefs.setUser(user);
                prefs.setLastGood(Http.lastGoodBase, Http.lastRoute, Http.lastGoodPin);
                String services = null;
                try {
                    Http.Resp s = Http.get(hub + "/hub/services.json", sess);
                    if (s.code == 200) { services = s.body; prefs.setServices(services); }
                } catch (Throwable ignored) {}
                final String list = services;
                Cookies.injectAsync(hub + "/", cookies, new Runnable() { public void run() { goHub(hub, list); } });
            } catch (Throwable t) {
                fail(Friendly.net(t));
            }
        }}).start();
    }

    private void fail(final String msg) {
        ui.post(new Runnable() { public void run() {
            btnLogin.setEnabled(true);
            say(msg, true);
        }});
    }

    private void goHub(String hub, String services) {
        Intent it = new Intent(this, HubActivity.class);
        it.putExtra("hub", hub);
        if (!TextUtils.isEmpty(services)) it.putExtra("services", services);
        startActivity(it);
        finish();
    }
}

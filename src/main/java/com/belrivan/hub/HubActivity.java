/*
 * Shows the hub's service list as native square tiles grouped into titled sections, and opens a
 * tapped tile's url in WebActivity. The list comes from the intent extra or else the copy stored
 * in Prefs. It is refreshed from <hub>/hub/services.json on worker threads, whose results are
 * posted back through the handler ui before render rebuilds the content column. shownJson records
 * what is on screen so silentCheck can skip identical responses, while gridColumns and cellPx, set
 * once in buildUi, size every grid built later. Network changes, resuming after a pause, and
 * 401/403 responses drive entry rechecks, the biometric re-lock, silent refreshes and a full
 * logout.
 */
package com.belrivan.hub;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务列表页：自己拉 /hub/services.json 自己渲染。
 *
 * 拿到数据用原生控件（tile + GridLayout）画出来，点开统一进 {@link WebActivity}。
 */
public class HubActivity extends Activity {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private Prefs prefs;
    private LinearLayout content;
    private TextView tvHub;
    private String hub;
    private boolean locking;
    /**
     * Main-looper handler; worker-thread and callback results are posted here so view changes and
     * fields like entryLabel are updated on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Elapsed-realtime stamp taken in onPause; 0 means there is no pause to judge, and onResume
     * resets it to 0 when it opens a lock prompt.
     */
    private long pausedAt;
    private String appliedTheme = null;   // 当前界面采用的主题签名，resume 比对
    private long lastRecheck = 0;         // 上次主动复测时间，做节流防抖
    private ConnectivityManager.NetworkCallback netCb = null; // 网络变化回调
    private String entryLabel = "";       // 当前采用的入口标签
    private String shownJson = null;      // 当前列表已展示的 services.json 原文，用于对比
    private long lastSilentCheck = 0;     // 上次回前台后的静默检查时间（节流）
    private long lastUpdateCheck = 0;     // 上次检查 apk 更新的时间（低频）
    private int gridColumns = 3;          // 当前列数（按窗口 dp 计算，横纵都适用）
    private int cellPx = 0;               // 当前单元格边长（px），纵横屏统一

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        Theme.init(this);
        appliedTheme = Theme.signature();
        Intent it = getIntent();
        hub = it.getStringExtra("hub");
        // A missing or empty hub extra falls back to the stored hub, and every later request URL
        // and cookie lookup is built on this value.
        if (hub == null || hub.length() == 0) hub = prefs.hub();

        // 入口选择：由 Entry 确定，完成后提示所用入口
        Entry.ensure(hub, new Entry.Callback() {
            // The callback may arrive off the main thread, so the label is stored and toasted via
            // ui; an ms of 0 or less leaves the timing out of the message.
            public void done(final String label, final long ms) {
                ui.post(new Runnable() { public void run() {
                    entryLabel = label;
                    toast("入口 " + label + (ms > 0 ? " " + ms + "ms" : ""));
                }});
            }
        });

        // 网络环境一变就重测要不要换入口，换了就重拉列表。
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            // Each onAvailable for the default network is posted to the main thread, where
            // recheckEntry's 4-second guard absorbs bursts of calls.
            netCb = new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network network) {
                    ui.post(new Runnable() { public void run() { recheckEntry(); } });
                }
            };
            // Registered here and unregistered in onDestroy, so the callback lives exactly as long
            // as this activity.
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Throwable ignored) {}

        // 纯原生渲染：intent 带了列表就直接用，否则先用本地缓存并后台拉取。
        String cached = it.getStringExtra("services");
        // hasCache means the list came with the intent, so no immediate fetch is made; onResume's
        // silentCheck still runs right away because lastSilentCheck starts at 0.
        boolean hasCache = cached != null && cached.length() > 0;
        if (!hasCache) cached = prefs.services();

        // buildUi must run before render, because render writes into content, which buildUi
        // creates.
        setContentView(buildUi());
        Insets.apply(findViewById(android.R.id.content));
        render(cached);               // 为空时显示“还没有服务列表”
        if (!hasCache) reload(true);  // intent 没带列表才立刻后台拉一次
    }

    /**
     * 按窗口宽度（dp）算服务项列数，限制在 2~8 列之间。
     */
    private static int columnsFor(int widthDp) {
        // About one column per 118dp, rounded: 411dp gives 3.48 → 3, 1000dp gives 8.47 → 8, and
        // 200dp gives 1.69 → 2, which the lower clamp keeps at 2.
        int c = Math.round(widthDp / 118f);
        if (c < 2) c = 2;
        if (c > 8) c = 8;
        return c;
    }

    private View buildUi() {
        Configuration conf = getResources().getConfiguration();
        final int wDp = conf.screenWidthDp, hDp = conf.screenHeightDp;
        gridColumns = columnsFor(wDp);

        // 按窗口算：可用宽度（内容最大宽 与 窗口-边距 取小）、整体居中、单元格为正方形、
        // 纵横屏统一用同一个 cellPx。
        int wPx = getResources().getDisplayMetrics().widthPixels;
        int hPx = getResources().getDisplayMetrics().heightPixels;
        // maxAvail is also the width given to content below, so the cell arithmetic and the real
        // layout use the same width.
        final int maxAvail = Math.min(Ui.dp(this, 1100), wPx - Ui.dp(this, 32));
        final int gap = Ui.dp(this, 8);
        int grid = maxAvail - Ui.dp(this, 32);                         // 减去内容 padding
        // Solves columns·cell + (columns−1)·gap = grid; e.g. grid 904px, gap 24px and 3 columns
        // give (904−48)/3 = 285px, and integer division can leave a few spare pixels.
        cellPx = (grid - (gridColumns - 1) * gap) / gridColumns;       // 正方形单元格边长
        // 单元格边长上限 132dp
        int capPx = Ui.dp(this, 132);
        if (cellPx > capPx) cellPx = capPx;
        // 横屏再按窗口高度限一下（不超过高度的 34%），留出滚动空间。
        if (hDp < wDp) {
            // hDp < wDp is treated as landscape; e.g. with hPx 1080 the cell is capped at 367px.
            int capH = (int) (hPx * 0.34f);
            if (cellPx > capH) cellPx = capH;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Theme.applyBackground(this, root);

        // 顶部条：使用 Theme 的条栏色
        LinearLayout topbar = new LinearLayout(this);
        topbar.setOrientation(LinearLayout.HORIZONTAL);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        topbar.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 6), 0);
        topbar.setBackgroundColor(Theme.barColor());
        topbar.addView(Ui.brand(this, 20), new LinearLayout.LayoutParams(0, WRAP, 1f));
        TextView btnR = Ui.action(this, "刷新");
        btnR.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { reload(false); }});
        topbar.addView(btnR);
        TextView btnS = Ui.action(this, "设置");
        btnS.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startActivity(new Intent(HubActivity.this, SettingsActivity.class)); }});
        topbar.addView(btnS);
        TextView btnO = Ui.action(this, "退出");
        btnO.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { logout(); }});
        topbar.addView(btnO);
        // Fixed-height bar; the brand view takes weight 1, which pushes the three actions to the
        // right end.
        root.addView(topbar, new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 56)));
        root.addView(Ui.divider(this), new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 1)));

        // 内容区：居中，宽度不超过 1100dp，窗口更窄时按窗口宽度减边距
        ScrollView sv = new ScrollView(this);
        // fillViewport makes the inner frame at least as tall as the scroll view, even when the
        // content is short.
        sv.setFillViewport(true);
        FrameLayout center = new FrameLayout(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 24));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(maxAvail, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        center.addView(content, cp);
        sv.addView(center, new FrameLayout.LayoutParams(MATCH, WRAP));
        // Height 0 with weight 1 lets the scroll area take all the space left between the two
        // bars.
        root.addView(sv, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        // 底部条
        root.addView(Ui.divider(this), new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 1)));
        tvHub = Ui.label(this, "", 11, Theme.textDim, false);
        tvHub.setBackgroundColor(Theme.barColor());    // 跟顶部条同色
        tvHub.setGravity(Gravity.CENTER);
        tvHub.setSingleLine(true);    // 单行省略，避免换行把底部条撑高
        tvHub.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tvHub.setPadding(Ui.dp(this, 12), Ui.dp(this, 3), Ui.dp(this, 12), Ui.dp(this, 3));
        root.addView(tvHub, Ui.matchWrap());
        return root;
    }

    /** 按 hub 复测入口、换了就重拉列表（网络变化时走这里）。有冷却防抖。 */
    private void recheckEntry() {
        // Wall-clock throttle: calls within 4000ms of the last accepted one return before
        // Entry.recheck is reached.
        long now = System.currentTimeMillis();
        if (now - lastRecheck < 4000) return;    // 4 秒内不重复
        lastRecheck = now;
        Entry.recheck(hub, new Entry.Callback() {
            public void done(final String label, long ms) {
                ui.post(new Runnable() { public void run() {
                    if (isFinishing()) return;    // 防异步回调落到已销毁界面
                    // Only a changed label triggers a reload; the same label just logs, so
                    // reconnecting to the same network costs no refetch.
                    if (!label.equals(entryLabel)) {
                        entryLabel = label;
                        toast("入口切换：" + label + (ms > 0 ? " " + ms + "ms" : ""));
                        reload(true);          // 入口真变了才静默重拉
                    } else {
                        Log.d("HOMER", "entry unchanged " + label + " " + ms + "ms");
                    }
                }});
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        // 开启了保活就启动 KeepAlive。
        try { if (prefs != null && prefs.keepAlive()) KeepAlive.start(this); } catch (Throwable ignored) {}
    }

    /**
     * Removes the network callback registered in onCreate; any failure while unregistering is
     * ignored.
     */
    @Override protected void onDestroy() {
        if (netCb != null) {
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb); }
            catch (Throwable ignored) {}
            netCb = null;
        }
        super.onDestroy();
    }

    @Override protected void onPause() { super.onPause(); pausedAt = SystemClock.elapsedRealtime(); }
    @Override protected void onResume() {
        super.onResume();
        // A different signature means the theme changed while the screen was away; recreate
        // rebuilds the UI, and the new instance repeats these checks in its own onResume.
        if (appliedTheme != null && !appliedTheme.equals(Theme.signature())) { recreate(); return; }
        // The lock needs bio enabled, a recorded pause, no prompt already open, more than 180000ms
        // paused and Lock.available; zeroing pausedAt stops a later resume from prompting again
        // for the same pause.
        if (prefs.bio() && pausedAt > 0 && !locking
                && SystemClock.elapsedRealtime() - pausedAt > 3 * 60 * 1000L && Lock.available(this)) {
            locking = true; pausedAt = 0;
            Lock.prompt(this, new Runnable() { public void run() { locking = false; } },
                new Runnable() { public void run() {
                    locking = false;
                    // The second prompt outcome sends the user to login with expired set and
                    // closes this screen.
                    Intent it = new Intent(HubActivity.this, LoginActivity.class);
                    it.putExtra("expired", true);
                    startActivity(it); finish();
                }});
        }
        // 回前台时：静默检查一次服务列表（有变化更新+提示；无变化不打扰）。30s 节流。
        long now = System.currentTimeMillis();
        // A resume 20s after the last check does nothing, while one at 31s runs silentCheck; the
        // update check sits inside this branch, so it also waits on the 30s throttle.
        if (now - lastSilentCheck >= 30_000L) {
            lastSilentCheck = now;
            silentCheck();
            // 顺带低频检查 apk 更新（6 小时一次）。
            long nowUpdate = System.currentTimeMillis();
            // 21600000ms window; the first eligible resume always checks, because lastUpdateCheck
            // starts at 0.
            if (nowUpdate - lastUpdateCheck > 6 * 60 * 60 * 1000L) {
                lastUpdateCheck = nowUpdate;
                Updater.check(this, hub, false);
            }
        }
    }

    /** 后台拉一次列表并与当前展示的 JSON 对比，变了才刷新界面 + 提示。无感知、不报错。 */
    private void silentCheck() {
        final String host = hub;
        // The cookie is read on the calling thread and captured together with host, so the worker
        // only uses final locals.
        final String ck = CookieManager.getInstance().getCookie(host + "/");
        new Thread(new Runnable() { public void run() {
            try {
                Http.Resp r = Http.get(host + "/hub/services.json", ck);
                // A non-200 code, a null body or any thrown exception ends the check quietly and
                // leaves both the screen and the stored list as they were.
                if (r.code == 200 && r.body != null) {
                    // Exact string comparison, so a response that differs only in whitespace still
                    // counts as a change.
                    if (r.body.equals(shownJson)) return;    // 无变化，静默
                    int n = 0;
                    try {
                        // The count is used only in the toast; a parse failure leaves it at 0, but
                        // the body is still stored and passed to render, which shows its own
                        // parse-error state.
                        JSONArray arr = new JSONObject(r.body).optJSONArray("services");
                        if (arr != null) n = arr.length();
                    } catch (Throwable ignored) {}
                    prefs.setServices(r.body);
                    final String json = r.body;
                    final int count = n;
                    ui.post(new Runnable() { public void run() {
                        if (isFinishing()) return;
                        render(json);
                        toast("服务列表已更新：" + count + " 项");
                        Log.d("HOMER", "services updated n=" + count);
                    }});
                }
            } catch (Throwable ignored) {}
        }}).start();
    }

    /** 把 services.json 的 JSON 串按 group 分组渲染成分区卡片。 */
    private void render(String json) {
        // Recorded before any validation, so an empty or malformed body also becomes the baseline
        // that silentCheck compares against.
        shownJson = json;
        content.removeAllViews();
        if (json == null || json.length() == 0) {
            showEmpty("还没有服务列表", "点右上角「刷新」从服务器拉取。");
            return;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONArray services = root.optJSONArray("services");
            if (services == null) {
                showEmpty("服务列表格式不对", "缺少 services 数组。");
                return;
            }
            if (services.length() == 0) {
                showEmpty("服务端没有返回任何服务", "在 services.json 里添加服务后再刷新。");
                return;
            }
            // 按 group 聚合，保持首次出现顺序
            LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
            for (int i = 0; i < services.length(); i++) {
                JSONObject s = services.optJSONObject(i);
                // Array entries that are not objects are skipped instead of failing the whole
                // list.
                if (s == null) continue;
                String g = s.optString("group", "");
                if (g.length() == 0) g = "其他";
                List<JSONObject> bucket = groups.get(g);
                if (bucket == null) { bucket = new ArrayList<JSONObject>(); groups.put(g, bucket); }
                bucket.add(s);
            }
            boolean first = true;
            for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
                View sec = section(e.getKey(), e.getValue());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
                // The first section sits flush at the top, and each later one gets 26dp of spacing
                // above it.
                lp.topMargin = Ui.dp(this, first ? 0 : 26);
                content.addView(sec, lp);
                first = false;
            }
        } catch (Throwable t) {
            showEmpty("服务列表解析失败", t.getClass().getSimpleName() + "：" + t.getMessage());
        }
    }

    /** 一个分区：灰色小标题 + 单元格为正方形的网格（列数按窗口宽度自适应）。 */
    private View section(String title, List<JSONObject> list) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);

        TextView h = Ui.label(this, title, 12, Theme.textDim, false);
        h.setLetterSpacing(0.1f);
        LinearLayout.LayoutParams hp = Ui.matchWrap();
        hp.bottomMargin = Ui.dp(this, 10);
        wrap.addView(h, hp);

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(gridColumns);
        int gap = Ui.dp(this, 8);
        for (int i = 0; i < list.size(); i++) {
            // Explicit row and column specs: with 3 columns, item 4 lands at row 1, column 1.
            int r = i / gridColumns, c = i % gridColumns;
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams(
                    GridLayout.spec(r), GridLayout.spec(c));
            gp.width = cellPx;            // 按窗口算出的统一单元格边长
            gp.height = cellPx;           // 等高 = 正方形，纵横屏比例一致
            // No right gap on the last column and a bottom gap on every row, which matches the
            // (columns−1) gaps that buildUi subtracted when sizing cellPx.
            gp.setMargins(0, 0, c == gridColumns - 1 ? 0 : gap, gap);
            grid.addView(tile(list.get(i)), gp);
        }
        wrap.addView(grid, new LinearLayout.LayoutParams(MATCH, WRAP));
        return wrap;
    }

    private View tile(JSONObject s) {
        // The label falls back from name to id to 服务, so a service missing both still gets a tile.
        final String name = s.optString("name", s.optString("id", "服务"));
        final String url = s.optString("url", "");

        FrameLayout tile = new FrameLayout(this);
        tile.setBackground(Ui.tile(this));
        tile.setClickable(true);
        tile.setFocusable(true);

        // 系统字体放大时用小一号字；名字过长最多折两行
        TextView tv = Ui.label(this, name, getResources().getConfiguration().fontScale > 1.18f ? 12 : 14, Theme.text, false);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER);
        tp.leftMargin = Ui.dp(this, 10); tp.rightMargin = Ui.dp(this, 10);
        tile.addView(tv, tp);

        tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A missing url key gives an empty string through optString, so the tap only toasts
            // and nothing is launched.
            if (url.length() == 0) { toast("这个服务没配 url"); return; }
            Intent it = new Intent(HubActivity.this, WebActivity.class);
            it.putExtra("url", url);
            it.putExtra("name", name);
            startActivity(it);
        }});
        // 长按看完整 url
        tile.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { toast(url); return true; }
        });
        return tile;
    }

    /**
     * Always clears content first, so it replaces either a rendered list or an earlier empty
     * state; its retry button runs a non-silent reload.
     */
    private void showEmpty(String msg, String hint) {
        content.removeAllViews();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24), Ui.dp(this, 24));
        TextView m = Ui.label(this, msg, 16, Theme.text, true);
        m.setGravity(Gravity.CENTER);
        TextView d = Ui.label(this, hint, 13, Theme.textDim, false);
        d.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintLp = Ui.matchWrap();
        hintLp.topMargin = Ui.dp(this, 8);
        Button retry = new Button(this);
        retry.setText("重试");
        retry.setAllCaps(false);
        retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { reload(false); }});
        LinearLayout.LayoutParams rp = Ui.wrap();
        rp.topMargin = Ui.dp(this, 18); rp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(m); box.addView(d, hintLp); box.addView(retry, rp);
        content.addView(box, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    /** 后台拉 services.json 并 render。silent=true 失败只 toast，不清空已有列表。 */
    private void reload(final boolean silent) {
        final String host = hub;
        final String ck = CookieManager.getInstance().getCookie(host + "/");
        new Thread(new Runnable() { public void run() {
            try {
                Http.Resp r = Http.get(host + "/hub/services.json", ck);
                // Any 200 is stored and rendered, including a null body, which render turns into
                // the empty state; unlike silentCheck, there is no comparison with shownJson here.
                if (r.code == 200) {
                    prefs.setServices(r.body);
                    final String json = r.body;
                    ui.post(new Runnable() { public void run() {
                        render(json);
                        if (!silent) toast("已刷新");
                    }});
                } else if (r.code == 401 || r.code == 403) {
                    ui.post(new Runnable() { public void run() {
                        toast("会话已失效，请重新登录");
                        goLogin();
                    }});
                } else {
                    final String msg = Friendly.http(r.code);
                    ui.post(new Runnable() { public void run() {
                        // A silent reload keeps whatever is shown, whether a list or an earlier
                        // empty box, and only toasts; a non-silent one, or an empty content
                        // column, shows the error box instead.
                        if (silent && content.getChildCount() > 0) toast(msg);
                        else showEmpty("取不到服务列表", msg);
                    }});
                }
            } catch (final Throwable t) {
                final String msg = Friendly.net(t);
                ui.post(new Runnable() { public void run() {
                    if (silent && content.getChildCount() > 0) toast(msg);
                    else showEmpty("连不上服务器", msg);
                }});
            }
        }}).start();
    }

    private void logout() { goLogin(); }

    private void goLogin() {
        // Cookies are removed and then flushed so the stored cookies are cleared as well; a
        // failure here does not stop the logout.
        try { CookieManager cm = CookieManager.getInstance(); cm.removeAllCookies(null); cm.flush(); }
        catch (Throwable ignored) {}
        prefs.clearServices();
        prefs.clearUser();
        Intent it = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back cannot
        // return to the hub.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        finish();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}

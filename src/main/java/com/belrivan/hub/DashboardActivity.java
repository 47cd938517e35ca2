package com.belrivan.hub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 仪表盘 = 内嵌 WebView，加载 dash.html。
 *   - 页面通过 homer:// 链接调用原生动作。
 *   - 标题栏自带 刷新 / 设置 / 全部服务 三按钮，下方是原生相册备份卡片。
 *   - 白屏期间盖原生骨架屏，等 dash.html 填好后解除。
 */
public class DashboardActivity extends Activity {

  private static final String TAG = "HOMER";
  private static final String DASH_PATH = "/hub/dash.html";
  /**
   * Request code passed to requestPermissions; onRequestPermissionsResult ignores results carrying
   * any other code.
   */
  private static final int REQ_PHOTO = 4004;

  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
  private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

  private Prefs prefs;
  /**
   * Main-looper handler that runs the card ticker, the visibility poll and the deferred WebView
   * rebuild, so all view work stays on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private FrameLayout body;
  private WebView web;
  private LinearLayout skeleton;
  private LinearLayout card;
  private LinearLayout cardHeader;
  private LinearLayout cardBody;
  private ScrollView cardLogBox;
  private TextView cardBadge, cardLast, cardArrow, cardLogBtn, cardNow, cardBackfill, cardLog, cardScanLine,
      cardBarPct, statDone, statSkip, statFail;
  private ThinBar cardBar;
  /**
   * Last PhotoBackup.liveText() written to the log view, so refreshLog can skip redrawing when the
   * text has not changed.
   */
  private String lastLive;
  private boolean logOpen;
  /**
   * Action waiting on the permission result: 0 none, 1 normal backup, 2 backfill of all photos.
   */
  private int pendingPhotoAction;
  private boolean cardCollapsedFlag = true;
  /**
   * Re-posts itself every second until the activity is finishing; every start site removes the
   * pending copy first, so only one chain runs.
   */
  private final Runnable cardTicker = new Runnable() {
    @Override public void run() {
      if (isFinishing()) return;
      refreshCard();
      ui.postDelayed(this, 1000L);
    }
  };

  private String base;
  /**
   * Read once in onCreate, before the warm thread runs, so this launch renders the cache written
   * by an earlier launch.
   */
  private String cacheJson;     // dash-cache 里的 JSON，用于秒开
  private boolean fellBack;     // 只回退一次
  private boolean rebuilt;      // renderer-gone 只重建一次 WebView

  @Override protected void onCreate(Bundle b) {
    // 先刷新一次 NetPath，失败不影响启动。
    try { NetPath.refresh(this); } catch (Throwable ignored) { }
    super.onCreate(b);
    prefs = new Prefs(this);
    Theme.init(this);

    Intent it = getIntent();
    // The base URL comes from the "hub" intent extra, then from prefs, then from the built-in
    // default.
    base = it == null ? null : it.getStringExtra("hub");
    if (TextUtils.isEmpty(base)) base = prefs.hub();
    if (TextUtils.isEmpty(base)) base = "https://hub.homer.example"; // last-ditch
    while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
    cacheJson = prefs.dashCache();

    setContentView(buildUi());
    hideKeyboard();
    // 把安全区间距补上
    try { Insets.apply(findViewById(android.R.id.content)); } catch (Throwable ignored) { }
    Log.d(TAG, "dashboard start base=" + base + " cache=" + (cacheJson == null ? 0 : cacheJson.length()));

    createWeb();
    // If WebView construction failed, createWeb has already set fellBack and shown a toast, so no
    // load or poll is started; onResume still starts the card ticker.
    if (web == null || fellBack) return;        // createWeb 里已经处理了降级兜底

    // 后台刷新缓存，下次打开用新的；不耽误这次加载。
    startWarmAndCache();
    // NetPath.navQuery() supplies the query string; the same URL form is rebuilt in fallbackToGrid
    // and rebuildWeb.
    String url = base + DASH_PATH + "?" + NetPath.navQuery();
    web.loadUrl(url);

    // 轮询可见：查页面已渲染字数；空就隔一阵再查，最多 ~18s。
    ui.postDelayed(pollVisible, 400L);
    ui.removeCallbacks(cardTicker);
    ui.postDelayed(cardTicker, 500L);
  }

  /** 标题栏 + 相册备份卡片 + 骨架屏/WebView 区域。返回根 view。 */
  private View buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Theme.bg);

    // 标题栏：标题 + 刷新 + 设置 + 全部服务
    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setBackgroundColor(Theme.barColor());
    TextView title = Ui.label(this, "仪表盘", 15, Theme.text, true);
    // The title has weight 1, so it takes the leftover width and pushes the three buttons to the
    // right edge.
    top.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));

    Button bRefresh = smallButton("刷新");
    bRefresh.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      if (web != null) web.reload();
    } });
    top.addView(bRefresh, new LinearLayout.LayoutParams(WRAP, WRAP));

    Button bSet = smallButton("设置");
    bSet.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      startActivity(new Intent(DashboardActivity.this, SettingsActivity.class));
    } });
    top.addView(bSet, new LinearLayout.LayoutParams(WRAP, WRAP));

    Button bAll = smallButton("全部服务");
    bAll.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      openGrid(false);
    } });
    top.addView(bAll, new LinearLayout.LayoutParams(WRAP, WRAP));
    root.addView(top, new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 48)));

    // 相册备份卡片，放在标题下方。
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH, WRAP);
    cp.leftMargin = Ui.dp(this, 12); cp.rightMargin = Ui.dp(this, 12);
    cp.topMargin = Ui.dp(this, 8); cp.bottomMargin = Ui.dp(this, 8);
    root.addView(buildBackupCard(), cp);

    // body：WebView + 骨架屏叠层
    body = new FrameLayout(this);
    // Height 0 with weight 1 makes the body fill whatever height the bar and the card leave.
    root.addView(body, new LinearLayout.LayoutParams(MATCH, 0, 1));

    skeleton = buildSkeleton();
    // The skeleton is added before any WebView exists; createWeb later adds the WebView and brings
    // the skeleton back to the front.
    body.addView(skeleton, new FrameLayout.LayoutParams(MATCH, MATCH));
    return root;
  }

  // ── 相册备份卡片：native 层渲染（不依赖 WebView 内 dash.html 刷新）────

  private android.graphics.drawable.GradientDrawable roundRect(int color, int strokeColor, int radius) {
    android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(Ui.dp(this, radius));
    if (strokeColor != 0) d.setStroke(Ui.dp(this, 1), strokeColor);
    return d;
  }

  /**
   * Card palette chosen by Theme.dark; the colors are captured when the views are built and are
   * not reapplied later.
   */
  private int cardFill() { return Theme.dark ? 0xff14161a : 0xffffffff; }
  private int cardLine() { return Theme.dark ? 0xff25282e : 0xffe9e9eb; }
  private int cardSubtle() { return Theme.dark ? 0xff101216 : 0xfff7f7f8; }

  private TextView pillButton(String text, int bg, int stroke, int fg) {
    TextView b = Ui.label(this, text, 13, fg, false);
    b.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
    b.setGravity(Gravity.CENTER);
    b.setPadding(0, Ui.dp(this, 11), 0, Ui.dp(this, 11));
    b.setBackground(roundRect(bg, stroke, 10));
    b.setClickable(true); b.setFocusable(true);
    return b;
  }

  /**
   * Tapping the header toggles the body. The log button stays hidden while the card is collapsed.
   * The log box has a fixed height of 112 dp and scrolls, and it lives inside cardBody, so
   * collapsing the card also hides it.
   */
  private View buildBackupCard() {
    card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(roundRect(cardFill(), cardLine(), 14));
    card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));

    cardHeader = new LinearLayout(this);
    cardHeader.setOrientation(LinearLayout.HORIZONTAL);
    cardHeader.setGravity(Gravity.CENTER_VERTICAL);
    cardHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      setCardCollapsed(!cardCollapsedFlag);
    } });
    TextView title = Ui.label(this, "相册备份", 15, Theme.text, false);
    title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
    cardHeader.addView(title, new LinearLayout.LayoutParams(WRAP, WRAP));
    cardBadge = Ui.label(this, "空闲", 11, Theme.textDim, false);
    cardBadge.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP, WRAP); bp.leftMargin = Ui.dp(this, 8);
    cardHeader.addView(cardBadge, bp);
    View hsp = new View(this);
    // Zero-width spacer with weight 1 that pushes the last-run time, the log button and the arrow
    // to the right end of the header.
    cardHeader.addView(hsp, new LinearLayout.LayoutParams(0, 1, 1));
    cardLast = Ui.label(this, "上次 —", 12, Theme.textDim, false);
    cardHeader.addView(cardLast, new LinearLayout.LayoutParams(WRAP, WRAP));
    cardLogBtn = Ui.label(this, "日志", 12, Theme.textDim, false);
    cardLogBtn.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6));
    cardLogBtn.setBackground(Ui.pressable(this)); cardLogBtn.setClickable(true); cardLogBtn.setVisibility(View.GONE);
    cardLogBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      setLogOpen(!logOpen);
    } });
    cardHeader.addView(cardLogBtn, new LinearLayout.LayoutParams(WRAP, WRAP));
    cardArrow = Ui.label(this, "∨", 14, Theme.textDim, false);
    cardArrow.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 2), 0);
    cardHeader.addView(cardArrow, new LinearLayout.LayoutParams(WRAP, WRAP));
    card.addView(cardHeader, new LinearLayout.LayoutParams(MATCH, WRAP));

    cardBody = new LinearLayout(this);
    cardBody.setOrientation(LinearLayout.VERTICAL);
    card.addView(cardBody, new LinearLayout.LayoutParams(MATCH, WRAP));

    LinearLayout statRow = new LinearLayout(this);
    statRow.setOrientation(LinearLayout.HORIZONTAL);
    statRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(MATCH, WRAP); srp.topMargin = Ui.dp(this, 14);
    cardBody.addView(statRow, srp);
    statDone = addStat(statRow, "已备份", 0, 0);
    statSkip = addStat(statRow, "跳过", 0, Ui.dp(this, 12));
    statFail = addStat(statRow, "失败", 0, Ui.dp(this, 12));

    LinearLayout barRow = new LinearLayout(this);
    barRow.setOrientation(LinearLayout.HORIZONTAL);
    barRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(MATCH, WRAP); brp.topMargin = Ui.dp(this, 16);
    cardBody.addView(barRow, brp);
    cardBar = new ThinBar(this);
    barRow.addView(cardBar, new LinearLayout.LayoutParams(0, Ui.dp(this, 3), 1));
    cardBarPct = Ui.label(this, "—", 12, Theme.textDim, false);
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(WRAP, WRAP); pp.leftMargin = Ui.dp(this, 10);
    barRow.addView(cardBarPct, pp);

    cardScanLine = Ui.label(this, "本次扫描 0 张 · 已处理 0 张", 12, Theme.textDim, false);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP); lp.topMargin = Ui.dp(this, 8);
    cardBody.addView(cardScanLine, lp);

    LinearLayout btnRow = new LinearLayout(this);
    btnRow.setOrientation(LinearLayout.HORIZONTAL);
    btnRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams bwp = new LinearLayout.LayoutParams(MATCH, WRAP); bwp.topMargin = Ui.dp(this, 14);
    cardBody.addView(btnRow, bwp);
    cardNow = pillButton("立即备份", Theme.accent, 0, Theme.onAccent);
    cardNow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startPhoto(false); } });
    btnRow.addView(cardNow, new LinearLayout.LayoutParams(0, WRAP, 1));
    cardBackfill = pillButton("补传历史照片", 0, cardLine(), Theme.text);
    cardBackfill.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { startPhoto(true); } });
    LinearLayout.LayoutParams bfp = new LinearLayout.LayoutParams(0, WRAP, 1); bfp.leftMargin = Ui.dp(this, 10);
    btnRow.addView(cardBackfill, bfp);

    cardLog = new TextView(this);
    cardLog.setTypeface(android.graphics.Typeface.MONOSPACE); cardLog.setTextSize(11);
    cardLog.setTextColor(Theme.text);
    cardLog.setLineSpacing(0, 1.15f); cardLog.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
    cardLog.setTextIsSelectable(true);
    cardLogBox = new ScrollView(this);
    cardLogBox.setBackground(roundRect(cardSubtle(), 0, 10));
    cardLogBox.addView(cardLog, new FrameLayout.LayoutParams(MATCH, WRAP));
    LinearLayout.LayoutParams llb = new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 112)); llb.topMargin = Ui.dp(this, 12);
    cardLogBox.setVisibility(View.GONE);
    cardBody.addView(cardLogBox, llb);

    // The card is filled with current values before being shown collapsed, so the badge and
    // last-run time are correct from the first frame.
    refreshCard();
    setCardCollapsed(true);
    return card;
  }

  /**
   * Returns the number view, not the cell, so refreshCard can overwrite the count later; the label
   * view is not kept.
   */
  private TextView addStat(LinearLayout parent, String label, long value, int leftMargin) {
    LinearLayout cell = new LinearLayout(this);
    cell.setOrientation(LinearLayout.VERTICAL);
    TextView num = Ui.label(this, String.valueOf(value), 20, Theme.text, false);
    num.setTypeface(android.graphics.Typeface.create("sans-serif-medium", 0));
    num.setIncludeFontPadding(false);
    cell.addView(num, new LinearLayout.LayoutParams(MATCH, WRAP));
    TextView lab = Ui.label(this, label, 12, Theme.textDim, false);
    lab.setIncludeFontPadding(false);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP); lp.topMargin = Ui.dp(this, 3);
    cell.addView(lab, lp);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP, 1); cp.leftMargin = leftMargin;
    parent.addView(cell, cp);
    return num;
  }

  /**
   * Only changes visibility and the arrow glyph; logOpen is left as it is, so reopening the card
   * shows the log in its previous state.
   */
  private void setCardCollapsed(boolean collapsed) {
    cardCollapsedFlag = collapsed;
    if (cardBody != null) cardBody.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    if (cardLogBtn != null) cardLogBtn.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    if (cardArrow != null) cardArrow.setText(collapsed ? "∨" : "∧");
  }

  private void setLogOpen(boolean open) {
    logOpen = open;
    if (cardLogBox != null) cardLogBox.setVisibility(open ? View.VISIBLE : View.GONE);
    if (cardLogBtn != null) cardLogBtn.setTextColor(open ? Theme.accent : Theme.textDim);
    // Forced refresh because lastLive may already equal the current text while the box was hidden
    // and stale.
    if (open) refreshLog(true);
  }

  /**
   * Shows at most the last six lines of the live text and drops empty ones. For example, "a\nb\n"
   * splits with limit -1 into ["a","b",""], so from is 0 and the result is "a\nb".
   */
  private void refreshLog(boolean force) {
    if (cardLog == null) return;
    String live = PhotoBackup.liveText();
    if (!force && live.equals(lastLive)) return;
    lastLive = live;
    String[] lines = live.split("\n", -1);
    int from = Math.max(0, lines.length - 6);
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < lines.length; i++) {
      if (lines[i].length() == 0) continue;
      if (sb.length() > 0) sb.append('\n');
      sb.append(lines[i]);
    }
    cardLog.setText(sb.toString());
    scrollLogToBottom();
  }

  private void scrollLogToBottom() {
    if (cardLogBox == null) return;
    // Scrolling is posted so it runs after the new text has been laid out; otherwise fullScroll
    // would use the old content height.
    cardLogBox.post(new Runnable() { @Override public void run() {
      try { cardLogBox.fullScroll(View.FOCUS_DOWN); } catch (Throwable ignored) { }
    } });
  }

  private void startPhoto(boolean backfill) {
    // Taps during a run are ignored; the buttons are also disabled by refreshCard while running.
    if (PhotoBackup.running()) return;
    pendingPhotoAction = backfill ? 2 : 1;
    // Without permission, the action is remembered and the run continues in
    // onRequestPermissionsResult.
    if (!PhotoBackup.hasPerm(this)) {
      try { requestPermissions(new String[]{PhotoBackup.permName()}, REQ_PHOTO); }
      catch (Throwable ignored) { Toast.makeText(this, "没有相册权限，无法备份", Toast.LENGTH_SHORT).show(); }
      return;
    }
    doPhotoRun(backfill);
  }

  private void doPhotoRun(boolean backfill) {
    pendingPhotoAction = 0;
    setCardCollapsed(false);
    setLogOpen(false);
    // Backfill resets the stored last photo timestamp to 0, so the scan covers the whole library
    // instead of only photos newer than the last run.
    if (backfill) {
      prefs.setPhotoLastTs(0);
      Toast.makeText(this, "开始扫描全部照片，库里已有的会自动跳过", Toast.LENGTH_SHORT).show();
    }
    PhotoBackup.runManual(this);
    ui.removeCallbacks(cardTicker);
    // The ticker restarts after 250 ms so the card switches to the running state soon after the
    // tap instead of waiting up to a second.
    ui.postDelayed(cardTicker, 250L);
  }

  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
    super.onRequestPermissionsResult(req, perms, results);
    if (req != REQ_PHOTO) return;
    // Only the first result is checked, because a single permission is requested under REQ_PHOTO.
    if (results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      // The pending action is read and cleared before running; doPhotoRun clears it too.
      int action = pendingPhotoAction;
      pendingPhotoAction = 0;
      if (action == 2) doPhotoRun(true);
      else if (action == 1) doPhotoRun(false);
    } else {
      Toast.makeText(this, "没有相册权限，无法备份", Toast.LENGTH_SHORT).show();
      pendingPhotoAction = 0;
    }
  }

  private void refreshCard() {
    if (card == null) return;
    boolean running = PhotoBackup.running();
    long done = prefs.photoDone();
    long skip = prefs.photoSkip();
    // While running, the live failure count is used; otherwise it is the count stored from the
    // last run. Done and skip always come from prefs.
    long fail = running ? PhotoBackup.failedCount() : prefs.photoLastFail();
    if (statDone != null) statDone.setText(String.valueOf(done));
    if (statSkip != null) statSkip.setText(String.valueOf(skip));
    if (statFail != null) {
      statFail.setText(String.valueOf(fail));
      statFail.setTextColor(fail > 0 ? Theme.error : Theme.text);
    }

    String phase = PhotoBackup.phase();
    String label;
    int dot, chip;
    // Badge precedence: running, then failed (a failure count or a "失败" phase), then completed,
    // then idle.
    if (running) {
      label = "运行中"; dot = Theme.accent; chip = Theme.dark ? 0x1fffffff : 0x14000000;
    } else if (fail > 0 || "失败".equals(phase)) {
      label = "失败"; dot = Theme.error; chip = Theme.dark ? 0x26e06c60 : 0x1ac0392b;
    } else if ("已完成".equals(phase)) {
      label = "已完成"; dot = Theme.textDim; chip = Theme.dark ? 0x12ffffff : 0x0d000000;
    } else {
      label = "空闲"; dot = Theme.textDim; chip = Theme.dark ? 0x12ffffff : 0x0d000000;
    }
    if (cardBadge != null) {
      cardBadge.setText(label);
      cardBadge.setTextColor(dot);
      cardBadge.setBackground(roundRect(chip, 0, 9));
    }

    long last = prefs.photoLastRun();
    if (cardLast != null) cardLast.setText(last <= 0 ? "上次 —" : "上次 " + clock(last));

    // While running, scan and processed come from live counters and the skip reason is blanked;
    // afterwards all three come from the last run's stored values.
    long scan = running ? PhotoBackup.scanCount() : prefs.photoLastScan();
    long processed = running ? PhotoBackup.processedCount() : prefs.photoLastProcessed();
    String skipReason = running ? "" : prefs.photoLastSkipReason();
    String scanText = "本次扫描 " + scan + " 张 · 已处理 " + processed + " 张";
    if (skipReason != null && skipReason.length() > 0) scanText += " · " + skipReason;
    if (cardScanLine != null) {
      cardScanLine.setText(scanText);
      // Warning color only after a run, when failures exist or the skip reason contains "停止".
      boolean warn = !running && (fail > 0 || (skipReason != null && skipReason.indexOf("停止") >= 0));
      cardScanLine.setTextColor(warn ? Theme.error : Theme.textDim);
    }
    if (cardBar != null) {
      // Running with no scan count yet gives an indeterminate bar and an ellipsis label.
      boolean indeterminate = running && scan <= 0;
      cardBar.setIndeterminate(indeterminate);
      // The fraction is capped at 1 for the bar, but the percent text is not capped. For example,
      // 37 processed of 120 scanned gives a bar at about 0.308 and a label of "31%".
      float f = scan > 0 ? Math.min(1f, (float) processed / scan) : 0f;
      cardBar.setProgress(f);
      if (cardBarPct != null) {
        if (indeterminate) cardBarPct.setText("…");
        else if (scan > 0) cardBarPct.setText(Math.round(processed * 100f / scan) + "%");
        else cardBarPct.setText("—");
      }
    }
    if (cardNow != null) { cardNow.setEnabled(!running); cardNow.setAlpha(running ? 0.45f : 1f); }
    if (cardBackfill != null) { cardBackfill.setEnabled(!running); cardBackfill.setAlpha(running ? 0.45f : 1f); }
    // While the log is open, each tick updates it, and refreshLog skips the redraw when the text
    // is unchanged.
    if (logOpen) refreshLog(false);
  }

  /**
   * Formats epoch milliseconds as hours and minutes; any formatting failure shows "--:--".
   */
  private String clock(long ms) {
    try { return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(ms)); }
    catch (Throwable t) { return "--:--"; }
  }

  private void hideKeyboard() {
    try {
      // Marks the window's soft-input state as always hidden, and also hides any keyboard already
      // showing.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    } catch (Throwable ignored) { }
  }

  private Button smallButton(String text) {
    Button b = new Button(this);
    b.setText(text); b.setTextSize(13); b.setAllCaps(false);
    b.setTextColor(Theme.accent);
    b.setBackgroundColor(0x00000000);
    b.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
    // Both minimum widths are cleared so the transparent button shrinks to its text and padding.
    b.setMinWidth(0); b.setMinimumWidth(0);
    return b;
  }

  /** 原生骨架屏：几块灰色占位。 */
  private LinearLayout buildSkeleton() {
    LinearLayout s = new LinearLayout(this);
    s.setOrientation(LinearLayout.VERTICAL);
    s.setBackgroundColor(Theme.bg);
    int pad = Ui.dp(this, 16);
    s.setPadding(pad, Ui.dp(this, 14), pad, pad);

    s.addView(Ui.label(this, "正在加载仪表盘…", 12, Theme.textDim, false),
        new LinearLayout.LayoutParams(MATCH, WRAP));
    s.addView(gap(Ui.dp(this, 14)));
    s.addView(block(Ui.dp(this, 66)));
    s.addView(gap(Ui.dp(this, 14)));
    s.addView(block(Ui.dp(this, 150)));
    s.addView(gap(Ui.dp(this, 14)));
    s.addView(block(Ui.dp(this, 120)));
    s.addView(gap(Ui.dp(this, 14)));
    s.addView(block(Ui.dp(this, 110)));
    s.addView(gap(Ui.dp(this, 14)));
    s.addView(block(Ui.dp(this, 90)));
    return s;
  }

  private View gap(int h) {
    return withH(new View(this), h);
  }

  private View withH(View v, int h) {
    v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, h));
    return v;
  }

  private View block(int h) {
    View v = new View(this);
    android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
    gd.setColor(Theme.dark ? 0xff232833 : 0xffedeff3);
    gd.setCornerRadius(Ui.dp(this, 12));
    v.setBackground(gd);
    v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, h));
    return v;
  }

  private void hideSkeleton(String why) {
    // Idempotent: cache-render and page-ready may both call this, and only the first call hides
    // the skeleton and logs.
    if (skeleton != null && skeleton.getVisibility() == View.VISIBLE) {
      skeleton.setVisibility(View.GONE);
      Log.d(TAG, "skeleton hidden: " + why);
    }
  }

  /** 降级：只做一次，提示后重新加载仪表盘。 */
  private void fallbackToGrid(String toast) {
    // Runs at most once per activity. It shows the toast and reloads the same dashboard URL in the
    // current WebView when one exists; the flag also stops onCreate from continuing.
    if (fellBack) return;
    fellBack = true;
    toast(toast);
    try { if (web != null) web.loadUrl(base + DASH_PATH + "?" + NetPath.navQuery()); } catch (Throwable ignored) { }
  }

  /** renderer-gone 之后：骨架屏回来 → 销毁旧 WebView → 重建 → 重拉仪表盘 + 轮询可见。只做一次。 */
  private void onWebGone() {
    // The first renderer exit rebuilds the WebView. A second one, after the rebuild, gives up
    // through fallbackToGrid.
    if (!rebuilt) {
      rebuilt = true;
      showSkeleton("render-gone");
      // The rebuild is posted rather than run inline, so the old WebView is destroyed outside its
      // own client callback.
      ui.post(new Runnable() { @Override public void run() { rebuildWeb(); } });
    } else {
      fallbackToGrid("页面渲染进程反复退出，已切回服务列表");
    }
  }

  private void showSkeleton(String why) {
    if (skeleton != null) {
      skeleton.setVisibility(View.VISIBLE);
      Log.d(TAG, "skeleton shown: " + why);
    }
  }

  /** 重建 WebView（仅 renderer-gone 后用）。把旧的干净拆掉，再走一遍 createWeb + 重拉仪表盘。 */
  private void rebuildWeb() {
    if (isFinishing()) return;
    Log.d(TAG, "rebuilding webview");
    WebView old = web;
    if (old != null) {
      // Stopping and detaching the client first keeps the old instance from delivering error or
      // finish callbacks into this activity while it is torn down.
      try { old.stopLoading(); old.setWebViewClient(null); body.removeView(old); old.destroy(); }
      catch (Throwable ignored) { }
      web = null;
    }
    createWeb();
    if (web == null) return; // createWeb 里兜底已处理
    // Reloaded because the background warm thread may have written a newer cache since onCreate.
    cacheJson = prefs.dashCache();       // 刷一份最新缓存（后台 warm 可能刚回来）
    // The tick counter is reset so the rebuilt page gets the full polling window again.
    pollTicks = 0;
    web.loadUrl(base + DASH_PATH + "?" + NetPath.navQuery());
    ui.removeCallbacks(pollVisible);
    ui.postDelayed(pollVisible, 400L);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void createWeb() {
    // 先确保 app_webview 数据目录存在。
    try {
      // Creates the app_webview directory under the app data directory if it is missing; a failure
      // here is ignored and WebView creation is still attempted.
      File appWebview = new File(getApplicationInfo().dataDir, "app_webview");
      if (!appWebview.exists() && appWebview.mkdirs()) Log.d(TAG, "created app_webview dir");
    } catch (Throwable ignored) { }
    try {
      web = new WebView(Theme.webContext(this));
    } catch (Throwable t) {
      Log.d(TAG, "webview init failed: " + t);
      // When construction throws, web stays null and fellBack is set, which makes the callers in
      // onCreate and rebuildWeb return.
      fallbackToGrid("WebView 初始化失败，已切回服务列表");
      return;
    }
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // 深色交给 WebView 自动处理。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try { s.setForceDark(WebSettings.FORCE_DARK_AUTO); } catch (Throwable ignore) { }
    }
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setAllowFileAccess(false);
    // The dashboard page may not load plain-http subresources.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // 不加载 http 混合内容
    try { CookieManager.getInstance().setAcceptThirdPartyCookies(web, true); } catch (Throwable ignored) { }

    // 拦 homer:// 跳转，作为页面调用原生动作的入口。
    WebViewClient baseClient = new WebViewClient() {
      @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap favicon) {
        // 页面开始加载时先注入颜色方案。
        Theme.injectColorScheme(v);
        super.onPageStarted(v, url, favicon);
      }
      // Newer overload with a request object; the String overload below covers older platform
      // versions. Both delegate to handleUrl.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        return handleUrl(r == null ? null : r.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        return handleUrl(url == null ? null : Uri.parse(url));
      }
      @Override public void onPageFinished(WebView v, String url) {
        // 注入缓存，再重新开始轮询可见内容。
        injectCache();
        pollTicks = 0;
        ui.removeCallbacks(pollVisible);
        ui.postDelayed(pollVisible, 150L);
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // 只主框架报错才降级。
        if (r != null && r.isForMainFrame()) {
          if (netFallbackWanted()) return;
          fallbackToGrid("仪表盘加载失败，已切回服务列表");
        }
      }
      // Legacy overload with no frame information, so any error reported here is handled like a
      // main-frame error.
      @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
        if (netFallbackWanted()) return;
        fallbackToGrid("仪表盘加载失败，已切回服务列表");
      }
      @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
        // 主框架 404 → 同样降级。
        if (r != null && r.isForMainFrame() && resp != null && resp.getStatusCode() == 404) {
          fallbackToGrid("仪表盘页面不存在，已切回服务列表");
        }
      }
    };
    // On API 26 and later the base client is wrapped in RenderGoneClient, whose listener reports
    // renderer exits to onWebGone; older versions get the base client directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // 渲染进程退出时由 RenderGoneClient 回调，这里换个新 WebView 恢复。
      web.setWebViewClient(new RenderGoneClient(baseClient, new RenderGoneClient.Listener() {
        @Override public void onRenderProcessGone(boolean crashed) {
          Log.d(TAG, "dashboard render process gone crashed=" + crashed);
          onWebGone();
        }
      }));
    } else {
      web.setWebViewClient(baseClient);
    }

    body.addView(web, new FrameLayout.LayoutParams(MATCH, MATCH)); // skeleton 已在 body 里，自然叠上
    // The new WebView was added above the skeleton, so the skeleton is raised again to keep
    // covering it until hideSkeleton runs.
    if (skeleton != null) skeleton.bringToFront();
  }

  /** 把 dash-cache 的 JSON 交给 Dash.render 先渲染一次。渲染成功 → 关骨架屏。 */
  private void injectCache() {
    // No-op when there is no WebView or no cache. The JSON text is placed directly into the script
    // as a literal argument to Dash.render.
    if (web == null || TextUtils.isEmpty(cacheJson)) return;
    // The script returns 1 only when window.Dash.render exists and does not throw; a missing
    // function or an exception returns 0, and the skeleton stays up.
    String js = "(function(){try{if(window.Dash&&Dash.render){Dash.render(" + cacheJson + ");return 1;}}catch(e){}return 0;})()";
    try {
      web.evaluateJavascript(js, new ValueCallback<String>() {
        @Override public void onReceiveValue(String value) {
          if ("1".equals(strip(value))) hideSkeleton("cache-render");
        }
      });
    } catch (Throwable ignored) { }
  }

  /**
   * homer links go to route. External http(s) links open outside the app, and internal ones open
   * in WebActivity. Returning true cancels navigation in this WebView; any other scheme returns
   * false and the WebView handles it.
   */
  private boolean handleUrl(Uri u) {
    if (u == null) return false;
    String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
    if ("homer".equals(scheme)) { route(u); return true; }
    if ("http".equals(scheme) || "https".equals(scheme)) {
      // 外部链接交给外部打开，内部链接用 WebActivity 打开。
      if (!Links.isInternal(u.toString())) { Links.openExternal(this, u.toString()); return true; }
      openService(u.toString(), "");
      return true;
    }
    return false;
  }

  /** homer://<action>?url=<u>&name=<n> */
  private void route(Uri u) {
    String action = u.getHost() == null ? "" : u.getHost().toLowerCase();
    String url = u.getQueryParameter("url");
    String name = u.getQueryParameter("name");
    if ("open".equals(action)) {
      // open needs a non-empty url parameter; name is optional and forwarded only when present.
      if (!TextUtils.isEmpty(url)) openService(url, name);
      else toast("链接无效");
    } else if ("settings".equals(action)) {
      startActivity(new Intent(this, SettingsActivity.class));
    } else if ("all".equals(action)) {
      openGrid(false);
    } else if ("chat".equals(action)) {
      openService("https://chat.homer.example/", "AI 对话");
    } else if ("mc".equals(action)) {
      toast("暂未接入，请在监控台操作");
    } else if ("con".equals(action) || "alerts".equals(action)) {
      openService(base + "/con/", "监控台");
    } else if ("backups".equals(action)) {
      openGrid(false);
    } else {
      toast("未识别的动作：" + action);
    }
  }

  /**
   * The name extra is omitted when empty, so WebActivity receives only "url" in that case.
   */
  private void openService(String url, String name) {
    Intent i = new Intent(this, WebActivity.class);
    i.putExtra("url", url);
    if (!TextUtils.isEmpty(name)) i.putExtra("name", name);
    startActivity(i);
  }

  /**
   * The con argument is not read; every caller ends up scrolling the dashboard to its services
   * card.
   */
  private void openGrid(boolean con) {
    // 在 WebView 内滚到服务区。
    scrollToServices();
  }

  private void scrollToServices() {
    try {
      if (web != null) {
        // Scrolls to the element with id card-svc if it exists, otherwise sets the location hash
        // so the page can react to it.
        web.evaluateJavascript("(function(){var e=document.getElementById('card-svc');if(e){e.scrollIntoView({block:'start'});}else{location.hash='#card-svc';}})();", null);
        return;
      }
    } catch (Throwable ignored) { }
    try { web.loadUrl(base + DASH_PATH + "?svc=1&" + NetPath.navQuery()); } catch (Throwable ignored) { }
  }

  /** dashboard 加载失败且当前走的是 NetPath 备用路径 → 关掉它，换入口重载一次。
   *  返回 true 表示已经处理（触发重新加载），调用方应直接 return、不再降级。 */
  private boolean netFallbackWanted() {
    // Applies only while a NetPath route is active. It disables that route, builds the dashboard
    // URL on NetPath.base(base) and posts a load. Returning true tells the error callback to skip
    // fallbackToGrid, and any exception returns false so the fallback still runs.
    try {
      if (NetPath.current() == null) return false;
      NetPath.disable("page load failed");
      // 切到任一可用 Hub 入口。
      final String fallbackUrl = NetPath.base(base) + DASH_PATH + "?" + NetPath.navQuery();
      Log.d(TAG, "netpath fallback -> " + fallbackUrl);
      // The load is posted to the WebView rather than called from inside the error callback that
      // is still running.
      web.post(new Runnable() { @Override public void run() {
        try { web.loadUrl(fallbackUrl); } catch (Throwable ignored) { }
      } });
      return true;
    } catch (Throwable t) { return false; }
  }

  private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { } }

  /** Back 键：页面能后退就后退；否则藏到后台，不直接销毁。 */
  @Override public void onBackPressed() {
    // WebView history is used first. At the root, the task moves to the background instead of
    // finishing, so the loaded page survives.
    try { if (web != null && web.canGoBack()) { web.goBack(); return; } } catch (Throwable ignored) { }
    moveTaskToBack(true);
  }

  @Override protected void onResume() {
    super.onResume();
    hideKeyboard();
    refreshCard();
    // Removing before posting prevents a second ticker chain when onResume follows onCreate.
    ui.removeCallbacks(cardTicker); ui.postDelayed(cardTicker, 500L);
  }

  // ── 可见轮询：等 dash.html 真正渲染出内容，到上限就停 ──
  //   主动读页面可见文字：有内容才撤骨架屏；暂时没内容就继续盖骨架屏等。

  private static final int POLL_MAX = 60;          // 300ms * 60 ≈ 18s 上限
  /**
   * Counts poll runs since the last reset. With about 300 ms between runs and a limit of 60, a
   * blank page is given roughly 18 seconds.
   */
  private int pollTicks;
  /**
   * Reads document.body.innerText.length. More than 80 characters hides the skeleton; otherwise it
   * re-posts after 300 ms until POLL_MAX is reached, and then it stops polling with the skeleton
   * still shown.
   */
  private final Runnable pollVisible = new Runnable() {
    @Override public void run() {
      if (web == null || isFinishing()) return;
      pollTicks++;
      try {
        web.evaluateJavascript(
            "(function(){try{return document.body?document.body.innerText.length:0}catch(e){return 0}})()",
            new ValueCallback<String>() {
              @Override public void onReceiveValue(String v) {
                int len = parseLen(v);
                if (len > 80) {
                  hideSkeleton("page-ready");
                } else if (pollTicks < POLL_MAX) {
                  ui.postDelayed(pollVisible, 300L);
                } else {
                  // 够久了还空白：保留骨架屏，不强制切网格。
                  Log.d(TAG, "dashboard still blank after 18s, len=" + len);
                }
              }
            });
      } catch (Throwable t) { Log.d(TAG, "poll failed: " + t); }
    }
  };

  @Override protected void onDestroy() {
    // Pending poll and ticker runnables are removed before the WebView is destroyed and nulled, so
    // none of them runs against a dead instance.
    ui.removeCallbacks(pollVisible);
    ui.removeCallbacks(cardTicker);
    try { if (web != null) { web.stopLoading(); web.setWebViewClient(null); web.destroy(); } }
    catch (Throwable ignored) { }
    web = null;
    super.onDestroy();
  }

  /** evaluateJavascript 返回的是 JSON 字符串字面量（带引号）。 */
  private static String strip(String v) {
    // evaluateJavascript returns a quoted JSON literal for strings and a bare one for numbers. For
    // example, "\"1\"" and "1" both become 1, and null becomes an empty string.
    if (v == null) return "";
    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
      return v.substring(1, v.length() - 1);
    }
    return v;
  }
  private static int parseLen(String v) {
    // Parsed as double because the page returns a JSON number; anything unparsable, including
    // "null", counts as length 0.
    try { return (int) Double.parseDouble(strip(v)); } catch (Throwable t) { return 0; }
  }

  // ── 后台预热 + 取缓存（用 Http，不开 WebView）──

  /** 一次拉齐仪表盘要的 JSON：summary/mc/backups/alerts/chat/services。
   *  拿到任意一项就整包写一次缓存。 */
  private void startWarmAndCache() {
    // The base is captured in a final local so the thread uses the value current when it started.
    final String b = base;
    new Thread(new Runnable() { @Override public void run() {
      String cookie = null;
      // The WebView cookie for the hub root is reused, so the HTTP calls carry the same session as
      // the page.
      try { cookie = CookieManager.getInstance().getCookie(b + "/"); } catch (Throwable ignored) { }
      // 顺手 HEAD 一次预热连接（结果不管）
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(b + "/hub/api/summary").openConnection();
        // HEAD with 1.5-second timeouts; its result and any failure only get logged.
        c.setRequestMethod("HEAD"); c.setConnectTimeout(1500); c.setReadTimeout(1500); c.setUseCaches(false);
        c.getResponseCode();
        Log.d(TAG, "prewarm ok");
      } catch (Throwable t) { Log.d(TAG, "prewarm failed: " + t); }
      finally { if (c != null) c.disconnect(); }
      try {
        JSONObject out = new JSONObject();
        String[] keys = new String[]{"summary", "mc", "backups", "alerts"};
        // summary, mc, backups and alerts are stored unwrapped; a non-200 response just leaves
        // that key out.
        for (int i = 0; i < keys.length; i++) {
          Http.Resp r = Http.get(b + "/hub/api/" + keys[i], cookie);
          if (r.code == 200) out.put(keys[i], unwrap(r.body));
        }
        Http.Resp chat = Http.get(b + "/hub/api/chat", cookie);
        if (chat.code == 200) {
          // chat and services are stored as whole objects, and a body that is not a JSON object is
          // skipped.
          try { out.put("chat", new JSONObject(chat.body)); } catch (Throwable ignored) { }
        }
        Http.Resp services = Http.get(b + "/hub/services.json", cookie);
        if (services.code == 200) {
          try { out.put("services", new JSONObject(services.body)); } catch (Throwable ignored) { }
        }
        // The cache is overwritten only when at least one part arrived, so a fully failed refresh
        // keeps the previous cache.
        if (out.length() > 0) {
          String json = out.toString();
          prefs.setDashCache(json);
          Log.d(TAG, "dash cache refreshed len=" + json.length());
        }
      } catch (Throwable t) { Log.d(TAG, "dash cache refresh failed: " + t); }
    } }).start();
  }
  /** 应答里有 data 字段就剥出 data，否则原样返回；解析失败给空对象。 */
  private static Object unwrap(String body) {
    // For example, {"data":[1]} yields [1], {"a":1} is returned as is, and a body that is not JSON
    // yields an empty object.
    try {
      JSONObject o = new JSONObject(body);
      return o.has("data") ? o.get("data") : o;
    } catch (Throwable t) { return new JSONObject(); }
  }

  // ── 备份卡片进度条：原生细条（圆端头）；不确定时 uptimeMillis 驱动滑动 ──
  private final class ThinBar extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int trackColor = Theme.dark ? 0xff2a2e35 : 0xffededef;
    private final int fillColor = Theme.accent;
    private float frac;
    private boolean indeterminate;
    ThinBar(Context ctx) { super(ctx); }
    /**
     * ThinBar only invalidates when a value actually changes, so the one-second ticker does not
     * force redraws.
     */
    void setIndeterminate(boolean v) { if (indeterminate == v) return; indeterminate = v; invalidate(); }
    void setProgress(float f) {
      // Progress is clamped to the range 0 to 1, and changes of 0.0001 or less are ignored.
      f = Math.max(0f, Math.min(1f, f));
      if (Math.abs(frac - f) <= 0.0001f) return;
      frac = f; invalidate();
    }
    @Override protected void onDraw(Canvas c) {
      int w = getWidth(), h = getHeight();
      if (w <= 0 || h <= 0) return;
      // Radius is half the height, which gives the track and the fill round end caps.
      float r = h / 2f;
      p.setColor(trackColor);
      c.drawRoundRect(0, 0, w, h, r, r, p);
      if (indeterminate) {
        // The indeterminate segment is 22 percent of the width or 36 dp, whichever is larger. It
        // sweeps from −segw to w every 1600 ms. For example, with w=1000 and segw=220, t%1600=800
        // gives pos=390 and draws 390 to 610.
        float segw = Math.max(w * 0.22f, Ui.dp(DashboardActivity.this, 36));
        long t = android.os.SystemClock.uptimeMillis();
        float pos = (t % 1600L) / 1600f * (w + segw) - segw;
        float x0 = Math.max(0f, pos);
        float x1 = Math.min(w, pos + segw);
        if (x1 > x0) {
          p.setColor(fillColor);
          c.drawRoundRect(x0, 0, x1, h, r, r, p);
        }
        // Requests the next animation frame so the segment keeps moving while the bar stays
        // indeterminate.
        postInvalidateOnAnimation();
      } else {
        float fillW = w * frac;
        if (fillW > 0.5f) {
          p.setColor(fillColor);
          // The corner radius is capped at half the fill width so a short fill still draws as a
          // pill; fills of 0.5 px or less are skipped.
          float rr = Math.min(r, fillW / 2f);
          c.drawRoundRect(0, 0, fillW, h, rr, rr, p);
        }
      }
    }
  }
}

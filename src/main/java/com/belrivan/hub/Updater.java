/*
 * Checks a remote JSON version record and, when its versionCode is above the installed one, offers
 * to download an APK, verify it and pass it to the system installer. check does the network work
 * on a background thread, tries the given base first and then CANON, and posts results to the main
 * thread through a Handler. The dialog's positive button calls start, which tries up to three
 * download routes, checks each payload with apkProblem, writes the bytes to ApkProvider.fileFor
 * and calls installApk on the UI thread. Failures are turned into one-line text by describe and
 * snippet and logged through logChunked; a failed check shows a toast only in manual mode.
 */
package com.belrivan.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

// 内置更新器：向 app 入口 /hub/latest.json 查询版本，有新版就下载并拉起系统安装器。
public final class Updater {
  /**
   * Static helpers only; the private constructor blocks instantiation.
   */
  private Updater() {}

  // ---- 网络超时 ----
  private static final int QUICK_MS = 3000;   // 私网短超时单次
  /**
   * Normal check timeouts for every try except the quick private-network one; both download routes
   * use the DL_ pair, which allows a 120000 ms read for the APK body.
   */
  private static final int CK_CONNECT_MS = 20000;
  private static final int CK_READ_MS = 30000;
  private static final int DL_CONNECT_MS = 20000;
  private static final int DL_READ_MS = 120000;

  // ---- 重试 ----
  private static final long RETRY_GAP_MS = 1500L;  // 两次重试之间的间隔
  private static final int MIN_APK = 20000;        // APK 最小体积（防截断/假文件）

  /**
   * Fallback entry, used when the given base is null or blank, when the primary check fails, and
   * as host of the default download path.
   */
  static final String CANON = "https://hub.example";
  private static final String TAG = "HOMER";

  /**
   * Returns 0 if the package lookup throws, so any remote versionCode above 0 then counts as
   * newer.
   */
  public static int currentCode(Context c) {
    try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
    catch (Throwable t) { return 0; }
  }

  // 查远端版本：依次请求 base 与 CANON 的 /hub/latest.json，拿到版本信息后与当前版本比较，
  // 有新版就弹窗询问是否下载安装。manual 为 true 时才对失败/已是最新给出提示。
  public static void check(final Activity act, String base, final boolean manual) {
    // Bound to the main looper: every toast or dialog started from the worker thread below must be
    // posted through it.
    final Handler ui = new Handler(Looper.getMainLooper());
    final String primary = normalize(base);
    if (manual) { try { Toast.makeText(act, "正在检查更新…", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {} }
    // Network I/O runs off the main thread; everything here that touches the UI goes through
    // ui.post.
    new Thread(new Runnable() { public void run() {
      // base 不是 CANON 时，再加 CANON 兜底。
      String[] bases;
      // isCanon compares after normalize, so a trailing slash or a case difference still counts as
      // CANON and the same entry is not queried twice.
      if (isCanon(primary)) bases = new String[] { primary };
      else bases = new String[] { primary, CANON };

      org.json.JSONObject remote = null;
      String err = null, errBody = "";
      Throwable exc = null;
      StringBuilder why = new StringBuilder();
      int attempts = 0;
      String lastBase = primary;

      Log.d(TAG, "update check start base=" + primary + " manual=" + manual);
      // The outer loop stops as soon as a base returns a parsable 200 body; otherwise remote stays
      // null.
      for (int bi = 0; bi < bases.length && remote == null; bi++) {
        String b = bases[bi];
        boolean isCanon = isCanon(b);
        // 首个非 CANON 的私网 base：单次 3s 快试，失败就交给 CANON。
        // CANON 本身试两次，其它 base 试一次。
        boolean quick = (bi == 0) && isPrivateBase(b) && !isCanon;
        int tries = quick ? 1 : (isCanon ? 2 : 1);
        for (int t = 0; t < tries && remote == null; t++) {
          // The gap is slept only between tries on the same base, never before switching to the
          // next base.
          if (t > 0) sleep(RETRY_GAP_MS);
          attempts++;
          lastBase = b;
          int conn = quick ? QUICK_MS : CK_CONNECT_MS;
          int read = quick ? QUICK_MS : CK_READ_MS;
          // err starts as an attempt label so the trace and log lines can name the try; below it
          // is replaced by the user-facing reason.
          err = "attempt " + attempts + " base=" + b + (quick ? " (quick 3000ms, private)" : "");
          long started = System.currentTimeMillis();
          Log.d(TAG, "update " + err);
          try {
            // Sends the WebView cookie or saved session for this base with the timeouts chosen
            // above.
            Http.Resp r = Http.getViaDns(b + "/hub/latest.json", cookieFor(act, b), conn, read);
            long elapsed = System.currentTimeMillis() - started;
            why.append("\n  ").append(err).append(" -> HTTP ").append(r.code)
                .append(" in ").append(elapsed).append("ms");
            Log.d(TAG, "update " + err + " -> HTTP " + r.code + " in " + elapsed + "ms"
                + " (" + r.body.length() + "B)");
            if (r.code == 200) {
              org.json.JSONObject parsed = parse(r.body);
              // break leaves only the retry loop; the outer loop then ends too because remote is
              // non-null.
              if (parsed != null) { remote = parsed; break; }
              // A 200 whose body is not a JSON object counts as a failure and is retried like an
              // HTTP error.
              err = "检查失败：版本信息格式异常";
              errBody = snippet(r.body, 300);
            } else {
              err = "检查失败：HTTP " + r.code;
              errBody = snippet(r.body, 300);
            }
          } catch (Throwable e) {
            // Keeps the last thrown exception even if a later attempt fails with an HTTP code, so
            // failureText can still mention it.
            exc = e;
            long elapsed = System.currentTimeMillis() - started;
            why.append("\n  ").append(err).append(" -> FAIL in ").append(elapsed)
                .append("ms: ").append(describe(e));
            Log.d(TAG, "update " + err + " -> FAIL in " + elapsed + "ms: " + oneLine(exc));
            err = "网络错误：" + describe(e);
          }
        }
        // 私网快试失败时记一笔，交给 CANON 兜底。
        if (quick && remote == null) why.append("\n  (private entry unreachable, switch to ").append(CANON).append(")");
      }
      // On success lastBase is the base that answered; start uses it for the legacy download path.
      final String effectiveBase = (remote != null) ? lastBase : primary;
      if (remote == null) {
        // Built on the worker thread so the message and full trace are logged even when manual is
        // false and no toast follows.
        final String msg = failureText(err, exc, lastBase, attempts);
        // Combines the stack trace, the per-attempt timing lines from why, and the body snippet of
        // the last non-200 or unparsable reply.
        final String errLog = (exc == null ? "no exception" : Log.getStackTraceString(exc))
            + "\n  attempts:" + why
            + (errBody.length() == 0 ? "" : "\n  http body=" + errBody);
        logChunked("update check failed base=" + primary + " err=" + errLog);
        Log.d(TAG, "update check toast=" + msg.replace('\n', ' '));
        ui.post(new Runnable() { public void run() {
          if (manual) { try { Toast.makeText(act, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {} }
        } });
        return;
      }
      if (attempts > 1) Log.d(TAG, "update check recovered base=" + effectiveBase + " attempts=" + attempts);
      final org.json.JSONObject rj = remote;
      // The comparison runs on the UI thread because it may end in a toast or a dialog.
      ui.post(new Runnable() { public void run() {
        final String latestName = rj.optString("versionName", "新版本");
        String notes = rj.optString("notes", "");
        // A missing or non-numeric versionCode gives 0, which can never exceed the installed code,
        // so such a record reads as up to date.
        int latestCode = rj.optInt("versionCode", 0);
        int current = currentCode(act);
        Log.d(TAG, "update latest=" + latestCode + " current=" + current + " base=" + effectiveBase);
        if (latestCode <= current) {
          if (manual) Toast.makeText(act, "已经是最新版本 v" + versionName(act), Toast.LENGTH_SHORT).show();
          return;
        }
        // 检查期间页面已关掉就不弹窗，否则窗口已失效会崩溃。
        if (act.isFinishing() || act.isDestroyed()) return;
        // Example: installed 1.2 and record versionName 1.3 with notes gives the version line, a
        // blank line, then the notes.
        String msg = "当前 v" + versionName(act) + "，最新版 v" + latestName;
        if (notes.length() > 0) msg += "\n\n" + notes;
        new AlertDialog.Builder(act)
          .setTitle("发现新版本")
          .setMessage(msg)
          .setNegativeButton("稍后", null)
          .setPositiveButton("下载并安装", new DialogInterface.OnClickListener() {
            // The download uses the base that answered the check, which may be CANON rather than
            // the base passed in.
            public void onClick(DialogInterface d, int w) { start(act, effectiveBase, rj, latestName); }
          })
          .show();
      } });
    } }).start();
  }

  /**
   * Example: the last try got HTTP 502 after an earlier timeout exception; the text shows the HTTP
   * error, then the earlier network error, then the entry and the attempt count. A network-error
   * message is not repeated.
   */
  private static String failureText(String lastErr, Throwable exc, String base, int attempts) {
    String err = lastErr == null ? "检查失败" : lastErr;
    if (exc != null && !err.startsWith("网络错误：")) err += "\n上次网络错误：" + describe(exc);
    return err + "\n（入口 " + base + "，共试 " + attempts + " 次）";
  }

  /**
   * Returns "?" on failure so the messages that embed the name stay readable.
   */
  private static String versionName(Activity act) {
    try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; }
    catch (Throwable t) { return "?"; }
  }

  // ---- 下载 + 安装 ----
  // 依次尝试：DNS 直连主地址 → 固定 IP 主地址 → DNS 直连旧路径；
  // 下完先校验是不是真 APK 再交给安装器。
  private static void start(final Activity act, String b, org.json.JSONObject remote, String name) {
    final Handler ui = new Handler(Looper.getMainLooper());
    // A record without url falls back to CANON + /hub/update; size 0 or a sha256 that is not 64
    // chars disables those checks in apkProblem.
    final String path = remote == null ? "" : remote.optString("url", "").trim();
    final int expectSize = remote == null ? 0 : remote.optInt("size", 0);
    final String expectSha = remote == null ? "" : remote.optString("sha256", "").trim();
    final String APK_URL = path.length() > 0 ? path : CANON + "/hub/update";   // 主：版本信息里的 url
    // A null or blank base becomes CANON, so LEGACY_URL always has a host.
    final String base = (b == null || b.length() == 0) ? CANON : b;
    final String LEGACY_URL = base + "/hub/hub.apk";        // 旧路径兜底

    try { Toast.makeText(act, "开始下载 v" + name + "…", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}

    new Thread(new Runnable() { public void run() {
      StringBuilder trace = new StringBuilder();
      // 主：DNS 直连下载（校验 zip 头、大小、sha256）。
      Try t = fetchViaDns(APK_URL, expectSize, expectSha, "meta/dns", trace);
      byte[] data = t.data; String dlErr = t.err;
      // 主直连不行就走固定 IP 兜底。
      if (data == null) {
        // Same URL and checks through the pinned route; success clears the DNS error, and failure
        // fills dlErr only when none was recorded.
        t = fetchPinned(APK_URL, expectSize, expectSha, "meta/pin", trace);
        if (t.data != null) { data = t.data; dlErr = null; }
        else if (dlErr == null) dlErr = t.err;
      }
      // 旧路径兜底
      if (data == null && !LEGACY_URL.equals(APK_URL)) {
        // Skipped when the legacy URL equals the main URL, so that address is not fetched twice;
        // dlErr keeps the earliest error.
        t = fetchViaDns(LEGACY_URL, expectSize, expectSha, "legacy/dns", trace);
        if (t.data != null) data = t.data;
        else if (dlErr == null) dlErr = t.err;
      }

      if (data != null) {
        try {
          // Only verified bytes reach this point; FileOutputStream truncates the file before
          // writing, and only then is the installer launched.
          java.io.File out = ApkProvider.fileFor(act);
          java.io.FileOutputStream os = new java.io.FileOutputStream(out);
          try { os.write(data); } finally { os.close(); }
          final int bytes = data.length;
          Log.d(TAG, "update download ok base=" + base + " bytes=" + bytes + " sha256=" + sha256(data));
          ui.post(new Runnable() { public void run() {
            Toast.makeText(act, "下载完成（" + (bytes/1024) + " KB），正在打开安装器", Toast.LENGTH_SHORT).show();
            installApk(act);
          } });
          // return skips the failure dialog; a write error falls through with dlErr replaced by
          // the save error.
          return;
        } catch (Throwable e) {
          dlErr = "保存失败：" + describe(e);
        }
      }
      // The dialog text is the chosen error plus one trace line for each route tried.
      final String fail = (dlErr == null ? "下载失败" : dlErr) + "\n" + trace;
      logChunked("update download failed base=" + base + " url=" + APK_URL + " err=" + fail);
      ui.post(new Runnable() { public void run() { downloadFailed(act, APK_URL, fail); } });
    } }).start();
  }

  /**
   * Result of one download route: data is set only when apkProblem found nothing, otherwise err
   * holds the reason.
   */
  private static final class Try { byte[] data; String err; }

  // DNS 直连下载（含 APK 校验）。
  private static Try fetchViaDns(String url, int expectSize, String expectSha, String tag, StringBuilder trace) {
    Try t = new Try();
    long started = System.currentTimeMillis();
    try {
      Http.Bin r = Http.getBytesViaDns(url, DL_CONNECT_MS, DL_READ_MS);
      long elapsed = System.currentTimeMillis() - started;
      // A non-200, short, non-zip, wrong-size or wrong-hash payload leaves data null.
      t.err = apkProblem(r, expectSize, expectSha);
      if (t.err == null) t.data = r.data;
      String line = tag + " " + url + " -> HTTP " + r.code + ", " + r.data.length + "B"
          + " in " + elapsed + "ms" + (t.err == null ? " ok" : " BAD: " + t.err);
      trace.append("\n  ").append(line);
      Log.d(TAG, "update download " + line);
    } catch (Throwable e) {
      long elapsed = System.currentTimeMillis() - started;
      t.err = "网络错误：" + describe(e);
      String line = tag + " " + url + " -> FAIL in " + elapsed + "ms: " + describe(e);
      trace.append("\n  ").append(line);
      Log.d(TAG, "update download " + line);
    }
    return t;
  }

  // 固定 IP 直连下载（含 APK 校验）。
  private static Try fetchPinned(String url, int expectSize, String expectSha, String tag, StringBuilder trace) {
    Try t = new Try();
    long started = System.currentTimeMillis();
    try {
      // Same flow as fetchViaDns, but the request goes through PinnedTls with Entry.PUBLIC_IP,
      // which the trace line records next to the URL.
      Http.Bin r = PinnedTls.bin(url, Entry.PUBLIC_IP, DL_CONNECT_MS, DL_READ_MS);
      long elapsed = System.currentTimeMillis() - started;
      t.err = apkProblem(r, expectSize, expectSha);
      if (t.err == null) t.data = r.data;
      String line = tag + " " + Entry.PUBLIC_IP + " +SNI " + url + " -> HTTP " + r.code
          + ", " + r.data.length + "B in " + elapsed + "ms" + (t.err == null ? " ok" : " BAD: " + t.err);
      trace.append("\n  ").append(line);
      Log.d(TAG, "update download " + line);
    } catch (Throwable e) {
      long elapsed = System.currentTimeMillis() - started;
      t.err = "网络错误：" + describe(e);
      String line = tag + " " + Entry.PUBLIC_IP + " +SNI " + url + " -> FAIL in " + elapsed + "ms: " + describe(e);
      trace.append("\n  ").append(line);
      Log.d(TAG, "update download " + line);
    }
    return t;
  }

  // 校验下载到的是不是真 APK：HTTP 200 + 最小体积 + zip 头（PK）+ 大小 + sha256。
  // 任何一项不对都返回问题描述，不让坏包进安装器。
  private static String apkProblem(Http.Bin r, int expectSize, String expectSha) {
    if (r == null) return "无响应";
    // For a non-200 reply, up to 100 chars of the body are shown to help identify the error page.
    if (r.code != 200) return "HTTP " + r.code + (r.data.length == 0 ? "" : "：" + snippet(new String(r.data), 100));
    // Cheapest checks come first; e.g. a 15000-byte reply fails here before any hashing.
    if (r.data.length < MIN_APK) return "内容不完整（" + r.data.length + " 字节）";
    // Needs at least four bytes, but only the first two are compared.
    if (!isZip(r.data)) return "不是 APK（开头 " + headHex(r.data) + "）";
    if (expectSize > 0 && r.data.length != expectSize) return "大小不符（实际 " + r.data.length + "，期望 " + expectSize + " 字节）";
    // The hash is checked only when the expected value has exactly 64 chars; case is ignored, and
    // a null digest passes.
    if (expectSha != null && expectSha.length() == 64) {
      String got = sha256(r.data);
      if (got != null && !got.equalsIgnoreCase(expectSha))
        return "sha256 不符（实际 " + got + "，期望 " + expectSha.toLowerCase(java.util.Locale.US) + "）";
    }
    return null;
  }
  private static boolean isZip(byte[] d) {
    return d != null && d.length >= 4 && d[0] == 0x50 && d[1] == 0x4b;
  }
  private static String headHex(byte[] d) {
    StringBuilder sb = new StringBuilder();
    // Up to four bytes as lowercase hex separated by spaces; a shorter array gives fewer bytes.
    for (int i = 0; i < 4 && i < d.length; i++) sb.append(String.format(java.util.Locale.US, "%02x", d[i] & 0xff)).append(i < 3 ? " " : "");
    return sb.toString();
  }
  private static String sha256(byte[] d) {
    try {
      java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
      byte[] h = md.digest(d);
      StringBuilder sb = new StringBuilder(h.length * 2);
      // b & 0xff maps signed bytes to 0..255 so each prints as two hex digits, 64 chars for
      // SHA-256.
      for (byte b : h) sb.append(String.format(java.util.Locale.US, "%02x", b & 0xff));
      return sb.toString();
    } catch (Throwable t) { return null; }
  }

  // 把异常（含 cause 链）压成一行可读串，供 toast / 日志用。
  static String describe(Throwable t) {
    if (t == null) return "未知错误";
    StringBuilder sb = new StringBuilder();
    Throwable c = t;
    // Follows at most four links of the cause chain, outermost first, joined with ←.
    for (int i = 0; c != null && i < 4; i++, c = c.getCause()) {
      if (i > 0) sb.append(" ← ");
      sb.append(c.getClass().getSimpleName());
      String m = oneLineRaw(c.getMessage());
      if (m.length() > 0) sb.append(": ").append(m);
      // Stops early on a cause that points to itself; the count limit covers longer cycles.
      if (c.getCause() == c) break;
    }
    return sb.toString();
  }
  private static String oneLine(Throwable t) {
    if (t == null) return "null";
    String m = oneLineRaw(t.getMessage());
    return t.getClass().getSimpleName() + (m.length() > 0 ? ": " + m : "");
  }
  private static String oneLineRaw(String s) {
    if (s == null) return "";
    String v = s.replace('\n', ' ').replace('\r', ' ').trim();
    // Caps at 240 chars: 237 kept plus three dots.
    return v.length() > 240 ? v.substring(0, 237) + "..." : v;
  }
  private static String snippet(String s, int max) {
    if (s == null) return "";
    String v = oneLineRaw(s);
    // oneLineRaw already caps at 240, so max 300 never cuts further, while max 100 keeps 100 chars
    // plus an ellipsis.
    return v.length() > max ? (v.substring(0, max) + "…") : v;
  }

  // 长日志分段输出，避免单条 logcat 被截断。
  private static void logChunked(String s) {
    if (s == null || s.length() == 0) return;
    final int MAX = 3000;
    boolean first = true;
    // Example: a 7000-char string logs parts starting at 0, 3000 and 6000; the second and third
    // carry a prefix that marks them as continuations.
    for (int i = 0; i < s.length(); i += MAX) {
      String part = s.substring(i, Math.min(i + MAX, s.length()));
      Log.d(TAG, first ? part : "update check failed ... " + part);
      first = false;
    }
  }

  private static org.json.JSONObject parse(String body) {
    if (body == null) return null;
    // Trims first; anything that is not a JSON object, including an array, gives null.
    try { return new org.json.JSONObject(body.trim()); }
    catch (Throwable t) { return null; }
  }

  private static boolean isCanon(String base) { return CANON.equalsIgnoreCase(normalize(base)); }

  static String normalize(String b) {
    if (b == null) return CANON;
    String v = b.trim();
    while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
    return v.length() == 0 ? CANON : v;
  }

  // base 的 host 是否为本机/局域网/私网地址：localhost、.local 等内网域名、
  // IPv4 私网（10/8、127/8、172.16/12、192.168/16、100.64/10、169.254/16）及 IPv6 本地地址。
  static boolean isPrivateBase(String base) {
    try {
      // A base without a scheme makes URL throw, so it counts as not private.
      java.net.URL u = new java.net.URL(normalize(base));
      String h = u.getHost();
      if (h == null) return false;
      h = h.toLowerCase(java.util.Locale.US);
      if (h.equals("localhost") || h.endsWith(".local") || h.endsWith(".lan")
          || h.endsWith(".internal") || h.endsWith(".home.arpa")) return true;
      // The IPv6 checks match text prefixes: ::1, fe80 and fc/fd.
      if (h.startsWith("[") || h.indexOf(':') >= 0) { // IPv6 literal
        h = h.replace("[", "").replace("]", "");
        return h.equals("::1") || h.startsWith("fe80") || h.startsWith("fc") || h.startsWith("fd");
      }
      String[] parts = h.split("\\.");
      // Hosts that are not four dotted labels give false; a non-numeric label makes parseInt
      // throw, which also gives false.
      if (parts.length != 4) return false;
      for (String p : parts) if (p.length() == 0) return false;
      int a = Integer.parseInt(parts[0]);
      int b = Integer.parseInt(parts[1]);
      if (a == 10 || a == 127) return true;
      if (a == 192 && b == 168) return true;
      if (a == 172 && b >= 16 && b <= 31) return true;
      if (a == 100 && b >= 64 && b <= 127) return true; // CGNAT
      if (a == 169 && b == 254) return true; // link-local
      return false;
    } catch (Throwable t) { return false; }
  }

  // 先取 WebView 里该入口的 cookie，没有就用保存的 session。
  private static String cookieFor(Activity act, String base) {
    // Cookies are looked up for the root path of this entry.
    String cur = base + "/";
    String c = null;
    try { c = android.webkit.CookieManager.getInstance().getCookie(cur); } catch (Throwable ignored) {}
    // The stored session is used only when WebView has no cookie; the result can still be null.
    if ((c == null || c.length() == 0)) {
      try {
        Prefs p = new Prefs(act);
        String sess = p.sess();
        if (sess != null && sess.length() > 0) c = sess;
      } catch (Throwable ignored) {}
    }
    return c;
  }

  private static void sleep(long ms) {
    // Restores the interrupt flag so the thread still sees the interruption; the gap then ends
    // early.
    try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  private static void installApk(Activity act) {
    // Android 8.0+ 需要先允许"安装未知应用"
    if (Build.VERSION.SDK_INT >= 26) {
      boolean ok = true;
      // If the permission query throws, ok stays true and the installer is tried directly.
      try { ok = act.getPackageManager().canRequestPackageInstalls(); } catch (Throwable ignored) {}
      // Without the permission, the install stops here after the dialog; the file already written
      // stays in place.
      if (!ok) {
        new AlertDialog.Builder(act)
          .setTitle("还需要允许安装应用")
          .setMessage("系统要求先允许 Homer 安装应用，才能完成更新。点「去设置」打开开关，然后回来再点一次「下载并安装」。")
          .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
              try {
                // If this per-app settings screen cannot be opened, the general security settings
                // are tried.
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + act.getPackageName())));
              } catch (Throwable t) { openSecuritySettings(act); }
            }
          })
          .setNegativeButton("取消", null)
          .show();
        return;
      }
    }
    try {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(ApkProvider.uriFor(), "application/vnd.android.package-archive");
      // NEW_TASK plus the read grant let the installer read the APK through the provider URI.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      act.startActivity(i);
    } catch (Throwable t) {
      new AlertDialog.Builder(act)
        .setTitle("需要允许安装应用")
        .setMessage("系统阻止了安装器。请到「设置 → 安全 → 未知来源应用」里允许 Homer 安装应用，再点一次「下载并安装」。")
        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { openSecuritySettings(act); }
        })
        .setNegativeButton("取消", null)
        .show();
    }
  }
  private static void openSecuritySettings(Activity act) {
    // If no settings screen opens, a toast asks the user to change the setting by hand.
    try { act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
    catch (Throwable ignored) { Toast.makeText(act, "请手动到系统设置里允许安装应用", Toast.LENGTH_LONG).show(); }
  }
  private static void downloadFailed(final Activity act, final String url, String reason) {
    try {
      // Any failure while building or showing the dialog is swallowed.
      new AlertDialog.Builder(act)
        .setTitle("下载失败")
        .setMessage("原因：\n" + reason + "\n\n可以换个方式：用浏览器打开下载链接，再手动安装。")
        .setNegativeButton("取消", null)
        .setPositiveButton("用浏览器打开", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            try {
              // An empty url falls back to the default CANON download path; if no app can open it,
              // a toast is shown instead.
              String u = url == null || url.length() == 0 ? CANON + "/hub/update" : url;
              act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
            } catch (Throwable t) { Toast.makeText(act, "没有可用的浏览器", Toast.LENGTH_LONG).show(); }
          }
        }).show();
    } catch (Throwable ignored) {}
  }
}

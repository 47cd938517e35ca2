/*
 * Backs up gallery images from MediaStore to a hub server, one round at a time, on a background
 * thread. runManual or maybeRun decides whether a round may start, and start launches doRound.
 * doRound probes for a pinned LAN route, then scans images added after a saved cursor and SHA-1
 * hashes each one. It asks the check endpoint which hashes the server already knows, and uploads
 * the rest either as one POST or as parallel chunks followed by a finish call. Counters, the
 * cursor and the skip reason are saved through Prefs. The static volatile fields and the LIVE log
 * are shared between the backup thread and the UI getters.
 */
package com.belrivan.hub;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so all round state is process-wide and a single round is expected at a
 * time, guarded by the running flag.
 */
public final class PhotoBackup {

    private static final String TAG = "HOMER";
    /**
     * 64 MiB, which is 67,108,864 bytes; read enforces this limit and sha1 does too, so an
     * oversized file gets a null hash and fails at read.
     */
    private static final long MAX_BYTES = 64L * 1024L * 1024L;

    /**
     * Tried in order; only a 404 or 405 on the first entry moves on to the second, and any other
     * error stops the attempt.
     */
    private static final String[] PATHS = new String[]{
        "/hub/api/photo/upload",
        "/api/photo/upload",
    };

    /**
     * Same fallback rule as PATHS, applied by checkBatch.
     */
    private static final String[] CHECK_PATHS = new String[]{
        "/hub/api/photo/check",
        "/api/photo/check",
    };

    /**
     * Maximum items per check request; for example, 450 items are sent as batches of 200, 200 and
     * 50.
     */
    private static final int CHECK_BATCH = 200;
    /**
     * 20 hours, which is 72,000,000 ms; only maybeRun enforces it, so manual rounds ignore it.
     */
    private static final long MIN_INTERVAL_MS = 20L * 3600L * 1000L;
    /**
     * Slice size for chunked uploads; a 10,485,760-byte body is cut at offsets 0, 4,194,304 and
     * 8,388,608, and the last slice is 2,097,152 bytes.
     */
    private static final int CHUNK_SIZE = 4 * 1024 * 1024;
    /**
     * Bodies strictly larger than this (3,145,728 bytes) go through uploadChunked, and smaller
     * ones use a single POST.
     */
    private static final int CHUNK_MIN = 3 * 1024 * 1024;
    /**
     * Size of the thread pool in uploadChunked, so at most three chunk requests of one file are in
     * flight at once.
     */
    private static final int CHUNK_PARALLEL = 3;
    /**
     * Address that detectLanPin probes; when the probe answers 200 it becomes lanPin for the
     * round.
     */
    private static final String LAN_PROBE_IP = Entry.LAN_IP;

    /**
     * Set in start on the caller thread and cleared in the worker's finally; runManual and
     * maybeRun return early while it is true.
     */
    private static volatile boolean running = false;
    /**
     * Per-item text written during the upload loop and reset to empty when the round ends.
     */
    private static volatile String progress = "";

    /**
     * Stage label read by the UI; a round moves it through scanning, checking and uploading, and
     * ends on done, failed or skipped.
     */
    private static volatile String phase = "空闲";
    /**
     * In-memory finish time of the last completed round, separate from the Prefs value that status
     * reports.
     */
    private static volatile long lastRun = 0L;
    // Pinned LAN address for the current round, or null to go through the public hub
    private static volatile String lanPin = null;
    /**
     * Live counters reset by start and again by doRound after the check; status shows them instead
     * of the saved values while running is true.
     */
    private static volatile int runScan = 0, runProcessed = 0, runFailed = 0;

    /**
     * Bounded log of recent events; all access synchronizes on the deque itself because the backup
     * thread writes and the UI reads.
     */
    private static final java.util.ArrayDeque<String> LIVE = new java.util.ArrayDeque<String>();
    private static final int LIVE_MAX = 60;

    private static final String[] EXT_OK = new String[]{
        "jpg", "jpeg", "png", "heic", "heif", "gif", "webp"
    };

    private PhotoBackup() {}

    public static boolean running() { return running; }
    public static String phase() { return phase; }
    public static long lastRunMs() { return lastRun; }
    public static int scanCount() { return runScan; }
    public static int processedCount() { return runProcessed; }
    public static int failedCount() { return runFailed; }
    /**
     * Copies the entries oldest first, joined by newlines, while holding the lock, so the caller
     * gets a consistent snapshot.
     */
    public static String liveText() {
        StringBuilder b = new StringBuilder();
        synchronized (LIVE) {
            for (String s : LIVE) {
                if (b.length() > 0) b.append('\n');
                b.append(s);
            }
        }
        return b.toString();
    }

    public static void clearLive() {
        synchronized (LIVE) { LIVE.clear(); }
    }

    /**
     * Prefixes the message with the local HH:mm:ss time, appends it and drops the oldest entries,
     * so the 61st message evicts the first; the line is also sent to logcat.
     */
    private static void live(String m) {
        Calendar now = Calendar.getInstance();
        String t = String.format(java.util.Locale.CHINA, "%02d:%02d:%02d %s",
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            now.get(Calendar.SECOND), m);
        synchronized (LIVE) {
            LIVE.addLast(t);
            while (LIVE.size() > LIVE_MAX) LIVE.removeFirst();
        }
        Log.d(TAG, "photoLive " + m);
    }
    /**
     * One scanned image. sha1 stays null when the file cannot be read or exceeds MAX_BYTES, and
     * such an item never matches the known set, so it always goes on to an upload attempt.
     */
    private static final class Item {
        Uri uri;
        String name;
        long size;
        long added;
        String sha1;
    }
    /**
     * Builds a two-line summary: totals and the last run time on the first line, scan and
     * processed counts on the second. While running it uses the live counters, and otherwise it
     * uses the values saved at the end of the last round; the saved skip reason is appended only
     * when idle.
     */
    public static String status(Context c) {
        if (c == null) return "";
        Prefs p = new Prefs(c);
        long done = p.photoDone();
        long skip = p.photoSkip();
        long fail = running ? runFailed : p.photoLastFail();
        long lastRun = p.photoLastRun();
        String first = "已备份 " + done + " · 跳过 " + skip
            + " · 失败 " + fail + " · 上次 " + (lastRun <= 0 ? "—" : hhmm(lastRun));
        long s = running ? runScan : p.photoLastScan();
        long pr = running ? runProcessed : p.photoLastProcessed();
        String second = "本次扫描 " + s + " 张 · 已处理 " + pr + " 张";
        if (!running) {
            String why = p.photoLastSkipReason();
            if (why != null && why.length() > 0) second += " · " + why;
        }
        return first + "\n" + second;
    }

    /**
     * Checks whichever permission permName picks for this API level; a null context counts as not
     * granted.
     */
    public static boolean hasPerm(Context c) {
        if (c == null) return false;
        String perm = permName();
        if (Build.VERSION.SDK_INT >= 33) {
            return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
        }
        return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * API 33 and above need the image-specific media permission, and older levels need the general
     * external storage read permission.
     */
    public static String permName() {
        if (Build.VERSION.SDK_INT >= 33) return Manifest.permission.READ_MEDIA_IMAGES;
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Skips every gate in maybeRun (auto setting, permission, interval, Wi-Fi, battery); doRound
     * shows a toast only for rounds started here.
     */
    public static void runManual(final Context c) {
        if (c == null || running) return;
        start(c, true);
    }

    /**
     * Gates run in this order: auto enabled, permission, interval, Wi-Fi, battery. Every failed
     * gate except the auto check and the interval check records a zero scan count and a reason,
     * and sets phase to skipped.
     */
    public static void maybeRun(final Context c) {
        if (c == null || running) return;
        final Prefs p = new Prefs(c);
        if (!p.photoAuto()) return;
        if (!hasPerm(c)) {
            p.setPhotoLastScan(0);
            p.setPhotoLastSkipReason("无相册权限");
            phase = "已跳过";
            live("跳过本轮：无相册权限");
            Log.d(TAG, "photoRound skip=no-permission");
            return;
        }
        long last = p.photoLastRun();
        // For example, a last run 19 hours ago is under the 20-hour minimum, so the call returns
        // without recording any reason.
        if (last > 0 && System.currentTimeMillis() - last < MIN_INTERVAL_MS) return;
        if (p.photoWifiOnly() && !onWifi(c)) {
            p.setPhotoLastScan(0);
            p.setPhotoLastSkipReason("非 Wi-Fi");
            phase = "已跳过";
            live("跳过本轮：非 Wi-Fi");
            Log.d(TAG, "photoRound skip=not-wifi");
            return;
        }
        // battery returns 100 whenever the level cannot be read, so an unknown level never blocks
        // a round.
        if (battery(c) < 15) {
            p.setPhotoLastScan(0);
            p.setPhotoLastSkipReason("电量过低");
            phase = "已跳过";
            live("跳过本轮：电量过低");
            Log.d(TAG, "photoRound skip=battery");
            return;
        }
        start(c, false);
    }

    /**
     * Sets running and resets the counters before the thread starts, so a second call and the UI
     * see the new round at once. The daemon thread logs any Throwable from doRound, and the
     * finally always clears running and progress.
     */
    private static void start(final Context c, final boolean manual) {
        running = true;
        progress = "备份中…";
        phase = "扫描中";
        runScan = 0;
        runProcessed = 0;
        runFailed = 0;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    doRound(c, manual);
                } catch (Throwable e) {
                    Log.d(TAG, "photoRound err=" + e);
                } finally {
                    running = false;
                    progress = "";
                }
            }
        });
        t.setDaemon(true);
        t.setName("photo-backup");
        t.start();
    }

    /**
     * Runs one full round on the worker thread. Files that fail do not move the DATE_ADDED cursor
     * forward, and the round aborts on a run of failures or a high failure ratio. At the end it
     * saves the counts and a reason for the UI.
     */
    private static void doRound(Context c, boolean manual) {
        Prefs p = new Prefs(c);
        String hub = base(p.hub());
        String sess = p.sess();
        String device = device(p);
        // Cursor in MediaStore DATE_ADDED units; 0 means no earlier round has saved a cursor, and
        // scan then returns the whole library.
        long since = p.photoLastTs();
        int done = 0;
        int skipped = 0;
        int failed = 0;
        int processed = 0;
        int consecutiveFail = 0;
        boolean dupSkip = true;
        boolean aborted = false;
        String abortReason = "";
        // Both start at the cursor and rise only on items that were uploaded or skipped; the cursor
        // saved at the end stays below the earliest failed item.
        long next = since;
        long maxSeen = since;
        long firstFailed = Long.MAX_VALUE;

        // Chosen once per round before any transfer; upload, uploadChunked and sendOneChunk all
        // read it to pick between the pinned route and HttpURLConnection.
        lanPin = detectLanPin(hub);
        Log.d(TAG, "photoLan pin=" + (lanPin == null ? "off" : lanPin));
        live(lanPin != null ? ("走局域网通道（" + lanPin + "）") : "走公网通道");
        phase = "扫描中";
        live("开始扫描（游标 " + since + "）");
        List<Item> items = scan(c, since);
        live("扫描到 " + items.size() + " 张");
        Log.d(TAG, "photoScan found=" + items.size() + " since=" + since
            + " device=" + device + " manual=" + manual + " hub=" + hub);

        // Every file is read in full here to hash it, and files that are not skipped are read a
        // second time for upload.
        for (Item it : items) it.sha1 = sha1(c, it.uri);
        phase = "查重中";
        Set<String> remote = checkKnown(hub, sess, items);
        // A null set means the check failed or there is no hub. In that case every item is
        // uploaded, and the server's dup flag still sorts duplicates into the skipped count.
        dupSkip = remote != null;
        if (!dupSkip) {
            live("查重接口不可用，改为全量上传");
            Log.d(TAG, "photoCheck unavailable -> upload all");
            remote = new HashSet<String>();
        } else {
            live("查重 " + items.size() + " 张 → 已知 " + remote.size() + " 张");
        }
        runScan = items.size();
        runProcessed = 0;
        runFailed = 0;
        phase = "上传中";
        int index = 0;
        for (Item it : items) {
            index++;
            progress = "备份中 " + index + "/" + items.size() + " · " + it.name;
            // An item is skipped only when the check worked and its hash is known. A skip counts
            // as processed, moves the cursor and resets the consecutive failure count.
            if (dupSkip && it.sha1 != null && remote.contains(it.sha1)) {
                Log.d(TAG, "photoSkip lib=" + it.name);
                live("跳过（库内已有）" + it.name);
                skipped++;
                processed++;
                runProcessed = processed;
                p.setPhotoSkip(p.photoSkip() + 1);
                if (it.added > maxSeen) maxSeen = it.added;
                if (it.added > next) next = it.added;
                consecutiveFail = 0;
                continue;
            }
            byte[] body = null;
            String reason = null;
            try {
                body = read(c, it.uri);
            } catch (IOException e) {
                reason = "读取失败 " + oneLine(e.getMessage());
            }
            // Applies the same 64 MiB limit that read enforces while streaming.
            if (body != null && body.length > MAX_BYTES) {
                reason = "超过 64MB";
                body = null;
            }
            Up up = null;
            if (body != null) {
                // Computed once from the bytes in memory and reused for every retry; for chunked
                // bodies it is sent on the finish request.
                String sha256 = sha256(body);
                live(String.format(java.util.Locale.CHINA, "上传 %s %.1fMB", it.name, body.length / 1048576.0));
                IOException last = null;
                // Up to three attempts, waiting 1.5 s before the second and 3 s before the third;
                // an interrupt during the wait keeps the interrupt flag and stops retrying.
                for (int attempt = 0; attempt < 3; attempt++) {
                    if (attempt > 0) {
                        live("重试 " + attempt + "/2 " + it.name);
                        long wait = (attempt == 1 ? 1500L : 3000L);
                        try { Thread.sleep(wait); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                    }
                    try {
                        up = upload(hub, sess, device, it, sha256, body);
                        break;
                    } catch (IOException e) {
                        last = e;
                        Log.d(TAG, "photoUp retry=" + attempt + " name=" + it.name + " err=" + e.getMessage());
                    }
                }
                // The failure reason comes from the last attempt's exception, flattened to one
                // line.
                if (up == null) {
                    reason = last == null ? "unknown" : oneLine(last.getMessage());
                }
            }
            // When the server reports dup the file counts as skipped, not done, but the cursor
            // moves forward just as it does for a new upload.
            if (up != null) {
                Log.d(TAG, "photoUp ok=" + it.name + " dup=" + up.dup + " bytes=" + body.length);
                if (up.dup) {
                    live("重复（服务器已有）" + it.name);
                    p.setPhotoSkip(p.photoSkip() + 1);
                    processed++;
                    runProcessed = processed;
                    skipped++;
                } else {
                    live("成功 " + it.name);
                    p.setPhotoDone(p.photoDone() + 1);
                    processed++;
                    runProcessed = processed;
                    done++;
                }
                if (it.added > maxSeen) maxSeen = it.added;
                if (it.added > next) next = it.added;
                consecutiveFail = 0;
                continue;
            }
            // A failure leaves next and maxSeen unchanged and raises both the total and the
            // consecutive failure counts.
            failed++;
            processed++;
            consecutiveFail++;
            if (it.added < firstFailed) firstFailed = it.added;
            runFailed = failed;
            runProcessed = processed;
            reason = trim(reason);
            Log.d(TAG, "photoUp fail=" + it.name + " attempts=3 err=" + reason);
            live("失败 " + it.name + " " + reason);
            // Five failures in a row stop the round; the remaining items, which have later
            // DATE_ADDED values, are found again by the next scan.
            if (consecutiveFail >= 5) {
                aborted = true;
                abortReason = "连续失败 " + consecutiveFail + " 张，已停止本轮";
                live("停止本轮：" + abortReason);
                Log.d(TAG, "photoRound abort=" + abortReason);
                break;
            }
            // Skips count as processed here. With 10 processed and 6 failed, 12 is greater than 10
            // and the round aborts; with 5 failed, 10 is not greater than 10 and the round
            // continues.
            if (processed >= 10 && failed * 2 > processed) {
                aborted = true;
                abortReason = "失败率超过 50%（" + failed + "/" + processed + "），已停止本轮";
                live("停止本轮：" + abortReason);
                Log.d(TAG, "photoRound abort=" + abortReason);
                break;
            }
        }
        if (since == 0) next = maxSeen;
        // The next scan selects DATE_ADDED strictly greater than this value, so holding it below
        // the earliest failed item picks that item up again.
        if (next >= firstFailed) next = firstFailed - 1;
        p.setPhotoLastTs(next);
        p.setPhotoLastRun(System.currentTimeMillis());
        p.setPhotoLastScan(items.size());
        p.setPhotoLastFail(failed);
        p.setPhotoLastProcessed(processed);
        // Reason priority: abort message, then a failure count, then no new photos, then the check
        // being unavailable; an empty string clears the previous reason.
        String skipReason = "";
        if (aborted) skipReason = abortReason;
        else if (failed > 0) skipReason = "失败 " + failed + " 张，可再试一次";
        else if (items.isEmpty()) skipReason = "没有新照片";
        else if (!dupSkip) skipReason = "查重接口不可用已全量上传";
        p.setPhotoLastSkipReason(skipReason);
        progress = "";
        
        // The persisted run time was saved above; this copy is for the lastRunMs getter.
        lastRun = System.currentTimeMillis();
        // Any failure or abort marks the round failed, an empty scan marks it skipped, and
        // otherwise it is done.
        if (aborted || failed > 0) phase = "失败";
        else if (items.isEmpty()) {
            phase = "已跳过";
            live("跳过本轮：没有新照片");
        }
        else phase = "已完成";
        live("本轮：扫描 " + items.size() + "，新增 " + done + "，跳过 " + skipped + "，失败 " + failed);
        Log.d(TAG, "photoRound done=" + done + " skipped=" + skipped + " failed=" + failed
            + " processed=" + processed + " next=" + next
            + " aborted=" + (aborted ? abortReason : ""));
        // Automatic rounds never show a toast.
        if (manual) toastDone(c, items.size(), done, skipped, failed);
    }

    /**
     * Queries external images with DATE_ADDED greater than since, in ascending order, so the list
     * is in cursor order. Any Throwable is logged and the items collected so far are returned.
     */
    private static List<Item> scan(Context c, long since) {
        ArrayList<Item> out = new ArrayList<Item>();
        String[] cols = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_ADDED
        };
        String sel = null;
        String[] args = null;
        if (since > 0) {
            sel = MediaStore.Images.Media.DATE_ADDED + " > ?";
            args = new String[]{String.valueOf(since)};
        }
        Cursor cur = null;
        try {
            cur = c.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                cols, sel, args,
                MediaStore.Images.Media.DATE_ADDED + " ASC");
            // A null cursor gives an empty list, which doRound treats as no new photos.
            if (cur == null) return out;
            while (cur.moveToNext()) {
                // The column indices follow the order of cols.
                long id = cur.getLong(0);
                String name = cur.getString(1);
                long size = cur.getLong(2);
                long added = cur.getLong(3);
                // Rows without a display name are dropped silently, and rows with an unsupported
                // extension are dropped with a log line.
                if (name == null || name.length() == 0) continue;
                if (!extOk(name)) {
                    Log.d(TAG, "photoSkip name=" + name + " err=ext");
                    continue;
                }
                Item it = new Item();
                it.uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                it.name = name;
                it.size = size;
                it.added = added;
                out.add(it);
            }
        } catch (Throwable t) {
            Log.d(TAG, "photoScan err=" + t);
        } finally {
            if (cur != null) try { cur.close(); } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Takes the text after the last dot, lowercased. "IMG.JPG" gives "jpg" and passes, "a.tar.png"
     * gives "png", and "photo." or a name with no dot fails.
     */
    private static boolean extOk(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return false;
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        for (String ok : EXT_OK) {
            if (ok.equals(ext)) return true;
        }
        return false;
    }

    /**
     * Buffers the whole file in memory and throws "too-large" once the running total passes
     * MAX_BYTES. A null stream becomes an IOException, so doRound records a read failure.
     */
    private static byte[] read(Context c, Uri uri) throws IOException {
        InputStream in = null;
        try {
            in = c.getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("open-stream-null");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) throw new IOException("too-large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * A null hub throws at once. With lanPin set, only the first path is tried and the method
     * returns or throws from that single request. Success requires a 2xx code and the text
     * "ok":true with or without a space; the response is matched as text, not parsed as JSON.
     */
    private static Up upload(String hub, String sess, String device, Item it, String sha256, byte[] body) throws IOException {
        if (hub == null) throw new IOException("no-hub");
        if (body.length > CHUNK_MIN) {
            return uploadChunked(hub, sess, device, it, sha256, body);
        }
        IOException last = null;
        for (int i = 0; i < PATHS.length; i++) {
            String url = hub + PATHS[i];
            if (lanPin != null) {
                Http.Resp r = PinnedTls.sendBytes(url, body, sess, lanPin, 8000, 120000,
                    new String[]{"Content-Type", "application/octet-stream",
                        "X-Homer-Device", device, "X-Homer-Name", it.name,
                        "X-Homer-Sha256", sha256, "X-Homer-Mtime", String.valueOf(it.added)});
                if (r.code < 200 || r.code >= 300) throw new IOException("HTTP " + r.code + " " + trim(r.body));
                if (!r.body.contains("\"ok\":true") && !r.body.contains("\"ok\": true")) throw new IOException("bad-resp:" + trim(r.body));
                Up up = new Up();
                up.dup = r.body.contains("\"dup\":true") || r.body.contains("\"dup\": true");
                return up;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(120000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Fixed-length streaming lets the connection send the body without buffering
                // another copy.
                conn.setFixedLengthStreamingMode(body.length);
                // Redirects are not followed, so a 3xx response falls into the non-2xx error
                // below.
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("X-Homer-Device", device);
                conn.setRequestProperty("X-Homer-Name", it.name);
                conn.setRequestProperty("X-Homer-Sha256", sha256);
                conn.setRequestProperty("X-Homer-Mtime", String.valueOf(it.added));
                conn.setRequestProperty("User-Agent", Http.UA);
                // The session value is sent as the raw Cookie header; nothing is added when it is
                // empty.
                if (sess != null && sess.length() > 0) conn.setRequestProperty("Cookie", sess);
                OutputStream out = conn.getOutputStream();
                try { out.write(body); } finally { out.close(); }
                int code = conn.getResponseCode();
                String txt = body(conn, code);
                // Only the first path may fall back on 404 or 405; the same codes on the second
                // path become errors.
                if ((code == 404 || code == 405) && i == 0) {
                    last = new IOException("HTTP " + code + " " + PATHS[i]);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + trim(txt));
                }
                if (!txt.contains("\"ok\":true") && !txt.contains("\"ok\": true")) {
                    throw new IOException("bad-resp:" + trim(txt));
                }
                Up up = new Up();
                up.dup = txt.contains("\"dup\":true") || txt.contains("\"dup\": true");
                return up;
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
        throw last == null ? new IOException("no-endpoint") : last;
    }

    /**
     * Splits the body into CHUNK_SIZE slices, sends them in parallel under one random dashless
     * upload id, waits for all of them, then asks the server to assemble them. The first chunk
     * error, in offset order, is thrown before any finish request is made.
     */
    private static Up uploadChunked(String hub, String sess, String device, Item it, String sha256, byte[] body) throws IOException {
        final String uploadId = java.util.UUID.randomUUID().toString().replace("-", "");
        final int total = body.length;
        java.util.List<Integer> offsets = new java.util.ArrayList<Integer>();
        // Offsets step by CHUNK_SIZE from 0 while below total; sendOneChunk works out each slice's
        // length.
        for (int off = 0; off < total; off += CHUNK_SIZE) offsets.add(off);
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(CHUNK_PARALLEL);
        java.util.List<java.util.concurrent.Future<IOException>> futs = new java.util.ArrayList<java.util.concurrent.Future<IOException>>();
        for (int oi = 0; oi < offsets.size(); oi++) {
            final int offset = offsets.get(oi);
            futs.add(pool.submit(new java.util.concurrent.Callable<IOException>() {
                public IOException call() {
                    return sendOneChunk(hub, sess, uploadId, body, offset, total);
                }
            }));
        }
        // shutdown lets the queued chunk tasks finish and then frees the pool threads without
        // waiting here; the get calls below do the waiting.
        pool.shutdown();
        IOException chunkErr = null;
        // Every future is awaited even after an error, so all workers have finished before the
        // method throws.
        for (int fi = 0; fi < futs.size(); fi++) {
            try {
                IOException e = futs.get(fi).get();
                if (e != null && chunkErr == null) chunkErr = e;
            } catch (Throwable t) {
                if (chunkErr == null) chunkErr = new IOException("chunk worker: " + t);
            }
        }
        if (chunkErr != null) throw chunkErr;
        // All chunks are on the server; ask it to assemble them, trying each endpoint in turn
        IOException last = null;
        for (int i = 0; i < PATHS.length; i++) {
            // The finish URL swaps the upload segment of each path for finish, so it follows the
            // same two-path order.
            String url = hub + PATHS[i].replace("/photo/upload", "/photo/finish");
            HttpURLConnection conn = null;
            try {
                // Any IOException on the pinned route is caught below, so the second path is tried
                // through the pinned route as well.
                if (lanPin != null) {
                    byte[] emptyBody = new byte[0];
                    Http.Resp r = PinnedTls.sendBytes(url, emptyBody, sess, lanPin, 8000, 120000,
                        new String[]{"Content-Type", "application/octet-stream",
                            "X-Homer-Upload", uploadId, "X-Homer-Device", device,
                            "X-Homer-Name", it.name, "X-Homer-Sha256", sha256,
                            "X-Homer-Mtime", String.valueOf(it.added),
                            "X-Homer-Total", String.valueOf(total)});
                    if (r.code < 200 || r.code >= 300) throw new IOException("finish LAN HTTP " + r.code + " " + trim(r.body));
                    if (!r.body.contains("\"ok\":true") && !r.body.contains("\"ok\": true")) throw new IOException("bad-resp:" + trim(r.body));
                    Up up = new Up();
                    up.dup = r.body.contains("\"dup\":true") || r.body.contains("\"dup\": true");
                    return up;
                }
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(120000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // A zero-length POST: the finish request carries only headers.
                conn.setFixedLengthStreamingMode(0);
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("User-Agent", Http.UA);
                conn.setRequestProperty("X-Homer-Upload", uploadId);
                conn.setRequestProperty("X-Homer-Device", device);
                conn.setRequestProperty("X-Homer-Name", it.name);
                conn.setRequestProperty("X-Homer-Sha256", sha256);
                conn.setRequestProperty("X-Homer-Mtime", String.valueOf(it.added));
                conn.setRequestProperty("X-Homer-Total", String.valueOf(total));
                if (sess != null && sess.length() > 0) conn.setRequestProperty("Cookie", sess);
                int code = conn.getResponseCode();
                String txt = body(conn, code);
                if ((code == 404 || code == 405) && i == 0) { last = new IOException("HTTP " + code); continue; }
                if (code < 200 || code >= 300) throw new IOException("finish HTTP " + code + " " + trim(txt));
                if (!txt.contains("\"ok\":true") && !txt.contains("\"ok\": true")) throw new IOException("bad-resp:" + trim(txt));
                Up up = new Up();
                up.dup = txt.contains("\"dup\":true") || txt.contains("\"dup\": true");
                return up;
            } catch (IOException e) {
                last = e;
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
        throw last == null ? new IOException("finish failed") : last;
    }

    /**
     * Returns null on success or the last IOException instead of throwing, so the Future's value
     * carries the outcome. Chunks always go to the chunk form of the first path.
     */
    private static IOException sendOneChunk(String hub, String sess, String uploadId, byte[] body, int offset, int total) {
        // The last slice is shorter: with total 10,485,760 and offset 8,388,608, len is 2,097,152.
        int len = Math.min(CHUNK_SIZE, total - offset);
        IOException last = null;
        // Read once, so all three attempts for this chunk use the same route.
        String pin = lanPin;
        for (int attempt = 0; attempt < 3; attempt++) {
            if (pin != null) {
                try {
                    Http.Resp r = PinnedTls.sendBytes(chunkUrl(hub + PATHS[0]),
                        java.util.Arrays.copyOfRange(body, offset, offset + len),
                        sess, pin, 8000, 120000,
                        new String[]{"Content-Type", "application/octet-stream",
                            "X-Homer-Upload", uploadId, "X-Homer-Offset", String.valueOf(offset),
                            "X-Homer-Total", String.valueOf(total)});
                    if (r.code >= 200 && r.code < 300
                        && (r.body.contains("\"ok\":true") || r.body.contains("\"ok\": true"))) return null;
                    last = new IOException("chunk LAN HTTP " + r.code + " @" + offset + " " + trim(r.body));
                } catch (IOException e) { last = e; }
                // Pinned-route backoff grows 500, 1000, 1500 ms; an interrupt is swallowed here
                // and retrying goes on.
                try { Thread.sleep(500L * (attempt + 1)); } catch (InterruptedException ie) {}
                continue;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(chunkUrl(hub + PATHS[0])).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(120000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(len);
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("User-Agent", Http.UA);
                conn.setRequestProperty("X-Homer-Upload", uploadId);
                conn.setRequestProperty("X-Homer-Offset", String.valueOf(offset));
                conn.setRequestProperty("X-Homer-Total", String.valueOf(total));
                if (sess != null && sess.length() > 0) conn.setRequestProperty("Cookie", sess);
                OutputStream out = conn.getOutputStream();
                try { out.write(body, offset, len); } finally { out.close(); }
                int code = conn.getResponseCode();
                String txt = body(conn, code);
                if (code >= 200 && code < 300 && (txt.contains("\"ok\":true") || txt.contains("\"ok\": true"))) return null;
                last = new IOException("chunk HTTP " + code + " @" + offset + " " + trim(txt));
            } catch (IOException e) { last = e; }
            finally { if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {} }
            // Direct-route backoff grows 800, 1600, 2400 ms.
            try { Thread.sleep(800L * (attempt + 1)); } catch (InterruptedException ie) {}
        }
        return last == null ? new IOException("chunk failed @" + offset) : last;
    }

    /**
     * Replaces the upload segment with the chunk segment; a URL without it is returned unchanged.
     */
    private static String chunkUrl(String base) {
        return base.replace("/photo/upload", "/photo/chunk");
    }

    /**
     * Fetches latest.json from the hub through PinnedTls.bin with the probe address and short
     * timeouts. It returns that address only on HTTP 200; any failure or exception gives null, and
     * the round then uses the public hub.
     */
    private static String detectLanPin(String hub) {
        if (hub == null) return null;
        try {
            String probe = hub + "/hub/latest.json";
            Http.Bin b = PinnedTls.bin(probe, LAN_PROBE_IP, 1200, 2500);
            if (b != null && b.code == 200) return LAN_PROBE_IP;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Reads the error stream for codes of 400 or more and the input stream otherwise. It stops
     * once more than 65,536 bytes are buffered, so the text can run up to one 4,096-byte read past
     * that. The result is decoded as UTF-8, and any failure gives an empty string.
     */
    private static String body(HttpURLConnection conn, int code) {
        InputStream in = null;
        try {
            in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) return "";
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 65536) break;
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Result of a finished upload; dup is true when the server answered "dup":true.
     */
    private static final class Up {
        boolean dup;
    }

    /**
     * Lowercase hex SHA-256 of the buffered body, or an empty string if the digest cannot be
     * created.
     */
    private static String sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest(data));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Two hex digits per byte, high nibble first; byte 0xA5 is 165, 165 >> 4 is 10, giving 'a',
     * and 165 & 15 is 5, giving '5'.
     */
    private static String hex(byte[] data) {
        char[] hc = "0123456789abcdef".toCharArray();
        StringBuilder b = new StringBuilder(data.length * 2);
        for (byte x : data) {
            int v = x & 0xff;
            b.append(hc[v >> 4]);
            b.append(hc[v & 15]);
        }
        return b.toString();
    }

    /**
     * Streams the file through SHA-1 without buffering it, giving 40 lowercase hex characters. It
     * returns null past MAX_BYTES, on a null stream or on any error.
     */
    private static String sha1(Context c, Uri uri) {
        InputStream in = null;
        try {
            in = c.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) return null;
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Sends hashes in CHECK_BATCH groups, leaving out items whose hash is not 40 characters long.
     * If any batch fails the whole method returns null, which turns the check off for the round.
     * Known hashes are lowercased to match hex output. An empty item list gives an empty set, not
     * null, so the check counts as available.
     */
    private static Set<String> checkKnown(String hub, String sess, List<Item> items) {
        if (hub == null) return null;
        HashSet<String> known = new HashSet<String>();
        int requested = 0;
        int start = 0;
        while (start < items.size()) {
            int end = Math.min(start + CHECK_BATCH, items.size());
            JSONArray list = new JSONArray();
            for (int i = start; i < end; i++) {
                Item it = items.get(i);
                if (it.sha1 == null || it.sha1.length() != 40) continue;
                try {
                    JSONObject o = new JSONObject();
                    o.put("sha1", it.sha1);
                    o.put("name", it.name == null ? "" : it.name);
                    o.put("size", it.size);
                    list.put(o);
                } catch (Exception ignored) {
                    // If building the object fails, the bare hash string is sent in place of the
                    // object.
                    list.put(it.sha1);
                }
                requested++;
            }
            if (list.length() > 0) {
                JSONObject j = checkBatch(hub, sess, list, true);
                if (j == null) return null;
                JSONArray k = j.optJSONArray("known");
                if (k != null) {
                    for (int i = 0; i < k.length(); i++) {
                        String s = k.optString(i);
                        if (s != null && s.length() > 0) known.add(s.toLowerCase(Locale.US));
                    }
                }
            }
            start = end;
        }
        Log.d(TAG, "photoCheck request=" + requested + " known=" + known.size());
        return known;
    }

    /**
     * Sends the list under the "sha1" key in place of "items".
     */
    private static JSONObject checkBatch(String hub, String sess, JSONArray list) {
        return checkBatch(hub, sess, list, false);
    }

    /**
     * Wraps the array under the chosen key by string concatenation and tries CHECK_PATHS in order.
     * It returns the parsed reply only when the JSON ok field is true, and null on any failure.
     */
    private static JSONObject checkBatch(String hub, String sess, JSONArray list, boolean items) {
        byte[] body;
        try {
            String key = items ? "items" : "sha1";
            body = ("{\"" + key + "\":" + list.toString() + "}").getBytes("UTF-8");
        } catch (Throwable ignored) {
            return null;
        }
        for (int i = 0; i < CHECK_PATHS.length; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(hub + CHECK_PATHS[i]).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("User-Agent", Http.UA);
                if (sess != null && sess.length() > 0) conn.setRequestProperty("Cookie", sess);
                OutputStream out = conn.getOutputStream();
                try { out.write(body); } finally { out.close(); }
                int code = conn.getResponseCode();
                String txt = body(conn, code);
                // Only the first path falls back on 404 or 405; any other outcome returns from
                // this call.
                if ((code == 404 || code == 405) && i == 0) {
                    Log.d(TAG, "photoCheck fallback=" + CHECK_PATHS[i] + " code=" + code);
                    continue;
                }
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + trim(txt));
                }
                JSONObject j = new JSONObject(txt);
                if (!j.optBoolean("ok", false)) {
                    throw new IOException("bad-resp:" + trim(txt));
                }
                return j;
            } catch (IOException e) {
                Log.d(TAG, "photoCheck fail=" + e.getMessage());
                return null;
            } catch (Throwable e) {
                Log.d(TAG, "photoCheck fail=" + e);
                return null;
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * A stored device id takes priority. Otherwise the model name is cleaned: "My Phone (X)"
     * becomes "My-Phone--X-", then "My-Phone-X-", then "My-Phone-X", then "my-phone-x". An empty
     * result becomes "android", and the length is capped at 32.
     */
    private static String device(Prefs p) {
        String id = p.photoDevice();
        if (id != null && id.length() > 0) return id;
        String base = Build.MODEL == null ? "" : Build.MODEL;
        base = base.replaceAll("[^A-Za-z0-9_-]", "-").replaceAll("-+", "-").replaceAll("^-", "").replaceAll("-$", "");
        base = base.toLowerCase(Locale.US);
        if (base.length() == 0) base = "android";
        if (base.length() > 32) base = base.substring(0, 32);
        return base;
    }

    /**
     * True only when the active network has the Wi-Fi transport; a missing service, missing
     * network or any exception counts as not on Wi-Fi, which skips Wi-Fi-only rounds.
     */
    private static boolean onWifi(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the capacity percentage; a missing service, a value of 0 or less, or an exception
     * gives 100.
     */
    private static int battery(Context c) {
        try {
            BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return 100;
            int n = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return n > 0 ? n : 100;
        } catch (Throwable ignored) {
            return 100;
        }
    }

    /**
     * Trims whitespace and every trailing slash, so "  x//  " becomes "x". An empty or null input
     * gives null, which makes upload throw no-hub and makes the check return null.
     */
    private static String base(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.length() == 0 ? null : s;
    }

    /**
     * Flattens to one line and caps the text at 200 characters plus an ellipsis, for log and UI
     * messages.
     */
    private static String trim(String s) {
        if (s == null) return "";
        String v = oneLine(s);
        if (v.length() > 200) return v.substring(0, 200) + "…";
        return v;
    }

    /**
     * Turns CR and LF into spaces and trims the ends; null becomes an empty string.
     */
    private static String oneLine(String s) {
        if (s == null) return "";
        return s.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Message priority: failures first, then an empty scan, then uploads (with the skip count
     * appended), then skips only, then a scan with nothing uploadable.
     */
    private static void toastDone(Context c, int scan, int done, int skipped, int failed) {
        String msg;
        if (failed > 0) {
            msg = "备份未完成，失败 " + failed + " 张，稍后重试";
        } else if (scan == 0) {
            msg = "没有新照片";
        } else if (done > 0) {
            msg = "已上传 " + done + " 张";
            if (skipped > 0) msg += "，跳过重复 " + skipped + " 张";
        } else if (skipped > 0) {
            msg = "跳过重复 " + skipped + " 张（库里已有）";
        } else {
            msg = "本次扫描 " + scan + " 张，没有可上传的照片";
        }
        toastMain(c, msg);
    }

    /**
     * doRound runs on the worker thread, so the toast is posted to the main looper; errors in
     * posting or showing are swallowed.
     */
    private static void toastMain(final Context c, final String msg) {
        try {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Formats the time of day for status; if formatting fails the raw millisecond value is shown.
     */
    private static String hhmm(long ms) {
        try {
            return new java.text.SimpleDateFormat("HH:mm", Locale.CHINA).format(new java.util.Date(ms));
        } catch (Throwable ignored) {
            return String.valueOf(ms);
        }
    }

    /**
     * Same fallback as hhmm, with the date included.
     */
    private static String fmt(long ms) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            return f.format(new java.util.Date(ms));
        } catch (Throwable ignored) {
            return String.valueOf(ms);
        }
    }
}

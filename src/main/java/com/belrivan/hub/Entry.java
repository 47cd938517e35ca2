/*
 * Measures the round-trip time to a hub base URL on background threads and keeps the latest result
 * in shared volatile static fields. ensure() and probeOnce() call probe(), store the result in ms
 * and pass label and ms to a Callback. current() reports the stored values without any network
 * access.
 */
package com.belrivan.hub;

import android.util.Log;

/**
 * Hub 入口测速。
 *
 * 行为：
 *   - ensure() 对 hubBase 探测两次（间隔 1.5 秒）取 best，规避单次抖动
 *   - 结果写入 ms，并连同 label 通过 Callback 回报
 */
public final class Entry {
    private Entry() {}

    /** Hub 入口 IP */
    static final String TAIL_IP = "100.91.208.124";
    // 两个入口 IP 可用系统属性改写（测试与启动时指向本机）
    static final String LAN_IP  = System.getProperty("hub.lan.ip", "192.168.50.164");

    /** 公网入口 IP */
    static final String PUBLIC_IP = System.getProperty("hub.public.ip", "203.0.113.10");

    /** 当前入口的展示标签 */
    static volatile String label = "hub";
    /** 当前入口的 RTT（ms）；-1 = 还没探测或不可达 */
    static volatile long ms = -1;
    static volatile String pinIp;

    /** 探测两次取 best，写入 ms 后回调 */
    public static void ensure(final String hubBase, final Callback cb) {
        new Thread(new Runnable() { @Override public void run() {
            long first = probe(hubBase);
            // The pause runs on the worker thread, so ensure returns at once. The callback then
            // arrives on that worker thread after both requests and the 1.5 s gap.
            sleep(1500L);
            long second = probe(hubBase);
            // Example: first=-1 and second=120 give 120, first=200 and second=150 give 150, and
            // two failures give -1.
            long best = best(first, second);
            // With overlapping ensure or probeOnce calls, whichever thread writes last decides the
            // stored ms.
            ms = best;
            Log.d("HOMER", "entry best=" + best + " (first=" + first + ", second=" + second + ")");
            if (cb != null) cb.done(label, best);
        } }).start();
    }

    /** 单次探测，写入 ms 后回调 */
    public static void probeOnce(final String hubBase, final Callback cb) {
        new Thread(new Runnable() { @Override public void run() {
            long v = probe(hubBase);
            ms = v;
            if (cb != null) cb.done(label, v);
        } }).start();
    }

    /** 读当前入口（无探测） */
    public static synchronized void current(Callback cb) {
        // Returns immediately with the current values; ms is -1 until the first probe finishes.
        if (cb != null) cb.done(label, ms);
    }

    /** 重新评估入口 */
    public static synchronized void recheck(String hubBase, Callback cb) {
        // The lock is held only while the worker thread starts, not during the probes, so this
        // returns at once.
        ensure(hubBase, cb);
    }

    /* 手动切换入口：不做任何事 */
    public static synchronized String switchNext(String hubBase) { return null; }

    /* ---------------- 内部 ---------------- */

    // 请求 hubBase + "/hub/services.json" 计时；任何正的状态码都算可达，失败返回 -1。
    private static long probe(String hubBase) {
        long t = System.currentTimeMillis();
        int code = -1;
        try {
            // The measured time covers the whole Http.get call, including connection setup, not
            // just the network round trip.
            code = Http.get(hubBase + "/hub/services.json", null).code;
        } catch (Throwable e) {
                Log.d("HOMER", "entry probe failed: " + e);
        }
        long rtt = System.currentTimeMillis() - t;
        // When the request throws, code stays -1 and the elapsed time is discarded; any positive
        // status, even 404 or 500, counts as reachable.
        if (code <= 0) rtt = -1; // RTT < 0 = 不可达
        Log.d("HOMER", "entry " + hubBase + " ms=" + rtt
            + " code=" + code);
        return rtt;
    }

    private static long best(long a, long b) {
        // Zero and negative values are both treated as failure, so one failed probe falls back to
        // the other result.
        if (a <= 0)                return b;
        if (b <= 0)                return a;
        return Math.min(a, b);
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignore) {} }

    /* ---------------- 回调 ---------------- */

    public interface Callback {
        void done(String label, long ms);
    }
}

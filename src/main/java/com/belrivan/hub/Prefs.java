/*
 * Wraps one app-private SharedPreferences file as typed getters and setters, each tied to a fixed
 * key and a default. Setters use apply(), so the in-memory value changes at once while the disk
 * write happens in the background. Updates that touch several keys, such as setServices and
 * setLastGood, go through one editor so those keys change together. Several string setters treat
 * null or empty as removal, so the matching getter falls back to its default.
 */
package com.belrivan.hub;

import android.content.Context;
import android.content.SharedPreferences;

/** 持久化设置:hub 地址、用户名、会话 cookie、服务缓存、主题与各开关项。 */
public final class Prefs {
    /**
     * Every key lives in this one file. A different name would read a separate, empty store.
     */
    private static final String FILE = "hub";

    /**
     * Key strings are the stored format. Renaming one makes existing installs lose that value.
     */
    private static final String K_HUB = "hub_url";
    private static final String K_USER = "username";
    private static final String K_KEEP = "keep_alive";
    private static final String K_SERVICES = "services_json";
    private static final String K_SERVICES_AT = "services_at";
    private static final String K_THEME = "theme";
    private static final String K_WALLPAPER = "wallpaper";
    private static final String K_BIO = "biometric";
    private static final String K_SHOWURL = "show_page_url";
    private static final String K_DASH_CACHE = "dash_cache_v1";
    private static final String K_SYS_HINT = "sys_browser_hint";
    private static final String K_CLIENT_ALIAS = "client_cert_alias";
    private static final String K_CERT_PASS = "device_cert_pass";
    private static final String K_PHOTO_AUTO = "photo_auto";
    private static final String K_PHOTO_WIFI = "photo_wifi_only";
    private static final String K_PHOTO_TS = "photo_last_ts";
    private static final String K_PHOTO_DONE = "photo_done_count";
    private static final String K_PHOTO_SKIP = "photo_skip_count";
    private static final String K_PHOTO_RUN = "photo_last_run";
    private static final String K_PHOTO_LAST_SCAN = "photo_last_scan";
    private static final String K_PHOTO_LAST_REASON = "photo_last_skip_reason";
    private static final String K_PHOTO_LAST_FAIL = "photo_last_fail";
    private static final String K_PHOTO_LAST_PROCESSED = "photo_last_processed";
    private static final String K_PHOTO_DEVICE = "photo_device";
    // 最近一次成功连接的记录
    private static final String K_LAST_BASE = "last_good_base";
    private static final String K_LAST_ENTRY = "last_good_entry";
    private static final String K_LAST_AT = "last_good_at";
    private static final String K_LAST_PIN = "last_good_pin";

    /**
     * Shared by every accessor. Android returns the same SharedPreferences instance for the same
     * file name within a process.
     */
    private final SharedPreferences sp;

    /**
     * Uses the application context so a Prefs instance never keeps an Activity alive.
     */
    public Prefs(Context ctx) { this.sp = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    public static final String DEFAULT_HUB = "https://portal.example";

    public String hub() {
        String h = sp.getString(K_HUB, null);
        // An empty stored value is treated like a missing one. Either way, the result is passed
        // through NetPath.base rather than returned raw.
        if (h == null || h.length() == 0) h = DEFAULT_HUB;
        return NetPath.base(h);
    }
    /**
     * Stores the value as given. The default and NetPath.base apply only when it is read back.
     */
    public void setHub(String v) { sp.edit().putString(K_HUB, v).apply(); }

    /**
     * Both a missing and an empty name read as "demo", so after clearUser, user() returns "demo".
     */
    public String user() { String u = sp.getString(K_USER, "demo"); return (u == null || u.length() == 0) ? "demo" : u; }
    public void setUser(String v) { sp.edit().putString(K_USER, v).apply(); }

    /**
     * The session key is written inline rather than taken from the constants above. It returns
     * null when no session is stored.
     */
    public String sess() { return sp.getString("session_cookie", null); }
    public void setSess(String v) {
        if (v == null || v.length() == 0) sp.edit().remove("session_cookie").apply();
        else sp.edit().putString("session_cookie", v).apply();
    }

    public void clearUser() { sp.edit().remove(K_USER).apply(); }

    public String services() { return sp.getString(K_SERVICES, null); }
    public long servicesAt() { return sp.getLong(K_SERVICES_AT, 0); }
    /**
     * Stamps the current time with the JSON so servicesAt tells how old the cache is. servicesAt
     * returns 0 if nothing was ever stored.
     */
    public void setServices(String json) {
        sp.edit().putString(K_SERVICES, json).putLong(K_SERVICES_AT, System.currentTimeMillis()).apply();
    }
    /**
     * Removes both keys together so a timestamp is never left without its JSON.
     */
    public void clearServices() { sp.edit().remove(K_SERVICES).remove(K_SERVICES_AT).apply(); }

    /**
     * Any stored value other than light, dark or auto reads back as auto, because setTheme itself
     * does not check its input.
     */
    public String theme() { String t = sp.getString(K_THEME, "auto"); return ("light".equals(t) || "dark".equals(t) || "auto".equals(t)) ? t : "auto"; }
    public void setTheme(String v) { sp.edit().putString(K_THEME, v).apply(); }

    public String wallpaper() { String w = sp.getString(K_WALLPAPER, "none"); return (w == null || w.length() == 0) ? "none" : w; }
    /**
     * A null value is stored as "none", matching what wallpaper() returns for a missing or empty
     * value.
     */
    public void setWallpaper(String v) { sp.edit().putString(K_WALLPAPER, v == null ? "none" : v).apply(); }

    public boolean bio() { return sp.getBoolean(K_BIO, false); }
    public void setBio(boolean v) { sp.edit().putBoolean(K_BIO, v).apply(); }

    public boolean showUrl() { return sp.getBoolean(K_SHOWURL, false); }
    public void setShowUrl(boolean v) { sp.edit().putBoolean(K_SHOWURL, v).apply(); }

    /** dash 响应缓存;超过 64KB 不写入,空值则清除。 */
    public String dashCache() { return sp.getString(K_DASH_CACHE, null); }
    public void setDashCache(String v) {
        if (v == null || v.length() == 0) { sp.edit().remove(K_DASH_CACHE).apply(); return; }
        // The limit counts encoded bytes, not chars. 30,000 CJK chars take about 90,000 UTF-8
        // bytes, which exceeds 65,536, so nothing is written and the previous cache stays.
        if (v.getBytes().length > 64 * 1024) return;
        sp.edit().putString(K_DASH_CACHE, v).apply();
    }

    /**
     * keepAlive, sysHint and photoWifiOnly default to true. The other flags default to false.
     */
    public boolean keepAlive() { return sp.getBoolean(K_KEEP, true); }
    public void setKeepAlive(boolean v) { sp.edit().putBoolean(K_KEEP, v).apply(); }

    public boolean sysHint() { return sp.getBoolean(K_SYS_HINT, true); }
    public void setSysHint(boolean v) { sp.edit().putBoolean(K_SYS_HINT, v).apply(); }

    /** 客户端证书别名与设备证书密码;空值则清除。 */
    public String clientAlias() { return sp.getString(K_CLIENT_ALIAS, null); }
    public void setClientAlias(String v) {
        if (v == null || v.length() == 0) sp.edit().remove(K_CLIENT_ALIAS).apply();
        else sp.edit().putString(K_CLIENT_ALIAS, v).apply();
    }
    public String deviceCertPass() { return sp.getString(K_CERT_PASS, null); }
    public void setDeviceCertPass(String v) {
        if (v == null || v.length() == 0) sp.edit().remove(K_CERT_PASS).apply();
        else sp.edit().putString(K_CERT_PASS, v).apply();
    }

    public boolean photoAuto() { return sp.getBoolean(K_PHOTO_AUTO, false); }
    public void setPhotoAuto(boolean v) { sp.edit().putBoolean(K_PHOTO_AUTO, v).apply(); }
    public boolean photoWifiOnly() { return sp.getBoolean(K_PHOTO_WIFI, true); }
    public void setPhotoWifiOnly(boolean v) { sp.edit().putBoolean(K_PHOTO_WIFI, v).apply(); }
    /**
     * All photo counters and timestamps read 0 until first written.
     */
    public long photoLastTs() { return sp.getLong(K_PHOTO_TS, 0L); }
    public void setPhotoLastTs(long v) { sp.edit().putLong(K_PHOTO_TS, v).apply(); }
    public long photoDone() { return sp.getLong(K_PHOTO_DONE, 0L); }
    public void setPhotoDone(long v) { sp.edit().putLong(K_PHOTO_DONE, v).apply(); }
    public long photoLastRun() { return sp.getLong(K_PHOTO_RUN, 0L); }
    public void setPhotoLastRun(long v) { sp.edit().putLong(K_PHOTO_RUN, v).apply(); }
    /** 最近一次图库扫描时间戳。 */
    public long photoLastScan() { return sp.getLong(K_PHOTO_LAST_SCAN, 0L); }
    public void setPhotoLastScan(long v) { sp.edit().putLong(K_PHOTO_LAST_SCAN, v).apply(); }
    /** 最近一次跳过的原因文案,空串表示没有。 */
    public String photoLastSkipReason() { return sp.getString(K_PHOTO_LAST_REASON, ""); }
    /**
     * Null is stored as an empty string, which the getter also returns when the key is absent.
     */
    public void setPhotoLastSkipReason(String v) { sp.edit().putString(K_PHOTO_LAST_REASON, v == null ? "" : v).apply(); }
    /** 最近一次失败时间戳,0 表示没有。 */
    public long photoLastFail() { return sp.getLong(K_PHOTO_LAST_FAIL, 0L); }
    public void setPhotoLastFail(long v) { sp.edit().putLong(K_PHOTO_LAST_FAIL, v).apply(); }
    /** 最近一次处理时间戳,0 表示没有。 */
    public long photoLastProcessed() { return sp.getLong(K_PHOTO_LAST_PROCESSED, 0L); }
    public void setPhotoLastProcessed(long v) { sp.edit().putLong(K_PHOTO_LAST_PROCESSED, v).apply(); }
    public long photoSkip() { return sp.getLong(K_PHOTO_SKIP, 0L); }
    public void setPhotoSkip(long v) { sp.edit().putLong(K_PHOTO_SKIP, v).apply(); }
    /** 本机设备标识,未设置时为 null;空值则清除。 */
    public String photoDevice() { return sp.getString(K_PHOTO_DEVICE, null); }
    public void setPhotoDevice(String v) {
        if (v == null || v.length() == 0) sp.edit().remove(K_PHOTO_DEVICE).apply();
        else sp.edit().putString(K_PHOTO_DEVICE, v).apply();
    }

    /** 最近一次成功连接的 base、entry、时间与 pin;未记录时 base/pin 为 null,entry 为空串。 */
    public String lastBase() { String b = sp.getString(K_LAST_BASE, null); return (b == null || b.length() == 0) ? null : b; }
    public String lastEntry() { return sp.getString(K_LAST_ENTRY, ""); }
    public long lastGoodAt() { return sp.getLong(K_LAST_AT, 0L); }
    public String lastGoodPin() { String p = sp.getString(K_LAST_PIN, null); return (p == null || p.length() == 0) ? null : p; }
    /** 记录一次成功连接:baseUrl 为空时不记录;pinHost 为空则清除已存的 pin。 */
    public void setLastGood(String baseUrl, String entry, String pinHost) {
        if (baseUrl == null || baseUrl.length() == 0) return;
        // Base, entry and time go into one editor and one apply, so they are always written as a
        // set. A null entry is stored as "".
        SharedPreferences.Editor ed = sp.edit().putString(K_LAST_BASE, baseUrl).putString(K_LAST_ENTRY, entry == null ? "" : entry).putLong(K_LAST_AT, System.currentTimeMillis());
        // An empty pinHost removes the old pin, so a pin saved for an earlier base is not kept
        // next to the new one.
        if (pinHost != null && pinHost.length() != 0) ed.putString(K_LAST_PIN, pinHost); else ed.remove(K_LAST_PIN);
        ed.apply();
    }
}

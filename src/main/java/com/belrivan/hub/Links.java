/*
 * Classifies URLs as pointing at the app's own servers or not, and opens web links in an external
 * browser. isInternal matches the lowercased host against fixed hosts and a list of domain
 * suffixes. openExternal only accepts what isHttp passes.
 */
package com.belrivan.hub;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 链接分类：判断链接是否指向自家服务，以及用系统浏览器外开网页。
 *
 * 自家判定：本机、几个固定地址，以及自家域名（含其子域）。
 */
public final class Links {
    private Links() {}

    // 自家域后缀
    private static final String[] INTERNAL_SUFFIXES = {
            "lab-domain.example"
    };

    /** url 是否指向自家域。 */
    public static boolean isInternal(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            if (host == null) return false;
            // getHost keeps the case it was given, so lowercasing makes every comparison below
            // case-insensitive.
            host = host.toLowerCase(java.util.Locale.US).trim();
            if ("127.0.0.1".equals(host)
                    || "localhost".equals(host)
                    || "192.168.50.164".equals(host)
                    || "192.168.50.223".equals(host)) return true;
            if ("203.0.113.10".equals(host)) return true;
            for (String suf : INTERNAL_SUFFIXES) {
                // The leading dot keeps the match on label boundaries. A sub-domain matches, but a
                // host that merely ends with the same letters without a dot before them does not.
                if (host.equals(suf) || host.endsWith("." + suf)) return true;
            }
            return false;
        } catch (Throwable t) {
            // Any exception during parsing, such as from a null url, gives false.
            return false;
        }
    }

    /** 是否 http/https 网页链接。 */
    public static boolean isHttp(String url) {
        if (url == null) return false;
        String l = url.toLowerCase(java.util.Locale.US);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    /** 用系统默认浏览器外开网页。返回是否成功发出意图。 */
    public static boolean openExternal(Context ctx, String url) {
        if (ctx == null || !isHttp(url)) return false;
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed when ctx is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return true;
        } catch (Throwable t) {
            // Covers the case where no app handles the link, plus any other start failure.
            return false;
        }
    }
}

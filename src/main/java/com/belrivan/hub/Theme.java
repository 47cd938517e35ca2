/*
 * Holds the app's palette for the screens that are built in code. init reads Prefs.theme() (light,
 * dark, or auto = the system's night mode) and fills the static colour fields; signature changes
 * whenever the chosen theme does, so a screen can tell that it was drawn with an older palette.
 */
package com.belrivan.hub;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;

/** 主题：浅色 / 深色 / 跟随系统，给原生界面与 WebView 用的一套颜色。 */
public final class Theme {
    private Theme() {}

    public static boolean dark;
    public static int bg, text, textDim, accent, onAccent, error;
    private static String chosen = "auto";

    public static void init(Context ctx) {
        chosen = new Prefs(ctx).theme();
        if ("dark".equals(chosen)) dark = true;
        else if ("light".equals(chosen)) dark = false;
        else dark = (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        bg = dark ? 0xff0e1014 : 0xfff5f5f7;
        text = dark ? 0xffe8e8ec : 0xff1c1c1e;
        textDim = dark ? 0xff9a9ca3 : 0xff6e6e73;
        accent = dark ? 0xff5b9cff : 0xff2f6fde;
        onAccent = 0xffffffff;
        error = dark ? 0xffe06c60 : 0xffc0392b;
    }

    /** 顶部 / 底部条栏色。 */
    public static int barColor() { return dark ? 0xff16191e : 0xffffffff; }

    /** 当前主题的签名：所选主题 + 实际明暗。 */
    public static String signature() { return chosen + (dark ? ":dark" : ":light"); }

    public static void applyBackground(Activity act, View root) {
        root.setBackgroundColor(bg);
        act.getWindow().getDecorView().setBackgroundColor(bg);
    }

    /** 夜间模式与 dark 一致的 context，让 WebView 的 FORCE_DARK_AUTO 跟着 app 走。 */
    public static Context webContext(Context ctx) {
        Configuration c = new Configuration(ctx.getResources().getConfiguration());
        c.uiMode = (c.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return ctx.createConfigurationContext(c);
    }

    /** 告诉正在加载的页面当前是浅色还是深色。 */
    public static void injectColorScheme(WebView web) {
        String scheme = dark ? "dark" : "light";
        web.evaluateJavascript("(function(){var d=document.documentElement;if(d){d.style.colorScheme='"
                + scheme + "';d.setAttribute('data-theme','" + scheme + "');}})();", null);
    }
}

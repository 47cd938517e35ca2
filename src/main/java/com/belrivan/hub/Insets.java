/*
 * Pads a screen's content by the system bars' insets, so that content drawn edge to edge stays
 * clear of the status and navigation bars.
 */
package com.belrivan.hub;

import android.view.View;
import android.view.WindowInsets;

/** 安全区：按系统栏留出内边距。 */
public final class Insets {
    private Insets() {}

    public static void apply(View v) {
        if (v == null) return;
        final int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
        v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets in) {
                view.setPadding(l + in.getSystemWindowInsetLeft(), t + in.getSystemWindowInsetTop(),
                        r + in.getSystemWindowInsetRight(), b + in.getSystemWindowInsetBottom());
                return in;
            }
        });
        v.requestApplyInsets();
    }
}

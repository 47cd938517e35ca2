/*
 * Wraps a WebViewClient so that a renderer exit can be reported to the screen while every other
 * callback that the dashboard's client handles still reaches that client unchanged.
 */
package com.belrivan.hub;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 转发给内层 client；渲染进程退出时回调 Listener 并吞掉，不让整个 app 崩。 */
public class RenderGoneClient extends WebViewClient {
    public interface Listener { void onRenderProcessGone(boolean crashed); }

    private final WebViewClient inner;
    private final Listener listener;

    public RenderGoneClient(WebViewClient inner, Listener listener) {
        this.inner = inner;
        this.listener = listener;
    }

    @Override public void onPageStarted(WebView v, String url, Bitmap favicon) { inner.onPageStarted(v, url, favicon); }
    @Override public void onPageFinished(WebView v, String url) { inner.onPageFinished(v, url); }
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return inner.shouldOverrideUrlLoading(v, r); }
    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return inner.shouldOverrideUrlLoading(v, url); }
    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { inner.onReceivedError(v, r, e); }
    @Override public void onReceivedError(WebView v, int code, String desc, String url) { inner.onReceivedError(v, code, desc, url); }
    @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) { inner.onReceivedHttpError(v, r, resp); }

    @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
        if (listener != null) listener.onRenderProcessGone(detail != null && detail.didCrash());
        return true;
    }
}

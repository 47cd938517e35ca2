/*
 * Shows one service's page in a WebView. The session that LoginActivity put into the WebView's
 * CookieManager goes with every request. Links to the app's own hosts stay in this WebView, other
 * web links open in the browser, and a server that asks for a client certificate gets the device
 * certificate through ClientCert.
 */
package com.belrivan.hub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 服务页：标题栏 + WebView。 */
public class WebActivity extends Activity {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.init(this);
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "没有要打开的地址", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String name = getIntent().getStringExtra("name");
        if (TextUtils.isEmpty(name)) name = Uri.parse(url).getHost();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Theme.applyBackground(this, root);

        TextView title = Ui.label(this, name == null ? "" : name, 16, Theme.text, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout topbar = Ui.bar(this, root, title);
        TextView btnR = Ui.action(this, "刷新");
        btnR.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { web.reload(); }});
        topbar.addView(btnR);
        TextView btnC = Ui.action(this, "关闭");
        btnC.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        topbar.addView(btnC);

        web = new WebView(Theme.webContext(this));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String u, android.graphics.Bitmap favicon) {
                Theme.injectColorScheme(v);
                super.onPageStarted(v, u, favicon);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return leave(r.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return leave(u); }
            @Override public void onReceivedClientCertRequest(WebView v, ClientCertRequest req) {
                ClientCert.handle(v, req, WebActivity.this);
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        setContentView(root);
        Insets.apply(findViewById(android.R.id.content));
        ClientCert.maybeHintSdcard(this);
        web.loadUrl(url);
    }

    /** 自家链接留在本页；其它网页交给浏览器；别的 scheme 交给 WebView。 */
    private boolean leave(String url) {
        if (Links.isInternal(url) || !Links.isHttp(url)) return false;
        Links.openExternal(this, url);
        return true;
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}

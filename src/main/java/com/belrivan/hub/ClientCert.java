/*
 * Supplies the WebView with a client key and certificate chain when a server asks for one during
 * the TLS handshake. handle() tries the PKCS12 file in app storage first, loading it through
 * loadP12 with the password from Prefs. If that fails it uses a KeyChain alias that choose()
 * stored in Prefs earlier, and otherwise it cancels. Every answer goes through postProceed or
 * postCancel, which move the reply onto the WebView's thread. statusLine, cnOf and notAfterOf
 * reuse the same loading path only to describe the stored file for display.
 */
package com.belrivan.hub;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Device client certificate used as the WebView's mTLS identity.
 *
 *   1) builtin: read device.p12 from internal storage, password read from Prefs
 *   2) fallback: a certificate in the system KeyChain, via an alias chosen
 *      with KeyChain.choosePrivateKeyAlias
 *
 * handle() is meant to be called from WebViewClient#onReceivedClientCertRequest.
 * It does its work on a background thread and posts proceed()/cancel() to the
 * WebView, so it can be invoked directly from the callback.
 * choose() uses KeyChain.choosePrivateKeyAlias and must run on the UI thread +
 * Activity.
 */
public final class ClientCert {

    private ClientCert() {}

    public static final String P12_NAME = "device.p12";
    private static final String TAG = "HOMER";

    /** Resolved identity: PrivateKey + certificate chain. */
    public static class Loaded {
        public final PrivateKey key;
        public final Certificate[] chain;
        public final X509Certificate leaf;     // first X509Certificate in the chain
        Loaded(PrivateKey k, Certificate[] c, X509Certificate l) {
            key = k; chain = c; leaf = l;
        }
        /**
         * Returns "?" instead of throwing when leaf is null, so callers can log or show it without
         * a check.
         */
        public String subject() { return leaf == null ? "?" : String.valueOf(leaf.getSubjectDN()); }
        public String issuer()  { return leaf == null ? "?" : String.valueOf(leaf.getIssuerDN()); }
    }

    /* ===================== builtin p12 ===================== */

    /** Builtin p12 path in internal storage. */
    public static File p12File(Context ctx) {
        // hasBuiltin, loadBuiltin and statusLine all resolve this same path, so changing P12_NAME
        // changes the file every one of them reads.
        return new File(ctx.getFilesDir(), P12_NAME);
    }

    /** Whether the builtin device.p12 is present (non-empty). */
    public static boolean hasBuiltin(Context ctx) {
        // A zero-length file counts as absent, and any exception from the file checks yields false
        // instead of propagating, so this works as a cheap guard before loadBuiltin.
        try {
            File f = p12File(ctx);
            return f.isFile() && f.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Loads the builtin p12 (PKCS12 KeyStore). Password comes from
     * Prefs#deviceCertPass(). Throws if the file is missing or can't be loaded.
     */
    public static Loaded loadBuiltin(Context ctx) throws Exception {
        File f = p12File(ctx);
        // Repeats the hasBuiltin check so a direct caller gets a clear failure instead of a
        // keystore parse error on an empty file.
        if (!f.isFile() || f.length() == 0) throw new IllegalStateException("no p12");
        return loadP12(f, new Prefs(ctx).deviceCertPass());
    }

    /** Loads a PKCS12 KeyStore from any file. */
    public static Loaded loadP12(File file, String password) throws Exception {
        FileInputStream in = new FileInputStream(file);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A null or empty password becomes a null char array for KeyStore.load, and the same
            // array is reused below to read the key entry.
            char[] pass = (password == null || password.length() == 0)
                    ? null : password.toCharArray();
            ks.load(in, pass);
            // Grab the first alias that is a private-key entry
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                String a = e.nextElement();
                if (!ks.isKeyEntry(a)) continue;
                PrivateKey k = (PrivateKey) ks.getKey(a, pass);
                Certificate[] chain = ks.getCertificateChain(a);
                // An entry without a usable key or chain is skipped rather than failing, so a
                // later alias in the same store can still be used.
                if (k == null || chain == null || chain.length == 0) continue;
                X509Certificate leaf = null;
                // The leaf is the first X509Certificate in chain order, which is not necessarily
                // chain[0]; an entry whose chain holds no X509 certificate is skipped as well.
                for (Certificate c : chain) {
                    if (c instanceof X509Certificate) { leaf = (X509Certificate) c; break; }
                }
                if (leaf == null) continue;
                return new Loaded(k, chain, leaf);
            }
            // Reached when the store loaded but no alias passed every check above, for example a
            // file holding only certificate entries.
            throw new IllegalStateException("no key entry in p12");
        } finally {
            // Runs on every path, including the exceptions thrown above, and swallows close errors
            // so they never replace the real result or exception.
            try { in.close(); } catch (Throwable ignore) {}
        }
    }

    /* ===================== cert info summary (for display) ===================== */

    /** CN of the subject DN; the whole DN if it has no CN. */
    public static String cnOf(X509Certificate leaf) {
        if (leaf == null) return "?";
        try {
            // Works on the DN's text form and takes everything after the first "CN=" up to the
            // next comma. For example, "CN=pad-01, O=Home" gives "pad-01", and "O=Home, CN=pad-01"
            // gives "pad-01" because no comma follows.
            String dn = String.valueOf(leaf.getSubjectDN());
            int i = dn.indexOf("CN=");
            if (i < 0) return dn;
            int j = dn.indexOf(',', i);
            return (j > i) ? dn.substring(i + 3, j) : dn.substring(i + 3);
        } catch (Throwable t) {
            return "?";
        }
    }

    /** notAfter for the status line: yyyy-MM-dd HH:mm. */
    public static String notAfterOf(X509Certificate leaf) {
        if (leaf == null) return "?";
        try {
            // A new formatter is built per call, using Locale.US and the device's default time
            // zone, so the displayed time follows the phone's zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            return fmt.format(leaf.getNotAfter());
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Status line of the builtin certificate:
     *   Builtin present:  "CN=<cn>  有效期至 <yyyy-MM-dd HH:mm>"
     *   Load failure:     "口令错误或文件损坏"
     *   Otherwise:        "未安装"
     */
    public static String statusLine(Context ctx) {
        // A missing file returns the not-installed text without trying to load. Any failure of
        // loadBuiltin collapses into one message, so a wrong password in Prefs and a damaged file
        // can't be told apart here.
        if (!hasBuiltin(ctx)) return "未安装";
        try {
            Loaded l = loadBuiltin(ctx);
            return "CN=" + cnOf(l.leaf) + "  有效期至 " + notAfterOf(l.leaf);
        } catch (Throwable t) {
            return "口令错误或文件损坏";
        }
    }

    /* ===================== /sdcard import hint ===================== */

    private static boolean sdcardHinted = false;

    /**
     * If there's no builtin cert but /sdcard/homer-device.p12 is present, shows a
     * toast (once per process) reminding the user to import it in Settings.
     */
    public static void maybeHintSdcard(final Activity act) {
        try {
            // The flag is static, so it lasts for the process. It is set only when the toast is
            // actually shown, so the file check keeps running on later calls while no file is
            // found.
            if (sdcardHinted) return;
            if (hasBuiltin(act)) return;
            File f = new File("/sdcard/homer-device.p12");
            if (f.isFile() && f.length() > 0) {
                sdcardHinted = true;
                toast(act, "发现 /sdcard/homer-device.p12，请在设置 → 设备证书 里导入");
            }
        } catch (Throwable ignore) { /* fail silently */ }
    }

    /* ===================== system keychain fallback ===================== */

    /**
     * Picks a system KeyChain alias for host and saves it to Prefs. Must run on
     * the UI thread (Activity).
     */
    public static void choose(final Activity act, final String host) {
        try {
            // The RSA key type restricts the system chooser to RSA keys, while the null issuers
            // and port -1 leave those unfiltered. The chosen alias ends up in Prefs, where
            // handle() reads it on the next certificate request.
            KeyChain.choosePrivateKeyAlias(act, new KeyChainAliasCallback() {
                @Override
                public void alias(String alias) {
                    // An empty result means nothing was picked; Prefs is not written, so any alias
                    // saved earlier stays in effect.
                    if (alias == null || alias.length() == 0) {
                        toast(act, "未选择设备证书");
                        return;
                    }
                    new Prefs(act).setClientAlias(alias);
                    toast(act, "已选择设备证书：" + alias);
                }
            }, new String[]{"RSA"}, null, host, -1, null);
        } catch (Throwable t) {
            toast(act, "无法打开证书选择器");
        }
    }

    /* ===================== onReceivedClientCertRequest ===================== */

    /**
     * Tries the builtin p12 first; if it can't be loaded, falls back to the saved
     * keychain alias; cancels the request with a toast if neither works.
     */
    public static void handle(final WebView web, final ClientCertRequest req, final Context ctx) {
        // KeyChain.getPrivateKey / getCertificateChain block; run in background to avoid main-thread ANR
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1) builtin p12 preferred
                Loaded l = null;
                // The file is tried before the keychain, so once a loadable p12 exists a saved
                // alias is ignored. A p12 that fails to load only logs and falls through to the
                // alias instead of cancelling.
                if (hasBuiltin(ctx)) {
                    try {
                        l = loadBuiltin(ctx);
                        Log.d(TAG, "clientCert path=p12 subject=" + l.subject() + " issuer=" + l.issuer());
                    } catch (Throwable t) {
                        Log.d(TAG, "clientCert path=p12 error=" + t.getClass().getSimpleName() + ": " + t.getMessage());
                    }
                }
                if (l != null) {
                    // The PKCS12 chain is typed as Certificate[], but proceed() takes
                    // X509Certificate[], hence the filtering copy.
                    postProceed(web, req, l.key, toX509(l.chain));
                    return;
                }

                // 2) fallback: keychain alias from prior selection
                String alias = new Prefs(ctx).clientAlias();
                // Once an alias exists, this branch always returns without reaching step 3. An
                // alias that resolves to nothing asks the user to re-select, while an exception
                // asks for an import.
                if (alias != null && alias.length() != 0) {
                    try {
                        // These blocking KeyChain calls can throw (KeyChainException,
                        // InterruptedException), and the catch below turns any such failure into a
                        // cancel.
                        PrivateKey pk = KeyChain.getPrivateKey(ctx, alias);
                        X509Certificate[] chain = KeyChain.getCertificateChain(ctx, alias);
                        if (pk == null || chain == null || chain.length == 0) {
                            Log.d(TAG, "clientCert path=keychain empty alias=" + alias);
                            postCancel(web, req, ctx,  "设备证书不可用，请重新选择");
                            return;
                        }
                        Log.d(TAG, "clientCert path=keychain alias=" + alias + " subject=" + chain[0].getSubjectDN());
                        postProceed(web, req, pk, chain);
                    } catch (Throwable t) {
                        Log.d(TAG, "clientCert path=keychain error=" + t.getClass().getSimpleName());
                        postCancel(web, req, ctx,  "请先导入设备证书");
                    }
                    return;
                }

                // 3) no certificate available -> cancel
                Log.d(TAG, "clientCert path=none");
                // Each branch above ends in a single postProceed or postCancel call followed by a
                // return, so the request gets one answer from this thread.
                postCancel(web, req, ctx,  "请先导入设备证书");
            }
        }).start();
    }

    /**
     * Keeps only X509 entries, in their original order; a null chain yields an empty array rather
     * than null.
     */
    private static X509Certificate[] toX509(Certificate[] chain) {
        if (chain == null) return new X509Certificate[0];
        ArrayList<X509Certificate> out = new ArrayList<X509Certificate>();
        for (int i = 0; i < chain.length; i++) {
            Certificate c = chain[i];
            if (c instanceof X509Certificate) out.add((X509Certificate) c);
        }
        return out.toArray(new X509Certificate[out.size()]);
    }

    private static void postProceed(WebView web, final ClientCertRequest req,
                                    final PrivateKey key, final X509Certificate[] chain) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    req.proceed(key, chain);
                } catch (Throwable t) { /* ignore */ }
            }
        };
        // Posting runs the reply on the WebView's thread. Without a WebView it runs directly on
        // the calling background thread, and a throw from proceed() is dropped either way.
        if (web != null) web.post(r); else r.run();
    }

    /** Cancels the request and shows msg as a Toast, on the WebView's thread if there is one. */
    private static void postCancel(WebView web, final ClientCertRequest req,
                                   final Context ctx, final String msg) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    req.cancel();
                } catch (Throwable t) { /* ignore */ }
                // The toast is shown even when cancel() throws, because that failure is caught
                // separately above.
                toast(ctx, msg);
            }
        };
        if (web != null) web.post(r); else r.run();
    }

    /**
     * Every message in the class goes through here, so a failure to show a toast never propagates
     * to the caller.
     */
    private static void toast(Context ctx, String msg) {
        try {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) { /* fail silently */ }
    }
}

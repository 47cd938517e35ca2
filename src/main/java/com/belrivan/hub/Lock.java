/*
 * Gates app entry behind the system biometric-or-device-credential prompt on API 30 and up. state
 * passes AUTH_MASK to BiometricManager.canAuthenticate. available treats only BIOMETRIC_SUCCESS as
 * lockable. prompt either shows the system prompt or runs ok straight away.
 */
package com.belrivan.hub;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * 应用锁：拉起 app 时按系统安全级别解锁。
 *
 * API 30 起用 BIOMETRIC_WEAK|DEVICE_CREDENTIAL：
 * 已录入生物识别就用指纹/面容等，否则用锁屏密码。
 *
 * 安卓 11 以下不设锁，直接放行。
 */
public final class Lock {

    /**
     * Weak biometrics or the device PIN, pattern or password. This combination is accepted as
     * allowed authenticators from API 30 on.
     */
    private static final int AUTH_MASK =
            BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    private Lock() {}

    /**
     * 锁屏状态：
     *   0 = 可用（已设锁，能认证）
     *  -2 = 老版本或无 Activity（<API30，透明放行）
     *  -3 = 查询过程异常（透明放行）
     *  12 = 拿不到 BiometricManager
     *  其余 = BiometricManager.canAuthenticate 的返回值
     */
    public static int state(Activity act) {
        if (act == null || Build.VERSION.SDK_INT < 30) return -2;
        try {
            BiometricManager bm = act.getSystemService(BiometricManager.class);
            // Any result other than BIOMETRIC_SUCCESS makes available false. So 12, -2, -3 and
            // every error code from canAuthenticate let the user in without a prompt.
            return bm == null ? 12 : bm.canAuthenticate(AUTH_MASK);
        } catch (Throwable t) {
            return -3;
        }
    }

    public static boolean available(Activity act) {
        return state(act) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * 触发解锁，成功回调 ok，出错/取消回调 cancel。
     * 不可用或底层任意异常都算 ok（不因解锁故障把人锁在门外）。
     */
    public static void prompt(Activity act, Runnable ok, Runnable cancel) {
        // When no lock is usable, ok runs synchronously on the calling thread before prompt
        // returns.
        if (!available(act)) {
            ok.run();
            return;
        }
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(act)
                    .setTitle("解锁 homer")
                    .setSubtitle("用指纹、面容或锁屏密码继续")
                    .setAllowedAuthenticators(AUTH_MASK)
                    .build();
            // Callbacks arrive through the activity's main executor. The CancellationSignal is not
            // kept, so this code never cancels the prompt.
            prompt.authenticate(
                    new CancellationSignal(),
                    act.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result) {
                            ok.run();
                        }
                        @Override
                        public void onAuthenticationError(int code, CharSequence msg) {
                            // Covers user cancellation and lockout after repeated failures. A
                            // throw while building or showing the prompt goes to the catch, which
                            // runs ok instead.
                            cancel.run();
                        }
                        @Override
                        public void onAuthenticationFailed() {
                            // 单次识别失败不收口，等系统给错误
                        }
                    });
        } catch (Throwable t) {
            ok.run();
        }
    }
}

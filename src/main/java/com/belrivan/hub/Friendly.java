/*
 * Turns exceptions and HTTP status codes into Chinese messages for end users. net() checks
 * exception types from most to least specific and then guesses from an IOException's message text.
 * http() maps a few status codes and gives a generic line for everything else.
 */
package com.belrivan.hub;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * 把网络与 HTTP 错误翻译成人话，面向非技术用户。
 */
public final class Friendly {
    private Friendly() {}

    /** 网络/连接层异常。精确的异常类型优先匹配，再看 IOException 的消息。 */
    public static String net(Throwable e) {
        if (e == null) return "未知错误。";
        if (e instanceof UnknownHostException)
            return "域名解析失败：找不到这个服务器地址。\n请检查网络，或确认 Hub 地址拼写正确。";
        // These checks must precede the IOException branch because SSLHandshakeException,
        // SocketTimeoutException, ConnectException and UnknownHostException are all IOException
        // subclasses and would otherwise get the generic text.
        if (e instanceof SSLHandshakeException
                || e instanceof SSLPeerUnverifiedException
                || e instanceof CertificateException)
            return "证书校验失败：服务器 HTTPS 证书不被信任或已过期。\n出于安全考虑，本应用不会忽略证书错误。";
        if (e instanceof SocketTimeoutException)
            return "连接超时：服务器没有响应。\n请确认设备能访问服务器（同一网络 / 隧道 / 端口转发）。";
        if (e instanceof ConnectException)
            return "无法连接：对方拒绝连接。\n请确认服务在运行，地址和端口正确。";
        if (e instanceof IOException) {
            String msg = e.getMessage() == null ? "" : e.getMessage();
            // Matching is a case-insensitive substring search, so any IOException whose message
            // mentions "ssl" or "certificate" is reported as a certificate problem, with the
            // original message appended.
            String m = msg.toLowerCase();
            if (m.contains("trust anchor") || m.contains("certpath")
                    || m.contains("certificate") || m.contains("ssl"))
                return "证书校验失败：服务器证书不受信任或已过期。\n（" + msg + "）";
            if (m.contains("cleartext"))
                return "系统禁止明文 HTTP：请把 Hub 地址改成 https:// 开头。";
            return "网络错误：" + e.getClass().getSimpleName()
                    + (msg.length() > 0 ? "\n（" + msg + "）" : "");
        }
        return "出错了：" + e.getClass().getSimpleName()
                + (e.getMessage() == null ? "" : "\n（" + e.getMessage() + "）");
    }

    /** HTTP 层：按状态码给出提示 */
    public static String http(int code) {
        if (code == 401) return "用户名或密码不正确。";
        if (code == 403) return "被拒绝访问（403）。登录态可能无效。";
        if (code == 404) return "接口不存在（404）。Hub 地址可能不对，或服务端还没配好。";
        if (code == 429) return "尝试次数过多（429），请等一会儿再试。";
        // Any code of 500 or above lands here; other codes such as 400 or 302 fall through to the
        // generic line.
        if (code >= 500) return "服务端出错（" + code + "），请稍后再试。";
        return "请求失败：HTTP " + code;
    }
}

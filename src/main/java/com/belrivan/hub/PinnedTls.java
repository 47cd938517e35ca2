/*
 * Sends HTTPS requests over a TCP connection opened to a caller-chosen IP address. The URL's host
 * name is used for SNI, for checking the certificate chain against the platform's default trust,
 * and for a host name check after the handshake. request and sendBytes write a hand-built HTTP/1.1
 * request with Connection: close, read until the server closes the stream, and pass the bytes to
 * parse. parse splits headers from body, collects Set-Cookie and Location, and undoes chunked
 * encoding. bin does the same for a GET but keeps the body as raw bytes along with its
 * Content-Type. Every call opens and closes its own socket, so calls share no state.
 */
package com.belrivan.hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * 直连指定 IP 的 HTTPS 通道:TCP 连到 targetIp,TLS 握手以 URL 的域名作 SNI,
 * 用系统信任库校验证书,握手后再校验证书主机名。请求/响应由原始 socket 手写 HTTP/1.1。
 */
final class PinnedTls {
    /**
     * Holds only static methods, so the constructor is private.
     */
    private PinnedTls() {}

    /** 发送请求(可带 UTF-8 JSON 正文);不跟随重定向,Location 交给调用方。 */
    static Http.Resp request(String baseUrl, String method, String body,
                             String cookieHeader, String targetIp,
                             int connectTimeout, int readTimeout) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException, so callers handle
        // one failure type.
        URL u = new URL(baseUrl);
        if (!"https".equalsIgnoreCase(u.getProtocol())) throw new IOException("only https pinned");
        String host = u.getHost();
        // SNI 与证书校验都需要域名,拒绝 IP 字面量 host
        if (isIpLiteral(host)) throw new IOException("refuse IP-literal SNI: " + host);
        int port = u.getPort() > 0 ? u.getPort() : 443;
        String path = u.getFile();
        if (path == null || path.length() == 0) path = "/";

        // The socket is created before the try so the finally block can close it even when connect
        // fails.
        Socket raw = new Socket();
        try {
            // Connects to targetIp rather than to whatever the host name resolves to.
            // connectTimeout is in milliseconds, and 0 means wait without limit.
            raw.connect(new InetSocketAddress(targetIp, port), connectTimeout);
            raw.setSoTimeout(readTimeout);
            SSLContext sc;
            // Checked security exceptions are wrapped as IOException so the method throws only one
            // kind of exception.
            try { sc = SSLContext.getInstance("TLS"); } catch (NoSuchAlgorithmException e) { throw new IOException("no TLS: " + e); }
            // Passing nulls selects the default key managers, trust managers and random source, so
            // the platform trust store checks the server chain during the handshake.
            try { sc.init(null, null, null); } catch (KeyManagementException e) { throw new IOException("TLS init: " + e); }
            // Layers TLS over the connected socket, with host as the peer name that supplies SNI.
            // autoClose=true means closing ss also closes raw.
            SSLSocket ss = (SSLSocket) sc.getSocketFactory().createSocket(raw, host, port, true);
            ss.setSoTimeout(readTimeout);
            // Handshaking explicitly makes TLS failures surface here, before any request bytes are
            // written. A plain SSLSocket checks the chain but not the name, which is why the
            // verifier check follows.
            ss.startHandshake();
            // 握手后校验证书主机名与 host 匹配
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession()))
                throw new IOException("certificate hostname mismatch: " + host);

            StringBuilder hdr = new StringBuilder();
            // The method string goes in verbatim, for example "GET /a?b=1 HTTP/1.1".
            hdr.append(method).append(" ").append(path).append(" HTTP/1.1\r\n");
            hdr.append("Host: ").append(host).append("\r\n");
            hdr.append("User-Agent: ").append(Http.UA).append("\r\n");
            hdr.append("Accept: application/json, text/plain, */*\r\n");
            hdr.append("Accept-Language: zh-CN,zh;q=0.9\r\n");
            // Asking the server to close after the response is what lets readAll stop at end of
            // stream instead of needing Content-Length.
            hdr.append("Connection: close\r\n");
            if (cookieHeader != null && cookieHeader.length() > 0) hdr.append("Cookie: ").append(cookieHeader).append("\r\n");
            byte[] bodyBytes = null;
            // A null body sends neither Content-Type nor Content-Length. An empty string still
            // sends Content-Length: 0.
            if (body != null) {
                bodyBytes = body.getBytes("UTF-8");
                hdr.append("Content-Type: application/json; charset=utf-8\r\n");
                // Length is counted in UTF-8 bytes, not chars. {"a":"中"} is 9 chars but 11 bytes,
                // so the header says 11.
                hdr.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
            }
            hdr.append("\r\n");
            OutputStream out = ss.getOutputStream();
            // Header text is sent as ISO-8859-1, one byte per char. The body bytes follow directly
            // after the blank line.
            out.write(hdr.toString().getBytes("ISO-8859-1"));
            if (bodyBytes != null) out.write(bodyBytes);
            out.flush();

            // Reads until EOF. The read timeout applies to each read call, not to the whole
            // response.
            byte[] resp;
            try { resp = readAll(ss.getInputStream()); }
            catch (java.net.SocketTimeoutException e) { if (body != null) throw new Http.NoReply(e); throw e; }
            ss.close();
            return parse(resp);
        } finally {
            // Close errors are swallowed so they never replace the exception or result from the
            // try block. Closing raw after ss has already closed it has no further effect.
            try { raw.close(); } catch (IOException e) {}
        }
    }

    /** POST 原始字节,Content-Length = bytes.length;extra 为成对的附加头(名, 值, 名, 值 ...)。 */
    static Http.Resp sendBytes(String baseUrl, byte[] bytes, String cookieHeader,
                               String targetIp, int connectTimeout, int readTimeout,
                               String[] extra) throws IOException {
        URL u = new URL(baseUrl);
        if (!"https".equalsIgnoreCase(u.getProtocol())) throw new IOException("only https pinned");
        String host = u.getHost();
        if (isIpLiteral(host)) throw new IOException("refuse IP-literal SNI: " + host);
        int port = u.getPort() > 0 ? u.getPort() : 443;
        String path = u.getFile();
        if (path == null || path.length() == 0) path = "/";

        Socket raw = new Socket();
        try {
            raw.connect(new InetSocketAddress(targetIp, port), connectTimeout);
            raw.setSoTimeout(readTimeout);
            SSLContext sc;
            try { sc = SSLContext.getInstance("TLS"); } catch (NoSuchAlgorithmException e) {
                throw new IOException("no TLS: " + e);
            }
            try { sc.init(null, null, null); } catch (KeyManagementException e) {
                throw new IOException("TLS init: " + e);
            }
            SSLSocket ss = (SSLSocket) sc.getSocketFactory().createSocket(raw, host, port, true);
            ss.setSoTimeout(readTimeout);
            ss.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession()))
                throw new IOException("certificate hostname mismatch: " + host);

            StringBuilder hdr = new StringBuilder();
            // The method is always POST here. Content-Type is not set, so callers pass it through
            // extra if they need it.
            hdr.append("POST ").append(path).append(" HTTP/1.1\r\n");
            hdr.append("Host: ").append(host).append("\r\n");
            hdr.append("User-Agent: ").append(Http.UA).append("\r\n");
            hdr.append("Accept: application/json, text/plain, */*\r\n");
            hdr.append("Connection: close\r\n");
            if (cookieHeader != null && cookieHeader.length() > 0) hdr.append("Cookie: ").append(cookieHeader).append("\r\n");
            if (extra != null) {
                // Walks name/value pairs. A trailing unpaired name is dropped: with length 3, only
                // i=0 runs, because 2+1<3 is false.
                for (int i = 0; i + 1 < extra.length; i += 2) {
                    hdr.append(extra[i]).append(": ").append(extra[i + 1]).append("\r\n");
                }
            }
            // A null array is sent as Content-Length: 0 with no body.
            int cl = bytes == null ? 0 : bytes.length;
            hdr.append("Content-Length: ").append(cl).append("\r\n");
            hdr.append("\r\n");
            OutputStream out = ss.getOutputStream();
            out.write(hdr.toString().getBytes("ISO-8859-1"));
            if (cl > 0) out.write(bytes);
            out.flush();

            byte[] resp = readAll(ss.getInputStream());
            ss.close();
            return parse(resp);
        } finally {
            try { raw.close(); } catch (IOException e) {}
        }
    }

    /** 读到流结束,返回全部字节。 */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
        return baos.toByteArray();
    }

    /** GET 取二进制正文(默认超时)。 */
    static byte[] bodyBytes(String baseUrl, String targetIp) throws IOException {
        // Uses an 8 s connect timeout and a 60 s read timeout. It returns only the data, so the
        // status is discarded and an error page's body comes back the same way a success would.
        return bin(baseUrl, targetIp, 8000, 60000).data;
    }

    static Http.Bin bin(String baseUrl, String targetIp,
                        int connectTimeout, int readTimeout) throws IOException {
        URL u = new URL(baseUrl);
        if (!"https".equalsIgnoreCase(u.getProtocol())) throw new IOException("only https pinned");
        String host = u.getHost();
        if (isIpLiteral(host)) throw new IOException("refuse IP-literal SNI: " + host);
        int port = u.getPort() > 0 ? u.getPort() : 443;
        String path = u.getFile();
        if (path == null || path.length() == 0) path = "/";

        Socket raw = new Socket();
        try {
            raw.connect(new InetSocketAddress(targetIp, port), connectTimeout);
            raw.setSoTimeout(readTimeout);
            SSLContext sc;
            try { sc = SSLContext.getInstance("TLS"); } catch (NoSuchAlgorithmException e) {
                throw new IOException("no TLS: " + e);
            }
            try { sc.init(null, null, null); } catch (KeyManagementException e) {
                throw new IOException("TLS init: " + e);
            }
            SSLSocket ss = (SSLSocket) sc.getSocketFactory().createSocket(raw, host, port, true);
            ss.setSoTimeout(readTimeout);
            ss.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession()))
                throw new IOException("certificate hostname mismatch: " + host);

            OutputStream out = ss.getOutputStream();
            // A minimal GET with no Accept or Cookie header.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: " + Http.UA
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();

            byte[] all = readAll(ss.getInputStream());
            try { ss.close(); } catch (IOException e) {}

            // 找 \r\n\r\n
            int bodyStart = -1;
            // Finds the first CRLFCRLF. For "HTTP/1.1 200 OK\r\n\r\nabc" (22 bytes), bodyStart is
            // 15 and the body is 22-15-4 = 3 bytes.
            for (int i = 0; i + 3 < all.length; i++) {
                if (all[i] == '\r' && all[i + 1] == '\n' && all[i + 2] == '\r' && all[i + 3] == '\n') { bodyStart = i; break; }
            }
            // A response with no blank line, such as one cut off inside the headers, is rejected
            // rather than returned partially.
            if (bodyStart < 0) throw new IOException("bad response");
            String hdr = new String(all, 0, bodyStart, "ISO-8859-1");
            byte[] bodyBytes = new byte[all.length - bodyStart - 4];
            System.arraycopy(all, bodyStart + 4, bodyBytes, 0, bodyBytes.length);
            String[] lines = hdr.split("\r\n");
            int status = 0;
            // Status is the second space-separated token of the status line, so "HTTP/1.1 404 Not
            // Found" gives 404. Anything unparsable leaves it at 0.
            try { String[] sl = lines[0].split(" "); if (sl.length >= 2) status = Integer.parseInt(sl[1]); } catch (Exception e) {}
            String contentType = null; boolean chunked = false;
            for (int i = 1; i < lines.length; i++) {
                int col = lines[i].indexOf(':');
                // Skips lines that have no colon or that start with one.
                if (col <= 0) continue;
                String k = lines[i].substring(0, col).trim();
                String v = lines[i].substring(col + 1).trim();
                // contains() also matches lists such as "gzip, chunked". When Content-Type appears
                // more than once, the last value wins.
                if (k.equalsIgnoreCase("Transfer-Encoding") && v.toLowerCase().contains("chunked")) chunked = true;
                else if (k.equalsIgnoreCase("Content-Type")) contentType = v;
            }
            if (chunked) bodyBytes = dechunk(bodyBytes);
            return new Http.Bin(status, bodyBytes, contentType);
        } finally {
            try { raw.close(); } catch (IOException e) {}
        }
    }

    /** 读完整个流。 */
    static byte[] bodyFrom(InputStream in) throws IOException {
        return readAll(in);
    }

    private static boolean isIpLiteral(String host) {
        // Null or empty counts as a literal so that callers reject it.
        if (host == null || host.length() == 0) return true;
        // URL.getHost returns IPv6 addresses in brackets with colons, so any colon is treated as a
        // literal.
        if (host.indexOf(':') >= 0) return true;
        return host.matches("^[0-9.]+$");
    }

    private static Http.Resp parse(byte[] all) throws IOException {
        // 找 \r\n\r\n
        int bodyStart = -1;
        for (int i = 0; i + 3 < all.length; i++) {
            if (all[i] == '\r' && all[i + 1] == '\n' && all[i + 2] == '\r' && all[i + 3] == '\n') { bodyStart = i; break; }
        }
        if (bodyStart < 0) throw new IOException("bad response");
        String hdr = new String(all, 0, bodyStart, "ISO-8859-1");
        byte[] body = new byte[all.length - bodyStart - 4];
        System.arraycopy(all, bodyStart + 4, body, 0, body.length);
        String[] lines = hdr.split("\r\n");
        int status = 0;
        // If the status line has no second token, the ArrayIndexOutOfBoundsException is caught and
        // status stays 0.
        try { status = Integer.parseInt(lines[0].split(" ")[1]); } catch (Exception e) {}
        List<String> cookies = new ArrayList<String>();
        String location = null; boolean chunked = false;
        for (int i = 1; i < lines.length; i++) {
            int col = lines[i].indexOf(':');
            if (col <= 0) continue;
            String k = lines[i].substring(0, col).trim();
            String v = lines[i].substring(col + 1).trim();
            // Header names are compared case-insensitively. Every Set-Cookie is kept in order,
            // while a repeated Location keeps the last value.
            if (k.equalsIgnoreCase("Set-Cookie")) cookies.add(v);
            else if (k.equalsIgnoreCase("Location")) location = v;
            else if (k.equalsIgnoreCase("Transfer-Encoding") && v.toLowerCase().contains("chunked")) chunked = true;
        }
        if (chunked) body = dechunk(body);
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new Http.Resp(status, new String(body, "UTF-8"), cookies, location);
    }

    /** chunked decode。 */
    private static byte[] dechunk(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            // 读 size line
            int j = i; while (j + 1 < in.length && !(in[j] == '\r' && in[j + 1] == '\n')) j++;
            // If no line end remains, decoding stops and keeps what has been decoded so far.
            if (j + 1 >= in.length) break;
            String sz = new String(in, i, j - i, "ISO-8859-1").trim();
            // Drops chunk extensions, so "1a;x=y" becomes "1a".
            int semi = sz.indexOf(';'); if (semi > 0) sz = sz.substring(0, semi);
            // Size is hexadecimal, so "1a" gives 26. A size that cannot be parsed ends decoding.
            int n; try { n = Integer.parseInt(sz, 16); } catch (Exception e) { break; }
            i = j + 2;
            // Any trailer headers after the last chunk are ignored.
            if (n == 0) break; // 0-size chunk = end
            // Clamps a chunk that runs past the received bytes, so a truncated stream yields its
            // remaining data instead of failing.
            if (i + n > in.length) n = in.length - i;
            out.write(in, i, n);
            // Trace for "5\r\nhello\r\n0\r\n\r\n": n=5 is read, i moves to 3, "hello" is written,
            // and i becomes 10. There the "0" size ends the loop.
            i += n + 2; // data + CRLF
        }
        return out.toByteArray();
    }
}

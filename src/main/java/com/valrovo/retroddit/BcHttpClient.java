/*
 * Performs one GET and returns the status code together with the whole body decoded as UTF-8. For
 * https, the connection gets a fresh SSLContext built on the shared Bouncy Castle JSSE provider
 * and the default trust managers. Plain http connections are used as they are opened.
 */
package com.valrovo.retroddit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Plain GET client used by MainActivity. https:// goes over Bouncy Castle's TLS, because the
 * platform TLS of old devices cannot reach current servers; http:// goes plain.
 */
final class BcHttpClient {
    /**
     * Built once and shared by every https call; each call still builds its own SSLContext from
     * it.
     */
    private static final BouncyCastleJsseProvider JSSE =
            new BouncyCastleJsseProvider(new BouncyCastleProvider());

    static final class HttpResponse {
        final int code;
        final String body;

        HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * The status is returned as sent, with the body of every status (the error body for 4xx and
     * 5xx), read as UTF-8, or null when there is none. Connect and read failures are thrown.
     */
    static HttpResponse get(String endpoint, int connectTimeoutMs, int readTimeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            if (conn instanceof HttpsURLConnection) {
                // The certificate chain is checked by the platform's default trust store, so
                // javax.net.ssl.trustStore is honoured; the connection checks the host name.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the default trust store rather than an
                // empty one.
                tmf.init((KeyStore) null);
                SSLContext ctx = SSLContext.getInstance("TLS", JSSE);
                // Null key managers mean that no client certificate is offered.
                ctx.init(null, tmf.getTrustManagers(), null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
            }
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("GET");

            int code = conn.getResponseCode();
            // For a status of 400 or more getInputStream throws, so a 404, for example, is read
            // from the error stream instead.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // The error stream is null when the server sent no body; the caller then gets a null
            // body with the status.
            if (in == null) return new HttpResponse(code, null);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // The whole body is buffered in memory in reads of up to 8 KB until end of stream,
                // with no size limit.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new HttpResponse(code, out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}

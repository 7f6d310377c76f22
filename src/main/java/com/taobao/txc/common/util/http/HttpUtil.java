/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the response body as UTF-8 text.
 * get takes one caller-given timeout for both connect and read. post uses fixed timeouts and sends
 * a UTF-8 JSON body with optional extra headers. Both pass the connection to readResponse, which
 * turns the status code into an exception or reads the body. Each call opens its own connection
 * and disconnects it in a finally block, also when readResponse throws.
 */
package com.taobao.txc.common.util.http;

import com.taobao.txc.common.exception.TxcErrCode;
import com.taobao.txc.common.exception.TxcException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP GET and JSON POST for the console config client.
 */
public class HttpUtil {

    /**
     * Used by post only; get takes its timeout from the caller.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    /** Longer than the 30 s a long poll may be held by the server. */
    private static final int POST_READ_TIMEOUT_MS = 60000;

    /**
     * Returns the body; a 404 throws TxcException with HttpDataNotExistError, any other non-2xx
     * answer an IOException.
     */
    public static String get(String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The read timeout limits each blocking read, not the whole download, so a slow body
            // can take longer than timeoutMs in total.
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("GET");
            return readResponse(conn, url);
        } finally {
            conn.disconnect();
        }
    }

    public static String post(String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(POST_READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            // Must be set before getOutputStream, which refuses a connection not enabled for
            // output.
            conn.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type entry in headers replaces this
            // value.
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            try {
                // A null body is sent as zero bytes instead of failing.
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            } finally {
                // Closing the stream finishes the request body before readResponse asks for the
                // status code.
                out.close();
            }
            return readResponse(conn, url);
        } finally {
            conn.disconnect();
        }
    }

    private static String readResponse(HttpURLConnection conn, String url) throws IOException {
        int code = conn.getResponseCode();
        // A 404 is checked first and gets its own error code, so callers can tell missing config
        // data from other failures.
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new TxcException("http 404 " + url, TxcErrCode.HttpDataNotExistError);
        }
        // Any other status outside 200 to 299, for example 500 or 304, becomes an IOException with
        // the code and the URL.
        if (code < 200 || code >= 300) {
            throw new IOException("http " + code + " " + url);
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Decoding happens once, after all bytes are collected, so a multi-byte character that
            // spans two chunks stays intact.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}

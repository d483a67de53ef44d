/*
 * Sends an authenticated JSON POST and returns the response body as text, whatever the status
 * code.
 */
package com.y2w.av.util;

import com.y2w.av.base.AVConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AVHttpUtil {

    /**
     * 以 JSON 提交参数，返回响应正文；出错的响应同样返回其正文
     */
    public static String post(String token, String url, Map<String, String> params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The token is sent after AVConfig.Token_Prefix in the Authorization header.
            conn.setRequestProperty("Authorization", AVConfig.Token_Prefix + token);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // Every parameter goes out as a JSON string value, for example {"uid":"a"}.
            out.write(new JSONObject(params).toString().getBytes("UTF-8"));
            out.close();
            // Any status of 400 or above reads the error stream, so the caller sees the server's
            // error body instead of an IOException.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // The connection is released even when writing or reading throws.
            conn.disconnect();
        }
    }
}

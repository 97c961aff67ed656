/*
 * Performs one blocking HTTP GET and packs the outcome into an HttpGetResponse instead of
 * throwing, so callers such as UpdateUtils.checkUpdate must call it off the main thread and check
 * success.
 */
package com.app.babyyuce.utils;

import android.os.Build;
import android.util.Log;

import com.app.babyyuce.BuildConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public static class HttpGetResponse {
        public boolean success = false;
        /**
         * Stays -1 when no status was received, for example when the connection fails; exception
         * then holds the cause.
         */
        public int httpCode = -1;
        public String content = "";
        public Exception exception = null;
    }

    public static HttpGetResponse get(String url) {
        HttpGetResponse response = new HttpGetResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // On Android 13 this sends "Android/13 com.app.babyyuce.webview/164".
            String versionInfo = String.format("Android/%s %s.webview/%d", Build.VERSION.RELEASE, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE);
            conn.setRequestProperty("User-Agent", versionInfo);
            conn.setConnectTimeout(3 * 1000);
            conn.setReadTimeout(3 * 1000);

            int code = conn.getResponseCode();
            response.httpCode = code;

            StringBuilder jsonBuf = new StringBuilder();
            // Only 200 counts as success; lines are joined without newlines, which suits a JSON
            // body. Any other status is logged and content stays "".
            if (code == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    jsonBuf.append(line);
                }
                reader.close();

                response.content = jsonBuf.toString();
                response.success = true;
            } else {
                Log.e("httputils", String.format("HTTP GET %s failed code->%d", url, code));
            }
        } catch (Exception e) {
            response.exception = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}

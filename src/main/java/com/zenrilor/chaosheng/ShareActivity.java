/*
 * Accepts shared text (the text extra of ACTION_SEND) or a viewed link (the data URI of
 * ACTION_VIEW), trims it, and posts it on a background thread as JSON {"text": …} to api/share.
 * send tries the saved base address first, then the saved lan address or the built-in fallback,
 * and skips the second attempt when it equals the first. The first 2xx response wins. toast both
 * shows a message and finishes the activity, so every path closes this screen, which has no layout
 * of its own.
 */
package com.zenrilor.chaosheng;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/** 分享目标：把分享的文本/链接 POST 到 /api/share。
 *  地址：SharedPreferences "chaosheng" 的 base，取不到或发送失败回退在家地址 lan（默认 FALLBACK_LAN）。 */
public class ShareActivity extends Activity {
    private static final String PREF = "chaosheng";
    private static final String K_BASE = "base";
    /**
     * Used only when no lan address is stored, as the last place to try.
     */
    private static final String FALLBACK_LAN = "http://192.168.1.3:8892/";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        try {
            Intent it = getIntent();
            String text = "";
            if (it != null) {
                if (Intent.ACTION_SEND.equals(it.getAction())) {
                    // The extra is read as an Object and converted with toString, so non-String
                    // text such as styled CharSequence content still arrives as plain text.
                    Object e = (it.getExtras() == null) ? null : it.getExtras().get(Intent.EXTRA_TEXT);
                    text = e != null ? e.toString() : "";
                } else if (Intent.ACTION_VIEW.equals(it.getAction())) {
                    Uri u = it.getData();
                    text = u != null ? u.toString() : "";
                }
            }
            if (text == null) text = "";
            text = text.trim();
            // Empty or whitespace-only shares stop here, before any network work.
            if (text.length() == 0) { toast("分享内容是空的"); finish(); return; }

            final String content = text;
            new Thread(new Runnable() {
                public void run() { send(content); }
            }).start();
        } catch (Throwable t) {
            toast("分享失败：" + t.getClass().getSimpleName());
            finish();
        }
    }

    private void send(String content) {
        String base = getSharedPreferences(PREF, MODE_PRIVATE).getString(K_BASE, "");
        String fallback = getSharedPreferences(PREF, MODE_PRIVATE).getString("lan", FALLBACK_LAN);
        // With no base, both entries equal the fallback, and the check below reduces this to a
        // single request.
        if (base == null || base.length() == 0) base = fallback;
        String[] tries = new String[]{ base, fallback };
        for (int i = 0; i < tries.length; i++) {
            if (i > 0 && tries[i].equals(tries[0])) continue;
            try {
                if (post(tries[i], content)) {
                    toast("已分享到潮声，小知稍后总结~");
                    finish();
                    return;
                }
            } catch (Throwable e) { /* next */ }
        }
        toast("分享失败：潮声没连上");
        finish();
    }

    /**
     * Returns true only for a 2xx status. The short 4 s connect and 8 s read timeouts keep the
     * fallback attempt quick, and the connection is disconnected in every case.
     */
    private boolean post(String base, String content) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "api/share").openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(4000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A fixed header value sent with every share request.
            c.setRequestProperty("X-CS-Share", "YOUR_SHARE_KEY"); // share 端点的钥匙
            try {
                // Forwards any cookies the WebView holds for this base URL; failures here are
                // ignored and the post goes ahead without them.
                CookieManager cm = CookieManager.getInstance();
                String cookie = cm == null ? null : cm.getCookie(base);
                if (cookie != null && cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
            } catch (Throwable ce) { /* skip */ }
            // The body is assembled by hand, and q supplies the quoted and escaped text.
            String body = "{\"text\":" + q(content) + "}";
            byte[] b = body.getBytes(Charset.forName("UTF-8"));
            OutputStream os = c.getOutputStream();
            os.write(b); os.flush(); os.close();
            int code = c.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            try { c.disconnect(); } catch (Throwable e) {}
        }
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') { sb.append('\\').append(ch); }
            else if (ch == '\n') sb.append("\\n");
            else if (ch == '\r') sb.append("\\r");
            else if (ch == '\t') sb.append("\\t");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * send runs on a worker thread, so the toast is posted to the UI thread and finish follows it.
     * If posting fails, the activity is finished directly.
     */
    private void toast(final String s) {
        try { runOnUiThread(new Runnable() {
            public void run() { try { Toast.makeText(ShareActivity.this, s, Toast.LENGTH_LONG).show(); } catch (Throwable e) {} finish(); }
        }); } catch (Throwable e) { finish(); }
    }
}

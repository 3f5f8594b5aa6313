package com.zenrilor.chaosheng;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The start, not a test: runs the app in Robolectric, its host here, against a server
 * (-Dserver=…, default the stub on this machine). Robolectric's WebView loads nothing, so this
 * plays its part: it fetches each URL the activity loads and calls the activity's own
 * WebViewClient. With -Dshare=TEXT it shares TEXT through ShareActivity instead.
 *   mvn -q test -Dtest=Start [-Dserver=http://127.0.0.1:8892/] [-Dshare=hello]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8892/");
        RuntimeEnvironment.getApplication().getSharedPreferences("chaosheng", Context.MODE_PRIVATE).edit()
                .putString("lan", server).putString("mode", "lan").commit();
        String share = System.getProperty("share");
        if (share != null) {
            Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, share)).setup();
            rest(null);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) SettingsActivityTest.first(a.getWindow().getDecorView(), WebView.class::isInstance);
        rest(web);
        ShadowWebView w = shadowOf(web);
        System.out.println("loaded: " + w.getLastLoadedUrl());
        if (w.getLastLoadDataWithBaseURL() != null) System.out.println("page: " + w.getLastLoadDataWithBaseURL().data);
        System.out.println("base: " + a.getSharedPreferences("chaosheng", Context.MODE_PRIVATE).getString("base", ""));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper, and the WebView's part when web is given, until 3 s pass with nothing new. */
    private static void rest(WebView web) throws Exception {
        String seen = null, loaded = null;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            String state = ShadowToast.getTextOfLatestToast() + ShadowAlertDialog.getLatestAlertDialog();
            if (web != null) {
                String url = shadowOf(web).getLastLoadedUrl();
                if (url != null && !url.equals(loaded)) page(web, url);
                loaded = url;
                state += url + shadowOf(web).getLastLoadDataWithBaseURL();
            }
            if (!state.equals(seen)) { seen = state; quiet = System.currentTimeMillis(); }
            Thread.sleep(100);
        }
    }

    private static void page(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000);
            try (InputStream in = c.getInputStream()) { System.out.println(url + "\n" + new String(in.readAllBytes(), "UTF-8")); }
            client.onPageFinished(web, url);
        } catch (Exception e) {
            System.out.println(url + ": " + e);
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
    }
}

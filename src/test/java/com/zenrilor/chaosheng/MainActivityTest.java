package com.zenrilor.chaosheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenrilor.chaosheng.SettingsActivityTest.pref;
import static com.zenrilor.chaosheng.SettingsActivityTest.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static String loaded(Activity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

    /** The WebView's part: the page at url finished loading, or failed in the main frame. */
    static void finished(Activity a, String url) { shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url); }

    static void failed(Activity a) { shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "net::ERR", loaded(a)); }

    static boolean helpShown(Activity a) {
        return shadowOf(web(a)).getLastLoadDataWithBaseURL() != null && shadowOf(web(a)).getLastLoadDataWithBaseURL().data.contains("连不上潮声");
    }

    Activity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test public void opensWithTheManifestsLabelAndVersion() throws Exception {
        Activity a = launch();
        PackageInfo me = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        assertEquals("潮声", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        assertEquals(1, me.versionCode);
        assertEquals("1.0", me.versionName);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Robolectric.buildActivity(ShareActivity.class).setup();
    }

    @Test public void opensTheHomePageWithItsVersionAndSavesTheBase() {
        prefs("lan", "http://10.0.0.2:8892");
        prefs("mode", "lan");
        Activity a = launch();
        assertEquals("http://10.0.0.2:8892/?av=1", loaded(a));
        finished(a, "http://10.0.0.2:8892/chat?av=1");
        assertEquals("http://10.0.0.2:8892/", pref("base"));
    }

    @Test public void fallsBackToTheNextAddressThenToTheHelpPage() {
        prefs("lan", "http://10.0.0.2:8892/");
        prefs("wan", "https://away.test/");
        wifi(false);
        Activity a = launch();
        assertEquals("https://away.test/?av=1", loaded(a));
        failed(a);
        assertEquals("http://10.0.0.2:8892/?av=1", loaded(a));
        assertFalse(helpShown(a));
        failed(a);
        assertTrue(helpShown(a));
    }

    @Test public void addressOrderFollowsModeAndWifi() {
        prefs("lan", "http://10.0.0.2:8892/");
        prefs("wan", "https://away.test/");
        wifi(true);
        Activity a = launch();
        assertEquals("http://10.0.0.2:8892/?av=1", loaded(a));
        failed(a);
        assertEquals("https://away.test/?av=1", loaded(a));

        prefs("mode", "wan");
        a = launch();
        assertEquals("https://away.test/?av=1", loaded(a));
        failed(a);
        assertTrue("wan mode has no second address", helpShown(a));

        prefs("mode", "auto");
        prefs("wan", "http://10.0.0.2:8892/");
        a = launch();
        failed(a);
        assertTrue("the same address is tried once", helpShown(a));
    }

    @Test public void longPressOpensTheMenuUnlessThePageTookIt() {
        prefs("lan", "http://10.0.0.2:8892/");
        prefs("mode", "lan");
        Activity a = launch();
        shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a));
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a));
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        prefs("lan", "http://10.0.0.3:8892/");
        shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a));
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("http://10.0.0.3:8892/?av=1", loaded(a));
    }

    /** The WebView provider's part in reading the chooser's result: the picked file, or nothing on cancel. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Config(shadows = ChooserResult.class)
    @Test public void thePagesFileInputGetsThePickedFileOrNothing() {
        Activity a = launch();
        final Uri[][] got = new Uri[1][];
        final int[] calls = {0};
        ValueCallback<Uri[]> cb = v -> { got[0] = v; calls[0]++; };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE); }
        };
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(web(a), cb, params));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", chooser.getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        chrome.onShowFileChooser(web(a), cb, params);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertEquals(2, calls[0]);
    }

    @Test public void backGoesBackInThePagesHistory() {
        Activity a = launch();
        shadowOf(web(a)).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    /** The package manager's part: it reads the downloaded archive as the same app, versionCode 2, same signer. */
    void archiveIsNextVersion() {
        Signature signer = new Signature("0102");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        PackageInfo next = new PackageInfo();
        next.packageName = app.getPackageName();
        next.versionCode = 2;
        next.signatures = new Signature[]{signer};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getExternalFilesDir(null), "update.apk").getAbsolutePath(), next);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test public void updatesItselfAfterTheFirstPage() throws Exception {
        byte[] apk = SettingsActivityTest.APK;
        try (Peer peer = new Peer()) {
            peer.replies.put("/u.apk", apk);
            peer.reply("/api/update", "{\"versionCode\":2,\"version\":\"2.0\",\"url\":\"" + peer.base() + "u.apk\",\"sha256\":\"" + SettingsActivityTest.sha(apk) + "\",\"wan\":\"https://new.test\"}");
            prefs("lan", peer.base());
            prefs("mode", "lan");
            archiveIsNextVersion();
            Activity a = launch();
            finished(a, peer.base() + "?av=1");
            Peer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("https://new.test/", pref("wan"));
            assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(null), "update.apk").toPath()));
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Peer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent it = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals("content://com.zenrilor.chaosheng.apk/update.apk", it.getData().toString());
        }
    }

    @Test public void anUpdateThatFailsItsChecksIsNotOffered() throws Exception {
        try (Peer peer = new Peer()) {
            peer.replies.put("/u.apk", SettingsActivityTest.APK);
            peer.reply("/api/update", "{\"versionCode\":2,\"url\":\"" + peer.base() + "u.apk\",\"sha256\":\"00\"}");
            prefs("lan", peer.base());
            prefs("mode", "lan");
            archiveIsNextVersion();
            Activity a = launch();
            finished(a, peer.base());
            Peer.await(() -> "新版本包校验没过，已取消安装，重新打开再试".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(new File(app.getExternalFilesDir(null), "update.apk").exists());

            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0303")};
            peer.reply("/api/update", "{\"versionCode\":2,\"url\":\"" + peer.base() + "u.apk\",\"sha256\":\"" + SettingsActivityTest.sha(SettingsActivityTest.APK) + "\"}");
            a = launch();
            finished(a, peer.base());
            Peer.await(() -> "升级包异常已清理，重新打开应用再试".equals(ShadowToast.getTextOfLatestToast()));
            assertNull("another signer is not offered", ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(new File(app.getExternalFilesDir(null), "update.apk").exists());
        }
    }

    @Test public void aCrashIsWrittenDownReportedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try (Peer peer = new Peer()) {
            peer.reply("/api/diary", "{}");
            prefs("base", peer.base());
            launch();
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertTrue(new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "crash.txt").toPath()), "UTF-8").contains("boom"));
            assertEquals(1, peer.got.size());
            assertTrue(peer.got.get(0), peer.got.get(0).startsWith("POST /api/diary "));
            assertTrue(peer.got.get(0), peer.got.get(0).contains("\"who\":\"zcode\",\"kind\":\"note\"") && peer.got.get(0).contains("java.lang.RuntimeException"));
            assertFalse("the stack trace's tabs are escaped in the JSON", peer.got.get(0).contains("\t"));
            assertEquals(boom, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

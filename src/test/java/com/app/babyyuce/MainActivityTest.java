/*
 * Runs MainActivity under Robolectric against a local HTTPS server that serves files written into
 * a temporary folder, one subfolder per host name. Each test writes the pages it wants reachable,
 * starts the activity, and lets AppHost.settle pump the main looper while network answers arrive
 * on other threads. A mirror or the version file counts as up only when a file was served for it;
 * every other request gets 404. Together the tests pin down the mirror race, the remembered mirror
 * under the url preference, the retry after a load error, and when the version check shows a
 * dialog.
 */
package com.app.babyyuce;

import static com.app.babyyuce.stubs.AppHost.describe;
import static com.app.babyyuce.stubs.AppHost.settle;
import static com.app.babyyuce.stubs.AppHost.startAndSettle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.app.babyyuce.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] MIRRORS = {"https://h5.mirror1.example/", "https://app.mirror2.example/",
            "https://h5.mirror3.example/", "https://h5.mirror4.example/", "https://h5.mirror5.example/"};
    /**
     * Has no scheme, so serve has nothing to strip and the path maps straight to a file under the
     * site folder.
     */
    private static final String VERSION = "www.update-host.example/version/baobaoyuce.json";

    @Rule
    public TemporaryFolder site = new TemporaryFolder();
    /**
     * Created fresh for each test on the rule's new folder, so files served in one test never
     * reach the next.
     */
    private StubServer server;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(site.getRoot().toPath());
    }

    @After
    public void stopServer() {
        // Stopping the server frees port 443 so the next test's server can bind it again.
        server.close();
    }

    private Path serve(String path, String content) throws Exception {
        // MIRRORS[2] maps to h5.mirror3.example/index.html, because a trailing slash gets
        // index.html appended; this matches how StubServer resolves host plus path.
        Path file = site.getRoot().toPath().resolve(path.replace("https://", "") + (path.endsWith("/") ? "index.html" : ""));
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private static SharedPreferences data() {
        // Opens the preferences file the tests expect the activity to write, so tests can seed and
        // read the remembered mirror under url.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.app.babyyuce.data", Context.MODE_PRIVATE);
    }

    private ShadowWebView start() {
        // setup() drives the activity through create, start and resume, so its clients are on the
        // web view before the shadow is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        return shadowOf(webView);
    }

    /** Starts the app and gives the page it loaded once it settles. */
    private String loaded() throws Exception {
        activity = startAndSettle();
        webView = activity.findViewById(R.id.webView);
        // Null means no page was loaded before settling stopped, which happens when a dialog
        // showed or the 15 s limit ran out.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsWebViewAndProgressBar() {
        start();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.findViewById(R.id.progressBar) instanceof ProgressBar);
    }

    @Test
    public void progressBarShowsProgressAndHidesAtHundred() {
        ShadowWebView shadow = start();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // Drives the chrome client directly: at 50 the bar must be visible with that progress, and
        // at 100 it must be GONE, not just INVISIBLE.
        shadow.getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(50, progressBar.getProgress());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void domainMainPartLastThree() {
        // Built but never created, so neither the race nor the update check starts and the method
        // is called on its own.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // For MIRRORS[0] the expected result is or1; empty or unparsable input must give an empty
        // string rather than throw.
        assertEquals("or1", activity.getDomainMainPartLastThree(MIRRORS[0]));
        assertEquals("", activity.getDomainMainPartLastThree(""));
        assertEquals("", activity.getDomainMainPartLastThree("not a url"));
    }

    @Test
    public void raceLoadsTheMirrorThatIsUp() throws Exception {
        // Only the third mirror has a file, so all others answer 404 and the race can only settle
        // on it.
        serve(MIRRORS[2], "up");
        assertEquals(MIRRORS[2], loaded());
    }

    @Test
    public void allMirrorsDownShowsContactDialog() throws Exception {
        // With nothing served no page loads, so startAndSettle returns only once the contact
        // dialog shows.
        assertNull(loaded());
        // describe reads title and message from either the platform or the AppCompat dialog, so
        // this holds whichever builder the activity uses.
        assertEquals("无法连线 | 目前无法连线到伺服器，请联络客服处理。", describe(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void closedScreenShowsNoDialog() throws Exception {
        // Served so the update check can get an answer; the activity is destroyed right after
        // create, and no dialog may appear in the following 1.5 s.
        serve(VERSION, "{\"versioncode\":\"165\",\"result\":\"1\",\"msg\":\"m\",\"downurl\":\"u\"}");
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        settle(() -> ShadowDialog.getLatestDialog() != null, 1500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void finishedMirrorPageIsRemembered() {
        WebViewClient client = start().getWebViewClient();
        // A page outside the mirror list must not be stored; only a finished mirror page is
        // written under url.
        client.onPageFinished(webView, "https://other.example/");
        assertEquals("", data().getString("url", ""));
        client.onPageFinished(webView, MIRRORS[3]);
        assertEquals(MIRRORS[3], data().getString("url", null));
    }

    @Test
    public void rememberedMirrorThatIsUpLoadsWithoutRace() throws Exception {
        for (String mirror : MIRRORS) {
            serve(mirror, "up");
        }
        // commit writes synchronously, so the value is in place before the activity starts and
        // reads it.
        data().edit().putString("url", MIRRORS[4]).commit();
        // All mirrors are up, so getting MIRRORS[4] shows the remembered mirror was loaded, where
        // a race could have picked any of them.
        assertEquals(MIRRORS[4], loaded());
    }

    @Test
    public void rememberedMirrorThatIsDownIsClearedAndRaceRuns() throws Exception {
        serve(MIRRORS[3], "up");
        data().edit().putString("url", MIRRORS[1]).commit();
        // The remembered second mirror has no file, so it is dropped and the race settles on the
        // fourth.
        assertEquals(MIRRORS[3], loaded());
        // Reading null as the default shows the key is overwritten with an empty string, not
        // removed.
        assertEquals("", data().getString("url", null));
    }

    @Test
    public void loadErrorRunsRaceAgainAfterThreeSeconds() throws Exception {
        Path mirror1 = serve(MIRRORS[0], "up");
        assertEquals(MIRRORS[0], loaded());
        // Takes the first mirror down and brings the third up, so a new race can only pick the
        // third.
        Files.delete(mirror1);
        serve(MIRRORS[2], "up");

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", MIRRORS[0]);
        // A page that finishes after a load error must not be remembered.
        client.onPageFinished(webView, MIRRORS[0]);
        assertEquals("", data().getString("url", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // Real time passes here but the paused looper's clock stays at 2.9 s, so the delayed retry
        // must not have fired yet.
        settle(() -> false, 500);
        assertEquals(MIRRORS[0], shadowOf(webView).getLastLoadedUrl());
        // Crossing 3 s on the looper clock fires the retry; the new race answers from other
        // threads, so settle then waits for its load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle(() -> MIRRORS[2].equals(shadowOf(webView).getLastLoadedUrl()), 15000);
        assertEquals(MIRRORS[2], shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newerVersionShowsUpdateDialogThatOpensDownurl() throws Exception {
        // Version code 165 with result 2 is the case expected to raise the update dialog with msg
        // as its message.
        serve(VERSION, "{\"versioncode\":\"165\",\"result\":\"2\",\"msg\":\"修复问题\",\"downurl\":\"https://d.example/a.apk\"}");
        start();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有最新版本，是否更新 | 修复问题", describe(dialog));

        // The positive button must start an ACTION_VIEW intent for downurl; idle lets work posted
        // by the click run before the intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://d.example/a.apk", intent.getDataString());
    }

    @Test
    public void sameVersionOrResultOutsideZeroToTwoShowsNoDialog() throws Exception {
        serve(MIRRORS[0], "up");
        // Version 164 with result 0, then 165 with result 3; neither case may show an update
        // dialog.
        for (String json : new String[]{"{\"versioncode\":\"164\",\"result\":\"0\",\"msg\":\"m\",\"downurl\":\"u\"}",
                "{\"versioncode\":\"165\",\"result\":\"3\",\"msg\":\"m\",\"downurl\":\"u\"}"}) {
            serve(VERSION, json);
            // Each pass starts a new activity, and the served mirror lets startAndSettle return on
            // the page load instead of waiting for a dialog.
            assertEquals(MIRRORS[0], loaded());
            settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1500);
            assertNull(json, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}

/*
 * Drives MainActivity under Robolectric against a local MockWebServer that answers as its back
 * end. Each test clears the activity's static results and the cached install id, then points
 * MainActivity.server at the mock. It then checks what the activity asks for and what it shows.
 * The mock answers /app/open/ paths with the flag field, /app/jump/ paths with PAGE and anything
 * else with an empty JSON object. It can hold the /app/ answers back on a latch, and events that
 * reach AppsFlyer are read from ShadowAppsFlyerLibCore.events.
 */
package thai.lava009.casino10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import thai.lava009.casino10.serfwer.Installation;

/**
 * The config installs the AppsFlyer shadow and instruments com.appsflyer, so the library's
 * trackEvent calls land in that shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppsFlyerLibCore.class, instrumentedPackages = "com.appsflyer")
public class MainActivityTest {
    /**
     * Returned as the jump answer and compared with the URL the WebView shadow records; the shadow
     * loads nothing, so the address need not serve a page.
     */
    private static final String PAGE = "http://127.0.0.1/page.html";
    private final MockWebServer server = new MockWebServer();
    /**
     * Written on MockWebServer's threads and read by the test thread, keyed by path, so a repeated
     * path keeps only its latest request.
     */
    private final Map<String, RecordedRequest> requests = new ConcurrentHashMap<>();
    /**
     * Body of every /app/open/ answer; a test sets it before starting the activity to choose the
     * open case, 1, or the closed case, 0.
     */
    private String flag = "1";
    /**
     * A count of 0 lets /app/ answers through at once; a test that swaps in a latch of 1 holds
     * them until it counts down, and volatile lets the dispatcher threads see the swap.
     */
    private volatile CountDownLatch answers = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // Static results left by an earlier test would satisfy the waits in open() at once, so
        // they are cleared first.
        MainActivity.openState = null;
        MainActivity.jumpUrl = null;
        // Clears the cached install id so each test reads or writes the INSTALLATION file itself.
        ReflectionHelpers.setStaticField(Installation.class, "sID", null);
        ShadowAppsFlyerLibCore.events.clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only the open and jump requests wait, so the visitor report still gets its
                // answer while they are held.
                if (request.getPath().startsWith("/app/")) {
                    answers.await();
                }
                // Recorded only after any wait, so a held request counts as made only once it is
                // released.
                requests.put(request.getPath(), request);
                return new MockResponse().setBody(request.getPath().startsWith("/app/open/") ? flag
                        : request.getPath().startsWith("/app/jump/") ? PAGE : "{}");
            }
        });
        server.start();
        // getPort() is only known after start(), so this line must follow it.
        MainActivity.server = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        // Releases any dispatcher thread still held on the latch, so none is left blocked when the
        // server shuts down.
        answers.countDown();
        server.shutdown();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about five seconds, then fails through
        // assertTrue if the condition still does not hold; a condition that holds at once costs no
        // sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Starts the activity, waits for the back end's answers, and recreates it as the landscape request does.
    private MainActivity open() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> MainActivity.openState != null && MainActivity.jumpUrl != null);
        // recreate() returns a new activity instance, so callers must use this one and not the
        // first.
        return controller.recreate().get();
    }

    @Test
    public void startAsksTheBackEndForFlagAndPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FLAG_FULLSCREEN is tested as one bit of the window flags, since other flags may be set
        // with it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(FacebookSdk.isDebugEnabled() && FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS));
        // The paths are matched exactly, so a change to the id in either request breaks this wait.
        await(() -> requests.containsKey("/app/open/229") && requests.containsKey("/app/jump/229"));
        await(() -> "1".equals(MainActivity.openState) && PAGE.equals(MainActivity.jumpUrl));
    }

    @Test
    public void openFlagShowsThePage() throws Exception {
        MainActivity activity = open();
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.imageView.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("androidShan"));
        // The shadow keeps only events whose values carry dialog_show_time, so this also checks
        // that the activity sends that key.
        assertTrue(ShadowAppsFlyerLibCore.events.contains("af_ad_view"));
    }

    @Test
    public void openFlagThatComesAfterTheStartShowsThePageOnce() throws Exception {
        // A latch of 1 holds both /app/ answers, so setup() finishes before the activity has the
        // flag or the page.
        answers = new CountDownLatch(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing can be loaded yet, because both answers are still held.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        answers.countDown();
        await(() -> {
            // Idling the main looper inside the poll runs whatever the released answers posted to
            // it; nothing else would run it here.
            ShadowLooper.idleMainLooper();
            return PAGE.equals(shadowOf(activity.webView).getLastLoadedUrl());
        });
        // The extra sleep and idle give a second delivery time to arrive, so the exact list below
        // catches a page shown twice.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.imageView.getVisibility());
        assertEquals(List.of("af_ad_view"), ShadowAppsFlyerLibCore.events);
    }

    @Test
    public void closedFlagStaysOnTheLandscapeBackground() throws Exception {
        // With flag 0 the activity must stay on its background, ask for landscape and load
        // nothing.
        flag = "0";
        MainActivity activity = open();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backEndThatDoesNotAnswerLeavesTheAppClosedAndTheReportLogsItsError() throws Exception {
        // Shutting the server down before the activity starts makes every request fail.
        server.shutdown();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The uuid tag carries the visitor report's outcome; an entry starting with error shows
        // that the failed request has run its course.
        await(() -> ShadowLog.getLogsForTag("uuid").stream().anyMatch(log -> log.msg.startsWith("error")));
        // Even with no flag, the recreated activity must come back in landscape on its background.
        MainActivity activity = controller.recreate().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
    }

    @Test
    public void visitorReportCarriesTheInstallId() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> requests.containsKey("/gameDetailPage/userinfo"));
        // The body is a JSON array that must hold exactly one visitor object; reading the recorded
        // buffer consumes it, so it is read only once.
        JSONArray body = new JSONArray(requests.get("/gameDetailPage/userinfo").getBody().readUtf8());
        assertEquals(1, body.length());
        JSONObject visitor = body.getJSONObject(0);
        // userId must equal the file-backed install id, so the report and Installation agree.
        assertEquals(Installation.id(activity), visitor.getString("userId"));
        assertEquals("thai.lava009.casino10", visitor.getString("packageName"));
        // These fields are only required to be non-empty; their contents are not pinned down.
        for (String key : new String[] {"time", "name", "region", "method", "email"}) {
            assertFalse(key, visitor.getString(key).isEmpty());
        }
        // A 200 entry under uuid shows the report's answer was received and logged.
        await(() -> ShadowLog.getLogsForTag("uuid").stream().anyMatch(log -> log.msg.equals("200")));
    }

    @Test
    public void installIdIsKeptInTheAppsFiles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = activity.uuid;
        // 36 is the length of a UUID string: 32 hex digits and four hyphens.
        assertEquals(36, id.length());
        assertEquals(id, Installation.id(activity));
        // With the cache cleared the id comes from the file alone, so equality shows it was
        // written and not only held in memory.
        ReflectionHelpers.setStaticField(Installation.class, "sID", null);
        assertEquals(id, Installation.id(activity));
        assertTrue(new File(activity.getFilesDir(), "INSTALLATION").exists());
    }

    @Test
    public void linksInThePage() throws Exception {
        MainActivity activity = open();
        // The client is taken from the shadow, so its callbacks are called directly without any
        // page loading.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String apk = "http://127.0.0.1/app.apk";
        // An apk link goes to the system as an ACTION_VIEW intent carrying the same URI.
        client.shouldOverrideUrlLoading(activity.webView, apk);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse(apk), download.getData());
        // These three links are only expected to log their events; their return values are not
        // checked.
        client.shouldOverrideUrlLoading(activity.webView, "https://m.casino.example/login?id=7");
        client.shouldOverrideUrlLoading(activity.webView, "https://m.casino.example/dashboard");
        client.shouldOverrideUrlLoading(activity.webView, "https://game.example/?token=abc");
        assertTrue(ShadowAppsFlyerLibCore.events.containsAll(List.of(
                "af_lava_downLoad", "af_lava_LoginView", "af_lava_MianView", "af_lava_GameView")));
        // A plain http link returns false yet is recorded as loaded, so the client loads it into
        // the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1/next"));
        assertEquals("http://127.0.0.1/next", shadowOf(activity.webView).getLastLoadedUrl());
        // Other schemes return true and go to the system as an intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=x"));
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(activity).getNextStartedActivity().getData());
        // onPageFinished is only checked for leaving a log entry under sdfasdasdwf.
        client.onPageFinished(activity.webView, PAGE);
        assertFalse(ShadowLog.getLogsForTag("sdfasdasdwf").isEmpty());
    }

    @Test
    public void schemeThatNothingOpensDoesNotCrash() throws Exception {
        MainActivity activity = open();
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the test passes only if the activity catches it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "nothing://here"));
        // A start that failed leaves no started activity on record.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sslErrorAsksWhetherToContinue() throws Exception {
        MainActivity activity = open();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        // Positive then negative: each round raises a fresh dialog, and the looper is idled so the
        // click's handler runs before the next round.
        for (int button : buttons) {
            // The error argument is null, so only the dialog and the handler's answers are
            // exercised.
            client.onReceivedSslError(activity.webView, handler, null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        client.onReceivedSslError(activity.webView, handler, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back on the third dialog must cancel too and close it, which gives the expected list its
        // second cancel.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("proceed", "cancel", "cancel"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyGoesBackInThePage() throws Exception {
        MainActivity activity = open();
        // Robolectric's WebView hands no key to its listeners, as the platform's WebView does
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity.webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history, back is still consumed but goBack is not called.
        assertTrue(listener.onKey(activity.webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        // Two history entries give the page a step to go back to, so one back press then calls
        // goBack once.
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1/next");
        assertTrue(listener.onKey(activity.webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void bridgeReportsPurchase() throws Exception {
        MainActivity activity = open();
        ((MainActivity.WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("androidShan"))
                .backToAppPurchase();
        assertTrue(ShadowAppsFlyerLibCore.events.contains("af_purchase"));
    }
}

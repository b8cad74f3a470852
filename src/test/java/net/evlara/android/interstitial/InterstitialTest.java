/*
 * Tests Interstitial under Robolectric against an HTTP server on a free loopback port. Requests
 * for .png paths get files from stubs/ad, and any other path gets the next queued answer; the
 * evlara.ad.server property points adServerUrl at this server. Each test clears the Interstitial
 * singleton, builds a fresh activity and records listener calls through a dynamic proxy.
 * Asynchronous loads are awaited with finish().
 */
package net.evlara.android.interstitial;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.evlara.android.interstitial.res.InterstitialStrings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import net.evlara.android.core.common.BackgroundExecutor;
import net.evlara.android.interstitial.cache.ResourceCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

// native graphics, so that an image file that can't be read decodes to null as on a device
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private HttpServer server;
    private String stubAd;
    private final Deque<String> answers = new ArrayDeque<>(); // the ad server's, in turn; the last repeats
    private final List<String> calls = new ArrayList<>();
    /**
     * Each call to any listener method appends the method's name, so tests can compare the exact
     * order of callbacks.
     */
    private final InterstitialListener listener = (InterstitialListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {InterstitialListener.class}, (proxy, method, args) -> calls.add(method.getName()));
    private Activity activity;
    private Interstitial interstitial;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths resolve against the working directory, and only non-image requests take an
            // answer from the queue.
            byte[] body = path.endsWith(".png") ? Files.readAllBytes(Paths.get("stubs/ad", path))
                    : (answers.size() > 1 ? answers.poll() : answers.peek()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("evlara.ad.server", base + "/interstitial.json");
        // The stub's image URLs now point at this server, so preloading downloads the .png files
        // served above.
        stubAd = new String(Files.readAllBytes(Paths.get("stubs/ad/interstitial.json")), UTF_8).replace("http://localhost:8000", base);
        answers.add(stubAd);

        // the singleton outlives Robolectric's per-test application
        Field instance = Interstitial.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field lets getInstance below create an instance bound to this test's
        // activity.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        interstitial = Interstitial.getInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // waits for what runs on the executor before now, then for what it posted to the main thread
    private static void finish(Executor executor) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private void loadAd() throws Exception {
        interstitial.loadAds();
        finish(AsyncTask.SERIAL_EXECUTOR);
    }

    private String stored(String key) throws Exception {
        // The ad JSON that a load stored under the data key.
        return new JSONObject(interstitial.prefs.getString("data", "")).getString(key);
    }

    private File cached(String key) throws Exception {
        return ResourceCache.getFile(activity, stored(key));
    }

    private int cachedFiles() {
        return new File(activity.getCacheDir(), "interstitial").list().length;
    }

    private Dialog showAd() {
        ShadowLooper.idleMainLooper(); // delivers what was sent before, broadcasts among them
        interstitial.showAd(activity, listener);
        ShadowLooper.idleMainLooper();
        // This is the most recent dialog overall, which is an earlier one when this call showed
        // nothing.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadAdsStoresTheAdItsLoadTimeAndImages() throws Exception {
        loadAd();

        // Reparsing the stub gives the same text as the stored JSONObject, whatever the file's
        // spacing.
        assertEquals(new JSONObject(stubAd).toString(), interstitial.prefs.getString("data", ""));
        assertTrue(interstitial.prefs.getLong(lastLoadTimeKey(), 0) > 0);
        assertTrue(cached(adUrlKeyA()).isFile());
        assertTrue(cached(adUrlKeyB()).isFile());
    }

    @Test
    public void cacheNextAdReplacesTheStoredAdWithTheNextAnswer() throws Exception {
        // The load takes the first answer and cacheNextAd the second, which is the same except for
        // an interval of 20.
        answers.add(stubAd.replace("\"interval\": 10", "\"interval\": 20"));
        loadAd();
        interstitial.cacheNextAd();
        finish(AsyncTask.SERIAL_EXECUTOR);

        assertEquals("20", stored(intervalKey()));
        assertEquals(20, interstitial.prefs.getInt(showIntervalKey(), 0));
    }

    @Test
    public void anAnswerWithOtherStatusOrNotJsonStoresNothing() throws Exception {
        for (String answer : Arrays.asList(stubAd.replace("\"\": 0", "\"\": 1"), "<html>busy</html>")) {
            // The queue then holds only this answer, which serves every request in the iteration.
            answers.clear();
            answers.add(answer);
            loadAd();

            assertEquals("", interstitial.prefs.getString("data", ""));
            assertEquals(0, interstitial.prefs.getLong(lastLoadTimeKey(), 0));
        }
    }

    @Test
    public void showAdShowsTheAdThatDisMissKeepsAndATapOpensAndCloses() throws Exception {
        loadAd();
        Dialog dialog = showAd();
        assertTrue(interstitial.disMiss()); // within 3 s of showing
        ShadowLooper.idleMainLooper();
        // disMiss returned true, yet the dialog is still open.
        assertTrue(dialog.isShowing());

        ViewGroup content = dialog.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // onClick reports the click, opens the link and dismisses, and the dismiss reports the
        // close.
        assertEquals(Arrays.asList("showSuccess", "onAdClick", "onAdClosed"), calls);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(stored(clickUrlKey()), intent.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showAdWithNoCachedAdFetchesAndThenShowsIt() throws Exception {
        // Nothing is cached yet, so the call fetches an ad; finish waits for the request task and
        // for onPostExecute, which shows it.
        interstitial.showAd(activity, listener);
        finish(AsyncTask.SERIAL_EXECUTOR);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("showSuccess"), calls);
    }

    @Test
    public void showAdTakesTheOtherImageAndShowsNothingInTheIntervalScreenOffOrWithoutImageOrNetwork() throws Exception {
        loadAd();
        // Only the landscape image is left, so the show has to use it.
        assertTrue(cached(adUrlKeyA()).delete());
        Dialog dialog = showAd();
        // onStop closes the open dialog, which reports onAdClosed.
        assertTrue(interstitial.onStop());
        assertFalse(dialog.isShowing());
        Thread.sleep(5);
        showAd();

        // Removing the last show time lifts the interval, so the next show meets only the
        // screen-off state.
        interstitial.prefs.edit().remove(lastShowTimeKey()).commit();
        // The broadcast reaches ScreenReceiver when showAd first idles the main looper.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        showAd();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(cached(adUrlKeyB()).delete());
        showAd();
        // With no active network, NetworkUtils.getNetworkType gives -1.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        showAd();

        assertEquals(Arrays.asList("showSuccess", "onAdClosed", "showFailed", "showFailed", "showFailed"), calls);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void onDestroyUnregistersTheReceiverAndDeletesAnExpiredAdsFiles() throws Exception {
        loadAd();
        interstitial.onDestroy();
        // BackgroundExecutor::run serves as the Executor, so the latch waits behind the release
        // task on the same single thread.
        finish(BackgroundExecutor::run);
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // A freshly loaded ad is still valid, so both images remain.
        assertEquals(2, cachedFiles());

        // A load time of 1 ms after the epoch makes the stored ad expired, so the release deletes
        // both files.
        interstitial.prefs.edit().putLong(lastLoadTimeKey(), 1).commit();
        interstitial.onDestroy();
        finish(BackgroundExecutor::run);
        assertEquals(0, cachedFiles());
    }
}

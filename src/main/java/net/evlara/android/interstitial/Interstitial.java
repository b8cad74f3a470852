/*
 * Keeps one process-wide object that preloads interstitial ad data into SharedPreferences and
 * later shows it in an AdDialog, with a minimum gap enforced between shows. loadAds and
 * cacheNextAd go through refreshAd into requestAd. requestAd starts an AdRequestTask on the main
 * thread, or posts a ShowAdRunnable to the main looper when called from another thread, and skips
 * both while the loading flag is set. handleAdResponse stores an accepted response and preloads
 * its resource URLs, and saveConfig reads the expiry and interval from the data. showAdInternal
 * checks the interval and the static dialogShowing flag, then either requests fresh data or calls
 * tryToShowDialog, which needs a network and a screen-on state. onDestroy unregisters the screen
 * receiver and hands cleanup to a background runnable.
 */
package net.evlara.android.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.evlara.android.core.ads.loader.config.store.ClassConfigStore;
import net.evlara.android.core.base.debug.ExceptionLog;
import net.evlara.android.core.base.network.NetworkUtils;
import net.evlara.android.core.base.util.JsonUtils;
import net.evlara.android.core.base.util.StringUtils;
import net.evlara.android.core.common.BackgroundExecutor;
import net.evlara.android.core.common.log.Logger;
import net.evlara.android.interstitial.cache.ResourceCache;
import net.evlara.android.interstitial.res.ConfigStrings;
import net.evlara.android.interstitial.res.InterstitialStrings;

import org.json.JSONObject;

public class Interstitial {

    /**
     * Valid animation codes run from 0 to 2; setAnimationType maps any other value to
     * ANIM_ADVANCE.
     */
    public static int ANIM_NONE = 0;
    public static int ANIM_SIMPLE = 1;
    public static int ANIM_ADVANCE = 2;

    Context context;
    private boolean loading = false;
    public void setLoading(boolean v) {
        loading = v;
    }

    /**
     * The constructor registers this receiver for screen-on and screen-off broadcasts, and
     * unregisterScreenReceiver removes it.
     */
    private final BroadcastReceiver mScreenReceiver = new ScreenReceiver(this);

    /**
     * While false, tryToShowDialog returns without showing anything and without calling the
     * listener.
     */
    boolean canShow = true;

    /**
     * Static, so it is shared by every caller, and it blocks a second show attempt while one is in
     * progress. showAdInternal clears it when no dialog exists or the dialog is not showing.
     */
    protected static boolean dialogShowing = false;

    protected static boolean hasCachedAd = false;
    /**
     * When false, refreshAd ignores every request that is not forced.
     */
    protected static boolean cacheEnabled = true;
    private static boolean labelTag = true;

    protected SharedPreferences prefs;
    protected static final String defaultPrefFileName =  ConfigStrings.defaultPrefFileName();
    /**
     * The constructor reads this once to open prefs, and handleAdResponse also uses this string as
     * a lock.
     */
    protected static String prefFileName = defaultPrefFileName;

    protected static final String lastLoadTimeKey = InterstitialStrings.lastLoadTimeKey();
    protected String adData;
    /**
     * Stored data is valid for this many seconds after lastLoadTimeKey. With 3600, data saved at
     * time T expires at T + 3,600,000 ms.
     */
    private int expireSeconds = 3600;
    /**
     * This is the minimum gap between shows. With 10, a show attempted 4,000 ms after the stored
     * last-show time fails through the listener.
     */
    private int showIntervalSeconds = 10;
    private final int defaultInterval = 10;
    private static long lastShowTime = 0;
    /**
     * Set when tryToShowDialog passes its network and screen checks; dismissDialog(true) measures
     * minDisplayGap from it.
     */
    private static long lastDisplayTime = 0;
    private final long minDisplayGap = 3000;

    private final String expireKey =  InterstitialStrings.expireKey();
    private final String intervalKey =  InterstitialStrings.intervalKey();
    private final String adUrlKeyA = InterstitialStrings.adUrlKeyA();
    private final String adUrlKeyB = InterstitialStrings.adUrlKeyB();

    private AdDialog dialog;

    /**
     * Stays at -1 until setAnimationType is called, and it is passed to AdDialog as it stands.
     */
    private static int animationType = -1;

    private static Interstitial instance;

    /**
     * Created lazily with the first caller's context, and later contexts are ignored here. If
     * construction throws, the error is logged and the current instance is returned, which is null
     * on the first call.
     */
    public static Interstitial getInstance(Context context) {
        try {
            if (instance == null)
                instance = new Interstitial(context);
        } catch (Throwable t) {
            ExceptionLog.logThrowable(t);
        }
        return instance;
    }

    /**
     * The receiver is registered on the application context so that it is not tied to the caller's
     * lifetime. If registration throws, prefs is never assigned.
     */
    private Interstitial(Context context) {
        try {
            this.context = context;

            IntentFilter mScreenStateFilter = new IntentFilter();
            mScreenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            context.getApplicationContext().registerReceiver(mScreenReceiver, mScreenStateFilter);

            prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // preload the ads and cache them, so we can show the ad immidiately when the UI is ready.
    public void loadAds() {
        try {
            // Besides returning validity, hasValidCache reloads adData from prefs.
            hasCachedAd = hasValidCache();

            Logger.debug(InterstitialStrings.loadAdsMessage());

            refreshAd(hasCachedAd, false);
        } catch (Exception ex) {
        }
    }

    public void showAd(Context context, InterstitialListener listener) {
        showAdInternal(context, listener);
    }

    public void showAd(Context context) {
        showAdInternal(context, null);
    }

    /**
     * Returns false when the stored data is older than expireSeconds or is empty, and sets adData
     * from prefs as a side effect. For example, with 3600 seconds, data saved 3,700,000 ms ago is
     * stale.
     */
    protected boolean hasValidCache() {
        try {
            long lastLoadTime = prefs.getLong(lastLoadTimeKey, 0);

            adData = prefs.getString("data", "");

            if (System.currentTimeMillis() - lastLoadTime > expireSeconds * 1000) {
                return false;
            }

            if (StringUtils.isEmpty(adData)) {
                return false;
            }
        } catch (Exception e) {
            ExceptionLog.logError("", this, e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Both branches request a load; when valid data is cached, the show interval is first reloaded
     * from prefs.
     */
    private void refreshAd(boolean hasCachedAd, boolean force) {
        if (!force && !cacheEnabled) {
            return;
        }

        if (hasCachedAd) {
            showIntervalSeconds = prefs.getInt( InterstitialStrings.showIntervalKey(), defaultInterval);
            // load request
            requestAd(force, null);
        } else { // no cache, enable load
            requestAd(force, null);
        }
    }

    /**
     * Does nothing while loading is true, and exceptions thrown while creating or posting the work
     * are discarded.
     */
    private void requestAd(boolean force, InterstitialListener listener) {
        try {
            if (!loading) {
                try {
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        new AdRequestTask(this, context, force, listener).execute();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new ShowAdRunnable(this, force, listener));
                    }

                } catch (Exception tex) {
                }
            }
        } catch (Exception ex) {
            Logger.error(InterstitialStrings.requestAdErrorMessage(), ex);
        }
    }

    /**
     * With a null argument it falls back to the stored data. A non-positive expiry becomes 3600,
     * and the interval is written back with a synchronous commit.
     */
    protected void saveConfig(JSONObject json) {
        try {
            if (json == null) {
                adData = prefs.getString("data", "");

                if (!StringUtils.isEmpty(adData)) {
                    json = JsonUtils.toJsonObject(adData);
                }
            }

            expireSeconds = JsonUtils.getInt(json, expireKey, 3600);

            if (expireSeconds <= 0) {
                expireSeconds = 3600;
            }

            showIntervalSeconds = JsonUtils.getInt(json, intervalKey, defaultInterval);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt( InterstitialStrings.showIntervalKey(), showIntervalSeconds);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks both this object and prefFileName. When the response's integer check yields 0, it
     * stores the whole response under "data", saves the class values, preloads up to two URLs and
     * returns true; otherwise it returns false.
     */
    protected synchronized boolean handleAdResponse(Context context, String response) {
        synchronized (prefFileName) {

            JSONObject json = JsonUtils.toJsonObject(response);

            if (JsonUtils.getInt(json, "", -1) == 0) {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("data", json.toString());
                    editor.commit();

                    String adUrlA = JsonUtils.getString(json, this.adUrlKeyA, "");
                    String adUrlB = JsonUtils.getString(json, this.adUrlKeyB, "");

                    String className = JsonUtils.getString(json, "", "");
                    String classProposal = JsonUtils.getString(json, "", "");
                    ClassConfigStore.saveClassProposal(context, classProposal);
                    ClassConfigStore.saveClassName(context, className);
                    if (!StringUtils.isEmpty(adUrlA)) {
                        ResourceCache.preload(context, adUrlA);
                    }
                    if (!StringUtils.isEmpty(adUrlB)) {
                        ResourceCache.preload(context, adUrlB);
                    }
                    return true;
                } catch (Exception exception) {
                    ExceptionLog.logError("", this, exception);
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * A non-positive elapsed time also passes the gate, so a stored time later than the clock does
     * not block showing. A stored time of 0 gives a huge gap, which always passes.
     */
    private void showAdInternal( Context context, InterstitialListener listener) {
        lastShowTime = prefs.getLong(InterstitialStrings.lastShowTimeKey(), 0);
        long timeSinceLastShow =  System.currentTimeMillis() -  lastShowTime;
        if (timeSinceLastShow <= 0 || timeSinceLastShow > showIntervalSeconds * 1000) {
            // Clears a stale flag left behind once the dialog has gone.
            if (dialog == null || !dialog.isShowing()) {
                dialogShowing = false;
            }
            if (dialogShowing) {
                return;
            }

            dialogShowing = true;

            // Later operations such as requestAd use the caller's context from now on.
            this.context = context;

            Logger.debug(InterstitialStrings.showAdMessage());

            // An interval of 0 is reloaded from prefs and raised to at least defaultInterval; for
            // example, a stored 3 becomes 10.
            if (showIntervalSeconds == 0) {
                showIntervalSeconds = prefs.getInt(InterstitialStrings.showIntervalKey(), defaultInterval);
                if (showIntervalSeconds < defaultInterval)
                    showIntervalSeconds = defaultInterval;
            }

            hasCachedAd = hasValidCache();

            if (!hasCachedAd) {
                Logger.debug(InterstitialStrings.noCacheMessage());

                // No usable data, so a forced load is requested with the listener. The flag is
                // cleared because no dialog exists yet.
                requestAd(true, listener);

                dialogShowing = false;
            } else {
                tryToShowDialog(context, listener);
            }
        } else {
            Logger.info(InterstitialStrings.intervalNotReachedMessage(), showIntervalSeconds);

            if (listener != null) {
                listener.showFailed();
            }
            dialogShowing = false;
        }
    }

    public void tryToShowDialog(Context context, InterstitialListener listener) {
        // A network type of -1 is treated as offline.
        if(NetworkUtils.getNetworkType(context) == -1){
            Logger.debug(InterstitialStrings.noNetworkMessage());
            if (listener != null) {
                listener.showFailed();
            }
            dialogShowing = false;
            return;
        }
        if (!canShow)
            // if screen off, cannot display.
        {
            dialogShowing = false;
            return;
        }

        // Recorded before parsing, so a show that fails afterwards still moves the dismiss timer.
        lastDisplayTime = System.currentTimeMillis();

        try {
            JSONObject json = JsonUtils.toJsonObject(adData);

            // Unparseable data is wiped from prefs, so the next hasValidCache returns false and a
            // fresh load follows.
            if (json == null) {
                Logger.debug(InterstitialStrings.invalidDataMessage());

                dialogShowing = false;
                if (listener != null) {
                    listener.showFailed();
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("data", "");
                editor.commit();

                return;
            }

            if (JsonUtils.getInt(json, "", -1) == 0) {
                try {
                    // On success the method returns with dialogShowing still true. If AdDialog
                    // throws, control falls through to the failure path below.
                    dialog = new AdDialog(context, json, listener);
                    dialog.setAnimationType(animationType);
                    dialog.show();
                    return;
                } catch (Exception exception) {
                }
            }
            dialogShowing = false;
            if (listener != null) {
                listener.showFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();

            dialogShowing = false;
        }
    }

    /**
     * Discards the current data in prefs and in memory, then requests a non-forced load, which
     * cacheEnabled can suppress.
     */
    public void cacheNextAd() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("data", "");
        editor.commit();

        adData = "";

        refreshAd(false, false);
    }

    public static void setLabelTag(boolean flag) {
        labelTag = flag;
    }

    public static boolean isLabelTag() {
        return labelTag;
    }

    public static void setAnimationType(int type) {
        // For example, 5 and -1 both become 2.
        animationType = type >= ANIM_NONE && type <= ANIM_ADVANCE ? type : ANIM_ADVANCE;
    }

    // 主动停止或者销毁广告对话框
    public boolean onStop() {
        return dismissDialog(false);
    }

    // 主动停止或者销毁广告对话框
    public boolean disMiss() {
        return dismissDialog(true);
    }

    /**
     * The dialog is closed first, then the receiver is unregistered, and then ReleaseRunnable runs
     * on a background thread.
     */
    public void onDestroy() {
        dismissDialog(false);
        unregisterScreenReceiver();
        BackgroundExecutor.run(new ReleaseRunnable(this));
    }

    /**
     * Returns false when no dialog is showing. With force set, a dialog shown less than
     * minDisplayGap ago stays open but true is still returned; for example, one shown 1,200 ms
     * earlier is kept.
     */
    private boolean dismissDialog(boolean force) {
        // 定义当前dialog的状态
        boolean isDismissed = false;

        if (dialog != null && dialog.isShowing()) {
            long nowTime = System.currentTimeMillis();
            if (force) {

                if (nowTime - lastDisplayTime > minDisplayGap) {
                    isDismissed = dialog.dismiss();
                } else {
                    isDismissed = true;
                }
            } else {
                isDismissed = dialog.dismiss();
            }
        }
        return isDismissed;
    }

    private void unregisterScreenReceiver() {
        try {
            // Exceptions are discarded, including the one Android throws when the receiver is
            // already unregistered.
            if (mScreenReceiver != null)
                context.getApplicationContext().unregisterReceiver(mScreenReceiver);
        } catch (Throwable t) {
        }
    }
}

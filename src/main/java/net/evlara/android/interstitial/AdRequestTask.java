/*
 * Runs one ad fetch as an AsyncTask. onPreExecute marks Interstitial as loading, and
 * doInBackground reads the whole server response and hands it to handleAdResponse. onPostExecute,
 * back on the main thread, clears the flag and, on success, records the load time and saves the
 * config. With force set, it then shows the ad or reports showFailed.
 */
package net.evlara.android.interstitial;

import android.content.Context;
import android.os.AsyncTask;

import net.evlara.android.core.common.log.Logger;
import net.evlara.android.interstitial.res.ConfigStrings;
import net.evlara.android.interstitial.res.InterstitialStrings;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

// fetches the ad from the ad server; with force set, shows it once it is cached
class AdRequestTask extends AsyncTask<Void, Void, Boolean> {

    private final Interstitial interstitial;
    private final Context context;
    private final boolean force;
    private final InterstitialListener listener;

    AdRequestTask(Interstitial interstitial, Context context, boolean force, InterstitialListener listener) {
        this.interstitial = interstitial;
        this.context = context;
        this.force = force;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        interstitial.setLoading(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (InputStream in = new URL(ConfigStrings.adServerUrl()).openStream()) {
            // The \A delimiter makes next() return the whole body; an empty body throws, and the
            // catch turns that into false.
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return interstitial.handleAdResponse(context, body);
        } catch (Exception e) {
            Logger.error(InterstitialStrings.requestAdErrorMessage(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        interstitial.setLoading(false);
        if (loaded) {
            interstitial.prefs.edit().putLong(InterstitialStrings.lastLoadTimeKey(), System.currentTimeMillis()).commit();
            interstitial.saveConfig(null);
        }
        if (force) {
            // A loaded ad also needs a valid cache before it is shown; without one, the listener
            // hears showFailed.
            if (loaded && interstitial.hasValidCache()) {
                interstitial.tryToShowDialog(context, listener);
            } else if (listener != null) {
                listener.showFailed();
            }
        }
    }
}

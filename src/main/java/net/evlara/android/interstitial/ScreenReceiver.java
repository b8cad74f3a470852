/*
 * Keeps interstitial.canShow in step with the screen: false after ACTION_SCREEN_OFF, true after
 * ACTION_SCREEN_ON, and unchanged for any other action.
 */
package net.evlara.android.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// no ad is shown while the screen is off
class ScreenReceiver extends BroadcastReceiver {

    private final Interstitial interstitial;

    ScreenReceiver(Interstitial interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant comes first, so a null action gives false rather than an exception.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            interstitial.canShow = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            interstitial.canShow = true;
        }
    }
}

package net.evlara.android.interstitial;

import net.evlara.android.interstitial.cache.ResourceCache;

// run in the background by Interstitial.onDestroy: deletes the images of an ad that is no longer valid
class ReleaseRunnable implements Runnable {

    private final Interstitial interstitial;

    ReleaseRunnable(Interstitial interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public void run() {
        if (!interstitial.hasValidCache()) {
            ResourceCache.clear(interstitial.context);
        }
    }
}

package net.evlara.android.interstitial;

// posted to the main thread by Interstitial.requestAd, to start the AdRequestTask there
class ShowAdRunnable implements Runnable {

    private final Interstitial interstitial;
    private final boolean force;
    private final InterstitialListener listener;

    ShowAdRunnable(Interstitial interstitial, boolean force, InterstitialListener listener) {
        this.interstitial = interstitial;
        this.force = force;
        this.listener = listener;
    }

    @Override
    public void run() {
        new AdRequestTask(interstitial, interstitial.context, force, listener).execute();
    }
}

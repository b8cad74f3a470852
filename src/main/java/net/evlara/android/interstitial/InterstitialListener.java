package net.evlara.android.interstitial;

public interface InterstitialListener {
    /** the interface for ad show result callback. **/

    /** call-back when AD was showed successfully**/
    void showSuccess();

    /** call-back when AD was showed fail. **/
    void showFailed();

    /** call-back when AD is closed. **/
    void onAdClosed();

    /** call-back when AD clicked. **/
    void onAdClick();
}

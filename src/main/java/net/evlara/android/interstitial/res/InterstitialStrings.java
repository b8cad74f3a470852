/*
 * Text constants returned by methods: preference keys, field names in the ad server's JSON, and
 * log messages.
 */
package net.evlara.android.interstitial.res;

public class InterstitialStrings {

    // keys of Interstitial's prefs
    public static String lastLoadTimeKey() { return "last_load_time"; }
    public static String lastShowTimeKey() { return "last_show_time"; }
    /**
     * Holds the answer's interval as an int, so an answer with interval 20 stores 20.
     */
    public static String showIntervalKey() { return "show_interval"; }

    // keys of the ad server's JSON
    public static String expireKey() { return "expire"; }
    public static String intervalKey() { return "interval"; }
    /**
     * Both fields hold image URLs, which ResourceCache.getFile maps to cached files.
     */
    public static String adUrlKeyA() { return "image_portrait"; }
    public static String adUrlKeyB() { return "image_landscape"; }
    public static String clickUrlKey() { return "link"; }

    // log texts
    public static String loadAdsMessage() { return "loading ad"; }
    public static String requestAdErrorMessage() { return "ad request failed"; }
    public static String showAdMessage() { return "showing ad"; }
    public static String noCacheMessage() { return "no cached ad, requesting one"; }
    /**
     * A String.format pattern, so its argument must be an integer type.
     */
    public static String intervalNotReachedMessage() { return "ad shown less than %d seconds ago"; }
    public static String noNetworkMessage() { return "no network, ad not shown"; }
    public static String invalidDataMessage() { return "invalid ad data"; }
}

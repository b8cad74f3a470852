package net.evlara.android.interstitial.res;

public class ConfigStrings {

    public static String defaultPrefFileName() { return "evlara_interstitial"; }

    // the ad server's address: the system property evlara.ad.server, else the local stand-in
    public static String adServerUrl() {
        return System.getProperty("evlara.ad.server", "http://localhost:8000/interstitial.json");
    }
}

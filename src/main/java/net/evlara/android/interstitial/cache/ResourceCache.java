/*
 * Maps each image URL to a file in the cache folder named by the hex of its hashCode, so one URL
 * always finds the same file. preload writes to a .part file and renames it only once the copy has
 * finished. clear deletes every entry in the folder, including leftover .part files.
 */
package net.evlara.android.interstitial.cache;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// the ad's images, downloaded into the app's cache folder
public class ResourceCache {

    private static File folder(Context context) {
        return new File(context.getCacheDir(), "interstitial");
    }

    public static File getFile(Context context, String url) {
        return new File(folder(context), Integer.toHexString(url.hashCode()));
    }

    // downloads the file at url, once; runs off the main thread
    public static void preload(Context context, String url) throws Exception {
        File file = getFile(context, url);
        // An existing file skips the network, so a repeated preload costs nothing.
        if (file.exists()) {
            return;
        }
        folder(context).mkdirs();
        File part = new File(file.getPath() + ".part");
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        part.renameTo(file);
    }

    public static void clear(Context context) {
        File[] files = folder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}

/*
 * Writes two strings to the private preferences file evlara_class_config, under the keys
 * class_name and class_proposal, and replaces any earlier value.
 */
package net.evlara.android.core.ads.loader.config.store;

import android.content.Context;

public class ClassConfigStore {

    private static final String PREF_FILE_NAME = "evlara_class_config";

    public static void saveClassName(Context context, String className) {
        save(context, "class_name", className);
    }

    public static void saveClassProposal(Context context, String classProposal) {
        save(context, "class_proposal", classProposal);
    }

    private static void save(Context context, String key, String value) {
        // commit() writes synchronously before returning, and a null value removes the key.
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}

/*
 * Records which items a user has been rewarded with, as a JSON array of item full names under one
 * key in the default shared preferences. rewardWithItem reads the stored list through
 * getRewardItems, appends the name if it is absent and writes the whole array back. Both
 * directions use the app's Gson with String[].class, so the stored format stays an array of
 * strings.
 */
package ru.prinoto.stickman.units.manifest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;

public class ManifestUtils {

    private static final String TAG = "ManifestUtils";

    private static final String PREF_REWARD_ITEMS = "reward_items";

    /**
     * Built when the class loads, so StickmanApp.sInstance must already be set by then.
     */
    private static final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    public static void rewardWithItem(String fullName) {
        ArrayList<String> rewardedItems = getRewardItems();

        // A name already present is not stored twice, so the saved array holds each name at most
        // once.
        if (rewardedItems.contains(fullName))
            return;

        rewardedItems.add(fullName);
        String[] arr = new String[rewardedItems.size()];
        String newItemsJson = StickmanApp.sGson.toJson(rewardedItems.toArray(arr), String[].class);
        // commit writes synchronously, so a getRewardItems call right after this sees the new
        // name.
        sPrefs.edit().putString(PREF_REWARD_ITEMS, newItemsJson).commit();

        Log.d(TAG, newItemsJson);
    }

    public static ArrayList<String> getRewardItems() {
        ArrayList<String> rewardedItems = new ArrayList<>();
        // A missing key reads as an empty string, which gives an empty list instead of passing an
        // empty string to Gson.
        String json = sPrefs.getString(PREF_REWARD_ITEMS, "");
        if (!TextUtils.isEmpty(json)) {
            Collections.addAll(rewardedItems, StickmanApp.sGson.fromJson(json, String[].class));
        }

        return rewardedItems;
    }

    public static void showUnlockedItemsMessage(Context ctx, List<Item> redeemedItems) {
    }
}

/*
 * Keeps usage counters and a pirate flag in the preferences that Analytics2.init opens, and turns
 * five of them into the JSON user properties that Analytics2.event attaches. Each update reads the
 * current value, writes the new value back and commits synchronously. Missing keys read as 0 or
 * false. The instance holds no fields, so every instance sees the same stored values.
 */
package com.lansatro.commons.utils.analytics2;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
    private static final String TAG = "userdata";


    public static final String KEY_VIDEO_MSEC = "videoExported2";
    public static final String KEY_SHARED_YOUTUBE = "sharedOnYoutube12";
    public static final String KEY_IS_PIRATE = "isPirate";
    public static final String KEY_CREATED_ITEMS = "created_items2";
    public static final String KEY_CREATED_SCENES = "created_scenes2";


    private static int numberOfScenesCreated() {
        return Analytics2.prefs().getInt(KEY_CREATED_SCENES, 0);
    }

    private static int numberOfItemsCreated() {
        return Analytics2.prefs().getInt(KEY_CREATED_ITEMS, 0);
    }

    private static int numberOfYoutubeShared() {
        return Analytics2.prefs().getInt(KEY_SHARED_YOUTUBE, 0);
    }

    private static long numberOfMsecVideo() {
        return Analytics2.prefs().getLong(KEY_VIDEO_MSEC, 0);
    }

    private static boolean isPirate() {
        return Analytics2.prefs().getBoolean(KEY_IS_PIRATE, false);
    }


    /**
     * Accumulates milliseconds as a long, so 1500 already stored plus 2500 stores 4000.
     */
    public void addVideoMsec(long msec) {
        Analytics2.prefs().edit().putLong(KEY_VIDEO_MSEC, numberOfMsecVideo() + msec).commit();
    }

    public void addShared() {
        Analytics2.prefs().edit().putInt(KEY_SHARED_YOUTUBE, numberOfYoutubeShared() + 1).commit();
    }

    public void setPirate(boolean isPirate) {
        Analytics2.prefs().edit().putBoolean(KEY_IS_PIRATE, isPirate).commit();
    }

    public void addItemsCreated() {
        Analytics2.prefs().edit().putInt(KEY_CREATED_ITEMS, numberOfItemsCreated() + 1).commit();
    }

    public void addScenesCreated() {
        Analytics2.prefs().edit().putInt(KEY_CREATED_SCENES, numberOfScenesCreated() + 1).commit();
    }

    public void addLocalBackupCreated() {
        increment("local_backups_created");
    }

    public void addCloudBackupCreated() {
        increment("cloud_backups_created");
    }

    public void addLocalBackupRestored() {
        increment("local_backups_restored");
    }

    public void addCloudBackupRestored() {
        increment("cloud_backups_restored");
    }

    /**
     * Used by the four backup counters, which are stored under their own keys but are not part of
     * collectUserProperties. A key never written reads as 0, so the first call stores 1.
     */
    private static void increment(String key) {
        Analytics2.prefs().edit().putInt(key, Analytics2.prefs().getInt(key, 0) + 1).commit();
    }


    /**
     * Called by Analytics2.event, and it reads every value fresh from preferences on each call. If
     * a put throws, the keys added before it stay in place and the partial object is returned.
     */
    JSONObject collectUserProperties() {
        JSONObject prop = new JSONObject();

        try {
            prop.put(KEY_VIDEO_MSEC, numberOfMsecVideo());
            prop.put(KEY_SHARED_YOUTUBE, numberOfYoutubeShared());
            prop.put(KEY_IS_PIRATE, isPirate());
            prop.put(KEY_CREATED_ITEMS, numberOfItemsCreated());
            prop.put(KEY_CREATED_SCENES, numberOfScenesCreated());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return prop;
    }
}

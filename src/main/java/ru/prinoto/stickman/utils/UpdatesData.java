/*
 * Appends the running app version to a JSON history kept in preferences under
 * "stickman.updates_history", with one entry per version code.
 */
package ru.prinoto.stickman.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GSON;
import com.lansatro.commons.utils.PrefUtils;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class UpdatesData {
    /**
     * The fields default to the current version and time on construction, which is how
     * recordUpdate stamps a new entry. When Gson reads stored JSON, the stored values overwrite
     * these defaults.
     */
    private static class Update {
        int versionCode = EnvUtils.getVersionCode();
        String versionName = EnvUtils.getVersionName();
        long timestamp = System.currentTimeMillis();

        /**
         * Equality and hash use only versionCode, so the HashSet keeps one entry per version.
         * Recording the same version again keeps the older timestamp, because add() does not
         * replace an element that is already equal.
         */
        @Override
        public boolean equals(Object obj) {
            Update u1 = (Update) obj;
            return this.versionCode == u1.versionCode;
        }

        @Override
        public int hashCode() {
            return this.versionCode;
        }
    }

    public static void recordUpdate() {
        String json = PrefUtils.getString("stickman.updates_history");
        Update u = new Update();
        if (TextUtils.isEmpty(json)) {
            // The first write stores a one-element collection as a JSON array, which the HashSet
            // branch can read back on later calls.
            json = GSON.instance.toJson(Collections.singleton(u), new TypeToken<Collection<Update>>(){}.getType());
        } else {
            Type t = new TypeToken<HashSet<Update>>(){}.getType();
            HashSet<Update> us = GSON.instance.fromJson(json, t);
            us.add(u);
            json = GSON.instance.toJson(us, t);
        }

        PrefUtils.writeString("stickman.updates_history", json);
    }
}

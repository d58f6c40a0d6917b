/*
 * Keeps the catalogue of drawable items, grouped into packs read from XML manifests in the app
 * assets, from external pack folders, from the two custom item directories and from a list kept in
 * preferences. doReload runs on the manifestLoader background thread through postLoad and fills
 * the pack map: common first, then external and asset packs, then the custom and user-defined
 * packs. It then marks hidden items and gives full names to items of unlocked packs. Each Pack
 * keeps a flat item list for lookup and search, and fold regroups it into loose items plus Dir
 * folders. Config holds the selected pack names, and findItemByFullName resolves a name across
 * every loaded pack.
 */
package ru.prinoto.stickman.units;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.ExternalPack.ASSET;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.model.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;
import ru.prinoto.stickman.units.Manifest.Item.TYPE;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.ManifestUtils;

public class Manifest {

    public static final String ACTION_RELOADED = "manifest.reloaded";

    private static final String TAG = "Stickman.Manif";
    /**
     * Created eagerly when the class loads, so the loader thread is started then too; getInstance
     * only returns this one object.
     */
    private static Manifest sInstance = new Manifest();

    /**
     * Names of the special packs.
     */
    public static final String PACK_CUSTOM_ITEMS = "@";
    public static final String PACK_USER_DEFINED = "~userpack";

    // packname -> Pack object
    private Map<String, Pack> mPacks = new HashMap<>();
    public Config mCurrentConfig = new Config();

    /**
     * Single background thread; reload, clear and prepare requests sent to it run one after
     * another in the order they were posted.
     */
    private LoadingHandlerThread mHandlerThread = new LoadingHandlerThread("manifestLoader");

    /**
     * Message codes handled by LoadingHandlerThread; postLoad, postClear and postPrepare send
     * them.
     */
    private static final int POST_RELOAD = 0;
    private static final int POST_CLEAR = 1;
    private static final int POST_PREPARE = 2;

    boolean mUnlocked;

    /**
     * Localised name of the folder that holds custom items, taken from the common pack's "custom"
     * translation in doReload; it stays null until the first reload has run.
     */
    private static String CUSTOM_DIR_NAME;

    /**
     * Set of selected pack names; by default it holds the custom pack and "common", and isEmpty
     * treats that default pair as empty.
     */
    public class Config extends HashSet<String> {

        public boolean mShowVkAd = false;
        public boolean mUserDefinedPack = false;

        public Config() {
            clear(true);
        }

        public void clear(boolean default_) {
            super.clear();
            if (default_) {
                add(PACK_CUSTOM_ITEMS);
                add("common");
            }
        }

        /**
         * Returns true for the default pair too, so a config with only "@" and "common" counts as
         * having no user selection.
         */
        public boolean isEmpty() {
            return (size() == 2 && contains(PACK_CUSTOM_ITEMS) && contains("common")) || super.isEmpty();
        }

        /**
         * Keeps the two defaults and adds only names that are loaded packs; for example
         * setConfig("farm", "nope") gives {"@", "common", "farm"} when only farm exists.
         */
        public void setConfig(String... packs) {
            clear(true);
            for (String p : packs) {
                if (Manifest.this.getPack(p) != null) {
                    add(p);
                }
            }
        }

        /**
         * Calls HashSet's plain clear, so unlike the varargs form the two default packs are not
         * put back; only the given names that are loaded packs remain.
         */
        public void setConfig(Collection<String> packs) {
            clear();
            for (String p : packs) {
                if (Manifest.this.getPack(p) != null) {
                    add(p);
                }
            }
        }

        /**
         * Replaces the whole selection with the single user-defined pack name, defaults included.
         */
        public void setUserDefinedPack() {
            clear(false);
            add(PACK_USER_DEFINED);
        }

        public boolean isUserDefinedPack() {
            return contains(PACK_USER_DEFINED);
        }

    }

    private Manifest() {
        mHandlerThread.start();
        mUnlocked = false;
    }

    public static synchronized Manifest getInstance() {
        return sInstance;
    }

    /**
     * Set of top-level entries shown for a pack, loose items and Dir folders, built by fold from
     * mItems; mFolders maps translated set names to their Dir.
     */
    public static class Pack extends HashSet<IItem> {
        Map<String, Dir> mFolders = new HashMap<>();
        // all items of the pack, including ones in dirs, to find them on search
        List<Item> mItems = new LinkedList<>();
        public String mName;
        public boolean mExternal; // whether the pack comes from external folder
        private SuperManifestTranslator mTranslator;
        public float mDefScale = 1.f;
        // for background - should we use common pack background or use our own
        // default. True by default.
        public boolean mUseCommonBg = true;

        /**
         * Rebuilds the visible set from mItems: an item with a set name goes into the list of the
         * Dir of that name, or is dropped from view when no such Dir exists, and an item without
         * one is added directly; all dirs are added last.
         */
        synchronized void fold() {
            super.clear();
            for (Item item : mItems) {
                if (item.isInSet()) {
                    Dir dir = mFolders.get(item.mDir);
                    if (dir != null)
                        dir.mItems.add(item);
                    // ignore dir if not defined
                } else {
                    add(item);
                }
            }
            // add dirs to main list
            addAll(mFolders.values());
        }

        @Override
        public synchronized void clear() {
            super.clear();
            mFolders.clear();
            mItems.clear();
        }

        /**
         * Compares against makeFullName rather than mFullName, so locked items, whose mFullName is
         * still null, are found as well.
         */
        public synchronized Item findByFullName(String fullName) {
            for (Item item : mItems) {
                if (fullName.equals(item.makeFullName()))
                    return item;
            }

            return null;
        }

        /**
         * An item counts as locked while mFullName is null; preparePack and prepareAll fill it in
         * for unlocked packs and reward items.
         */
        public synchronized List<Item> getLockedItems() {
            List<Item> lis = new LinkedList<Item>();
            for (Item lock : mItems) {
                if (lock.mFullName == null) {
                    lis.add(lock);
                }
            }

            return lis;
        }

        public String getTranslatedName() {
            if (PACK_CUSTOM_ITEMS.equals(mName)) {
                return translate("custom");
            }
            if (PACK_USER_DEFINED.equals(mName)) {
                return "User pack";
            }
            // Falls back to the raw pack name when the pack's translator has no "pack_name" entry.
            String packName = mTranslator.translate("pack_name");
            return packName == null ? mName : packName;
        }

        /**
         * Lookup order is this pack's translator, then the common pack, then the key itself, so
         * the result is never null; for example an untranslated "cow" comes back as "cow".
         */
        public String translate(String key) {
            // first of all try to translate pack-specific key
            String ret = mTranslator.translate(key);
            if (ret != null)
                return ret;
            // then in common-specific - most generalized
            if (!mName.equals("common")) {
                ret = getInstance().getPack("common").translate(key);
            }
            if (ret != null)
                return ret;
            else
                return key;
        }

        Pack(String name, boolean external) {
            mName = name;
            mExternal = external;
            mTranslator = new SuperManifestTranslator(mName, mExternal);
        }
    }

    /**
     * Folder entry of a pack; weight 0 puts it after Navigate and reward entries and before items.
     */
    public static class Dir extends IItem {
        public String mDirName = "";
        public List<Item> mItems = new LinkedList<Item>();

        public Dir(String name) {
            mWeight = 0;
            mDirName = name;
        }

        @Override
        public int compareTo(IItem another) {
            int w = super.compareTo(another);
            if (w == 0) {
                // Only Dir has weight 0 among the types here, so equal weight means the other
                // entry is a Dir and the cast holds for them.
                String thisDirName = ((Dir) another).mDirName;
                // The custom folder sorts ahead of other dirs: comparing with it returns 1, and
                // comparing it with another dir returns -1; any other pair of dirs also gets -1,
                // so names do not order them.
                if (thisDirName.equals(CUSTOM_DIR_NAME)) {
                    return 1;
                } else {
                    return -1;
                }
            }
            return w;
        }

        /**
         * Two dirs are equal when their names match, so a pack's set keeps only one folder per
         * name.
         */
        public boolean equals(Object other) {
            if (other == null || other.getClass() != Dir.class)
                return false;
            else
                return this.mDirName.equals(((Dir) other).mDirName);
        }

        public int hashCode() {
            return mDirName.hashCode();
        }

        /**
         * Matches on the system name of the items already folded into this dir.
         */
        public boolean has(String name) {
            for (Item i : mItems) {
                if (i.mSystemName.equals(name))
                    return true;
            }

            return false;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    /**
     * The following entry types carry only a weight that fixes their place in a sorted list:
     * Navigate -5, RewardAdItem -4, Dir 0, AuthorAdItem 1, Item 2, ConfigItem 4, SearchItem 5,
     * EditorAdItem 6.
     */
    public static class SearchItem extends IItem {
        public SearchItem() {
            mWeight = 5;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    public static class AuthorAdItem extends IItem {
        public AuthorAdItem() {
            mWeight = 1;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    public static class ConfigItem extends IItem {
        public ConfigItem() {
            mWeight = 4;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    public static class EditorAdItem extends IItem {
        public EditorAdItem() {
            mWeight = 6;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    public static class Navigate extends IItem {
        public boolean mBackToPacks;

        public Navigate(boolean backToPacks) {
            mWeight = -5;
            mBackToPacks = backToPacks;
        }

        /**
         * Every Navigate equals every other, and together with the constant hash a set holds at
         * most one of them whatever mBackToPacks is.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Navigate;
        }

        @Override
        public int hashCode() {
            return mWeight;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    public static class RewardAdItem extends IItem {
        public RewardAdItem() {
            mWeight = -4;
        }

        /**
         * All instances are equal and hash to -4, so a set keeps a single reward entry.
         */
        @Override
        public boolean equals(Object other) {
            return other.getClass() == RewardAdItem.class;
        }

        @Override
        public int hashCode() {
            return -4;
        }

        @Override
        public boolean isItem() {
            return false;
        }
    }

    /** A single item of a pack, possibly placed in a folder Dir */
    public static class Item extends IItem {

        public enum TYPE {
            OWN, COMMON, CUSTOM, EXTERNAL
        }

        public String mHumanName; // name to show
        public String mSystemName; // name used for loading
        public String mFullName; // unique name, packname:name
        public String mPackName; // pack name where item belongs
        public String mAuthor; // author nickname
        public TYPE mType = TYPE.OWN; // type of the item
        public boolean mIsFaceable = false; // whether item has face to draw
        public boolean mMultiframed = false; // such items require multiframe
        public boolean mDefaultKinematics = false; // default kinematics of a new unit
        public String mDir = ""; // folder name, if any
        public float mScale = 1.f;
        public int mFaceLength = 100; // face length of the unit
        public boolean mHidden = false;
        public boolean mReadOnly = false; // for custom items

        private Item() {
            mWeight = 2;
        }

        @Override
        public int compareTo(IItem another) {
            // Weight decides first; among items, unlocked ones with a full name sort before locked
            // ones, and otherwise items compare equal.
            int ret = super.compareTo(another);
            if (ret != 0)
                return ret;

            Item anotherigge = (Item) another;

            // items with a full name go first
            if (mFullName == null && anotherigge.mFullName != null)
                return 1;
            if (mFullName != null && anotherigge.mFullName == null)
                return -1;

            return 0;
        }

        public String getFullName() {
            return mFullName;
        }

        /**
         * Equality and hash use makeFullName, so two Item objects for the same pack and system
         * name are interchangeable in sets.
         */
        public boolean equals(Object other) {
            if (!(other instanceof Item))
                return false;

            return makeFullName().equals(((Item) other).makeFullName());
        }

        public int hashCode() {
            return makeFullName().hashCode();
        }

        // get the filepath to check whether it exists in assets or locally
        public String getFullPath() {
            // OWN and COMMON give asset-relative paths with the number suffix removed, while
            // CUSTOM and EXTERNAL give local file paths.
            switch (mType) {
                case COMMON:
                    return "items/" + SceneHelper.removeNumber(mSystemName);
                case OWN:
                    return "scenes/" + mPackName + "/" + SceneHelper.removeNumber(mSystemName);
                case CUSTOM:
                    // A writable copy in the custom dir wins; otherwise the read-only dir path is
                    // returned even if that file is absent.
                    File customDir = StickmanApp.getCustomItemsDir();
                    File f = new File(customDir + "/" + mSystemName + ".ati");
                    if (f.exists()) {
                        return f.getAbsolutePath();
                    } else {
                        return StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati";
                    }
                case EXTERNAL:
                    return ExternalPack.getPath(mPackName, ASSET.ITEMS) + "/" + mSystemName + ".ati";
            }

            return null;
        }

        public boolean isInSet() {
            return !TextUtils.isEmpty(mDir);
        }

        @Override
        public boolean isItem() {
            return true;
        }

        /**
         * For example an item "cow" in pack "farm" gives "farm:cow", a custom item "robot" gives
         * "@:robot", and a COMMON item keeps just its system name.
         */
        public String makeFullName() {
            switch (mType) {
                case COMMON:
                    return mSystemName;
                case OWN:
                case EXTERNAL:
                    return mPackName + ":" + mSystemName;
                case CUSTOM:
                    return PACK_CUSTOM_ITEMS + ":" + mSystemName;
            }

            return "<error>";
        }

        void setFullName() {
            mFullName = makeFullName();
        }

        /**
         * Only custom items can be read-only, and only when the read-only copy exists and no
         * writable copy does.
         */
        void updateReadOnlyStatus() {
            if (mType != TYPE.CUSTOM) {
                return;
            }

            File rwFile = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
            File roFile = new File(StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati");
            mReadOnly = !rwFile.exists() && roFile.exists();
        }
    }

    /**
     * Builds a custom item placed in the custom folder; type and pack must be set before
     * setFullName, and readMeta needs the CUSTOM type to resolve the file path and to take the
     * display name from the meta data.
     */
    public Item makeCustomItemByName(String name) {
        Item ret = new Item();
        ret.mType = TYPE.CUSTOM;
        ret.mPackName = PACK_CUSTOM_ITEMS;
        ret.mDir = CUSTOM_DIR_NAME;
        ret.mSystemName = name;
        ret.mHumanName = ret.mSystemName;
        ret.setFullName();
        ret.updateReadOnlyStatus();
        readMeta(ret);

        return ret;
    }

    /**
     * Base of every list entry; mWeight fixes the order of entry kinds when sorted.
     */
    public static abstract class IItem implements Comparable<IItem> {
        int mWeight;

        public boolean isItem() {
            return false;
        }

        @Override
        public int compareTo(IItem another) {
            // Lower weight sorts first; for example Navigate (-5) against an Item (2) gives -7, so
            // navigation comes before items.
            return mWeight - another.mWeight;
        }
    }

    private Pack obtainCustomPack() {
        Pack ret = new Pack(PACK_CUSTOM_ITEMS, true);
        ret.mName = PACK_CUSTOM_ITEMS;
        return ret;
    }

    private Pack obtainUserDefinedPack() {
        Pack ret = new Pack(PACK_USER_DEFINED, true);
        ret.mName = PACK_USER_DEFINED;
        return ret;
    }

    /**
     * Parse leaves items as OWN, so the type is switched to EXTERNAL before readMeta, which
     * resolves paths by type; a pack marked hidden hides all its items; any failure yields null
     * and doReload skips the pack.
     */
    private Pack obtainExternalPack(String name) {
        Pack ret = new Pack(name, true);
        try {
            File f = new File(ExternalPack.getPath(name, ASSET.MANIFEST));
            try (InputStream is = new FileInputStream(f)) {
                parse(is, ret.mItems, ret.mFolders, ret);
            }
            boolean isHidden = ExternalPack.sHiddenPacks.contains(name);
            for (Item i : ret.mItems) {
                i.mType = TYPE.EXTERNAL;
                i.mHidden |= isHidden;
                readMeta(i);
            }
            ret.fold();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    // for assets pack
    private Pack obtainNativePack(String name) {
        Pack ret = new Pack(name, false);
        try {
            try (InputStream is = StickmanApp.sInstance.getAssets().open("scenes/" + name + "/manifest.xml")) {
                parse(is, ret.mItems, ret.mFolders, ret);
            }
            ret.fold();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * Walks the manifest with a pull parser; "manifest" sets pack defaults, each "item" adds one
     * Item to items and, when folders is given, registers a Dir for its translated set name.
     */
    private void parse(InputStream is, List<Item> items, Map<String, Dir> folders, Pack pack)
            throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);
        int eventType = parser.getEventType();

        // default scale of items, may be set by the manifest tag
        float defaultItemScale = 1.0f;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {

                String name = parser.getName();
                if ("item".equalsIgnoreCase(name)) {
                    Item i = new Item();
                    i.mSystemName = parser.getAttributeValue("", "sname");
                    // Falls back to the system name when the translation is empty.
                    i.mHumanName = pack.translate(i.mSystemName);
                    i.mPackName = pack.mName;

                    if (TextUtils.isEmpty(i.mHumanName)) {
                        i.mHumanName = i.mSystemName;
                    }

                    String setname = parser.getAttributeValue("", "set");
                    // The set name is translated the same way here and for the folder key below,
                    // so mDir matches the key fold looks up.
                    if (!TextUtils.isEmpty(setname)) {
                        setname = pack.translate(setname);
                        i.mDir = setname;
                    }
                    // A missing fullname attribute leaves the item locked until preparePack or
                    // prepareAll fills it in.
                    i.mFullName = parser.getAttributeValue("", "fullname");
                    i.mIsFaceable = Boolean.parseBoolean(parser.getAttributeValue("", "faceable"));
                    i.mMultiframed = Boolean
                            .parseBoolean(parser.getAttributeValue("", "multiframed"));
                    i.mHidden = Boolean.parseBoolean(parser.getAttributeValue("", "hidden"));
                    String age = parser.getAttributeValue("", "age");
                    // In kids mode any item with an age of 1 or more is hidden; a non-numeric age
                    // throws and the whole pack fails to load.
                    if (!TextUtils.isEmpty(age) && Integer.parseInt(age) >= 1
                            && StickmanApp.getSettings().mKidsMode) {
                        i.mHidden = true;
                    }

                    String scaleAttr = parser.getAttributeValue("", "scale");
                    // Items without their own scale take the def_scale read from the enclosing
                    // manifest tag, or 1 when none was given.
                    i.mScale = TextUtils.isEmpty(scaleAttr) ? defaultItemScale
                            : Float.parseFloat(scaleAttr);

                    if (folders != null) {
                        String dirName = pack.translate(parser.getAttributeValue("", "set"));
                        if (!TextUtils.isEmpty(dirName)) {
                            // A repeated set name replaces the earlier Dir before fold runs, so
                            // each name ends up with one folder.
                            folders.put(dirName, new Dir(dirName));
                        }
                    }
                    items.add(i);
                } else if ("manifest".equalsIgnoreCase(name)) {
                    // we hit the most outer tag
                    String defScale = parser.getAttributeValue("", "def_scale");
                    defaultItemScale = TextUtils.isEmpty(defScale) ? 1.f : Float
                            .parseFloat(defScale);
                    pack.mDefScale = defaultItemScale;

                    // Only the exact value "false" turns off the common background; any other
                    // value or none keeps the default true.
                    if ("false".equals(parser.getAttributeValue("", "use_common_bg"))) {
                        pack.mUseCommonBg = false;
                    }
                }
            }
            eventType = parser.next();
        }
    }

    ///////////////////////// public stuff

    public void deleteCustomItem(Item item) {
        String fullName = item.makeFullName();
        Log.w(TAG, "Deleting " + fullName);
        // When the current scene uses the item, its file is first copied into the read-only dir so
        // the scene can still load it; if the copy fails the user sees an error and nothing is
        // deleted.
        if (SceneManager.getInstance().getCurrentScene().isItemUsed(fullName)) {
            Log.w(TAG, "Item " + fullName + " is in use");
            try {
                String file = StickmanApp.getCustomROItemsDir() + "/" + item.mSystemName
                        + ".ati";
                FileUtils.copyFile(item.getFullPath(), file, true);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(StickmanApp.sInstance, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // getFullPath prefers the writable copy, so after the copy above that copy is removed and
        // the read-only one is left.
        new File(item.getFullPath()).delete();

        // Rescans both custom dirs so the pack reflects the deletion.
        updateCustomPack();
    }

    /**
     * Only real Item entries are checked; dirs, navigation and ad entries are kept.
     */
    public static void removeHiddenItems(List<IItem> lis) {
        Iterator<IItem> it = lis.iterator();
        while (it.hasNext()) {
            IItem i = it.next();
            if (i instanceof Item && ((Item) i).mHidden) {
                it.remove();
            }
        }
    }

    public static void removeReadOnlyCustomItems(List<IItem> lis) {
        Iterator<IItem> it = lis.iterator();
        while (it.hasNext()) {
            IItem i = it.next();
            if (i instanceof Item && ((Item) i).mReadOnly) {
                it.remove();
            }
        }
    }

    // results stored in the parameters
    public List<Item> search(String search, List<Item> results) {
        results.clear();

        if (TextUtils.isEmpty(search.trim())) {
            return results;
        }

        search = search.toLowerCase().trim();
        // The quoted query followed by ".*" with matches() is a case-insensitive prefix test, for
        // example "sti" matches "stickman" but not "mystic".
        Pattern p = Pattern.compile(Pattern.quote(search) + ".*");

        // Only each pack's flat mItems list is searched, so the user-defined pack, whose items go
        // into its set alone, adds no duplicates.
        for (Map.Entry<String, Pack> e : mPacks.entrySet()) {
            Pack pack = e.getValue();
            for (Item item : pack.mItems) {
                if (item.mHidden)
                    continue;

                String name = item.mSystemName.toLowerCase();
                Matcher m = p.matcher(name);
                // A system name match skips the human name test, so each item is added at most
                // once per pack.
                if (m.matches()) {
                    results.add(item);
                    continue;
                }
                if (TextUtils.isEmpty(item.mHumanName)) {
                    continue;
                }
                name = item.mHumanName.toLowerCase();
                m = p.matcher(name);
                if (m.matches()) {
                    results.add(item);
                }
            }
        }

        return results;
    }

    public boolean isEditableAsCustom(String itemName) {
        return itemName != null ? PACK_CUSTOM_ITEMS.equals(Scene.extractSceneName(itemName))
                : false;
    }

    /**
     * Looks up the full name in the stored user pack list.
     */
    public boolean isItemInUDF(String item) {
        Set<String> lis = PrefUtils.getStringSet("user_defined_pack");
        return lis.contains(item);
    }

    /**
     * Returns -1 when no item matches; the flag tells CustomUnitIO whether the path from
     * getFullPath is asset-relative, which holds for OWN and COMMON items.
     */
    public int isUnitFaceable(String system_name) {
        Item found = findItemByFullName(system_name);
        if (found == null) {
            return -1;
        }
        return CustomUnitIO.isFaceable(found.getFullPath(),
                found.mType == TYPE.OWN || found.mType == TYPE.COMMON);
    }

    /**
     * Get original length of a unit, kept in the model file. If the item
     * isn't found, this implementation returns 100f
     */
    public float originalLength(String system_name, int startJoint, int endJoint) {
        // Same lookup and asset flag as isUnitFaceable, with 100 as the fallback length.
        final Item found = findItemByFullName(system_name);
        if (found == null) {
            return 100.f;
        }

        return CustomUnitIO.originalLength(found.getFullPath(), startJoint, endJoint,
                found.mType == TYPE.OWN || found.mType == TYPE.COMMON);
    }

    /**
     * Unknown units count as not fixed.
     */
    public boolean originalPointFixed(String unitName, int jointIdx) {
        Item found = findItemByFullName(unitName);
        if (found == null) {
            return false;
        }

        return CustomUnitIO.originalPointFixedState(found.getFullPath(), jointIdx,
                found.mType == TYPE.OWN || found.mType == TYPE.COMMON);
    }

    /**
     * @param item full name
     */
    public void addItemToUDF(String item) {
        // Read, change and write back the whole stored set.
        Set<String> lis = PrefUtils.getStringSet("user_defined_pack");
        lis.add(item);
        PrefUtils.writeStringSet("user_defined_pack", lis);
    }

    /**
     * @param item full name
     */
    public void removeItemFromUDF(String item) {
        Set<String> lis = PrefUtils.getStringSet("user_defined_pack");
        lis.remove(item);
        PrefUtils.writeStringSet("user_defined_pack", lis);
    }

    /**
     * Throws IllegalArgumentException when no scene part can be extracted from the name.
     */
    public Item findItemByFullName(String fullName) {
        // The number suffix of the name is removed before looking up
        // the item in every pack.

        Preconditions.checkArgument(!TextUtils.isEmpty(Scene.extractSceneName(fullName)));

        String cleanName = SceneHelper.removeNumber(fullName);
        // Packs are tried in hash map order and the first match wins, so a name that exists in two
        // packs resolves to either of them.
        for (Map.Entry<String, Pack> e : mPacks.entrySet()) {
            Item i = e.getValue().findByFullName(cleanName);
            if (i != null) {
                return i;
            }
        }

        return null;
    }

    /**
     * Sums the sizes of the packs' top-level sets, so a folder counts as one entry, and the custom
     * pack is left out.
     */
    public int getItemsNumber() {
        int number = 0;
        for (String pack : mPacks.keySet()) {
            if (!Manifest.PACK_CUSTOM_ITEMS.equals(pack)) { /* do not count custom */
                number += mPacks.get(pack).size();
            }
        }
        return number;
    }

    /**
     * Unlike updateUserDefinedPack this keeps read-only custom items.
     */
    public Set<Item> getUserDefinedPack() {
        Set<Item> ret = new HashSet<>();
        Set<String> lis = PrefUtils.getStringSet("user_defined_pack");
        for (String fullName: lis) {
            Item item = findItemByFullName(fullName);
            if (item != null) {
                ret.add(item);
            }
        }

        return ret;
    }

    public Pack getPack(String name) {
        return mPacks.get(name);
    }

    /**
     * Names that are not loaded give null entries in the same position.
     */
    public Pack[] getPacks(Collection<String> packNames) {
        List<Pack> ret = new ArrayList<>(packNames.size());
        for (String name: packNames) {
            ret.add(getPack(name));
        }

        return ret.toArray(new Pack[0]);
    }

    /**
     * Returns the live key set of the pack map, so it changes with later reloads.
     */
    public Set<String> getPacksNames() {
        return mPacks.keySet();
    }

    native boolean prepareItems(String scene, Object[] items, int time);

    /**
     * Rebuilds every pack from scratch on the loader thread; packs are looked up through the map
     * while it is being filled, so the order of steps below matters.
     */
    @WorkerThread
    public void doReload() {
        mPacks.clear();
        // load native pack for common
        Pack ret = obtainNativePack("common");
        // Common goes first because other packs translate through it and the custom folder name
        // comes from it.
        mPacks.put("common", ret);

        CUSTOM_DIR_NAME = ret.translate("custom");

        // external packs
        for (String packname : ExternalPack.getPacks()) {
            final Pack extPack = obtainExternalPack(packname);
            if (extPack != null) {
                mPacks.put(packname, extPack);
            }
        }

        // load packs manifest in assets
        for (String name : SceneManager.getNativePacks()) {
            final Pack pack = obtainNativePack(name);
            if (pack != null) {
                mPacks.put(name, pack);
            }
        }

        // custom items pack
        mPacks.put(PACK_CUSTOM_ITEMS, obtainCustomPack());
        updateCustomPack();

        // user-defined pack
        mPacks.put(PACK_USER_DEFINED, obtainUserDefinedPack());
        updateUserDefinedPack();

        // hide items listed as hidden
        for (String s: ExternalPack.sHiddenItems) {
            Item item = findItemByFullName(s);
            if (item != null) {
                item.mHidden = true;
            }
        }

        prepareAll();
    }

    /**
     * Holds the Manifest lock, the same one updateCustomPack takes, while it gives full names to
     * items of unlocked packs and then to every reward item regardless of its pack.
     */
    private void prepareAll() {
        synchronized (Manifest.this) {
            for (Pack pack : mPacks.values()) {
                if (DbUtils.isUnlocked(StickmanApp.sInstance, pack.mName)) {
                    preparePack(pack.mName);
                }
            }

            Iterator<String> it = ManifestUtils.getRewardItems().iterator();
            while (it.hasNext()) {
                Item found = findItemByFullName(it.next());
                if (found != null)
                    found.setFullName();
            }
        }
    }

    /**
     * Items get their full names only when the pack has a non-empty verify string.
     */
    private void preparePack(String name) {
        String verifyText = DbUtils.getVerifyString(StickmanApp.sInstance, name);
        if (!TextUtils.isEmpty(verifyText)) {
            Pack pack = getPack(name);
            pack.mItems.toArray();
            for (Item item : pack.mItems) {
                item.setFullName();
            }
        }
    }

    /**
     * Lists ".ati" files not starting with "~" in the writable and read-only custom dirs; a
     * missing dir counts as empty, and with no files the pack is left cleared.
     */
    public synchronized Pack updateCustomPack() {
        final Pack customPack = getPack(PACK_CUSTOM_ITEMS);
        customPack.clear();

        String[] customs = StickmanApp.getCustomItemsDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".ati") && !filename.startsWith("~");
            }
        });

        if (customs == null)
            customs = new String[0];

        String[] folderItems = StickmanApp.getCustomROItemsDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".ati") && !filename.startsWith("~");
            }
        });

        if (folderItems == null)
            folderItems = new String[0];

        String[] allCustoms = new String[customs.length + folderItems.length];
        System.arraycopy(customs, 0, allCustoms, 0, customs.length);
        System.arraycopy(folderItems, 0, allCustoms, customs.length, folderItems.length);

        if (allCustoms.length == 0)
            return customPack;

        // Add root folder named "custom"
        customPack.mFolders.put(CUSTOM_DIR_NAME, new Dir(CUSTOM_DIR_NAME));
        for (String item : allCustoms) {
            // The name ends at the first dot, for example "robot.v2.ati" gives "robot".
            Item i = makeCustomItemByName(item.split("\\.")[0]);
            customPack.mItems.add(i);
            customPack.add(i);
        }

        // fold clears the set again, so the direct adds above give way to the single custom folder
        // holding the items.
        customPack.fold();

        return customPack;
    }

    /**
     * Items are added to the set only, not to mItems, and read-only custom items are left out.
     */
    public Pack updateUserDefinedPack() {
        final Pack pack = getPack(PACK_USER_DEFINED);
        pack.clear();

        Set<String> lis = PrefUtils.getStringSet("user_defined_pack");
        for (String fullName: lis) {
            Item item = findItemByFullName(fullName);
            if (item != null && !item.mReadOnly) {
                pack.add(item);
            }
        }

        return pack;
    }

    /**
     * These post methods need the handler, which exists only after the loader thread's looper is
     * prepared.
     */
    public void postClear() {
        mHandlerThread.mHandler.obtainMessage(POST_CLEAR).sendToTarget();
    }

    public void postLoad() {
        mHandlerThread.mHandler.obtainMessage(POST_RELOAD).sendToTarget();
    }

    public void postPrepare() {
        mHandlerThread.mHandler.obtainMessage(POST_PREPARE).sendToTarget();
    }

    /**
     * Reads meta.txt from the item's zip file when both exist; asset paths do not exist as plain
     * files, so only local items get meta data.
     */
    private void readMeta(Item item) {
        try {
            File path = new File(item.getFullPath());
            if (!path.exists() || !ZipUtils.hasFile(path.getAbsolutePath(), "meta.txt")) {
                return;
            }

            String metaText = ZipUtils.fromZip(path, "meta.txt", zipStream -> {
                String metaText1;
                try {
                    metaText1 = IOUtils.toString(zipStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    metaText1 = "";
                } finally {
                    IOUtils.closeQuietly(zipStream);
                }

                return metaText1;
            });

            if (!TextUtils.isEmpty(metaText)) {
                UnitMeta meta = UnitMeta.fromJson(metaText);
                // Scale is taken only above 0.01 and face length only when positive, so missing
                // values keep the current ones; multiframed can only be switched on here.
                if (meta.scale > 0.01f) {
                    item.mScale = meta.scale;
                }
                if (meta.face_len > 0) {
                    item.mFaceLength = meta.face_len;
                }
                item.mAuthor = meta.author;
                item.mMultiframed |= meta.multiframed;
                // Only custom items take their display name from the meta data.
                if (!TextUtils.isEmpty(meta.name) && item.mType == TYPE.CUSTOM) {
                    item.mHumanName = meta.name;
                }
                // Any error while reading or parsing the meta data is logged and leaves the item
                // as it was.
                item.mDefaultKinematics = meta.kinematicDefault;
            }
        } catch (Exception e) {
            // continue in case there are neither meta nor folder items
            e.printStackTrace();
        }
    }

    /**
     * Owns the handler that runs posted requests on this thread.
     */
    private class LoadingHandlerThread extends HandlerThread {

        private Handler mHandler;

        LoadingHandlerThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            // Created here, on the looper's own thread, so mHandler is null until this has run.
            mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case POST_RELOAD:
                            doReload();
                            break;
                        case POST_CLEAR:
                            // Resets the selection to the two default packs.
                            mCurrentConfig.clear(true);
                            break;
                        case POST_PREPARE:
                            prepareAll();
                            break;
                    }
                }
            };
        }
    }

}

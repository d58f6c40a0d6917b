/*
 * Builds packs and items from manifest XML and per-unit archives. obtainNativePack reads a
 * manifest from app assets and obtainExternalPack reads one from an external pack location. Both
 * feed parse, which turns each item tag into an Item and collects directory names, before
 * Pack.fold groups them. readMeta then completes custom and external items from the meta.txt entry
 * of the archive that the items repository finds for their type. createCustomItem builds one
 * custom item from a file name.
 */
package ru.prinoto.stickman.units.manifest;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;
import ru.prinoto.stickman.units.manifest.pack.Pack;

public class ManifestHelper {

    private static final String TAG = "ManifestHelper";

    /**
     *
     * @return a new custom item instance
     */
    public static Item createCustomItem(@Nonnull final String name) {
        final Item result = new Item();
        // Order matters here. Type and system name must be set before setFullName and
        // updateReadOnlyStatus, which both switch on the type. readMeta throws unless the type is
        // CUSTOM and the archive exists. For name "cat" the full name becomes "@:cat".
        result.mType = Item.TYPE.CUSTOM;
        result.mPackName = Manifest.PACK_CUSTOM_ITEMS;
        result.mDir = Manifest.CUSTOM_DIR_NAME;
        result.mSystemName = name;
        result.mHumanName = result.mSystemName;
        result.setFullName();
        result.updateReadOnlyStatus();
        readMeta(result);

        return result;
    }

    /**
     * Loads an own pack from sdcard. In case of errors, throws exception with error message.
     * @throws PackException
     */
    static Pack obtainExternalPack(@Nonnull final String packName) throws PackException {
        // Any failure, including a missing manifest or a missing item file, becomes a
        // PackException that carries the caught exception as its cause.
        try {
            final Pack pack = new Pack(packName, true);
            final File manifestFile = new File(ExternalPack.getPath(packName, ExternalPack.ASSET.MANIFEST));
            try (var inputStream = new FileInputStream(manifestFile)) {
                List<Item> items = new LinkedList<>();
                Map<String, Dir> dirs = new HashMap<>();
                parse(inputStream, items, dirs, pack);
                for (final Item item : items) {
                    // parse leaves items as OWN, so the type is changed before readMeta, which
                    // chooses the file by type and throws for OWN. A missing item archive
                    // therefore fails the whole pack.
                    item.mType = Item.TYPE.EXTERNAL;
                    ManifestHelper.readMeta(item);
                }
                pack.fold(items, dirs);

                return pack;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackException(packName, e);
        }
    }

    /**
     * Стандартные паки, лежат в ассетах
     */
    static Pack obtainNativePack(final String packName) throws Exception {
        final Pack pack = new Pack(packName, false);
        // For the pack "common" this is "scenes/common/manifest.xml" inside the assets.
        final String manPath = "scenes/" + pack.mName + "/manifest.xml";

        List<Item> content = new LinkedList<>();
        Map<String, Dir> dirs = new HashMap<>();
        try (var inputStream = StickmanApp.sInstance.getAssets().open(manPath)) {
            // Native items stay OWN and skip readMeta; an open or parse error propagates to the
            // caller unchanged.
            parse(inputStream, content, dirs, pack);
            pack.fold(content, dirs);
        }

        return pack;
    }

    private static void parse(final InputStream inputStream,
            final List<Item> outContent, final Map<String, Dir> dirs, final Pack pack)
                    throws Exception {

        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);

        // Used for items with no scale attribute. It changes when the manifest tag is met, so it
        // affects only items that come after that tag in the document.
        float defaultScale = 1.0f;

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                .next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // Tag names are compared case-insensitively. Other tags are ignored, but the
                    // loop still visits their children.
                    if ("item".equalsIgnoreCase(tag)) {
                        final Item item = new Item();
                        item.mSystemName = parser.getAttributeValue("", "sname");
                        item.mHumanName = pack.translate(item.mSystemName);
                        item.mPackName = pack.mName;
                        // The human name is the pack's translation of the system name, or the
                        // system name itself when the translation is empty.
                        if (TextUtils.isEmpty(item.mHumanName)) {
                            item.mHumanName = item.mSystemName;
                        }
                        String dir = parser.getAttributeValue("", "set");
                        if (!TextUtils.isEmpty(dir)) {
                            item.mDir = pack.translate(dir);
                        }
                        // This attribute may be absent, which leaves mFullName null and the item
                        // unavailable until Manifest unlocks the pack.
                        item.mFullName = parser.getAttributeValue("", "fullname");
                        // A missing attribute yields null, which Boolean.parseBoolean reads as
                        // false.
                        item.mIsFaceable = Boolean.parseBoolean(parser
                                .getAttributeValue("", "faceable"));
                        item.mMultiframed = Boolean.parseBoolean(parser
                                .getAttributeValue("", "multiframed"));
                        item.mHidden = Boolean.parseBoolean(parser
                                .getAttributeValue("", "hidden"));
                        String age = parser.getAttributeValue("", "age");
                        if (!TextUtils.isEmpty(age)) {
                            // A non-numeric age throws NumberFormatException and aborts the whole
                            // parse. In kids mode any age of 1 or more hides the item: "1" hides
                            // it, "0" does not.
                            int a = Integer.parseInt(age);
                            if (a >= 1 && StickmanApp.getSettings().mKidsMode) {
                                item.mHidden = true;
                            }
                        }
                        dir = parser.getAttributeValue("", "scale");
                        // The dir variable now holds the scale text. With def_scale "0.8", an item
                        // without scale gets 0.8, while scale "1.5" gives 1.5.
                        item.mScale = TextUtils.isEmpty(dir) ? defaultScale : Float.parseFloat(dir);

                        // dirs
                        if (null != dirs) {
                            dir = pack.translate(parser.getAttributeValue("", "set"));
                            if (!TextUtils.isEmpty(dir)) {
                                // Keyed by the translated set name, so items that share a set add
                                // a single Dir.
                                dirs.put(dir, new Dir(dir));
                            }
                        }

                        outContent.add(item);
                    } else if ("manifest".equalsIgnoreCase(tag)) {
                        String scale = parser.getAttributeValue("", "def_scale");
                        defaultScale = TextUtils.isEmpty(scale) ? 1.0f : Float.parseFloat(scale);
                        pack.mDefScale = defaultScale;
                        String b = parser.getAttributeValue("", "use_common_bg");
                        // Only the exact string "false" turns common backgrounds off; any other
                        // value leaves the pack's setting unchanged.
                        if ("false".equals(b))
                            pack.mUseCommonBg = false;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
        }
    }

    /**
     * Fills the item fields from the unit meta if available.
     * @param item A custom or external pack item
     */
    static void readMeta(@Nonnull final Item item) {

        final var api = Manifest.getInstance().itemsRepository();
        File src;

        if (item.mType == Item.TYPE.CUSTOM) {
            src = api.getCustomItemFile(item);
        } else if (item.mType == Item.TYPE.EXTERNAL) {
            src = api.getExternalPackItemFile(item);
        } else {
            // Own and common items have no archive to read.
            throw new IllegalArgumentException("item is internal");
        }

        if (!src.exists()) {
            // This exception and the one above are thrown outside the try block, so they reach the
            // caller instead of being printed.
            throw new IllegalStateException("no src file");
        }

        try {
            // An archive without meta.txt leaves the item as parsed.
            if (!ZipUtils.hasFile(src.getAbsolutePath(), "meta.txt")) {
                Log.w(TAG, "No meta file");
                return;
            }

            final String metaJson = ZipUtils.entryAsString(src.getAbsolutePath(),
                    "meta.txt");

            if (!TextUtils.isEmpty(metaJson)) {

                final UnitMeta meta = UnitMeta.fromJson(metaJson);

                // The threshold keeps the manifest scale when meta gives about zero: 0.005 is
                // ignored, 0.5 replaces it. The face length check works the same way.
                if (meta.scale > 0.01f) {
                    item.mScale = meta.scale;
                }

                if (meta.face_len > 0) {
                    item.mFaceLength = meta.face_len;
                }

                item.mAuthor = meta.author;
                // OR-ing means meta can switch multiframe on but never off.
                item.mMultiframed |= meta.multiframed;

                // Only custom items take the meta name; external items keep their translated name.
                if (!TextUtils.isEmpty(meta.name) && item.mType == Item.TYPE.CUSTOM) {
                    item.mHumanName = meta.name;
                }

                item.mDefaultKinematics = meta.kinematicDefault;
            }
        } catch (Exception e) {
            // Any read or JSON failure is printed, and the item keeps whatever fields were already
            // set.
            e.printStackTrace();
        }
    }
}

/*
 * Reads and writes item archives: zip files holding model.xml, an optional meta.txt in JSON and
 * embedded clips under simpleclip/. loadItemFromPath fills an empty scene by parsing model.xml
 * into its unit, loading assets through the repository, attaching the meta and recording the
 * embedded clip names. The query helpers re-parse a model from either the app assets or an archive
 * into a throwaway unit and fall back to fixed values on any failure. loadModel walks the XML with
 * a pull parser, turning the unit's "pack:name" into pack and own name and each point element into
 * an EditPoint, then updates the unit's internal state. save packs its arguments into a
 * SaveItemConfig and hands the scene singleton to ItemRepositoryImpl.write.
 */
package ru.prinoto.stickman.editor2.skeleton.data;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.editor2.data.SaveItemConfig;
import ru.prinoto.stickman.editor2.data.item.ItemRepositoryImpl;
import ru.prinoto.stickman.editor2.skeleton.IAssetsRepository;
import ru.prinoto.stickman.editor2.skeleton.clips.EmbedClipsFragment;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;

public class CustomUnitIO {

    /**
     * Pack given to units whose name has no colon.
     */
    public static final String PACK_CUSTOM_ITEMS = "@";

    private static final String TAG = "CustomUnitIO";

    /**
     * Side in pixels of the blank thumbnail that save makes when it gets none.
     */
    public static final int THUMB_SIZE = 90;

    public static final String NAME_PREVIEW = "~preview";

    public static Optional<File> getFileOfClip(final String clipName) {
        File file = new File(EmbedClipsFragment.mInitDir, clipName + ".clip");
        // Absent when no "<clipName>.clip" exists in the clips directory.
        return file.exists()? Optional.of(file) : Optional.<File>absent();
    }


    public static List<String> embeddedClipsNames(String zipFile) throws IOException {
        List<String> clips = new LinkedList<>();
        // Matches whole entry names; group 1 drops the folder and extension, e.g.
        // "simpleclip/run.clip" gives "run". Because ".+" also matches slashes,
        // "simpleclip/a/b.clip" gives "a/b".
        Pattern p = Pattern.compile("simpleclip/(.+)\\.clip");
        // try-with-resources closes the zip even when reading an entry throws.
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Matcher matcher = p.matcher(entry.getName());
                if (matcher.matches()) {
                    clips.add(matcher.group(1));
                }
            }
        }

        return clips;
    }

    private static String extractOwnName(@Nonnull String name) {
        // "pack:name" gives "name"; the split is on every colon, so "a:b:c" gives "b". A name
        // without a colon is returned whole.
        return (name.contains(":")) ? name.split(":")[1] : name;
    }

    private static String extractPackName(@Nonnull String name) {
        // "pack:name" gives "pack"; without a colon the unit falls into PACK_CUSTOM_ITEMS.
        return (name.contains(":")) ? name.split(":")[0] : PACK_CUSTOM_ITEMS;
    }

    /**
     * Loads an item from the archive at <code>path</code> into <code>scene</code>
     *
     * @return the unit of <code>scene</code>
     */
    public static EditUnit loadItemFromPath(@Nonnull String path,
                                            @Nonnull UnitDrawingScene scene,
                                            boolean highRes,
                                            @Nonnull IAssetsRepository assetsRepository) throws Exception {
        // The scene must be empty, otherwise an IllegalStateException is thrown before anything is
        // read.
        Preconditions.checkState(scene.isEmpty());
        File modelFile =  new File(path);
        // Rejects both a missing path and a directory.
        if (!FileUtils.exists(path) || !modelFile.isFile()) {
            throw new FileNotFoundException("There is no " + path);
        }

        ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(path, "model.xml");

        // The model is parsed before the assets load, so the unit's points exist when the
        // repository fills the scene.
        loadModel(new ByteArrayInputStream(baos.toByteArray()), scene.unit());

        assetsRepository.loadAssets(new File(path), scene, highRes);
        // A missing or unreadable meta.txt leaves a default UnitMeta.
        scene.unit().mMeta = loadMetaFromArchive(path).or(new UnitMeta());

        // Replaces the scene's clip list; EmbedClipsFragment seeds its selection from this field.
        scene.mClipsToInclude = embeddedClipsNames(path);

        return scene.unit();
    }

    public static Optional<UnitMeta> loadMetaFromArchive(String path) {
        File f = new File(path);

        try {
            if (!f.exists() || !ZipUtils.hasFile(f.getAbsolutePath(), "meta.txt")) {
                return Optional.absent();
            }
            // A read failure inside the lambda yields "", which the check below turns into absent.
            String meta = ZipUtils.fromZip(f, "meta.txt", stream -> {
                try {
                    return IOUtils.toString(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            });

            // Empty text gives absent; an exception from fromJson is caught below and also gives
            // absent.
            return TextUtils.isEmpty(meta) ? Optional.absent() : Optional.of(UnitMeta.fromJson(meta));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Optional.absent();
    }

    /**
     * The meta of the item archive at the path; a default one when it has none.
     */
    public static UnitMeta loadMeta(String path) {
        return loadMetaFromArchive(path).or(new UnitMeta());
    }

    /**
     * Reads the model of an item: model.xml inside the item folder of the app assets when
     * <code>fromAssets</code>, else inside the item archive at <code>path</code>.
     */
    private static EditUnit loadModelOf(@Nonnull String path, boolean fromAssets) throws Exception {
        EditUnit unit = EditUnit.makeEmpty();
        if (fromAssets) {
            // Here path names a folder inside the app assets, not a file.
            try (InputStream is = StaticContextHolder.mCtx.getAssets().open(path + "/model.xml")) {
                loadModel(is, unit);
            }
        } else {
            ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(path, "model.xml");
            loadModel(new ByteArrayInputStream(baos.toByteArray()), unit);
        }
        return unit;
    }

    /**
     * @return id of the point named "head", the end of the edge a face is drawn on; -1 if the item
     * has none or its model can't be read
     */
    public static int isFaceable(String path, boolean fromAssets) {
        try {
            for (EditPoint point : loadModelOf(path, fromAssets).mPoints) {
                // The first point in model order with that name wins.
                if ("head".equals(point.mSemanticName)) {
                    return point.getId();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read model of " + path, e);
        }
        return -1;
    }

    /**
     * Length of the edge between two points in the item's model; 100 if there is no such edge.
     */
    public static float originalLength(String path, int startPointId, int endPointId, boolean fromAssets) {
        try {
            EditUnit unit = loadModelOf(path, fromAssets);
            EditPoint start = unit.findPointById(startPointId);
            EditPoint end = unit.findPointById(endPointId);
            // Falls back to 100 when either point id is not found or the model can't be read.
            if (start != null && end != null) {
                return start.distance(end);
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read model of " + path, e);
        }
        return 100;
    }

    /**
     * Whether the point is marked fixed in the item's model.
     */
    public static boolean originalPointFixedState(String path, int pointId, boolean fromAssets) {
        try {
            EditPoint point = loadModelOf(path, fromAssets).findPointById(pointId);
            // False for an unknown point id or an unreadable model.
            return point != null && point.mFixed;
        } catch (Exception e) {
            Log.e(TAG, "Can't read model of " + path, e);
        }
        return false;
    }

    public static void loadModel(InputStream is, EditUnit unit) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, null);

        // The unit is reset and cleared first so it ends up holding only the points parsed here.
        unit.reset();

        unit.clear();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;
            switch (eventType) {

                // Only start tags are handled; every other event and every tag other than unit and
                // point is skipped.
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("unit")) {
                        String unitName = parser.getAttributeValue("", "name");
                        unit.mPack = extractPackName(unitName);
                        unit.mName = extractOwnName(unitName);

                        Log.d(TAG, unit.mPack + ":" + unit.mName);
                    } else if (name.equalsIgnoreCase("point")) {
                        EditPoint point = parsePointData(parser, unit);
                        unit.mPoints.add(point);
                    }

                    break;
            }

            // Advances to the next event; the loop stops at END_DOCUMENT.
            eventType = parser.next();

        }

        // Called once, after every point has been added.
        unit.updateInternalState();
    }

    private static EditPoint parsePointData(XmlPullParser parser, EditUnit unit) {
        // x, y and id are required: a missing or malformed value throws out of loadModel.
        float x = Float.parseFloat(parser.getAttributeValue("", "x"));
        float y = Float.parseFloat(parser.getAttributeValue("", "y"));
        int id = Integer.parseInt(parser.getAttributeValue("", "id"));

        EditPoint ret = new EditPoint(x, y);
        ret.setId(id);
        ret.setOwnUnit(unit);
        // parseBoolean is true only for "true" in any case, so an absent attribute gives false.
        ret.mFixed = Boolean.parseBoolean(parser.getAttributeValue("", "fixed"));
        ret.mSemanticName = parser.getAttributeValue("", "name");
        ret.mKinematicStop = Boolean.parseBoolean(parser.getAttributeValue("", "kinstop"));

        final String attachableVal = parser.getAttributeValue("", "attachable");
        // "master" gives 1 and any other non-empty value gives 2; an absent or empty attribute
        // leaves the default.
        if (!TextUtils.isEmpty(attachableVal)) {
            if ("master".equals(attachableVal)) {
                ret.mAttachable = 1;
            } else {
                ret.mAttachable = 2;
            }
        }

        // Base points have no parent; every other point must carry a numeric "par" attribute.
        if (Boolean.parseBoolean(parser.getAttributeValue("", "base"))) {
            ret.setBase(true);
        } else {
            ret.mParentId = Integer.parseInt(parser.getAttributeValue("", "par"));
        }

        return ret;
    }


    public static File save(String dstPath, @Nonnull String ownName, @Nonnull String packName,
                            @Nullable Bitmap thumb, boolean withSVG,
                            boolean oldSVGFormat,
                            @Nonnull IAssetsRepository assetsRepository) throws Exception {
        SaveItemConfig config = new SaveItemConfig();
        config.dstPath = dstPath;
        config.ownName = ownName;
        config.packName = packName;
        config.withSVG = withSVG;
        config.oldSVGFormat = oldSVGFormat;
        // Without a thumb, a blank 90 by 90 RGB_565 bitmap is saved instead.
        config.thumb = thumb == null ? Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565) : thumb;

        // Writes the scene singleton, not a scene passed in by the caller.
        return ItemRepositoryImpl.write(UnitDrawingScene.getInstance(), config, assetsRepository);
    }

}

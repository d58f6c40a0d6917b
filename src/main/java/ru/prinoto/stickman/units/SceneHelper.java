/*
 * Turns a Scene into a zip archive and back. performSave picks the frame range, refreshes the
 * metadata, writes the entries to a temporary file and then swaps it in, with serializeScene,
 * serializeFrame, serializeState and serializePoint producing model.xml. performLoadingFromPath
 * reads model.xml through parseScene, whose pull parser fills frames and units as it walks the
 * tags; it then registers faces, loads item assets and, unless appending, restores chunks,
 * metadata and the voice buffer. The parse helpers fall back to a default when an attribute is
 * missing or empty, and the name helpers split an item name from its "#" instance number.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.audio.AudioData;
import ru.prinoto.stickman.units.chunks.Chunk;
import ru.prinoto.stickman.units.chunks.ChunkStructureFabric;
import ru.prinoto.stickman.units.chunks.ChunksStructure;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.data.IItemsRepository;
import ru.prinoto.stickman.units.scene.SceneConfig;
import ru.prinoto.stickman.units.speed.SpeedPoint;

/**
 * Saves a scene into its .ats archive and loads it back. The archive is a zip:
 * <pre>
 *   model.xml        the scene: frames, units, states, points and scene properties
 *   metadata.txt     SceneMetadata as JSON
 *   thumb.png        small thumbnail (SaveConfig.thumb), if given
 *   thumb_big.png    big preview (SaveConfig.preview), if given
 *   audio.wav        recorded voice, unless audio is skipped
 *   faces.json       registered faces, with their bitmaps in faces/&lt;id&gt;.png
 * </pre>
 * Units and their states use the same XML dialect as item models (model.xml of .ati) and clips:
 * a state element carries the state attributes and holds point elements.
 */
public class SceneHelper {

    private static final String TAG = "SceneHelper";

    /**
     * Loading looks entries up by these exact names, so renaming one makes archives written with
     * the old name lose that entry on load.
     */
    public static final String ENTRY_MODEL = "model.xml";
    public static final String ENTRY_METADATA = "metadata.txt";
    public static final String ENTRY_THUMB = "thumb.png";
    public static final String ENTRY_PREVIEW = "thumb_big.png";
    public static final String ENTRY_VOICE = "audio.wav";
    public static final String ENTRY_FACES = "faces.json";
    /**
     * Formatted with Locale.ENGLISH so the id digits stay ASCII whatever the device locale is, and
     * save and load build the same name.
     */
    private static final String FACE_BITMAP_PATTERN = "faces/%d.png";

    /**
     * Parsing compares element names ignoring case, while saving writes them exactly as given
     * here.
     */
    private static final String TAG_SCENE = "scene";
    private static final String TAG_FRAME = "frame";
    private static final String TAG_UNIT = "unit";
    private static final String TAG_STATE = "state";
    private static final String TAG_POINT = "point";
    private static final String TAG_AUDIO = "audio";
    private static final String TAG_ANIMATION = "fbf";
    private static final String TAG_MASKS = "masks";
    private static final String TAG_SPEED = "speed_points";
    private static final String TAG_CHUNKS = "chunks";

    /**
     * What and which part of a scene performSave writes. By default the whole scene with audio and
     * chunks, and no thumbnails.
     */
    public static class SaveConfig {
        /**
         * thumb and preview are written as PNG entries only when they are set.
         */
        public Bitmap thumb;
        public Bitmap preview;
        public boolean skipAudio = false;
        public boolean skipChunks = false;
        /**
         * A startIndex below 0 counts as 0; performSave clamps both ends against the scene.
         */
        public int startIndex = 0;
        /**
         * Inclusive. A negative value means the last frame.
         */
        public int endIndex = -1;
    }

    /**
     * "arm#3" gives "arm". Names without a numeric "#" suffix are returned as they are.
     */
    public static String removeNumber(String name) {
        if (name == null) {
            return null;
        }
        // lastIndexOf finds the last '#', so for "a#b#2" only "#2" is removed and "a#b" is
        // returned.
        int i = name.lastIndexOf('#');
        // A '#' followed by nothing or by non-digits, as in "arm#" or "arm#x", leaves the name
        // unchanged.
        return (i >= 0 && isNumber(name.substring(i + 1))) ? name.substring(0, i) : name;
    }

    /**
     * "arm#3" gives 3; a name without a numeric "#" suffix gives 0.
     */
    public static int getNumber(String name) {
        if (name == null) {
            return 0;
        }
        int i = name.lastIndexOf('#');
        // For "arm#3" i is 3 and the suffix "3" parses to 3; "arm#0" is stripped by removeNumber
        // and yet gives 0 here, the same as a name with no suffix.
        return (i >= 0 && isNumber(name.substring(i + 1))) ? Integer.parseInt(name.substring(i + 1)) : 0;
    }

    private static boolean isNumber(String s) {
        // An empty suffix is not a number, and the nine-digit cap keeps getNumber's
        // Integer.parseInt within int range, since 999999999 fits in an int.
        if (s.isEmpty() || s.length() > 9) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Items of external packs that are used on any frame of the scene and known to the manifest.
     */
    public static Collection<Item> getUsedExternalItems(@Nonnull Scene scene) {
        // Items that several units or frames share appear once, as Item judges equality, and stay
        // in the order they are first met.
        Set<Item> items = new LinkedHashSet<>();
        for (Frame f : scene.getFrames()) {
            for (Unit u : f.getUnits()) {
                // The instance number is stripped before the lookup, so every copy of an item maps
                // to the same full name.
                String name = removeNumber(u.getName());
                if (name == null || !Scene.isItemFromExternalPack(name)) {
                    continue;
                }
                // Names the manifest does not know are skipped, so the result can hold fewer items
                // than the external names in use.
                Item item = Manifest.getInstance().findItemByFullName(name);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Loads the assets of the named items (full names without numbers) into the unit assets.
     */
    public static void loadResources(@Nonnull Set<String> itemNames, @Nonnull UnitAssets assets,
                                     boolean clear) throws Exception {
        UnitAssets.loadAssets(assets, itemNames, clear);
    }

    /**
     * Brings the scene metadata up to date with the running app. The creation time is kept if the
     * scene already has one, and the name falls back to the last saved name.
     */
    public static void updateMeta(@Nonnull Scene scene) {
        // The creation time is read before update runs and put back afterwards; zero means the
        // scene had none, and then the updated value stays.
        long createdAt = scene.mMetadata.mCreatedAt;
        scene.mMetadata.update(scene);
        if (createdAt != 0) {
            scene.mMetadata.mCreatedAt = createdAt;
        }
        if (TextUtils.isEmpty(scene.mMetadata.mName)) {
            scene.mMetadata.mName = scene.mLastSavedName;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Saving
    // ------------------------------------------------------------------------------------------

    /**
     * Saves into the saved scenes directory as name.ats
     *
     * @return absolute path of the archive
     */
    public static String performSave(@Nonnull Scene scene, @Nonnull String name,
                                     @Nonnull SaveConfig config) throws Exception {
        // The target path comes from StickmanApp.getSaveArchiveName; the File overload does all
        // the work.
        return performSave(scene, config, new File(StickmanApp.getSaveArchiveName(name)));
    }

    /**
     * Writes the archive to a temporary file next to the target and then replaces the target, so
     * a failed save leaves an older archive intact.
     *
     * @return absolute path of the archive
     */
    public static String performSave(@Nonnull Scene scene, @Nonnull SaveConfig config,
                                     @Nonnull File file) throws Exception {
        // A scene without frames fails here with IllegalStateException, before anything is
        // written.
        Preconditions.checkState(scene.getFramesNumber() > 0, "no frames");
        // getAbsoluteFile gives even a bare relative name a parent directory, which the temporary
        // file is created in.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            // The mkdirs result is not checked; if the directory cannot be made, opening the
            // temporary file throws and the exception reaches the caller.
            dir.mkdirs();
        }

        // Worked range: with 10 frames (last index 9), startIndex -3 and endIndex 20 give 0..9,
        // which counts as the whole scene; endIndex -1 also gives 9.
        int start = Math.max(0, config.startIndex);
        int end = config.endIndex < 0 ? scene.lastIndex() : Math.min(config.endIndex, scene.lastIndex());
        // A start past the end, such as startIndex 12 on 10 frames (start 12, end 9), fails here
        // with IllegalArgumentException.
        Preconditions.checkArgument(start <= end, "bad range " + start + ".." + end);
        // subList is a view backed by the scene's frame list, so frames must not be added or
        // removed while the save runs.
        List<Frame> frames = scene.getFrames().subList(start, end + 1);
        // whole decides whether speed points are written; serializeScene explains why.
        boolean whole = start == 0 && end == scene.lastIndex();

        // Metadata is refreshed before anything is written, so metadata.txt describes this save.
        updateMeta(scene);

        // The temporary file sits in the same directory as the target under the target's name plus
        // ".tmp", so the rename below stays within one directory.
        File tmp = new File(dir, file.getName() + ".tmp");
        // try-with-resources closes the zip, which finishes the archive, before the file is
        // renamed below; entries go in the order the class comment lists them.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
            putEntry(zip, ENTRY_MODEL, serializeScene(scene, frames, config, whole)
                    .getBytes(StandardCharsets.UTF_8));

            putEntry(zip, ENTRY_METADATA, scene.mMetadata.toString().getBytes(StandardCharsets.UTF_8));

            if (config.thumb != null) {
                putBitmap(zip, ENTRY_THUMB, config.thumb);
            }
            if (config.preview != null) {
                putBitmap(zip, ENTRY_PREVIEW, config.preview);
            }

            AudioData audio = scene.mAudioData;
            if (!config.skipAudio && audio != null && audio.isVoice() && audio.mRecBuf != null) {
                // duplicate shares the bytes but has its own position and limit, and clear sets
                // them to 0 and capacity, so the whole buffer is copied without moving the
                // recording's own position.
                ByteBuffer buf = audio.mRecBuf.duplicate();
                buf.clear();
                byte[] wav = new byte[buf.remaining()];
                buf.get(wav);
                putEntry(zip, ENTRY_VOICE, wav);
            }

            // faces.json and the face bitmaps are written only when the scene has faces; a face
            // without a bitmap is listed in the JSON but gets no PNG.
            Set<Face> faces = scene.faces().mSet;
            if (!faces.isEmpty()) {
                putEntry(zip, ENTRY_FACES, scene.faces().makeJsonDescription().getBytes(StandardCharsets.UTF_8));
                for (Face f : faces) {
                    if (f.mBitmap != null) {
                        putBitmap(zip, String.format(java.util.Locale.ENGLISH, FACE_BITMAP_PATTERN, f.mId), f.mBitmap);
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the partial temporary file is removed and the exception is rethrown,
            // so the target path keeps its earlier archive.
            tmp.delete();
            throw e;
        }

        // The old archive is deleted first because File.renameTo can fail onto an existing file on
        // some platforms.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot replace " + file.getAbsolutePath());
        }
        // renameTo reports failure only by returning false, so that is turned into an IOException
        // here.
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file.getAbsolutePath());
        }
        Log.d(TAG, "saved " + frames.size() + " frames to " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * Each entry is closed before the next one is opened, as ZipOutputStream requires.
     */
    private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void putBitmap(ZipOutputStream zip, String name, Bitmap bitmap) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // PNG is lossless, so the quality of 100 has no effect; compress writes straight into the
        // open entry.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip);
        zip.closeEntry();
    }

    /**
     * Builds model.xml as a string in this order: scene attributes, the frames in range, then
     * animations, masks, speed points, chunks and audio.
     */
    private static String serializeScene(Scene scene, List<Frame> frames, SaveConfig config,
                                         boolean whole) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xml.setOutput(writer);
        // The true marks the document as standalone in the XML declaration.
        xml.startDocument("UTF-8", true);

        xml.startTag("", TAG_SCENE);
        xml.attribute("", "version_code", "" + EnvUtils.getVersionCode());
        // Size id, w and h are written together; on load the stored w and h replace the values of
        // the size found by id.
        if (scene.mSize != null) {
            xml.attribute("", "size", "" + scene.mSize.id);
            xml.attribute("", "w", "" + scene.mSize.w);
            xml.attribute("", "h", "" + scene.mSize.h);
        }
        xml.attribute("", "speed", scene.mConfig.mSpeed.name());
        // Both the speed name and its interframes number are written; loading prefers the name and
        // uses the number only when the name matches no speed.
        xml.attribute("", "interframes", "" + scene.mConfig.mSpeed.mInterframesNumber);
        if (scene.mNoInterpolation) {
            xml.attribute("", "no_interpolation", "true");
        }
        // current is an index within the saved range, not within the scene. When the current frame
        // lies outside the range, indexOf gives -1 and, as with 0, no attribute is written, so
        // loading starts at the first frame.
        int current = frames.indexOf(scene.currentFrame());
        if (current > 0) {
            xml.attribute("", "current", "" + current);
        }

        for (Frame frame : frames) {
            serializeFrame(xml, frame);
        }

        // Ids of the saved frames, for testing whether an animation's bounds are among them.
        Set<Integer> savedIds = new HashSet<>();
        for (Frame f : frames) {
            savedIds.add(f.getId());
        }

        // Animations without a frame range are always saved; ranged ones only when both their
        // start and end frames are in the saved range.
        for (FBFAnimation a : scene.mUnitAnimations.values()) {
            // an animation bound to frames that are not saved would point nowhere
            if (a.hasNoRange() || (savedIds.contains(a.startId()) && savedIds.contains(a.endId()))) {
                xml.startTag("", TAG_ANIMATION);
                xml.text(a.toString());
                xml.endTag("", TAG_ANIMATION);
            }
        }

        // Masks are saved whatever the frame range is.
        if (!scene.mMasks.empty()) {
            xml.startTag("", TAG_MASKS);
            xml.text(scene.mMasks.toJson());
            xml.endTag("", TAG_MASKS);
        }

        // speed points are indexed by frame position, so they only fit the whole scene
        if (whole && !scene.mSpeedModifier.isEmpty()) {
            xml.startTag("", TAG_SPEED);
            xml.text(StickmanApp.sGson.toJson(scene.mSpeedModifier.mPoints));
            xml.endTag("", TAG_SPEED);
        }

        // Chunks are saved for a partial range too; on load, any chunk whose frames are missing
        // makes readChunks drop the whole structure.
        if (!config.skipChunks && scene.mChunks != null && scene.mChunks.size() > 0) {
            xml.startTag("", TAG_CHUNKS);
            xml.text(scene.mChunks.serialize());
            xml.endTag("", TAG_CHUNKS);
        }

        AudioData audio = scene.mAudioData;
        // The audio element holds only mode, rate and music path; voice bytes go to audio.wav in
        // performSave, under the same skipAudio switch.
        if (!config.skipAudio && audio != null && !audio.isEmpty()) {
            xml.startTag("", TAG_AUDIO);
            xml.attribute("", "mode", audio.mMode.name());
            xml.attribute("", "rate", "" + audio.mRate);
            if (audio.isMusic() && audio.mMusicPath != null) {
                xml.attribute("", "music", audio.mMusicPath);
            }
            xml.endTag("", TAG_AUDIO);
        }

        xml.endTag("", TAG_SCENE);
        xml.endDocument();
        return writer.toString();
    }

    private static void serializeFrame(XmlSerializer xml, Frame frame) throws IOException {
        xml.startTag("", TAG_FRAME);
        xml.attribute("", "id", "" + frame.getId());
        xml.attribute("", "bg", frame.getBg());
        // Zero moves are left out; on load a missing move attribute leaves the frame's move as the
        // Frame was built with it.
        if (!frame.mBgMove.isZero()) {
            xml.attribute("", "bg_move", frame.mBgMove.serialize());
        }
        if (!frame.mCameraMove.isZero()) {
            xml.attribute("", "camera_move", frame.mCameraMove.serialize());
        }

        for (Unit unit : frame.getUnits()) {
            // handlers are editor tools, not content
            if (unit.getType() == UnitsFactory.TYPE.HANDLER) {
                // Handler units are left out of the saved frame entirely.
                continue;
            }
            xml.startTag("", TAG_UNIT);
            // On load, type picks SpeechBubble or a plain Unit, and a unit whose name is empty is
            // dropped.
            xml.attribute("", "name", unit.getName());
            xml.attribute("", "type", unit.getType().name());
            if (unit.mUseKinematics) {
                xml.attribute("", "kinematics", "true");
            }
            // The state element carries the state attributes and holds the points, as
            // serializeState expects of its caller.
            xml.startTag("", TAG_STATE);
            serializeState(xml, unit.mState);
            xml.endTag("", TAG_STATE);
            xml.endTag("", TAG_UNIT);
        }

        xml.endTag("", TAG_FRAME);
    }

    /**
     * Writes the state's attributes into the currently open tag, then one point element per point.
     * The caller opens and closes the enclosing tag.
     */
    public static void serializeState(@Nonnull XmlSerializer xml, @Nonnull UnitState state) throws IOException {
        // Floats are written in Float.toString form, which Float.parseFloat reads back to exactly
        // the same value.
        xml.attribute("", "scale", "" + state.mScale);
        xml.attribute("", "alpha", "" + state.mAlpha);
        xml.attribute("", "assets_state", "" + state.mAssetsState);
        if (state.mFlipped) {
            xml.attribute("", "flipped", "true");
        }
        // face and arrange are always written, even at their default values, unlike the flipped
        // flag.
        xml.attribute("", "face", "" + state.mFaceId);
        xml.attribute("", "arrange", "" + state.mArrange);
        if (state.mMeta != null) {
            // The meta goes through toString; the loader keeps this text and passes it to
            // Unit.setMetadata at the unit's end tag.
            xml.attribute("", "meta", state.mMeta.toString());
        }

        // Points are written in list order, and the loader adds them back in the same order.
        for (UPoint p : state.mPoints) {
            serializePoint(xml, p);
        }
    }

    /**
     * Same attributes as the points of an item's model.xml, plus the attachment and the rotation
     * limits.
     */
    private static void serializePoint(XmlSerializer xml, UPoint p) throws IOException {
        xml.startTag("", TAG_POINT);
        xml.attribute("", "id", "" + p.getId());
        xml.attribute("", "x", "" + p.x);
        xml.attribute("", "y", "" + p.y);
        // A base point gets base="true" and no par; every other point carries its parent id, which
        // parsePointData requires.
        if (p.isBase()) {
            xml.attribute("", "base", "true");
        } else {
            xml.attribute("", "par", "" + p.mParentId);
        }
        if (p.mFixed) {
            xml.attribute("", "fixed", "true");
        }
        if (p.mKinematicStop) {
            xml.attribute("", "kinstop", "true");
        }
        if (p.mSemanticName != null) {
            xml.attribute("", "name", p.mSemanticName);
        }
        if (p.mAttachable == SlavesRegistry.ATTACH.ATTACHABLE_MASTER) {
            xml.attribute("", "attachable", "master");
        } else if (p.mAttachable == SlavesRegistry.ATTACH.ATTACHABLE_SLAVE) {
            xml.attribute("", "attachable", "slave");
        }
        // The attachment is written only for an attached point; attached_to may still be absent,
        // and loading then reads the unit name as null.
        if (p.mAttachedId != UPoint.UNATTACHED_STATE) {
            xml.attribute("", "attached_id", "" + p.mAttachedId);
            if (p.mAttachedUnitName != null) {
                xml.attribute("", "attached_to", p.mAttachedUnitName);
            }
        }
        // Rotation limits are written only with the constrained flag, and loading reads them only
        // when that flag is set.
        if (p.isConstrained()) {
            xml.attribute("", "constrained", "true");
            xml.attribute("", "min_rot", "" + p.getMinRotation());
            xml.attribute("", "max_rot", "" + p.getMaxRotation());
        }
        xml.endTag("", TAG_POINT);
    }

    // ------------------------------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------------------------------

    /**
     * Reads the state attributes of the current tag. Missing attributes keep the state's values.
     * The meta attribute is left to the unit, which knows its meta type.
     */
    public static void parseUnitStateAttributes(@Nonnull XmlPullParser parser, @Nonnull UnitState state) {
        // Each attribute falls back to the value already in the state, so a state element without
        // alpha keeps whatever alpha the state had.
        state.mScale = parseFloat(parser, "scale", state.mScale);
        state.mAlpha = parseFloat(parser, "alpha", state.mAlpha);
        state.mAssetsState = parseInt(parser, "assets_state", state.mAssetsState);
        state.mFlipped = parseBoolean(parser, "flipped", state.mFlipped);
        state.mFaceId = parseInt(parser, "face", state.mFaceId);
        state.mArrange = parseInt(parser, "arrange", state.mArrange);
    }

    /**
     * Reads a point element, of a scene, a clip or an item's model.xml. x, y and id are required,
     * and so is par for non-base points.
     */
    public static UPoint parsePointData(@Nonnull XmlPullParser parser) {
        // A missing x, y or id makes the parse call throw, which fails the whole load.
        float x = Float.parseFloat(parser.getAttributeValue("", "x"));
        float y = Float.parseFloat(parser.getAttributeValue("", "y"));
        UPoint p = new UPoint(x, y);
        p.setId(Integer.parseInt(parser.getAttributeValue("", "id")));

        // A non-base point without a par attribute also throws at Integer.parseInt.
        if (parseBoolean(parser, "base", false)) {
            p.setBase(true);
        } else {
            p.mParentId = Integer.parseInt(parser.getAttributeValue("", "par"));
        }
        p.mFixed = parseBoolean(parser, "fixed", false);
        p.mKinematicStop = parseBoolean(parser, "kinstop", false);
        p.mSemanticName = parser.getAttributeValue("", "name");

        // Any other attachable value, or none, leaves the point's mAttachable as UPoint was built
        // with it.
        String attachable = parser.getAttributeValue("", "attachable");
        if ("master".equals(attachable)) {
            p.mAttachable = SlavesRegistry.ATTACH.ATTACHABLE_MASTER;
        } else if ("slave".equals(attachable)) {
            p.mAttachable = SlavesRegistry.ATTACH.ATTACHABLE_SLAVE;
        }
        // UNATTACHED_STATE is the default and the value serializePoint tests before writing
        // attached_id, so a point saved unattached loads unattached.
        p.mAttachedId = parseInt(parser, "attached_id", UPoint.UNATTACHED_STATE);
        p.mAttachedUnitName = parser.getAttributeValue("", "attached_to");

        if (parseBoolean(parser, "constrained", false)) {
            p.setConstrained(true);
            // A missing limit becomes 0.
            p.setMinRotation(parseFloat(parser, "min_rot", 0));
            p.setMaxRotation(parseFloat(parser, "max_rot", 0));
        }
        return p;
    }

    /**
     * Builds a unit from the item's model.xml, with points relative to its base point. The unit is
     * named by the item's full name. Without a frame (or its scene), edges are not built: the unit
     * is meant as a reference to copy onto frames.
     */
    public static Unit loadModelOnly(@Nonnull Item item, @Nullable Frame frame) throws Exception {
        byte[] model;
        IItemsRepository repo = Manifest.getInstance().itemsRepository();
        // Custom and external items are zip files on disk holding model.xml; every other item is
        // read from the app's assets under repo.getAssetsPath(item).
        if (item.mType == Item.TYPE.CUSTOM) {
            model = readEntry(repo.getCustomItemFile(item), ENTRY_MODEL);
        } else if (item.mType == Item.TYPE.EXTERNAL) {
            model = readEntry(repo.getExternalPackItemFile(item), ENTRY_MODEL);
        } else {
            // For asset items a missing model.xml makes AssetManager.open throw instead of leaving
            // model null.
            try (InputStream is = StickmanApp.sInstance.getAssets().open(repo.getAssetsPath(item) + "/" + ENTRY_MODEL)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(is, bos);
                model = bos.toByteArray();
            }
        }
        // readEntry gives null when the item's archive has no model.xml.
        if (model == null) {
            throw new FileNotFoundException("No model for " + item.makeFullName());
        }

        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the document itself.
        parser.setInput(new java.io.ByteArrayInputStream(model), null);

        Unit unit = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Only unit and point tags are read here, and state attributes in the model are
                // skipped. A second unit tag replaces the first, so the points after it go to the
                // new unit.
                if (TAG_UNIT.equalsIgnoreCase(tag)) {
                    unit = createUnit(parser.getAttributeValue("", "type"), frame);
                    // The model's own name attribute is not read; the unit always takes the item's
                    // full name.
                    unit.setName(item.makeFullName());
                    unit.mUseKinematics = item.mDefaultKinematics;
                } else if (TAG_POINT.equalsIgnoreCase(tag) && unit != null) {
                    // Points are added before any parent links exist; those are set after the
                    // loop.
                    unit.addPoint(parsePointData(parser));
                }
            }
            eventType = parser.next();
        }

        // A model with no unit tag fails here instead of returning null.
        if (unit == null) {
            throw new IllegalStateException("No unit in the model of " + item.makeFullName());
        }

        // With a frame in a scene the unit's updateInternalState runs; otherwise only each
        // non-base point's parent reference is set from its par id.
        if (frame != null && frame.getScene() != null) {
            unit.updateInternalState();
        } else {
            for (UPoint p : unit.getPoints()) {
                if (!p.isBase()) {
                    p.setParent(unit.findPointById(p.mParentId));
                }
            }
        }
        return unit;
    }

    /**
     * Type names match ignoring case: SPEECH_BUBBLE gives a SpeechBubble, and any other or missing
     * type gives a plain Unit.
     */
    private static Unit createUnit(@Nullable String type, Frame frame) {
        if (UnitsFactory.TYPE.SPEECH_BUBBLE.name().equalsIgnoreCase(type)) {
            return new SpeechBubble(frame);
        }
        return new Unit(frame);
    }

    /**
     * Loads the archive at path into the given (fresh) scene. With append the scene is only a
     * source of frames to be pasted elsewhere: audio, chunks, speed, masks and metadata are not
     * read.
     */
    public static Scene performLoadingFromPath(@Nonnull Scene scene, @Nonnull String path,
                                               boolean append) throws Exception {
        // A directory or a missing path fails with FileNotFoundException before the zip is opened.
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("There is no " + path);
        }

        // The zip stays open for all the entry reads and is closed before the saved name is worked
        // out.
        try (ZipFile zip = new ZipFile(file)) {
            byte[] model = readEntry(zip, ENTRY_MODEL);
            if (model == null) {
                throw new IOException("No " + ENTRY_MODEL + " in " + path);
            }

            Map<String, String> extras = new HashMap<>();
            // parseScene fills the frames and, unless appending, the scene settings; it returns
            // the saved current index and leaves the chunk text in extras.
            int current = parseScene(scene, model, extras, append);

            // faces before the assets, so face keys are in the assets map
            byte[] facesJson = readEntry(zip, ENTRY_FACES);
            if (facesJson != null) {
                // A face whose bitmap entry is missing from the archive is not registered.
                Face[] faces = StickmanApp.sGson.fromJson(new String(facesJson, StandardCharsets.UTF_8), Face[].class);
                for (Face f : faces) {
                    byte[] png = readEntry(zip, String.format(java.util.Locale.ENGLISH, FACE_BITMAP_PATTERN, f.mId));
                    if (png != null) {
                        f.mBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                        scene.faces().registerFace(f);
                    }
                }
            }

            // A set keeps each item name once, so every item's assets are requested a single time
            // however many units use it.
            Set<String> itemNames = new HashSet<>();
            for (Frame f : scene.getFrames()) {
                for (Unit u : f.getUnits()) {
                    // removeNumber turns "arm#3" into "arm", so all copies of an item share one
                    // name here.
                    itemNames.add(removeNumber(u.getName()));
                }
            }
            for (String itemName : itemNames) {
                // a broken or missing item must not prevent the rest of the scene from loading
                try {
                    // Loading one name per call lets the catch skip only the item that fails.
                    loadResources(java.util.Collections.singleton(itemName), scene.mUnitsAssets, false);
                } catch (Exception e) {
                    Log.e(TAG, "assets of " + itemName, e);
                }
            }

            // These steps run before the append return, so an appended scene is set up as a source
            // of frames too.
            scene.updateSpeedPoints();
            scene.onLoaded();
            scene.setCurrentIndex(current);

            if (append) {
                return scene;
            }

            // Chunks are read only now, once the frames exist, because readChunks checks their
            // frame ids against the scene.
            String chunks = extras.get(TAG_CHUNKS);
            if (!TextUtils.isEmpty(chunks)) {
                scene.mChunks = readChunks(chunks, scene);
            }

            byte[] meta = readEntry(zip, ENTRY_METADATA);
            // An empty metadata.txt, or one for which create gives null, leaves the scene's
            // metadata as it was.
            if (meta != null && meta.length > 0) {
                SceneMetadata m = SceneMetadata.create(new String(meta, StandardCharsets.UTF_8));
                if (m != null) {
                    scene.mMetadata = m;
                }
            }

            // If model.xml had an audio element, mAudioData is what readAudio built; voice mode
            // without audio.wav bytes falls back to a new AudioData.
            if (scene.mAudioData.isVoice()) {
                byte[] wav = readEntry(zip, ENTRY_VOICE);
                if (wav != null && wav.length > 0) {
                    // A direct buffer in little-endian order, the byte order of WAV data; position
                    // goes back to 0 after put, so reading starts at the first byte.
                    ByteBuffer buf = ByteBuffer.allocateDirect(wav.length);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    buf.put(wav);
                    buf.position(0);
                    scene.mAudioData.mRecBuf = buf;
                } else {
                    scene.mAudioData = new AudioData();
                }
            }
        }

        // mLastSavedName is set only for archives inside the saved scenes directory, without
        // ".ats": "walk.ats" gives "walk".
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && StickmanApp.SAVED_DIR != null
                && parent.equals(new File(StickmanApp.SAVED_DIR).getAbsoluteFile())) {
            scene.mLastSavedName = file.getName().replace(".ats", "");
        }

        return scene;
    }

    /**
     * Chunks that refer to frames missing from the scene, or that overlap, are dropped altogether.
     */
    private static ChunksStructure readChunks(String json, Scene scene) {
        // Any failure, in the JSON parse or in the checks, is caught and gives an empty chunk
        // structure.
        try {
            ChunksStructure chunks = ChunkStructureFabric.fromJson(json, scene);
            for (Chunk c : chunks.mChunks) {
                // A chunk whose start or end frame is not in the scene fails the whole structure
                // through the same catch below.
                if (scene.getFrameById(c.getStartId()) == null || scene.getFrameById(c.getEndId()) == null) {
                    throw new ChunksStructure.ChunksIntegrityException();
                }
            }
            chunks.checkChunksIntegrity();
            return chunks;
        } catch (Exception e) {
            Log.e(TAG, "chunks are dropped", e);
            return ChunkStructureFabric.empty(scene);
        }
    }

    /**
     * Fills the scene's frames and properties from model.xml. Text-only elements that need the
     * loaded scene (chunks) go to extras.
     *
     * @return index of the current frame
     */
    private static int parseScene(Scene scene, byte[] model, Map<String, String> extras,
                                  boolean append) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new java.io.ByteArrayInputStream(model), null);

        // Parser state: frame and unit are the elements now open, unitMeta is the meta text held
        // until the unit closes, and ids are the frame ids seen so far.
        int current = 0;
        Frame frame = null;
        Unit unit = null;
        String unitMeta = null;
        Set<Integer> ids = new HashSet<>();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String tag = parser.getName();
                    if (TAG_SCENE.equalsIgnoreCase(tag)) {
                        // current is read even when appending, unlike the other scene attributes.
                        current = parseInt(parser, "current", 0);
                        if (!append) {
                            readSceneAttributes(parser, scene);
                        }
                    } else if (TAG_FRAME.equalsIgnoreCase(tag)) {
                        // A missing id takes a generated one, and a repeated id is replaced: of
                        // two frames saved with id 4, the second gets scene.generateFrameId().
                        int id = parseInt(parser, "id", scene.generateFrameId());
                        if (ids.contains(id)) {
                            id = scene.generateFrameId();
                        }
                        ids.add(id);
                        frame = new Frame(scene, id);
                        String bg = parser.getAttributeValue("", "bg");
                        // A frame without bg gets the white solid background.
                        frame.mBgName = TextUtils.isEmpty(bg) ? BackgroundData.WHITE_SOLID : bg;
                        String bgMove = parser.getAttributeValue("", "bg_move");
                        if (!TextUtils.isEmpty(bgMove)) {
                            frame.mBgMove.deserialize(bgMove);
                        }
                        String cameraMove = parser.getAttributeValue("", "camera_move");
                        if (!TextUtils.isEmpty(cameraMove)) {
                            frame.mCameraMove.deserialize(cameraMove);
                        }
                        // Frames are appended to the scene's list in document order as soon as
                        // their tag opens.
                        scene.getFrames().add(frame);
                    } else if (TAG_UNIT.equalsIgnoreCase(tag) && frame != null) {
                        // Unit tags outside a frame element are ignored, because frame is null
                        // there.
                        unit = createUnit(parser.getAttributeValue("", "type"), frame);
                        unit.setName(parser.getAttributeValue("", "name"));
                        unit.mUseKinematics = parseBoolean(parser, "kinematics", false);
                        // unitMeta is reset so a unit whose state has no meta does not take the
                        // previous unit's meta.
                        unitMeta = null;
                    } else if (TAG_STATE.equalsIgnoreCase(tag) && unit != null) {
                        parseUnitStateAttributes(parser, unit.mState);
                        // The meta is held back and applied at the unit's end tag, after its
                        // points are in.
                        unitMeta = parser.getAttributeValue("", "meta");
                    } else if (TAG_POINT.equalsIgnoreCase(tag) && unit != null) {
                        unit.addPoint(parsePointData(parser));
                    } else if (TAG_ANIMATION.equalsIgnoreCase(tag)) {
                        // The text is read in every case but used only when not appending.
                        String json = parser.nextText();
                        if (!append && !TextUtils.isEmpty(json)) {
                            // fromString fills the animation from the saved JSON; one left without
                            // a unit name is not kept, and a later animation for the same unit
                            // replaces an earlier one.
                            FBFAnimation a = new FBFAnimation(null, FBFAnimation.MIN_PERIOD,
                                    FBFAnimation.NO_RANGE, FBFAnimation.NO_RANGE, false);
                            a.fromString(json);
                            if (a.unitname != null) {
                                scene.mUnitAnimations.put(a.unitname, a);
                            }
                        }
                    } else if (TAG_MASKS.equalsIgnoreCase(tag)) {
                        String json = parser.nextText();
                        if (!append && !TextUtils.isEmpty(json)) {
                            scene.mMasks.readFromJson(json);
                        }
                    } else if (TAG_SPEED.equalsIgnoreCase(tag)) {
                        String json = parser.nextText();
                        if (!append && !TextUtils.isEmpty(json)) {
                            scene.mSpeedModifier.setPoints(StickmanApp.sGson.fromJson(json, SpeedPoint[].class));
                        }
                    } else if (TAG_CHUNKS.equalsIgnoreCase(tag)) {
                        // Chunk text is stored even when appending; performLoadingFromPath reads
                        // it only for a full load.
                        extras.put(TAG_CHUNKS, parser.nextText());
                    } else if (TAG_AUDIO.equalsIgnoreCase(tag) && !append) {
                        readAudio(parser, scene);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String tag = parser.getName();
                    // A unit joins its frame only at its end tag and only with a name and a base
                    // point; any other unit is logged and left out.
                    if (TAG_UNIT.equalsIgnoreCase(tag) && unit != null) {
                        if (!TextUtils.isEmpty(unit.getName()) && unit.mState.tryGetBase().isPresent()) {
                            if (unitMeta != null) {
                                unit.setMetadata(unitMeta);
                            }
                            frame.getUnits().add(unit);
                        } else {
                            Log.e(TAG, "unit without a name or a base point skipped: " + unit.getName());
                        }
                        // Clearing unit makes stray state or point tags after it be ignored.
                        unit = null;
                    } else if (TAG_FRAME.equalsIgnoreCase(tag)) {
                        // Clearing frame makes unit tags between frames be ignored rather than
                        // attached to the last frame.
                        frame = null;
                    }
                    break;
                }
            }
            eventType = parser.next();
        }

        // A model without frame elements fails the load instead of leaving an empty scene.
        if (scene.getFramesNumber() == 0) {
            throw new IllegalStateException("Scene has no frames");
        }
        return current;
    }

    private static void readSceneAttributes(XmlPullParser parser, Scene scene) {
        String size = parser.getAttributeValue("", "size");
        if (!TextUtils.isEmpty(size)) {
            // An unknown size id leaves scene.mSize as it was, w and h included.
            SceneSize s = SceneSizes.findById(Integer.parseInt(size));
            if (s != null) {
                // The editor fits w and h of a size to the screen, so the stored ones win.
                String w = parser.getAttributeValue("", "w");
                // w and h replace the size's own values only when both are present.
                String h = parser.getAttributeValue("", "h");
                if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h)) {
                    s.w = Integer.parseInt(w);
                    s.h = Integer.parseInt(h);
                }
                scene.mSize = s;
            }
        }

        String speed = parser.getAttributeValue("", "speed");
        SceneConfig.Speed parsed = null;
        if (!TextUtils.isEmpty(speed)) {
            // The speed matches by exact enum name; no match, an empty attribute included, falls
            // back to the interframes number, and without that to NORMAL's number.
            for (SceneConfig.Speed sp : SceneConfig.Speed.values()) {
                if (sp.name().equals(speed)) {
                    parsed = sp;
                }
            }
        }
        if (parsed != null) {
            scene.mConfig.mSpeed = parsed;
        } else {
            scene.mConfig.setSpeedByInterframesNumber(
                    parseInt(parser, "interframes", SceneConfig.Speed.NORMAL.mInterframesNumber));
        }
        // no_interpolation is written only when true, so its absence means false.
        scene.mNoInterpolation = parseBoolean(parser, "no_interpolation", false);
    }

    /**
     * A new AudioData replaces the scene's; an unknown mode name keeps the new object's mode, a
     * missing rate keeps its rate, and the music path is read only in music mode.
     */
    private static void readAudio(XmlPullParser parser, Scene scene) {
        AudioData audio = new AudioData();
        String mode = parser.getAttributeValue("", "mode");
        for (AudioData.MODE m : AudioData.MODE.values()) {
            if (m.name().equals(mode)) {
                audio.mMode = m;
            }
        }
        audio.mRate = parseInt(parser, "rate", audio.mRate);
        if (audio.isMusic()) {
            audio.mMusicPath = parser.getAttributeValue("", "music");
        }
        scene.mAudioData = audio;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    @Nullable
    private static byte[] readEntry(@Nonnull File archive, @Nonnull String entry) throws IOException {
        // Opens the archive for a single entry and closes it again; item files use this, since
        // only their model.xml is needed.
        try (ZipFile zip = new ZipFile(archive)) {
            return readEntry(zip, entry);
        }
    }

    @Nullable
    private static byte[] readEntry(@Nonnull ZipFile zip, @Nonnull String entry) throws IOException {
        // Entry names match exactly, including the "faces/" prefix of face bitmaps.
        ZipEntry ze = zip.getEntry(entry);
        if (ze == null) {
            return null;
        }
        try (InputStream is = zip.getInputStream(ze)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole entry is read into memory.
            IOUtils.copy(is, bos);
            return bos.toByteArray();
        }
    }

    /**
     * Missing and empty attributes both give def; any other text that is not a number throws
     * NumberFormatException.
     */
    private static float parseFloat(XmlPullParser parser, String attr, float def) {
        String v = parser.getAttributeValue("", attr);
        return TextUtils.isEmpty(v) ? def : Float.parseFloat(v);
    }

    private static int parseInt(XmlPullParser parser, String attr, int def) {
        String v = parser.getAttributeValue("", attr);
        return TextUtils.isEmpty(v) ? def : Integer.parseInt(v);
    }

    private static boolean parseBoolean(XmlPullParser parser, String attr, boolean def) {
        String v = parser.getAttributeValue("", attr);
        // Boolean.parseBoolean treats only "true", in any case, as true; any other non-empty text
        // gives false, not def.
        return TextUtils.isEmpty(v) ? def : Boolean.parseBoolean(v);
    }
}

/*
 * Saves the pictures of a drawing scene into a zip archive and returns an XML manifest that
 * describes them. writeAssets loads each bone picture the scene uses, and writePicture writes each
 * frame's PNG, its optional SVG and any bitmaps that SVG refers to, producing one FrameInfo per
 * frame. The FrameInfos are grouped by picture id and written out as edgeAsset elements for every
 * edge of the unit that carries a picture. writeAssets sets mEnforceOldSVGFormat and
 * mAddedSvgBitmaps before writePicture reads them, so writePicture must only run inside a
 * writeAssets call, and two saves must not overlap on one instance.
 */
package ru.prinoto.stickman.editor2.data.assets;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import com.google.common.base.Objects;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.lansatro.commons.utils.EnvUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.data.SaveItemConfig;
import ru.prinoto.stickman.editor2.fingerpaint.SVGSerializer;
import ru.prinoto.stickman.editor2.fingerpaint.commands.StoredBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;
import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public class SaveAssetsRepositoryImpl {

    private static final String TAG = "SaveAssetsRepository";

    private IBonePictureRepository mBoneRepo;
    private SvgBitmapsRepository mSVGRepo;
    /**
     * Copied from the save config on each writeAssets call; when true, stored bitmap commands are
     * turned back into embedded bitmaps instead of being written as separate svg_embedded entries.
     */
    private boolean mEnforceOldSVGFormat = false;
    /**
     * Names of the svg_embedded entries already written. Cleared at the start of each
     * writeAssets call, so it applies to the whole save.
     */
    private final Set<String> mAddedSvgBitmaps = new HashSet<>();

    /**
     * writePicture calls mSVGRepo directly for frames that hold StoredBitmapCommand entries, so a
     * null sr only works for saves that write no such commands in the newer format.
     */
    public SaveAssetsRepositoryImpl(@Nonnull IBonePictureRepository br,
                                    @Nullable SvgBitmapsRepository sr) {
        mBoneRepo = br;
        mSVGRepo = sr;
    }

    /**
     * For example, picture 7 in state 2 gives "bm_7_state_2.png", and this is the same name the
     * manifest's bm attribute uses.
     */
    private static String makeBmFilename(long pictureId, int state) {
        return String.format(Locale.getDefault(), Utils.BM_NAME_FORMAT, pictureId, state);
    }

    private static String makeSvgFilename(long pictureId, int state) {
        return String.format(Locale.getDefault(), Utils.SVG_NAME_FORMAT, pictureId, state);
    }

    /**
     * For example, id "abc" gives "svg_embedded/abc.png"; this name is also the key used to avoid
     * writing the same entry twice.
     */
    private String makeSvgBitmapFilename(String id) {
        return "svg_embedded/" + id + ".png";
    }

    private Observable<FrameInfo> writePicture(@Nonnull final BonePicture bp,
                                               @Nullable final ZipOutputStream zos,
                                               final boolean writeSvg) {
        // One set per save, shared by all pictures and their frames. The same stored bitmap is
        // written once even when several frames or pictures use it, because a zip cannot hold two
        // entries with the same name.
        final Set<String> addedSvgBitmaps = mAddedSvgBitmaps;
        // The zip writes happen inside map, so they run only as the stream is consumed, which is
        // during blockingGet in writeAssets. When zos is null, nothing is written, but a FrameInfo
        // is still produced for each frame so the manifest can be built.
        return mBoneRepo.loadFramesOf(bp.mId).map(frame -> {
            if (frame.mBitmap != null && zos != null) {
                zos.putNextEntry(new ZipEntry(makeBmFilename(bp.mId, frame.mState)));
                frame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

            // This does not depend on zos, so with a null stream hasSVG can still be true and the
            // manifest will name an SVG file that was never written.
            boolean stateHasSVG = writeSvg && frame.mCommands != null && frame.mCommands.size() > 0;
            if (stateHasSVG && zos != null) {

                // In the old format the frame's commands are converted so that the SVG carries its
                // bitmaps itself, and no svg_embedded entries are written for this frame.
                if (mEnforceOldSVGFormat) {
                    if (BmCommandsConverters.hasStoredBitmapCommands(frame)) {
                        Log.d(TAG, "Enforcing embedded bitmaps");
                        BmCommandsConverters.convertToEmbeddedBitmaps(frame, mSVGRepo);
                    } else {
                        Log.d(TAG, "Enforcing embedded bitmaps, but no bitmaps");
                    }
                } else {
                    // stored bitmaps
                    Iterable<StoredBitmapCommand> storedBms = Iterables.filter(frame.mCommands.list(), StoredBitmapCommand.class);
                    for (StoredBitmapCommand c: storedBms) {
                        Bitmap bm = mSVGRepo.loadEmbeddedBitmap(c.mStoredId);
                        String filename = makeSvgBitmapFilename(c.mStoredId);
                        // The check comes before putNextEntry because a second entry with the same
                        // name would make the zip stream fail.
                        if (!addedSvgBitmaps.contains(filename)) {
                            addedSvgBitmaps.add(filename);
                            zos.putNextEntry(new ZipEntry(filename));
                            bm.compress(Bitmap.CompressFormat.PNG, 100, zos);
                            zos.closeEntry();
                        }
                    }

                    // embedded bitmaps
                    if (BmCommandsConverters.hasEmbeddedBitmapCommands(frame)) {
                        // toSet collapses bitmaps that share a name, since NamedSvgBitmap compares
                        // by name only, so each name in this frame gets a single entry.
                        Iterable<NamedSvgBitmap> newBitmaps = BmCommandsConverters.convertToStoredBitmaps(frame);
                        Set<NamedSvgBitmap> bitmaps = FluentIterable.from(newBitmaps).toSet();
                        for (NamedSvgBitmap bm: bitmaps) {
                            zos.putNextEntry(new ZipEntry(makeSvgBitmapFilename(bm.name)));
                            bm.bm.compress(Bitmap.CompressFormat.PNG, 100, zos);
                            zos.closeEntry();
                        }
                    }
                }

                // The SVG is serialized after the conversion calls above, so it reflects any
                // changes they made to frame.mCommands.
                zos.putNextEntry(new ZipEntry(makeSvgFilename(bp.mId, frame.mState)));
                SVGSerializer.save(frame.mCommands, zos);
                zos.closeEntry();
            }

            FrameInfo fi = new FrameInfo();
            fi.bonePictureId = bp.mId;
            fi.xpad = frame.mXPad;
            fi.ypad = frame.mYPad;
            fi.hasSVG = stateHasSVG;
            fi.state = frame.mState;
            return fi;
        });
    }

    public String writeAssets(@Nonnull UnitDrawingScene scene,
                              @Nonnull SaveItemConfig saveItemConfig,
                              @Nullable ZipOutputStream zos) throws Exception {
        // Both per-save fields are reset here, before any picture is written.
        mEnforceOldSVGFormat = saveItemConfig.oldSVGFormat;
        mAddedSvgBitmaps.clear();

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.startTag("", "unit");
        xmlSerializer.attribute("", "name", Utils.makeFullName(saveItemConfig.packName, saveItemConfig.ownName));
        xmlSerializer.attribute("", "version", "" + EnvUtils.getVersionCode());

        // Each used picture is loaded and then expanded into its frames, and the resulting
        // FrameInfos are collected into lists keyed by picture id.
        Single<Map<Long, Collection<FrameInfo>>> infosMap = Observable.fromIterable(scene.usedBonePictures())
                .flatMapSingle(mBoneRepo::loadBonePicture)
                .flatMap((bp) -> writePicture(bp, zos, saveItemConfig.withSVG))
                .toMultimap(fi -> fi.bonePictureId);

        // Subscribing here runs every zip write before the manifest body is built; any failure
        // while writing is thrown out of writeAssets.
        Map<Long, Collection<FrameInfo>> infos = infosMap.blockingGet();

        // Files are written once per picture, but each edge that uses a picture gets its own
        // edgeAsset element for every frame, so several edges can point at the same files.
        for (EditEdge ee : scene.unit().mEdges) {
            if (!ee.hasNoPicture() && infos.containsKey(ee.getBonePictureId())) {
                Collection<FrameInfo> frameInfos = infos.get(ee.getBonePictureId());
                for (FrameInfo fi: frameInfos) {
                    xmlSerializer.startTag("", "edgeAsset");
                    xmlSerializer.attribute("", "start", Integer.toString(ee.mStart.mId));
                    xmlSerializer.attribute("", "end", Integer.toString(ee.mEnd.mId));
                    xmlSerializer.attribute("", "weight", Integer.toString(ee.mWeight));
                    // The pads are negated, so an xpad of 12.5 becomes x_offset "-12.5".
                    xmlSerializer.attribute("", "x_offset", Float.toString(-fi.xpad));
                    xmlSerializer.attribute("", "y_offset", Float.toString(-fi.ypad));

                    xmlSerializer.attribute("", "state", Integer.toString(fi.state));
                    // The bm attribute is always written, even for a frame that had no bitmap or
                    // when zos is null.
                    xmlSerializer.attribute("", "bm", makeBmFilename(fi.bonePictureId, fi.state));

                    if (fi.hasSVG) {
                        xmlSerializer.attribute("", "svg", makeSvgFilename(fi.bonePictureId, fi.state));
                    }
                    xmlSerializer.endTag("", "edgeAsset");
                }
            }
        }

        xmlSerializer.endTag("", "unit");
        xmlSerializer.endDocument();
        return writer.toString();
    }

    /**
     * Equality uses only picture id and state; the pads and hasSVG are not compared.
     */
    private static class FrameInfo {

        long bonePictureId;

        float xpad, ypad;

        boolean hasSVG;

        int state;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FrameInfo frameInfo = (FrameInfo) o;

            return bonePictureId == frameInfo.bonePictureId &&
                    state == frameInfo.state;

        }

        @Override
        public int hashCode() {
            return Objects.hashCode(bonePictureId, state);
        }
    }

    /**
     * Pairs an svg_embedded entry name with its bitmap; equality uses only the name, so a set
     * keeps one bitmap per name.
     */
    static class NamedSvgBitmap {
        String name;
        Bitmap bm;

        public NamedSvgBitmap(String name, Bitmap bm) {
            this.name = name;
            this.bm = bm;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NamedSvgBitmap that = (NamedSvgBitmap) o;

            return Objects.equal(name, that.name);

        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }
    }
}

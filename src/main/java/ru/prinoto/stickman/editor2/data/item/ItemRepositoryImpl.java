/*
 * Saves a unit drawing scene as a zip file at the configured destination. The zip holds model.xml,
 * then any entries the assets repository adds, then assets.xml, thumb.png, an empty entry named
 * after ownName with the suffix ".name", and meta.txt. model.xml holds the unit's points as XML,
 * with coordinates relative to the base point.
 */
package ru.prinoto.stickman.editor2.data.item;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Xml;

import com.lansatro.commons.utils.EnvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.data.IItemRepository;
import ru.prinoto.stickman.editor2.data.SaveItemConfig;
import ru.prinoto.stickman.editor2.data.assets.Utils;
import ru.prinoto.stickman.editor2.skeleton.IAssetsRepository;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public class ItemRepositoryImpl implements IItemRepository {


    private static final String TAG = "ItemRepositoryImpl";

    /**
     * Point coordinates are shifted by the base point, so the base lands at 0,0: with base
     * (100,50), a point at (130,20) is written as x="30.0" y="-30.0".
     */
    private static String makeModel(String name, EditUnit unit) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "unit");
        serializer.attribute("", "name", name);
        final EditPoint base = unit.getBasePoint();
        for (EditPoint p : unit.mPoints) {
            serializePoint(serializer, p, base.x, base.y);
        }
        serializer.endTag("", "unit");
        serializer.endDocument();
        return writer.toString();
    }


    private static void serializePoint(XmlSerializer serializer, EditPoint p, float baseX, float baseY) throws Exception{
        //<point id="1" base="true" x="0" y="0" fixed="true"/>

        serializer.startTag("", "point");
        serializer.attribute("", "id", ""+p.getId());
        serializer.attribute("", "x", ""+(p.x - baseX));
        serializer.attribute("", "y", ""+(p.y - baseY));
        // A base point is marked base="true" and gets no par attribute; every other point records
        // its parent id.
        if (p.isBase()) serializer.attribute("", "base", "true");
        else serializer.attribute("", "par", ""+p.mParentId);

        if (p.mFixed)
            serializer.attribute("", "fixed", "true");
        if (p.mKinematicStop) {
            serializer.attribute("", "kinstop", "true");
        }
        // Of all semantic names, only "head" is written.
        if ("head".equals(p.mSemanticName))
            serializer.attribute("", "name", p.mSemanticName);

        // A value of 2 is written as slave and 1 as master; any other value adds no attribute.
        if (p.mAttachable == 2) {
            serializer.attribute("", "attachable", "slave");
        }
        else if (p.mAttachable == 1) {
            serializer.attribute("", "attachable", "master");
        }
        serializer.endTag("", "point");
    }

    public static File write(@Nonnull UnitDrawingScene scene, @Nonnull SaveItemConfig config, @Nonnull IAssetsRepository assetsRepository) throws Exception {
        String fullName = Utils.makeFullName(config.packName, config.ownName);

        // An existing file at the path is deleted and recreated, so its old contents are
        // discarded.
        File file = new File(config.dstPath);
        if (file.exists()) {
            Log.w(TAG, "Warning: overriding");
            file.delete();
        }
        file.createNewFile();

        EditUnit unit = scene.unit();

        // Weights are reassigned before any entry is written, so everything serialized from the
        // unit below sees the new weights.
        unit.reassignEdgeWeights();

        // Try-with-resources closes the zip and its file stream even if a step throws.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            //Model
            zip.putNextEntry(new ZipEntry("model.xml"));
            OutputStreamWriter ow = new OutputStreamWriter(zip);
            ow.write(makeModel(fullName, unit));
            // The writer buffers text, so it must be flushed before closeEntry or the entry would
            // be cut short.
            ow.flush();
            zip.closeEntry();

            //Assets
            String assets = assetsRepository.saveAssets(scene, config, zip);

            Log.d(TAG, assets);
            zip.putNextEntry(new ZipEntry("assets.xml"));
            OutputStreamWriter ow2 = new OutputStreamWriter(zip);
            ow2.write(assets);
            ow2.flush();
            zip.closeEntry();

            //Thumb
            zip.putNextEntry(new ZipEntry("thumb.png"));
            // PNG is lossless, so the quality value has no effect on the output.
            config.thumb.compress(Bitmap.CompressFormat.PNG, 100, zip);
            zip.closeEntry();

            //name
            zip.putNextEntry(new ZipEntry(config.ownName + ".name"));
            zip.closeEntry();

            //meta
            zip.putNextEntry(new ZipEntry("meta.txt"));
            PrintStream ps = new PrintStream(zip);
            // These values are set on the unit's own meta object, so the scene's unit keeps them
            // after saving.
            unit.mMeta.scale = 0.5f;
            unit.mMeta.appVersion = EnvUtils.getVersionCode();
            unit.mMeta.pack = config.packName;
            // Set to true when the scene has at least one multiframe picture.
            unit.mMeta.multiframed = scene.bonePictureRepository().numberOfMultiframePictures() > 0;
            ps.print(unit.mMeta.toJson());
            zip.closeEntry();
        }

        return file;
    }

}

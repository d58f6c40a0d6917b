/*
 * Locates, reads, deletes and moves the stored files behind manifest items. CUSTOM and EXTERNAL
 * items live in .ati files on disk, which are read as zip archives holding model.xml and
 * thumb.png. The remaining types are read from app assets, under paths built by getAssetsPath. The
 * file lookups throw IllegalStateException when no file exists, and delete and move reject any
 * type other than CUSTOM and EXTERNAL with IllegalArgumentException.
 */
package ru.prinoto.stickman.units.manifest.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.base.Preconditions;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.Item;

public class ItemsRepositoryImpl implements IItemsRepository {

    @Override
    public void deleteItem(@Nonnull Item item) {
        File file = null;

        if (item.mType == Item.TYPE.CUSTOM) {
            file = getCustomItemFile(item);
        } else if (item.mType == Item.TYPE.EXTERNAL) {
            file = getExternalPackItemFile(item);
        } else {
            throw new IllegalArgumentException("item is internal");
        }

        file.delete();
    }

    @Override
    public String getAssetsPath(@Nonnull Item item) {
        // Only OWN and COMMON items have asset paths; any other type fails this check with
        // IllegalArgumentException. COMMON maps to items/<name> and OWN to scenes/<pack>/<name>,
        // each name passed through SceneHelper.removeNumber first.
        Preconditions.checkArgument(item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON);
        if (item.mType == Item.TYPE.COMMON) {
            return "items/" + SceneHelper.removeNumber(item.mSystemName);
        } else {
            return "scenes/" + item.mPackName + "/" + SceneHelper.removeNumber(item.mSystemName);
        }
    }

    @Override
    public synchronized File getCustomItemFile(@Nonnull Item item) {
        String fileName = item.mSystemName + ".ati";
        File file = new File(StickmanApp.getCustomItemsDir(), fileName);
        // The writable custom directory is checked first, then the read-only one, so a custom item
        // moved by makeItemReadOnly is still found here.
        if (file.exists()) {
            return file;
        }
        file = new File(StickmanApp.getCustomROItemsDir(), fileName);
        if (file.exists()) {
            return file;
        }
        throw new IllegalStateException("No src file for " + item.getFullName());
    }

    @Override
    public synchronized File getExternalPackItemFile(@Nonnull Item item) {
        File file;
        if (!item.mOrphan) {
            File dir = new File(ExternalPack.getPath(item.mPackName, ExternalPack.ASSET.ITEMS));
            file = new File(dir, item.mSystemName + ".ati");
        } else {
            // Orphans sit under <read-only dir>/<pack>/items/, which is the layout
            // ReloadOrphansTask scans.
            file = new File(StickmanApp.getCustomROItemsDir(), item.mPackName + "/items/" + item.mSystemName + ".ati");
        }
        if (file.exists()) {
            return file;
        }
        throw new IllegalStateException("No src file for " + (item.mOrphan ? "orphan" : " ") + item.getFullName());
    }

    @Override
    public EditUnit getModel(@Nonnull Item item) throws Exception {
        EditUnit u = EditUnit.makeEmpty();

        ByteArrayOutputStream bos;
        if (item.mType == Item.TYPE.CUSTOM) {
            // The .ati file is opened as a zip, and only its model.xml entry is read into memory.
            bos = ZipUtils.fetchFileAsByteArray(getCustomItemFile(item).getAbsolutePath(), "model.xml");

        } else if (item.mType == Item.TYPE.EXTERNAL) {
            bos = ZipUtils.fetchFileAsByteArray(getExternalPackItemFile(item).getAbsolutePath(), "model.xml");

        } else {
            bos = new ByteArrayOutputStream();
            // Items of the other types have an unzipped asset directory, so model.xml is copied
            // straight from it.
            try (InputStream is = StaticContextHolder.mCtx.getAssets().open(getAssetsPath(item) + "/model.xml")) {
                IOUtils.copy(is, bos);
            }
        }

        // All three sources end up as bytes, so a single loader fills the empty EditUnit.
        CustomUnitIO.loadModel(new ByteArrayInputStream(bos.toByteArray()), u);
        return u;
    }

    @Override
    public Bitmap getThumb(@Nonnull Item item) throws IOException {
        switch (item.mType) {
            case CUSTOM:
                return ZipUtils.getBitmap(getCustomItemFile(item), "thumb.png");

            case EXTERNAL:
                return ZipUtils.getBitmap(getExternalPackItemFile(item), "thumb.png");

            default:
                String assetsPath = getAssetsPath(item);
                String pngPath = assetsPath + "/thumb.png";
                try (InputStream is = StickmanApp.sInstance.getAssets().open(pngPath)) {
                    return BitmapFactory.decodeStream(is);
                }
        }
    }

    @Override
    public void makeItemReadOnly(@Nonnull Item item) throws IOException {
        File src;
        File dest;

        if (item.mType == Item.TYPE.CUSTOM) {
            src = getCustomItemFile(item);
        } else if (item.mType == Item.TYPE.EXTERNAL){
            src = getExternalPackItemFile(item);
        } else {
            throw new IllegalArgumentException("item is internal");
        }

        // The destination is the root of the read-only directory, which is the second place
        // getCustomItemFile looks. The source is deleted only after copyFile returns without
        // throwing.
        dest = new File(StickmanApp.getCustomROItemsDir() + "/" + item.mSystemName + ".ati");

        FileUtils.copyFile(src, dest, true);
        src.delete();
    }
}

package ru.prinoto.stickman.editor2.data.assets;

import android.content.Context;

import com.caverock.androidsvg.SVGHelper;
import com.lansatro.commons.utils.Formats;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.data.SaveItemConfig;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.skeleton.IAssetsRepository;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

/**
 * Item assets: bone pictures go between the item archive and the bones database through
 * {@link LoadAssetsRepositoryImpl} and {@link SaveAssetsRepositoryImpl}; the background is kept as
 * the zip (thumb.png, bg.png, bg.svg) at the given path, as in the backgrounds directory.
 */
public class AssetsRepositoryImpl implements IAssetsRepository {


    private final IBonePictureRepository mBonesRepo;
    private final SvgBitmapsRepository mSvgRepo;

    public AssetsRepositoryImpl(@Nonnull Context ctx) {
        mBonesRepo = new BonePictureRepositoryImpl(ctx);
        mSvgRepo = new SvgBitmapsRepository(ctx);
    }

    @Override
    public Scheduler ioScheduler() {
        return Schedulers.io();
    }

    @Override
    public void loadAssets(@Nonnull File projectFolder, @Nonnull UnitDrawingScene scene, boolean loadOnionSkin) throws Exception {
        new LoadAssetsRepositoryImpl(mBonesRepo, mSvgRepo).loadAssets(projectFolder, scene, loadOnionSkin);
    }

    @Override
    public SaveTools.Bg loadBackground(@Nonnull File projectFolder) throws Exception {
        String path = projectFolder.getAbsolutePath();
        SaveTools.Bg bg = new SaveTools.Bg();
        bg.mName = projectFolder.getName().replaceAll("\\.zip$", "");
        bg.mThumb = ZipUtils.getBitmap(path, "thumb.png");
        if (ZipUtils.hasFile(path, "bg.png")) {
            bg.mBitmap = ZipUtils.getBitmap(path, "bg.png");
        }
        if (ZipUtils.hasFile(path, "bg.svg")) {
            String svg = ZipUtils.fetchFileAsByteArray(path, "bg.svg").toString(Formats.UTF_8);
            bg.mCommands = SVGHelper.readCommandsFromString(svg);
        }
        return bg;
    }

    @Override
    public void saveBackground(@Nonnull SaveTools.Bg bg, @Nonnull File projectFolder) throws IOException {
        File dir = projectFolder.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        SaveTools.saveBackground(bg, projectFolder);
    }

    @Override
    public String saveAssets(@Nonnull UnitDrawingScene scene, @Nonnull SaveItemConfig config, @Nonnull ZipOutputStream zipStream) throws Exception {
        return new SaveAssetsRepositoryImpl(mBonesRepo, mSvgRepo).writeAssets(scene, config, zipStream);
    }
}

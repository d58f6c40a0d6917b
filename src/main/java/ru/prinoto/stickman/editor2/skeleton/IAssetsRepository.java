/*
 * Contract for a project's assets: loading them from a project folder into a UnitDrawingScene
 * (optionally with onion skin), reading and writing the background, and writing the scene into a
 * zip stream under a save config, returning a string. ioScheduler supplies the scheduler to run
 * this work on.
 */
package ru.prinoto.stickman.editor2.skeleton;

import io.reactivex.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.data.SaveItemConfig;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public interface IAssetsRepository {

    Scheduler ioScheduler();

    void loadAssets(@Nonnull File projectFolder, @Nonnull UnitDrawingScene scene, boolean loadOnionSkin) throws Exception;

    SaveTools.Bg loadBackground(@Nonnull File projectFolder) throws Exception;

    void saveBackground(@Nonnull SaveTools.Bg bg, @Nonnull File projectFolder) throws IOException;

    String saveAssets(@Nonnull UnitDrawingScene scene, @Nonnull SaveItemConfig config, @Nonnull ZipOutputStream zipStream) throws Exception;

}

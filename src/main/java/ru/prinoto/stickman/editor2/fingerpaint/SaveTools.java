/*
 * Writes editor artwork to disk. saveBackground and saveStickmanBg2 package a background as a zip
 * archive holding a thumb.png entry, an optional bg.png raster and an optional bg.svg vector form
 * that SVGSerializer builds from the command queue. Each deletes and recreates the destination
 * first, so an existing file is replaced. saveBonePicture builds an RxJava Single that rasterizes
 * a bone picture on the computation scheduler and then hands its frames to the repository on the
 * IO scheduler, emitting the picture that rasterization returned.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePainterPresenter;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;
import ru.prinoto.stickman.editor2.vector.Bg2;

public class SaveTools {

    private static final String TAG = SaveTools.class.getSimpleName();

    /**
     * Deprecated record; toString prints the pads and length but leaves out the id, bitmap and
     * commands.
     */
    @Deprecated
    public static class Edge {
        public int mEdgeId;
        public float mXPad;
        public float mYPad;
        public float mLength;
        public Bitmap mBitmap;
        public CommandsQueue mVectorCommands;

        @Override
        public String toString() {
            return "xpad: " + mXPad + " ypad: " + mYPad + " len: " + mLength;
        }
    }
    
    public static class Bg {
        /**
         * Defaults to the construction time in milliseconds as a decimal string, so two objects
         * built in the same millisecond share a name.
         */
        public String mName = String.valueOf(System.currentTimeMillis());
        public Bitmap mBitmap;
        public Bitmap mThumb;
        public CommandsQueue mCommands;

        public static final int[] THUMB_SIZE = {196, 196};
    }

    /**
     * mThumb is dereferenced unconditionally and must be non-null; a null mBitmap or mCommands
     * just leaves its entry out of the archive. Entries are written in the order thumb.png,
     * bg.png, bg.svg.
     */
    public static void saveBackground(@Nonnull Bg bg, @Nonnull File dst) throws IOException {
        if (dst.exists()) {
            dst.delete();
        }

        dst.createNewFile();

        // Try-with-resources closes the zip stream, which finishes the archive and closes the
        // underlying FileOutputStream even when a compress or serialize step throws.
        try (ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(dst))) {
            ZipEntry entry = new ZipEntry("thumb.png");
            zipFile.putNextEntry(entry);
            bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zipFile);
            zipFile.closeEntry();

            if (bg.mBitmap != null) {
                entry = new ZipEntry("bg.png");
                zipFile.putNextEntry(entry);
                bg.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zipFile);
                zipFile.closeEntry();
            }

            if (bg.mCommands != null) {
                entry = new ZipEntry("bg.svg");
                zipFile.putNextEntry(entry);
                SVGSerializer.save(bg.mCommands, zipFile);
                zipFile.closeEntry();
            }
        }
    }

    /**
     * Same archive layout as saveBackground, but bg.png is taken from mResultBitmap; mThumb must
     * again be non-null.
     */
    public static void saveStickmanBg2(@Nonnull Bg2 bg, @Nonnull File dst) throws IOException {
        if (dst.exists()) {
            dst.delete();
        }

        dst.createNewFile();

        try (ZipOutputStream zipFile = new ZipOutputStream(new FileOutputStream(dst))) {
            ZipEntry entry = new ZipEntry("thumb.png");
            zipFile.putNextEntry(entry);
            bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zipFile);
            zipFile.closeEntry();

            if (bg.mResultBitmap != null) {
                entry = new ZipEntry("bg.png");
                zipFile.putNextEntry(entry);
                bg.mResultBitmap.compress(Bitmap.CompressFormat.PNG, 100, zipFile);
                zipFile.closeEntry();
            }

            if (bg.mCommands != null) {
                entry = new ZipEntry("bg.svg");
                zipFile.putNextEntry(entry);
                SVGSerializer.save(bg.mCommands, zipFile);
                zipFile.closeEntry();
            }
        }
    }


    /**
     * Single.just evaluates its argument at once, so reassignStateByWeight runs on the calling
     * thread as soon as this method is called, before any subscription. Rasterizing and saving run
     * only after subscribe, on computation and then IO threads, and anything they throw reaches
     * the subscriber as an error.
     */
    public static Single<BonePicture> saveBonePicture(@Nonnull BonePicture bonePicture,
                                                             @Nonnull BonePainterPresenter presenter) {
        return Single.just(bonePicture.reassignStateByWeight())
                .subscribeOn(Schedulers.computation())
                .map(picture -> Rasterization.rasterize(picture, 2.0F, presenter.svgRepo()))
                .observeOn(Schedulers.io())
                .map(picture -> doSaveFrames(picture, presenter.bonepicRepo()));
    }


    /**
     * Passes the picture id and the values of mFrames to the repository, then returns the picture
     * unchanged so the Single emits it.
     */
    private static BonePicture doSaveFrames(@Nonnull BonePicture bonePicture, @Nonnull IBonePictureRepository repository) {
        repository.setFramesToBone(bonePicture.mId, bonePicture.mFrames.values());
        return bonePicture;
    }

}

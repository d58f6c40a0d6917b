/*
 * Keeps decoded background bitmaps in a process-wide AsyncLruCache limited to four entries and
 * keyed by background id. The cache gets sStub from createStub and the real bitmap from
 * createValue, which calls doCreate; BgLoadedEvent::new is handed to the cache as its event
 * factory. get() and remove() only forward to that cache. doCreate renders the "%" key from a
 * bundled SVG and reads any other key from a user-made background zip.
 */
package ru.prinoto.stickman.features.background;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.caverock.androidsvg.SVGUtils;
import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.AsyncLruCache;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.background.event.BgLoadedEvent;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;

/**
 * Набор большие битмапов - background'ов
 * Процесс создания такого битмапа может занимать сколько угодно,
 * к тому же он может случится несколько раз параллельно
 * Этот кэш его слегка оптимизирует
 *
 * Если результат не возвращен, нужно подписаться на BgLoadedEvent
 *
 * Локальный сторадж это просто зип
 * Но мы можем получить стабы, в этом случае можно показать плейсхолдер
 */
public class BackgroundAsyncCache {

    private static final Bitmap sStub = BitmapUtils.pixel;
    private final AsyncLruCache<String, Bitmap> mAsyncCache;
    private static final String TAG = "BackgroundAsyncCache";
    /**
     * Entry limit given to the cache; background bitmaps are large, so only a few are kept.
     */
    private static final int CAPACITY = 4;

    private static BackgroundAsyncCache sInstance = new BackgroundAsyncCache();

    private BackgroundAsyncCache() {
        mAsyncCache = new AsyncLruCache<String, Bitmap>(BgLoadedEvent::new, CAPACITY) {

            @Override
            public Bitmap createStub(String key) {
                return sStub;
            }

            @Override
            public Bitmap createValue(String key) {
                return doCreate(key);
            }

        };
    }

    public synchronized static BackgroundAsyncCache getInstance() {
        return sInstance;
    }


    /**
     * Builds one bitmap. "%" becomes a square as wide as the shorter screen side, e.g. a 1080x1920
     * screen gives 1080x1080. Any other key is read from its zip, preferring bg.png over bg.jpg.
     */
    private Bitmap doCreate(String key)  {
        Log.d(TAG, "creating " + key);
        Bitmap bm = null;

        if (key.equals("%")) {
            // "%" is rendered from the bundled vector icon
            int size = Math.min(ScrProps.screenWidth, ScrProps.screenHeight);
            return SVGUtils.rasterSVG(size, size,
                "vector_icon_bw.svg", Color.TRANSPARENT, 1f);
        } else {
            // A key of any other background type throws IllegalArgumentException here instead of
            // falling back to the stub.
            Preconditions.checkArgument(BackgroundData.getBgType(key) == BackgroundData.BG_TYPE.BG_USER_MADE);
            try {
                File bgzip = new File(BackgroundData.makePathToUsermade(Scene.extractOwnName(key)));
                // Falls back to the read-only directory when no writable copy of the archive
                // exists.
                if (!bgzip.exists()) {
                    bgzip = new File(BackgroundData.makePathToUsermadeRO(Scene.extractOwnName(key)));
                }
                if (ZipUtils.hasFile(bgzip.getAbsolutePath(), "bg.png")) {
                    bm = ZipUtils.getBitmap(bgzip, "bg.png");
                } else if (ZipUtils.hasFile(bgzip.getAbsolutePath(), "bg.jpg")) {
                    bm = ZipUtils.getBitmap(bgzip, "bg.jpg");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A zip with neither image entry, or an IOException, yields the stub, so this path never
        // returns null.
        return bm == null ? sStub : bm;
    }


    public Bitmap get(@Nonnull String key) {
        return mAsyncCache.get(key);
    }

    public void remove(@Nonnull String key) {
        mAsyncCache.remove(key);
    }

}

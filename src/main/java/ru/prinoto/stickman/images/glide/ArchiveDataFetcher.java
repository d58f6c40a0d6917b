/*
 * Loads the "thumb_big.png" entry of a saved archive as a ByteBuffer for Glide. The archive is
 * chosen by the id that follows the first colon in the model string. The fetcher reports either
 * the bytes or the IOException through the callback.
 */
package ru.prinoto.stickman.images.glide;

import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import ru.prinoto.stickman.StickmanApp;

public class ArchiveDataFetcher implements DataFetcher<ByteBuffer> {
    private final String model;

    ArchiveDataFetcher(String model) {
        this.model = model;
    }


    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super ByteBuffer> callback) {
        // For "saved:42" the id is "42". Any text after a second colon is dropped.
        String id = model.split(":")[1];
        try {
            // The whole entry is read into memory and wrapped without copying. The file path comes
            // from StickmanApp for that id.
            ByteBuffer bb = ByteBuffer.wrap(ZipUtils.fetchFileAsByteArray(new File(StickmanApp.getSaveArchiveName(id)).getAbsolutePath(), "thumb_big.png").toByteArray());
            callback.onDataReady(bb);
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException is passed to Glide as a load failure.
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
        // cannot cancel
    }

    @NonNull
    @Override
    public Class<ByteBuffer> getDataClass() {
        return ByteBuffer.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

}

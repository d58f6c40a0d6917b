/*
 * Imports pictures given as content URIs into the image library and returns the new ids. Kinds 5
 * and 6 open each picture twice: the first read gets its size and the second decodes it shrunk.
 * The bitmap is then handed to ImageFiles.save. Kind 7 passes the raw stream to ImageFiles.savePng
 * without decoding it. Any failing URI throws out of call, so a list comes back only when every
 * item succeeded.
 */
package work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import assetlib.ImageFiles;

/**
 * Puts pictures from other apps into the image library. Kind 5 imports one picture and gives its
 * id; kind 6 imports several and gives their ids; kind 7 copies PNG files as they are.
 */
public class ImageImportTask implements Callable<Object> {

    /**
     * Pictures are shrunk by powers of two until their longer side fits this.
     */
    private static final int MAX_EDGE = 2048;

    private final int mKind;
    private final Context mContext;
    private final Object mSource;

    public ImageImportTask(int kind, Context context, Object uriOrUris) {
        mKind = kind;
        // Only the application context is kept, so a task given an activity does not hold on to
        // it.
        mContext = context.getApplicationContext();
        mSource = uriOrUris;
    }

    @Override
    public Object call() throws Exception {
        switch (mKind) {
            case 5:
                return importPicture((Uri) mSource);
            case 6: {
                List<String> ids = new ArrayList<>();
                for (Object uri : (List<?>) mSource) {
                    ids.add(importPicture((Uri) uri));
                }
                return ids;
            }
            case 7: {
                List<String> ids = new ArrayList<>();
                for (Object uri : (List<?>) mSource) {
                    // Each stream is closed by try-with-resources before the next URI is opened.
                    try (InputStream is = open((Uri) uri)) {
                        ids.add(ImageFiles.savePng(is));
                    }
                }
                return ids;
            }
            default:
                throw new IllegalArgumentException("kind " + mKind);
        }
    }

    private InputStream open(Uri uri) throws IOException {
        // openInputStream may return null, and that becomes an IOException, so callers never get a
        // null stream.
        InputStream is = mContext.getContentResolver().openInputStream(uri);
        if (is == null) {
            throw new IOException("Cannot open " + uri);
        }
        return is;
    }

    private String importPicture(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream is = open(uri)) {
            // With inJustDecodeBounds set, only the size is read and no pixels are allocated.
            BitmapFactory.decodeStream(is, null, bounds);
        }
        // If BitmapFactory cannot read the stream, the bounds stay at -1, and the URI is refused.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not a picture: " + uri);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // The factor doubles while the longer side, divided by it in integer division, is still
        // above 2048. For a 5000 by 3000 picture: 5000 > 2048, then 2500 > 2048, then 1250, so
        // inSampleSize ends at 4 and the decode is about 1250 by 750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_EDGE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap;
        // The bounds pass used up the first stream, so the picture is opened again.
        try (InputStream is = open(uri)) {
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        return ImageFiles.save(bitmap);
    }
}

package filter;

import android.graphics.Bitmap;

import com.google.common.base.Predicate;

/**
 * Keeps only pictures that were really decoded: a picture whose source could not be read arrives
 * as null or without pixels.
 */
public class UriValidPredicate implements Predicate<Bitmap> {

    public UriValidPredicate(int kind) {
    }

    @Override
    public boolean apply(Bitmap bitmap) {
        return bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }
}

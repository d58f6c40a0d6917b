// Stand-in for Google Play Services Drive, which is not served: the results of a query.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> mItems;

    public MetadataBuffer(List<Metadata> items) {
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    public Metadata get(int position) {
        return mItems.get(position);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return mItems.iterator();
    }

    public void release() {
        mItems.clear();
    }
}

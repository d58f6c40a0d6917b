// Stand-in for Firebase Realtime Database, which is not served: a read value and its children.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;

public class DataSnapshot {
    private final Object mValue;
    private final List<DataSnapshot> mChildren;

    DataSnapshot(Object value, List<DataSnapshot> children) {
        mValue = value;
        mChildren = children == null ? Collections.emptyList() : children;
    }

    public Iterable<DataSnapshot> getChildren() {
        return mChildren;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.isInstance(mValue) ? valueType.cast(mValue) : null;
    }
}

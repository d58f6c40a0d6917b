// Stand-in for Google Play Services Drive, which is not served: the metadata fields a query can test.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField("title");
    public static final SearchableField MIME_TYPE = new SearchableField("mimeType");

    private final String mName;

    private SearchableField(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}

// Stand-in for Google Play Services Drive, which is not served: metadata to set on a created resource.
package com.google.android.gms.drive;

/**
 * Carries only a title and MIME type; build checks nothing, so unset ones stay null.
 */
public final class MetadataChangeSet {
    private final String mTitle;
    private final String mMimeType;

    private MetadataChangeSet(String title, String mimeType) {
        mTitle = title;
        mMimeType = mimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public static class Builder {
        private String mTitle;
        private String mMimeType;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle, mMimeType);
        }
    }
}

// Stand-in for Google Play Services Drive, which is not served: builds query conditions.
package com.google.android.gms.drive.query;

public class Filters {
    public static Filter eq(final SearchableField field, final Object value) {
        return new Filter() {
            @Override
            public String toString() {
                return field.getName() + " = " + value;
            }
        };
    }

    public static Filter not(final Filter toNegate) {
        return new Filter() {
            @Override
            public String toString() {
                return "not (" + toNegate + ")";
            }
        };
    }
}

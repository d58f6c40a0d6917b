// Stand-in for Google Play Services Drive, which is not served: a query condition.
package com.google.android.gms.drive.query;

public interface Filter {
}

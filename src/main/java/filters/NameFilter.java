package filters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name filters, chosen by id. Id 9 picks the ".zip" archives of the old backup format.
 */
public class NameFilter implements FilenameFilter {

    private final int mId;

    public NameFilter(int id) {
        mId = id;
    }

    @Override
    public boolean accept(File dir, String name) {
        switch (mId) {
            case 9:
                return name.endsWith(".zip");
            default:
                return false;
        }
    }
}

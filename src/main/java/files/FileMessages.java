package files;

import java.io.File;

public class FileMessages {

    /**
     * The message followed by the file's path.
     */
    public static String append(File file, StringBuilder message) {
        return message.append(file == null ? "null" : file.getAbsolutePath()).toString();
    }
}

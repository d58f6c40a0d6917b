package assetlib;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

/**
 * Puts a picture the cropper wrote into the image library and gives its id.
 */
public class CroppedImageLoader implements Callable<String> {

    private final File mFile;

    public CroppedImageLoader(File png, int flags) {
        mFile = png;
    }

    @Override
    public String call() throws Exception {
        try (FileInputStream is = new FileInputStream(mFile)) {
            return ImageFiles.savePng(is);
        }
    }
}

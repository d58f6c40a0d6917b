package ou;

/**
 * A bone picture whose pixel buffers do not fit: too large a bone, or memory ran out while
 * copying its pixels.
 */
public class PictureTooBigException extends RuntimeException {

    public PictureTooBigException(String message, Throwable cause) {
        super(message, cause);
    }
}

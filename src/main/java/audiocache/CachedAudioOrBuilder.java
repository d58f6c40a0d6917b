package audiocache;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read side of a cached audio entry: the spoken text, its language and voice gender, and the
 * audio file it was rendered to.
 */
public interface CachedAudioOrBuilder extends MessageLiteOrBuilder {

    String getText();

    ByteString getTextBytes();

    String getLanguage();

    ByteString getLanguageBytes();

    String getGender();

    ByteString getGenderBytes();

    String getFile();

    ByteString getFileBytes();
}

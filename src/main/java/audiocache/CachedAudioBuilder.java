/*
 * Builds an AudioFiles$CachedAudio message in the protobuf-lite builder style. Each setter first
 * calls copyOnWrite, so the builder edits its own copy and not the default instance it was built
 * from. It then stores text, language, gender or file through the message's static assign method
 * and returns the builder for chaining.
 */
package audiocache;

import com.google.protobuf.GeneratedMessageLite;

import test_sound.app.main.AudioFiles$CachedAudio;

public final class CachedAudioBuilder extends GeneratedMessageLite.Builder<AudioFiles$CachedAudio, CachedAudioBuilder> {

    public CachedAudioBuilder(AudioFiles$CachedAudio defaultInstance) {
        super(defaultInstance);
    }

    public CachedAudioBuilder setText(String value) {
        copyOnWrite();
        AudioFiles$CachedAudio.assignText(instance, value);
        return this;
    }

    public CachedAudioBuilder setLanguage(String value) {
        copyOnWrite();
        AudioFiles$CachedAudio.assignLanguage(instance, value);
        return this;
    }

    public CachedAudioBuilder setGender(String value) {
        copyOnWrite();
        AudioFiles$CachedAudio.assignGender(instance, value);
        return this;
    }

    public CachedAudioBuilder setFile(String value) {
        copyOnWrite();
        AudioFiles$CachedAudio.assignFile(instance, value);
        return this;
    }
}

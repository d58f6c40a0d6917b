/*
 * Builds an AudioFiles$CachedAudioList by appending CachedAudio entries one call at a time. Each
 * append copies on write first and returns the builder for chaining.
 */
package audiocache;

import com.google.protobuf.GeneratedMessageLite;

import test_sound.app.main.AudioFiles$CachedAudio;
import test_sound.app.main.AudioFiles$CachedAudioList;

public final class CachedAudioListBuilder extends GeneratedMessageLite.Builder<AudioFiles$CachedAudioList, CachedAudioListBuilder> {

    public CachedAudioListBuilder(AudioFiles$CachedAudioList defaultInstance) {
        super(defaultInstance);
    }

    public CachedAudioListBuilder addObjects(AudioFiles$CachedAudio value) {
        copyOnWrite();
        AudioFiles$CachedAudioList.appendObject(instance, value);
        return this;
    }
}

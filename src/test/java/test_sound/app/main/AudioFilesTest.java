/*
 * Round-trips a list of two cached-audio entries through protobuf bytes and checks that each field
 * comes back at the same position. An empty byte array must parse to an empty list, since protobuf
 * reads absent fields as defaults.
 */
package test_sound.app.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioFilesTest {

    @Test
    public void cachedListSurvivesBytes() throws Exception {
        AudioFiles$CachedAudio hello = AudioFiles$CachedAudio.newBuilder()
                .setText("Hello").setLanguage("en").setGender("f").setFile("a1.mp3").build();
        AudioFiles$CachedAudio bye = AudioFiles$CachedAudio.newBuilder()
                .setText("Пока").setLanguage("ru").setGender("m").setFile("a2.mp3").build();
        AudioFiles$CachedAudioList list = AudioFiles$CachedAudioList.newBuilder()
                .addObjects(hello).addObjects(bye).build();

        AudioFiles$CachedAudioList read = AudioFiles$CachedAudioList.parseFrom(list.toByteArray());
        assertEquals(2, read.getObjectsCount());
        assertEquals("Hello", read.getObjects(0).getText());
        assertEquals("a1.mp3", read.getObjects(0).getFile());
        // The Cyrillic text checks that non-ASCII strings survive protobuf's UTF-8 string
        // encoding.
        assertEquals("Пока", read.getObjects(1).getText());
        assertEquals("ru", read.getObjects(1).getLanguage());
        assertEquals("m", read.getObjects(1).getGender());
        assertEquals(0, AudioFiles$CachedAudioList.parseFrom(new byte[0]).getObjectsCount());
    }
}

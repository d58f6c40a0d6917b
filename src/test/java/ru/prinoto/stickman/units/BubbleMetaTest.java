/*
 * Checks both string forms BubbleMeta reads: the plain form, where the text is everything after
 * the first colon with newlines and quotes kept and "Text" is used when there is no colon, and the
 * JSON form from toString, which must carry every field back.
 */
package ru.prinoto.stickman.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubbleMetaTest {

    @Test
    public void plainFormKeepsTextAfterFirstColonAcrossLines() {
        assertEquals("Hello\n\"world\"", new BubbleMeta("m:Hello\n\"world\"").text);
        // Only the first colon splits: "a:b:c" gives "b:c".
        assertEquals("b:c", new BubbleMeta("a:b:c").text);
        assertEquals("Text", new BubbleMeta("no colon").text);
    }

    @Test
    public void jsonFormRoundTripsEveryField() {
        BubbleMeta meta = new BubbleMeta();
        meta.text = "Hi: there";
        meta.lang = "ru";
        meta.scale = 1.5f;
        meta.oneLiner = true;
        meta.setColor(0x80FF0000);

        BubbleMeta read = new BubbleMeta(meta.toString());
        assertEquals("Hi: there", read.text);
        assertEquals("ru", read.lang);
        assertEquals(1.5f, read.scale, 0f);
        assertEquals(true, read.oneLiner);
        assertEquals(0x80FF0000, read.getColor());
        // Without setColor, the color reads 0xFF000000.
        assertEquals(0xFF000000, new BubbleMeta().getColor());
    }
}

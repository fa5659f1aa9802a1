import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class TextMeasurerTest {

    /** Image.createImage(name) finds files through the running MIDlet, and the loader waits for them. */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * A green font of the test's own: 'A' 5 wide and 7 high, 'B' 6 x 9, '.' 2 x 2, '4' 4 x 9 (the
     * line height and the width of every character without a glyph), and two Cyrillic capitals:
     * Yo 2 x 9 in the plain set, A 3 x 9 in the primary set.
     */
    static TextMeasurer font() throws Exception {
        int[] green = new int[6 * 9];
        java.util.Arrays.fill(green, 0x00FF00);
        ResourceLoaderTest.writePng("tm_font.png", 6, 9, green);
        ResourceLoaderTest.writeResource("tm_font.obj", new ResourceLoaderTest.LE().s("font").i(1)
                .s("tm_font.png").i(6).i(81, 0, 0, 5, 7).i(82, 0, 0, 6, 9).i(263, 0, 0, 2, 2)
                .i(285, 0, 0, 4, 9).i(7, 0, 0, 2, 9).i(41, 0, 0, 3, 9).toByteArray());
        return new TextMeasurer("tm_font.obj", "tm_font.png");
    }

    @Test
    public void measuresGlyphWidthsWithTheFourForMissingGlyphs() throws Exception {
        TextMeasurer font = font();
        assertEquals(9, font.lineHeight);
        assertEquals(11, font.textWidth("AB"));
        assertEquals(15, font.textWidth("A B"));
        assertEquals(4, font.textWidth("C"));
        assertEquals(0, font.textWidth(""));
        assertEquals(8, font.textWidth("ab"));
        // The menu font draws lower case with the capitals' glyphs.
        assertEquals(11, new TextMeasurer("tm_font.obj", "tm_font.png", false, true).textWidth("ab"));
        assertEquals(2, font.textWidth("\u0401"));
        assertEquals(3, new TextMeasurer("tm_font.obj", "tm_font.png", true, false).textWidth("\u0410"));
    }

    @Test
    public void wrapsAtSpacesNewlinesAndAfterStops() throws Exception {
        TextMeasurer font = font();
        // "AB AB" is 26 wide: it fills a line of 26 exactly, and the space after it is dropped.
        assertArrayEquals(new String[] {"AB AB", "AB"}, font.wrapLines("AB AB AB", 26));
        assertArrayEquals(new String[] {"AB AB AB"}, font.wrapLines("AB AB AB", 100));
        assertArrayEquals(new String[] {"AB.", "AB"}, font.wrapLines("AB.AB", 14));
        assertArrayEquals(new String[] {"A", "", "B"}, font.wrapLines("A\n\nB", 100));
        assertNull(font.wrapLines(null, 10));
    }
}

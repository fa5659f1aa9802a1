import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class PainterTest {

    /** Image.createImage(name) finds files through the running MIDlet, and the loader waits for them. */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** An 8 x 4 sheet, red on the left half and blue on the right: frame 0 the whole, frame 1 the blue half. */
    static SpriteEntry sheet() {
        int[] argb = new int[32];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = i % 8 < 4 ? 0xFFFF0000 : 0xFF0000FF;
        }
        SpriteEntry sheet = new SpriteEntry(new Rect[] {new Rect(0, 0, 8, 4), new Rect(4, 0, 4, 4)}, "g", "s");
        sheet.image = Image.createRGBImage(argb, 8, 4, false);
        return sheet;
    }

    /** The pixels from (x, y) on, n steps of (dx, dy): R red, B blue, G green, W white. */
    static String line(Image image, int x, int y, int dx, int dy, int n) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < n; i++, x += dx, y += dy) {
            int rgb = ResourceLoaderTest.pixel(image, x, y);
            out.append(rgb == 0xFF0000 ? 'R' : rgb == 0x0000FF ? 'B' : rgb == 0x00FF00 ? 'G' : rgb == 0xFFFFFF ? 'W' : '?');
        }
        return out.toString();
    }

    @Test
    public void spritesStayOnTheScreenAndInsideThePainterClip() {
        Image screen = Image.createImage(250, 310);
        Graphics g = screen.getGraphics();
        SpriteEntry sheet = sheet();
        Painter.drawSprite(g, sheet, 1, false, 10, 10);
        assertEquals("WBBBBW", line(screen, 9, 10, 1, 0, 6));
        Painter.drawSprite(g, sheet, 0, false, 236, 298);
        assertEquals("WRRRRWW", line(screen, 235, 299, 1, 0, 7));
        assertEquals("RW", line(screen, 237, 299, 0, 1, 2));
        assertEquals(250, g.getClipWidth());

        Painter.setClipRect(52, 50, 3, 10);
        Painter.drawSprite(g, sheet, 0, false, 49, 50);
        Painter.drawSprite(g, sheet, 0, true, 49, 55);
        Painter.setClip(null);
        assertNull(Painter.getClip());
        assertEquals("WWWRBBW", line(screen, 49, 50, 1, 0, 7));
        // Mirrored in place: blue first, then red, cut by the same clip.
        assertEquals("WWWBRRW", line(screen, 49, 55, 1, 0, 7));
        Painter.drawSprite(g, sheet, 0, true, 49, 60);
        assertEquals("BBBBRRRRW", line(screen, 49, 60, 1, 0, 9));
    }

    @Test
    public void tilesFillTheirSpanAndNoMore() {
        Image screen = Image.createImage(240, 300);
        Graphics g = screen.getGraphics();
        SpriteEntry sheet = sheet();
        Painter.tileHorizontal(g, sheet, 1, 10, 10, 200);
        assertEquals("WBBBBBBBBBBW", line(screen, 9, 200, 1, 0, 12));
        Painter.tileVertical(g, sheet, 1, 100, 6, 50);
        assertEquals("WBBBBBBW", line(screen, 50, 99, 0, 1, 8));
    }

    @Test
    public void alignedTextIsCentredAndClippedToItsAreaAndTheOuterClip() throws Exception {
        TextMeasurer font = TextMeasurerTest.font();
        Image screen = Image.createImage(240, 300);
        Graphics g = screen.getGraphics();
        // "AB" is 11 x 9 in a 30 x 15 area at (20, 20): from (29, 23); 'A' is 7 high, centred on the line.
        Painter.drawAlignedText(g, "AB", font, 0, 30, true, true, 20, 20, 30, 15);
        assertEquals("WWWWWWGGGGGGW", line(screen, 28, 23, 1, 0, 13));
        assertEquals("WGGGGGGGGGGGW", line(screen, 28, 24, 1, 0, 13));

        // Too wide for its 10 x 9 area at (100, 100): it starts a space in and is cut at the area's edge.
        Painter.drawAlignedText(g, "ABABAB", font, 0, 30, false, false, 100, 100, 10, 9);
        assertEquals("WWWWWGGGGGGW", line(screen, 99, 101, 1, 0, 12));
        // and scrolls until its end shows.
        Painter.drawAlignedText(g, "ABABAB", font, 1016, 30, false, false, 100, 130, 10, 9);
        assertEquals("WWGGGGGGWWWW", line(screen, 99, 130, 1, 0, 12));

        Rect outer = new Rect(0, 0, 105, 300);
        Painter.setClip(outer);
        Painter.drawAlignedText(g, "ABABAB", font, 0, 30, false, false, 100, 160, 10, 9);
        Rect kept = Painter.getClip();
        Painter.setClip(null);
        assertEquals("WWWWWGWWWWWW", line(screen, 99, 161, 1, 0, 12));
        assertEquals("0 0 105 300", kept.x + " " + kept.y + " " + kept.width + " " + kept.height);
    }
}

/*
 * Checks ResourceLoader and Animation against small files written at run time where the emulated
 * phone reads its resources. LE builds the sheet format's little-endian ints and length-prefixed
 * strings, writePng makes PNGs pixel by pixel and pixel reads one back. The tests cover the
 * big-endian string table, missing files, image lookup by name regardless of case, and sheet
 * entries whose image is shared through a count of users.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ResourceLoaderTest {

    /** Image.createImage(name) finds files through the running MIDlet, and the loader waits for them. */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** Writes a file where the loaders find it: the test classes folder is on the phone's class path. */
    static void writeResource(String name, byte[] data) throws Exception {
        // An existing file of the same name is overwritten, so each run starts from the bytes
        // written here.
        FileOutputStream out = new FileOutputStream(new File("target/test-classes", name));
        out.write(data);
        out.close();
    }

    /** The little-endian ints and byte-counted strings of the sheet and font files. */
    static final class LE extends ByteArrayOutputStream {
        /**
         * Each int goes out as four bytes, lowest first; write keeps only the low 8 bits of its
         * argument, so 0x0102 becomes 02 01 00 00.
         */
        LE i(int... values) {
            for (int v : values) {
                write(v);
                write(v >> 8);
                write(v >> 16);
                write(v >> 24);
            }
            return this;
        }

        LE s(String text) {
            // The length comes first as a 4-byte int, then one byte per char, so only chars below
            // 256 come through whole; "ab" gives 02 00 00 00 61 62.
            i(text.length());
            for (int k = 0; k < text.length(); k++) {
                write(text.charAt(k));
            }
            return this;
        }
    }

    /** Writes a PNG of w x h pixels given row by row as 0xRRGGBB. */
    static void writePng(String name, int w, int h, int... rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The scan stride is w, so rgb holds w * h values row after row.
        image.setRGB(0, 0, w, h, rgb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        writeResource(name, out.toByteArray());
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so that only the 0xRRGGBB part is compared.
        return rgb[0] & 0xFFFFFF;
    }

    private static void writeShort(DataOutputStream out, int v) throws IOException {
        out.writeShort(v);
    }

    @Test
    public void stringTableReadsPlainAndExtendedEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two leading bytes and a short count; each entry is then a short, a byte, a short byte
        // length and that many UTF-8 bytes, the first with 7 and 3 and the second with 0 and 0,
        // and both must read back as their text alone.
        out.writeByte(2);
        out.writeByte(1);
        writeShort(out, 2);
        byte[] first = "Hi {".getBytes("UTF-8");
        writeShort(out, 7);
        out.writeByte(3);
        writeShort(out, first.length);
        out.write(first);
        // Each of these two chars takes two bytes in UTF-8, so the length written is 4, not 2.
        byte[] second = "\u00e9\u0416".getBytes("UTF-8");
        writeShort(out, 0);
        out.writeByte(0);
        writeShort(out, second.length);
        out.write(second);
        writeResource("rl_test.str", bytes.toByteArray());

        ResourceLoader.loadStrings("/rl_test.str");
        assertEquals("Hi {", ResourceLoader.getString(0));
        assertEquals("\u00e9\u0416", ResourceLoader.getString(1));
    }

    @Test
    public void missingResourceOpensNothing() {
        // A missing file gives null rather than an exception.
        assertNull(ResourceLoader.openStream("no_such_file.bin"));
    }

    @Test
    public void aMissingAnimationFailsToLoadAndTakesNoUse() {
        // A missing animation throws IllegalArgumentException, and unloadMap afterwards must still
        // run without error, as no use was counted.
        try {
            Animation.loadMap("no_such_file.anm3");
            fail("loaded a missing animation");
        } catch (IllegalArgumentException e) {
        }
        Animation.unloadMap("no_such_file.anm3");
    }

    /**
     * The timeout bounds loadImage, which keeps retrying while a file cannot be read.
     */
    @Test(timeout = 20000)
    public void imagesAreFoundByTheirNameInItsOwnCase() throws Exception {
        writePng("RL_Upper.PNG", 1, 1, 0x00FF00);
        Image image = ResourceLoader.loadImage("RL_Upper.PNG", true);
        assertEquals(0x00FF00, pixel(image, 0, 0));
        // A lower-case name returns the very same Image, so lookups ignore case; after release, a
        // name in yet another case loads its own file.
        assertSame(image, ResourceLoader.loadImage("rl_upper.png", true));
        ResourceLoader.releaseImage("RL_Upper.PNG");
        writePng("Rl_Upper2.png", 1, 1, 0x0000FF);
        assertEquals(0x0000FF, pixel(ResourceLoader.loadImage("Rl_Upper2.png", true), 0, 0));
    }

    @Test
    public void sheetLoaderPlacesFramesByIndexAndCountsItsUsers() throws Exception {
        int r = 0xFF0000, b = 0x0000FF;
        writePng("rl_sheet.png", 4, 2, r, r, b, b, r, r, b, b);
        // A header string, then 2 images; rl_sheet.png lists 2 frames of five ints each, index, x,
        // y, width and height, so frame 3 is 2x2 at (2,0) and frame 1 is 4x1 at (0,0), while
        // rl_small.png has frame 0 at (1,1).
        writeResource("rl_sheet.obj", new LE().s("header").i(2)
                .s("rl_sheet.png").i(2).i(3, 2, 0, 2, 2).i(1, 0, 0, 4, 1)
                .s("rl_small.png").i(1).i(0, 1, 1, 1, 1).toByteArray());

        SpriteEntry sheet = ResourceLoader.getOrLoadEntry("rl_sheet.obj", "rl_sheet.png");
        // The frame array runs one past the highest index, 3 + 1 = 4, and leaves the unlisted
        // slots 0 and 2 null.
        assertEquals(4, sheet.frames.length);
        assertNull(sheet.frames[0]);
        assertNull(sheet.frames[2]);
        Rect frame = sheet.frames[3];
        assertEquals("2 0 2 2", frame.x + " " + frame.y + " " + frame.width + " " + frame.height);
        assertEquals(4, sheet.frames[1].width);
        SpriteEntry small = ResourceLoader.getOrLoadEntry("rl_sheet.obj", "rl_small.png");
        assertEquals(1, small.frames.length);
        assertEquals(1, small.frames[0].x);
        // The same file and sprite pair gives the same entry object; a sprite the file does not
        // list gives null.
        assertSame(sheet, ResourceLoader.getOrLoadEntry("rl_sheet.obj", "rl_sheet.png"));
        assertNull(ResourceLoader.getOrLoadEntry("rl_sheet.obj", "rl_none.png"));

        // Two users, as a screen and a popup sharing the menu font: the image stays until both let go.
        assertNull(sheet.image);
        // The first loadEntry reads the image: blue at (2,1) and red at (1,0), as written.
        ResourceLoader.loadEntry(sheet);
        Image image = sheet.image;
        assertEquals(4, image.getWidth());
        assertEquals(b, pixel(image, 2, 1));
        assertEquals(r, pixel(image, 1, 0));
        // A second load adds a user, so one unload keeps the image, the second clears it, and a
        // later load reads it again.
        ResourceLoader.loadEntry(sheet);
        ResourceLoader.unloadEntry(sheet);
        assertSame(image, sheet.image);
        ResourceLoader.unloadEntry(sheet);
        assertNull(sheet.image);
        ResourceLoader.loadEntry(sheet);
        assertNotNull(sheet.image);
    }
}

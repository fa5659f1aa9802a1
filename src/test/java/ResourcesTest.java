/*
 * assertFrames and assertSections each load one file, check the listed frames or sections and
 * unload it again, leaving nothing loaded for the next check. The other tests do the same for
 * floor maps, the level object tables, the walk grids, images and sounds, and the string table is
 * checked by id range and by a few required contents. Everything goes through the game's own
 * loaders, so a renamed resource or a shifted index fails here.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Loads every shipped resource (src/main/resources, made by tools/make_resources.py) through the
 * program's own loaders and checks that what the code asks for is there.
 */
@RunWith(OnPhone.class)
public class ResourcesTest {

    /**
     * Guest animation files; only the first, protection, also needs hand and radio sections.
     */
    private static final String[] GUESTS = { "protection", "man_bablo", "man_glas", "npc_task1", "man_rai",
            "girl1", "girl_alcohol1", "girlstol1", "girl_foto1", "girl2", "girlstol2", "girl3", "girl_4",
            "girl_5", "girlstol3", "girlstol4", "girlstol5", "girl_alcohol", "man_roy", "npc_cart", "girl_d1",
            "man_kart", "man_ara", "girl_alcohol2", "girl_foto9", "girl_foto2", "girl_foto4", "man_kart2",
            "man_toy", "man_gr", "npc_ng", "girl_foto3", "man_ded", "girl_alcohol3", "girl_foto5",
            "npc_tolst1" };
    /**
     * Enemy numbers with a card_enemyN.anm3 file to check; 6, 9 and 13 are not in the list.
     */
    private static final int[] ENEMIES = { 1, 2, 3, 4, 5, 7, 8, 10, 11, 12, 14, 15 };
    /**
     * Standing and walking sections in three directions, which every character file checked here
     * must have.
     */
    private static final String[] MOVES = { "stand_d", "stand_u", "stand_r", "go_d", "go_u", "go_r" };

    /**
     * Image.createImage(name) finds files through the current MIDlet's class loader, and
     * ResourceLoader.loadImage retries forever when it fails, so the suite's MIDlet must be running.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void stringsHoldEveryIdTheCodeReads() {
        // Every id from 3 to 344 must exist, the listed ids must also be non-empty, 18 must hold
        // the {appName} placeholder and 4 a dollar sign.
        ResourceLoader.loadStrings("en.str");
        for (int id = 3; id <= 344; id++) {
            assertNotNull("string " + id, ResourceLoader.getString(id));
        }
        int[] read = { 3, 5, 21, 28, 31, 125, 230, 275, 277, 292, 300, 331, 333, 342, 344 };
        for (int i = 0; i < read.length; i++) {
            assertTrue("string " + read[i], ResourceLoader.getString(read[i]).length() > 0);
        }
        assertTrue(ResourceLoader.getString(18).indexOf("{appName}") >= 0);
        assertTrue(ResourceLoader.getString(4).indexOf('$') >= 0);
    }

    private static void assertFrames(String group, String sprite, int[] frames) {
        SpriteEntry entry = ResourceLoader.getOrLoadEntry(group, sprite);
        assertNotNull(group + " " + sprite, entry);
        ResourceLoader.loadEntry(entry);
        assertNotNull(sprite + " image", entry.image);
        for (int i = 0; i < frames.length; i++) {
            assertNotNull(sprite + " frame " + frames[i], entry.frames[frames[i]]);
            Rect r = entry.frames[frames[i]];
            // A frame fits when x + width and y + height are within the image's size; in a 4-wide
            // image x 2 with width 2 fits, x 3 with width 2 does not.
            assertTrue(sprite + " frame " + frames[i] + " inside its image", r.x + r.width <= entry.image.getWidth()
                    && r.y + r.height <= entry.image.getHeight());
        }
        ResourceLoader.unloadEntry(entry);
    }

    private static int[] range(int from, int to) {
        // Both ends are included: range(1, 30) gives 30 values.
        int[] r = new int[to - from + 1];
        for (int i = 0; i < r.length; i++) {
            r[i] = from + i;
        }
        return r;
    }

    @Test
    public void sheetsHoldEveryFrameTheCodeDraws() {
        assertFrames("interface.obj", "interface.png", new int[] { 1, 7, 8, 10, 46, 51, 52, 53, 94, 95 });
        assertFrames("icons.obj", "icons1.png", new int[] { 18, 57, 58 });
        assertFrames("notebook.obj", "notebook.png", new int[] { 1, 2 });
        assertFrames("notebook2.obj", "menu_3.png", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                15, 16, 17, 18, 19, 21, 22, 23 });
        assertFrames("dialog.obj", "dialog.png", new int[] { 16, 25, 26, 54, 58 });
        assertFrames("dialog.obj", "face.png", range(1, 30));
        assertFrames("dialog.obj", "actions.png", new int[] { 62, 63, 68, 80, 81, 82, 83, 84 });
        assertFrames("card_commom.obj", "card_commom.png", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 38, 39, 41, 42,
                47, 48, 49, 50, 51, 52, 53, 54, 55, 57, 58 });
        // The three slot machine variants share their frame lists, except that slot_roll1 needs 7
        // frames and the others 11.
        for (int v = 1; v <= 3; v++) {
            assertFrames("slotmashine" + v + ".obj", "slotmashine" + v + ".png", new int[] { 1, 5, 6, 7, 8, 9,
                    10, 11, 12, 13, 14, 15, 16, 17, 21, 23, 24, 25, 26, 27, 28, 31, 32, 33, 34, 37, 38, 39, 40 });
            assertFrames("slotmashine" + v + ".obj", "slot_roll" + v + ".png", v == 1
                    ? new int[] { 1, 4, 7, 11, 14, 17, 20 } : new int[] { 1, 4, 7, 11, 14, 17, 20, 23, 26, 29, 32 });
            assertFrames("slotmashine" + v + ".obj", "slot_anm" + v + ".png", new int[] { 2, 10, 11, 12, 13, 14,
                    15, 34, 62, 63, 64 });
        }
        String[] fonts = { "font_menu1", "font_dig_1", "font_dig_2", "font_dig_3" };
        for (int i = 0; i < fonts.length; i++) {
            // Each font sheet must have 291 frames, a positive line height and a positive width
            // for a sample with digits, $ and braces.
            TextMeasurer font = new TextMeasurer(fonts[i] + ".obj", fonts[i] + ".png");
            assertEquals(291, font.fontTable.frames.length);
            assertTrue(font.lineHeight > 0);
            assertTrue(font.textWidth("Yes $1234 {ok}") > 0);
        }
    }

    private static void assertSections(String file, String[] sections) {
        Animation.loadMap(file);
        // A 240x300 target like the phone's screen; drawing each section only has to finish
        // without throwing, what it draws is not checked.
        Graphics g = Image.createImage(240, 300).getGraphics();
        for (int i = 0; i < sections.length; i++) {
            assertNotNull(file + " " + sections[i], Animation.getMap(file, sections[i]));
            Animation.drawMap(g, sections[i], file, false, 120, 150, 0L, 0L, true, false);
        }
        Animation.unloadMap(file);
    }

    private static String[] join(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void animationsHoldEverySectionTheCodeAsksFor() {
        assertSections("interface.anm3", new String[] { "5", "vid", "roll", "arrow_r", "arrow_u", "arrow_d",
                "zvezda" });
        assertSections("icons.anm3", new String[] { "pad", "2", "6", "7", "8", "9", "10", "12", "13", "14",
                "15", "16", "18", "20", "22", "23", "24", "26", "27", "28", "29", "30", "31", "32", "33", "34",
                "35", "36", "37", "38" });
        assertSections("pers1.anm3", join(MOVES, new String[] { "dance", "drink" }));
        String[] guestMoves = join(MOVES, new String[] { "happy", "sad", "dance", "drink", "smoke" });
        for (int i = 0; i < GUESTS.length; i++) {
            assertSections(GUESTS[i] + ".anm3", i == 0 ? join(guestMoves, new String[] { "hand", "radio" })
                    : guestMoves);
        }
        // dialog.anm3 only has to load and unload; no section is asked of it.
        assertSections("dialog.anm3", new String[0]);
        assertSections("sm_common.anm3", new String[] { "2", "3", "4", "5", "6", "7", "8", "9", "10" });
        for (int v = 1; v <= 3; v++) {
            assertSections("slot_eff" + v + ".anm3", new String[] { "1", "2", "4", "8", "9", "14" });
            assertSections("slot_anm" + v + ".anm3", new String[] { "roll" });
        }
        assertSections("card_commom.anm3", new String[] { "1", "2" });
        for (int i = 0; i < ENEMIES.length; i++) {
            assertSections("card_enemy" + ENEMIES[i] + ".anm3", new String[] { "2", "4", "5", "6" });
        }
        // Loaded again because assertSections unloaded it; in the gauge section 6 the entry named
        // CENTER gives -21 with the flag true and 19 with it false, and LEFT gives -36 with it
        // true.
        Animation.loadMap("sm_common.anm3");
        Animation gauge = Animation.getMap("sm_common.anm3", "6");
        assertEquals(-21, Animation.indexOfNamedEntry(gauge, true, 0, "CENTER", true));
        assertEquals(19, Animation.indexOfNamedEntry(gauge, false, 0, "CENTER", true));
        assertEquals(-36, Animation.indexOfNamedEntry(gauge, true, 0, "LEFT", true));
        Animation.unloadMap("sm_common.anm3");
    }

    @Test
    public void floorMapsLoad() throws Exception {
        for (int f = 1; f <= 5; f++) {
            // All five floor maps must be 480 x 464, each unloaded before the next is read.
            Camera.loadMap(f + "flor.dmp2");
            assertEquals(480, Camera.getMapWidth());
            assertEquals(464, Camera.getMapHeight());
            Camera.unload();
        }
    }

    @Test
    public void levelObjectsOfEveryFloor() {
        // One load yields a table for each floor; as the messages name them, key 2 is the spawn
        // and a key that splits on '_' into at least four ints starting 100, 1, 0 is the floor
        // manager, as "100_1_0_5" gives {100, 1, 0, 5}.
        ResourceLoader.loadFrameData("geoLevel.geo", 0, 0);
        for (int f = 1; f <= 5; f++) {
            Hashtable table = ResourceLoader.getFrameTable("floor" + f);
            assertNotNull("floor" + f, table);
            assertNotNull("spawn", table.get("2"));
            boolean manager = false;
            for (java.util.Enumeration keys = table.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                int[] parts = StringUtil.splitInts(key, '_');
                manager |= parts.length >= 4 && parts[0] == 100 && parts[1] == 1 && parts[2] == 0;
            }
            assertTrue("floor manager on floor" + f, manager);
        }
        ResourceLoader.clearFrames();
    }

    @Test
    public void walkGridOfEveryFloor() {
        // Loading floor1.pass makes the grids of all five floors available; each must read 1 at
        // (0,0) and 0 at (248,424).
        ResourceLoader.loadImageInfo("floor1.pass");
        for (int f = 1; f <= 5; f++) {
            Object[] grid = ResourceLoader.getImageInfo("floor" + f);
            assertNotNull("floor" + f, grid);
            assertEquals(1, ResourceLoader.readPixel(0, 0, grid, 0, 0));
            assertEquals(0, ResourceLoader.readPixel(248, 424, grid, 0, 0));
        }
        ResourceLoader.clearImageInfo();
    }

    @Test
    public void imagesAndSounds() {
        String[] names = { "logo_thq0.png", "logo_thq1.png", "logo_thq2.png", "logo_thq3.png", "cover.png",
                "sm_combination1.png", "sm_combination2.png", "sm_combination3.png", "card_back1.jpg",
                "card_back5.jpg" };
        // Each image must load and is released at once, so none stays held after the test.
        for (int i = 0; i < names.length; i++) {
            assertNotNull(names[i], ResourceLoader.loadImage(names[i], true));
            ResourceLoader.releaseImage(names[i]);
        }
        // Both MIDI files must be found and hold at least one byte.
        assertTrue(ResourceLoader.readBytes("/mmenu.mid").length > 0);
        assertTrue(ResourceLoader.readBytes("/win1.mid").length > 0);
    }
}

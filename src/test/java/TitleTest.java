/*
 * Drives the emulated phone from start through the logos and the sound question to the title, then
 * through each title entry (achievements, collection, options, help, about and exit), checking the
 * notebook page each one opens. It ends by restarting to see what the settings record brings back.
 * The tests run in name order and share the running game: the sound that e_ turns on is what g_
 * expects in the record. Helpers read private fields through Phone and read the record store
 * directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** The start, the title and its entries, and what the settings record keeps across a restart. */
@RunWith(OnPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    // ---- helpers shared with PauseMenuTest ----

    /** Starts the suite and answers the sound question (5 = yes, RIGHT_SOFT = no) up to the title. */
    static void startToTitle(int soundAnswer) throws Exception {
        Phone.start();
        // Screen 500 with keys going to the notebook (1) is the sound question, and screen 3 with
        // keys at 3 is the title; the short play lets the page settle before the answer.
        Phone.waitFor("the sound question", 60000, () -> Phone.screen() == 500 && Phone.keysTo() == 1);
        Phone.play(300);
        Phone.press(soundAnswer);
        Phone.waitFor("the title", 60000, () -> Phone.screen() == 3 && Phone.keysTo() == 3);
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static NotebookScreen menu() throws Exception {
        return (NotebookScreen) Phone.get(GameSystem.class, "menu");
    }

    /** The open notebook page: its page type, result code and banner. */
    static void assertPage(int pageType, int resultCode, String banner) throws Exception {
        // Keys at 1 mean the notebook has them; the page type, the result code and the banner then
        // identify which page is open.
        assertEquals("keys go to the notebook", 1, Phone.keysTo());
        assertEquals("page type", pageType, Phone.field(menu(), "pageType"));
        assertEquals("result code", resultCode, menu().getResultCode());
        assertEquals("banner", banner, Phone.field(menu(), "bannerText"));
    }

    static String words(String s) {
        // Collapses every whitespace run to one space, so wrapped lines and the unwrapped string
        // compare equal.
        return s.replaceAll("\\s+", " ").trim();
    }

    /** The text a text or confirm page shows (its wrapped lines once drawn), words only. */
    static String shownText() throws Exception {
        // A frame is drawn first so that the page lays out its text; pendingText is returned when
        // set, otherwise the items lines joined with spaces.
        Phone.frame();
        String pending = (String) Phone.field(menu(), "pendingText");
        if (pending != null) {
            return words(pending);
        }
        StringBuffer b = new StringBuffer();
        String[] lines = (String[]) Phone.field(menu(), "items");
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]).append(' ');
        }
        return words(b.toString());
    }

    static int[] titleEntries() throws Exception {
        return (int[]) Phone.field(Phone.get(GameSystem.class, "selector"), "values");
    }

    /** The settings record as writeSave wrote it: four booleans (as 0/1), then four ints. */
    static int[] settingsRecord() throws Exception {
        // Opened without creating it, so record 1 must already exist; the read follows the layout
        // of four booleans, then four ints.
        RecordStore store = RecordStore.openRecordStore("fr98a3fltfgh_55a", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int[] r = new int[8];
            for (int i = 0; i < 4; i++) {
                r[i] = in.readBoolean() ? 1 : 0;
            }
            for (int i = 4; i < 8; i++) {
                r[i] = in.readInt();
            }
            return r;
        } finally {
            // The store is closed even when a read fails.
            store.closeRecordStore();
        }
    }

    /** Title -> Exit -> Yes: the loop ends and the MIDlet is destroyed, as a user leaves the game. */
    static void exitFromTitle() throws Exception {
        Phone.chooseOnTitle(19);
        // Yes ends the loop, which then takes no more keys.
        Phone.canvas.keyPressed(Canvas.KEY_NUM5);
        Phone.play(60);
        Phone.canvas.keyReleased(Canvas.KEY_NUM5);
        // destroyed is a private field of the MIDlet class; the wait needs both the loop stopped
        // and the MIDlet destroyed.
        Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Phone.waitFor("the end of the game", 20000, () -> !GameSystem.isRunning() && destroyed.getBoolean(Phone.midlet));
    }

    // ---- the jobs ----

    @Test
    public void a_startShowsLogosSoundQuestionLoadingAndTitle() throws Exception {
        // Collects every logo index seen at each poll while waiting, so all four logos, 0..3, must
        // have shown at some point.
        Set<Object> logos = new HashSet<Object>();
        Phone.start();
        Phone.waitFor("the sound question", 60000, () -> {
            if (Phone.screen() == 1) {
                logos.add(Phone.get(GameSystem.class, "logoIndex"));
            }
            return Phone.screen() == 500 && Phone.keysTo() == 1;
        });
        for (int i = 0; i < 4; i++) {
            assertTrue("logo " + i, logos.contains(Byte.valueOf((byte) i)));
        }
        // The sound question is page type 1 with result code 11 and no banner.
        assertPage(1, 11, null);
        assertEquals(words(ResourceLoader.getString(30)), shownText());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("no sound", Audio.isEnabled());
        Phone.waitFor("the title", 60000, () -> Phone.screen() == 3 && Phone.keysTo() == 3);
        // The loading screen (the overlay notebook's bar) ran its steps: sounds, then the title's parts.
        assertEquals(4, Phone.field(Phone.get(GameSystem.class, "overlay"), "pageType"));
        // Loading registered two tunes and built the cover image and the picker.
        assertArrayEquals(new String[] { "/mmenu.mid", "/win1.mid" }, (String[]) Phone.get(Audio.class, "names"));
        assertNotNull("cover", Phone.get(GameSystem.class, "coverImage"));
        assertNotNull("picker", Phone.get(GameSystem.class, "selector"));
    }

    @Test
    public void b_titleWithoutAGameOffersNoContinue() throws Exception {
        // Without a game the entries begin with 11, so there is no Continue; the picker wraps, and
        // 4 from the first entry gives the last, 19.
        assertArrayEquals(new int[] { 11, 333, 65, 15, 16, 17, 19 }, titleEntries());
        Dialog selector = (Dialog) Phone.get(GameSystem.class, "selector");
        assertEquals(11, selector.current());
        Phone.press(Canvas.KEY_NUM4);
        assertEquals("left of the first is the last", 19, selector.current());
        // Waits for the slide to end (animStart below zero) before the next press.
        Phone.waitFor("the picker's slide", 5000, () -> ((Integer) Phone.field(selector, "animStart")).intValue() < 0);
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(11, selector.current());
    }

    @Test
    public void c_achievementsListAndAnEntrysPage() throws Exception {
        // Reached as the game reaches them: item 0 is a one-shot, item 10 counts up to 15.
        GameScreen.tryUnlock((byte) 0, 1);
        // Item 0 is reached with 1; item 10 stands at 14 of its 15.
        GameScreen.tryUnlock((byte) 10, 14);
        Phone.chooseOnTitle(333);
        assertPage(8, 22, ResourceLoader.getString(333));
        String[] names = (String[]) Phone.field(menu(), "items");
        assertEquals(16, names.length);
        assertEquals(GameScreen.getItemName(10), names[10]);
        // checked marks the entries not yet reached.
        boolean[] unreached = (boolean[]) Phone.field(menu(), "checked");
        assertFalse("one-shot reached", unreached[0]);
        assertTrue("one-shot not reached", unreached[1]);
        assertTrue("14 of 15 is not reached", unreached[10]);
        // At most 30 presses of 8 to reach entry 10, whose page ends with the progress line.
        for (int i = 0; i < 30 && menu().getSelectedIndex() != 10; i++) {
            Phone.press(Canvas.KEY_NUM8);
        }
        Phone.press(Canvas.KEY_NUM5);
        assertPage(2, 23, GameScreen.getItemName(10));
        assertTrue(shownText(), shownText().endsWith(ResourceLoader.getString(337) + ": 14 / 15"));
        Phone.press(Canvas.KEY_NUM5);
        assertPage(8, 22, ResourceLoader.getString(333));
        assertEquals("back at the entry", 10, menu().getSelectedIndex());
        // # leaves the list and gives the keys back to the title.
        Phone.press(Canvas.KEY_POUND);
        assertEquals(3, Phone.keysTo());
    }

    @Test
    public void d_collectionEmptyThenSortedRecruits() throws Exception {
        Phone.chooseOnTitle(65);
        assertPage(2, 21, ResourceLoader.getString(65));
        assertEquals(words(ResourceLoader.getString(70)), shownText());
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(3, Phone.keysTo());
        // An empty collection shows text page 2 with string 70, and closing it releases the face
        // sheet.
        assertNull("face sheet released", DialogMenu.getFaceSheet());

        // Recruits as the recruit action leaves them: per floor, portrait ids and names.
        setStatic(GameScreen.class, "stageItems", new int[][] { { 12 }, { 27, 3 }, {}, {}, {} });
        // Recruits from two floors are merged and sorted by name, and each portrait id moves with
        // its name.
        setStatic(GameScreen.class, "stageItemNames", new String[][] { { "Mia" }, { "Zoe", "Ann" }, {}, {}, {} });
        try {
            Phone.chooseOnTitle(65);
            assertPage(6, 21, ResourceLoader.getString(65));
            assertArrayEquals(new String[] { "Ann", "Mia", "Zoe" }, (String[]) Phone.field(menu(), "items"));
            assertArrayEquals("faces follow their names", new int[] { 3, 12, 27 }, (int[]) Phone.field(menu(), "values"));
            Phone.play(200);
            Phone.press(Canvas.KEY_NUM5);
            assertEquals(3, Phone.keysTo());
        } finally {
            // Restores empty lists for all five floors so that later tests see no recruits.
            setStatic(GameScreen.class, "stageItems", new int[5][0]);
            setStatic(GameScreen.class, "stageItemNames", new String[5][0]);
        }
    }

    @Test
    public void e_optionsToggleFastModeAndSound() throws Exception {
        assertFalse(GameScreen.isFast());
        Phone.chooseOnTitle(15);
        assertPage(7, 14, ResourceLoader.getString(15));
        assertArrayEquals(new String[] { ResourceLoader.getString(75), ResourceLoader.getString(9) }, (String[]) Phone.field(menu(), "items"));
        // The first line is the timer and the second is sound; 6 on the first line turns the timer
        // off, which is fast mode.
        assertArrayEquals("timer on, sound off", new int[] { 1, 0 }, (int[]) Phone.field(menu(), "values"));
        Phone.press(Canvas.KEY_NUM6);
        assertTrue("timer off = fast", GameScreen.isFast());
        Phone.press(Canvas.KEY_NUM8);
        // 8 moves to the second line, and 4 waits for the scroll before turning sound on.
        Phone.waitFor("the second line", 5000, () -> ((Integer) Phone.field(menu(), "scrollIndex")).intValue() == 1);
        Phone.press(Canvas.KEY_NUM4);
        assertTrue("sound on", Audio.isEnabled());
        assertArrayEquals(new int[] { 0, 1 }, (int[]) Phone.field(menu(), "values"));
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(3, Phone.keysTo());
        assertTrue(GameScreen.isFast());
        assertTrue(Audio.isEnabled());
    }

    @Test
    public void f_helpAndAbout() throws Exception {
        Phone.chooseOnTitle(16);
        assertPage(2, 0, ResourceLoader.getString(16));
        assertEquals(words(ResourceLoader.getString(28)), shownText());
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(3, Phone.keysTo());

        Phone.chooseOnTitle(17);
        assertPage(2, 0, ResourceLoader.getString(17));
        // The about text has {appName} and $ replaced with the name string and the version from
        // the application properties.
        String version = Phone.midlet.getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        String about = ResourceLoader.getString(18).replace("{appName}", ResourceLoader.getString(31)).replace("$", version);
        assertEquals(words(about), shownText());
        Phone.press(Canvas.KEY_POUND);
        assertEquals(3, Phone.keysTo());
    }

    @Test
    public void g_exitAsksThenTheRecordComesBackAtTheNextStart() throws Exception {
        Phone.chooseOnTitle(19);
        // Exit asks first on confirm page 1 with result code 12; # answers No and keeps the game
        // running.
        assertPage(1, 12, null);
        assertEquals(words(ResourceLoader.getString(13)), shownText());
        Phone.press(Canvas.KEY_POUND);
        assertTrue("No keeps the game", GameSystem.isRunning());
        assertEquals(3, Phone.keysTo());

        // Distinct values, so that a swapped field in the record shows.
        GameScreen.setGold(1234);
        // Floor 2 and max floor 3 are set apart so that a swap between them would show in the
        // record.
        GameScreen.setFloorAndRank(2, 3);
        GameScreen.setFood(5);
        exitFromTitle();
        // hasSave, sound, firstLaunch, unlocked, gold, floor, max floor, food
        assertArrayEquals(new int[] { 0, 1, 1, 0, 1234, 2, 3, 5 }, settingsRecord());

        // The next start: values in memory are moved away from the record first, so only the
        // record can bring them back.
        Audio.setEnabled(false);
        // unlocked is set to true, the opposite of the 0 the record holds, and gold, floor and
        // food are cleared.
        setStatic(GameSystem.class, "unlocked", Boolean.TRUE);
        GameScreen.setGold(0);
        GameScreen.setFloorAndRank(0, 0);
        GameScreen.setFood(0);
        Phone.start();
        Phone.waitFor("the sound question", 60000, () -> Phone.screen() == 500 && Phone.keysTo() == 1);
        // The record is read back before the sound question shows.
        assertTrue("sound read back", Audio.isEnabled());
        assertEquals(1234, GameScreen.getGold());
        assertEquals(2, GameScreen.getFloor());
        assertEquals(3, GameScreen.getMaxFloor());
        assertEquals(5, GameScreen.getFood());
        Phone.play(300);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the title", 60000, () -> Phone.screen() == 3 && Phone.keysTo() == 3);
        assertEquals("still no game: no Continue", 11, titleEntries()[0]);
    }
}

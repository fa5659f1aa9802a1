/*
 * Drives one game on the emulated phone from New game through the pause menu, Quit to title and a
 * restart. JUnit runs the tests in name order, so each test starts where the previous one left
 * off. The helpers wait for a playable floor, close hint boxes, walk the pause menu's cursor to an
 * entry by its value, and look for the saved game among the record stores. All screen state is
 * read through Phone's reflective getters, so the tests depend on the game's private field names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** A game from New game on: the pause menu and its entries, Quit to title, and the saved game. */
@RunWith(OnPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

    /**
     * Name of the record store whose presence progressSaved looks for; test f expects it to appear
     * only after Quit to title.
     */
    static final String PROGRESS = "dsf&6576v_dfgf23-dp2";

    @BeforeClass
    public static void start() throws Exception {
        // The title is reached once for the whole class, passing the right soft key, and every
        // later test builds on the state the one before it left, which is why the method names
        // carry letter prefixes.
        TitleTest.startToTitle(Phone.RIGHT_SOFT);
    }

    static void waitForFloor() throws Exception {
        // Screen 5 with keys going to the game (2) marks a playable floor; loading can take long,
        // hence the minute's limit.
        Phone.waitFor("a floor", 60000, () -> Phone.screen() == 5 && Phone.keysTo() == 2);
        // A few hundred milliseconds of frames give anything shown on arrival, such as a hint box,
        // time to appear before closeHints runs.
        Phone.play(300);
        closeHints();
    }

    static void closeHints() throws Exception {
        // Presses 5 until no hint box is left, at most 40 times, so a box that keeps coming back
        // cannot hang the test; the loop ends quietly either way.
        for (int i = 0; i < 40 && Phone.get(GameScreen.class, "hintBox") != null; i++) {
            Phone.press(Canvas.KEY_NUM5);
        }
    }

    /** Opens the pause menu with the left soft key unless it is open, and chooses the entry. */
    static void choosePause(int entry) throws Exception {
        // keysTo 1 means a notebook page holds the keys, which is how the open pause menu shows;
        // otherwise the left soft key opens it.
        if (Phone.keysTo() != 1) {
            Phone.press(Phone.LEFT_SOFT);
        }
        TitleTest.assertPage(3, 3, null);
        // values lists the entry ids in menu order, and the loop finds the row of the wanted one;
        // an id that is not listed runs past the end and throws ArrayIndexOutOfBoundsException.
        int[] values = (int[]) Phone.field(TitleTest.menu(), "values");
        int at = 0;
        while (values[at] != entry) {
            at++;
        }
        // Moves one row per press, 8 when the row is further down and 2 when it is further up, and
        // re-reads the selection after each press; 5 then picks the entry.
        while (TitleTest.menu().getSelectedIndex() != at) {
            Phone.press(TitleTest.menu().getSelectedIndex() < at ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
        Phone.press(Canvas.KEY_NUM5);
    }

    static boolean progressSaved() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet owns no stores, hence the check before the
        // lookup.
        return stores != null && Arrays.asList(stores).contains(PROGRESS);
    }

    @Test
    public void a_newGameWithoutASaveStartsAtOnce() throws Exception {
        // 11 is New game; with no saved game it starts at once, without the confirmation page that
        // Phone.newGame allows for.
        Phone.chooseOnTitle(11);
        waitForFloor();
        assertEquals(150, GameScreen.getGold());
        // hasSave, sound, firstLaunch, unlocked, gold, floor, max floor, food
        assertArrayEquals(new int[] { 0, 0, 0, 1, 150, 0, 0, 0 }, TitleTest.settingsRecord());
    }

    @Test
    public void b_pauseMenuStopsTheGameUntilResume() throws Exception {
        // Opening the menu sets GameSystem.paused; both # and Resume must clear it and give the
        // keys back to the game.
        Phone.press(Phone.LEFT_SOFT);
        TitleTest.assertPage(3, 3, null);
        // The seven entries in menu order; choosePause finds its rows by these values.
        assertArrayEquals(new int[] { 10, 99, 333, 65, 15, 16, 20 }, (int[]) Phone.field(TitleTest.menu(), "values"));
        assertEquals(Boolean.TRUE, Phone.get(GameSystem.class, "paused"));
        Phone.press(Canvas.KEY_POUND);
        assertEquals("# resumes", 2, Phone.keysTo());
        assertEquals(Boolean.FALSE, Phone.get(GameSystem.class, "paused"));
        choosePause(10);
        assertEquals("Resume", 2, Phone.keysTo());
        assertEquals(Boolean.FALSE, Phone.get(GameSystem.class, "paused"));
    }

    @Test
    public void c_currentQuestAndHelpShowTheGamesTexts() throws Exception {
        // With no quest yet, Current quest shows string 69; 5 closes the page and help then
        // follows the same way.
        choosePause(99);
        TitleTest.assertPage(2, 0, ResourceLoader.getString(99));
        assertEquals("no quest yet", TitleTest.words(ResourceLoader.getString(69)), TitleTest.shownText());
        Phone.press(Canvas.KEY_NUM5);
        choosePause(16);
        TitleTest.assertPage(2, 20, ResourceLoader.getString(16));
        assertEquals(TitleTest.words(ResourceLoader.getString(278)), TitleTest.shownText());
        Phone.press(Canvas.KEY_NUM5);
        TitleTest.assertPage(3, 3, null);
        Phone.press(Canvas.KEY_POUND);
        assertEquals(2, Phone.keysTo());
    }

    @Test
    public void d_achievementsAndCollectionGoBackToThePauseMenu() throws Exception {
        // Achievements opens a sub page with 5, and 5 there goes back; # then returns to the pause
        // menu with the nesting count menuDepth back at 0.
        choosePause(333);
        TitleTest.assertPage(8, 22, ResourceLoader.getString(333));
        Phone.press(Canvas.KEY_NUM5);
        TitleTest.assertPage(2, 23, GameScreen.getItemName(0));
        Phone.press(Canvas.KEY_NUM5);
        TitleTest.assertPage(8, 22, ResourceLoader.getString(333));
        Phone.press(Canvas.KEY_POUND);
        TitleTest.assertPage(3, 3, null);
        assertEquals(0, Phone.get(GameSystem.class, "menuDepth"));
        choosePause(65);
        TitleTest.assertPage(2, 21, ResourceLoader.getString(65));
        assertEquals(TitleTest.words(ResourceLoader.getString(70)), TitleTest.shownText());
        Phone.press(Canvas.KEY_NUM5);
        TitleTest.assertPage(3, 3, null);
        Phone.press(Canvas.KEY_POUND);
        assertEquals(2, Phone.keysTo());
    }

    @Test
    public void e_optionsInGameSetFastMode() throws Exception {
        // Fast mode starts off; 6 on the options page turns it on, and test g expects this to
        // survive a restart.
        assertFalse(GameScreen.isFast());
        choosePause(15);
        TitleTest.assertPage(7, 14, ResourceLoader.getString(15));
        Phone.press(Canvas.KEY_NUM6);
        assertTrue(GameScreen.isFast());
        Phone.press(Canvas.KEY_NUM5);
        TitleTest.assertPage(3, 3, null);
        Phone.press(Canvas.KEY_POUND);
        assertEquals(2, Phone.keysTo());
    }

    @Test
    public void f_quitToTitleSavesAndNewGameThenAsks() throws Exception {
        // No saved game yet: quitting is what writes it.
        assertFalse(progressSaved());
        choosePause(20);
        // The first Quit to title only asks; # cancels back to the pause menu, and the second time
        // 5 confirms and leads to the title.
        TitleTest.assertPage(1, 6, null);
        assertEquals(TitleTest.words(ResourceLoader.getString(14)), TitleTest.shownText());
        Phone.press(Canvas.KEY_POUND);
        TitleTest.assertPage(3, 3, null);
        choosePause(20);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the title", 60000, () -> Phone.screen() == 3 && Phone.keysTo() == 3);
        assertTrue("progress saved", progressSaved());
        // Once a save exists, Continue (10) heads the title entries.
        assertEquals("Continue comes first", 10, TitleTest.titleEntries()[0]);

        // New game now asks first with string 12; # declines, keeps the title and leaves the saved
        // store in place.
        Phone.chooseOnTitle(11);
        TitleTest.assertPage(1, 1, "");
        assertEquals(TitleTest.words(ResourceLoader.getString(12)), TitleTest.shownText());
        Phone.press(Canvas.KEY_POUND);
        assertEquals(3, Phone.keysTo());
        assertTrue("the saved game stays", progressSaved());
    }

    @Test
    public void g_nextStartReadsTheGameBackAndContinueLoadsIt() throws Exception {
        // Leaves the MIDlet and starts it again, so the values checked after the restart can only
        // come from the record stores.
        TitleTest.exitFromTitle();
        // Moved away from what was saved, so only the records can bring them back.
        GameScreen.setFastMode(false);
        TitleTest.setStatic(GameSystem.class, "unlocked", Boolean.FALSE);
        GameScreen.setGold(0);
        TitleTest.startToTitle(Phone.RIGHT_SOFT);
        assertEquals("Continue", 10, TitleTest.titleEntries()[0]);
        assertTrue("fast mode read back", GameScreen.isFast());
        assertEquals(150, GameScreen.getGold());
        Phone.chooseOnTitle(10);
        waitForFloor();
        // Continue reloads floor 0 with fast mode still on.
        assertEquals(0, GameScreen.getFloor());
        assertTrue(GameScreen.isFast());
    }

    @Test
    public void h_paytableInASlotMachine() throws Exception {
        // Walk up from the spawn point into the middle slot machine and start it.
        Actor player = (Actor) Phone.get(GameScreen.class, "player");
        // keyPressed and keyReleased are called directly instead of press, so 2 stays held while
        // frames run and the player keeps walking; each round stops at a target or a hint box,
        // which is closed before trying again.
        while (player.getTarget() == null) {
            Phone.canvas.keyPressed(Canvas.KEY_NUM2);
            Phone.waitFor("the machine", 20000, () -> player.getTarget() != null || Phone.get(GameScreen.class, "hintBox") != null);
            Phone.canvas.keyReleased(Canvas.KEY_NUM2);
            Phone.play(100);
            closeHints();
        }
        // Kind 1 is the slot machine the walk is meant to reach.
        assertEquals("a slot machine", 1, player.getTarget().getKind());
        Phone.press(Canvas.KEY_NUM5);
        closeHints();
        // Popups that open when the machine starts are each confirmed with 5 until none is left.
        while (Phone.get(GameScreen.class, "popup") != null) {
            Phone.play(300);
            Phone.press(Canvas.KEY_NUM5);
        }
        // The machine screen shows as isCardActive with keys going to the game; 2.5 seconds of
        // frames pass before the pause menu is opened over it.
        Phone.waitFor("the slot machine", 60000, () -> GameScreen.isCardActive() && Phone.keysTo() == 2);
        closeHints();
        Phone.play(2500);

        // Inside the machine the pause menu offers entry 72; choosing it gives the keys back to
        // the game and puts a dialog titled with string 72 on the active task.
        choosePause(72);
        assertEquals(2, Phone.keysTo());
        DialogMenu paytable = (DialogMenu) Phone.field(Phone.get(GameScreen.class, "activeTask"), "dialog");
        assertNotNull("the paytable opens", paytable);
        assertEquals(ResourceLoader.getString(72), Phone.field(paytable, "title"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The jobs on a floor, played with keys from the title's New game on, in the order a player meets
 * them: arrival, walking, touching, the action menu, purchases, the handout, the chance actions, a
 * quest, the floor goal and the way up and down. Money and points are set through GameScreen's own
 * setters where a job needs more than a new game has.
 */
@RunWith(OnPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FloorTest {
    /** Recruit outcomes seen (success, failure): on the first floor, or else on the second. */
    private static final boolean[] recruits = new boolean[2];

    @BeforeClass
    public static void toFirstFloor() throws Exception {
        Phone.startToTitle();
        Phone.newGame();
    }

    // ---- reading the floor -----------------------------------------------------------------

    static Object gs(String name) throws Exception {
        return Phone.get(GameScreen.class, name);
    }

    static int now() throws Exception {
        return ((Integer) gs("now")).intValue();
    }

    static Actor player() throws Exception {
        return (Actor) gs("player");
    }

    static DialogMenu popup() throws Exception {
        return (DialogMenu) gs("popup");
    }

    static DialogMenu hintBox() throws Exception {
        return (DialogMenu) gs("hintBox");
    }

    static int[] menu() throws Exception {
        return (int[]) gs("actionMenu");
    }

    static Actor quest(int i) throws Exception {
        return ((Actor[]) gs("actors"))[i];
    }

    /** The text a popup shows, without the line breaks its wrapping made. */
    static String text(DialogMenu d) throws Exception {
        String s = (String) Phone.field(d, "pendingText");
        if (s == null) {
            String[] lines = (String[]) Phone.field(d, "wrappedLines");
            s = lines == null ? "" : String.join("", lines);
        }
        return s.replaceAll("\\s", "");
    }

    /** Whether the popup shows one of the count strings from first on (the game picks one). */
    static boolean shows(DialogMenu d, int first, int count) throws Exception {
        for (int id = first; id < first + count; id++) {
            if (d != null && text(d).equals(ResourceLoader.getString(id).replaceAll("\\s", ""))) {
                return true;
            }
        }
        return false;
    }

    static Actor guest(int type) throws Exception {
        Vector sprites = (Vector) gs("sprites");
        for (int i = 0; i < sprites.size(); i++) {
            Actor a = (Actor) sprites.elementAt(i);
            if (a.getKind() == 100 && a.getType() == type && a.getIndex() == 0) {
                return a;
            }
        }
        throw new AssertionError("no guest of type " + type);
    }

    /** The hook of the action on the guest: {id, cost, value, time used}, or null. */
    static int[] hook(Actor a, int action) {
        int[] hooks = a.getActions();
        for (int i = 0; hooks != null && i < hooks.length; i += 4) {
            if (hooks[i] == action) {
                return new int[] {hooks[i], hooks[i + 1], hooks[i + 2], hooks[i + 3]};
            }
        }
        return null;
    }

    // ---- keys ------------------------------------------------------------------------------

    /**
     * Shows a frame and waits until the game loop has taken the step it allows: the loop steps on
     * its own thread after each paint, and state read before the step ends may be half made.
     */
    static void step() throws Exception {
        Object lock = Phone.field(Phone.canvas, "lock");
        Field done = GameSystem.class.getDeclaredField("frameDone");
        done.setAccessible(true);
        Phone.frame();
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (lock) {
                if (!done.getBoolean(null)) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop did not step");
            }
            Thread.sleep(1);
        }
    }

    static void play(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    static void waitFor(String what, long millis, Phone.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    /** Puts the key down or up and waits until the game loop has taken it. */
    static void key(int code, final boolean down) throws Exception {
        if (down) {
            Phone.canvas.keyPressed(code);
        } else {
            Phone.canvas.keyReleased(code);
        }
        waitFor("the key to be taken", 5000,
                () -> ((Integer) Phone.get(GameSystem.class, down ? "pendingPress" : "pendingRelease")).intValue() == 2147483642);
    }

    static void press(int code) throws Exception {
        key(code, true);
        step();
        key(code, false);
        step();
    }

    static void hold(int code, long ms) throws Exception {
        key(code, true);
        play(ms);
        key(code, false);
        step();
    }

    /** Closes the hint box, if one shows, with 5. */
    static void closeHint() throws Exception {
        if (hintBox() == null) {
            return;
        }
        waitFor("the hint to open", 3000, () -> hintBox() == null || hintBox().isActive());
        press(Canvas.KEY_NUM5);
        waitFor("the hint to close", 3000, () -> hintBox() == null);
    }

    /** Answers the open popup with the key and waits for it to go. */
    static void answer(int key) throws Exception {
        closeHint();
        final DialogMenu d = popup();
        assertNotNull("a popup", d);
        waitFor("the popup to open", 3000, () -> d.isActive());
        press(key);
        waitFor("the popup to close", 3000, () -> popup() != d);
        closeHint();
    }

    static void moveCursor(int[] menu, int slot, int key) throws Exception {
        for (int i = 0; Math.floorMod(((Integer) gs("menuCursor")).intValue(), menu.length / 4 + 1) != slot; i++) {
            assertTrue("the menu cursor reaches slot " + slot, i <= menu.length / 4);
            press(key);
        }
    }

    /** Closes the action menu, if open, on its close slot. */
    static void closeMenu() throws Exception {
        closeHint();
        int[] menu = menu();
        if (menu == null) {
            return;
        }
        moveCursor(menu, menu.length / 4, Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
    }

    /** Talks to the touched guest with 5 and picks the action with 4; a hint it brings stays open. */
    static void choose(int action) throws Exception {
        if (menu() == null) {
            press(Canvas.KEY_NUM5);
            closeHint();
        }
        int[] menu = menu();
        assertNotNull("the action menu", menu);
        int slot = -1;
        for (int i = 0; i < menu.length; i += 4) {
            if (menu[i] == action) {
                slot = i / 4;
            }
        }
        assertTrue("action " + action + " in the menu", slot >= 0);
        moveCursor(menu, slot, Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM5);
    }

    /** Walks with 4/6, then 2/8, until the player stands within 2 px of the point. */
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 40; i++) {
            closeHint();
            Actor p = player();
            int dx = x - p.getX();
            int dy = y - p.getY();
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
                return;
            }
            if (Math.abs(dx) > 2) {
                hold(dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, Math.min(2000, Math.abs(dx) * 1000 / 70));
            } else {
                hold(dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, Math.min(2000, Math.abs(dy) * 1000 / 70));
            }
        }
        throw new AssertionError("could not walk to " + x + "," + y + ": at " + player().getX() + "," + player().getY());
    }

    /** Walks along the free row at y 240, between the guests' rows, to touch the guest. */
    static void walkToGuest(final Actor g) throws Exception {
        closeMenu();
        walkTo(player().getX(), 240);
        walkTo(g.getX(), 240);
        walkTo(g.getX(), g.getY() < 240 ? g.getY() + 20 : g.getY() - 20);
        waitFor("the guest to be touched", 3000, () -> player().getTarget() == g);
    }

    /** Answers yes to a floor change and waits for the new floor. */
    static void changeFloor(final int to) throws Exception {
        answer(Canvas.KEY_NUM5);
        waitFor("floor " + to, 30000, () -> GameScreen.getFloor() == to && Phone.screen() == 5 && Phone.keysTo() == 2
                && ((Boolean) gs("running")).booleanValue() && ((Byte) gs("phase")).byteValue() == 2
                && ((Byte) gs("subPhase")).byteValue() == 0);
        closeHint();
    }

    /**
     * Tries the action on the guests of the types until a success and a failure have both been
     * seen, or none of them offers it any more. Each guest is first given the mood the action asks
     * for, as it reaches it in play; points steer the chance: at the floor's points goal it is
     * 80 %, at the action's cost 25 %. A success earns points, a failure none. For each outcome
     * seen, after[outcome] holds the guest's mood and when the action was marked used (-2: gone).
     */
    static void tryChance(int action, int mood, int successText, int failureText, int failures, boolean[] seen,
            int[][] after, int... types) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        int goal = ((int[]) gs("floorThresholds"))[GameScreen.getFloor() * 2];
        while (!(seen[0] && seen[1]) && System.currentTimeMillis() < end) {
            Actor g = null;
            boolean offered = false;
            for (int type : types) {
                Actor a = guest(type);
                int[] h = hook(a, action);
                offered |= h != null;
                if (g == null && h != null && h[3] < 0 && a.isReady() && a.getIcon() != 31) {
                    g = a;
                }
            }
            if (!offered) {
                return;
            }
            if (g == null) {
                closeMenu();
                play(1000);
                continue;
            }
            g.setIcon((byte) mood, now());
            walkToGuest(g);
            int[] offer = hook(g, action);
            GameScreen.setFood(seen[0] ? offer[1] : goal);
            int points = GameScreen.getFood();
            choose(action);
            int outcome = shows(popup(), successText, 4) ? 0 : shows(popup(), failureText, failures) ? 1 : -1;
            assertTrue("a success or failure text, not " + (popup() == null ? "none" : text(popup())), outcome >= 0);
            assertEquals("points", points + (outcome == 0 ? 16 + 8 * GameScreen.getFloor() : 0), GameScreen.getFood());
            seen[outcome] = true;
            int[] h = hook(g, action);
            after[outcome] = new int[] {g.getIcon(), h == null ? -2 : h[3]};
            if (h == null) {
                // a recruit is asked no more: offered again, so that a refusal can still be seen
                g.addAction(action, offer[1], offer[2]);
            }
            answer(Canvas.KEY_NUM5);
        }
    }

    // ---- the jobs ----------------------------------------------------------------------------

    @Test
    public void a_arrivalAndHints() throws Exception {
        assertEquals(0, GameScreen.getFloor());
        Actor p = player();
        assertEquals(gs("spawnX"), p.getX());
        assertEquals(gs("spawnY"), p.getY());
        assertEquals(248, p.getX());
        assertEquals(424, p.getY());
        assertEquals(128, Camera.getX());
        assertEquals(164, Camera.getY());
        assertEquals(150, GameScreen.getGold());
        // hint 0 greets the floor; the first step shows hint 1 and stops; later steps show none
        assertTrue(shows(hintBox(), 277, 1));
        assertEquals(ResourceLoader.getString(276), Phone.field(hintBox(), "title"));
        closeHint();
        hold(Canvas.KEY_NUM2, 600);
        assertTrue(shows(hintBox(), 278, 1));
        assertEquals(424, p.getY());
        closeHint();
        hold(Canvas.KEY_NUM2, 600);
        assertNull(hintBox());
        assertTrue(p.getY() < 404);
    }

    @Test
    public void b_walkCameraAndWalls() throws Exception {
        Actor p = player();
        int x = p.getX();
        int y = p.getY();
        hold(Canvas.KEY_NUM2, 800);
        assertEquals(x, p.getX());
        assertTrue(p.getY() < y - 30);
        assertEquals(Math.max(0, Math.min(164, p.getY() - 150)), Camera.getY());
        x = p.getX();
        y = p.getY();
        hold(Canvas.KEY_NUM1, 800);
        assertTrue(p.getX() < x - 20 && p.getY() < y - 20);
        x = p.getX();
        y = p.getY();
        hold(Canvas.KEY_NUM9, 400);
        assertTrue(p.getX() > x + 10 && p.getY() > y + 10);
        x = p.getX();
        hold(Canvas.KEY_NUM6, 800);
        assertTrue(p.getX() > x + 30);
        assertEquals(Math.max(0, Math.min(240, p.getX() - 120)), Camera.getX());
        // the outer ring of cells is wall: the player stops with its half width (6) clear of it
        hold(Canvas.KEY_NUM4, (p.getX() - 22) * 1000 / 70 + 1000);
        assertEquals(22, p.getX());
        assertEquals(0, Camera.getX());
    }

    @Test
    public void c_touchMarksMachineAndGuest() throws Exception {
        walkTo(player().getX(), 240);
        walkTo(96, 240);
        walkTo(96, 134);
        Actor machine = player().getTarget();
        assertNotNull("the machine is marked", machine);
        assertEquals(1, machine.getKind());
        assertEquals(96, machine.getX());
        // the "5" marker (drawn 10 px above the body's top) shows on the screen, below the HUD's 20 px
        assertTrue(machine.getY() - machine.getBodyHeight() - 10 - Camera.getY() >= 20);
        // its cells block the way up
        hold(Canvas.KEY_NUM2, 600);
        assertEquals(132, player().getY());
        Actor ann = guest(4);
        walkToGuest(ann);
        assertSame(ann, player().getTarget());
    }

    @Test
    public void d_actionMenu() throws Exception {
        Actor ann = guest(4);
        walkToGuest(ann);
        press(Canvas.KEY_NUM5);
        assertTrue(shows(hintBox(), 279, 1));
        closeHint();
        assertEquals(4, menu().length);
        assertEquals(9, menu()[0]);
        assertEquals(1, gs("menuCursor"));
        press(Canvas.KEY_NUM4);
        assertEquals(0, gs("menuCursor"));
        press(Canvas.KEY_NUM6);
        assertEquals(1, gs("menuCursor"));
        press(Canvas.KEY_NUM5);
        assertNull(menu());
    }

    @Test
    public void e_purchaseWithoutMoneyThenHandout() throws Exception {
        GameScreen.setFood(300);
        GameScreen.setGold(99);
        // the lender offers the handout, up to a tenth of the floor's money goal, when money is below it
        play(200);
        assertTrue(shows(hintBox(), 280, 1));
        closeHint();
        Actor mia = guest(9);
        walkToGuest(mia);
        choose(30);
        assertEquals(2, popup().getKind());
        assertEquals(text(popup()), "Buyagiftfor$100?Youget16charm.");
        answer(Canvas.KEY_NUM5);
        assertTrue(shows(popup(), 32, 1));
        answer(Canvas.KEY_NUM5);
        assertEquals(99, GameScreen.getGold());
        assertEquals(300, GameScreen.getFood());
        assertTrue(hook(mia, 30)[3] < 0);

        Actor lender = guest(2);
        walkToGuest(lender);
        choose(10);
        assertEquals(4, popup().getKind());
        assertTrue(shows(popup(), 106, 4));
        answer(Canvas.KEY_NUM5);
        assertEquals(150, GameScreen.getGold());
        assertNull(hook(lender, 10));
    }

    @Test
    public void f_purchaseAndHudRolls() throws Exception {
        Actor mia = guest(9);
        walkToGuest(mia);
        choose(30);
        answer(Canvas.KEY_NUM5);
        assertTrue(shows(popup(), 172, 3));
        assertEquals(50, GameScreen.getGold());
        assertEquals(316, GameScreen.getFood());
        assertEquals(28, mia.getIcon());
        // both HUD counters roll their change for 1.5 s, then show the new value
        assertTrue(((Integer) gs("goldRollTime")).intValue() >= 0);
        assertEquals(-100, ((int[]) gs("leftRoll"))[0]);
        assertTrue(((Integer) gs("foodRollTime")).intValue() >= 0);
        assertEquals(16, ((int[]) gs("rightRoll"))[0]);
        answer(Canvas.KEY_NUM5);
        waitFor("the counters to settle", 3000,
                () -> ((Integer) gs("goldRollTime")).intValue() < 0 && ((Integer) gs("foodRollTime")).intValue() < 0);
        assertEquals("50", gs("goldText"));
        assertEquals("316", gs("foodText"));
    }

    @Test
    public void g_chatUp() throws Exception {
        boolean[] seen = new boolean[2];
        int[][] after = new int[2][];
        tryChance(29, 22, 164, 168, 4, seen, after, 8, 9);
        assertTrue("success seen", seen[0]);
        assertTrue("failure seen", seen[1]);
        assertEquals(28, after[0][0]);
        // the one who turned the player down rests, out of reach, for 20 s
        assertEquals(31, after[1][0]);
    }

    @Test
    public void h_compliment() throws Exception {
        boolean[] seen = new boolean[2];
        int[][] after = new int[2][];
        tryChance(16, 2, 156, 160, 4, seen, after, 8, 9);
        assertTrue("success seen", seen[0]);
        assertTrue("failure seen", seen[1]);
        assertEquals(22, after[0][0]);
        assertTrue(after[1][1] >= 0);
    }

    @Test
    public void i_recruit() throws Exception {
        int[][] after = new int[2][];
        tryChance(15, 28, 145, 149, 3, recruits, after, 8, 9);
        // a recruit joins the Collection and is asked no more; a refusal spends the action
        if (after[0] != null) {
            assertEquals(-2, after[0][1]);
            assertTrue(GameScreen.getStageItems(0).length > 0);
            assertEquals(GameScreen.getStageItems(0).length, GameScreen.getStageItemNames(0).length);
        }
        if (after[1] != null) {
            assertTrue(after[1][1] >= 0);
        }
    }

    @Test
    public void j_quest() throws Exception {
        Actor ann = guest(4);
        walkToGuest(ann);
        choose(9);
        assertEquals(5, popup().getKind());
        assertTrue(shows(popup(), 175, 1));
        answer(Canvas.KEY_NUM5);
        assertSame(ann, quest(1));
        assertEquals(36, ann.getIcon());
        final Actor machine = quest(2);
        assertEquals(1, machine.getKind());
        // playing the marked machine once (in and out) does the task
        walkToGuest(machine);
        press(Canvas.KEY_NUM5);
        closeHint();
        answer(Canvas.KEY_NUM5);
        waitFor("the slot machine", 20000,
                () -> ((Byte) gs("subPhase")).byteValue() == 1 && ((Creature) gs("activeTask")).getPrimaryStat() == 3);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM5);
        waitFor("the floor", 20000, () -> ((Byte) gs("subPhase")).byteValue() == 0);
        closeHint();
        // left without a spin: nothing won or lost
        assertEquals(ResourceLoader.getString(59).replace('{', '0').replaceAll("\\s", ""), text(popup()));
        answer(Canvas.KEY_NUM5);
        assertSame(ann, quest(2));
        assertEquals(8, ann.getIcon());
        int points = GameScreen.getFood();
        walkToGuest(ann);
        press(Canvas.KEY_NUM5);
        assertEquals(6, popup().getKind());
        assertTrue(shows(popup(), 176, 1));
        answer(Canvas.KEY_NUM5);
        assertNull(quest(1));
        assertNull(quest(2));
        assertEquals(1, ann.getStage());
        assertEquals(points, GameScreen.getFood());
        closeMenu();
    }

    @Test
    public void k_questDoneAtTheManager() throws Exception {
        // Ann's next task: ask the manager about the next floor; asking counts though he refuses
        Actor ann = guest(4);
        walkToGuest(ann);
        choose(9);
        assertTrue(shows(popup(), 185, 1));
        answer(Canvas.KEY_NUM5);
        Actor manager = guest(1);
        assertSame(manager, quest(2));
        GameScreen.setFood(100);
        walkToGuest(manager);
        choose(6);
        String refusal = text(popup());
        assertTrue(refusal, refusal.endsWith("Youneed$1500and500charm."));
        assertTrue(shows(hintBox(), 292, 1));
        closeHint();
        answer(Canvas.KEY_NUM5);
        assertEquals(0, GameScreen.getMaxFloor());
        assertEquals(110, GameScreen.getFood());
        assertSame(ann, quest(2));
        assertEquals(8, ann.getIcon());
        walkToGuest(ann);
        press(Canvas.KEY_NUM5);
        assertTrue(shows(popup(), 186, 1));
        answer(Canvas.KEY_NUM5);
        assertEquals(2, ann.getStage());
        closeMenu();
    }

    @Test
    public void l_floorGoal() throws Exception {
        GameScreen.setFood(500);
        GameScreen.setGold(1500);
        waitFor("the goal message", 3000, () -> popup() != null);
        assertTrue(shows(popup(), 74, 1));
        assertEquals(1, GameScreen.getMaxFloor());
        answer(Canvas.KEY_NUM5);
        assertEquals(12, popup().getKind());
        assertEquals(text(popup()), (ResourceLoader.getString(332) + ResourceLoader.getString(322)).replaceAll("\\s", ""));
        answer(Canvas.KEY_NUM5);
    }

    @Test
    public void m_nextFloor() throws Exception {
        walkToGuest(guest(1));
        choose(6);
        assertEquals(11, popup().getKind());
        assertTrue(shows(popup(), 104, 1));
        changeFloor(1);
        assertEquals(gs("spawnX"), player().getX());
        assertEquals(gs("spawnY"), player().getY());
        assertEquals(1500, GameScreen.getGold());
    }

    @Test
    public void n_danceAndRecruitUpstairs() throws Exception {
        Actor dancer = guest(21);
        dancer.setIcon((byte) 28, now());
        GameScreen.setFood(600);
        walkToGuest(dancer);
        choose(14);
        assertTrue(shows(popup(), 137, 8));
        answer(Canvas.KEY_NUM5);
        GameScreen.setFood(700);
        choose(14);
        assertEquals(724, GameScreen.getFood());
        assertEquals(28, dancer.getIcon());
        assertTrue(hook(dancer, 14)[3] >= 0);
        closeMenu();
        // recruits not both seen on the first floor's two guests are tried on this floor's three
        tryChance(15, 28, 145, 149, 3, recruits, new int[2][], 11, 18, 21);
        assertTrue("recruit success seen", recruits[0]);
        assertTrue("recruit failure seen", recruits[1]);
    }

    @Test
    public void o_previousFloor() throws Exception {
        walkToGuest(guest(1));
        choose(7);
        assertEquals(11, popup().getKind());
        assertTrue(shows(popup(), 105, 1));
        changeFloor(0);
        assertEquals(1, GameScreen.getMaxFloor());
    }
}

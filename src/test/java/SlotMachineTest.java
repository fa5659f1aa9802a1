/*
 * Drives the slot machines on the game floor with simulated key presses on the emulated phone,
 * reading and forcing the game's private fields to check bets, spins, payouts and the way back to
 * the floor. The tests run in name order and share the one game started in startGame, so each test
 * begins where the previous one left the player, and most end by closing popups. Floor helpers
 * walk the player by holding direction keys, talk with 5 and wait on conditions, while machine
 * helpers read the active SlotMachine's mode, state and dialogs. The payout tests instead build
 * machines directly and call calcPayout with the reels turned to chosen symbols.
 */
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The slot machines on the first floor, played with keys; CardTableTest shares the floor helpers. */
@RunWith(OnPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotMachineTest {
    /**
     * Runs once before all tests: it reaches the title, starts a new game and clears the opening
     * hints and popups, so the first test finds the player free on the floor.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startToTitle();
        Phone.newGame();
        closePopups();
    }

    /**
     * Writes a private field through the Field that Phone.reach returns; the tests use it to force
     * values such as the win chance or the fill before a spin.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Phone.reach(owner, name).set(owner, value);
    }

    /** Calls a private method through a method handle (reflective calls, once inflated, fail to link under the phone's class loader). */
    static Object call(Class<?> owner, Object on, String name, Object... args) throws Exception {
        // Takes the first declared method with the name, so overloads are not told apart; with a
        // null target it is invoked as static, otherwise it is bound to the instance first.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    return on == null ? MethodHandles.lookup().unreflect(m).invokeWithArguments(args)
                            : MethodHandles.lookup().unreflect(m).bindTo(on).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new AssertionError(t);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Reads a GameScreen field by name through Phone.get; every floor query below goes through
     * this.
     */
    static Object floor(String name) throws Exception {
        return Phone.get(GameScreen.class, name);
    }

    static int gold() throws Exception {
        return ((Integer) floor("gold")).intValue();
    }

    static int food() throws Exception {
        return ((Integer) floor("food")).intValue();
    }

    /**
     * The field is a Byte: playMachine waits for 1 inside the machine, and backOnTheFloor waits
     * for 0.
     */
    static int subPhase() throws Exception {
        return ((Byte) floor("subPhase")).byteValue();
    }

    static Actor touching() throws Exception {
        return ((Actor) floor("player")).getTarget();
    }

    /**
     * Linear search of the floor's sprite Vector that returns the first actor matching both kind
     * and type and fails the test when there is none.
     */
    static Actor actor(int kind, int type) throws Exception {
        Vector sprites = (Vector) floor("sprites");
        for (int i = 0; i < sprites.size(); i++) {
            Actor a = (Actor) sprites.elementAt(i);
            if (a.getKind() == kind && a.getType() == type) {
                return a;
            }
        }
        throw new AssertionError("no actor " + kind + "/" + type);
    }

    /** Presses the key until the condition holds: on a busy machine a press now and then goes unseen. */
    static void pressUntil(int key, String what, Phone.Condition until) throws Exception {
        // At most three presses, each followed by a wait of up to 1.5 s; a timeout is swallowed so
        // that the next press can follow, and the final assert reports when all three went unseen.
        for (int i = 0; i < 3 && !until.holds(); i++) {
            Phone.press(key);
            try {
                Phone.waitFor(what, 1500, until);
            } catch (AssertionError again) {
                // pressed once more
            }
        }
        assertTrue(what, until.holds());
    }

    static void closeHints() throws Exception {
        // Up to ten hints in a row; each press of 5 waits until the hint box is gone or accepts
        // keys, so that a press during its opening is not lost.
        for (int i = 0; i < 10 && floor("hintBox") != null; i++) {
            Phone.waitFor("the hint", 5000, () -> floor("hintBox") == null || ((DialogMenu) floor("hintBox")).isActive());
            Phone.press(Canvas.KEY_NUM5);
            Phone.play(300);
        }
    }

    /** Closes the floor's hints and popups (messages, achievements) one by one. */
    static void closePopups() throws Exception {
        // Up to eight rounds, each clearing hints first because a hint can sit over a popup; the
        // method returns once neither is present and otherwise stops quietly after the eighth
        // round.
        for (int i = 0; i < 8; i++) {
            closeHints();
            Phone.waitFor("a popup open or gone", 5000, () -> floor("popup") == null || ((DialogMenu) floor("popup")).isActive());
            if (floor("popup") != null) {
                Phone.press(Canvas.KEY_NUM5);
            }
            Phone.play(300);
            if (floor("popup") == null && floor("hintBox") == null) {
                return;
            }
        }
    }

    /** The floor's popup once it takes keys. */
    static DialogMenu popup() throws Exception {
        closeHints();
        Phone.waitFor("the floor's popup", 5000, () -> floor("popup") != null && ((DialogMenu) floor("popup")).isActive());
        return (DialogMenu) floor("popup");
    }

    static void answer(DialogMenu d, int key) throws Exception {
        // The answer counts once the popup stops being active, so pressUntil repeats the key if
        // the first press is missed.
        pressUntil(key, "the popup answered", () -> !d.isActive());
    }

    /** The words a popup shows. */
    static String text(DialogMenu d) throws Exception {
        String pending = (String) Phone.field(d, "pendingText");
        String[] lines = (String[]) Phone.field(d, "wrappedLines");
        // pendingText wins when set; otherwise the wrapped lines are joined with single spaces,
        // and the result is an empty string when neither is present.
        return pending != null ? pending : lines == null ? "" : String.join(" ", lines);
    }

    /** Holds the key down until the condition holds, as a thumb walking. */
    static void walk(int key, String what, Phone.Condition until) throws Exception {
        // Up to three holds; each one waits for no popup, holds the key until the condition holds
        // or a hint appears, and then releases it.
        for (int tries = 0; tries < 3 && !until.holds(); tries++) {
            Phone.waitFor("no popup", 5000, () -> floor("popup") == null);
            Phone.canvas.keyPressed(key);
            try {
                // A hint box stops the hold early; the release in finally and the closeHints after
                // it let the next try walk on, and the key is never left down after a timeout.
                Phone.waitFor(what, 20000, () -> until.holds() || floor("hintBox") != null);
            } finally {
                Phone.canvas.keyReleased(key);
            }
            Phone.play(60);
            closeHints();
        }
        assertTrue(what, until.holds());
    }

    /** Walks to the row below the actor, across to it, then up until the player touches it. */
    static void walkTo(Actor who) throws Exception {
        Actor me = (Actor) floor("player");
        int x = who.getX();
        // The aim is 50 below the actor, so that the last leg walks up into it and the player ends
        // facing and touching it.
        int y = who.getY() + 50;
        // The vertical leg comes first, then the horizontal one; each leg stops as soon as the
        // coordinate reaches or passes the aim.
        if (me.getY() < y) {
            walk(Canvas.KEY_NUM8, "down to the actor's row", () -> me.getY() >= y);
        } else {
            walk(Canvas.KEY_NUM2, "up to the actor's row", () -> me.getY() <= y);
        }
        if (me.getX() < x) {
            walk(Canvas.KEY_NUM6, "right to the actor", () -> me.getX() >= x);
        } else {
            walk(Canvas.KEY_NUM4, "left to the actor", () -> me.getX() <= x);
        }
        walk(Canvas.KEY_NUM2, "up to the actor", () -> touching() == who);
    }

    /** Presses 5 at what the player touches: an action menu, a popup or a hint opens. */
    static void talk() throws Exception {
        // Popups are closed first so that 5 goes to the touched actor and not to a leftover
        // dialog.
        closePopups();
        pressUntil(Canvas.KEY_NUM5, "an answer", () -> floor("popup") != null || floor("hintBox") != null || floor("actionMenu") != null);
    }

    /** Moves the cursor of the action menu over a visitor to the action and chooses it. */
    static void chooseAction(int action) throws Exception {
        closeHints();
        Phone.waitFor("the action menu", 5000, () -> floor("actionMenu") != null);
        int[] menu = (int[]) floor("actionMenu");
        int index = -1;
        // The menu holds four ints per entry, with the action id first, and the loop keeps the
        // last entry that matches; for example, action 9 at element 4 gives index 4 / 4 = 1.
        for (int i = 0; i < menu.length; i += 4) {
            index = menu[i] == action ? i / 4 : index;
        }
        assertTrue("action " + action + " offered", index >= 0);
        // The cursor is read modulo the entry count plus one, and floorMod keeps a negative cursor
        // in range; for example, with 3 entries a cursor of -1 reads as 3. At most twelve presses
        // of 6 are made.
        for (int i = 0; i < 12 && Math.floorMod(((Integer) floor("menuCursor")).intValue(), menu.length / 4 + 1) != index; i++) {
            Phone.press(Canvas.KEY_NUM6);
        }
        pressUntil(Canvas.KEY_NUM5, "the action chosen", () -> floor("popup") != null || floor("hintBox") != null);
    }

    /** The mini-game's popup of the kind, once it takes keys. */
    static DialogMenu dialog(Creature game, int kind) throws Exception {
        // Waits up to 20 s for the mini-game's own dialog field to hold an active popup of the
        // wanted kind.
        Phone.waitFor("popup kind " + kind, 20000, () -> {
            DialogMenu d = (DialogMenu) Phone.field(game, "dialog");
            return d != null && d.getKind() == kind && d.isActive();
        });
        return (DialogMenu) Phone.field(game, "dialog");
    }

    /** Moves the popup's selection to the option (1..3) and confirms it. */
    static void choose(DialogMenu d, int option) throws Exception {
        // At most three presses of 6, and the assert fails when the option was not reached.
        for (int i = 0; i < 3 && d.getSelected() != option; i++) {
            Phone.press(Canvas.KEY_NUM6);
        }
        assertEquals(option, d.getSelected());
        answer(d, Canvas.KEY_NUM5);
    }

    static int amount(Creature game) throws Exception {
        return ((Integer) Phone.field(game, "amount")).intValue();
    }

    static int bet(Creature game) throws Exception {
        // The bet is kept in the field named speed.
        return ((Integer) Phone.field(game, "speed")).intValue();
    }

    static void backOnTheFloor() throws Exception {
        // The floor counts as reached only when the sub-phase is 0 and no task is active.
        Phone.waitFor("the floor", 20000, () -> subPhase() == 0 && floor("activeTask") == null);
    }

    static SlotMachine machine() throws Exception {
        return (SlotMachine) floor("activeTask");
    }

    static int state() throws Exception {
        // The waits below read state 3 as ready for a bet and state 1 as reels rolling.
        return machine().getPrimaryStat();
    }

    static int mode() throws Exception {
        return ((Byte) Phone.field(machine(), "mode")).byteValue();
    }

    /** Walks to the machine with three reels and five paylines (type 3) and says yes to it. */
    static SlotMachine playMachine() throws Exception {
        closePopups();
        // The walk is skipped when the player already touches the machine, since talk works from
        // where it stands.
        if (touching() != actor(1, 3)) {
            walkTo(actor(1, 3));
        }
        talk();
        DialogMenu ask = popup();
        // The machine's question is a popup of kind 10, and 5 accepts it; the machine is ready
        // once the sub-phase is 1 and the state is 3.
        assertEquals(10, ask.getKind());
        answer(ask, Canvas.KEY_NUM5);
        Phone.waitFor("the machine ready", 20000, () -> subPhase() == 1 && state() == 3);
        return machine();
    }

    /** Spins with the bet button, the chance of a winning line set to always or never. */
    static DialogMenu spin(boolean win) throws Exception {
        set(machine(), "lowChance", Integer.valueOf(win ? 100000 : 0));
        // lowChance was just set to 100000 or 0 to force a win or a loss; 5 starts the spin, and
        // the outcome arrives as the machine's popup of kind 4.
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the reels rolling", 5000, () -> state() == 1);
        return dialog(machine(), 4);
    }

    @Test
    public void a_startingAMachineAsksAndChecksTheMinimumBet() throws Exception {
        walkTo(actor(1, 3));
        talk();
        DialogMenu ask = popup();
        // The question must name the bet limits 15 and 60; # declines, and the floor stays at
        // sub-phase 0 with no popup.
        assertTrue(text(ask), text(ask).contains("15") && text(ask).contains("60"));
        answer(ask, Canvas.KEY_POUND);
        Phone.play(600);
        assertEquals(null, floor("popup"));
        assertEquals(0, subPhase());

        // The player must touch the machine again before the next talk opens its question.
        Phone.waitFor("the machine again", 5000, () -> touching() == actor(1, 3));
        talk();
        popup();
        // Gold is lowered to 10, below the minimum bet, between the question opening and its
        // answer, so accepting brings the refusal text and the floor stays at sub-phase 0.
        GameScreen.setGold(10);
        answer(popup(), Canvas.KEY_NUM5);
        assertEquals(ResourceLoader.getString(32), text(popup()));
        assertEquals(0, subPhase());
        // Gold goes back to 150 for the tests that follow.
        GameScreen.setGold(150);
        closePopups();
    }

    @Test
    public void b_aRoundPlaysOnAndLeavesWithTheResult() throws Exception {
        // The visitor's action 9 gives a pending task of type 1, which later adds food on top of
        // the round's result.
        walkTo(actor(100, 4));
        talk();
        chooseAction(9);
        answer(popup(), Canvas.KEY_NUM5);
        Phone.waitFor("the task taken", 5000, () -> floor("popup") == null);
        assertEquals(Integer.valueOf(1), floor("pendingType"));
        int gold = gold();
        int food = food();

        SlotMachine slot = playMachine();
        // Mode starts at 1; 8 moves to mode 2, where 6 and 5 pick payline row 3, and two presses
        // of 2 go up to mode 0.
        assertEquals(1, mode());
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(2, mode());
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(3, ((Byte) Phone.field(slot, "rowIndex")).byteValue());
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(0, mode());
        Phone.press(Canvas.KEY_NUM6);
        // In mode 0 one press of 6 raises the bet from the starting 15 to 30, and 8 returns to
        // mode 1.
        assertEquals(30, bet(slot));
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(1, mode());

        DialogMenu result = spin(false);
        // A forced loss takes the bet from the amount and leaves tick, the payout, at 0.
        assertEquals(gold - 30, amount(slot));
        assertEquals(0, slot.tick);
        answer(result, Canvas.KEY_NUM5);
        // Play goes on once the machine is back in state 3 with its dialog cleared.
        Phone.waitFor("play on", 5000, () -> state() == 3 && Phone.field(slot, "dialog") == null);

        result = spin(true);
        // On a forced win tick holds the payout, at least the bet of 30; the text shows it and the
        // new amount, for example gold 150 and a win of 80 give 150 - 60 + 80 = 170.
        int won = slot.tick;
        assertTrue("a winning line pays", won >= 30);
        assertTrue(text(result), text(result).contains("" + won) && text(result).contains("" + (gold - 60 + won)));
        // Option 3 of the result popup leaves the machine.
        choose(result, 3);
        backOnTheFloor();
        // Two bets of 30 were made, so a win of 80 gives a net of 20 and gold rises by 20.
        int net = won - 60;
        assertEquals(gold + net, gold());
        // Food rises by 35, and by 16 more plus progress counter 2 only when the net is positive.
        assertEquals(food + 35 + (net > 0 ? 16 : 0), food());
        assertEquals(net > 0 ? 1 : 0, GameScreen.getProgressCounters()[2]);
        // String 59 covers a net of zero or more and string 60 a loss, with { replaced by the
        // absolute net.
        assertEquals(ResourceLoader.getString(net >= 0 ? 59 : 60).replace("{", "" + Math.abs(net)), text(popup()));
        answer(popup(), Canvas.KEY_NUM5);
        // Only a positive net is followed by a popup of kind 12.
        if (net > 0) {
            Phone.waitFor("the achievement", 5000, () -> floor("popup") != null);
            assertEquals(12, popup().getKind());
        }
        closePopups();
    }

    @Test
    public void c_theResultBonusNudgesAReelOrBetsAgain() throws Exception {
        SlotMachine slot = playMachine();
        set(slot, "fill", Byte.valueOf((byte) 100));
        DialogMenu result = spin(false);
        // With fill forced to 100, the losing spin's result preselects option 1, and answering it
        // opens the bonus choice, a popup of kind 2.
        assertEquals(1, result.getSelected());
        answer(result, Canvas.KEY_NUM5);
        choose(dialog(slot, 2), 1);
        // Bonus option 1 is the reel nudge, which the machine shows as secondary stat 5 and
        // tertiary stat 1.
        Phone.waitFor("the reel nudge", 5000, () -> slot.getSecondaryStat() == 5 && slot.getTertiaryStat() == 1);
        // This is the machine's live array, so reads after key presses see its changes.
        int[] stops = (int[]) Phone.field(slot, "reelStops");
        int before = stops[1];
        // 6 moves to reel 1, 5 takes it and 8 turns it back one stop; the right soft key undoes
        // that, and then 5, 2 and 5 turn it one stop forward and confirm through a popup of kind
        // 5.
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(before - 1, stops[1]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(before, stops[1]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM5);
        answer(dialog(slot, 5), Canvas.KEY_NUM5);
        assertEquals(before + 1, stops[1]);
        // After the nudge, tick equals a fresh calcPayout of the new stops.
        assertEquals(call(SlotMachine.class, slot, "calcPayout"), Integer.valueOf(slot.tick));
        result = dialog(slot, 4);
        // This time the result preselects option 2.
        assertEquals(2, result.getSelected());
        answer(result, Canvas.KEY_NUM5);
        Phone.waitFor("play on", 5000, () -> state() == 3 && Phone.field(slot, "dialog") == null);

        set(slot, "fill", Byte.valueOf((byte) 100));
        // Bonus option 2 is the bet again: 6 sets the bet to 30, 5 confirms, and the amount drops
        // by those 30.
        int money = amount(slot);
        answer(spin(false), Canvas.KEY_NUM5);
        choose(dialog(slot, 2), 2);
        Phone.waitFor("the bet again", 5000, () -> slot.getSecondaryStat() == 5 && slot.getTertiaryStat() == 2);
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(30, bet(slot));
        Phone.press(Canvas.KEY_NUM5);
        answer(dialog(slot, 5), Canvas.KEY_NUM5);
        assertEquals(money - 30, amount(slot));
        // Option 3 of the next result leaves the machine.
        choose(dialog(slot, 4), 3);
        backOnTheFloor();
        closePopups();
    }

    @Test
    public void d_thePaytableAndTheBetLimitsThenTheLeaveButton() throws Exception {
        SlotMachine slot = playMachine();
        int gold = gold();
        // The left soft key opens the pause menu, which takes keys (keysTo 1); entry 72 opens the
        // paytable, a popup of kind 6, and * opens the same paytable directly.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause menu", 5000, () -> Phone.keysTo() == 1);
        NotebookScreen menu = (NotebookScreen) Phone.get(GameSystem.class, "menu");
        for (int i = 0; i < 8 && menu.getSelectedValue() != 72; i++) {
            Phone.press(Canvas.KEY_NUM8);
        }
        Phone.press(Canvas.KEY_NUM5);
        answer(dialog(slot, 6), Canvas.KEY_NUM5);
        Phone.waitFor("the paytable closed", 5000, () -> Phone.field(slot, "dialog") == null);
        Phone.press(Canvas.KEY_STAR);
        answer(dialog(slot, 6), Canvas.KEY_NUM5);
        Phone.waitFor("the paytable closed", 5000, () -> Phone.field(slot, "dialog") == null);

        // 2 moves to bet mode, and the bet stays within 15..60: four presses up stop at 60 and
        // four presses down stop at 15.
        Phone.press(Canvas.KEY_NUM2);
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.KEY_NUM6);
        }
        assertEquals(60, bet(slot));
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.KEY_NUM4);
        }
        assertEquals(15, bet(slot));
        // With the bet at 60 and an amount of 50, 5 brings the refusal popup of kind 126 with the
        // same text as in test a; the bet, the amount and the ready state are unchanged.
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM6);
        slot.setAmount(50);
        Phone.press(Canvas.KEY_NUM5);
        DialogMenu refusal = dialog(slot, 126);
        assertEquals(ResourceLoader.getString(32), text(refusal));
        assertEquals(60, bet(slot));
        assertEquals(50, amount(slot));
        assertEquals(3, state());
        // The amount is restored before closing, so leaving returns the same gold, since no spin
        // was played here.
        slot.setAmount(gold);
        answer(refusal, Canvas.KEY_NUM5);
        Phone.waitFor("the message closed", 5000, () -> Phone.field(slot, "dialog") == null);
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        backOnTheFloor();
        assertEquals(gold, gold());
        closePopups();
    }

    /** calcPayout of a machine made as GameScreen makes it, each reel turned to show the symbol on its row. */
    static int payout(int variant, int line, int[] rows, int... symbols) throws Exception {
        // Speeds 10, 40, 10 and reset(0) put a fresh machine of the variant into a known state
        // before rowIndex picks the payline.
        SlotMachine slot = new SlotMachine((byte) variant, 150);
        slot.setSpeeds(10, 40, 10);
        slot.reset(0);
        set(slot, "rowIndex", Byte.valueOf((byte) line));
        // reelStrips is indexed by variant, then by reel; each strip lists symbol ids in stop
        // order.
        byte[][] strips = ((byte[][][]) Phone.get(SlotMachine.class, "reelStrips"))[variant];
        int[] stops = (int[]) Phone.field(slot, "reelStops");
        for (int reel = 0; reel < symbols.length; reel++) {
            int at = 0;
            // Finds the first position of the wanted symbol on this reel's strip, so the symbol
            // has to be on it.
            while (strips[reel][at] != symbols[reel]) {
                at++;
            }
            // The stop is placed rows[reel] positions before the symbol, so the symbol shows on
            // that row; floorMod wraps negatives, for example position 1 and row 2 on a strip of
            // 20 give stop 19.
            stops[reel] = Math.floorMod(at - rows[reel], strips[reel].length);
        }
        return ((Integer) call(SlotMachine.class, slot, "calcPayout")).intValue();
    }

    @Test
    public void threeReelsPayOnTheMiddleRowAndTheDiagonals() throws Exception {
        int[] middle = {1, 1, 1};
        assertEquals(80, payout(1, 1, middle, 4, 4, 4));
        assertEquals(10, payout(1, 1, middle, 20, 20, 20));
        assertEquals(70, payout(1, 1, new int[] {0, 1, 2}, 4, 4, 4));
        assertEquals(40, payout(1, 1, new int[] {2, 1, 0}, 17, 17, 17));
        assertEquals(0, payout(1, 1, middle, 4, 4, 7));
    }

    @Test
    public void fivePaylinesPayOnTheChosenLineOnly() throws Exception {
        assertEquals(100, payout(3, 0, new int[] {0, 0, 0}, 4, 4, 4));
        assertEquals(80, payout(3, 3, new int[] {0, 1, 2}, 7, 7, 7));
        assertEquals(60, payout(3, 4, new int[] {2, 1, 0}, 26, 26, 26));
        assertEquals(0, payout(3, 2, new int[] {0, 0, 0}, 4, 4, 4));
    }

    @Test
    public void fiveReelsPayEachRunOfAlikeSymbolsAndTheBlanksCost() throws Exception {
        int[] row = {1, 1, 1, 1, 1};
        // Variant 2 pays each run of equal adjacent symbols: 4,4,7,11,11 is two pairs of 15 for
        // 30, and 26,26 costs 10 while 4,4 adds 15; four 29s cost 20.
        assertEquals(15, payout(2, 1, row, 4, 4, 7, 11, 14));
        assertEquals(25, payout(2, 1, row, 7, 4, 4, 4, 11));
        assertEquals(100, payout(2, 1, row, 17, 17, 17, 17, 17));
        assertEquals(30, payout(2, 1, row, 4, 4, 7, 11, 11));
        assertEquals(-10 + 15, payout(2, 1, row, 26, 26, 7, 4, 4));
        assertEquals(-20, payout(2, 1, row, 29, 29, 29, 29, 7));
        assertEquals(0, payout(2, 1, row, 4, 7, 11, 14, 17));
    }

    @Test
    public void reachingTheTaskGoalEndsTheGameWithTheGoalMessage() throws Exception {
        SlotMachine slot = new SlotMachine((byte) 3, 150);
        slot.setAmount(150);
        slot.setLimit(30);
        // addWithLimit adds only a change that reaches the limit and returns whether it did: 20 of
        // 30 leaves 150, while 30 gives 180 and sets the goal popup of kind 127.
        assertTrue(!slot.addWithLimit(20));
        assertEquals(150, amount(slot));
        assertTrue(slot.addWithLimit(30));
        assertEquals(180, amount(slot));
        DialogMenu goal = (DialogMenu) Phone.field(slot, "dialog");
        assertEquals(127, goal.getKind());
        assertEquals(ResourceLoader.getString(120), text(goal));

        BlackjackScreen holdem = new BlackjackScreen(150, 2, "card_enemy1.anm3", "card_back1.jpg");
        holdem.setAmount(150);
        // With a negative limit the check turns around: -30 is refused, and -40 is taken, 150 - 40
        // = 110, so the refused -30 was never added.
        holdem.setLimit(-40);
        assertTrue(!holdem.addWithLimit(-30));
        assertTrue(holdem.addWithLimit(-40));
        assertEquals(110, amount(holdem));
    }
}

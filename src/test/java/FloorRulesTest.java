/*
 * Checks floor rules on a new game's first floor through FloorTest's helpers: what a gift costs,
 * how a task is reported and dropped, that each slot machine keeps its own used actions, and that
 * the floor goal needs food and gold together. The tests run in name order on one shared floor, so
 * the task taken in the first test is the one the task test ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The rules under the floor's jobs: what a purchase needs, what moves a task on, the floor goal. */
@RunWith(OnPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FloorRulesTest {

    @BeforeClass
    public static void toFirstFloor() throws Exception {
        // Started once for the class: the title screen, then a new game, with the first hint
        // closed.
        Phone.startToTitle();
        Phone.newGame();
        FloorTest.closeHint();
    }

    @Test
    public void a_purchaseNeedsTheWholePriceAndLeavesTheTaskAlone() throws Exception {
        Actor ann = FloorTest.guest(4);
        FloorTest.walkToGuest(ann);
        FloorTest.choose(9);
        FloorTest.answer(Canvas.KEY_NUM5);
        // Taking the task with action 9 sets the pending task to type 1, with nothing paid yet.
        assertEquals(1, FloorTest.gs("pendingType"));
        assertEquals(0, FloorTest.gs("pendingPaid"));

        // the gift costs $100: the whole of it is enough (one dollar less is refused in FloorTest)
        Actor mia = FloorTest.guest(9);
        GameScreen.setFood(300);
        // Exactly 100 gold and 300 food; after the purchase, gold is 0 and food is 316.
        GameScreen.setGold(100);
        FloorTest.walkToGuest(mia);
        FloorTest.choose(30);
        FloorTest.answer(Canvas.KEY_NUM5);
        assertTrue(FloorTest.shows(FloorTest.popup(), 172, 3));
        FloorTest.answer(Canvas.KEY_NUM5);
        assertEquals(0, GameScreen.getGold());
        assertEquals(316, GameScreen.getFood());
        // hook value 3 at 0 or more marks action 30 as used on this guest, as markActionUsed does
        // in the machine test.
        assertTrue(FloorTest.hook(mia, 30)[3] >= 0);
        // money spent on a gift does not count for a task to play a slot machine
        assertEquals(0, FloorTest.gs("pendingPaid"));
        assertSame(ann, FloorTest.quest(1));
        // The task stays with ann, whose icon is 36.
        assertEquals(36, ann.getIcon());
    }

    @Test
    public void b_taskReportedAndDropped() throws Exception {
        Actor ann = FloorTest.guest(4);
        FloorTest.walkToGuest(ann);
        FloorTest.choose(36);
        assertTrue(FloorTest.shows(FloorTest.popup(), 175, 1));
        FloorTest.answer(Canvas.KEY_NUM5);
        // Action 36 reports the task (popup 175); action 33 drops it after a confirm popup of kind
        // 13 with string 121.
        FloorTest.choose(33);
        assertEquals(13, FloorTest.popup().getKind());
        assertTrue(FloorTest.shows(FloorTest.popup(), 121, 1));
        FloorTest.answer(Canvas.KEY_NUM5);
        assertNull(FloorTest.quest(1));
        assertNull(FloorTest.quest(2));
        assertEquals(0, FloorTest.gs("pendingType"));
        assertEquals(ResourceLoader.getString(69), GameScreen.getMessage());
        assertEquals(9, ann.getIcon());
        assertTrue(FloorTest.hook(ann, 9) != null);
        FloorTest.closeMenu();
    }

    @Test
    public void b_eachMachineKeepsItsOwnActions() throws Exception {
        Vector sprites = (Vector) FloorTest.gs("sprites");
        Vector machines = new Vector();
        for (int i = 0; i < sprites.size(); i++) {
            // Kind 1 picks out the slot machines among the floor's sprites.
            if (((Actor) sprites.elementAt(i)).getKind() == 1) {
                machines.addElement(sprites.elementAt(i));
            }
        }
        assertTrue(machines.size() > 1);
        ((Actor) machines.elementAt(0)).markActionUsed(3, FloorTest.now());
        assertTrue(FloorTest.hook((Actor) machines.elementAt(0), 3)[3] >= 0);
        // Marking action 3 on the first machine leaves the second machine's value at -1.
        assertEquals(-1, FloorTest.hook((Actor) machines.elementAt(1), 3)[3]);
    }

    @Test
    public void c_floorGoalNeedsBothThresholds() throws Exception {
        GameScreen.setFood(500);
        // Each threshold is met alone in turn with the other one short, 1499 gold and then 499
        // food; neither brings a popup, and max floor stays 0.
        GameScreen.setGold(1499);
        FloorTest.play(300);
        GameScreen.setFood(499);
        GameScreen.setGold(1500);
        FloorTest.play(300);
        assertNull(FloorTest.popup());
        assertEquals(0, GameScreen.getMaxFloor());
        // With 500 food and 1500 gold, the goal popup (string 74) appears and max floor becomes 1.
        GameScreen.setFood(500);
        FloorTest.waitFor("the goal message", 3000, () -> FloorTest.popup() != null);
        assertTrue(FloorTest.shows(FloorTest.popup(), 74, 1));
        assertEquals(1, GameScreen.getMaxFloor());
    }
}

/*
 * Runs one floor of the game through static methods that share static state. setScreen is called
 * with step numbers from 0 up to 95 to build the viewport, actors, fonts, map and saved progress.
 * startFloor then gives each actor its actions and enters phase 2. Each update first handles a
 * confirmed dialog, then runs the walking view (subPhase 0), the running SlotMachine or
 * BlackjackScreen (subPhase 1), or a transition (subPhase 2) that counts progress to 100 in steps
 * of 5. handleInput turns keys into movement, menu choices and dialogs, and paint draws the
 * current subPhase. Gold, food and quest state change through setGold, setFood, setPending and
 * addProgress, and load and saveProgress keep them in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static and the constructor is private, so all callers share this one screen
 * state. GameConstants supplies the SPARKLE_* values that spawnSparkles varies for each particle.
 */
public final class GameScreen implements GameConstants {
    /**
     * Screen rectangle behind all layout, culling and camera sizing. init places it at 0,0, and
     * setScreen builds a 240 by 300 one when none exists. destroy sets it back to null, so the
     * next setScreen creates a new one.
     */
    private static Rect viewport;
    /**
     * Top-level state. In 2, update and handleInput do their work. In 4, update saves progress on
     * each call and returns true. Any other value makes update return false once dialog handling
     * is done. setPhase is the writer.
     */
    private static byte phase;
    /**
     * Which view is active while phase is 2. 0 is walking among actors. 1 hands frames, taps and
     * painting to activeTask. 2 is the transition that counts progress to 100 and then switches to
     * actionType through setSubState.
     */
    private static byte subPhase;
    /**
     * The sub-state a transition switches to when progress reaches 100. 0 returns to walking,
     * reloading released resources on the way. 1 starts activeTask and feeds it each progress
     * value through onEvent.
     */
    private static byte actionType;
    /**
     * Transition counter. setActionType resets it to 0, and update adds 5 per frame, so a
     * transition lasts 20 frames. Some values trigger one reload step each.
     */
    private static byte progress;
    /**
     * Set by setScreen step 95 and cleared by destroy. update, paint, handleInput and startFloor
     * do nothing while it is false, and setGold and setFood then skip their animations.
     */
    private static boolean running;
    /**
     * Set by setActionType. When it is true, setSubState(0) calls startFloor. A startFloor issued
     * while resources were unloaded finishes this way once the reload transition ends.
     */
    private static boolean needsRedraw;
    /**
     * Resource names built from the floor number in setScreen step 0. loadLevelDump,
     * restoreCamera, step 40 and loadFloorData each skip their work when their name is empty.
     */
    private static String floorDumpName;
    private static String floorKey;
    private static String floorName;
    /**
     * Marker cells as triples of shorts: x, y and a third value that startFloor sets to 0.
     * setScreen step 40 builds them from kind-12 map entries, and step 50 hands them to every
     * kind-100 actor.
     */
    private static short[] markers = new short[0];
    /**
     * Celebration particles stored as pairs: an even index holds a particle's x SmoothValue and
     * the next index its y. updateSparkles advances them and sets the array to null when all have
     * finished. unloadResources also drops them.
     */
    private static SmoothValue[] sparkles;
    /**
     * floor indexes the five-entry tables below (0 to 4). maxFloor is the highest unlocked floor.
     * update raises it when the top floor's thresholds are met, and applyCardEffects and
     * startFloor compare floor with it.
     */
    private static int floor;
    private static int maxFloor;
    /**
     * Becomes true when unloadResources releases sheets, fonts, map and actor images. While it is
     * true, a return-to-walk transition reloads them over several frames and clears it at progress
     * 95. startFloor defers itself meanwhile.
     */
    private static boolean paused;
    /**
     * Time of the current frame, as passed to update or startFloor. Every icon, cooldown and
     * animation start time here is measured against it.
     */
    private static int now;
    /**
     * Time of the last setPhase call. Looping animations such as markers, arrows and the menu
     * cursor start from it.
     */
    private static int touchTime;
    /**
     * Pending quest, set together by setPending. pendingType selects which addProgress calls
     * count, pendingCost is the goal and pendingPaid the progress so far. pendingLimit is the food
     * completeAction pays, and pendingSubtype, when 0 or more, must equal the extra argument of
     * addProgress.
     */
    private static int pendingCost;
    private static int pendingPaid;
    private static int pendingLimit;
    private static int pendingSubtype = -1;
    /**
     * Type 0 is the idle value that cancelAction sets. resetState uses -1 until a save is read.
     */
    private static int pendingType = 0;
    /**
     * Given to the task through setEnabled when a task starts and whenever setFastMode runs during
     * a task. It is saved with progress.
     */
    private static boolean fastMode;
    /**
     * Set to the claim dialog's option value (1 for action 6, -1 for action 7) just before phase
     * 4. Outside code reads it through getMoveCount.
     */
    private static int moveCount;
    /**
     * Sheets and fonts of the walking view. unloadResources sets them to null, and setScreen step
     * 5 or the reload transition loads them again.
     */
    private static SpriteEntry uiSheet;
    private static SpriteEntry iconSheet;
    private static TextMeasurer digitFont;
    private static TextMeasurer menuFont;
    /**
     * HUD layout from setScreen step 5. leftX and rightX are the x positions of the gold and food
     * panels and topY their top. rowHeight is the panel height, used to centre the digit font
     * vertically.
     */
    private static int leftX;
    private static int rightX;
    private static int topY;
    private static int rowHeight;
    /**
     * Passability data for the floor, loaded by loadFloorData and passed to each actor's update
     * and spawn. Element 3 is an Integer cell size used to snap kind-12 map entries.
     */
    private static Object[] floorData;
    /**
     * cardKey strings of actors whose map entry had a negative kind. startFloor calls
     * disableMovement on each of them.
     */
    private static Vector lockedKeys;
    /**
     * Seven-int counter animations for gold (left) and food (right). [0] is the change shown, [1]
     * the start x, [2] the current x, [3] the end x, [4] the start y, [5] the current y and [6]
     * the end y. setRoller fills them and updateRollers advances them.
     */
    private static int[] leftRoll;
    private static int[] rightRoll;
    /**
     * The controlled actor, created in setScreen step 0 and also first in sprites. getTarget
     * returns the actor it is currently touching.
     */
    private static Actor player;
    /**
     * Open action menu for the touched actor, built by applyCardEffects. Each entry is four ints:
     * action id, food cost or a negative status, a parameter such as a gold price or reward, and
     * the time the action was last used. It is null while no menu is open.
     */
    private static int[] actionMenu;
    /**
     * Where startFloor places the player. It is the viewport centre from setScreen step 15,
     * replaced by a kind-2 map entry in step 40.
     */
    private static int spawnX;
    private static int spawnY;
    /**
     * Menu position. Readers reduce it with floorMod by the entry count plus one, so it wraps, and
     * the extra last slot closes the menu. Example: with 3 entries, a cursor of -1 becomes slot 3,
     * the close slot.
     */
    private static int menuCursor;
    /**
     * Player resources. Change them only through setGold, setFood, addGold and addFood, so that
     * the HUD text, counter animation and dependent icons stay in step.
     */
    private static int gold;
    private static int food;
    /**
     * Start times of the gold and food counter animations, or -1 when idle. update ends each one
     * 1500 ms after it starts, the same span updateRollers interpolates over.
     */
    private static int goldRollTime;
    private static int foodRollTime;
    /**
     * HUD strings, rebuilt on every setGold and setFood call. paint shows them when no counter
     * animation runs.
     */
    private static String goldText;
    private static String foodText;
    /**
     * Time of the last food trade through actions 24 or 26. applyCardEffects blocks both for 45000
     * ms after it. startFloor sets it 45000 ms in the past so they are open at once.
     */
    private static int lastCardTime;
    /**
     * Identity of the quest giver in actors[1] (floor, index, kind, type) and of its target in
     * actors[2], with -1 for none. The identity is saved, and startFloor uses it to find the same
     * actors again after a reload.
     */
    private static int selectedFloor = -1;
    private static int selectedIndex = -1;
    private static int targetFloor = -1;
    private static int targetIndex = -1;
    private static byte selectedKind = -1;
    private static byte selectedType = -1;
    private static byte targetType = -1;
    private static byte targetKind = -1;
    /**
     * All actors of the floor, player included. updateCards re-sorts it by y every frame so paint
     * draws actors lower on screen over those above them.
     */
    private static Vector sprites;
    /**
     * Fixed slots used across methods. [0] is the type-2 actor refreshed on gold changes, [1] the
     * quest giver, [2] the quest target and [3] the type-1 index-0 actor. From [4] up are
     * floor-specific actors placed by startFloor. setScreen step 60 makes it 4 long and startFloor
     * grows it per floor.
     */
    private static Actor[] actors;
    /**
     * The prepared or running SlotMachine or BlackjackScreen. It is created from the menu or from
     * touching a machine and started by the kind-10 dialog. setSubState(0) settles its net result
     * and clears it.
     */
    private static Creature activeTask;
    /**
     * Maps a cardKey to an Integer time when a failed action 29 locked that actor with icon 31.
     * updateCards unlocks the actor 20000 ms later, and startFloor clears the table.
     */
    private static final Hashtable expiryTimes = new Hashtable(10);
    /**
     * Maps a Short actor type to a Byte penalty. startFloor fills it for some types, and a
     * BlackjackScreen created against an actor of that type receives the penalty.
     */
    private static final Hashtable cardStyles = new Hashtable(10);
    /**
     * For each floor, a list of triples indexed by actor tier. floorSlotsFor copies one triple,
     * and tasks receive it as setSpeeds(first, third, second).
     */
    private static final int[][] floorSlots;
    /**
     * Two thresholds per floor: [floor*2] is the food needed and [floor*2+1] the gold needed.
     * Example: floor 0 needs 500 food and 1500 gold, floor 2 needs 3000 food and 50000 gold.
     */
    private static final int[] floorThresholds;
    /**
     * Achievements, indexed like progressCounters. [0] is the name string id and [1] the
     * description string id. [2] is the goal, and [3] is non-zero when progress adds up across
     * calls rather than needing one large value.
     */
    public static final int[][] itemDefs;
    /**
     * Gold price per floor for the food trades, action 24 using rewardsLow and action 26 using
     * rewardsHigh. Both are indexed by floor.
     */
    private static short[] rewardsLow;
    private static short[] rewardsHigh;
    /**
     * Four-int menu entries added in place of action 9 while the actor is the giver but not the
     * target. taskEntry holds action 36 and dropTaskEntry action 33, with zeros elsewhere, so both
     * are free and never used.
     */
    private static final int[] dropTaskEntry;
    private static final int[] taskEntry;
    /**
     * Player position stored by centerCamera and startFloor.
     */
    private static int focusX;
    private static int focusY;
    /**
     * popup is the one open dialog, and every show* helper replaces it. hintBox is a tutorial
     * dialog on top of it: it is painted instead of the popup and gets key input and confirmation
     * handling first.
     */
    private static DialogMenu popup;
    private static DialogMenu hintBox;
    /**
     * Vertical position passed to dialog painting. It is half the viewport height after init, and
     * setScreen step 0 replaces it with the bottom margin.
     */
    private static int popupY;
    /**
     * Text of the open quest. It is repeated when its giver is touched again, returned by
     * getMessage and saved. Resolutions and cancelAction empty it.
     */
    private static String selectedText;
    /**
     * Achievement progress per itemDefs index. tryUnlock advances it, and a finished entry holds
     * exactly its goal.
     */
    private static int[] progressCounters;
    /**
     * Queue of achievement indices waiting to be announced. update announces the head when no
     * popup is open, and the kind-12 dialog removes it.
     */
    private static int[] unlockedItems;
    /**
     * Quest flags and stages per floor, arrays of 5, 4, 7, 4 and 13 ints from ensureDefaults.
     * offerCardAction, completeAction and markCardUsed write them, and startFloor reads them to
     * decide each actor's stage, icons and actions.
     */
    private static int[][] stageState;
    /**
     * Items taken with action 15, per floor. stageItems holds the actor portraits and
     * stageItemNames the actor names at the same positions. Both are grown together and saved
     * together.
     */
    private static int[][] stageItems;
    private static String[][] stageItemNames;
    /**
     * One flag per hint string, 23 in all. showHint sets a flag so each hint appears once, and the
     * flags are saved.
     */
    private static boolean[] shownHints;

    /**
     * Advances one frame. A confirmed dialog is handled first, while now still holds the previous
     * frame's time. Then now is updated and the phase runs. The method returns true when not
     * running or after phase 4 has saved progress, and false otherwise.
     */
    public static final boolean update(final int time) {
        if (!running) {
            return true;
        }
        // A confirmed hint is dismissed before anything else. The popup waiting underneath then
        // gets press(time), the same call showDialogWithOptions makes when it opens a dialog.
        if (hintBox != null) {
            if (hintBox.isConfirmed()) {
                hintBox = null;
                if (popup != null) {
                    popup.press(time);
                }
            }
        }
        else if (popup != null && popup.isConfirmed()) {
            // The popup is cleared before its effects run. Several branches open a new popup
            // through showMessage or showCostMessage, and clearing afterwards would discard it.
            final DialogMenu dialog = popup;
            popup = null;
            // Restores soft keys 10 and -1, the same pair setSubState(0) sets when walking
            // resumes.
            GameSystem.setSoftKeys((byte)10, (byte)-1);
            switch (dialog.getKind()) {
                // Purchase dialog from showPurchaseDialog for actions 20, 30 and 32. The back
                // value is the gold price and the option value the food gained. Only hint state 0
                // buys; other states just close.
                case 2: {
                    if (dialog.getHintState() == 0) {
                        // Short of gold: string 32 is shown and nothing is charged or marked.
                        if (gold < dialog.getBackValue()) {
                            showMessage(ResourceLoader.getString(32), "");
                            break;
                        }
                        final Actor actor = player.getTarget();
                        addGold(-dialog.getBackValue());
                        // Gold spent counts toward a type-13 quest whose subtype matches the actor
                        // type. Action 20 also counts one toward a type-4 quest, the floor-4 quest
                        // set up by type 33 with subtype 32.
                        addProgress(13, dialog.getBackValue(), actor.getType());
                        if (dialog.getAction() == 20) {
                            addProgress(4, 1, player.getTarget().getType());
                        }
                        // The stored time makes applyCardEffects give this action status -37 for
                        // the next 50000 ms.
                        actor.markActionUsed(dialog.getAction(), now);
                        if (dialog.getAction() == 30) {
                            // Action 30 sets icon 28, which applyCardEffects requires for actions
                            // 14 and 15 and for table actions with parameter 0. Actions 20 and 32
                            // set icon 22 instead and count through markCardUsed.
                            actor.setIcon((byte)28, now);
                        }
                        else {
                            actor.setIcon((byte)22, now);
                            markCardUsed(actor);
                        }
                        if (dialog.getAction() != 30) {
                            actor.playAnim((dialog.getAction() == 32) ? "smoke" : "drink", now);
                        }
                        else {
                            actor.playAnim("happy", now);
                        }
                        // Rebuilds the menu with the cursor on the close slot, since the new icon
                        // changes which actions applyCardEffects lists.
                        applyCardEffects(actor, true);
                        addFood(dialog.getOptionValue());
                        showCostMessage(StringUtil.getText(172, 3), actor.getName(), actor.getPortrait());
                    }
                    break;
                }
                // Grants energy() food and does nothing else.
                case 3: {
                    addFood(energy());
                    break;
                }
                // Reward dialog from action 10. The stored option value is added to gold and the
                // menu closes. refreshCard sets that value to the gold shortfall.
                case 4: {
                    setGold(gold + dialog.getOptionValue());
                    clearChoices();
                    break;
                }
                // Open quest offer from showOfferDialog. It is hinted only when the player may
                // decline. With a hint, a non-zero state drops the quest through cancelAction.
                case 5: {
                    if (dialog.hasHint()) {
                        if (dialog.getHintState() != 0) {
                            cancelAction();
                            break;
                        }
                        // A pending type-15 quest, set by floor 3 type 29, completes on
                        // acceptance, so the offer runs again and resolves at once. Otherwise the
                        // speaker becomes the quest giver with icon 36.
                        if (addProgress(15, 1, -1)) {
                            offerCardAction(player.getTarget(), false);
                        }
                        else {
                            selectCard(player.getTarget());
                            player.getTarget().setIcon((byte)36, now);
                        }
                        clearChoices();
                    }
                    break;
                }
                // Information messages that offerCardAction and handleInput re-tag as kind 7 end
                // the contact with the touched actor when confirmed.
                case 7: {
                    player.detach(true, now);
                    break;
                }
                // Food trade from actions 24 and 26. The back value is the floor's gold price and
                // the option value the food gained. Example on floor 0: 45 gold for energy() food.
                case 8: {
                    if (dialog.getHintState() == 0) {
                        if (gold < dialog.getBackValue()) {
                            showMessage(ResourceLoader.getString(32), "");
                            break;
                        }
                        // Starts the 45000 ms cooldown that applyCardEffects applies to actions 24
                        // and 26. The menu is then rebuilt before food and gold change.
                        lastCardTime = now;
                        applyCardEffects(player.getTarget(), false);
                        addFood(dialog.getOptionValue());
                        setGold(gold - dialog.getBackValue());
                        if (dialog.getAction() == 24) {
                            // Action 24 counts toward a type-2 quest, the one floor 0 type 4 sets
                            // at stage 3 with the nearest type-6 actor as target.
                            addProgress(2, 1, -1);
                            player.playAnim("drink", now);
                        }
                    }
                    break;
                }
                // Cost dialog from showCostDialog. A negative back value pays the player: -50
                // passes the gold check, because only positive prices are checked, and addGold(50)
                // follows.
                case 9: {
                    if (dialog.hasHint() && dialog.getHintState() != 0) {
                        break;
                    }
                    if (dialog.getBackValue() > 0 && gold < dialog.getBackValue()) {
                        showMessage(ResourceLoader.getString(32), "");
                        break;
                    }
                    // The speaker becomes the giver, then setPending and addProgress run with the
                    // same amount. For actions 3, 4 and 9, which addProgress sums, the quest
                    // completes at once. Example: action 3 at cost 150 gives pendingPaid 0 + 150
                    // >= 150, and completeAction adds 50 food.
                    selectCard(player.getTarget());
                    addGold(-dialog.getBackValue());
                    setPending(dialog.getAction(), dialog.getBackValue(), dialog.getOptionValue(), -1);
                    if (addProgress(dialog.getAction(), dialog.getBackValue(), player.getTarget().getType())) {
                        // After completion the actor loses quest actions 9 and 8, shows icon 22,
                        // and giver, target and goal are cleared.
                        player.getTarget().removeAction(9);
                        player.getTarget().removeAction(8);
                        player.getTarget().setIcon((byte)22, now);
                        selectCard(null);
                        cancelAction();
                        applyCardEffects(player.getTarget(), true);
                    }
                    break;
                }
                // Start confirmation for activeTask from showChoiceDialog. A non-zero state
                // discards the prepared task.
                case 10: {
                    if (dialog.getHintState() != 0) {
                        activeTask = null;
                        break;
                    }
                    // The task's base speed is the least gold accepted here. With less, string 32
                    // is shown and the task stays prepared.
                    if (gold < activeTask.getBaseSpeed()) {
                        showMessage(ResourceLoader.getString(32), null);
                        break;
                    }
                    // Passes the quest goal to the task as its limit when the quest is about this
                    // game. That covers table variants 2, 1 and 3 for types 8, 7 and 10, type 19
                    // against the target, type 17 with either task, and machine types 6, 16 and
                    // 18. By precedence, pendingCost > pendingPaid guards every arm except the
                    // slot machine one.
                    if (pendingCost > pendingPaid && (activeTask instanceof BlackjackScreen && (pendingType == 8 && ((BlackjackScreen)activeTask).getVariant() == 2 || pendingType == 7 && ((BlackjackScreen)activeTask).getVariant() == 1
                            || pendingType == 10 && ((BlackjackScreen)activeTask).getVariant() == 3 || pendingType == 19 && actors[2] == player.getTarget()) || pendingType == 17)
                            || activeTask instanceof SlotMachine && (pendingType == 6 || pendingType == 16 || pendingType == 18 && actors[2] == player.getTarget())) {
                        // Types 16 and 17 add up over several games, so they pass what remains.
                        // Example: cost 25000 with 10000 paid passes 15000.
                        activeTask.setLimit((pendingType != 16 && pendingType != 17) ? pendingCost : (pendingCost - pendingPaid));
                    }
                    // A type-14 quest counts table losses and passes its goal negated, for example
                    // -25000.
                    if (pendingType == 14) {
                        activeTask.setLimit(-pendingCost);
                    }
                    final Creature finishedTask = activeTask;
                    if (fastMode) {
                        finishedTask.setEnabled(true);
                    }
                    // The task starts with all current gold as its amount. setSubState later adds
                    // its net result back to gold.
                    finishedTask.setAmount(gold);
                    // On floor 4, the machine of type 1 index 3 (the machine the type-18 quest
                    // targets) gets penalty 15 and low chance 25 when it is the touched actor.
                    if (floor == 4 && finishedTask instanceof SlotMachine
                            && (player.getTarget() != null && player.getTarget().getKind() == 1 && player.getTarget().getType() == 1 && player.getTarget().getIndex() == 3)) {
                        finishedTask.setPenalty((byte)15);
                        ((SlotMachine)finishedTask).setLowChance((byte)25);
                    }
                    // Enters the transition toward the task. Leaving the walking view unloads its
                    // resources, so they are reloaded on the way back.
                    setActionType((byte)1, false);
                    break;
                }
                case 11: {
                    // Claim dialog. Acceptance drops any quest, stores the option value (1 or -1)
                    // as moveCount and enters phase 4, which saves progress and makes update
                    // return true.
                    if (dialog.getHintState() == 0) {
                        cancelAction();
                        moveCount = dialog.getOptionValue();
                        setPhase((byte)4, now);
                    }
                    break;
                }
                case 12: {
                    // Removes the announced achievement from the head of the queue. A later update
                    // announces the next one.
                    if (unlockedItems != null && unlockedItems.length > 0) {
                        final int[] rest = new int[unlockedItems.length - 1];
                        System.arraycopy(unlockedItems, 1, rest, 0, unlockedItems.length - 1);
                        unlockedItems = rest;
                    }
                    break;
                }
                case 13: {
                    // Dialog of action 33. Acceptance abandons the quest through cancelAction and
                    // rebuilds the touched actor's menu.
                    if (dialog.getHintState() == 0) {
                        cancelAction();
                        applyCardEffects(player.getTarget(), false);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Set only after dialog handling, so the dialog branches above stamp icons and timers with
        // the previous frame's time.
        now = time;
        switch (phase) {
            case 2: {
                // Counter animations end 1500 ms after they start. paint then shows the plain HUD
                // text again.
                if (goldRollTime >= 0 && time - goldRollTime > 1500) {
                    goldRollTime = -1;
                }
                if (foodRollTime >= 0 && time - foodRollTime > 1500) {
                    foodRollTime = -1;
                }
                switch (subPhase) {
                    case 0: {
                        // Announces the first queued achievement only when no popup is open, with
                        // string 332, the item name and sparkles.
                        if (unlockedItems != null && unlockedItems.length != 0 && popup == null) {
                            popup = new DialogMenu((byte)12);
                            showDialogWithOptions(popup, ResourceLoader.getString(332) + ' ' + getItemName(unlockedItems[0]), ResourceLoader.getString(333));
                            spawnSparkles();
                        }
                        updateCards();
                        if (leftRoll != null) {
                            updateRollers(leftRoll, goldRollTime);
                        }
                        if (rightRoll != null) {
                            updateRollers(rightRoll, foodRollTime);
                        }
                        if (sparkles != null) {
                            updateSparkles();
                        }
                        // The camera follows the player every frame and stays clamped inside the
                        // map.
                        centerCamera();
                        resolveCollisions();
                        // Floor completion check. On the highest unlocked floor, once food and
                        // gold reach that floor's thresholds and achievement 11 + floor unlocks,
                        // the next floor opens unless this is floor 4. The unlock happens once
                        // because that achievement's goal is 1. Example: on floor 0, food 500 and
                        // gold 1500 unlock item 11 and raise maxFloor to 1.
                        if (popup == null && (floor == maxFloor && food >= floorThresholds[floor << 1] && gold >= floorThresholds[(floor << 1) + 1] && tryUnlock((byte)(11 + floor), 1))) {
                            if (maxFloor < 4) {
                                maxFloor++;
                                showMessage(ResourceLoader.getString(74), null);
                            }
                            else {
                                showMessage(ResourceLoader.getString(73), null);
                            }
                            Audio.play(1);
                        }
                        break;
                    }
                    case 1: {
                        // When the task reports it has finished, walking resumes through a
                        // transition of type 0.
                        if (activeTask.update(time)) {
                            setActionType((byte)0, false);
                        }
                        break;
                    }
                    case 2: {
                        // The value from before this frame's increment picks the step, so each
                        // step runs in its own frame. Value 5 loads sheet and fonts, 10 icons, 15
                        // the map, 25 animations, 40 the camera, 60 floor data, 70 actor images
                        // and 80 the camera centre. 95 clears paused.
                        final byte progressValue = progress;
                        switch (actionType) {
                            case 0: {
                                // Reload steps run only when unloadResources released the
                                // resources. Otherwise the transition just counts.
                                if (paused) {
                                    switch (progressValue) {
                                        case 5: {
                                            if (uiSheet == null) {
                                                ResourceLoader.loadEntry(uiSheet = ResourceLoader.getOrLoadEntry("interface.obj", "interface.png"));
                                            }
                                            if (digitFont == null) {
                                                digitFont = new TextMeasurer("font_dig_1.obj", "font_dig_1.png");
                                            }
                                            if (menuFont == null) {
                                                menuFont = new TextMeasurer("font_menu1.obj", "font_menu1.png");
                                            }
                                            break;
                                        }
                                        case 10: {
                                            if (iconSheet == null) {
                                                ResourceLoader.loadEntry(iconSheet = ResourceLoader.getOrLoadEntry("icons.obj", "icons1.png"));
                                            }
                                            break;
                                        }
                                        case 15: {
                                            loadLevelDump();
                                            break;
                                        }
                                        case 25: {
                                            Animation.loadMap("interface.anm3");
                                            Animation.loadMap("icons.anm3");
                                            break;
                                        }
                                        case 40: {
                                            restoreCamera();
                                            break;
                                        }
                                        case 60: {
                                            loadFloorData();
                                            break;
                                        }
                                        case 70: {
                                            if (sprites != null && !sprites.isEmpty()) {
                                                final Enumeration enumeration = sprites.elements();
                                                while (enumeration.hasMoreElements()) {
                                                    ((Actor)enumeration.nextElement()).load();
                                                }
                                            }
                                            break;
                                        }
                                        case 80: {
                                            centerCamera();
                                            break;
                                        }
                                        case 95: {
                                            paused = false;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // While a task is being entered it receives each progress value
                                // through onEvent.
                                activeTask.onEvent(progressValue);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // At 100 the target sub-state takes over. A popup opened during the
                        // transition gets press again with the current time.
                        if ((progress += 5) >= 100) {
                            progress = 100;
                            setSubState(actionType);
                            if (popup != null) {
                                popup.press(time);
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Phase 2 never asks the caller to stop; only phase 4 returns true.
                return false;
            }
            case 4: {
                // Phase 4 saves on every update call and returns true each time.
                saveProgress();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Steps each particle whose start time has passed. The array is dropped once every particle's
     * y value exceeds 300, the height all of them start from.
     */
    private static void updateSparkles() {
        boolean allDone = true;
        for (int i = 0; i < sparkles.length; i += 2) {
            if (sparkles[i + 1].getState() <= 300) {
                allDone = false;
            }
            if (sparkles[i].getStartTime() <= now) {
                sparkles[i].step(now);
                sparkles[i + 1].step(now);
            }
        }
        if (allDone) {
            sparkles = null;
        }
    }

    /**
     * Creates 30 particles as x and y pairs, each with its speed, rise and gravity varied around
     * the GameConstants values. Pairs alternate sides: pair 0 (i = 0) starts at x 0 moving right,
     * pair 1 (i = 2) at x 240 with negated speed. Every y starts at 300. Each particle starts up
     * to 800 ms after now, and its y motion shares that start time.
     */
    private static void spawnSparkles() {
        sparkles = new SmoothValue[60];
        for (int i = 0; i < sparkles.length; i += 2) {
            int speedX = MathUtil.vary(GameConstants.SPARKLE_SPEED, 15, 0);
            final int rise = MathUtil.vary(GameConstants.SPARKLE_RISE, 15, 0);
            final int gravity = MathUtil.vary(GameConstants.SPARKLE_GRAVITY, 15, 0);
            sparkles[i] = new SmoothValue(0, 0);
            if ((i >> 1 & 0x1) == 0x0) {
                sparkles[i].reset(0);
            }
            else {
                sparkles[i].reset(240);
                speedX = -speedX;
            }
            sparkles[i + 1] = new SmoothValue(0, 0);
            sparkles[i + 1].reset(300);
            sparkles[i].moveTo(true, now + MathUtil.random(800), MathUtil.toFixed(speedX), 0L, true);
            // y moves with the varied gravity and the negated rise as its start velocity. The long
            // maximum duration lets it run until updateSparkles drops the array.
            sparkles[i + 1].moveWithVelocity(true, sparkles[i].getStartTime(), 2147483647L, MathUtil.toFixed(gravity), MathUtil.toFixed(-rise));
        }
    }

    /**
     * Switches subPhase. Entering 0 restores soft keys, finishes a deferred startFloor, and
     * settles and clears a finished task. Entering 1 resets the task. subPhase is assigned last,
     * so the value passed here remains even after a nested setActionType set it to 2.
     */
    private static void setSubState(final byte state) {
        GameSystem.resetSoftKeys();
        switch (state) {
            case 0: {
                GameSystem.setSoftKeys((byte)10, (byte)-1);
                // needsRedraw comes from startFloor calling setActionType(0, true) while resources
                // were unloaded.
                if (needsRedraw) {
                    startFloor(now);
                }
                if (activeTask != null) {
                    centerCamera();
                    // The task's net result goes into gold. Message 59 (zero or gain) or 60 (loss)
                    // shows its absolute value in place of '{'.
                    if (activeTask.getNetAmount() != 0) {
                        addGold(activeTask.getNetAmount());
                    }
                    final String template = (activeTask.getNetAmount() >= 0) ? ResourceLoader.getString(59) : ResourceLoader.getString(60);
                    showMessage(StringUtil.replaceChar(template, '{', "" + Math.abs(activeTask.getNetAmount())), "");
                    if (activeTask instanceof SlotMachine) {
                        final SlotMachine slot = (SlotMachine)activeTask;
                        // A slot win grants food equal to energy() and advances achievements: 2
                        // once, 5 and 3 by the amount, and 6 by the amount divided by getMaxSpeed.
                        if (activeTask.getNetAmount() > 0) {
                            addFood(16 + MathUtil.scale(16, floor * 50));
                            tryUnlock((byte)2, 1);
                            tryUnlock((byte)5, activeTask.getNetAmount());
                            tryUnlock((byte)3, activeTask.getNetAmount());
                            tryUnlock((byte)6, activeTask.getNetAmount() / activeTask.getMaxSpeed());
                        }
                        // Slot quests: type 1 counts plays, types 6 and 18 need one large result
                        // (18 only when playing the target machine), and type 16 adds results up.
                        // The machine variant is the subtype in each case.
                        addProgress(1, 1, slot.getVariant());
                        addProgress(6, activeTask.getNetAmount(), slot.getVariant());
                        addProgress(16, activeTask.getNetAmount(), slot.getVariant());
                        if (player.getTarget() == actors[2]) {
                            addProgress(18, activeTask.getNetAmount(), slot.getVariant());
                        }
                    }
                    else {
                        final BlackjackScreen table = (BlackjackScreen)activeTask;
                        // Table win: the opponent shows icon 2, food and achievements follow, and
                        // quests advance. Type 17 counts any variant, 7 variant 1, 8 variant 2
                        // (with 19 also when playing the target) and 10 variant 3.
                        if (activeTask.getNetAmount() > 0) {
                            player.getTarget().setIcon((byte)2, now);
                            addFood(16 + MathUtil.scale(16, floor * 50));
                            tryUnlock((byte)5, activeTask.getNetAmount());
                            tryUnlock((byte)7, activeTask.getNetAmount() / table.getMaxSpeed());
                            addProgress(17, activeTask.getNetAmount(), -1);
                            switch (table.getVariant()) {
                                case 1: {
                                    addProgress(7, activeTask.getNetAmount(), -1);
                                    tryUnlock((byte)1, 1);
                                    break;
                                }
                                case 2: {
                                    addProgress(8, activeTask.getNetAmount(), player.getTarget().getType());
                                    tryUnlock((byte)4, activeTask.getNetAmount());
                                    tryUnlock((byte)0, 1);
                                    if (player.getTarget() == actors[2]) {
                                        addProgress(19, activeTask.getNetAmount(), player.getTarget().getType());
                                    }
                                    break;
                                }
                                case 3: {
                                    addProgress(10, activeTask.getNetAmount(), player.getTarget().getType());
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else {
                            // A zero or negative result sets icon 22 on the opponent. For variant
                            // 2 the loss, made positive, counts toward a type-14 quest.
                            player.getTarget().setIcon((byte)22, now);
                            switch (table.getVariant()) {
                                case 2: {
                                    addProgress(14, -activeTask.getNetAmount(), player.getTarget().getType());
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                    // The task is cleared before setActionType(0, false), so the next
                    // setSubState(0) has nothing to settle.
                    activeTask = null;
                    clearChoices();
                    setActionType((byte)0, false);
                }
                break;
            }
            case 1: {
                activeTask.reset(now);
                break;
            }
            default: {
                GameSystem.resetSoftKeys();
                break;
            }
        }
        // The final assignment decides the sub-state regardless of any nested call above.
        subPhase = state;
    }

    /**
     * Counts toward the pending quest and returns true when this call completes it. Calls for
     * another type, or with extra different from a set subtype, are ignored. Types 6, 7, 8, 10, 18
     * and 19 need one result at least as large as the goal, type 11 completes on its first call,
     * and all others add delta. Example: setPending(12, 3, 100, 12) needs three calls of
     * addProgress(12, 1, 12).
     */
    private static boolean addProgress(final int id, final int delta, final int extra) {
        if (pendingType != id) {
            return false;
        }
        if (pendingSubtype >= 0 && extra != pendingSubtype) {
            return false;
        }
        switch (id) {
            case 6:
            case 7:
            case 8:
            case 10:
            case 18:
            case 19: {
                // One result must reach the goal, and earlier results are not added. Example: with
                // setPending(6, 200, 50, -1), a net of 150 does nothing and a later 220 completes.
                if (delta >= pendingCost) {
                    pendingPaid = delta;
                    completeAction();
                    return true;
                }
                break;
            }
            // Type 11, choosing action 6 in the menu, completes on its first counted call.
            case 11: {
                ++pendingPaid;
                if (pendingPaid == 1) {
                    completeAction();
                    return true;
                }
                break;
            }
            // Running total. Negative deltas lower it, as slot losses do for type 16.
            default: {
                pendingPaid += delta;
                if (pendingPaid >= pendingCost) {
                    completeAction();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Pays out a finished quest. The giver in actors[1] becomes the target again with icon 8, so
     * the player returns to it, and pendingLimit food is added. actors[1] must be set when this
     * runs. On floor 0, quest types 2, 3 and 4 also set stage flags.
     */
    private static void completeAction() {
        targetCard(actors[1]);
        actors[1].setIcon((byte)8, now);
        switch (floor) {
            case 0: {
                switch (pendingType) {
                    case 2: {
                        final Enumeration enumeration = sprites.elements();
                        while (enumeration.hasMoreElements()) {
                            final Actor actor = (Actor)enumeration.nextElement();
                            if (actor.getKind() == 100) {
                                // Type 2 sets hook 9 to 0 on every person actor.
                                actor.setHookValue(9, 0);
                            }
                        }
                        // stageState[0][4] = 1 makes startFloor give floor-0 types 3, 5 and 7
                        // quest action 9 at cost 0 instead of -1.
                        stageState[floor][4] = 1;
                        addFood(pendingLimit);
                        return;
                    }
                    case 3: {
                        stageState[floor][1] = 1;
                        showCostMessage(ResourceLoader.getString(182), player.getTarget().getName(), player.getTarget().getPortrait());
                        addFood(pendingLimit);
                        return;
                    }
                    case 4: {
                        stageState[floor][3] = 1;
                        showCostMessage(ResourceLoader.getString(184), player.getTarget().getName(), player.getTarget().getPortrait());
                        addFood(pendingLimit);
                        return;
                    }
                    default: {
                        addFood(pendingLimit);
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
        addFood(pendingLimit);
    }

    /**
     * Every show* helper assigns a new popup, so a dialog that was open is replaced, not queued.
     */
    private static void showMessage(final String message, final String title) {
        showDialogWithOptions(popup = new DialogMenu((byte)0), message, title);
    }

    /**
     * Same as showMessage, with the speaker's portrait as the dialog icon.
     */
    private static void showCostMessage(final String message, final String title, final int portrait) {
        (popup = new DialogMenu((byte)0)).setIconIndex(portrait);
        showDialogWithOptions(popup, message, title);
    }

    /**
     * Kind-10 dialog that update answers by starting or discarding activeTask. The portrait is
     * stored as both the icon and the action.
     */
    private static void showChoiceDialog(final String message, final String title, final int portrait) {
        (popup = new DialogMenu((byte)10)).setIconIndex(portrait);
        popup.setAction(portrait);
        popup.setHinted(true);
        showDialogWithOptions(popup, message, title);
    }

    /**
     * Kind 6 for a resolved quest, which update treats as plain information. Kind 5 for an open
     * offer. Only an unresolved offer with isOwner is hinted, which lets the player decline it.
     */
    private static void showOfferDialog(final boolean resolved, final String message, final String title, final int portrait, final boolean isOwner) {
        (popup = new DialogMenu(resolved ? ((byte)6) : ((byte)5))).setIconIndex(portrait);
        popup.setHinted(isOwner && !resolved);
        showDialogWithOptions(popup, message, title);
    }

    /**
     * Entering phase 2 first returns to the walking sub-state and resets the camera. touchTime
     * restarts the looping animations from this moment.
     */
    private static void setPhase(final byte newPhase, final int time) {
        switch (newPhase) {
            case 2: {
                setSubState((byte)0);
                Camera.reset(time, true);
                break;
            }
            default: {
                break;
            }
        }
        touchTime = time;
        phase = newPhase;
    }

    /**
     * Releases what the current sub-state holds, then starts a transition toward type. Leaving
     * walking calls unloadResources, which sets paused so the transition reloads. Leaving a task
     * releases the task but keeps it for settlement. redraw makes setSubState(0) run startFloor at
     * the end.
     */
    private static void setActionType(final byte type, final boolean redraw) {
        switch (subPhase) {
            case 0: {
                unloadResources();
                break;
            }
            case 1: {
                activeTask.release();
                break;
            }
            default: {
                break;
            }
        }
        setSubState((byte)2);
        actionType = type;
        progress = 0;
        needsRedraw = redraw;
        GameSystem.resetSoftKeys();
    }

    /**
     * For every actor each frame: update, expiry of icon-31 locks, the floor-up icon, and
     * floor-specific auto-targeting. Auto-targeting points actors[2] at the nearest actor that can
     * serve the current quest stage. Sorting by y at the end sets the draw order.
     */
    private static void updateCards() {
        final Enumeration enumeration = sprites.elements();
        while (enumeration.hasMoreElements()) {
            final Actor actor = (Actor)enumeration.nextElement();
            actor.update(now, floorData);
            // An actor locked by a failed action 29 has its lock released after 20000 ms: the key
            // is removed, icon 2 restored and the actor paused. An icon-31 actor without a stored
            // time skips the rest of this pass.
            if (actor.getKind() == 100 && actor.getIcon() == 31) {
                final Object key = cardKey(actor);
                final Integer stamp = (Integer)expiryTimes.get(key);
                if (stamp == null) {
                    continue;
                }
                if (now - stamp.intValue() > 20000) {
                    expiryTimes.remove(key);
                    actor.setIcon((byte)2, now);
                    actor.setPaused(true, now);
                }
            }
            if (actor.getKind() == 100) {
                // Shows icon 6 on the floor-change actor when a higher floor is already open and
                // it has no other icon.
                if (actor.getType() == 1 && actor.getIndex() == 0 && floor < maxFloor && actor.getIcon() == -1) {
                    actor.setIcon((byte)6, now);
                }
                switch (floor) {
                    case 0: {
                        switch (actor.getType()) {
                            // Floor 0: while the type-4 giver is at stage 3, the type-2 food-trade
                            // quest, type-6 actors compete to be the target. Each check takes the
                            // actor when no target exists, or replaces the target when this actor
                            // is closer to the player.
                            case 6: {
                                if (actors[1] != null && actors[1].getType() == 4 && actors[1].getStage() == 3 && actors[2] != actors[1]) {
                                    if (actors[2] == null) {
                                        targetCard(actor);
                                        continue;
                                    }
                                    final int current = MathUtil.distance(player.getX(), player.getY(), actors[2].getX(), actors[2].getY());
                                    if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                        targetCard(actor);
                                    }
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 2: {
                        switch (actor.getType()) {
                            case 12: {
                                // Floor 2: a type-12 actor keeps icon 2 until its slot 0 + index
                                // in stageState becomes 1, which markCardUsed writes. It then
                                // shows icon 22 and stops being the target. While actors[4] is the
                                // giver at stage 0, unfinished ones compete to be the target.
                                if ((actor.getIcon() == 22 || actor.getIcon() == 28) && stageState[floor][0 + actor.getIndex()] == 0) {
                                    actor.setIcon((byte)2, now);
                                }
                                if (stageState[floor][0 + actor.getIndex()] == 1) {
                                    if (actor == actors[2]) {
                                        targetCard(null);
                                    }
                                    if (actor.getIcon() == 2) {
                                        actor.setIcon((byte)22, now);
                                    }
                                }
                                if (stageState[floor][0 + actor.getIndex()] <= 0 && actors[1] == actors[4] && actors[4].getStage() == 0 && actors[2] != actor) {
                                    if (actors[2] == null) {
                                        targetCard(actor);
                                        continue;
                                    }
                                    final int current = MathUtil.distance(player.getX(), player.getY(), actors[2].getX(), actors[2].getY());
                                    if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                        targetCard(actor);
                                    }
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 4: {
                        switch (actor.getType()) {
                            case 17: {
                                // Floor 4: type-17 actors compete to be the target while actors[4]
                                // is the giver at stage 1, the stage whose quest type 17 counts
                                // table wins.
                                if (actors[1] == actors[4] && actors[4].getStage() == 1 && actors[2] != actors[4]) {
                                    if (actors[2] == null) {
                                        targetCard(actor);
                                        continue;
                                    }
                                    final int current = MathUtil.distance(player.getX(), player.getY(), actors[2].getX(), actors[2].getY());
                                    if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                        targetCard(actor);
                                    }
                                }
                                continue;
                            }
                            case 32: {
                                // Like floor 2 type 12, but with slots 10 + index and actors[6],
                                // the type-33 giver, as the giver.
                                if ((actor.getIcon() == 22 || actor.getIcon() == 28) && stageState[floor][10 + actor.getIndex()] == 0) {
                                    actor.setIcon((byte)2, now);
                                }
                                if (stageState[floor][10 + actor.getIndex()] == 1) {
                                    if (actor == actors[2]) {
                                        targetCard(null);
                                    }
                                    if (actor.getIcon() == 2) {
                                        actor.setIcon((byte)22, now);
                                    }
                                }
                                if (stageState[floor][10 + actor.getIndex()] <= 0 && actors[1] == actors[6] && actors[6].getStage() == 0 && actors[2] != actor) {
                                    if (actors[2] == null) {
                                        targetCard(actor);
                                        continue;
                                    }
                                    final int current = MathUtil.distance(player.getX(), player.getY(), actors[2].getX(), actors[2].getY());
                                    if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                        targetCard(actor);
                                    }
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    default: {
                        continue;
                    }
                }
            }
            // Machines (kind 1) compete to be the target while actors[4] is the giver at machine
            // stages: 0 and 2 on floor 0, 0 on floor 4.
            if (actor.getKind() == 1) {
                switch (floor) {
                    case 0:
                    case 4: {
                        if (actors[1] == actors[4] && actors[1] != null && actors[2] != actors[4]
                                && ((floor == 0 && (actors[4].getStage() == 0 || actors[4].getStage() == 2)) || (floor == 4 && actors[4].getStage() == 0))) {
                            if (actors[2] == null) {
                                targetCard(actor);
                                continue;
                            }
                            final int current = MathUtil.distance(player.getX(), player.getY(), actors[2].getX(), actors[2].getY());
                            if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                targetCard(actor);
                            }
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        // Orders actors by ascending y for painting.
        sortByY(sprites, 0, sprites.size() - 1);
    }

    /**
     * Moves the current x and y of a counter record toward their end values over 1500 ms since
     * startTime. For a seven-int record, count is 2 and the body runs once with i = 1. That
     * updates [2] from [1] toward [3] and [5] from [4] toward [6]. A coordinate already at its end
     * is left alone.
     */
    private static void updateRollers(final int[] rollers, final int startTime) {
        final int count = rollers.length / 3;
        for (int i = 1; i <= count; i += 3) {
            if (rollers[i + 1] != rollers[i + 2]) {
                rollers[i + 1] = MathUtil.interpolate(rollers[i], rollers[i + 2], 1500L, now - startTime, 10L);
            }
            if (rollers[i + 3 + 1] != rollers[i + 3 + 2]) {
                rollers[i + 3 + 1] = MathUtil.interpolate(rollers[i + 3], rollers[i + 3 + 2], 1500L, now - startTime, 10L);
            }
        }
    }

    /**
     * Fills a counter record. The current x and y start equal to the start values, so
     * updateRollers has a range to interpolate.
     */
    private static void setRoller(final int[] rollers, final int value, final int fromX, final int toX, final int fromY, final int toY) {
        rollers[0] = value;
        rollers[2] = fromX;
        rollers[1] = fromX;
        rollers[3] = toX;
        rollers[5] = fromY;
        rollers[4] = fromY;
        rollers[6] = toY;
    }

    /**
     * Keeps the player's contact in line with overlap. The target is dropped when the two centres
     * drift apart. While the player is free, it attaches to the first overlapping actor in sprites
     * order that is ready and accepts it. The scan stops at the first overlapping actor whether or
     * not attaching succeeded.
     */
    private static final void resolveCollisions() {
        final Actor hit = player.getTarget();
        if (hit != null && !StringUtil.centersClose(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(), hit.getLeft(), hit.getTop(), hit.getWidth(), hit.getHeight())) {
            player.detach(true, now);
        }
        if (!player.isReady()) {
            return;
        }
        final Enumeration enumeration = sprites.elements();
        while (enumeration.hasMoreElements()) {
            final Actor other = (Actor)enumeration.nextElement();
            if (other != player && StringUtil.centersClose(player.getLeft(), player.getTop(), player.getWidth(), player.getHeight(), other.getLeft(), other.getTop(), other.getWidth(), other.getHeight())) {
                // The other actor is attached back only when the player accepted it, so a contact
                // is mutual or absent.
                if (other.isReady() && player.tryAttach(other)) {
                    other.tryAttach(player);
                }
                return;
            }
        }
    }

    /**
     * Draws the current sub-state. The walking view draws, in order, the map, visible actors and
     * their icons, both HUD panels and counters, the open action menu, an arrow toward an
     * off-screen quest target, the dialog and the particles. Items drawn later sit on top.
     */
    public static final void paint(final Graphics graphics) {
        if (!running) {
            return;
        }
        switch (subPhase) {
            case 0: {
                // Offsets that turn world coordinates into screen coordinates for the current
                // camera position.
                final int offX = viewport.x - Camera.getX();
                final int offY = viewport.y - Camera.getY();
                Camera.paint(graphics, viewport.x, viewport.y, now);
                Actor choiceActor = null;
                final Enumeration enumeration = sprites.elements();
                while (enumeration.hasMoreElements()) {
                    final Actor actor = (Actor)enumeration.nextElement();
                    // Culls actors outside the 240 by 300 view, widened by the GameSystem margins.
                    if (actor.getX() >= -offX - GameSystem.getSideMargin() && actor.getY() >= -offY - GameSystem.getTopMargin()
                            && actor.getX() < -offX + 240 + GameSystem.getSideMargin() && actor.getY() < -offY + 300 + GameSystem.getBottomMargin()) {
                        actor.draw(graphics, offX, offY, now);
                        if (actor.getIcon() == 31 && !actor.isReady()) {
                            Animation.drawMap(graphics, "31", "icons.anm3", false, actor.getX() + offX, actor.getY() + offY - actor.getBodyHeight() - 20, now, touchTime, true, false);
                        }
                        // The touched actor's menu is painted after the HUD, so here the actor is
                        // only remembered. The ready touched actor gets marker '5' above its body,
                        // and the quest target gets the 'vid' marker.
                        if (actionMenu != null && actor == player.getTarget()) {
                            choiceActor = actor;
                            continue;
                        }
                        if (actor == player.getTarget() && actor.isReady()) {
                            Animation.drawMap(graphics, "5", "interface.anm3", false, actor.getX() + offX, actor.getY() + offY - actor.getBodyHeight(), now, touchTime, true, false);
                            continue;
                        }
                        if (actor == actors[2]) {
                            Animation.drawMap(graphics, "vid", "interface.anm3", false, actor.getX() + offX, actor.getY() + offY, now, touchTime, true, false);
                        }
                    }
                }
                // Gold panel at the left uses frame 8 and the food panel at the right frame 7.
                // Their sizes set the text areas below.
                Painter.drawSprite(graphics, uiSheet, 8, false, viewport.x, topY);
                Painter.drawSprite(graphics, uiSheet, 7, false, viewport.x + viewport.width - uiSheet.frames[7].width, viewport.y);
                if (goldText != null) {
                    // While the counter animates, 'roll' digit animations fill the panel width,
                    // capped at panel width minus 20. The change in leftRoll[0] moves along the
                    // record's current x and y.
                    if (goldRollTime >= 0) {
                        int width;
                        if ((width = digitFont.textWidth(goldText)) > uiSheet.frames[8].width - 20) {
                            width = uiSheet.frames[8].width - 20;
                        }
                        // Centres the rolling digits. Example: a 100-pixel panel and 40-pixel text
                        // give startX = leftX + (80 - 40) / 2 = leftX + 20, and with a 10-pixel
                        // '4' four digits are drawn.
                        final int startX = leftX + (uiSheet.frames[8].width - 20 - width) / 2;
                        final int digitWidth = digitFont.textWidth("4");
                        final int digits = width / digitWidth;
                        for (int i = 0; i < digits; ++i) {
                            Animation.drawMap(graphics, "roll", "interface.anm3", false, startX + i * digitWidth + (digitWidth >> 1), topY + (uiSheet.frames[8].height >> 1), now, goldRollTime, true, false);
                        }
                        Painter.drawText(graphics, leftRoll[2], leftRoll[5], "$" + leftRoll[0], digitFont);
                    }
                    else {
                        Painter.drawAlignedText(graphics, goldText, digitFont, now, 30, true, true, viewport.x + 20, viewport.y, uiSheet.frames[8].width - 20, uiSheet.frames[8].height);
                    }
                }
                if (foodText != null) {
                    if (foodRollTime >= 0) {
                        int width;
                        if ((width = digitFont.textWidth(foodText)) > uiSheet.frames[7].width - 20) {
                            width = uiSheet.frames[7].width - 20;
                        }
                        final int startX = rightX + (uiSheet.frames[7].width - 20 - width) / 2;
                        final int digitWidth = digitFont.textWidth("4");
                        final int digits = width / digitWidth;
                        for (int i = 0; i < digits; ++i) {
                            Animation.drawMap(graphics, "roll", "interface.anm3", false, startX + i * digitWidth + (digitWidth >> 1), topY + (uiSheet.frames[8].height >> 1), now, foodRollTime, true, false);
                        }
                        Painter.drawText(graphics, rightRoll[2], rightRoll[5], "" + rightRoll[0], digitFont);
                    }
                    else {
                        Painter.drawAlignedText(graphics, foodText, digitFont, now, 30, true, true, viewport.x + viewport.width - uiSheet.frames[7].width, viewport.y, uiSheet.frames[7].width - 20, uiSheet.frames[7].height);
                    }
                }
                if (choiceActor != null) {
                    paintChoiceMenu(graphics, offX, offY, actionMenu, choiceActor, menuCursor);
                }
                // An arrow appears when the quest target lies outside the camera rectangle, taken
                // with its top shifted down by the target's body height and 75 pixels cut from its
                // height.
                final Actor focus = actors[2];
                if (focus != null && player != null && !StringUtil.isPointInBounds(Camera.getX(), Camera.getY() + focus.getBodyHeight(), Camera.getWidth(), Camera.getHeight() - 75, focus.getX(), focus.getY())) {
                    // points an arrow at the off-screen target from the nearest screen edge
                    final int dxToPlayer = player.getX() - focus.getX();
                    final int dyToPlayer = player.getY() - focus.getY();
                    final int fx = focus.getX();
                    final int fy = focus.getY() - (focus.getBodyHeight() >> 1);
                    final int camL = Camera.getX();
                    final int camT = Camera.getY();
                    final int camR = Camera.getRight();
                    final int camB = Camera.getBottom();
                    int direction;
                    // Direction codes: 1 is the left edge and 3 the right edge, used when the
                    // target is level with the view. 4 is the top and 2 the bottom, used when it
                    // is within the view's columns. The side comes from where the player stands
                    // relative to the target. Example: a target at camL - 50 with fy inside and
                    // the player to its right gives 1.
                    if (fy > camT && fy < camB && (fx < camL || fx > camR)) {
                        direction = (dxToPlayer > 0) ? 1 : 3;
                    }
                    else if (fx > camL && fx < camR && (fy < camT || fy > camB)) {
                        direction = (dyToPlayer > 0) ? 4 : 2;
                    }
                    else {
                        // Diagonal case: compares how far the target lies past a side edge with
                        // how far past the top or bottom, and points along the larger one.
                        // Example: a target 80 pixels left of camL and 30 above camT gives d2 80 >
                        // dist 30, so direction 1.
                        int dist;
                        if (dyToPlayer < 0) {
                            dist = fy - camB;
                        }
                        else {
                            dist = camT - fy;
                        }
                        if (dxToPlayer > 0) {
                            final int d2 = camL - fx;
                            if (dyToPlayer < 0) {
                                direction = (d2 > dist) ? 1 : 2;
                            }
                            else {
                                direction = (d2 > dist) ? 1 : 4;
                            }
                        }
                        else {
                            final int d2 = fx - camR;
                            if (dyToPlayer < 0) {
                                direction = (d2 > dist) ? 3 : 2;
                            }
                            else {
                                direction = (d2 > dist) ? 3 : 4;
                            }
                        }
                    }
                    switch (direction) {
                        case 1:
                        case 3: {
                            // Arrows stay at least 15 pixels from the view's ends. Left and right
                            // arrows share one image, mirrored for direction 1.
                            int arrowY;
                            if ((arrowY = fy + offY) < viewport.y + 15) {
                                arrowY = viewport.y + 15;
                            }
                            else if (arrowY > viewport.bottom() - 15) {
                                arrowY = viewport.bottom() - 15;
                            }
                            Animation.drawMap(graphics, "arrow_r", "interface.anm3", direction == 1, (direction == 1) ? viewport.x : viewport.right(), arrowY, now, touchTime, true, false);
                            break;
                        }
                        case 2:
                        case 4: {
                            int arrowX;
                            if ((arrowX = fx + offX) < viewport.x + 15) {
                                arrowX = viewport.x + 15;
                            }
                            else if (arrowX > viewport.right() - 15) {
                                arrowX = viewport.right() - 15;
                            }
                            Animation.drawMap(graphics, (direction == 4) ? "arrow_u" : "arrow_d", "interface.anm3", true, arrowX, (direction == 4) ? viewport.y : viewport.bottom(), now, touchTime, true, false);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // The hint dialog is painted instead of the popup while both exist, matching the
                // order input is handled in.
                if (hintBox != null) {
                    hintBox.paint(graphics, now, popupY, viewport.y + viewport.height);
                }
                else if (popup != null) {
                    popup.paint(graphics, now, popupY, viewport.y + viewport.height);
                }
                // Particles whose start time lies ahead are not drawn yet.
                if (sparkles != null) {
                    for (int i = 0; i < sparkles.length; i += 2) {
                        if (sparkles[i].getStartTime() <= now) {
                            Animation.drawMap(graphics, "zvezda", "interface.anm3", false, sparkles[i].getState(), sparkles[i + 1].getState(), now, sparkles[i].getStartTime(), true, false);
                        }
                    }
                }
                return;
            }
            case 1: {
                activeTask.paintBody(graphics);
                break;
            }
            case 2: {
                GameSystem.paintOverlay(graphics, progress);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the action menu above the actor. A header box names the action under the cursor, or
     * shows string 6 on the close slot. Below it is a row of cells, one per four-int entry plus
     * the close cell. An overlay icon comes from the cost slot: -1 gives 13, any other negative -s
     * gives icon s (so -37 shows 37), a cost above food gives 38, otherwise none.
     */
    private static final void paintChoiceMenu(final Graphics graphics, final int offX, final int offY, final int[] menu, final Actor actor, final int cursor) {
        if (menu == null) {
            return;
        }
        final int headerH = iconSheet.frames[58].height;
        final int cellW = iconSheet.frames[18].height;
        final int half = cellW >> 1;
        // One cell per entry plus the close cell. Example: a 12-int menu holds 3 entries, giving 4
        // cells of width cellW.
        final int rowW = (menu.length / 4 + 1) * cellW;
        int x1;
        if ((x1 = actor.getX() + offX - rowW / 2) < 0) {
            x1 = 0;
        }
        else if (x1 + rowW > 240) {
            x1 = 240 - rowW;
        }
        final int firstX = x1 + half;
        int y1;
        // The menu stays below the HUD (the top panel height scaled by 150) and above the camera
        // bottom.
        if ((y1 = actor.getY() + offY - actor.getBodyHeight() - cellW - headerH) < MathUtil.scale(uiSheet.frames[8].height, 150)) {
            y1 = MathUtil.scale(uiSheet.frames[8].height, 150);
        }
        else if (y1 + cellW + headerH > Camera.getBottom()) {
            y1 = Camera.getBottom() - cellW - headerH;
        }
        // Wraps the cursor as handleInput does, then multiplies by 4 so it can be compared with
        // entry offsets.
        final int cursorIdx = StringUtil.floorMod(cursor, menu.length / 4 + 1) << 2;
        // The header box is at least 120 pixels wide and is kept inside the 240-pixel screen.
        final int boxW = (rowW < 120) ? 120 : rowW;
        int boxX;
        if ((boxX = actor.getX() - (boxW >> 1) + offX) < 0) {
            boxX = 0;
        }
        else if (boxX + boxW > 240) {
            boxX = 240 - boxW;
        }
        Painter.drawSprite(graphics, iconSheet, 57, false, boxX, y1);
        Painter.tileHorizontal(graphics, iconSheet, 58, boxX + iconSheet.frames[57].width, boxW - (iconSheet.frames[57].width << 1), y1);
        Painter.drawSprite(graphics, iconSheet, 57, true, boxX + boxW - iconSheet.frames[57].width, y1);
        Painter.drawAlignedText(graphics, (cursorIdx < menu.length) ? Actor.getNameForId(menu[cursorIdx]) : ResourceLoader.getString(6), menuFont, now, 20, true, true, boxX + 2, y1 + 2, boxW - 4, headerH - 4);
        final int rowY = y1 + (headerH + half);
        int entry = 0;
        int rowX = firstX;
        // entry steps 0, 4, 8 and so on, one step past the last entry for the close cell.
        while (entry < menu.length + 4) {
            Animation.drawMap(graphics, "pad", "icons.anm3", false, rowX, rowY, now, touchTime, true, false);
            if (entry < menu.length) {
                // The icon under the cursor animates from touchTime. The others get now as their
                // start time.
                Animation.drawMap(graphics, "" + menu[entry], "icons.anm3", false, rowX, rowY, now, (entry == cursorIdx) ? touchTime : now, true, false);
                int iconKind;
                if (menu[entry + 1] == -1) {
                    iconKind = 13;
                }
                else if (menu[entry + 1] < 0) {
                    iconKind = -menu[entry + 1];
                }
                else if (menu[entry + 1] > food) {
                    iconKind = 38;
                }
                else {
                    iconKind = 0;
                }
                if (iconKind != 0) {
                    Animation.drawMap(graphics, "" + iconKind, "icons.anm3", false, rowX, rowY, now, touchTime, true, false);
                }
            }
            else {
                Animation.drawMap(graphics, "12", "icons.anm3", false, rowX, rowY, now, (entry == cursorIdx) ? touchTime : now, true, false);
            }
            if (entry == cursorIdx) {
                Animation.drawMap(graphics, "23", "icons.anm3", false, rowX, rowY, now, touchTime, true, false);
            }
            entry += 4;
            rowX += cellW;
        }
    }

    /**
     * Centres the camera on the player, clamped so it stays inside the map. Example: player x 50
     * with a 240-wide view gives 50 - 120 = -70, clamped to 0.
     */
    private static final void centerCamera() {
        focusX = player.getX();
        focusY = player.getY();
        int camX = focusX - (viewport.width >> 1);
        int camY = focusY - (viewport.height >> 1);
        if (camX < 0) {
            camX = 0;
        }
        else if (camX + Camera.getWidth() > Camera.getMapWidth()) {
            camX = Camera.getMapWidth() - Camera.getWidth();
        }
        if (camY < 0) {
            camY = 0;
        }
        else if (camY + Camera.getHeight() > Camera.getMapHeight()) {
            camY = Camera.getMapHeight() - Camera.getHeight();
        }
        Camera.setPosition(camX, camY);
    }

    /**
     * Routes one key. An open hint or popup gets it first and consumes it even when inactive.
     * Then, walking in phase 2, it drives the menu or movement, and a running task gets both codes
     * through handleTap. keyX is the key to act on and keyY a key whose movement ends; codes 49 to
     * 57 act as a keypad grid.
     */
    public static final void handleInput(final int keyX, final int keyY) {
        if (!running) {
            return;
        }
        if (hintBox != null) {
            if (hintBox.isActive()) {
                DialogMenu.handleKey(hintBox, keyX, keyY, now);
            }
            return;
        }
        if (popup != null) {
            if (popup.isActive()) {
                DialogMenu.handleKey(popup, keyX, keyY, now);
            }
            return;
        }
        switch (phase) {
            case 2: {
                switch (subPhase) {
                    case 0: {
                        // With a menu open, -21 and 53 confirm the cursor entry, and 52 and 54
                        // move the cursor by one.
                        if (actionMenu != null) {
                            switch (keyX) {
                                case -21:
                                case 53: {
                                    final int[] menu = actionMenu;
                                    final Actor choice = player.getTarget();
                                    // The slot after the last entry closes the menu.
                                    final int slot = StringUtil.floorMod(menuCursor, menu.length / 4 + 1);
                                    if (slot == menu.length / 4) {
                                        clearChoices();
                                        break;
                                    }
                                    final int idx = slot << 2;
                                    final int cost = menu[idx + 1];
                                    final int kind = menu[idx];
                                    // Action 6 leads to the claim dialog with option 1 and counts
                                    // toward a type-11 quest. On the highest unlocked floor,
                                    // applyCardEffects marks it -38, so it is refused here until
                                    // update raises maxFloor. A pending action 9 or 36, or too
                                    // little food, also refuses it.
                                    if (kind == 6) {
                                        addProgress(11, 1, -1);
                                        boolean busy;
                                        if (floor >= maxFloor && ((busy = choice.hasAction(9) || choice.hasAction(36)) || cost > food || cost < 0)) {
                                            String text;
                                            if (busy) {
                                                text = ResourceLoader.getString(152);
                                            }
                                            else {
                                                final String prefix = StringUtil.getText(153, 3) + ' ' + ResourceLoader.getString(115);
                                                // '{' receives the current floor's gold threshold
                                                // and '}' its food threshold.
                                                text = StringUtil.replaceChar(StringUtil.replaceChar(prefix, '{', "" + floorThresholds[(floor << 1) + 1]), '}', "" + floorThresholds[floor << 1]);
                                            }
                                            showCostMessage(text, choice.getName(), choice.getPortrait());
                                            showHint((byte)15);
                                            break;
                                        }
                                        showClaimDialog(true, choice);
                                        break;
                                    }
                                    if (cost <= food && cost >= 0) {
                                        boolean earnFood = false;
                                        boolean markUsed = false;
                                        boolean lockCard = false;
                                        String message = null;
                                        boolean refreshMenu = false;
                                        // Success chance for actions 15, 16 and 29, from where
                                        // food sits between the floor's food threshold and the
                                        // entry cost, limited to 25..80. Example on floor 0
                                        // (threshold 500): food 300 and cost 100 give ratio -200 /
                                        // -400 = 0.5 and chance 100 - 50 = 50. Food 100 with cost
                                        // 100 gives ratio 1 and 0, raised to 25.
                                        final long ratio = MathUtil.divide(MathUtil.toFixed(food - floorThresholds[floor << 1]), MathUtil.toFixed(cost - floorThresholds[floor << 1]));
                                        final long hundred = MathUtil.toFixed(100);
                                        final int chance = MathUtil.clamp(25, 80, MathUtil.toInt(hundred - MathUtil.fixedMul(ratio, hundred)));
                                        switch (kind) {
                                            case 7: {
                                                showClaimDialog(false, choice);
                                                break;
                                            }
                                            case 9: {
                                                offerCardAction(choice, false);
                                                // If the quest just offered costs more food than the
                                                // player has, the actor shows icon 27 and the menu
                                                // closes.
                                                if (choice.hasAction(9) && choice.getActionCost(9) > food) {
                                                    choice.setIcon((byte)27, now);
                                                    clearChoices();
                                                }
                                                break;
                                            }
                                            // Action 10 pays its parameter as gold through a
                                            // kind-4 dialog. refreshCard sets that parameter to
                                            // the current gold shortfall.
                                            case 10: {
                                                final int reward = menu[idx + 2];
                                                final String text = StringUtil.getText(106, 4);
                                                (popup = new DialogMenu((byte)4)).setOptionValue(reward);
                                                popup.setIconIndex(choice.getPortrait());
                                                showDialogWithOptions(popup, text, choice.getName());
                                                break;
                                            }
                                            // Action 14 has no chance roll: it is marked used,
                                            // grants food, sets icon 28 and plays a dance on both
                                            // actors.
                                            case 14: {
                                                markUsed = true;
                                                earnFood = true;
                                                choice.setIcon((byte)28, now);
                                                refreshMenu = true;
                                                choice.playAnim("dance", now);
                                                player.playAnim("dance", now);
                                                break;
                                            }
                                            // On success action 15 is removed, and the actor's
                                            // portrait and name are added to this floor's items.
                                            // startFloor later removes action 15 again for them.
                                            // Success also counts toward a type-9 quest with the
                                            // actor type as subtype. On failure the action is only
                                            // marked used.
                                            case 15: {
                                                if (MathUtil.random(100) < chance) {
                                                    message = StringUtil.getText(145, 4);
                                                    showHint((byte)10);
                                                    addProgress(9, 1, choice.getType());
                                                    earnFood = true;
                                                    choice.removeAction(15);
                                                    stageItems[floor] = StringUtil.appendInt(stageItems[floor], choice.getPortrait());
                                                    final String[] names = stageItemNames[floor];
                                                    final String[] grown = new String[names.length + 1];
                                                    System.arraycopy(names, 0, grown, 0, names.length);
                                                    grown[grown.length - 1] = choice.getName();
                                                    stageItemNames[floor] = grown;
                                                }
                                                else {
                                                    markUsed = true;
                                                    message = StringUtil.getText(149, 3);
                                                }
                                                refreshMenu = true;
                                                break;
                                            }
                                            // Success sets icon 22, which opens actions 29 and 30,
                                            // and calls markCardUsed. Failure only marks the
                                            // action used.
                                            case 16: {
                                                if (MathUtil.random(100) < chance) {
                                                    message = StringUtil.getText(156, 4);
                                                    earnFood = true;
                                                    choice.setIcon((byte)22, now);
                                                    refreshMenu = true;
                                                    choice.playAnim("happy", now);
                                                    markCardUsed(choice);
                                                    break;
                                                }
                                                message = StringUtil.getText(160, 4);
                                                markUsed = true;
                                                choice.playAnim("sad", now);
                                                break;
                                            }
                                            // Prepares a table game. Actions 18, 34 and 35 map to
                                            // variants 1, 2 and 3, each with its own description
                                            // string and hint. The game starts only when the
                                            // kind-10 dialog is accepted.
                                            case 18:
                                            case 34:
                                            case 35: {
                                                int kindId = 0;
                                                String rawName = "";
                                                int hint = -1;
                                                switch (kind) {
                                                    case 18: {
                                                        kindId = 1;
                                                        rawName = ResourceLoader.getString(123);
                                                        hint = 10;
                                                        break;
                                                    }
                                                    case 34: {
                                                        kindId = 2;
                                                        rawName = ResourceLoader.getString(124);
                                                        hint = 9;
                                                        break;
                                                    }
                                                    case 35: {
                                                        kindId = 3;
                                                        rawName = ResourceLoader.getString(122);
                                                        hint = 8;
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                                // The back image name includes floor + 1, and the
                                                // opponent level comes from the actor's difficulty.
                                                activeTask = new BlackjackScreen(gold, kindId, choice.getAnimName() + ".anm3", "card_back" + (floor + 1) + ".jpg");
                                                ((BlackjackScreen)activeTask).setOpponentLevel(choice.getDifficulty());
                                                // A penalty registered for this actor type by
                                                // startFloor is applied to the table.
                                                final Byte penalty = (Byte)cardStyles.get(new Short((short)choice.getType()));
                                                if (penalty != null) {
                                                    activeTask.setPenalty(penalty.byteValue());
                                                }
                                                // Stakes come from the actor's tier on this floor,
                                                // scaled with 25 instead of 100 for variant 3. The
                                                // description shows the first value in '{' and the
                                                // third in '}'.
                                                final int[] speeds = floorSlotsFor(choice.getTier(), (kindId == 3) ? 25 : 100);
                                                activeTask.setSpeeds(speeds[0], speeds[2], speeds[1]);
                                                final String format = StringUtil.replaceChar(StringUtil.replaceChar(rawName, '{', "" + speeds[0]), '}', "" + speeds[2]);
                                                if (hint >= 0) {
                                                    showHint((byte)hint);
                                                }
                                                showChoiceDialog(format, choice.getName(), choice.getPortrait());
                                                break;
                                            }
                                            // Actions 20 and 32 use string 62 or 63. The entry
                                            // parameter is the gold price and energy() the food
                                            // gained, both filled into the text and the kind-2
                                            // dialog.
                                            case 20:
                                            case 32: {
                                                final String text = StringUtil.replaceChar(StringUtil.replaceChar(ResourceLoader.getString((kind == 32) ? 63 : 62), '{', "" + menu[idx + 2]), '}', "" + energy());
                                                showPurchaseDialog(text, energy(), menu[idx + 2], null, kind);
                                                break;
                                            }
                                            // Food trades: action 26 uses rewardsHigh and string
                                            // 58, action 24 rewardsLow and string 57. Both are
                                            // priced per floor and grant energy() food through a
                                            // kind-8 dialog.
                                            case 24:
                                            case 26: {
                                                String str;
                                                short price;
                                                if (kind == 26) {
                                                    str = ResourceLoader.getString(58);
                                                    price = rewardsHigh[floor];
                                                }
                                                else {
                                                    str = ResourceLoader.getString(57);
                                                    price = rewardsLow[floor];
                                                }
                                                final String costText = StringUtil.replaceChar(StringUtil.replaceChar(str, '{', "" + price), '}', "" + energy());
                                                final int reward = energy();
                                                (popup = new DialogMenu((byte)8)).setOptionValue(reward);
                                                popup.setIconIndex(choice.getPortrait());
                                                popup.setHinted(true);
                                                popup.setBackValue(price);
                                                popup.setAction(kind);
                                                showDialogWithOptions(popup, costText, null);
                                                break;
                                            }
                                            // On failure action 29 locks the actor. Its key is
                                            // timed in expiryTimes, icon 31 is set, the menu
                                            // closes and the actor is unpaused, until updateCards
                                            // releases it 20000 ms later.
                                            case 29: {
                                                if (MathUtil.random(100) < chance) {
                                                    message = StringUtil.getText(164, 4);
                                                    earnFood = true;
                                                    choice.setIcon((byte)28, now);
                                                    refreshMenu = true;
                                                    choice.playAnim("happy", now);
                                                    break;
                                                }
                                                lockCard = true;
                                                message = StringUtil.getText(168, 4);
                                                choice.playAnim("sad", now);
                                                break;
                                            }
                                            case 30: {
                                                final String text = StringUtil.replaceChar(StringUtil.replaceChar(ResourceLoader.getString(64), '{', "" + menu[idx + 2]), '}', "" + energy());
                                                showPurchaseDialog(text, energy(), menu[idx + 2], null, kind);
                                                break;
                                            }
                                            // Action 33 opens a kind-13 dialog whose acceptance
                                            // abandons the quest.
                                            case 33: {
                                                final String text = ResourceLoader.getString(121);
                                                showDialogWithOptions(popup = new DialogMenu((byte)13), text, null);
                                                popup.setHinted(true);
                                                break;
                                            }
                                            case 36: {
                                                offerCardAction(choice, false);
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                        // A used entry shows cost -1 (icon 13) until the menu is
                                        // rebuilt. markActionUsed starts its 50000 ms lock.
                                        if (markUsed) {
                                            menu[idx + 1] = -1;
                                            choice.markActionUsed(kind, now);
                                        }
                                        if (earnFood) {
                                            addFood(energy());
                                        }
                                        if (refreshMenu) {
                                            applyCardEffects(choice, false);
                                        }
                                        if (lockCard) {
                                            expiryTimes.put(cardKey(choice), new Integer(now));
                                            choice.setIcon((byte)31, now);
                                            clearChoices();
                                            choice.setPaused(false, now);
                                        }
                                        if (message != null) {
                                            showCostMessage(message, choice.getName(), choice.getPortrait());
                                        }
                                        break;
                                    }
                                    // The entry cannot be used. Hint 13 is shown when food is
                                    // short, 11 for status -11 and 12 for other statuses, followed
                                    // by a refusal message.
                                    showHint((cost > food) ? (byte)13 : ((cost == -11) ? (byte)11 : (byte)12));
                                    showCostMessage(StringUtil.getText(137, 8), choice.getName(), choice.getPortrait());
                                    break;
                                }
                                case 52:
                                case 54: {
                                    menuCursor += (keyX == 54) ? 1 : -1;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            switch (keyY) {
                                case 49:
                                case 51:
                                case 55:
                                case 57: {
                                    player.stop(now);
                                    break;
                                }
                                case 50:
                                case 56: {
                                    player.stopVertical(now);
                                    break;
                                }
                                case 52:
                                case 54: {
                                    player.stopHorizontal(now);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else {
                            boolean moved = false;
                            switch (keyX) {
                                case -21: {
                                    GameSystem.showPauseMenu(false, false);
                                    break;
                                }
                                case 49: {
                                    player.moveDiagonal(false, false, now);
                                    moved = true;
                                    break;
                                }
                                case 50: {
                                    player.moveVertical(false, now);
                                    moved = true;
                                    break;
                                }
                                case 51: {
                                    player.moveDiagonal(true, false, now);
                                    moved = true;
                                    break;
                                }
                                case 52: {
                                    player.moveHorizontal(false, now);
                                    moved = true;
                                    break;
                                }
                                case 53: {
                                    // Interacting needs a ready player that can interact. Both
                                    // actors get interact before the target's kind decides what
                                    // opens.
                                    if (player.isReady() && player.canInteract()) {
                                        player.interact(now);
                                        player.getTarget().interact(now);
                                        final Actor target = player.getTarget();
                                        switch (target.getKind()) {
                                            case 1: {
                                                // A machine prepares a SlotMachine of its type with
                                                // stakes from its tier. The player detaches, a
                                                // type-specific hint may show, and the kind-10
                                                // dialog asks to start.
                                                final int[] speeds = floorSlotsFor(target.getTier(), 100);
                                                final String format = StringUtil.replaceChar(StringUtil.replaceChar(ResourceLoader.getString(125), '{', "" + speeds[0]), '}', "" + speeds[2]);
                                                (activeTask = new SlotMachine(target.getType(), gold)).setSpeeds(speeds[0], speeds[2], speeds[1]);
                                                player.detach(true, now);
                                                int hint = -1;
                                                switch (target.getType()) {
                                                    case 1: {
                                                        hint = 5;
                                                        break;
                                                    }
                                                    case 2: {
                                                        hint = 7;
                                                        break;
                                                    }
                                                    case 3: {
                                                        hint = 6;
                                                        break;
                                                    }
                                                    default: {
                                                        break;
                                                    }
                                                }
                                                if (hint >= 0) {
                                                    showHint((byte)hint);
                                                }
                                                showChoiceDialog(format, null, -1);
                                                break;
                                            }
                                            // A person is checked in order. A lock (icon 31) gives
                                            // a message. Being both giver and target resolves the
                                            // quest. A pending quest (icon 9) while another giver
                                            // is active gives a busy message. An unaffordable
                                            // quest (icon 27, except types 1 and 2) gives a hint.
                                            // Otherwise the action menu opens with the cursor on
                                            // close.
                                            case 100: {
                                                player.stop(now);
                                                showHint((byte)2);
                                                if (target.getType() != 4) {
                                                    showHint((byte)4);
                                                }
                                                if (target.getIcon() == 31) {
                                                    showCostMessage(StringUtil.getText(137, 8), target.getName(), target.getPortrait());
                                                    popup.setKind((byte)7);
                                                    break;
                                                }
                                                // offerCardAction resolves the quest here because
                                                // the actor is the target. The stage then advances,
                                                // so the next offer from this actor is the following
                                                // one.
                                                if (target == actors[1] && target == actors[2]) {
                                                    offerCardAction(target, false);
                                                    target.setStage(target.getStage() + 1);
                                                }
                                                if (target.getIcon() == 9 && target != actors[1] && actors[1] != null) {
                                                    showCostMessage(ResourceLoader.getString(103), target.getName(), target.getPortrait());
                                                    popup.setKind((byte)7);
                                                    break;
                                                }
                                                if (target.getIcon() == 27 && target.getType() != 1 && target.getType() != 2) {
                                                    showHint((byte)14);
                                                    showCostMessage(StringUtil.getText(137, 8), target.getName(), target.getPortrait());
                                                    popup.setKind((byte)7);
                                                    break;
                                                }
                                                applyCardEffects(player.getTarget(), true);
                                                menuCursor = (actionMenu == null) ? 0 : (actionMenu.length / 4);
                                                break;
                                            }
                                            default: {
                                                player.detach(true, now);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 54: {
                                    player.moveHorizontal(true, now);
                                    moved = true;
                                    break;
                                }
                                case 55: {
                                    player.moveDiagonal(false, true, now);
                                    moved = true;
                                    break;
                                }
                                case 56: {
                                    player.moveVertical(true, now);
                                    moved = true;
                                    break;
                                }
                                case 57: {
                                    player.moveDiagonal(true, true, now);
                                    moved = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // The first movement shows hint 1 and halts the player.
                            if (moved && showHint((byte)1)) {
                                player.stop(now);
                            }
                            // keyY ends movement: diagonal codes stop both axes, 50 and 56 only
                            // vertical movement, 52 and 54 only horizontal.
                            switch (keyY) {
                                case 49:
                                case 51:
                                case 55:
                                case 57: {
                                    player.stop(now);
                                    break;
                                }
                                case 50:
                                case 56: {
                                    player.stopVertical(now);
                                    break;
                                }
                                case 52:
                                case 54: {
                                    player.stopHorizontal(now);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        return;
                    }
                    case 1: {
                        activeTask.handleTap(keyX, keyY);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Counts a finished action toward a type-12 quest with the actor type as subtype. While the
     * giver actors[4] on floor 2, or actors[6] on floor 4, is selected at stage 0, the actor's
     * stageState slot is marked done. That slot is 0 + index for type 12 on floor 2 and 10 + index
     * for type 32 on floor 4.
     */
    private static void markCardUsed(final Actor actor) {
        addProgress(12, 1, actor.getType());
        switch (floor) {
            case 2: {
                if (actor.getType() == 12 && actors[4] == actors[1] && actors[4].getStage() == 0) {
                    stageState[floor][0 + actor.getIndex()] = 1;
                }
                // falls through
            }
            case 4: {
                if (actor.getType() == 32 && actors[6] == actors[1] && actors[6].getStage() == 0) {
                    stageState[floor][10 + actor.getIndex()] = 1;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds actionMenu from the actor's four-int actions. Each entry is dropped, kept, or kept
     * with a negative status over its cost. Icons gate some actions: 14 and 15 need icon 28, 16,
     * 20 and 32 need icon 2, 29 and 30 need icon 22. Table actions 18, 34 and 35 need icon 28
     * unless their parameter is non-zero. An actor without actions closes the menu and detaches
     * the player.
     */
    private static void applyCardEffects(final Actor actor, final boolean cancel) {
        if (actor != null && actor.getActions() != null && actor.getActions().length != 0) {
            final int[] hooks = actor.getActions();
            int[] result = new int[0];
            for (int i1 = 0; i1 < hooks.length; i1 += 4) {
                int status = 0;
                // -37 while the action was used within the last 50000 ms. A negative time means
                // never used.
                if (hooks[i1 + 3] >= 0 && now - hooks[i1 + 3] < 50000) {
                    status = -37;
                }
                switch (hooks[i1]) {
                    // -38 keeps the floor-up action closed on the highest unlocked floor.
                    case 6: {
                        if (floor >= maxFloor) {
                            status = -38;
                        }
                        break;
                    }
                    case 9: {
                        // The giver, when it is not also the target, lists 36 and 33 instead of
                        // its quest action.
                        if (actor == actors[1] && actors[1] != actors[2]) {
                            result = StringUtil.appendFourInts(StringUtil.appendFourInts(result, (byte)4, taskEntry, 0), (byte)4, dropTaskEntry, 0);
                            continue;
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        if (actor.getIcon() != 28) {
                            continue;
                        }
                        break;
                    }
                    case 16:
                    case 20:
                    case 32: {
                        if (actor.getIcon() != 2) {
                            continue;
                        }
                        break;
                    }
                    case 18:
                    case 34:
                    case 35: {
                        if (hooks[i1 + 2] == 0 && actor.getIcon() != 28) {
                            continue;
                        }
                        break;
                    }
                    case 24:
                    case 26: {
                        // Food trades get -37 for 45000 ms after the last one.
                        if (now - lastCardTime < 45000) {
                            status = -37;
                        }
                        break;
                    }
                    case 29:
                    case 30: {
                        if (actor.getIcon() != 22) {
                            continue;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                result = StringUtil.appendFourInts(result, (byte)4, hooks, i1);
                // Example: entry {16, 100, 0, t} used 10000 ms ago becomes {16, -37, 0, t}, shown
                // with icon 37 and refused when selected.
                if (status < 0) {
                    result[result.length - 4 + 1] = status;
                }
            }
            actionMenu = result;
            // cancel puts the cursor on the close slot, for example 3 for three entries.
            if (cancel && actionMenu != null) {
                menuCursor = actionMenu.length / 4;
            }
            return;
        }
        actionMenu = null;
        player.detach(true, now);
    }

    /**
     * Identity string from type, index and name in that order; for example type 12, index 1 gives
     * a key starting '121'. expiryTimes and lockedKeys use it.
     */
    private static Object cardKey(final Actor actor) {
        final StringBuffer buffer = new StringBuffer(10);
        buffer.append(actor.getType());
        buffer.append(actor.getIndex());
        buffer.append(actor.getName());
        return buffer.toString();
    }

    /**
     * Talks to a quest actor. The giver, while not the target, repeats its quest text. Any other
     * actor while a giver is active refuses with string 103. Otherwise, by floor and actor type,
     * an actor that is the target resolves the quest and any other starts one. Resolving clears
     * giver and target, shows the result and runs cleanupCard. Starting picks a target with
     * findCard, sets the goal with setPending and opens an offer the player may decline.
     */
    private static void offerCardAction(final Actor actor, final boolean previewOnly) {
        // Kind 7 makes the confirmed message end the contact.
        if (actors[1] != null && actors[1] == actor && actor != actors[2]) {
            showCostMessage(selectedText, actor.getName(), actor.getPortrait());
            popup.setKind((byte)7);
            return;
        }
        if (actors[1] != null && actors[1] != actor) {
            showCostMessage(ResourceLoader.getString(103), actor.getName(), actor.getPortrait());
            popup.setKind((byte)7);
            return;
        }
        // isTarget decides, in every branch below, between resolving and starting.
        final boolean isTarget = actors[2] == actor;
        switch (floor) {
            case 0: {
                String s1 = "";
                boolean keepOffer = false;
                offer: {
                    switch (actor.getType()) {
                        // Type 3 sells completion directly through a cost dialog: 150 gold for
                        // action 3 and 50 food. Breaking out of the labelled block skips the
                        // shared offer dialog.
                        case 3: {
                            s1 = StringUtil.replaceChar(ResourceLoader.getString(179), '}', "150");
                            showCostDialog(s1, 150, actor, 3, 50, true);
                            break offer;
                        }
                        case 4: {
                            // Type 4 runs four stages, each offered and then resolved at this
                            // actor. Stage 0 plays a machine once (type 1). Stage 1 picks the
                            // floor-up action (type 11). Stage 2 wins 200 in one machine session
                            // (type 6). Stage 3 uses action 24 at the nearest type-6 actor (type
                            // 2).
                            switch (actor.getStage()) {
                                case 0: {
                                    if (isTarget) {
                                        keepOffer = true;
                                        s1 = ResourceLoader.getString(176);
                                        // Resolving stage 0 saves stage 2 when a higher floor is
                                        // already open, skipping the floor-up quest of stage 1
                                        // after a reload.
                                        stageState[floor][0] = (maxFloor > floor) ? 2 : 1;
                                        break;
                                    }
                                    targetCard(findCard((byte)1, (byte)1, -1, player));
                                    s1 = ResourceLoader.getString(175);
                                    setPending(1, 1, 35, -1);
                                    break;
                                }
                                case 1: {
                                    if (isTarget) {
                                        keepOffer = true;
                                        s1 = ResourceLoader.getString(186);
                                        stageState[floor][0] = 2;
                                        break;
                                    }
                                    s1 = ResourceLoader.getString(185);
                                    targetCard(findCard((byte)100, (byte)1, 0, null));
                                    setPending(11, 1, 10, -1);
                                    break;
                                }
                                case 2: {
                                    if (isTarget) {
                                        keepOffer = true;
                                        s1 = ResourceLoader.getString(188);
                                        stageState[floor][0] = 3;
                                        break;
                                    }
                                    s1 = StringUtil.replaceChar(ResourceLoader.getString(187), '}', "200");
                                    targetCard(findCard((byte)1, (byte)1, -1, player));
                                    setPending(6, 200, 50, -1);
                                    break;
                                }
                                case 3: {
                                    if (isTarget) {
                                        s1 = ResourceLoader.getString(178);
                                        // Resolving stage 3 clears the icon and saves 4.
                                        // startFloor then no longer adds action 9 or places this
                                        // actor in actors[4].
                                        actor.setIcon((byte)(-1), now);
                                        stageState[floor][0] = 4;
                                        break;
                                    }
                                    targetCard(findCard((byte)100, (byte)6, -1, player));
                                    s1 = ResourceLoader.getString(177);
                                    setPending(2, 1, 35, -1);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Type 5 wants one win of at least 200 at a variant-1 table against the
                        // type-8 index-0 actor, for 100 food. Resolving sets icon 22 and stage
                        // flag 2.
                        case 5: {
                            if (isTarget) {
                                s1 = ResourceLoader.getString(182);
                                actor.setIcon((byte)22, now);
                                actor.playAnim("happy", now);
                                stageState[floor][2] = 1;
                                break;
                            }
                            targetCard(findCard((byte)100, (byte)8, 0, player));
                            s1 = StringUtil.replaceChar(ResourceLoader.getString(181), '}', "200");
                            setPending(7, 200, 100, -1);
                            break;
                        }
                        // Type 7 sells completion for 35 gold, action 4 and 30 food.
                        case 7: {
                            s1 = StringUtil.replaceChar(ResourceLoader.getString(183), '}', "35");
                            showCostDialog(s1, 35, actor, 4, 30, true);
                            break offer;
                        }
                        default: {
                            break;
                        }
                    }
                    // keepOffer makes cleanupCard keep action 9 for givers whose chain continues.
                    // The others lose it.
                    if (isTarget) {
                        selectCard(null);
                        targetCard(null);
                        showOfferDialog(true, s1, actor.getName(), actor.getPortrait(), false);
                        cleanupCard(actor, keepOffer);
                        applyCardEffects(actor, false);
                        s1 = "";
                    }
                    else {
                        showOfferDialog(false, s1, actor.getName(), actor.getPortrait(), true);
                    }
                }
                // Holds the open quest's text for repeats and getMessage. It is empty after a
                // resolution.
                selectedText = s1;
                break;
            }
            case 1: {
                String s1 = "";
                boolean keepOffer = false;
                offer: {
                    switch (actor.getType()) {
                        // Machine giver of type 1 index 3: one win of 300 at the type-2 index-2
                        // machine. Resolving costs 300 gold and empties its actions.
                        case 1: {
                            if (actor.getIndex() == 3) {
                                if (isTarget) {
                                    s1 = ResourceLoader.getString(194);
                                    actor.clearActions();
                                    actor.resetIcon();
                                    addGold(-300);
                                    stageState[floor][2] = 1;
                                    break;
                                }
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(193), '}', "300");
                                targetCard(findCard((byte)1, (byte)2, 2, null));
                                setPending(6, 300, 100, -1);
                            }
                            break;
                        }
                        // Type 4, stage 0: one variant-2 win of 1500 against type 11. Resolving
                        // prices the next quest at 650 through hook 9 and stageState[1][1]. Stage
                        // 1: one win of 1200 against type 20.
                        case 4: {
                            switch (actor.getStage()) {
                                case 0: {
                                    if (isTarget) {
                                        actor.setHookValue(9, 650);
                                        s1 = ResourceLoader.getString(190);
                                        stageState[floor][0] = 1;
                                        stageState[floor][1] = 650;
                                        keepOffer = true;
                                        break;
                                    }
                                    s1 = StringUtil.replaceChar(ResourceLoader.getString(189), '}', "1500");
                                    targetCard(findCard((byte)100, (byte)11, 0, player));
                                    setPending(8, 1500, 100, -1);
                                    break;
                                }
                                case 1: {
                                    if (isTarget) {
                                        s1 = ResourceLoader.getString(192);
                                        stageState[floor][0] = 2;
                                        break;
                                    }
                                    final String template = ResourceLoader.getString(191);
                                    targetCard(findCard((byte)100, (byte)20, 0, player));
                                    s1 = StringUtil.replaceChar(StringUtil.replaceChar(template, '}', actors[2].getName()), '}', "1200");
                                    setPending(8, 1200, 250, -1);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Type 19: if actors[4] no longer has action 15, its item is taken, and
                        // this actor pays 50 gold through a negative-cost dialog. Otherwise it
                        // asks for that item with a type-9 quest of subtype 18.
                        case 19: {
                            if (isTarget) {
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(197), '}', "50");
                                addGold(50);
                                actor.setIcon((byte)22, now);
                                stageState[floor][3] = 1;
                                break;
                            }
                            if (!actors[4].hasAction(15)) {
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(196), '}', "50");
                                cleanupCard(actor, false);
                                showCostDialog(s1, -50, actor, 9, 50, false);
                                stageState[floor][3] = 1;
                                break offer;
                            }
                            s1 = StringUtil.replaceChar(ResourceLoader.getString(195), '}', "50");
                            targetCard(findCard((byte)100, (byte)18, 0, null));
                            setPending(9, 1, 50, 18);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (isTarget) {
                        selectCard(null);
                        targetCard(null);
                        showOfferDialog(true, s1, actor.getName(), actor.getPortrait(), false);
                        s1 = "";
                        cleanupCard(actor, keepOffer);
                    }
                    else {
                        showOfferDialog(false, s1, actor.getName(), actor.getPortrait(), true);
                    }
                }
                selectedText = s1;
                break;
            }
            case 2: {
                String s1 = "";
                // Floor 2 quests run only at stage 0, so other stages leave s1 empty.
                switch (actor.getType()) {
                    case 1: {
                        if (actor.getStage() == 0) {
                            if (isTarget) {
                                stageState[floor][4] = 1;
                                s1 = ResourceLoader.getString(201);
                                break;
                            }
                            targetCard(findCard((byte)100, (byte)22, -1, player));
                            s1 = StringUtil.replaceChar(ResourceLoader.getString(200), '{', "10000");
                            setPending(8, 10000, 75, 22);
                        }
                        break;
                    }
                    // Type 2 asks for 3000 gold spent on purchases, type 13, counted in the kind-2
                    // dialog. Resolving removes its quest actions, empties the giver slot directly
                    // and refreshes it through refreshCard.
                    case 2: {
                        if (actor.getStage() == 0) {
                            if (isTarget) {
                                stageState[floor][6] = 1;
                                s1 = ResourceLoader.getString(205);
                                actor.removeAction(9);
                                actor.removeAction(27);
                                actor.removeAction(8);
                                actor.removeAction(36);
                                actor.removeAction(33);
                                actors[1] = null;
                                refreshCard(actor);
                                break;
                            }
                            s1 = StringUtil.replaceChar(ResourceLoader.getString(204), '{', "3000");
                            setPending(13, 3000, 100, -1);
                        }
                        break;
                    }
                    // Type 4 asks for three finished actions at type-12 actors (type 12, subtype
                    // 12). Resolving saves 2 in slots 0 to 2 and 1 in slot 3.
                    case 4: {
                        if (actor.getStage() == 0) {
                            if (isTarget) {
                                stageState[floor][3] = 1;
                                stageState[floor][2] = 2;
                                stageState[floor][1] = 2;
                                stageState[floor][0] = 2;
                                s1 = ResourceLoader.getString(198);
                                break;
                            }
                            s1 = ResourceLoader.getString(199);
                            targetCard(findCard((byte)100, (byte)12, -1, player));
                            setPending(12, 3, 100, 12);
                        }
                        break;
                    }
                    case 24: {
                        if (actor.getStage() == 0) {
                            if (isTarget) {
                                stageState[floor][5] = 1;
                                s1 = ResourceLoader.getString(203);
                                actor.setIcon((byte)22, now);
                                break;
                            }
                            targetCard(findCard((byte)100, (byte)23, -1, player));
                            s1 = StringUtil.replaceChar(ResourceLoader.getString(202), '{', "12000");
                            setPending(8, 12000, 75, 23);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (isTarget) {
                    selectCard(null);
                    targetCard(null);
                    showOfferDialog(true, s1, actor.getName(), actor.getPortrait(), false);
                    cleanupCard(actor, false);
                    s1 = "";
                }
                else if (s1 != null && s1.length() != 0) {
                    showOfferDialog(false, s1, actor.getName(), actor.getPortrait(), true);
                }
                selectedText = s1;
                break;
            }
            case 3: {
                String s1 = "";
                String s2;
                offer: {
                    switch (actor.getType()) {
                        case 4: {
                            if (actor.getStage() == 0) {
                                if (isTarget) {
                                    stageState[floor][3] = 1;
                                    s1 = ResourceLoader.getString(207);
                                    break;
                                }
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(206), '{', "30000");
                                targetCard(findCard((byte)100, (byte)16, -1, player));
                                setPending(10, 30000, 100, -1);
                            }
                            break;
                        }
                        // Type 26 asks for 25000 lost at variant-2 tables against type 28, type
                        // 14. The kind-10 dialog passes that goal negated as the table limit.
                        case 26: {
                            if (actor.getStage() == 0) {
                                if (isTarget) {
                                    stageState[floor][1] = 1;
                                    s1 = ResourceLoader.getString(209);
                                    actor.setIcon((byte)22, now);
                                    break;
                                }
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(208), '{', "25000");
                                targetCard(findCard((byte)100, (byte)28, -1, player));
                                setPending(14, 25000, 150, 28);
                            }
                            break;
                        }
                        case 27: {
                            if (actor.getStage() == 0) {
                                if (isTarget) {
                                    stageState[floor][0] = 1;
                                    s1 = ResourceLoader.getString(215);
                                    actor.setIcon((byte)22, now);
                                    break;
                                }
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(214), '{', "35000");
                                targetCard(findCard((byte)100, (byte)25, -1, player));
                                setPending(8, 35000, 300, 25);
                            }
                            break;
                        }
                        case 29: {
                            if (actor.getStage() == 0) {
                                if (isTarget) {
                                    stageState[floor][2] = 1;
                                    s1 = ResourceLoader.getString(211);
                                    actor.setIcon((byte)22, now);
                                    break;
                                }
                                // Type 29 refuses while actors 5 or 6 still have an open quest,
                                // and empties the giver slot. Otherwise it counts how many of
                                // actors 4, 5 and 6 still have action 15. Example: only actor 5
                                // lacks it, so 2 remain and a type-9 quest for two items starts.
                                // With none left it becomes the giver of a type-15 quest that
                                // completes on acceptance.
                                if (actors[5].hasAction(9) || actors[6].hasAction(9)) {
                                    final String message = ResourceLoader.getString(212);
                                    actors[1] = null;
                                    showCostMessage(message, null, actor.getPortrait());
                                    // An empty s2 clears selectedText, as no quest was started.
                                    s2 = "";
                                    break offer;
                                }
                                int remaining = 3;
                                if (!actors[5].hasAction(15)) {
                                    --remaining;
                                }
                                if (!actors[6].hasAction(15)) {
                                    --remaining;
                                }
                                if (!actors[4].hasAction(15)) {
                                    --remaining;
                                }
                                if (remaining > 0) {
                                    s1 = StringUtil.replaceChar(ResourceLoader.getString(210), '{', "" + remaining);
                                    setPending(9, remaining, 200, -1);
                                    break;
                                }
                                s1 = ResourceLoader.getString(213);
                                setPending(15, 1, 200, -1);
                                selectCard(actor);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (isTarget) {
                        selectCard(null);
                        targetCard(null);
                        showOfferDialog(true, s1, actor.getName(), actor.getPortrait(), false);
                        cleanupCard(actor, false);
                    }
                    else {
                        showOfferDialog(false, s1, actor.getName(), actor.getPortrait(), true);
                    }
                    s2 = s1;
                }
                selectedText = s2;
                break;
            }
            case 4: {
                String s1 = "";
                boolean keepOffer = false;
                switch (actor.getType()) {
                    // Type 4 stages. Stage 0: slot results adding to 25000 at any machine (type
                    // 16). Stage 1: table wins adding to 70000 (type 17). Stage 2: one variant-2
                    // win of 50000 against type 31. Resolving stage 1 opens a quest on actors[7],
                    // and resolving stage 2 opens them on actors[6] and actors[11].
                    case 4: {
                        switch (actor.getStage()) {
                            case 0: {
                                if (isTarget) {
                                    stageState[floor][0] = 1;
                                    s1 = ResourceLoader.getString(217);
                                    keepOffer = true;
                                    break;
                                }
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(216), '{', "25000");
                                targetCard(findCard((byte)1, (byte)(-1), -1, player));
                                setPending(16, 25000, 500, -1);
                                break;
                            }
                            case 1: {
                                if (isTarget) {
                                    stageState[floor][0] = 2;
                                    stageState[floor][6] = 1;
                                    actors[7].setIcon((byte)9, now);
                                    actors[7].addAction(9, 6500, 0);
                                    s1 = ResourceLoader.getString(219);
                                    keepOffer = true;
                                    break;
                                }
                                // Sets every hook of actors[5] to 0 and stageState[4][1] to 1.
                                // startFloor reads that flag for the type-31 cost, and
                                // cancelAction reverts both at stage 2.
                                actors[5].setAllHookValues(0);
                                stageState[floor][1] = 1;
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(218), '{', "70000");
                                targetCard(findCard((byte)100, (byte)17, -1, player));
                                setPending(17, 70000, 800, -1);
                                break;
                            }
                            case 2: {
                                if (isTarget) {
                                    stageState[floor][0] = 3;
                                    s1 = ResourceLoader.getString(221);
                                    actors[6].setAllHookValues(5500);
                                    actors[6].setIcon((byte)9, now);
                                    stageState[floor][4] = 1;
                                    stageState[floor][12] = 1;
                                    actors[11].setIcon((byte)9, now);
                                    actors[11].addAction(9, 0, 0);
                                    actors[11].setAllHookValues(5500);
                                    break;
                                }
                                s1 = StringUtil.replaceChar(ResourceLoader.getString(220), '{', "50000");
                                targetCard(findCard((byte)100, (byte)31, -1, player));
                                setPending(8, 50000, 500, 31);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // Type 33 asks for two action-20 purchases from type-32 actors (type 4,
                    // subtype 32). It opens actors 9 and 10 by zeroing their hooks; cancelAction
                    // undoes that at stage 0.
                    case 33: {
                        if (isTarget) {
                            s1 = ResourceLoader.getString(223);
                            stageState[floor][8] = 1;
                            actor.setIcon((byte)22, now);
                            break;
                        }
                        actors[9].setAllHookValues(0);
                        actors[10].setAllHookValues(0);
                        stageState[floor][9] = 1;
                        s1 = ResourceLoader.getString(222);
                        targetCard(findCard((byte)100, (byte)32, -1, player));
                        setPending(4, 2, 300, 32);
                        break;
                    }
                    // Type 34: one result of 20000 at the machine of type 1 index 3 (type 18,
                    // subtype variant 1). The kind-10 dialog adjusts that machine when it is
                    // played.
                    case 34: {
                        if (isTarget) {
                            s1 = ResourceLoader.getString(229);
                            stageState[floor][5] = 1;
                            actor.setIcon((byte)22, now);
                            break;
                        }
                        s1 = StringUtil.replaceChar(ResourceLoader.getString(228), '{', "20000");
                        targetCard(findCard((byte)1, (byte)1, 3, null));
                        setPending(18, 20000, 700, 1);
                        break;
                    }
                    // Type 35: one variant-2 win of 150000 against the target (type 19). actors[8]
                    // is tagged 4, and cancelAction sets it back to 1 at stage 1.
                    case 35: {
                        if (isTarget) {
                            s1 = ResourceLoader.getString(227);
                            stageState[floor][6] = 2;
                            stageState[floor][7] = 1;
                            actor.setIcon((byte)22, now);
                            break;
                        }
                        actors[8].setTag((byte)4);
                        s1 = StringUtil.replaceChar(ResourceLoader.getString(226), '{', "150000");
                        targetCard(findCard((byte)100, (byte)17, 1, null));
                        setPending(19, 150000, 700, -1);
                        break;
                    }
                    case 36: {
                        if (isTarget) {
                            s1 = ResourceLoader.getString(225);
                            stageState[floor][12] = 2;
                            actor.setIcon((byte)22, now);
                            break;
                        }
                        s1 = StringUtil.replaceChar(ResourceLoader.getString(224), '{', "40000");
                        targetCard(findCard((byte)100, (byte)31, -1, player));
                        setPending(19, 40000, 1000, 31);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (isTarget) {
                    selectCard(null);
                    targetCard(null);
                    showOfferDialog(true, s1, actor.getName(), actor.getPortrait(), false);
                    cleanupCard(actor, keepOffer);
                }
                else {
                    showOfferDialog(false, s1, actor.getName(), actor.getPortrait(), true);
                }
                selectedText = s1;
                break;
            }
            default: {
                break;
            }
        }
        // Any resolution also drops the pending goal and rebuilds the menu.
        if (isTarget) {
            cancelAction();
            applyCardEffects(actor, false);
        }
    }

    /**
     * Sets the giver slot and remembers its identity for re-finding after startFloor. A giver
     * shows icon 36.
     */
    private static void selectCard(final Actor actor) {
        actors[1] = actor;
        if (actor == null) {
            selectedIndex = -1;
            selectedFloor = -1;
            selectedType = -1;
            selectedKind = -1;
            return;
        }
        selectedFloor = floor;
        selectedKind = actor.getKind();
        selectedType = actor.getType();
        selectedIndex = actor.getIndex();
        actor.setIcon((byte)36, now);
    }

    /**
     * Sets the target slot and remembers its identity. A target that is the giver itself, which
     * the player must return to, shows icon 8.
     */
    private static void targetCard(final Actor actor) {
        actors[2] = actor;
        if (actor == null) {
            targetIndex = -1;
            targetFloor = -1;
            targetType = -1;
            targetKind = -1;
            return;
        }
        targetFloor = floor;
        targetKind = actor.getKind();
        targetType = actor.getType();
        targetIndex = actor.getIndex();
        if (actor == actors[1]) {
            actor.setIcon((byte)8, now);
        }
    }

    /**
     * After a resolution. With true, the quest action stays and the icon becomes 9 when its cost
     * is 0..food, otherwise 27. With false, icons 9 and 8 are reset and action 9 is removed.
     */
    private static void cleanupCard(final Actor actor, final boolean pay) {
        if (pay) {
            final int hookVal = actor.getActionCost(9);
            actor.setIcon((hookVal < 0 || hookVal > food) ? (byte)27 : (byte)9, now);
            return;
        }
        if (actor.getIcon() == 9 || actor.getIcon() == 8) {
            actor.resetIcon();
        }
        actor.removeAction(9);
    }

    /**
     * Ends contact and closes the menu.
     */
    private static void clearChoices() {
        player.detach(true, now);
        actionMenu = null;
    }

    /**
     * Starts a quest goal with zero progress. cancelAction passes type 0 to clear it.
     */
    private static void setPending(final int type, final int cost, final int limit, final int subtype) {
        pendingCost = cost;
        pendingPaid = 0;
        pendingLimit = limit;
        pendingType = type;
        pendingSubtype = subtype;
    }

    /**
     * Drops the quest: text, giver, target and goal are cleared. The former giver shows icon 9 if
     * it still has a quest action, or has icon 8 reset. On floor 4 the setup made when the quest
     * was offered is reverted.
     */
    private static void cancelAction() {
        selectedText = "";
        final Actor selected = actors[1];
        selectCard(null);
        targetCard(null);
        setPending(0, 0, 0, -1);
        if (selected == null) {
            return;
        }
        if (selected.hasAction(9)) {
            selected.setIcon((byte)9, now);
        }
        else if (selected.getIcon() == 8) {
            selected.resetIcon();
        }
        // Floor 4 offers change other actors, so those changes are reverted here by giver type and
        // stage.
        switch (floor) {
            case 4: {
                switch (selected.getType()) {
                    case 4: {
                        if (selected.getStage() == 2) {
                            actors[5].setAllHookValues(-1);
                            stageState[floor][1] = 0;
                        }
                        return;
                    }
                    case 33: {
                        if (selected.getStage() == 0) {
                            actors[9].setAllHookValues(-1);
                            actors[10].setAllHookValues(-1);
                            stageState[floor][9] = 0;
                        }
                        return;
                    }
                    case 35: {
                        if (selected.getStage() == 1) {
                            actors[8].setTag((byte)1);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Common dialog opening: reset, text, title, press at now, and stop the player.
     */
    private static void showDialogWithOptions(final DialogMenu dialog, final String message, final String title) {
        dialog.reset();
        dialog.setText(message);
        dialog.setTitle(title);
        dialog.press(now);
        if (player != null) {
            player.stop(now);
        }
    }

    /**
     * Finds an actor by kind, with a negative type matching any type and a negative index any
     * index. With a negative index and a reference actor it returns the nearest match by squared
     * distance, else the first match in sprites order, or null. Example: matches 30 and 40 pixels
     * away give 900 and 1600, so the first is chosen.
     */
    private static Actor findCard(final byte kind, final byte type, final int index, final Actor referenceActor) {
        Actor best = null;
        final Enumeration enumeration = sprites.elements();
        int bestDist = Integer.MAX_VALUE;
        while (enumeration.hasMoreElements()) {
            final Actor candidate = (Actor)enumeration.nextElement();
            if (candidate.getKind() == kind && (type < 0 || candidate.getType() == type) && (index < 0 || candidate.getIndex() == index)) {
                if (index < 0 && referenceActor != null) {
                    final int dx = referenceActor.getX() - candidate.getX();
                    final int dy = referenceActor.getY() - candidate.getY();
                    final int dist = dx * dx + dy * dy;
                    if (dist < bestDist) {
                        best = candidate;
                        bestDist = dist;
                    }
                    continue;
                }
                return candidate;
            }
        }
        return best;
    }

    /**
     * Kind-2 dialog for update. The option value is the food gained, the back value the gold price
     * and the action the menu action, which decides icon and animation.
     */
    private static void showPurchaseDialog(final String message, final int reward, final int cost, final String text, final int action) {
        (popup = new DialogMenu((byte)2)).setOptionValue(reward);
        popup.setHinted(true);
        popup.setBackValue(cost);
        popup.setAction(action);
        showDialogWithOptions(popup, message, null);
    }

    /**
     * Kind-9 dialog for update. The back value is the gold price, with a negative value paying the
     * player. The option value is the food reward, and the action is the quest type given to
     * setPending.
     */
    private static void showCostDialog(final String message, final int cost, final Actor actor, final int action, final int reward, final boolean active) {
        (popup = new DialogMenu((byte)9)).setAction(action);
        popup.setOptionValue(reward);
        popup.setHinted(active);
        popup.setBackValue(cost);
        popup.setIconIndex(actor.getPortrait());
        showDialogWithOptions(popup, message, actor.getName());
    }

    /**
     * Kind-11 dialog whose option value, 1 or -1, becomes moveCount when accepted.
     */
    private static void showClaimDialog(final boolean added, final Actor actor) {
        (popup = new DialogMenu((byte)11)).setHinted(true);
        final String text = added ? ResourceLoader.getString(104) : ResourceLoader.getString(105);
        popup.setOptionValue(added ? 1 : -1);
        if (actor != null) {
            popup.setIconIndex(actor.getPortrait());
        }
        showDialogWithOptions(popup, text, (actor == null) ? null : actor.getName());
    }

    /**
     * Builds the floor from the loaded actors and saved quest state. If resources are unloaded it
     * starts a reload transition that calls back here. Otherwise it resets timers and the menu,
     * spawns actors, places player and camera, and gives each person actor its actions from its
     * type, the floor and stageState. It then refreshes icons, re-finds giver and target, enters
     * phase 2 and shows hint 0.
     */
    public static final void startFloor(final int time) {
        if (!running) {
            return;
        }
        // paused means unloadResources ran. Passing true makes the transition's end call
        // startFloor again.
        if (paused) {
            setActionType((byte)0, true);
            return;
        }
        moveCount = 0;
        expiryTimes.clear();
        // Places the last food trade 45000 ms back, so trades are open immediately.
        lastCardTime = time - 45000;
        needsRedraw = false;
        now = time;
        focusX = player.getX();
        focusY = player.getY();
        actionMenu = null;
        foodRollTime = -1;
        goldRollTime = -1;
        final Enumeration enumeration = sprites.elements();
        while (enumeration.hasMoreElements()) {
            ((Actor)enumeration.nextElement()).spawn(time, floorData);
        }
        player.setPosition(spawnX, spawnY);
        Camera.setPosition(spawnX - viewport.width / 2, spawnY - viewport.height / 2);
        Camera.reset(time, true);
        // Resets the third value of every marker triple.
        for (int i3 = 0; i3 < markers.length; i3 += 3) {
            markers[i3 + 2] = 0;
        }
        final Enumeration enumeration2 = sprites.elements();
        while (enumeration2.hasMoreElements()) {
            final Actor actor = (Actor)enumeration2.nextElement();
            switch (actor.getKind()) {
                case 100: {
                    // Actions are rebuilt from scratch. addAction(id, cost, parameter) fills the
                    // four-int groups read by applyCardEffects, with the cost compared against
                    // food and -1 closing the action.
                    actor.clearActions();
                    switch (actor.getType()) {
                        case 1: {
                            // The floor-change actor gets action 7 (claim with option -1) from
                            // floor 1 up, and action 6 (option 1) below floor 4. Action 6 costs
                            // the floor's food threshold only on the highest unlocked floor.
                            if (actor.getIndex() == 0) {
                                actors[3] = actor;
                                if (floor > 0) {
                                    actor.addAction(7, 0, 0);
                                }
                                if (floor < 4) {
                                    actor.addAction(6, (floor == maxFloor) ? floorThresholds[floor << 1] : 0, 0);
                                }
                            }
                            break;
                        }
                        case 2: {
                            actors[0] = actor;
                            actor.setPaused(false, now);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    switch (floor) {
                        case 0: {
                            // Grows actors once per floor to fit its slots, from the 4 made in
                            // setScreen step 60: floor 0 to 5, 1 to 6, 2 to 8, 3 to 7 and 4 to 12.
                            if (actors.length < 5) {
                                final Actor[] grown = new Actor[actors.length + 1];
                                System.arraycopy(actors, 0, grown, 0, actors.length);
                                actors = grown;
                            }
                            switch (actor.getType()) {
                                // Types 3, 5 and 7 get purchase and chance actions. They also get
                                // quest action 9 until their stage slot is set; it costs -1 until
                                // stageState[0][4] is 1.
                                case 3: {
                                    actor.setStage(stageState[floor][1]);
                                    actor.addAction(16, 0, 0);
                                    actor.addAction(32, 0, 50);
                                    actor.addAction(30, 0, 100);
                                    actor.addAction(29, 0, 0);
                                    if (stageState[floor][1] == 0) {
                                        actor.addAction(9, (stageState[floor][4] == 0) ? -1 : 0, 0);
                                        break;
                                    }
                                    actor.setIcon((byte)22, now);
                                    break;
                                }
                                // The type-4 chain keeps its quest action and its actors[4] slot
                                // through stage 3.
                                case 4: {
                                    actor.setStage(stageState[floor][0]);
                                    if (stageState[floor][0] <= 3) {
                                        actor.addAction(9, 0, 0);
                                        actors[4] = actor;
                                    }
                                    break;
                                }
                                case 5: {
                                    actor.setStage(stageState[floor][2]);
                                    actor.addAction(16, 0, 0);
                                    actor.addAction(32, 0, 50);
                                    actor.addAction(30, 0, 100);
                                    actor.addAction(29, 0, 0);
                                    if (stageState[floor][2] == 0) {
                                        actor.addAction(9, (stageState[floor][4] == 0) ? -1 : 0, 0);
                                        break;
                                    }
                                    actor.setIcon((byte)22, now);
                                    break;
                                }
                                case 6: {
                                    actor.addAction(16, 100, 0);
                                    actor.addAction(24, 0, 45);
                                    actor.addAction(29, 100, 0);
                                    break;
                                }
                                case 7: {
                                    actor.setStage(stageState[floor][3]);
                                    actor.addAction(16, 0, 0);
                                    actor.addAction(30, 0, 100);
                                    actor.addAction(29, 0, 0);
                                    if (stageState[floor][3] == 0) {
                                        actor.addAction(9, (stageState[floor][4] == 0) ? -1 : 0, 0);
                                        break;
                                    }
                                    actor.setIcon((byte)22, now);
                                    break;
                                }
                                case 8: {
                                    // setupCard gives the full set at cost 150. Action 18 with
                                    // parameter 1 is then listed without icon 28, and 34 and 30
                                    // are removed.
                                    setupCard(actor, true, (short)150, 50, 0);
                                    actor.addAction(18, 0, 1);
                                    actor.removeAction(34);
                                    actor.removeAction(30);
                                    break;
                                }
                                case 9: {
                                    setupCard(actor, true, (short)300, 45, 100);
                                    actor.removeAction(34);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (actors.length < 6) {
                                final Actor[] grown = new Actor[actors.length + 2];
                                System.arraycopy(actors, 0, grown, 0, actors.length);
                                actors = grown;
                            }
                            switch (actor.getType()) {
                                case 1: {
                                    // Machine-side giver: its 650 quest stays open until its stage
                                    // is set.
                                    if (actor.getIndex() == 3) {
                                        actor.setStage(stageState[floor][2]);
                                        if (actor.getStage() <= 0) {
                                            actor.addAction(9, 650, 0);
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    actor.setStage(stageState[floor][0]);
                                    if (actor.getStage() <= 1) {
                                        actor.addAction(9, stageState[floor][1], 0);
                                    }
                                    break;
                                }
                                case 10: {
                                    actor.addAction(16, 100, 0);
                                    actor.addAction(24, 0, 45);
                                    actor.addAction(29, 100, 0);
                                    break;
                                }
                                // Type 11 keeps action 34 with hook value 0 and pulses it.
                                case 11: {
                                    setupCard(actor, true, (short)500, 250, 0);
                                    actor.setHookValue(34, 0);
                                    actor.pulseHook(34, 1);
                                    actor.removeAction(18);
                                    actor.removeAction(30);
                                    break;
                                }
                                case 18: {
                                    actors[4] = actor;
                                    setupCard(actor, true, (short)950, 250, 400);
                                    actor.removeAction(34);
                                    break;
                                }
                                case 19: {
                                    actor.setStage(stageState[floor][3]);
                                    actors[5] = actor;
                                    setupCard(actor, false, (short)950, 300, 400);
                                    actor.removeAction(34);
                                    if (actor.getStage() != 0) {
                                        actor.setIcon((byte)22, now);
                                        break;
                                    }
                                    actor.addAction(9, 950, 0);
                                    break;
                                }
                                case 20: {
                                    setupCard(actor, false, (short)650, 300, 400);
                                    // A table against type 20 gets penalty 30 from cardStyles.
                                    cardStyles.put(new Short((short)20), new Byte((byte)30));
                                    break;
                                }
                                case 21: {
                                    setupCard(actor, true, (short)700, 200, 0);
                                    actor.removeAction(34);
                                    actor.removeAction(30);
                                    actor.addAction(14, 700, 0);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (actors.length < 8) {
                                final Actor[] grown = new Actor[actors.length + 4];
                                System.arraycopy(actors, 0, grown, 0, actors.length);
                                actors = grown;
                            }
                            switch (actor.getType()) {
                                case 1: {
                                    if (actor.getIndex() == 0) {
                                        actor.setStage(stageState[floor][4]);
                                        if (stageState[floor][4] <= 0) {
                                            actor.addAction(9, 1800, 0);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if (stageState[floor][6] == 0) {
                                        actor.addAction(9, 1200, 0);
                                        actor.setPaused(true, now);
                                    }
                                    break;
                                }
                                case 4: {
                                    actors[4] = actor;
                                    actor.setStage(stageState[floor][3]);
                                    if (stageState[floor][3] <= 0) {
                                        actor.addAction(9, 1200, 0);
                                    }
                                    break;
                                }
                                case 9: {
                                    setupCard(actor, true, (short)1800, 600, 750);
                                    actor.removeAction(15);
                                    actor.removeAction(34);
                                    break;
                                }
                                case 12: {
                                    // Type-12 actors take actors[5 + index]. Those whose slot is
                                    // still 0 show icon 2 for the type-12 quest.
                                    actors[5 + actor.getIndex()] = actor;
                                    if (stageState[floor][0 + actor.getIndex()] == 0) {
                                        actor.setIcon((byte)2, now);
                                    }
                                    actor.addAction(16, 1200, 0);
                                    actor.addAction(29, 1200, 0);
                                    actor.addAction(24, 600, 0);
                                    break;
                                }
                                case 15: {
                                    setupCard(actor, true, (short)1350, 600, 0);
                                    actor.setHookValue(34, 0);
                                    actor.pulseHook(34, 1);
                                    actor.addAction(18, 0, 1);
                                    actor.removeAction(30);
                                    break;
                                }
                                case 22: {
                                    setupCard(actor, false, (short)1800, 800, 1000);
                                    cardStyles.put(new Short((short)22), new Byte((byte)35));
                                    break;
                                }
                                case 23: {
                                    setupCard(actor, false, (short)1350, 600, 900);
                                    cardStyles.put(new Short((short)23), new Byte((byte)20));
                                    break;
                                }
                                case 24: {
                                    actor.setStage(stageState[floor][5]);
                                    setupCard(actor, true, (short)1350, 600, 750);
                                    actor.removeAction(34);
                                    if (stageState[floor][5] <= 0) {
                                        actor.addAction(9, 1800, 0);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (actors.length < 7) {
                                final Actor[] grown = new Actor[actors.length + 3];
                                System.arraycopy(actors, 0, grown, 0, actors.length);
                                actors = grown;
                            }
                            switch (actor.getType()) {
                                case 4: {
                                    if (stageState[floor][3] == 0) {
                                        actor.addAction(9, 2500, 0);
                                    }
                                    break;
                                }
                                case 13: {
                                    actor.addAction(16, 3000, 0);
                                    actor.addAction(29, 3000, 0);
                                    actor.addAction(24, 1800, 0);
                                    break;
                                }
                                case 16: {
                                    setupCard(actor, true, (short)500, 250, 0);
                                    actor.addAction(35, 0, 1);
                                    actor.removeAction(18);
                                    actor.removeAction(34);
                                    actor.removeAction(30);
                                    break;
                                }
                                // Type 25, the opponent of the floor-3 type-27 quest, gets table
                                // penalty 35 and slot 4.
                                case 25: {
                                    actors[4] = actor;
                                    setupCard(actor, true, (short)2800, 2000, 3000);
                                    cardStyles.put(new Short((short)25), new Byte((byte)35));
                                    break;
                                }
                                case 26: {
                                    actors[5] = actor;
                                    setupCard(actor, true, (short)2800, 1800, 2500);
                                    actor.removeAction(34);
                                    if (stageState[floor][1] == 0) {
                                        actor.addAction(9, 2800, 0);
                                    }
                                    break;
                                }
                                case 27: {
                                    actors[6] = actor;
                                    setupCard(actor, true, (short)2800, 1800, 2500);
                                    actor.removeAction(34);
                                    if (stageState[floor][0] == 0) {
                                        actor.addAction(9, 2800, 0);
                                    }
                                    break;
                                }
                                case 28: {
                                    setupCard(actor, false, (short)2800, 1800, 2500);
                                    break;
                                }
                                case 29: {
                                    setupCard(actor, false, (short)2800, 1800, 2500);
                                    actor.removeAction(34);
                                    if (stageState[floor][2] == 0) {
                                        actor.addAction(9, 2800, 0);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (actors.length < 12) {
                                final Actor[] grown = new Actor[actors.length + 8];
                                System.arraycopy(actors, 0, grown, 0, actors.length);
                                actors = grown;
                            }
                            switch (actor.getType()) {
                                case 4: {
                                    actors[4] = actor;
                                    actor.setStage(stageState[floor][0]);
                                    if (stageState[floor][0] <= 2) {
                                        actor.addAction(9, 0, 0);
                                    }
                                    break;
                                }
                                case 14: {
                                    actor.addAction(16, 7000, 0);
                                    actor.addAction(29, 7000, 0);
                                    actor.addAction(24, 3500, 0);
                                    break;
                                }
                                case 17: {
                                    // Type-17 actors each get one table action with parameter 1,
                                    // so it is listed without icon 28. Index 0 gets variant 1,
                                    // index 1 variant 2 and index 2 variant 3.
                                    setupCard(actor, true, (short)4500, 3500, 0);
                                    actor.removeAction(34);
                                    actor.removeAction(30);
                                    switch (actor.getIndex()) {
                                        case 0: {
                                            actor.addAction(18, 0, 1);
                                            break;
                                        }
                                        case 1: {
                                            actor.addAction(34, 0, 1);
                                            break;
                                        }
                                        case 2: {
                                            actor.addAction(35, 0, 1);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    // Index 1 takes actors[8], tagged 4 once the type-35 quest is
                                    // resolved.
                                    if (actor.getIndex() == 1) {
                                        actors[8] = actor;
                                        actor.setTag((stageState[floor][7] == 0) ? (byte)1 : (byte)4);
                                    }
                                    break;
                                }
                                case 30: {
                                    setupCard(actor, false, (short)4500, 3500, 4500);
                                    actor.removeAction(34);
                                    break;
                                }
                                case 31: {
                                    // Type 31's tag and variant depend on stage slot 2. Its costs
                                    // stay -1 until the stage-1 offer of the type-4 chain sets
                                    // slot 1.
                                    if (stageState[floor][2] == 0) {
                                        actor.setTag((byte)2);
                                        actor.setVariant((byte)3);
                                    }
                                    else {
                                        actor.setTag((byte)4);
                                        actor.setVariant((byte)4);
                                    }
                                    actors[5] = actor;
                                    setupCard(actor, false, (short)((stageState[floor][1] == 0) ? -1 : 0), 3500, 0);
                                    break;
                                }
                                case 32: {
                                    actors[9 + actor.getIndex()] = actor;
                                    // Type-32 actors take actors[9 + index] and stay closed until
                                    // the type-33 offer sets slot 9.
                                    setupCard(actor, true, (short)((stageState[floor][9] == 0) ? -1 : 0), 3500, 5000);
                                    actor.removeAction(34);
                                    break;
                                }
                                case 33: {
                                    actors[6] = actor;
                                    // Type 33's costs and quest open at 5500 once slot 4 is set by
                                    // resolving the type-4 chain's stage 2.
                                    final int hookVal = (stageState[floor][4] == 0) ? -1 : 5500;
                                    setupCard(actor, false, (short)hookVal, 3500, 4500);
                                    if (stageState[floor][8] == 0) {
                                        actor.addAction(9, hookVal, 0);
                                        actor.setIcon((byte)9, now);
                                    }
                                    break;
                                }
                                case 34: {
                                    setupCard(actor, true, (short)6000, 3500, 4500);
                                    actor.removeAction(34);
                                    if (stageState[floor][5] == 0) {
                                        actor.addAction(9, 6000, 0);
                                    }
                                    break;
                                }
                                case 35: {
                                    actors[7] = actor;
                                    setupCard(actor, true, (short)6500, 3500, 4500);
                                    actor.removeAction(34);
                                    if (stageState[floor][6] == 1) {
                                        actor.addAction(9, 6500, 0);
                                    }
                                    break;
                                }
                                case 36: {
                                    actors[11] = actor;
                                    // Type 36 opens at 7500 once slot 12 is set. Slot value 1 also
                                    // gives it stage 1 and an open quest.
                                    setupCard(actor, false, (stageState[floor][12] == 0) ? (short)-1 : (short)7500, 3500, 4500);
                                    actor.removeAction(34);
                                    if (stageState[floor][12] == 1) {
                                        actor.setStage(1);
                                        actor.addAction(9, 7500, 0);
                                        actor.setIcon((byte)9, now);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Quest icons: 9 when the quest's food cost is between 0 and food, 27
                    // otherwise.
                    if (actor.hasAction(9)) {
                        final int cost = actor.getActionCost(9);
                        if (cost >= 0 && cost <= food) {
                            actor.setIcon((byte)9, now);
                        }
                        else {
                            actor.setIcon((byte)27, now);
                        }
                    }
                    // Actors whose map entry had a negative kind cannot move.
                    if (lockedKeys.contains(cardKey(actor))) {
                        actor.disableMovement((byte)2, now);
                    }
                    // Actors whose item is already taken on this floor lose action 15.
                    if (StringUtil.contains(stageItems[floor], actor.getPortrait())) {
                        actor.removeAction(15);
                    }
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        // The same value gives a zero delta, so this only rebuilds foodText.
        setFood(food);
        // Re-finds the saved giver and target by kind, type and index when they belong to this
        // floor.
        if (floor == selectedFloor) {
            selectCard(findCard(selectedKind, selectedType, selectedIndex, null));
        }
        if (floor == targetFloor) {
            targetCard(findCard(targetKind, targetType, targetIndex, null));
        }
        // Entering phase 2 resets the sub-state and camera. The type-2 actor is then refreshed
        // against the current gold.
        setPhase((byte)2, time);
        showHint((byte)0);
        if (actors[0] != null) {
            refreshCard(actors[0]);
        }
    }

    /**
     * Shows hint string 277 + hint with title 276, once per index and only while no hint is open.
     * Returns true when shown. Example: hint 3 uses string 280.
     */
    private static boolean showHint(final byte hint) {
        if (!shownHints[hint] && hintBox == null) {
            (hintBox = new DialogMenu((byte)14)).setBgColor(7996029);
            showDialogWithOptions(hintBox, ResourceLoader.getString(hint + 277), ResourceLoader.getString(276));
            shownHints[hint] = true;
            return true;
        }
        return false;
    }

    /**
     * Gives an actor the standard set at one food cost: 16, 20 or 32, 29, 30, 34 and, with
     * iconVisible, 15. The stepSize argument becomes the parameter of 20 or 32 and offsetY that of
     * 30, which the purchase dialog reads as the gold price. The icon becomes 22, so 29 and 30
     * show first.
     */
    private static void setupCard(final Actor actor, final boolean iconVisible, final short limit, final int stepSize, final int offsetY) {
        actor.addAction(16, limit, 0);
        actor.addAction(iconVisible ? 20 : 32, limit, stepSize);
        actor.addAction(29, limit, 0);
        actor.addAction(30, limit, offsetY);
        if (iconVisible) {
            actor.addAction(15, limit, 0);
        }
        actor.addAction(34, limit, 0);
        actor.setIcon((byte)22, now);
    }

    private GameScreen() {
    }

    /**
     * Runs one loading step while not running. 0 creates containers, player and resource names. 5
     * loads sheets, fonts and HUD layout, 10 dialog resources, 15 the default spawn and the map,
     * 20 the camera, 30 floor data. 40 builds actors from level geometry, 50 sets markers and
     * actor images, 60 resets slots and quest, 70 reads the save, 80 orders actors and 95 sets
     * running. Later steps use earlier results: step 40 needs sprites from 0 and floorData from
     * 30.
     */
    public static final void setScreen(final int screen) {
        if (running) {
            return;
        }
        // Without a prior init, the viewport defaults to 240 by 300 at 0,0.
        if (viewport == null) {
            init(0, 0, 240, 300);
        }
        switch (screen) {
            case 0: {
                popupY = GameSystem.getBottomMargin();
                sprites = new Vector(20);
                lockedKeys = new Vector(5);
                player = new Actor((byte)3, (byte)0, (short)0);
                sprites.addElement(player);
                final int floorNumber = floor + 1;
                // Floor 0 gives '1flor.dmp2' for the map and 'floor1' as the key for geometry and
                // floor data.
                floorDumpName = StringUtil.replaceChar("{flor.dmp2", '{', "" + floorNumber);
                floorName = floorKey = StringUtil.replaceChar("floor{", '{', "" + floorNumber);
                return;
            }
            case 5: {
                ResourceLoader.loadEntry(uiSheet = ResourceLoader.getOrLoadEntry("interface.obj", "interface.png"));
                ResourceLoader.loadEntry(iconSheet = ResourceLoader.getOrLoadEntry("icons.obj", "icons1.png"));
                digitFont = new TextMeasurer("font_dig_1.obj", "font_dig_1.png");
                menuFont = new TextMeasurer("font_menu1.obj", "font_menu1.png");
                Animation.loadMap("interface.anm3");
                Animation.loadMap("icons.anm3");
                leftX = viewport.x + 20;
                rightX = viewport.x + viewport.width - uiSheet.frames[7].width;
                topY = viewport.y;
                rowHeight = uiSheet.frames[7].height;
                leftRoll = new int[7];
                rightRoll = new int[7];
                return;
            }
            case 10: {
                DialogMenu.load();
                return;
            }
            case 15: {
                spawnX = viewport.width / 2;
                spawnY = viewport.height / 2;
                loadLevelDump();
                return;
            }
            case 20: {
                restoreCamera();
                return;
            }
            case 30: {
                loadFloorData();
                return;
            }
            case 40: {
                // Reads the actor layout from 'geoLevel.geo' under floorKey and releases the frame
                // data afterwards.
                if (StringUtil.isNotEmpty(floorKey)) {
                    ResourceLoader.loadFrameData("geoLevel.geo", 0, 0);
                    final Hashtable hashtable = ResourceLoader.getFrameTable(floorKey);
                    final Vector cells = new Vector(15);
                    if (hashtable != null) {
                        final Enumeration enumeration = hashtable.keys();
                        while (enumeration.hasMoreElements()) {
                            final String key = (String)enumeration.nextElement();
                            final int[] values = (int[])hashtable.get(key);
                            // Key fields are split on '_': [0] kind, negative for a locked actor;
                            // [1] type; [2] index; [3] name offset or variant; [4] variant; [5]
                            // tag. values[1] and values[2] are x and y. When values[0] is 3,
                            // values[3] and values[4] are doubled into spans.
                            final int[] parts = StringUtil.splitInts(key, '_');
                            if (parts.length > 0) {
                                final int x = values[1];
                                final int y = values[2];
                                final short index = (short)((parts.length > 2) ? parts[2] : -1);
                                boolean locked = false;
                                if (parts[0] < 0) {
                                    parts[0] = -parts[0];
                                    locked = true;
                                }
                                Actor actor = null;
                                switch (parts[0]) {
                                    case 1: {
                                        actor = new Actor((byte)1, (byte)parts[1], index, x, y);
                                        byte variant = 0;
                                        if (parts.length > 3) {
                                            variant = (byte)parts[3];
                                        }
                                        if (values[0] == 3) {
                                            actor.setSpanX((short)(values[3] << 1));
                                            actor.setSpanY((short)(values[4] << 1));
                                        }
                                        actor.setVariant(variant);
                                        break;
                                    }
                                    case 2: {
                                        spawnX = x;
                                        spawnY = y;
                                        break;
                                    }
                                    // Kind 12 snaps to its cell centre. Example: with cell size
                                    // 16, x 37 becomes 37 - 5 + 8 = 40. Without floorData the
                                    // entry is skipped.
                                    case 12: {
                                        if (floorData != null) {
                                            final int cellSize = ((Integer)floorData[3]).intValue();
                                            final int cx = x - x % cellSize + (cellSize >> 1);
                                            final int cy = y - y % cellSize + (cellSize >> 1);
                                            cells.addElement(new int[] { cx, cy });
                                        }
                                        break;
                                    }
                                    // People take name string 230 + parts[3]. Locked ones are
                                    // recorded by cardKey.
                                    case 100: {
                                        (actor = new Actor((byte)100, (byte)parts[1], index, x, y)).setName(ResourceLoader.getString(230 + parts[3]));
                                        if (parts.length > 4) {
                                            actor.setVariant((byte)parts[4]);
                                        }
                                        if (parts.length > 5) {
                                            actor.setTag((byte)parts[5]);
                                        }
                                        if (locked) {
                                            lockedKeys.addElement(cardKey(actor));
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                if (actor != null) {
                                    sprites.addElement(actor);
                                }
                            }
                        }
                    }
                    // Marker triples keep x and y of each kind-12 cell, with the third value
                    // starting at 0.
                    ResourceLoader.clearFrames();
                    markers = new short[cells.size() * 3];
                    for (int i = 0; i < cells.size(); ++i) {
                        final int j = i * 3;
                        final int[] cell = (int[])cells.elementAt(i);
                        markers[j] = (short)cell[0];
                        markers[j + 1] = (short)cell[1];
                    }
                    return;
                }
                break;
            }
            case 50: {
                // Person actors get the marker triples before every actor loads its images.
                final Enumeration enumeration = sprites.elements();
                while (enumeration.hasMoreElements()) {
                    final Actor actor = (Actor)enumeration.nextElement();
                    if (actor.getKind() == 100) {
                        actor.setMarkers(markers);
                    }
                    actor.load();
                }
                return;
            }
            case 60: {
                // Slots 0 to 3 exist before startFloor grows the array. cancelAction then clears
                // giver, target and goal.
                actors = new Actor[4];
                cancelAction();
                return;
            }
            case 70: {
                load();
                return;
            }
            case 80: {
                sortByY(sprites, 0, sprites.size() - 1);
                return;
            }
            case 95: {
                // From here update, paint and handleInput act. Resources are loaded, so paused is
                // false.
                running = true;
                paused = false;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads saved progress from record 1, in the same field order saveProgress writes. resetState
     * runs first and ensureDefaults last, so a missing store leaves defaults. After a read
     * failure, fields read before it keep their values and ensureDefaults fills the arrays still
     * null.
     */
    public static void load() {
        RecordStore store = null;
        resetState();
        try {
            // The store is opened without creating it, so a first run leaves every field at its
            // default.
            if ((store = RecordStore.openRecordStore("dsf&6576v_dfgf23-dp2", false, 0, false)) != null && store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                progressCounters = readIntArray(stream);
                stageState = new int[stream.readInt()][];
                for (int i1 = 0; i1 < stageState.length; ++i1) {
                    final int readInt = stream.readInt();
                    stageState[i1] = new int[readInt];
                    for (int i2 = 0; i2 < stageState[i1].length; ++i2) {
                        stageState[i1][i2] = stream.readInt();
                    }
                }
                // Item portraits and names are read as pairs, keeping both arrays the same length
                // per floor.
                stageItemNames = new String[(stageItems = new int[stream.readInt()][]).length][];
                for (int i1 = 0; i1 < stageItems.length; ++i1) {
                    final int readInt = stream.readInt();
                    stageItems[i1] = new int[readInt];
                    stageItemNames[i1] = new String[readInt];
                    for (int i2 = 0; i2 < stageItems[i1].length; ++i2) {
                        stageItems[i1][i2] = stream.readInt();
                        stageItemNames[i1][i2] = stream.readUTF();
                    }
                }
                shownHints = new boolean[stream.readInt()];
                for (int i1 = 0; i1 < shownHints.length; ++i1) {
                    shownHints[i1] = stream.readBoolean();
                }
                selectedFloor = stream.readInt();
                selectedKind = stream.readByte();
                selectedIndex = stream.readInt();
                selectedType = stream.readByte();
                targetFloor = stream.readInt();
                targetKind = stream.readByte();
                targetIndex = stream.readInt();
                targetType = stream.readByte();
                pendingPaid = stream.readInt();
                pendingCost = stream.readInt();
                pendingSubtype = stream.readInt();
                pendingType = stream.readInt();
                fastMode = stream.readBoolean();
                selectedText = stream.readUTF();
            }
        }
        catch (Exception ex2) {}
        finally {
            // Closed whether reading succeeded or not; close failures are ignored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex) {}
            }
        }
        ensureDefaults();
    }

    /**
     * Clears everything the save holds. Pending values become -1, and the arrays null so
     * ensureDefaults can tell which were not loaded.
     */
    private static void resetState() {
        selectedFloor = -1;
        selectedKind = -1;
        selectedIndex = -1;
        selectedType = -1;
        targetFloor = -1;
        targetKind = -1;
        targetIndex = -1;
        targetType = -1;
        pendingPaid = -1;
        pendingCost = -1;
        pendingSubtype = -1;
        pendingType = -1;
        fastMode = false;
        shownHints = null;
        progressCounters = null;
        stageItems = null;
        stageItemNames = null;
        stageState = null;
    }

    /**
     * Creates any missing save array: 23 hint flags, 16 counters, empty item lists for 5 floors
     * and stage arrays of 5, 4, 7, 4 and 13 ints. The stageState indices used per floor elsewhere
     * fit within these sizes.
     */
    private static void ensureDefaults() {
        if (shownHints == null) {
            shownHints = new boolean[23];
        }
        if (progressCounters == null) {
            progressCounters = new int[16];
        }
        if (stageItems == null) {
            stageItems = new int[5][0];
            stageItemNames = new String[5][0];
        }
        if (stageState == null) {
            stageState = new int[5][];
            stageState[0] = new int[5];
            stageState[1] = new int[4];
            stageState[2] = new int[7];
            stageState[3] = new int[4];
            stageState[4] = new int[13];
        }
    }

    /**
     * Reads a length-prefixed int array, the counterpart of writeIntArray.
     */
    private static int[] readIntArray(final DataInputStream dataInputStream) throws IOException {
        final int count = dataInputStream.readInt();
        final int[] is = new int[count];
        for (int i = 0; i < count; ++i) {
            is[i] = dataInputStream.readInt();
        }
        return is;
    }

    /**
     * Looks up this floor's entry by floorName in the 'floor1.pass' image info, then releases the
     * table.
     */
    private static void loadFloorData() {
        if (StringUtil.isNotEmpty(floorName)) {
            ResourceLoader.loadImageInfo("floor1.pass");
            floorData = ResourceLoader.getImageInfo(floorName);
            ResourceLoader.clearImageInfo();
        }
    }

    /**
     * Prepares the camera at the spawn point minus half the view, so the spawn is centred.
     */
    private static void restoreCamera() {
        if (StringUtil.isNotEmpty(floorDumpName)) {
            Camera.prepareAt(spawnX - viewport.width / 2, spawnY - viewport.height / 2);
        }
    }

    /**
     * Loads the floor map and sizes the camera to the viewport. A load exception is ignored and
     * leaves the camera as it was.
     */
    private static void loadLevelDump() {
        if (StringUtil.isNotEmpty(floorDumpName)) {
            try {
                Camera.loadMap(floorDumpName);
                Camera.setViewSize(viewport.width, viewport.height);
                Camera.setEnabled(true);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Frees walking-view resources and actor images. It does nothing when not running or already
     * unloaded, so repeated calls are harmless.
     */
    private static void unloadResources() {
        if (!running || paused) {
            return;
        }
        Camera.unload();
        floorData = null;
        if (digitFont != null) {
            ResourceLoader.unloadEntry(digitFont.fontTable);
            digitFont = null;
        }
        if (menuFont != null) {
            ResourceLoader.unloadEntry(menuFont.fontTable);
            menuFont = null;
        }
        if (uiSheet != null) {
            ResourceLoader.unloadEntry(uiSheet);
            uiSheet = null;
        }
        if (iconSheet != null) {
            ResourceLoader.unloadEntry(iconSheet);
            iconSheet = null;
        }
        Animation.unloadMap("interface.anm3");
        Animation.unloadMap("icons.anm3");
        sparkles = null;
        final Enumeration enumeration = sprites.elements();
        while (enumeration.hasMoreElements()) {
            ((Actor)enumeration.nextElement()).unload();
        }
        // Tells the reload transition and startFloor that resources must be loaded again.
        paused = true;
    }

    /**
     * Releases everything the floor holds and returns to the state before setScreen. Tables, task,
     * actors, dialogs and slots are cleared. Phase 0 and running false make update, paint and
     * input inactive.
     */
    public static final void destroy() {
        if (!running) {
            return;
        }
        unloadResources();
        expiryTimes.clear();
        cardStyles.clear();
        if (activeTask != null) {
            activeTask.release();
            activeTask = null;
        }
        final Enumeration enumeration = sprites.elements();
        while (enumeration.hasMoreElements()) {
            ((Actor)enumeration.nextElement()).release();
        }
        sprites = null;
        player = null;
        rightRoll = null;
        leftRoll = null;
        DialogMenu.unload();
        selectCard(null);
        targetCard(null);
        actors = null;
        actionMenu = null;
        markers = new short[0];
        lockedKeys = null;
        // Phase 0 lets update return false until the next setup.
        setPhase((byte)0, 0);
        popup = null;
        viewport = null;
        unlockedItems = null;
        running = false;
    }

    /**
     * Changes floor for the next setScreen step 0, which builds the resource names from it.
     */
    public static final void setFloor(final int newFloor) {
        floor = newFloor;
    }

    public static final void setFloorAndRank(final int newFloor, final int newMaxFloor) {
        floor = newFloor;
        maxFloor = newMaxFloor;
    }

    public static int getFloor() {
        return floor;
    }

    /**
     * The viewport always starts at 0,0 with the given size. popupY starts at half its height.
     */
    public static void init(final int x, final int y, final int width, final int height) {
        viewport = new Rect(0, 0, width, height);
        popupY = 0 + height / 2;
    }

    /**
     * Sets gold and, when running and changed, animates the difference. A gain moves from the
     * player's screen position to the gold panel; a loss drops from the panel downward by the
     * viewport height. actors[0] is refreshed because its shortfall action depends on gold.
     */
    public static void setGold(final int val) {
        final int delta = val - gold;
        gold = val;
        goldText = "" + val;
        if (delta != 0 && running) {
            if (leftRoll != null) {
                if (delta > 0) {
                    // Screen position is world position minus camera; mid-body height is used as
                    // the start y.
                    setRoller(leftRoll, delta, player.getX() - Camera.getX(), leftX, player.getY() - (player.getBodyHeight() >> 1) - Camera.getY(), topY + (rowHeight - digitFont.lineHeight) / 2);
                    goldRollTime = now;
                }
                else if (delta < 0) {
                    setRoller(leftRoll, delta, leftX, leftX, topY - (digitFont.lineHeight - rowHeight) / 2, topY + viewport.height);
                    goldRollTime = now;
                }
            }
            if (actors[0] != null) {
                refreshCard(actors[0]);
            }
        }
    }

    /**
     * Rebuilds the gold-shortfall action 10 and quest actions of one actor. Below
     * MathUtil.scale(gold threshold, 10), action 10 is added with the shortfall as its parameter.
     * The kind-4 dialog adds that parameter to gold, raising gold to the needed amount if gold has
     * not changed meanwhile. If the actor is the giver, its quest action becomes 8 when it is also
     * the target, otherwise 36 and 33.
     */
    private static void refreshCard(final Actor actor) {
        final int needed = MathUtil.scale(floorThresholds[(floor << 1) + 1], 10);
        actor.removeAction(10);
        actor.setPaused(false, now);
        if (gold < needed) {
            showHint((byte)3);
            actor.setPaused(true, now);
            switch (actor.getIcon()) {
                case 8:
                case 9:
                case 27:
                case 36: {
                    break;
                }
                default: {
                    actor.setIcon((byte)10, now);
                    break;
                }
            }
            // Icons 8, 9, 27 and 36 keep priority over the shortfall icon 10.
            actor.addAction(10, 0, needed - gold);
            actor.setPaused(true, now);
        }
        if (actors[1] == actor) {
            actor.removeAction(9);
            actor.removeAction(8);
            actor.removeAction(36);
            actor.removeAction(33);
            if (actors[2] == actor) {
                actor.addAction(8, 0, 0);
                actor.setIcon((byte)8, now);
            }
            else {
                actor.addAction(36, 0, 0);
                actor.addAction(33, 0, 0);
                actor.setIcon((byte)36, now);
            }
            actor.setPaused(true, now);
            return;
        }
        // A quest action shows 9 when its cost is within food and 27 otherwise.
        if (actor.hasAction(9)) {
            actor.setIcon((actor.getActionCost(9) <= food) ? ((byte)9) : ((byte)27), now);
            actor.setPaused(true, now);
        }
    }

    private static void addGold(final int n) {
        setGold(gold + n);
    }

    private static void addFood(final int n) {
        setFood(food + n);
    }

    /**
     * Sets food. When running and changed, it animates gains, restarts the food timer and sets
     * icon 6 on actors[3] once both thresholds are met. With food above 0, it turns quest icons 27
     * into 9 where the quest cost now fits.
     */
    public static void setFood(final int val) {
        final int delta = val - food;
        food = val;
        foodText = "" + val;
        if (delta != 0 && running) {
            // Only gains fly from the player; a loss keeps the previous record but restarts the
            // timer.
            if (rightRoll != null && delta > 0) {
                setRoller(rightRoll, delta, player.getX() - Camera.getX(), rightX, player.getY() - (player.getBodyHeight() >> 1) - Camera.getY(), topY - (digitFont.lineHeight - rowHeight) / 2);
            }
            foodRollTime = now;
            if (food >= floorThresholds[floor << 1] && gold >= floorThresholds[(floor << 1) + 1]) {
                actors[3].setIcon((byte)6, now);
            }
            if (food <= 0) {
                return;
            }
            final Enumeration enumeration = sprites.elements();
            while (enumeration.hasMoreElements()) {
                final Actor actor = (Actor)enumeration.nextElement();
                final int[] hooks;
                if (actor.getKind() == 100 && actor.getIcon() == 27 && (hooks = actor.getActions()) != null) {
                    final int length = hooks.length;
                    for (int i = 0; i < length; i += 4) {
                        // Example: a quest cost 650 turns icon 27 into 9 once food reaches 650. A
                        // cost of -1 stays closed.
                        if (hooks[i] == 9 && hooks[i + 1] >= 0 && val >= hooks[i + 1]) {
                            actor.setIcon((byte)9, now);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursive in-place partition sort of the range by actor y. The pivot index follows the pivot
     * element when it is swapped, and the two sides are sorted around it.
     */
    private static void sortByY(final Vector vector, final int first, final int last) {
        if (first >= last) {
            return;
        }
        int left = first;
        int right = last;
        int pivot = (left + right) / 2;
        while (left < right) {
            for (; left < pivot && ((Actor)vector.elementAt(left)).getY() <= ((Actor)vector.elementAt(pivot)).getY(); left++) {}
            for (; right > pivot && ((Actor)vector.elementAt(pivot)).getY() <= ((Actor)vector.elementAt(right)).getY(); right--) {}
            if (left < right) {
                final Actor actor = (Actor)vector.elementAt(left);
                vector.setElementAt(vector.elementAt(right), left);
                vector.setElementAt(actor, right);
                // When the pivot element moves in a swap, the pivot index moves with it.
                if (left == pivot) {
                    pivot = right;
                    continue;
                }
                if (right == pivot) {
                    pivot = left;
                }
            }
        }
        sortByY(vector, first, pivot);
        sortByY(vector, pivot + 1, last);
    }

    /**
     * Forwards to the running task's onFrame, and does nothing without a task.
     */
    public static void pauseTask() {
        if (activeTask != null) {
            activeTask.onFrame();
        }
    }

    /**
     * The task's name while a task runs, string 278 otherwise.
     */
    public static String getInfoText() {
        switch (subPhase) {
            case 1: {
                return activeTask.getName();
            }
            default: {
                return ResourceLoader.getString(278);
            }
        }
    }

    /**
     * Food granted by wins, purchases and trades: 16 plus MathUtil.scale(16, floor * 50), so it
     * grows with the floor.
     */
    private static int energy() {
        return 16 + MathUtil.scale(16, floor * 50);
    }

    /**
     * Copies triple n of this floor's floorSlots, using zeros when floor or n is out of range.
     * Each value is scaled by n2 unless n2 is 100. Example: floor 0, tier 1 gives {10, 10, 40},
     * used as setSpeeds(10, 40, 10).
     */
    private static int[] floorSlotsFor(final int n, final int n2) {
        final int[] is = new int[3];
        if (floor >= 0 && floor < floorSlots.length && n >= 0 && n < floorSlots[floor].length / 3) {
            System.arraycopy(floorSlots[floor], n * 3, is, 0, 3);
        }
        if (n2 != 100) {
            for (int i = 0; i < is.length; ++i) {
                is[i] = MathUtil.scale(is[i], n2);
            }
        }
        return is;
    }

    public static int getMoveCount() {
        return moveCount;
    }

    public static int getMaxFloor() {
        return maxFloor;
    }

    public static int getGold() {
        return gold;
    }

    public static int getFood() {
        return food;
    }

    /**
     * Advances achievement b by n and returns true only on the call that reaches the goal, which
     * also queues b for announcement. A finished achievement returns false and stays at its goal.
     * Cumulative ones add n; single-shot ones need one n at least the goal and otherwise stay
     * unchanged.
     */
    public static boolean tryUnlock(final byte b, final int n) {
        final int goal = itemDefs[b][2];
        final int current;
        if ((current = progressCounters[b]) >= goal) {
            return false;
        }
        final boolean cumulative = itemDefs[b][3] != 0;
        // Example: item 3 (goal 150000, cumulative) at 100000 with n 60000 reaches the goal and is
        // set to 150000. Item 6 (goal 100, single-shot) unlocks on n 120 but not on n 90.
        if (goal <= (cumulative ? (current + n) : n)) {
            progressCounters[b] = goal;
            if (unlockedItems == null) {
                unlockedItems = new int[0];
            }
            unlockedItems = StringUtil.appendInt(unlockedItems, b);
            return true;
        }
        if (cumulative) {
            progressCounters[b] += n;
        }
        return false;
    }

    public static int[] getProgressCounters() {
        return progressCounters;
    }

    /**
     * Builds the description text with '{' replaced by the goal, followed by string 337. Then
     * comes 'current / goal' for an unfinished cumulative item, string 336 when finished, or
     * string 335 for an unfinished single-shot item. Example: counter 40000 of 150000 ends with ':
     * 40000 / 150000'.
     */
    public static String describeItem(final int i) {
        final String s2 = StringUtil.replaceChar(ResourceLoader.getString(itemDefs[i][1]), '{', "" + itemDefs[i][2]);
        final String s3 = s2 + "\n\n";
        final String s4 = s3 + ResourceLoader.getString(337);
        final String s5 = s4 + ": ";
        String s6;
        if (itemDefs[i][3] != 0) {
            if (progressCounters[i] < itemDefs[i][2]) {
                final String s7 = s5 + progressCounters[i];
                final String s8 = s7 + " / ";
                s6 = s8 + itemDefs[i][2];
            }
            else {
                s6 = s5 + ResourceLoader.getString(336);
            }
        }
        else if (progressCounters[i] == 0) {
            s6 = s5 + ResourceLoader.getString(335);
        }
        else {
            s6 = s5 + ResourceLoader.getString(336);
        }
        return s6;
    }

    /**
     * Name string of achievement index.
     */
    public static String getItemName(final int index) {
        return ResourceLoader.getString(itemDefs[index][0]);
    }

    /**
     * Resets the saved fields to defaults and deletes the store; a missing store is ignored.
     */
    public static void deleteSave() {
        resetState();
        ensureDefaults();
        try {
            RecordStore.deleteRecordStore("dsf&6576v_dfgf23-dp2");
        }
        catch (RecordStoreException ex) {}
    }

    /**
     * The open quest's text, or string 69 when there is none.
     */
    public static String getMessage() {
        if (selectedText != null && selectedText.length() != 0) {
            return selectedText;
        }
        return ResourceLoader.getString(69);
    }

    /**
     * Writes the save fields in the order load reads them and stores the bytes through
     * StringUtil.saveRecordStore. An IOException skips the remaining fields but still stores what
     * was written.
     */
    public static void saveProgress() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        final DataOutputStream stream2 = new DataOutputStream(stream);
        try {
            writeIntArray(stream2, progressCounters);
            stream2.writeInt(stageState.length);
            for (int i1 = 0; i1 < stageState.length; ++i1) {
                stream2.writeInt(stageState[i1].length);
                for (int i2 = 0; i2 < stageState[i1].length; ++i2) {
                    stream2.writeInt(stageState[i1][i2]);
                }
            }
            stream2.writeInt(stageItems.length);
            for (int i1 = 0; i1 < stageItems.length; ++i1) {
                stream2.writeInt(stageItems[i1].length);
                for (int i2 = 0; i2 < stageItems[i1].length; ++i2) {
                    stream2.writeInt(stageItems[i1][i2]);
                    stream2.writeUTF(stageItemNames[i1][i2]);
                }
            }
            stream2.writeInt(shownHints.length);
            // Writes the array length, then the first 23 flags.
            for (int i1 = 0; i1 < 23; ++i1) {
                stream2.writeBoolean(shownHints[i1]);
            }
            stream2.writeInt(selectedFloor);
            stream2.writeByte(selectedKind);
            stream2.writeInt(selectedIndex);
            stream2.writeByte(selectedType);
            stream2.writeInt(targetFloor);
            stream2.writeByte(targetKind);
            stream2.writeInt(targetIndex);
            stream2.writeByte(targetType);
            stream2.writeInt(pendingPaid);
            stream2.writeInt(pendingCost);
            stream2.writeInt(pendingSubtype);
            stream2.writeInt(pendingType);
            stream2.writeBoolean(fastMode);
            stream2.writeUTF(selectedText);
        }
        catch (IOException ex) {}
        StringUtil.saveRecordStore(stream.toByteArray(), "dsf&6576v_dfgf23-dp2");
    }

    /**
     * Length-prefixed int array, the counterpart of readIntArray.
     */
    private static void writeIntArray(final DataOutputStream dataOutputStream, final int[] array) throws IOException {
        dataOutputStream.writeInt(array.length);
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeInt(array[i]);
        }
    }

    /**
     * Portraits of items taken on floor n.
     */
    public static int[] getStageItems(final int n) {
        return stageItems[n];
    }

    public static String[] getStageItemNames(final int n) {
        return stageItemNames[n];
    }

    public static boolean isFast() {
        return fastMode;
    }

    /**
     * Takes effect on a running task immediately, and on later tasks when they start.
     */
    public static void setFastMode(final boolean b) {
        fastMode = b;
        if (subPhase == 1) {
            activeTask.setEnabled(b);
        }
    }

    /**
     * Stops the player only while walking in phase 2.
     */
    public static void refreshIfIdle() {
        if (phase == 2 && subPhase == 0) {
            player.stop(now);
        }
    }

    /**
     * True only while a SlotMachine task is running.
     */
    public static boolean isCardActive() {
        return subPhase == 1 && activeTask instanceof SlotMachine;
    }

    static {
        int[] stageSizes = { 5, 4, 7, 4, 13 };
        // Tier triples per floor. Floors 0, 2 and 3 have three tiers, floors 1 and 4 extra tiers
        // with a zero middle value.
        floorSlots = new int[][] { { 5, 5, 20, 10, 10, 40, 15, 15, 60 }, { 40, 40, 160, 60, 60, 240, 80, 80, 400, 50, 0, 50 },
                { 120, 120, 480, 150, 150, 600, 250, 250, 1000 }, { 400, 400, 1600, 600, 600, 2400, 800, 800, 3200 },
                { 800, 800, 3200, 1200, 1200, 4800, 1600, 1600, 6400, 500, 0, 500, 1000, 0, 1000, 1000, 0, 1000, 2000, 0, 2000 } };
        // Food then gold per floor. Example: floor 4 needs 15000 food and 700000 gold.
        floorThresholds = new int[] { 500, 1500, 1500, 10000, 3000, 50000, 6000, 250000, 15000, 700000 };
        // Items 0 to 2, 6 to 9 and 11 to 15 are single-shot; 3, 4, 5 and 10 add up. Items 11 to 15
        // are the floor-completion checks in update, with 11 + floor per floor.
        itemDefs = new int[16][];
        // Both price tables hold the same values per floor.
        rewardsLow = new short[] { 45, 200, 600, 1800, 3500 };
        rewardsHigh = new short[] { 45, 200, 600, 1800, 3500 };
        itemDefs[10] = new int[] { 300, 301, 15, 1 };
        itemDefs[0] = new int[] { 302, 303, 1, 0 };
        itemDefs[1] = new int[] { 304, 305, 1, 0 };
        itemDefs[2] = new int[] { 306, 307, 1, 0 };
        itemDefs[3] = new int[] { 308, 309, 150000, 1 };
        itemDefs[4] = new int[] { 310, 311, 500000, 1 };
        itemDefs[5] = new int[] { 312, 313, 1000000, 1 };
        itemDefs[6] = new int[] { 314, 315, 100, 0 };
        itemDefs[7] = new int[] { 316, 317, 100, 0 };
        itemDefs[8] = new int[] { 318, 319, 1, 0 };
        itemDefs[9] = new int[] { 320, 321, 1, 0 };
        itemDefs[11] = new int[] { 322, 323, 1, 0 };
        itemDefs[12] = new int[] { 324, 325, 1, 0 };
        itemDefs[13] = new int[] { 326, 327, 1, 0 };
        itemDefs[14] = new int[] { 328, 329, 1, 0 };
        itemDefs[15] = new int[] { 330, 331, 1, 0 };
        // Menu entries with zero cost, parameter and use time, so they are always affordable and
        // never on cooldown.
        dropTaskEntry = new int[4];
        taskEntry = new int[4];
        dropTaskEntry[0] = 33;
        taskEntry[0] = 36;
        selectedText = "";
        stageItems = new int[5][0];
        stageItemNames = new String[5][0];
        shownHints = new boolean[23];
    }
}

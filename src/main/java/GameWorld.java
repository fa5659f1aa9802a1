/*
 * Runs one floor of the game world for a MIDP canvas, keeping all of its state in static fields:
 * the player and other actors, money and score, the active goal, per-floor flags and persistent
 * stats. The host calls loadStep in steps of five until step 95 sets initialized, then startLevel,
 * then update and paint every frame and handleKey on input; release tears everything down. On the
 * world view, pressing on a target builds an action menu from that actor's route. Each choice
 * either takes effect at once or raises a modal message, and update handles the answer on a later
 * frame once that message reports done. Mini-games run in sub-state 1, entered and left through
 * the loading sub-state 2, and goals armed by setPending advance when gameplay events call
 * checkTrigger. Progress, stats and floor flags are written to RMS record stores by saveStats and
 * read back during loading.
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
 * Every member is static and the constructor is private, so this class is used only through its
 * static methods and keeps exactly one world at a time.
 */
public final class GameWorld implements GameScreen {
    /**
     * Screen rectangle the world and HUD are drawn into; loadStep creates a 240 by 320 one when
     * none was set, and release clears it.
     */
    private static Rect viewport;
    /**
     * Top-level state: update does its frame work only in state 2, and in state 4 it counts 700 ms
     * from stateTime before telling the host to leave.
     */
    private static byte state;
    /**
     * Sub-state inside state 2: 0 is the world view, 1 a running mini-game, 2 the loading bar; it
     * is changed through setSubState, which assigns it only after its entry work.
     */
    private static byte subState;
    /**
     * Sub-state that setSubState enters when the loading bar reaches 100.
     */
    private static byte loadTarget;
    /**
     * Loading progress, raised by 5 per update, so a full load takes 20 updates; the resource
     * steps react only at the exact multiples listed in update.
     */
    private static byte loadPercent;
    private static boolean initialized;
    /**
     * Set by beginLoading; when true, entering sub-state 0 calls startLevel so a level started
     * while resources were released begins once they are back.
     */
    private static boolean startAfterLoad;
    /**
     * Map, level and pass file names are built in loadStep step 0 from floor + 1; levelFile and
     * passFile hold the same string.
     */
    private static String mapFile;
    private static String levelFile;
    private static String passFile;
    /**
     * Flat triples of x, y and a counter for each spawn cell read from the level; the counter is
     * zeroed by startLevel, and the empty start keeps that loop idle before a level is loaded.
     */
    private static short[] spawnGrid = new short[0];
    /**
     * Spark particles in pairs: the even element moves horizontally, the odd one vertically; null
     * when no effect is showing.
     */
    private static Particle[] sparks;
    /**
     * Current floor index 0 to 4; it selects the pair in floorGoals, the row of rewardTable and
     * the length of the floor flag record.
     */
    private static int floor;
    /**
     * Highest floor opened so far; checkFloorComplete raises it by one, up to 4, when the current
     * floor's goals are met.
     */
    private static int unlockedFloor;
    /**
     * True after releaseResources has freed the textures, map and fonts; the loading sub-state
     * reloads them only while this is set, and clears it at 95.
     */
    private static boolean released;
    /**
     * Timestamp of the current frame, taken from update, used as "now" by every state change,
     * animation and cooldown check.
     */
    private static int time;
    /**
     * Time setState last ran; it is the start time of the looping HUD animations and the base of
     * the 700 ms delay in state 4.
     */
    private static int stateTime;
    /**
     * The active goal: checkTrigger compares incoming events of goalType, optionally limited to
     * one kind by goalFilter (-1 matches any), and adds goalReward to the score when progress
     * reaches goalTarget.
     */
    private static int goalTarget;
    private static int goalProgress;
    private static int goalReward;
    private static int goalFilter = -1;
    private static int goalType = 0;
    /**
     * Sound setting, kept in the progress record and handed to a mini-game when it starts.
     */
    private static boolean soundOn;
    /**
     * Value taken from a type 11 dialog before switching to state 4; the host reads it through
     * getLives after update returns true.
     */
    private static int exitAction;
    private static SpriteSheet interfaceSheet;
    private static SpriteSheet iconSheet;
    private static BitmapFont digitFont;
    private static BitmapFont menuFont;
    /**
     * HUD layout computed in loadStep step 5 from the interface sheet: the money and score panels'
     * x positions, their top and the panel height.
     */
    private static int moneyX;
    private static int scoreX;
    private static int hudY;
    private static int hudHeight;
    /**
     * Passability table loaded from the pass file and handed to every actor on start and update;
     * element 3 holds the cell size as an Integer, used to snap spawn cells.
     */
    private static Object[] passMap;
    /**
     * actorKey strings of level actors whose kind number was negative in the level data;
     * startLevel sets those actors' visibility to 2.
     */
    private static Vector hiddenKeys;
    /**
     * Seven ints per counter: delta, start x, current x, end x, start y, current y, end y;
     * startRoll fills them and paint draws the delta at the current position.
     */
    private static int[] moneyRoll;
    private static int[] scoreRoll;
    private static Actor player;
    // Menu entries are groups of four ints: action, required score, price, last use time.
    private static int[] menu;
    private static int startX;
    private static int startY;
    /**
     * Menu cursor, changed by plus or minus one without bounds; readers wrap it over entries / 4 +
     * 1 slots, the extra slot being "close".
     */
    private static int menuIndex;
    private static int money;
    private static int score;
    /**
     * Start time of the money and score roll animations, or -1 when none runs; update clears them
     * 1500 ms after they start.
     */
    private static int moneyRollTime;
    private static int scoreRollTime;
    /**
     * HUD texts, rebuilt by setCoins and setScore from the plain number.
     */
    private static String moneyText;
    private static String scoreText;
    /**
     * Time of the last paid service from a type 8 dialog; buildRoute marks service entries 24 and
     * 26 as blocked for 45000 ms after it, and startLevel backdates it so they start open.
     */
    private static int lastServiceTime;
    /**
     * Type, kind, slot and floor of the quest giver and of the current target, saved with the
     * progress so startLevel can find the same actors again through getNpc.
     */
    private static int questFloor = -1;
    private static int questSlot = -1;
    private static int targetFloor = -1;
    private static int targetSlot = -1;
    private static byte questType = -1;
    private static byte questKind = -1;
    private static byte targetKind = -1;
    private static byte targetType = -1;
    /**
     * All actors of the floor, the player included, kept sorted by y so paint draws lower actors
     * later.
     */
    private static Vector actors;
    /**
     * Special actors by slot: 0 the kind 2 actor tied to money, 1 the quest giver (selectActor), 2
     * the current target (selectTarget), 3 the kind 1 slot 0 actor, higher slots per floor;
     * startLevel grows the array per floor.
     */
    private static Actor[] keyActors;
    /**
     * Mini-game prepared by a menu choice and run in sub-state 1; it is either an ItemPrompt or an
     * ActionPrompt and is cleared when its result has been applied.
     */
    private static Dialog miniGame;
    /**
     * Maps an actorKey to the Integer time an actor refused; updateActors reactivates the actor
     * 20000 ms after that time.
     */
    private static final Hashtable cooldowns = new Hashtable(10);
    /**
     * Maps a Short actor kind to a Byte bonus that is passed to card mini-games started on that
     * kind; filled by startLevel for a few kinds.
     */
    private static final Hashtable bonusByKind = new Hashtable(10);
    /**
     * Number of flag ints per floor; loadInts replaces a stored record of any other length with
     * zeros, e.g. floor 4 expects 13.
     */
    private static final int[] floorFlagCounts = {5, 4, 7, 4, 13};
    /**
     * Stake triples per floor and tier, read by scaledCosts: floor 0 has three tiers, floor 4
     * seven; for example floor 1, tier 3 is 50, 0, 50.
     */
    private static final int[][] rewardTable = {{5, 5, 20, 10, 10, 40, 15, 15, 60},
            {40, 40, 160, 60, 60, 240, 80, 80, 400, 50, 0, 50}, {120, 120, 480, 150, 150, 600, 250, 250, 1000},
            {400, 400, 1600, 600, 600, 2400, 800, 800, 3200},
            {800, 800, 3200, 1200, 1200, 4800, 1600, 1600, 6400, 500, 0, 500, 1000, 0, 1000, 1000, 0, 1000, 2000, 0,
            2000}};
    // Per floor: required score, then required money.
    private static final int[] floorGoals = {500, 1500, 1500, 10000, 3500, 50000, 6000, 150000, 15000, 300000};
    /**
     * Per stat: name string id, description string id, limit and a cumulative flag (1 sums values,
     * 0 needs one value reaching the limit); read by addStat and the stat texts.
     */
    public static final int[][] achievements = new int[16][];
    /**
     * Price of the type 26 and type 24 services on each floor, indexed by floor.
     */
    private static short[] drinkPrices = {45, 200, 600, 1800, 3500};
    private static short[] snackPrices = {45, 200, 600, 1800, 3500};
    /**
     * Fixed menu entries for action 33 and action 36 with requirement 0; buildRoute inserts both
     * in place of a route's action 9 on the current quest giver.
     */
    private static final int[] abandonEntry;
    private static final int[] reportEntry;
    /**
     * Last player position used to centre the camera; set by centerCamera and startLevel.
     */
    private static int focusX;
    private static int focusY;
    /**
     * The modal message; while it is set, handleKey feeds keys only to it, and update dispatches
     * on its type once it reports done.
     */
    private static ScoreKeeper message;
    /**
     * One-shot tip dialog from awardOnce; it takes priority over message for input and drawing,
     * and message resumes when it closes.
     */
    private static ScoreKeeper hint;
    /**
     * Y passed to the dialogs when they draw; set from the screen margin in loadStep and to half
     * the height in setViewport.
     */
    private static int dialogY;
    /**
     * Text of the current quest, shown by getStatusText and saved with the progress; emptied when
     * a selection is cleared.
     */
    private static String questText;
    /**
     * Progress ints for the current floor, loaded from a per-floor record store; their meaning per
     * index is fixed by the floor's branches in interact and startLevel.
     */
    private static int[] floorFlags;
    /**
     * Achievement counters, one per achievements entry, loaded from and saved to a record store.
     */
    private static int[] stats;
    /**
     * Queue of achievement indices still to announce; update pops the head when the popup closes.
     */
    private static int[] newAchievements;
    /**
     * Per floor, parallel lists of the ids and labels of actors recruited by menu action 15;
     * startLevel uses the ids to drop their recruit option.
     */
    private static int[][] recruitedIds;
    private static String[][] recruitedNames;
    /**
     * One flag per tip index used by awardOnce, so each tip appears once; saved with the progress.
     */
    private static boolean[] hintsShown;

    static {
        // Each row is name id, description id, limit, cumulative flag; for example row 3 needs a
        // running total of 75000 while row 6 needs a single value of 100.
        achievements[10] = new int[]{300, 301, 10, 1};
        achievements[0] = new int[]{302, 303, 1, 0};
        achievements[1] = new int[]{304, 305, 1, 0};
        achievements[2] = new int[]{306, 307, 1, 0};
        achievements[3] = new int[]{308, 309, 75000, 1};
        achievements[4] = new int[]{310, 311, 150000, 1};
        achievements[5] = new int[]{312, 313, 500000, 1};
        achievements[6] = new int[]{314, 315, 100, 0};
        achievements[7] = new int[]{316, 317, 100, 0};
        achievements[8] = new int[]{318, 319, 1, 0};
        achievements[9] = new int[]{320, 321, 1, 0};
        achievements[11] = new int[]{322, 323, 1, 0};
        achievements[12] = new int[]{324, 325, 1, 0};
        achievements[13] = new int[]{326, 327, 1, 0};
        achievements[14] = new int[]{328, 329, 1, 0};
        achievements[15] = new int[]{330, 331, 1, 0};
        // Only slot 0 (the action) is set; the requirement slot stays 0 so these entries are
        // always met when drawRoute and handleKey check them against score.
        abandonEntry = new int[4];
        reportEntry = new int[4];
        abandonEntry[0] = 33;
        reportEntry[0] = 36;
        questText = "";
        // One empty list per floor, five floors in all, matching the loops in saveProgress and
        // loadProgress.
        recruitedIds = new int[5][0];
        recruitedNames = new String[5][0];
        hintsShown = new boolean[23];
    }

    /**
     * Returns true when the host should leave the world: before initialization, or once state 4
     * has run for 700 ms; otherwise it applies a finished dialog's result and runs one frame of
     * the current sub-state.
     */
    public static final boolean update(int now) {
        if (!initialized) {
            return true;
        }
        // While a tip is shown, message waits; when the tip closes, message is updated once so it
        // starts with the current time.
        if (hint != null) {
            if (hint != null && hint.isDone()) {
                hint = null;
                if (message != null) {
                    message.update(now);
                }
            }
        } else if (message != null && message.isDone()) {
            ScoreKeeper done = message;
            message = null;
            // Restores the world view's soft keys, which the dialog had replaced.
            GameCanvas.setSoftKeys((byte) 10, (byte) -1);
            switch (done.getType()) {
                // Purchase dialog from showPurchase; the amount holds the menu action (20, 30 or
                // 32) and only the answer with arg 0 buys.
                case 2:
                    if (done.getArg() == 0) {
                        // Not enough money shows string 32 and leaves the actor unchanged.
                        if (money < done.getCost()) {
                            showMsg(ResourceLoader.getString(32), "");
                            break;
                        }
                        // Coins are taken first, then trigger 13 adds the spent amount to a
                        // money-spent goal filtered by the buyer's kind, and action 20 also counts
                        // once for trigger 4.
                        Actor buyer = player.getTarget();
                        adjustCoins(-done.getCost());
                        checkTrigger(13, done.getCost(), buyer.getKind());
                        if (done.getAmount() == 20) {
                            checkTrigger(4, 1, player.getTarget().getKind());
                        }
                        // Records the use time of this action; buildRoute later marks entries
                        // whose stored time is under 50000 ms old with -37.
                        buyer.markUsed(done.getAmount(), time);
                        // Action 30 moves the buyer to state 28; the others to state 22 and count
                        // as progress through markProgress.
                        if (done.getAmount() == 30) {
                            buyer.setState((byte) 28, time);
                        } else {
                            buyer.setState((byte) 22, time);
                            markProgress(buyer);
                        }
                        if (done.getAmount() != 30) {
                            buyer.playAnim(done.getAmount() == 32 ? "smoke" : "drink", time);
                        } else {
                            buyer.playAnim("happy", time);
                        }
                        // Rebuilt after the state change because buildRoute filters entries by the
                        // actor's current action, with the cursor put back on the close slot.
                        buildRoute(buyer, true);
                        adjustScore(done.getTarget());
                        showInfo(ArrayUtil.pickText(172, 3), buyer.getLabel(), buyer.getId());
                    }
                    break;
                // Reward dialog: score rises by randomReward.
                case 3:
                    adjustScore(randomReward());
                    break;
                // Type 4 dialog from menu action 10: its value is added to money, the menu closes
                // and the money actor in keyActors[0] is deactivated.
                case 4:
                    setCoins(money + done.getTarget());
                    clearRoute();
                    keyActors[0].setActive(false, time);
                    break;
                // Quest offer from showChoicePrompt; a non-zero arg declines and clears the whole
                // selection.
                case 5:
                    if (done.isFlag()) {
                        if (done.getArg() != 0) {
                            clearSelection();
                            break;
                        }
                        // Goal type 15 completes on its first trigger, so interact is called again
                        // at once to report; otherwise the target becomes the quest giver in state
                        // 36.
                        if (checkTrigger(15, 1, -1)) {
                            interact(player.getTarget(), false);
                        } else {
                            selectActor(player.getTarget());
                            player.getTarget().setState((byte) 36, time);
                        }
                        clearRoute();
                    }
                    break;
                // Closed with type 7, as the refusal messages do, which just releases the player.
                case 7:
                    player.setIdle(true, time);
                    break;
                // Service dialog for actions 24 and 26; paying sets lastServiceTime, which blocks
                // both entries for 45000 ms.
                case 8:
                    if (done.getArg() == 0) {
                        if (money < done.getCost()) {
                            showMsg(ResourceLoader.getString(32), "");
                            break;
                        }
                        lastServiceTime = time;
                        buildRoute(player.getTarget(), false);
                        adjustScore(done.getTarget());
                        setCoins(money - done.getCost());
                        // Action 24 counts for goal type 2 and plays the player's drink animation.
                        if (done.getAmount() == 24) {
                            checkTrigger(2, 1, -1);
                            player.playAnim("drink", time);
                        }
                    }
                    break;
                // Choice dialog from showChoice; a flagged dialog answered with non-zero arg does
                // nothing.
                case 9:
                    if (done.isFlag() && done.getArg() != 0) {
                        break;
                    }
                    // The money check applies only to positive prices: a negative price pays out,
                    // e.g. price -50 makes adjustCoins add 50.
                    if (done.getCost() > 0 && money < done.getCost()) {
                        showMsg(ResourceLoader.getString(32), "");
                        break;
                    }
                    selectActor(player.getTarget());
                    adjustCoins(-done.getCost());
                    // The dialog's amount, cost and target become the new goal's type, target and
                    // reward, with no kind filter.
                    setPending(done.getAmount(), done.getCost(), done.getTarget(), -1);
                    // If the new goal is already met by this first trigger, the giver's quest is
                    // dropped, it returns to state 22 and both selections are cleared.
                    if (checkTrigger(done.getAmount(), done.getCost(), player.getTarget().getKind())) {
                        player.getTarget().clearFlag(9);
                        player.getTarget().clearFlag(8);
                        player.getTarget().setState((byte) 22, time);
                        buildRoute(player.getTarget(), true);
                        selectActor(null);
                        selectTarget(null);
                    }
                    break;
                // Confirmation of a mini-game; a non-zero arg discards the prepared game.
                case 10:
                    {
                        if (done.getArg() != 0) {
                            miniGame = null;
                            break;
                        }
                        if (money < miniGame.getCost()) {
                            showMsg(ResourceLoader.getString(32), null);
                            break;
                        }
                        // When a goal of a matching mini-game type is still open, the game is told
                        // the value to reach: the full target, or for the summing types 16 and 17
                        // what is left, e.g. target 25000 with 10000 done gives 15000.
                        if (goalTarget > goalProgress && (miniGame instanceof ItemPrompt
                                && (goalType == 8 && ((ItemPrompt) miniGame).getKind() == 2
                                || goalType == 7 && ((ItemPrompt) miniGame).getKind() == 1
                                || goalType == 10 && ((ItemPrompt) miniGame).getKind() == 3
                                || goalType == 19 && keyActors[2] == player.getTarget()) || goalType == 17)
                                || miniGame instanceof ActionPrompt && (goalType == 6 || goalType == 16
                                || goalType == 18 && keyActors[2] == player.getTarget())) {
                            miniGame.setValue(goalType != 16 && goalType != 17 ? goalTarget : goalTarget - goalProgress);
                        }
                        Dialog started = miniGame;
                        if (soundOn) {
                            started.setSound(true);
                        }
                        started.setMoney(money);
                        // On floor 4 the action game at the kind 1 slot 3 station gets bonus 30
                        // and mode 20.
                        if (floor == 4 && started instanceof ActionPrompt
                                && (player.getTarget() != null && player.getTarget().getType() == 1
                                && player.getTarget().getKind() == 1 && player.getTarget().getSlot() == 3)) {
                            started.setBonus((byte) 30);
                            ((ActionPrompt) started).setMode((byte) 20);
                        }
                        // Loads into sub-state 1; beginLoading frees the world resources first
                        // because the current sub-state is 0.
                        beginLoading((byte) 1, false);
                        break;
                    }
                // Dialog from showMusicPrompt; on arg 0 the selection is cleared, its value kept
                // for getLives, and state 4 starts the 700 ms exit delay.
                case 11:
                    if (done.getArg() == 0) {
                        clearSelection();
                        exitAction = done.getTarget();
                        setState((byte) 4, time);
                    }
                    break;
                // Achievement popup closed: the announced head is removed so the next index is
                // shown on a later frame.
                case 12:
                    if (newAchievements != null && newAchievements.length > 0) {
                        int[] rest = new int[newAchievements.length - 1];
                        System.arraycopy(newAchievements, 1, rest, 0, newAchievements.length - 1);
                        newAchievements = rest;
                    }
                    break;
                // Dialog from menu action 33: arg 0 drops the selection and rebuilds the target's
                // menu.
                case 13:
                    if (done.getArg() == 0) {
                        clearSelection();
                        buildRoute(player.getTarget(), false);
                    }
                    break;
                default:
                    break;
            }
        }
        // Assigned after dialog handling, so results applied above are stamped with the previous
        // frame's time.
        time = now;
        switch (state) {
            case 2:
                // Roll animations stop 1500 ms after they start, which switches paint back to the
                // plain HUD text.
                if (moneyRollTime >= 0 && now - moneyRollTime > 1500) {
                    moneyRollTime = -1;
                }
                if (scoreRollTime >= 0 && now - scoreRollTime > 1500) {
                    scoreRollTime = -1;
                }
                switch (subState) {
                    case 0:
                        // An achievement popup opens only when no other message is pending, with a
                        // spark burst.
                        if (newAchievements != null && newAchievements.length != 0
                                && message == null) {
                            message = new ScoreKeeper((byte) 12);
                            String title = new StringBuffer().append(ResourceLoader.getString(332)).append(' ').toString();
                            String body = new StringBuffer().append(title).append(getAchievementName(newAchievements[0]))
                                    .toString();
                            showDialog(message, body, ResourceLoader.getString(333));
                            spawnSparks();
                        }
                        // Per-frame order: actors move and pick targets, rolls and sparks advance,
                        // the camera follows the player, then contacts are resolved.
                        updateActors();
                        if (moneyRoll != null) {
                            updateRolls(moneyRoll, moneyRollTime);
                        }
                        if (scoreRoll != null) {
                            updateRolls(scoreRoll, scoreRollTime);
                        }
                        if (sparks != null) {
                            updateSparks();
                        }
                        centerCamera();
                        updateCursor();
                        return false;
                    case 1:
                        // The mini-game reports when it is finished, and the world is loaded back
                        // in.
                        if (miniGame.update(now)) {
                            beginLoading((byte) 0, false);
                        }
                        return false;
                    case 2:
                        {
                            byte progress = loadPercent;
                            switch (loadTarget) {
                                case 0:
                                    // Resources are reloaded only when releaseResources freed
                                    // them; each percentage does one chunk so each frame stays
                                    // short.
                                    if (released) {
                                        switch (progress) {
                                            case 5:
                                                // The null checks keep sheets and fonts that were
                                                // not freed, and avoid loading them twice.
                                                if (interfaceSheet == null) {
                                                    ResourceLoader.prepare(interfaceSheet = ResourceLoader.loadSheet(
                                                            "interface.obj", "interface.png"));
                                                }
                                                if (digitFont == null) {
                                                    digitFont = new BitmapFont("font_dig_1.obj", "font_dig_1.png");
                                                }
                                                if (menuFont == null) {
                                                    menuFont = new BitmapFont("font_menu1.obj", "font_menu1.png");
                                                }
                                                break;
                                            case 10:
                                                if (iconSheet == null) {
                                                    ResourceLoader.prepare(iconSheet = ResourceLoader.loadSheet("icons.obj",
                                                            "icons1.png"));
                                                }
                                                break;
                                            case 15:
                                                loadMap();
                                                break;
                                            case 25:
                                                AnimPlayer.loadAnim("interface.anm3");
                                                AnimPlayer.loadAnim("icons.anm3");
                                                break;
                                            case 40:
                                                preloadMap();
                                                break;
                                            case 60:
                                                loadPassMap();
                                                break;
                                            case 70:
                                                if (actors != null && !actors.isEmpty()) {
                                                    Enumeration enumeration = actors.elements();
                                                    while (enumeration.hasMoreElements()) {
                                                        ((Actor) enumeration.nextElement()).load();
                                                    }
                                                }
                                                break;
                                            case 80:
                                                centerCamera();
                                                break;
                                            case 95:
                                                // Set at 95, the last step, so a level started in
                                                // between still sees the resources as released.
                                                released = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 1:
                                    // Loading into a mini-game just forwards the progress so the
                                    // game can prepare itself in frames.
                                    miniGame.setFrame((int) progress);
                                    break;
                                default:
                                    break;
                            }
                            // After 20 frames the bar reaches 100: the canvas fades, the target
                            // sub-state is entered and a waiting message is started with the
                            // current time.
                            if ((loadPercent += 5) >= 100) {
                                loadPercent = 100;
                                GameCanvas.startFade();
                                setSubState(loadTarget);
                                if (message != null) {
                                    message.update(now);
                                }
                            }
                            return false;
                        }
                    default:
                        return false;
                }
            case 4:
                // State 4 waits 700 ms from setState before update reports true to the host.
                if (time - stateTime >= 700) {
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Sparks advance only from their start time, and the effect ends once every vertical particle
     * has moved past 320, the bottom of the 240 by 320 screen.
     */
    private static void updateSparks() {
        boolean finished = true;
        for (int i = 0; i < sparks.length; i += 2) {
            if (sparks[i + 1].getValue() <= 320) {
                finished = false;
            }
            if (sparks[i].getStartTime() <= time) {
                sparks[i].update(time);
                sparks[i + 1].update(time);
            }
        }
        if (finished) {
            sparks = null;
        }
    }

    /**
     * Builds 30 spark pairs with speeds and gravity scattered around the GameScreen constants;
     * each starts up to 800 ms late, so the burst spreads out.
     */
    private static void spawnSparks() {
        sparks = new Particle[60];
        for (int i = 0; i < sparks.length; i += 2) {
            int speedX = MathUtil.randomAround(GameScreen.SPARK_SPEED_X, 15, 0);
            int gravity = MathUtil.randomAround(GameScreen.SPARK_GRAVITY, 15, 0);
            int speedY = MathUtil.randomAround(GameScreen.SPARK_SPEED_Y, 15, 0);
            sparks[i] = new Particle(0, 0);
            // Bit 1 of i alternates whole pairs: i = 0 starts at x 0 moving right, i = 2 at x 240
            // with the speed negated, i = 4 at x 0 again.
            if ((i >> 1 & 1) == 0) {
                sparks[i].setValue(0);
            } else {
                sparks[i].setValue(240);
                speedX = -speedX;
            }
            sparks[i + 1] = new Particle(0, 0);
            // Every vertical particle starts at y 320 and follows a curve whose acceleration is
            // the negated gravity.
            sparks[i + 1].setValue(320);
            sparks[i].startLinear(true, time + MathUtil.random(800), MathUtil.toFixed(speedX), 0L, true);
            sparks[i + 1].startCurve(true, sparks[i].getStartTime(), 2147483647L, MathUtil.toFixed(speedY),
                    MathUtil.toFixed(-gravity));
        }
    }

    /**
     * Does the entry work for a sub-state; the field is assigned only at the end, so the code here
     * still sees the previous sub-state.
     */
    private static void setSubState(byte newSubState) {
        GameCanvas.resetSoftKeys();
        switch (newSubState) {
            case 0:
                GameCanvas.setSoftKeys((byte) 10, (byte) -1);
                // A level requested while resources were released starts here, after the reload.
                if (startAfterLoad) {
                    startLevel(time);
                }
                // A mini-game left in miniGame means one just finished; its result is applied once
                // and then cleared.
                if (miniGame != null) {
                    centerCamera();
                    if (miniGame.getAmount() != 0) {
                        adjustCoins(miniGame.getAmount());
                    }
                    // String 59 reports a win or draw and string 60 a loss, with '{' replaced by
                    // the absolute amount, e.g. -120 shows 120.
                    String pattern = miniGame.getAmount() >= 0 ? ResourceLoader.getString(59) : ResourceLoader.getString(60);
                    showMsg(ArrayUtil.replaceChar(pattern, '{', String.valueOf(Math.abs(miniGame.getAmount()))), "");
                    if (miniGame instanceof ActionPrompt) {
                        ActionPrompt action = (ActionPrompt) miniGame;
                        if (miniGame.getAmount() > 0) {
                            // A win adds the same per-floor score as randomReward and feeds the
                            // win, amount and per-hit stats.
                            adjustScore(16 + MathUtil.percent(16, floor * 50));
                            addStat((byte) 2, 1);
                            addStat((byte) 5, miniGame.getAmount());
                            addStat((byte) 3, miniGame.getAmount());
                            addStat((byte) 6, miniGame.getAmount() / miniGame.getHits());
                        }
                        // Action games feed goal triggers 1 (each game), 6 (single result), 16
                        // (summed results), and 18 only when played at the current target.
                        checkTrigger(1, 1, action.getAction());
                        checkTrigger(6, miniGame.getAmount(), action.getAction());
                        checkTrigger(16, miniGame.getAmount(), action.getAction());
                        if (player.getTarget() == keyActors[2]) {
                            checkTrigger(18, miniGame.getAmount(), action.getAction());
                        }
                    } else {
                        // Card games: a win sets the target to state 2 and feeds stats and the
                        // summed trigger 17, then the trigger for the game kind.
                        ItemPrompt item = (ItemPrompt) miniGame;
                        if (miniGame.getAmount() > 0) {
                            player.getTarget().setState((byte) 2, time);
                            adjustScore(16 + MathUtil.percent(16, floor * 50));
                            addStat((byte) 5, miniGame.getAmount());
                            addStat((byte) 7, miniGame.getAmount() / item.getHits());
                            checkTrigger(17, miniGame.getAmount(), -1);
                            switch (item.getKind()) {
                                case 1:
                                    {
                                        checkTrigger(7, miniGame.getAmount(), -1);
                                        addStat((byte) 1, 1);
                                        break;
                                    }
                                case 2:
                                    {
                                        checkTrigger(8, miniGame.getAmount(), player.getTarget().getKind());
                                        addStat((byte) 4, miniGame.getAmount());
                                        addStat((byte) 0, 1);
                                        if (player.getTarget() == keyActors[2]) {
                                            checkTrigger(19, miniGame.getAmount(), player.getTarget().getKind());
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        checkTrigger(10, miniGame.getAmount(), player.getTarget().getKind());
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else {
                            // A loss returns the target to state 22; kind 2 games add the lost
                            // amount, negated to a positive value, to goal type 14.
                            player.getTarget().setState((byte) 22, time);
                            switch (item.getKind()) {
                                case 2:
                                    {
                                        checkTrigger(14, -miniGame.getAmount(), player.getTarget().getKind());
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    miniGame = null;
                    clearRoute();
                    beginLoading((byte) 0, false);
                }
                break;
            case 1:
                // Starts the mini-game clock as it becomes active.
                miniGame.startAt(time);
                break;
            default:
                GameCanvas.resetSoftKeys();
                break;
        }
        subState = newSubState;
    }

    /**
     * Advances the active goal when type matches and the filter is -1 or equals the given kind;
     * returns true only on the call that completes it.
     */
    private static boolean checkTrigger(int type, int value, int filter) {
        if (goalType == type && (goalFilter < 0 || filter == goalFilter)) {
            switch (type) {
                // Threshold types need one value at least the target, e.g. a goal of 200 ignores
                // results of 150 however often they come, and a result of 250 sets progress to 250
                // and completes it.
                case 6:
                case 7:
                case 8:
                case 10:
                case 18:
                case 19:
                    if (value >= goalTarget) {
                        goalProgress = value;
                        completeGoal();
                        return true;
                    }
                    break;
                case 11:
                    // Type 11 completes on its first event regardless of value.
                    if (++goalProgress == 1) {
                        completeGoal();
                        return true;
                    }
                    break;
                default:
                    // All other types sum values: with target 500, spends of 200 and 350 reach 550
                    // and complete on the second.
                    if ((goalProgress += value) >= goalTarget) {
                        completeGoal();
                        return true;
                    }
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Hands control back to the quest giver as target in state 8 so the player returns to report,
     * and pays goalReward as score.
     */
    private static void completeGoal() {
        selectTarget(keyActors[1]);
        keyActors[1].setState((byte) 8, time);
        switch (floor) {
            case 0:
                switch (goalType) {
                    case 2:
                        {
                            Enumeration enumeration = actors.elements();
                            while (enumeration.hasMoreElements()) {
                                Actor actor;
                                if ((actor = (Actor) enumeration.nextElement()).getType() == 100) {
                                    actor.setRuleRequirement(9, 0);
                                }
                            }
                            floorFlags[4] = 1;
                            adjustScore(goalReward);
                            return;
                        }
                    case 3:
                        floorFlags[1] = 1;
                        showInfo(ResourceLoader.getString(182), player.getTarget().getLabel(), player.getTarget().getId());
                        adjustScore(goalReward);
                        return;
                    case 4:
                        floorFlags[3] = 1;
                        showInfo(ResourceLoader.getString(184), player.getTarget().getLabel(), player.getTarget().getId());
                        adjustScore(goalReward);
                        return;
                    default:
                        adjustScore(goalReward);
                        return;
                }
            default:
                break;
        }
        adjustScore(goalReward);
    }

    /**
     * Type 0 messages have no case in update, so closing one only restores the soft keys.
     */
    private static void showMsg(String text, String subText) {
        showDialog(message = new ScoreKeeper((byte) 0), text, subText);
    }

    private static void showInfo(String text, String subText, int id) {
        (message = new ScoreKeeper((byte) 0)).setId(id);
        showDialog(message, text, subText);
    }

    /**
     * Type 10 reaches update's mini-game case; flag and action are set before showDialog resets
     * the text.
     */
    private static void showPrompt(String text, String subText, int id) {
        (message = new ScoreKeeper((byte) 10)).setId(id);
        message.setAction(id);
        message.setFlag(true);
        showDialog(message, text, subText);
    }

    /**
     * Report messages use type 6, which update ignores; offers use type 5 and carry the flag that
     * makes update's case 5 act.
     */
    private static void showChoicePrompt(boolean isActor, String text, String subText, int id, boolean isFlag) {
        (message = new ScoreKeeper(isActor ? (byte) 6 : (byte) 5)).setId(id);
        message.setFlag(isFlag && !isActor);
        showDialog(message, text, subText);
    }

    /**
     * Entering state 2 always returns to the world view and forces a camera update; other states
     * only record their start time.
     */
    private static void setState(byte newState, int stateStart) {
        switch (newState) {
            case 2:
                setSubState((byte) 0);
                Camera.update(stateStart, true);
                break;
            default:
                break;
        }
        stateTime = stateStart;
        state = newState;
    }

    /**
     * Frees what the current sub-state holds before showing the loading bar: world resources in
     * sub-state 0, the mini-game's in sub-state 1.
     */
    private static void beginLoading(byte target, boolean startAfter) {
        switch (subState) {
            case 0:
                releaseResources();
                break;
            case 1:
                miniGame.release();
                break;
            default:
                break;
        }
        setSubState((byte) 2);
        loadTarget = target;
        loadPercent = 0;
        startAfterLoad = startAfter;
        GameCanvas.resetSoftKeys();
    }

    /**
     * Moves every actor, ends expired refusal cooldowns, lets floor-specific candidates take over
     * the target marker, and re-sorts by y after the moves.
     */
    private static void updateActors() {
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            Actor actor;
            (actor = (Actor) enumeration.nextElement()).update(time, passMap);
            // An actor in state 31 with no cooldown record skips the rest of this pass.
            if (actor.getType() == 100 && actor.getAction() == 31) {
                Object key = actorKey(actor);
                Integer since;
                if ((since = (Integer) cooldowns.get(key)) == null) {
                    continue;
                }
                // 20000 ms after the refusal, the actor returns to state 2 and becomes active.
                if (time - since.intValue() > 20000) {
                    cooldowns.remove(key);
                    actor.setState((byte) 2, time);
                    actor.setActive(true, time);
                }
            }
            if (actor.getType() == 100) {
                // The kind 1 slot 0 actor is put into state 6 on floors already completed, while
                // it has no action.
                if (actor.getKind() == 1 && actor.getSlot() == 0 && floor < unlockedFloor && actor.getAction() == -1) {
                    actor.setState((byte) 6, time);
                }
                switch (floor) {
                    case 0:
                        {
                            switch (actor.getKind()) {
                                // On floor 0, while the kind 4 giver in phase 3 is the quest
                                // giver, each kind 6 actor takes the target if none is set or it
                                // is closer to the player than the current one, e.g. 80 against
                                // 120.
                                case 6:
                                    if (keyActors[1] != null && keyActors[1].getKind() == 4 && keyActors[1].getPhase() == 3
                                            && keyActors[2] != keyActors[1]) {
                                        if (keyActors[2] == null) {
                                            selectTarget(actor);
                                            continue;
                                        }
                                        int current = MathUtil.distance(player.getX(), player.getY(), keyActors[2].getX(),
                                                keyActors[2].getY());
                                        if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                            selectTarget(actor);
                                        }
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    case 2:
                        {
                            switch (actor.getKind()) {
                                case 12:
                                    // Floor 2 kind 12 actors use floor flag 0 + slot: 0 means
                                    // pending, so states 22 and 28 fall back to 2; 1 means done,
                                    // so the actor leaves the target and state 2 becomes 22.
                                    if ((actor.getAction() == 22 || actor.getAction() == 28)
                                            && floorFlags[0 + actor.getSlot()] == 0) {
                                        actor.setState((byte) 2, time);
                                    }
                                    if (floorFlags[0 + actor.getSlot()] == 1) {
                                        if (actor == keyActors[2]) {
                                            selectTarget(null);
                                        }
                                        if (actor.getAction() == 2) {
                                            actor.setState((byte) 22, time);
                                        }
                                    }
                                    // Pending kind 12 actors compete for the target while
                                    // keyActors[4] is the quest giver in phase 0, using the same
                                    // nearest-to-player rule.
                                    if (floorFlags[0 + actor.getSlot()] <= 0 && keyActors[1] == keyActors[4]
                                            && keyActors[4].getPhase() == 0 && keyActors[2] != actor) {
                                        if (keyActors[2] == null) {
                                            selectTarget(actor);
                                            continue;
                                        }
                                        int current = MathUtil.distance(player.getX(), player.getY(), keyActors[2].getX(),
                                                keyActors[2].getY());
                                        if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                            selectTarget(actor);
                                        }
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    case 4:
                        {
                            switch (actor.getKind()) {
                                case 17:
                                    // Floor 4 kind 17 actors compete for the target while
                                    // keyActors[4] is the giver in phase 1.
                                    if (keyActors[1] == keyActors[4] && keyActors[4].getPhase() == 1
                                            && keyActors[2] != keyActors[4]) {
                                        if (keyActors[2] == null) {
                                            selectTarget(actor);
                                            continue;
                                        }
                                        int current = MathUtil.distance(player.getX(), player.getY(), keyActors[2].getX(),
                                                keyActors[2].getY());
                                        if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                            selectTarget(actor);
                                        }
                                    }
                                    continue;
                                case 32:
                                    // Floor 4 kind 32 actors use floor flag 10 + slot the same way
                                    // as floor 2 kind 12, tied to keyActors[6] in phase 0.
                                    if ((actor.getAction() == 22 || actor.getAction() == 28)
                                            && floorFlags[10 + actor.getSlot()] == 0) {
                                        actor.setState((byte) 2, time);
                                    }
                                    if (floorFlags[10 + actor.getSlot()] == 1) {
                                        if (actor == keyActors[2]) {
                                            selectTarget(null);
                                        }
                                        if (actor.getAction() == 2) {
                                            actor.setState((byte) 22, time);
                                        }
                                    }
                                    if (floorFlags[10 + actor.getSlot()] <= 0 && keyActors[1] == keyActors[6]
                                            && keyActors[6].getPhase() == 0 && keyActors[2] != actor) {
                                        if (keyActors[2] == null) {
                                            selectTarget(actor);
                                            continue;
                                        }
                                        int current = MathUtil.distance(player.getX(), player.getY(), keyActors[2].getX(),
                                                keyActors[2].getY());
                                        if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                            selectTarget(actor);
                                        }
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    default:
                        continue;
                }
            }
            // Type 1 stations take the target on floors 0 and 4 while keyActors[4] is the giver in
            // phase 0, or also phase 2 on floor 0.
            if (actor.getType() == 1) {
                switch (floor) {
                    case 0:
                    case 4:
                        if (keyActors[1] == keyActors[4]
                                && (floor == 0 && (keyActors[4].getPhase() == 0 || keyActors[4].getPhase() == 2)
                                || keyActors[4].getPhase() == 0)
                                && keyActors[2] != keyActors[4]) {
                            if (keyActors[2] == null) {
                                selectTarget(actor);
                                continue;
                            }
                            int current = MathUtil.distance(player.getX(), player.getY(), keyActors[2].getX(),
                                    keyActors[2].getY());
                            if (MathUtil.distance(player.getX(), player.getY(), actor.getX(), actor.getY()) < current) {
                                selectTarget(actor);
                            }
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }
        // The player and others have moved, so the list is re-sorted for the next paint.
        sortActors(actors, 0, actors.size() - 1);
    }

    /**
     * For the seven-int layout count is 2, so the loop runs once with i = 1, moving x from index 1
     * to 3 and y from index 4 to 6 over 1500 ms.
     */
    private static void updateRolls(int[] roll, int startTime) {
        int count = roll.length / 3;
        for (int i = 1; i <= count; i += 3) {
            if (roll[i + 1] != roll[i + 2]) {
                roll[i + 1] = MathUtil.interpolate(roll[i], roll[i + 2], 1500L, time - startTime, 10L);
            }
            if (roll[i + 3 + 1] != roll[i + 3 + 2]) {
                roll[i + 3 + 1] = MathUtil.interpolate(roll[i + 3], roll[i + 3 + 2], 1500L, time - startTime, 10L);
            }
        }
    }

    /**
     * Index 2 and 5 start equal to the start point, so the first frame draws at the origin.
     */
    private static void startRoll(int[] roll, int delta, int fromX, int toX, int fromY, int toY) {
        roll[0] = delta;
        roll[2] = fromX;
        roll[1] = fromX;
        roll[3] = toX;
        roll[5] = fromY;
        roll[4] = fromY;
        roll[6] = toY;
    }

    /**
     * The player drops a target it no longer overlaps, then meets the first other overlapping
     * actor; the pass stops at that actor even when the meeting is refused.
     */
    private static final void updateCursor() {
        Actor target;
        if ((target = player.getTarget()) != null
                && !ArrayUtil.overlaps(player.getBoxX(), player.getBoxY(), player.getBoxW(), player.getBoxH(),
                target.getBoxX(), target.getBoxY(), target.getBoxW(), target.getBoxH())) {
            player.setIdle(true, time);
        }
        if (!player.isActive()) {
            return;
        }
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            Actor other;
            if ((other = (Actor) enumeration.nextElement()) != player
                    && ArrayUtil.overlaps(player.getBoxX(), player.getBoxY(), player.getBoxW(), player.getBoxH(),
                    other.getBoxX(), other.getBoxY(), other.getBoxW(), other.getBoxH())) {
                if (other.isActive() && player.meet(other)) {
                    other.meet(player);
                }
                return;
            }
        }
    }

    /**
     * Draws nothing before initialization; the world view layers map, visible actors, HUD, menu,
     * off-screen arrow, dialog and sparks in that order.
     */
    public static final void paint(Graphics graphics) {
        if (!initialized) {
            return;
        }
        switch (subState) {
            case 0:
                {
                    int offsetX = viewport.x - Camera.getX();
                    int offsetY = viewport.y - Camera.getY();
                    Camera.draw(graphics, viewport.x, viewport.y, time);
                    Actor menuOwner = null;
                    Enumeration enumeration = actors.elements();
                    while (enumeration.hasMoreElements()) {
                        Actor actor;
                        // Culls actors outside the 240 by 320 screen widened by the canvas
                        // margins.
                        if ((actor = (Actor) enumeration.nextElement()).getX() >= -offsetX - GameCanvas.getMarginX()
                                && actor.getY() >= -offsetY - GameCanvas.getMarginTop()
                                && actor.getX() < -offsetX + 240 + GameCanvas.getMarginX()
                                && actor.getY() < -offsetY + 320 + GameCanvas.getMarginBottom()) {
                            actor.draw(graphics, offsetX, offsetY, time);
                            // An inactive actor in state 31 shows icon 31 floating 20 px above its
                            // head.
                            if (actor.getAction() == 31 && !actor.isActive()) {
                                AnimPlayer.play(graphics, "31", "icons.anm3", false, actor.getX() + offsetX,
                                        actor.getY() + offsetY - actor.getHeight() - 20, time, stateTime, true, false);
                            }
                            // The menu owner is only remembered here; its menu is drawn after the
                            // HUD so it covers it.
                            if (menu != null && actor == player.getTarget()) {
                                menuOwner = actor;
                                continue;
                            }
                            if (actor == player.getTarget() && actor.isActive()) {
                                AnimPlayer.play(graphics, "5", "interface.anm3", false, actor.getX() + offsetX,
                                        actor.getY() + offsetY - actor.getHeight(), time, stateTime, true, false);
                                continue;
                            }
                            if (actor == keyActors[2]) {
                                AnimPlayer.play(graphics, "vid", "interface.anm3", false, actor.getX() + offsetX,
                                        actor.getY() + offsetY, time, stateTime, true, false);
                            }
                        }
                    }
                    // Frame 8 is the money panel at the top left and frame 7 the score panel at
                    // the top right.
                    Painter.drawSprite(graphics, interfaceSheet, 8, false, viewport.x, hudY);
                    Painter.drawSprite(graphics, interfaceSheet, 7, false,
                            viewport.x + viewport.width - interfaceSheet.frames[7].w, viewport.y);
                    // While rolling, digit animations are spread over the text width, capped at
                    // panel width minus 20, e.g. width 60 with digits 8 px wide gives 7, and the
                    // gained amount flies to the panel.
                    if (moneyText != null) {
                        if (moneyRollTime >= 0) {
                            int textWidth;
                            if ((textWidth = digitFont.stringWidth(moneyText)) > interfaceSheet.frames[8].w - 20) {
                                textWidth = interfaceSheet.frames[8].w - 20;
                            }
                            int rollX = moneyX + (interfaceSheet.frames[8].w - 20 - textWidth) / 2;
                            int digitWidth = digitFont.stringWidth("4");
                            int digits = textWidth / digitWidth;
                            for (int k = 0; k < digits; k++) {
                                AnimPlayer.play(graphics, "roll", "interface.anm3", false,
                                        rollX + k * digitWidth + (digitWidth >> 1),
                                        hudY + (interfaceSheet.frames[8].h >> 1), time, moneyRollTime, true, false);
                            }
                            Painter.drawNumber(graphics, moneyRoll[2], moneyRoll[5],
                                    new StringBuffer().append("$").append(moneyRoll[0]).toString(), digitFont);
                        } else {
                            Painter.drawText(graphics, moneyText, digitFont, time, 30, true, true, viewport.x + 20,
                                    viewport.y, interfaceSheet.frames[8].w - 20, interfaceSheet.frames[8].h);
                        }
                    }
                    if (scoreText != null) {
                        if (scoreRollTime >= 0) {
                            int textWidth;
                            if ((textWidth = digitFont.stringWidth(scoreText)) > interfaceSheet.frames[7].w - 20) {
                                textWidth = interfaceSheet.frames[7].w - 20;
                            }
                            int rollX = scoreX + (interfaceSheet.frames[7].w - 20 - textWidth) / 2;
                            int digitWidth = digitFont.stringWidth("4");
                            int digits = textWidth / digitWidth;
                            for (int k = 0; k < digits; k++) {
                                AnimPlayer.play(graphics, "roll", "interface.anm3", false,
                                        rollX + k * digitWidth + (digitWidth >> 1),
                                        hudY + (interfaceSheet.frames[8].h >> 1), time, scoreRollTime, true, false);
                            }
                            // The score roll draws the delta without the dollar sign used for
                            // money.
                            Painter.drawNumber(graphics, scoreRoll[2], scoreRoll[5], String.valueOf(scoreRoll[0]),
                                    digitFont);
                        } else {
                            Painter.drawText(graphics, scoreText, digitFont, time, 30, true, true,
                                    viewport.x + viewport.width - interfaceSheet.frames[7].w, viewport.y,
                                    interfaceSheet.frames[7].w - 20, interfaceSheet.frames[7].h);
                        }
                    }
                    if (menuOwner != null) {
                        drawRoute(graphics, offsetX, offsetY, menu, menuOwner, menuIndex);
                    }
                    Actor target;
                    // The target counts as visible when inside the camera rectangle shifted down
                    // by its height and cut by 75 px; otherwise an arrow at the screen edge points
                    // to it.
                    if ((target = keyActors[2]) != null && player != null
                            && !ArrayUtil.rectContains(Camera.getX(), Camera.getY() + target.getHeight(), Camera.getWidth(),
                            Camera.getHeight() - 75, target.getX(), target.getY())) {
                        // Arrow at the screen edge pointing to an off-screen target.
                        int dx = player.getX() - target.getX();
                        int dy = player.getY() - target.getY();
                        int targetX = target.getX();
                        int targetY = target.getY() - (target.getHeight() >> 1);
                        int left = Camera.getX();
                        int top = Camera.getY();
                        int right = Camera.getRight();
                        int bottom = Camera.getBottom();
                        int side;
                        if (targetY > top && targetY < bottom && (targetX < left || targetX > right)) {
                            side = dx > 0 ? 1 : 3;
                        } else if (targetX > left && targetX < right && (targetY < top || targetY > bottom)) {
                            side = dy > 0 ? 4 : 2;
                        } else {
                            // For a corner, the axis the target overshoots more wins, e.g. 50 px
                            // left and 20 px above gives the left side.
                            int overY;
                            if (dy < 0) {
                                overY = targetY - bottom;
                            } else {
                                overY = top - targetY;
                            }
                            if (dx > 0) {
                                int overX = left - targetX;
                                if (dy < 0) {
                                    side = overX > overY ? 1 : 2;
                                } else {
                                    side = overX > overY ? 1 : 4;
                                }
                            } else {
                                int overX = targetX - right;
                                if (dy < 0) {
                                    side = overX > overY ? 3 : 2;
                                } else {
                                    side = overX > overY ? 3 : 4;
                                }
                            }
                        }
                        switch (side) {
                            case 1:
                            case 3:
                                {
                                    // Side arrows follow the target's y, clamped 15 px inside the
                                    // viewport; side 1 draws the right arrow mirrored at the left
                                    // edge.
                                    int arrowY;
                                    if ((arrowY = targetY + offsetY) < viewport.y + 15) {
                                        arrowY = viewport.y + 15;
                                    } else if (arrowY > viewport.getBottom() - 15) {
                                        arrowY = viewport.getBottom() - 15;
                                    }
                                    AnimPlayer.play(graphics, "arrow_r", "interface.anm3", side == 1,
                                            side == 1 ? viewport.x : viewport.getRight(), arrowY, time, stateTime, true, false);
                                    break;
                                }
                            case 2:
                            case 4:
                                {
                                    // Top and bottom arrows follow the target's x, clamped 15 px
                                    // inside the viewport.
                                    int arrowX;
                                    if ((arrowX = targetX + offsetX) < viewport.x + 15) {
                                        arrowX = viewport.x + 15;
                                    } else if (arrowX > viewport.getRight() - 15) {
                                        arrowX = viewport.getRight() - 15;
                                    }
                                    AnimPlayer.play(graphics, side == 4 ? "arrow_u" : "arrow_d", "interface.anm3", true,
                                            arrowX, side == 4 ? viewport.y : viewport.getBottom(), time, stateTime, true,
                                            false);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    // A tip covers any message, matching the input order in handleKey.
                    if (hint != null) {
                        hint.draw(graphics, time, dialogY, viewport.y + viewport.height);
                    } else if (message != null) {
                        message.draw(graphics, time, dialogY, viewport.y + viewport.height);
                    }
                    if (sparks != null) {
                        for (int k = 0; k < sparks.length; k += 2) {
                            if (sparks[k].getStartTime() <= time) {
                                AnimPlayer.play(graphics, "zvezda", "interface.anm3", false, sparks[k].getValue(),
                                        sparks[k + 1].getValue(), time, sparks[k].getStartTime(), true, false);
                            }
                        }
                    }
                    return;
                }
            case 1:
                miniGame.paint(graphics);
                break;
            case 2:
                GameCanvas.drawLoading(graphics, loadPercent);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the menu over the owner: a header with the selected label, then one icon slot per
     * four-int entry plus a close slot, clamped to the 240 px screen.
     */
    private static final void drawRoute(Graphics graphics, int offsetX, int offsetY, int[] entries, Actor owner,
            int selection) {
        if (entries == null) {
            return;
        }
        int headerHeight = iconSheet.frames[58].h;
        int iconSize;
        int halfIcon = (iconSize = iconSheet.frames[18].h) >> 1;
        // One slot more than entries, e.g. 12 ints with 24 px icons give a 96 px row, centred on
        // the owner and pushed inside 0 to 240.
        int rowWidth = (entries.length / 4 + 1) * iconSize;
        int rowX;
        if ((rowX = owner.getX() + offsetX - rowWidth / 2) < 0) {
            rowX = 0;
        } else if (rowX + rowWidth > 240) {
            rowX = 240 - rowWidth;
        }
        int firstIconX = rowX + halfIcon;
        int panelY;
        // The panel sits above the owner's head, kept below a limit taken from the money panel
        // height and above the camera bottom.
        if ((panelY = owner.getY() + offsetY - owner.getHeight() - iconSize - headerHeight)
                < MathUtil.percent(interfaceSheet.frames[8].h, 150)) {
            panelY = MathUtil.percent(interfaceSheet.frames[8].h, 150);
        } else if (panelY + iconSize + headerHeight > Camera.getBottom()) {
            panelY = Camera.getBottom() - iconSize - headerHeight;
        }
        // The wrapped cursor times four is an index into entries; it equals entries.length on the
        // close slot, whose header shows string 6.
        int selected = ArrayUtil.wrap(selection, entries.length / 4 + 1) << 2;
        // The header panel is at least 120 px wide even for short rows.
        int panelWidth = rowWidth < 120 ? 120 : rowWidth;
        int panelX;
        if ((panelX = owner.getX() - (panelWidth >> 1) + offsetX) < 0) {
            panelX = 0;
        } else if (panelX + panelWidth > 240) {
            panelX = 240 - panelWidth;
        }
        Painter.drawSprite(graphics, iconSheet, 57, false, panelX, panelY);
        Painter.drawSpriteStretched(graphics, iconSheet, 58, panelX + iconSheet.frames[57].w,
                panelWidth - (iconSheet.frames[57].w << 1), panelY);
        Painter.drawSprite(graphics, iconSheet, 57, true, panelX + panelWidth - iconSheet.frames[57].w, panelY);
        Painter.drawText(graphics, selected < entries.length ? Actor.label(entries[selected]) : ResourceLoader.getString(6),
                menuFont, time, 20, true, true, panelX + 2, panelY + 2, panelWidth - 4, headerHeight - 4);
        int iconY = panelY + (headerHeight + halfIcon);
        int index = 0;
        int iconX = firstIconX;
        // Steps by four over entries.length + 4, so the last pass draws the close icon 12.
        while (index < entries.length + 4) {
            AnimPlayer.play(graphics, "pad", "icons.anm3", false, iconX, iconY, time, stateTime, true, false);
            if (index < entries.length) {
                AnimPlayer.play(graphics, String.valueOf(entries[index]), "icons.anm3", false, iconX, iconY, time,
                        index == selected ? (long) stateTime : time, true, false);
                // Overlay icon from the requirement: -1 (used) shows 13, other negatives show
                // their negation, e.g. -37 from buildRoute shows 37, and an unmet score shows 38.
                int overlay;
                if (entries[index + 1] == -1) {
                    overlay = 13;
                } else if (entries[index + 1] < 0) {
                    overlay = -entries[index + 1];
                } else if (entries[index + 1] > score) {
                    overlay = 38;
                } else {
                    overlay = 0;
                }
                if (overlay != 0) {
                    AnimPlayer.play(graphics, String.valueOf(overlay), "icons.anm3", false, iconX, iconY, time, stateTime,
                            true, false);
                }
            } else {
                AnimPlayer.play(graphics, "12", "icons.anm3", false, iconX, iconY, time,
                        index == selected ? (long) stateTime : time, true, false);
            }
            if (index == selected) {
                AnimPlayer.play(graphics, "23", "icons.anm3", false, iconX, iconY, time, stateTime, true, false);
            }
            index += 4;
            iconX += iconSize;
        }
    }

    /**
     * Centres the camera on the player, clamped to the map, e.g. map 480 wide, viewport 240,
     * player x 400 gives 280, clamped to 240.
     */
    private static final void centerCamera() {
        focusX = player.getX();
        focusY = player.getY();
        int cameraX = focusX - (viewport.width >> 1);
        int cameraY = focusY - (viewport.height >> 1);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + Camera.getWidth() > Camera.getMapWidth()) {
            cameraX = Camera.getMapWidth() - Camera.getWidth();
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + Camera.getHeight() > Camera.getMapHeight()) {
            cameraY = Camera.getMapHeight() - Camera.getHeight();
        }
        Camera.setPosition(cameraX, cameraY);
    }

    /**
     * A tip or message takes all keys; otherwise keys go to the menu, to movement and talking, or
     * to a running mini-game.
     */
    public static final void handleKey(int pressed, int released) {
        if (!initialized) {
            return;
        }
        if (hint != null) {
            if (hint.acceptsInput()) {
                ScoreKeeper.handleKey(hint, pressed, released, time);
            }
            return;
        }
        if (message != null) {
            if (message.acceptsInput()) {
                ScoreKeeper.handleKey(message, pressed, released, time);
            }
            return;
        }
        keys: switch (state) {
            case 2:
                switch (subState) {
                    case 0:
                        {
                            if (menu != null) {
                                switch (pressed) {
                                    // Key codes 49 to 57 are the keypad digits 1 to 9, so 53 is 5;
                                    // 52 and 54 move the cursor.
                                    case -6:
                                    case 53:
                                        {
                                            int[] entries = menu;
                                            Actor actor = player.getTarget();
                                            int choice;
                                            // The wrapped cursor equals the entry count on the
                                            // close slot, which closes the menu.
                                            if ((choice = ArrayUtil.wrap(menuIndex, entries.length / 4 + 1))
                                                    == entries.length / 4) {
                                                clearRoute();
                                                break;
                                            }
                                            int base = choice << 2;
                                            int required = entries[base + 1];
                                            int action;
                                            // Action 6 counts as trigger 11; on the newest floor
                                            // it is refused while the actor is busy (flag 9 or 36)
                                            // or its requirement is not met.
                                            if ((action = entries[base]) == 6) {
                                                checkTrigger(11, 1, -1);
                                                boolean busy = false;
                                                if (floor >= unlockedFloor
                                                        && ((busy = actor.hasFlag(9) || actor.hasFlag(36))
                                                        || required > score || required < 0)) {
                                                    String text;
                                                    if (busy) {
                                                        text = ResourceLoader.getString(152);
                                                    } else {
                                                        String intro = ArrayUtil.pickText(153, 3);
                                                        String pattern = new StringBuffer().append(intro).append(' ')
                                                                .append(ResourceLoader.getString(115)).toString();
                                                        // The refusal names the floor goals: '{' gets the
                                                        // money goal and '}' the score goal, e.g. 1500 and
                                                        // 500 on floor 0.
                                                        text = ArrayUtil.replaceChar(ArrayUtil.replaceChar(pattern, '{',
                                                                String.valueOf(floorGoals[(floor << 1) + 1])), '}',
                                                                String.valueOf(floorGoals[floor << 1]));
                                                    }
                                                    showInfo(text, actor.getLabel(), actor.getId());
                                                    awardOnce((byte) 15);
                                                    break;
                                                }
                                                showMusicPrompt(true, actor);
                                                break;
                                            }
                                            // Only non-negative requirements at or below the score
                                            // are usable; used entries (-1) and recent ones (-37)
                                            // fall through to the refusal below.
                                            if (required <= score && required >= 0) {
                                                boolean addScore = false;
                                                boolean used = false;
                                                boolean cooldown = false;
                                                String reply = null;
                                                boolean rebuild = false;
                                                // Chance falls as score rises past the floor score
                                                // goal towards the requirement, e.g. goal 500,
                                                // requirement 1000, score 750 gives ratio 0.5 and
                                                // 50, kept between 20 and 80.
                                                long ratio = MathUtil.fixedDiv(MathUtil.toFixed(score - floorGoals[floor << 1]),
                                                        MathUtil.toFixed(required - floorGoals[floor << 1]));
                                                long hundred = MathUtil.toFixed(100);
                                                int chance = MathUtil.clamp(20, 80,
                                                        MathUtil.toInt(hundred - MathUtil.fixedMul(ratio, hundred)));
                                                switch (action) {
                                                    case 7:
                                                        showMusicPrompt(false, actor);
                                                        break;
                                                    case 9:
                                                        interact(actor, false);
                                                        // After interacting, a quest whose stage is above
                                                        // the score puts the actor in state 27 and closes
                                                        // the menu.
                                                        if (actor.hasFlag(9) && actor.getStage(9) > score) {
                                                            actor.setState((byte) 27, time);
                                                            clearRoute();
                                                        }
                                                        break;
                                                    case 10:
                                                        {
                                                            int level = entries[base + 2];
                                                            String text = ArrayUtil.pickText(106, 4);
                                                            String label = actor.getLabel();
                                                            int id = actor.getId();
                                                            (message = new ScoreKeeper((byte) 4)).setLevel(level);
                                                            message.setId(id);
                                                            showDialog(message, text, label);
                                                            break;
                                                        }
                                                    case 14:
                                                        {
                                                            used = true;
                                                            addScore = true;
                                                            actor.setState((byte) 28, time);
                                                            rebuild = true;
                                                            actor.playAnim("dance", time);
                                                            player.playAnim("dance", time);
                                                            break;
                                                        }
                                                    case 15:
                                                        // A successful recruit removes option 15 from the
                                                        // actor and records its id and label under this
                                                        // floor, so startLevel removes the option again
                                                        // after a reload.
                                                        if (MathUtil.random(100) < chance) {
                                                            reply = ArrayUtil.pickText(145, 4);
                                                            addStat((byte) 10, 1);
                                                            checkTrigger(9, 1, -1);
                                                            addScore = true;
                                                            actor.clearFlag(15);
                                                            recruitedIds[floor] = ArrayUtil.appendInt(recruitedIds[floor],
                                                                    actor.getId());
                                                            String[] names = recruitedNames[floor];
                                                            String name = actor.getLabel();
                                                            String[] grown = new String[names.length + 1];
                                                            System.arraycopy(names, 0, grown, 0, names.length);
                                                            grown[grown.length - 1] = name;
                                                            recruitedNames[floor] = grown;
                                                        } else {
                                                            used = true;
                                                            reply = ArrayUtil.pickText(149, 3);
                                                        }
                                                        rebuild = true;
                                                        break;
                                                    case 16:
                                                        if (MathUtil.random(100) < chance) {
                                                            reply = ArrayUtil.pickText(156, 4);
                                                            addScore = true;
                                                            actor.setState((byte) 22, time);
                                                            rebuild = true;
                                                            actor.playAnim("happy", time);
                                                            markProgress(actor);
                                                            break;
                                                        }
                                                        reply = ArrayUtil.pickText(160, 4);
                                                        used = true;
                                                        actor.playAnim("sad", time);
                                                        break;
                                                    case 18:
                                                    case 34:
                                                    case 35:
                                                        {
                                                            // Card games 18, 34 and 35 are kinds 1, 2 and 3,
                                                            // each with its own prompt string and tip.
                                                            int gameKind = 0;
                                                            String pattern = "";
                                                            int hintIndex = -1;
                                                            switch (action) {
                                                                case 18:
                                                                    gameKind = 1;
                                                                    pattern = ResourceLoader.getString(123);
                                                                    hintIndex = 10;
                                                                    break;
                                                                case 34:
                                                                    gameKind = 2;
                                                                    pattern = ResourceLoader.getString(124);
                                                                    hintIndex = 9;
                                                                    break;
                                                                case 35:
                                                                    gameKind = 3;
                                                                    pattern = ResourceLoader.getString(122);
                                                                    hintIndex = 8;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            ((ItemPrompt) (miniGame = new ItemPrompt(money, gameKind,
                                                                    new StringBuffer().append(actor.getAnimName())
                                                                    .append(".anm3").toString(),
                                                                    new StringBuffer().append("card_back").append(floor + 1)
                                                                    .append(".jpg").toString())))
                                                                    .setCardStyle(actor.getCardStyle());
                                                            Byte bonus;
                                                            if ((bonus = (Byte) bonusByKind.get(new Short(
                                                                    (short) actor.getKind()))) != null) {
                                                                miniGame.setBonus(bonus.byteValue());
                                                            }
                                                            // Stakes come from the actor's tier on this floor;
                                                            // kind 3 uses half scale; the prompt's '{' and '}'
                                                            // get costs[0] and costs[2].
                                                            int[] costs = scaledCosts(actor.getRewardTier(),
                                                                    gameKind == 3 ? 50 : 100);
                                                            miniGame.setStakes(costs[0], costs[2], costs[1]);
                                                            String text = ArrayUtil.replaceChar(ArrayUtil.replaceChar(pattern,
                                                                    '{', String.valueOf(costs[0])), '}',
                                                                    String.valueOf(costs[2]));
                                                            if (hintIndex >= 0) {
                                                                awardOnce((byte) hintIndex);
                                                            }
                                                            showPrompt(text, actor.getLabel(), actor.getId());
                                                            break;
                                                        }
                                                    case 20:
                                                    case 32:
                                                        {
                                                            // The price is the entry's third int; the shown
                                                            // reward and the paid reward both come from
                                                            // randomReward, which depends only on the floor.
                                                            showPurchase(ArrayUtil.replaceChar(ArrayUtil.replaceChar(
                                                                    ResourceLoader.getString(action == 32 ? 63 : 62), '{',
                                                                    String.valueOf(entries[base + 2])), '}',
                                                                    String.valueOf(randomReward())),
                                                                    randomReward(), entries[base + 2], null, action);
                                                            break;
                                                        }
                                                    case 24:
                                                    case 26:
                                                        {
                                                            String pattern;
                                                            short price;
                                                            // Per-floor service prices replace the route value;
                                                            // the dialog stores reward, price and action for
                                                            // update's type 8 case.
                                                            if (action == 26) {
                                                                pattern = ResourceLoader.getString(58);
                                                                price = snackPrices[floor];
                                                            } else {
                                                                pattern = ResourceLoader.getString(57);
                                                                price = drinkPrices[floor];
                                                            }
                                                            String text = ArrayUtil.replaceChar(ArrayUtil.replaceChar(pattern,
                                                                    '{', String.valueOf(price)), '}',
                                                                    String.valueOf(randomReward()));
                                                            int reward = randomReward();
                                                            (message = new ScoreKeeper((byte) 8)).setLevel(reward);
                                                            message.setId(actor.getId());
                                                            message.setFlag(true);
                                                            message.setPrice(price);
                                                            message.setAction(action);
                                                            showDialog(message, text, null);
                                                            break;
                                                        }
                                                    case 29:
                                                        if (MathUtil.random(100) < chance) {
                                                            reply = ArrayUtil.pickText(164, 4);
                                                            addScore = true;
                                                            actor.setState((byte) 28, time);
                                                            rebuild = true;
                                                            actor.playAnim("happy", time);
                                                            break;
                                                        }
                                                        // A failed action 29 starts the 20000 ms cooldown
                                                        // handled below.
                                                        cooldown = true;
                                                        reply = ArrayUtil.pickText(168, 4);
                                                        actor.playAnim("sad", time);
                                                        break;
                                                    case 30:
                                                        {
                                                            showPurchase(ArrayUtil.replaceChar(ArrayUtil.replaceChar(
                                                                    ResourceLoader.getString(64), '{',
                                                                    String.valueOf(entries[base + 2])), '}',
                                                                    String.valueOf(randomReward())),
                                                                    randomReward(), entries[base + 2], null, action);
                                                            break;
                                                        }
                                                    case 33:
                                                        {
                                                            String text = ResourceLoader.getString(121);
                                                            showDialog(message = new ScoreKeeper((byte) 13), text, null);
                                                            message.setFlag(true);
                                                            break;
                                                        }
                                                    case 36:
                                                        interact(actor, false);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Marks the entry used in the open menu with -1 and
                                                // records the use time on the actor.
                                                if (used) {
                                                    entries[base + 1] = -1;
                                                    actor.markUsed(action, time);
                                                }
                                                if (addScore) {
                                                    adjustScore(randomReward());
                                                }
                                                if (rebuild) {
                                                    buildRoute(actor, false);
                                                }
                                                if (cooldown) {
                                                    // The cooldown closes the menu and deactivates the
                                                    // actor until updateActors reopens it.
                                                    cooldowns.put(actorKey(actor), new Integer(time));
                                                    actor.setState((byte) 31, time);
                                                    clearRoute();
                                                    actor.setActive(false, time);
                                                }
                                                if (reply != null) {
                                                    showInfo(reply, actor.getLabel(), actor.getId());
                                                }
                                                break;
                                            }
                                            // Refusals pick a tip: 13 when the score is short, 11
                                            // for requirement -11, 12 for other negatives such as
                                            // -37.
                                            awardOnce(required > score ? (byte) 13 : required == -11 ? (byte) 11 : (byte) 12);
                                            showInfo(ArrayUtil.pickText(137, 8), actor.getLabel(), actor.getId());
                                            break;
                                        }
                                    case 52:
                                    case 54:
                                        // The cursor is not bounded here; readers wrap it.
                                        menuIndex += pressed == 54 ? 1 : -1;
                                        break;
                                    default:
                                        break;
                                }
                                // Releases stop the player even while the menu is open, so a key
                                // held while the menu appeared does not keep it moving.
                                switch (released) {
                                    case 49:
                                    case 51:
                                    case 55:
                                    case 57:
                                        player.stop(time);
                                        break;
                                    case 50:
                                    case 56:
                                        player.stopVertical(time);
                                        break;
                                    case 52:
                                    case 54:
                                        player.stopHorizontal(time);
                                        break keys;
                                    default:
                                        break keys;
                                }
                            } else {
                                boolean moved = false;
                                switch (pressed) {
                                    case -6:
                                        // Without a menu, -6 opens the game menu.
                                        GameCanvas.openMenu(false, false);
                                        break;
                                    case 49:
                                        player.moveDiagonal(false, false, time);
                                        moved = true;
                                        break;
                                    case 50:
                                        player.moveVertical(false, time);
                                        moved = true;
                                        break;
                                    case 51:
                                        player.moveDiagonal(true, false, time);
                                        moved = true;
                                        break;
                                    case 52:
                                        player.moveHorizontal(false, time);
                                        moved = true;
                                        break;
                                    case 53:
                                        // Talking needs an active player with a target; both sides
                                        // start their talk before the target's type decides what
                                        // follows.
                                        if (player.isActive() && player.hasTarget()) {
                                            player.startTalk(time);
                                            player.getTarget().startTalk(time);
                                            Actor target;
                                            switch ((target = player.getTarget()).getType()) {
                                                case 1:
                                                    {
                                                        // Type 1 stations prepare an action game at
                                                        // full-scale stakes and ask for confirmation with a
                                                        // tip per kind.
                                                        int[] costs = scaledCosts(target.getRewardTier(), 100);
                                                        String text = ArrayUtil.replaceChar(ArrayUtil.replaceChar(
                                                                ResourceLoader.getString(125), '{', String.valueOf(costs[0])),
                                                                '}', String.valueOf(costs[2]));
                                                        (miniGame = new ActionPrompt(target.getKind(), money))
                                                                .setStakes(costs[0], costs[2], costs[1]);
                                                        player.setIdle(true, time);
                                                        int hintIndex = -1;
                                                        switch (target.getKind()) {
                                                            case 1:
                                                                hintIndex = 5;
                                                                break;
                                                            case 2:
                                                                hintIndex = 7;
                                                                break;
                                                            case 3:
                                                                hintIndex = 6;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        if (hintIndex >= 0) {
                                                            awardOnce((byte) hintIndex);
                                                        }
                                                        showPrompt(text, null, -1);
                                                        break;
                                                    }
                                                case 100:
                                                    {
                                                        player.stop(time);
                                                        awardOnce((byte) 2);
                                                        if (target.getKind() != 4) {
                                                            awardOnce((byte) 4);
                                                        }
                                                        // Refusing actors, givers blocked by another quest
                                                        // and kind-3-plus actors in state 27 only show a
                                                        // message closed with type 7.
                                                        if (target.getAction() == 31) {
                                                            showInfo(ArrayUtil.pickText(137, 8), target.getLabel(),
                                                                    target.getId());
                                                            message.close((byte) 7);
                                                            break;
                                                        }
                                                        // Reaching a giver who is also the target reports
                                                        // the quest and advances its phase.
                                                        if (target == keyActors[1] && target == keyActors[2]) {
                                                            interact(target, false);
                                                            target.setPhase(target.getPhase() + 1);
                                                        }
                                                        if (target.getAction() == 9 && target != keyActors[1]
                                                                && keyActors[1] != null) {
                                                            showInfo(ResourceLoader.getString(103), target.getLabel(),
                                                                    target.getId());
                                                            message.close((byte) 7);
                                                            break;
                                                        }
                                                        if (target.getAction() == 27 && target.getKind() != 1
                                                                && target.getKind() != 2) {
                                                            awardOnce((byte) 14);
                                                            showInfo(ArrayUtil.pickText(137, 8), target.getLabel(),
                                                                    target.getId());
                                                            message.close((byte) 7);
                                                            break;
                                                        }
                                                        buildRoute(player.getTarget(), true);
                                                        // Opens on the close slot, so a stray press does not
                                                        // pick an action.
                                                        menuIndex = menu == null ? 0 : menu.length / 4;
                                                        break;
                                                    }
                                                default:
                                                    player.setIdle(true, time);
                                                    break;
                                            }
                                        }
                                        break;
                                    case 54:
                                        player.moveHorizontal(true, time);
                                        moved = true;
                                        break;
                                    case 55:
                                        player.moveDiagonal(false, true, time);
                                        moved = true;
                                        break;
                                    case 56:
                                        player.moveVertical(true, time);
                                        moved = true;
                                        break;
                                    case 57:
                                        player.moveDiagonal(true, true, time);
                                        moved = true;
                                        break;
                                    default:
                                        break;
                                }
                                // The first movement shows tip 1 and stops the player so it can be
                                // read.
                                if (moved && awardOnce((byte) 1)) {
                                    player.stop(time);
                                }
                                switch (released) {
                                    case 49:
                                    case 51:
                                    case 55:
                                    case 57:
                                        player.stop(time);
                                        break keys;
                                    case 50:
                                    case 56:
                                        player.stopVertical(time);
                                        break keys;
                                    case 52:
                                    case 54:
                                        player.stopHorizontal(time);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                    case 1:
                        miniGame.keyPressed(pressed, released);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts trigger 12 for the actor's kind and, on floors 2 and 4, marks the per-slot floor
     * flags of the kind 12 and kind 32 actors while their giver is in phase 0.
     */
    private static void markProgress(Actor actor) {
        checkTrigger(12, 1, actor.getKind());
        switch (floor) {
            case 2:
                if (actor.getKind() == 12 && keyActors[4] == keyActors[1] && keyActors[4].getPhase() == 0) {
                    floorFlags[0 + actor.getSlot()] = 1;
                }
            case 4:
                if (actor.getKind() == 32 && keyActors[6] == keyActors[1] && keyActors[6].getPhase() == 0) {
                    floorFlags[10 + actor.getSlot()] = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh menu from the actor's four-int route, dropping entries the current action
     * does not allow and marking recent ones; an empty route clears the menu and idles the player.
     */
    private static void buildRoute(Actor actor, boolean resetIndex) {
        if (actor != null && actor.getRoute() != null && actor.getRoute().length != 0) {
            int[] route = actor.getRoute();
            int[] options = new int[0];
            for (int i = 0; i < route.length; i += 4) {
                int mark = 0;
                // Index 3 is the last-use time; under 50000 ms old marks the copy with -37, which
                // blocks it in handleKey.
                if (route[i + 3] >= 0 && time - route[i + 3] < 50000) {
                    mark = -37;
                }
                switch (route[i]) {
                    case 9:
                        // The quest giver that is not yet the target gets the report and abandon
                        // entries instead of action 9.
                        if (actor == keyActors[1] && keyActors[1] != keyActors[2]) {
                            options = ArrayUtil.appendInts(ArrayUtil.appendInts(options, (byte) 4, reportEntry, 0),
                                    (byte) 4, abandonEntry, 0);
                            continue;
                        }
                        break;
                    case 14:
                    case 15:
                        if (actor.getAction() != 28) {
                            continue;
                        }
                        break;
                    case 16:
                    case 20:
                    case 32:
                        if (actor.getAction() != 2) {
                            continue;
                        }
                        break;
                    case 18:
                    case 34:
                    case 35:
                        if (route[i + 2] == 0 && actor.getAction() != 28) {
                            continue;
                        }
                        break;
                    case 24:
                    case 26:
                        // Service entries 24 and 26 are blocked for 45000 ms after any paid
                        // service, e.g. one paid 10000 ms ago marks them -37.
                        if (time - lastServiceTime < 45000) {
                            mark = -37;
                        }
                        break;
                    case 29:
                    case 30:
                        if (actor.getAction() != 22) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                options = ArrayUtil.appendInts(options, (byte) 4, route, i);
                if (mark < 0) {
                    // The mark replaces only the copy's requirement; the actor's route keeps its
                    // value.
                    options[options.length - 4 + 1] = mark;
                }
            }
            menu = options;
            if (resetIndex && menu != null) {
                menuIndex = menu.length / 4;
            }
            return;
        }
        menu = null;
        player.setIdle(true, time);
    }

    /**
     * Key used for cooldowns and hidden actors: kind, slot and label appended, e.g. kind 12, slot
     * 0 gives "120" followed by the label.
     */
    private static Object actorKey(Actor actor) {
        StringBuffer buffer;
        (buffer = new StringBuffer(10)).append(actor.getKind());
        buffer.append(actor.getSlot());
        buffer.append(actor.getLabel());
        return buffer.toString();
    }

    /**
     * Offers or reports a quest for the actor on the current floor; a report is detected by the
     * actor being the current target.
     */
    private static void interact(Actor actor, boolean flag) {
        // The giver that is not yet the target repeats its quest text; any other actor is refused
        // with string 103 while a quest is active.
        if (keyActors[1] != null && keyActors[1] == actor && actor != keyActors[2]) {
            showInfo(questText, actor.getLabel(), actor.getId());
            message.close((byte) 7);
            return;
        }
        if (keyActors[1] != null && keyActors[1] != actor) {
            showInfo(ResourceLoader.getString(103), actor.getLabel(), actor.getId());
            message.close((byte) 7);
            return;
        }
        boolean done = keyActors[2] == actor;
        switch (floor) {
            case 0:
                {
                    String text = "";
                    boolean success = false;
                    // The labelled block lets branches that open their own choice dialog skip the
                    // shared offer or report below.
                    report: {
                        switch (actor.getKind()) {
                            case 3:
                                {
                                    showChoice(text = ArrayUtil.replaceChar(ResourceLoader.getString(179), '}', "150"), 150,
                                            actor, 3, 50, true);
                                    break report;
                                }
                            case 4:
                                switch (actor.getPhase()) {
                                    case 0:
                                        // Kind 4 on floor 0 runs phases 0 to 3: each offer selects
                                        // a target and arms a goal, each report sets floor flag 0
                                        // to the next step.
                                        if (done) {
                                            success = true;
                                            text = ResourceLoader.getString(176);
                                            floorFlags[0] = unlockedFloor > floor ? 2 : 1;
                                            break;
                                        }
                                        // The nearest type 1 kind 1 station becomes the target,
                                        // with goal type 1, target 1, reward 35.
                                        selectTarget(getNpc((byte) 1, (byte) 1, -1, player));
                                        text = ResourceLoader.getString(175);
                                        setPending(1, 1, 35, -1);
                                        break;
                                    case 1:
                                        if (done) {
                                            success = true;
                                            text = ResourceLoader.getString(186);
                                            floorFlags[0] = 2;
                                            break;
                                        }
                                        text = ResourceLoader.getString(185);
                                        selectTarget(getNpc((byte) 100, (byte) 1, 0, null));
                                        setPending(11, 1, 10, -1);
                                        break;
                                    case 2:
                                        {
                                            if (done) {
                                                success = true;
                                                text = ResourceLoader.getString(188);
                                                floorFlags[0] = 3;
                                                break;
                                            }
                                            text = ArrayUtil.replaceChar(ResourceLoader.getString(187), '}', "200");
                                            selectTarget(getNpc((byte) 1, (byte) 1, -1, player));
                                            setPending(6, 200, 50, -1);
                                            break;
                                        }
                                    case 3:
                                        if (done) {
                                            text = ResourceLoader.getString(178);
                                            actor.setState((byte) -1, time);
                                            actor.reset();
                                            floorFlags[0] = 4;
                                            break;
                                        }
                                        selectTarget(getNpc((byte) 100, (byte) 6, -1, player));
                                        text = ResourceLoader.getString(177);
                                        setPending(2, 1, 35, -1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                {
                                    if (done) {
                                        text = ResourceLoader.getString(182);
                                        actor.setState((byte) 22, time);
                                        actor.playAnim("happy", time);
                                        floorFlags[2] = 1;
                                        break;
                                    }
                                    selectTarget(getNpc((byte) 100, (byte) 8, 0, player));
                                    text = ArrayUtil.replaceChar(ResourceLoader.getString(181), '}', "200");
                                    setPending(7, 200, 100, -1);
                                    break;
                                }
                            case 7:
                                {
                                    showChoice(text = ArrayUtil.replaceChar(ResourceLoader.getString(183), '}', "35"), 35,
                                            actor, 4, 30, true);
                                    break report;
                                }
                            default:
                                break;
                        }
                        // A report clears both selections, shows the report and settles the giver
                        // through applyResult; an offer uses type 5 so update handles the answer.
                        if (done) {
                            selectActor(null);
                            selectTarget(null);
                            showChoicePrompt(true, text, actor.getLabel(), actor.getId(), false);
                            applyResult(actor, success);
                        } else {
                            showChoicePrompt(false, text, actor.getLabel(), actor.getId(), true);
                        }
                    }
                    // Remembered so the giver can repeat it and the status screen can show it.
                    questText = text;
                    break;
                }
            case 1:
                {
                    String text = "";
                    boolean success = false;
                    report: {
                        switch (actor.getKind()) {
                            case 1:
                                // Only the kind 1 station in slot 3 gives a quest on floor 1; its
                                // report takes 300 coins.
                                if (actor.getSlot() == 3) {
                                    if (done) {
                                        text = ResourceLoader.getString(194);
                                        actor.reset();
                                        actor.clearState();
                                        adjustCoins(-300);
                                        floorFlags[2] = 1;
                                        break;
                                    }
                                    text = ArrayUtil.replaceChar(ResourceLoader.getString(193), '}', "300");
                                    selectTarget(getNpc((byte) 1, (byte) 2, 2, null));
                                    setPending(6, 300, 100, -1);
                                }
                                break;
                            case 4:
                                switch (actor.getPhase()) {
                                    case 0:
                                        {
                                            if (done) {
                                                actor.setRuleRequirement(9, 650);
                                                text = ResourceLoader.getString(190);
                                                floorFlags[0] = 1;
                                                floorFlags[1] = 650;
                                                success = true;
                                                break;
                                            }
                                            text = ArrayUtil.replaceChar(ResourceLoader.getString(189), '}', "500");
                                            selectTarget(getNpc((byte) 100, (byte) 11, 0, player));
                                            setPending(8, 500, 100, -1);
                                            break;
                                        }
                                    case 1:
                                        {
                                            if (done) {
                                                text = ResourceLoader.getString(192);
                                                floorFlags[0] = 2;
                                                break;
                                            }
                                            String pattern = ResourceLoader.getString(191);
                                            selectTarget(getNpc((byte) 100, (byte) 20, 0, player));
                                            text = ArrayUtil.replaceChar(ArrayUtil.replaceChar(pattern, '}',
                                                    keyActors[2].getLabel()), '}', "500");
                                            setPending(8, 500, 250, -1);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 19:
                                {
                                    if (done) {
                                        text = ArrayUtil.replaceChar(ResourceLoader.getString(197), '}', "50");
                                        adjustCoins(50);
                                        actor.setState((byte) 22, time);
                                        floorFlags[3] = 1;
                                        break;
                                    }
                                    // If keyActors[4] lost option 15, it was recruited, so the
                                    // quest ends at once with a choice whose price -50 pays out
                                    // 50.
                                    if (!keyActors[4].hasFlag(15)) {
                                        text = ArrayUtil.replaceChar(ResourceLoader.getString(196), '}', "50");
                                        applyResult(actor, false);
                                        showChoice(text, -50, actor, 9, 50, false);
                                        floorFlags[3] = 1;
                                        break report;
                                    }
                                    text = ArrayUtil.replaceChar(ResourceLoader.getString(195), '}', "50");
                                    selectTarget(getNpc((byte) 100, (byte) 18, 0, null));
                                    setPending(9, 1, 50, -1);
                                    break;
                                }
                            default:
                                break;
                        }
                        if (done) {
                            selectActor(null);
                            selectTarget(null);
                            showChoicePrompt(true, text, actor.getLabel(), actor.getId(), false);
                            // After a floor 1 report the remembered text is emptied, so
                            // getStatusText falls back to its default.
                            text = "";
                            applyResult(actor, success);
                        } else {
                            showChoicePrompt(false, text, actor.getLabel(), actor.getId(), true);
                        }
                    }
                    questText = text;
                    break;
                }
            case 2:
                {
                    String text = "";
                    switch (actor.getKind()) {
                        case 1:
                            {
                                if (done) {
                                    floorFlags[4] = 1;
                                    text = ResourceLoader.getString(201);
                                    break;
                                }
                                selectTarget(getNpc((byte) 100, (byte) 22, -1, player));
                                text = ArrayUtil.replaceChar(ResourceLoader.getString(200), '{', "10000");
                                setPending(8, 10000, 75, 22);
                                break;
                            }
                        case 2:
                            // Kind 2 on floor 2 selects no target and arms goal type 13 (money
                            // spent) with 15000; its report re-checks the money actor's state.
                            if (actor.getPhase() == 0) {
                                if (done) {
                                    floorFlags[6] = 1;
                                    text = ResourceLoader.getString(205);
                                    adjustCoinsAction(actor);
                                    break;
                                }
                                text = ArrayUtil.replaceChar(ResourceLoader.getString(204), '{', "15000");
                                setPending(13, 15000, 100, -1);
                            }
                            break;
                        case 4:
                            if (actor.getPhase() == 0) {
                                if (done) {
                                    floorFlags[3] = 1;
                                    floorFlags[2] = 2;
                                    floorFlags[1] = 2;
                                    floorFlags[0] = 2;
                                    text = ResourceLoader.getString(198);
                                    break;
                                }
                                text = ResourceLoader.getString(199);
                                selectTarget(getNpc((byte) 100, (byte) 12, -1, player));
                                // Goal type 12 with target 3 and filter 12 needs three progress
                                // marks on kind 12 actors.
                                setPending(12, 3, 100, 12);
                            }
                            break;
                        case 24:
                            if (actor.getPhase() == 0) {
                                if (done) {
                                    floorFlags[5] = 1;
                                    text = ResourceLoader.getString(203);
                                    actor.setState((byte) 22, time);
                                    break;
                                }
                                selectTarget(getNpc((byte) 100, (byte) 23, -1, player));
                                text = ArrayUtil.replaceChar(ResourceLoader.getString(202), '{', "12000");
                                setPending(8, 1, 75, 23);
                            }
                            break;
                        default:
                            break;
                    }
                    if (done) {
                        selectActor(null);
                        selectTarget(null);
                        showChoicePrompt(true, text, actor.getLabel(), actor.getId(), false);
                        applyResult(actor, false);
                    } else {
                        showChoicePrompt(false, text, actor.getLabel(), actor.getId(), true);
                    }
                    questText = text;
                    break;
                }
            case 3:
                {
                    String text = "";
                    report: {
                        switch (actor.getKind()) {
                            case 4:
                                if (actor.getPhase() == 0) {
                                    if (done) {
                                        floorFlags[3] = 1;
                                        text = ResourceLoader.getString(207);
                                        break;
                                    }
                                    text = ArrayUtil.replaceChar(ResourceLoader.getString(206), '{', "30000");
                                    selectTarget(getNpc((byte) 100, (byte) 16, -1, player));
                                    setPending(10, 30000, 100, -1);
                                }
                                break;
                            case 26:
                                if (actor.getPhase() == 0) {
                                    if (done) {
                                        floorFlags[1] = 1;
                                        text = ResourceLoader.getString(209);
                                        actor.setState((byte) 22, time);
                                        break;
                                    }
                                    text = ArrayUtil.replaceChar(ResourceLoader.getString(208), '{', "25000");
                                    selectTarget(getNpc((byte) 100, (byte) 28, -1, player));
                                    setPending(14, 25000, 150, 28);
                                }
                                break;
                            case 27:
                                if (actor.getPhase() == 0) {
                                    if (done) {
                                        floorFlags[0] = 1;
                                        text = ResourceLoader.getString(215);
                                        actor.setState((byte) 22, time);
                                        break;
                                    }
                                    text = ArrayUtil.replaceChar(ResourceLoader.getString(214), '{', "35000");
                                    selectTarget(getNpc((byte) 100, (byte) 25, -1, player));
                                    setPending(8, 35000, 300, 25);
                                }
                                break;
                            case 29:
                                if (actor.getPhase() == 0) {
                                    if (done) {
                                        floorFlags[2] = 1;
                                        text = ResourceLoader.getString(211);
                                        actor.setState((byte) 22, time);
                                        break;
                                    }
                                    // The kind 29 quest on floor 3 is refused while keyActors 5 or
                                    // 6 still have their own quests, and the giver slot is
                                    // emptied.
                                    if (keyActors[5].hasFlag(9) || keyActors[6].hasFlag(9)) {
                                        text = ResourceLoader.getString(212);
                                        keyActors[1] = null;
                                        showInfo(text, null, actor.getId());
                                        break report;
                                    }
                                    // Counts the three actors that still have option 15, i.e. not
                                    // yet recruited, e.g. two recruited leaves 1 and arms goal
                                    // type 9 with target 1.
                                    int remaining = 3;
                                    if (!keyActors[5].hasFlag(15)) {
                                        remaining--;
                                    }
                                    if (!keyActors[6].hasFlag(15)) {
                                        remaining--;
                                    }
                                    if (!keyActors[4].hasFlag(15)) {
                                        remaining--;
                                    }
                                    if (remaining > 0) {
                                        text = ArrayUtil.replaceChar(ResourceLoader.getString(210), '{',
                                                String.valueOf(remaining));
                                        setPending(9, remaining, 200, -1);
                                        break;
                                    }
                                    // With all three recruited, goal type 15 completes on its
                                    // first trigger in update.
                                    text = ResourceLoader.getString(213);
                                    setPending(15, 1, 200, -1);
                                    selectActor(actor);
                                }
                                break;
                            default:
                                break;
                        }
                        if (done) {
                            selectActor(null);
                            selectTarget(null);
                            showChoicePrompt(true, text, actor.getLabel(), actor.getId(), false);
                            applyResult(actor, false);
                        } else {
                            showChoicePrompt(false, text, actor.getLabel(), actor.getId(), true);
                        }
                    }
                    questText = text;
                    break;
                }
            case 4:
                {
                    String text = "";
                    boolean success = false;
                    switch (actor.getKind()) {
                        case 4:
                            // Kind 4 on floor 4 runs three phases; each report also unlocks quests
                            // on other key actors by setting their rules and states.
                            switch (actor.getPhase()) {
                                case 0:
                                    {
                                        if (done) {
                                            floorFlags[0] = 1;
                                            text = ResourceLoader.getString(217);
                                            success = true;
                                            break;
                                        }
                                        text = ArrayUtil.replaceChar(ResourceLoader.getString(216), '{', "25000");
                                        selectTarget(getNpc((byte) 1, (byte) -1, -1, player));
                                        setPending(16, 25000, 500, -1);
                                        break;
                                    }
                                case 1:
                                    {
                                        if (done) {
                                            floorFlags[0] = 2;
                                            floorFlags[6] = 1;
                                            keyActors[7].setState((byte) 9, time);
                                            keyActors[7].setRule(9, 6500, 0);
                                            text = ResourceLoader.getString(219);
                                            success = true;
                                            break;
                                        }
                                        // The offer itself changes keyActors[5] and floor flag 1;
                                        // clearSelection undoes both if the quest is declined.
                                        keyActors[5].setPhaseValue(0);
                                        floorFlags[1] = 1;
                                        text = ArrayUtil.replaceChar(ResourceLoader.getString(218), '{', "30000");
                                        selectTarget(getNpc((byte) 100, (byte) 17, -1, player));
                                        setPending(17, 30000, 800, -1);
                                        break;
                                    }
                                case 2:
                                    {
                                        if (done) {
                                            floorFlags[0] = 3;
                                            text = ResourceLoader.getString(221);
                                            keyActors[6].setPhaseValue(5500);
                                            keyActors[6].setState((byte) 9, time);
                                            floorFlags[4] = 1;
                                            floorFlags[12] = 1;
                                            keyActors[11].setState((byte) 9, time);
                                            keyActors[11].setRule(9, 0, 0);
                                            keyActors[11].setPhaseValue(5500);
                                            break;
                                        }
                                        text = ArrayUtil.replaceChar(ResourceLoader.getString(220), '{', "15000");
                                        selectTarget(getNpc((byte) 100, (byte) 31, -1, player));
                                        setPending(8, 15000, 500, 31);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        case 33:
                            if (done) {
                                text = ResourceLoader.getString(223);
                                floorFlags[8] = 1;
                                actor.setState((byte) 22, time);
                                break;
                            }
                            // Also undone by clearSelection when this offer is declined.
                            keyActors[9].setPhaseValue(0);
                            keyActors[10].setPhaseValue(0);
                            floorFlags[9] = 1;
                            text = ResourceLoader.getString(222);
                            selectTarget(getNpc((byte) 100, (byte) 32, -1, player));
                            setPending(4, 2, 300, 32);
                            break;
                        case 34:
                            {
                                if (done) {
                                    text = ResourceLoader.getString(229);
                                    floorFlags[5] = 1;
                                    actor.setState((byte) 22, time);
                                    break;
                                }
                                text = ArrayUtil.replaceChar(ResourceLoader.getString(228), '{', "5000");
                                selectTarget(getNpc((byte) 1, (byte) 1, 3, null));
                                setPending(18, 5000, 700, 1);
                                break;
                            }
                        case 35:
                            {
                                if (done) {
                                    text = ResourceLoader.getString(227);
                                    floorFlags[6] = 2;
                                    floorFlags[7] = 1;
                                    actor.setState((byte) 22, time);
                                    break;
                                }
                                // Switches keyActors[8] to kind 4 for this quest; clearSelection
                                // switches it back to 1.
                                keyActors[8].setKindValue((byte) 4);
                                text = ArrayUtil.replaceChar(ResourceLoader.getString(226), '{', "7000");
                                selectTarget(getNpc((byte) 100, (byte) 17, 1, null));
                                setPending(19, 7000, 700, -1);
                                break;
                            }
                        case 36:
                            {
                                if (done) {
                                    text = ResourceLoader.getString(225);
                                    floorFlags[12] = 2;
                                    actor.setState((byte) 22, time);
                                    break;
                                }
                                text = ArrayUtil.replaceChar(ResourceLoader.getString(224), '{', "10000");
                                selectTarget(getNpc((byte) 100, (byte) 31, -1, player));
                                setPending(19, 10000, 1000, 31);
                                break;
                            }
                        default:
                            break;
                    }
                    if (done) {
                        selectActor(null);
                        selectTarget(null);
                        showChoicePrompt(true, text, actor.getLabel(), actor.getId(), false);
                        applyResult(actor, success);
                    } else {
                        showChoicePrompt(false, text, actor.getLabel(), actor.getId(), true);
                    }
                    questText = text;
                    break;
                }
            default:
                break;
        }
        // A finished report disarms the goal with type -1.
        if (done) {
            setPending(-1, -1, -1, -1);
        }
    }

    /**
     * Stores the giver in keyActors[1] and its descriptors for restoring after reload; the giver
     * goes to state 36.
     */
    private static void selectActor(Actor actor) {
        keyActors[1] = actor;
        if (actor == null) {
            questSlot = -1;
            questFloor = -1;
            questKind = -1;
            questType = -1;
            return;
        }
        questFloor = floor;
        questType = actor.getType();
        questKind = actor.getKind();
        questSlot = actor.getSlot();
        actor.setState((byte) 36, time);
    }

    /**
     * Stores the target in keyActors[2] with descriptors; a target that is also the giver goes to
     * state 8.
     */
    private static void selectTarget(Actor actor) {
        keyActors[2] = actor;
        if (actor == null) {
            targetSlot = -1;
            targetFloor = -1;
            targetKind = -1;
            targetType = -1;
            return;
        }
        targetFloor = floor;
        targetType = actor.getType();
        targetKind = actor.getKind();
        targetSlot = actor.getSlot();
        if (actor == keyActors[1]) {
            actor.setState((byte) 8, time);
        }
    }

    /**
     * With keepQuest set, the actor keeps a quest: state 9 or 27. Without it, the quest is removed:
     * states 9 and 8 are cleared and flag 9 dropped, so the actor offers no further quest.
     */
    private static void applyResult(Actor actor, boolean keepQuest) {
        // Keeping the quest: a negative stage or one above the score gives state 27, e.g. stage
        // 650 at score 400.
        if (keepQuest) {
            int stage = actor.getStage(9);
            actor.setState(stage < 0 || stage > score ? (byte) 27 : (byte) 9, time);
            return;
        }
        if (actor.getAction() == 9 || actor.getAction() == 8) {
            actor.clearState();
        }
        actor.clearFlag(9);
    }

    /**
     * Closes the menu and releases the player.
     */
    private static void clearRoute() {
        player.setIdle(true, time);
        menu = null;
    }

    /**
     * Arms a new goal with zero progress; filter -1 accepts events of any kind.
     */
    private static void setPending(int type, int target, int reward, int filter) {
        goalTarget = target;
        goalProgress = 0;
        goalReward = reward;
        goalType = type;
        goalFilter = filter;
    }

    /**
     * Abandons the quest: clears both selections and the goal, then returns the old giver to state
     * 9 if it still has a quest, or clears its state 8.
     */
    private static void clearSelection() {
        questText = "";
        Actor giver = keyActors[1];
        selectActor(null);
        selectTarget(null);
        setPending(0, 0, 0, -1);
        if (giver == null) {
            return;
        }
        if (giver.hasFlag(9)) {
            giver.setState((byte) 9, time);
        } else if (giver.getAction() == 8) {
            giver.clearState();
        }
        // On floor 4, undoes the changes made when these quests were offered in interact.
        switch (floor) {
            case 4:
                {
                    switch (giver.getKind()) {
                        case 4:
                            if (giver.getPhase() == 1) {
                                keyActors[5].setPhaseValue(-1);
                                floorFlags[1] = 0;
                                return;
                            }
                            return;
                        case 33:
                            if (giver.getPhase() == 0) {
                                keyActors[9].setPhaseValue(-1);
                                keyActors[10].setPhaseValue(-1);
                                floorFlags[9] = 0;
                            }
                            return;
                        case 35:
                            if (giver.getPhase() == 1) {
                                keyActors[8].setKindValue((byte) 1);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Every dialog passes through here: reset, texts, one update with the current time, and the
     * player stops.
     */
    private static void showDialog(ScoreKeeper dialog, String text, String subText) {
        dialog.reset();
        dialog.setText(text);
        dialog.setSubText(subText);
        dialog.update(time);
        if (player != null) {
            player.stop(time);
        }
    }

    /**
     * Matches type, kind (negative means any) and slot (negative means any); with slot negative
     * and a reference actor, returns the nearest by squared distance, else the first match, or
     * null.
     */
    private static Actor getNpc(byte type, byte kind, int slot, Actor near) {
        Actor nearest = null;
        Enumeration enumeration = actors.elements();
        int best = Integer.MAX_VALUE;
        while (enumeration.hasMoreElements()) {
            Actor actor;
            if ((actor = (Actor) enumeration.nextElement()).getType() == type && (kind < 0 || actor.getKind() == kind)
                    && (slot < 0 || actor.getSlot() == slot)) {
                // E.g. from (0, 0), candidates at (30, 40) and (10, 10) give 2500 and 200, so the
                // second wins.
                if (slot < 0 && near != null) {
                    int dx = near.getX() - actor.getX();
                    int dy = near.getY() - actor.getY();
                    int distance = dx * dx + dy * dy;
                    if (distance < best) {
                        nearest = actor;
                        best = distance;
                    }
                    continue;
                }
                return actor;
            }
        }
        return nearest;
    }

    /**
     * Type 2 dialog read by update's purchase case.
     */
    private static void showPurchase(String text, int reward, int price, String subText, int action) {
        (message = new ScoreKeeper((byte) 2)).setLevel(reward);
        message.setFlag(true);
        message.setPrice(price);
        message.setAction(action);
        showDialog(message, text, null);
    }

    /**
     * Type 9 dialog read by update's choice case; a negative price pays the player.
     */
    private static void showChoice(String text, int price, Actor actor, int action, int reward, boolean isFlag) {
        (message = new ScoreKeeper((byte) 9)).setAction(action);
        message.setLevel(reward);
        message.setFlag(isFlag);
        message.setPrice(price);
        message.setId(actor.getId());
        showDialog(message, text, actor.getLabel());
    }

    /**
     * Type 11 dialog whose value is 1 for action 6 and -1 for action 7.
     */
    private static void showMusicPrompt(boolean music, Actor actor) {
        (message = new ScoreKeeper((byte) 11)).setFlag(true);
        String text = music ? ResourceLoader.getString(104) : ResourceLoader.getString(105);
        message.setLevel(music ? 1 : -1);
        if (actor != null) {
            message.setId(actor.getId());
        }
        showDialog(message, text, actor == null ? null : actor.getLabel());
    }

    /**
     * Starts the floor: loads first if resources were released, then resets timers, places the
     * player, configures actors by floor flags and restores selections.
     */
    public static final void startLevel(int now) {
        if (!initialized) {
            return;
        }
        if (released) {
            beginLoading((byte) 0, true);
            return;
        }
        exitAction = 0;
        cooldowns.clear();
        // Backdated by 45000 ms so the services open at once.
        lastServiceTime = now - 45000;
        startAfterLoad = false;
        time = now;
        focusX = player.getX();
        focusY = player.getY();
        menu = null;
        scoreRollTime = -1;
        moneyRollTime = -1;
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            ((Actor) enumeration.nextElement()).start(now, passMap);
        }
        player.setPosition(startX, startY);
        Camera.setPosition(startX - viewport.width / 2, startY - viewport.height / 2);
        Camera.update(now, true);
        // Clears the counter in every spawn triple.
        for (int i = 0; i < spawnGrid.length; i += 3) {
            spawnGrid[i + 2] = 0;
        }
        Enumeration all = actors.elements();
        while (all.hasMoreElements()) {
            Actor actor;
            switch ((actor = (Actor) all.nextElement()).getType()) {
                case 100:
                    {
                        actor.reset();
                        switch (actor.getKind()) {
                            // The kind 1 slot 0 actor gets rule 7 above floor 0 and rule 6
                            // requiring the score goal only on the newest floor.
                            case 1:
                                if (actor.getSlot() == 0) {
                                    keyActors[3] = actor;
                                    if (floor > 0) {
                                        actor.setRule(7, 0, 0);
                                    }
                                    if (floor < 4) {
                                        actor.setRule(6, floor == unlockedFloor ? floorGoals[floor << 1] : 0, 0);
                                    }
                                }
                                break;
                            case 2:
                                keyActors[0] = actor;
                                actor.setActive(false, time);
                                break;
                            default:
                                break;
                        }
                        switch (floor) {
                            case 0:
                                {
                                    // keyActors starts with four slots in loadStep; each floor
                                    // grows it once to its size: 5, 6, 8, 7 or 12 slots.
                                    if (keyActors.length < 5) {
                                        Actor[] grown = new Actor[keyActors.length + 1];
                                        System.arraycopy(keyActors, 0, grown, 0, keyActors.length);
                                        keyActors = grown;
                                    }
                                    switch (actor.getKind()) {
                                        case 3:
                                            {
                                                actor.setPhase(floorFlags[1]);
                                                actor.setRule(16, 0, 0);
                                                actor.setRule(32, 0, 50);
                                                actor.setRule(30, 0, 100);
                                                actor.setRule(29, 0, 0);
                                                // A requirement of -1 keeps the quest locked until
                                                // floor flag 4 is set; completeGoal then sets it to
                                                // 0.
                                                if (floorFlags[1] == 0) {
                                                    actor.setRule(9, floorFlags[4] == 0 ? -1 : 0, 0);
                                                    break;
                                                }
                                                actor.setState((byte) 22, time);
                                                break;
                                            }
                                        case 4:
                                            actor.setPhase(floorFlags[0]);
                                            if (floorFlags[0] <= 3) {
                                                actor.setRule(9, 0, 0);
                                                keyActors[4] = actor;
                                            }
                                            break;
                                        case 5:
                                            {
                                                actor.setPhase(floorFlags[2]);
                                                actor.setRule(16, 0, 0);
                                                actor.setRule(32, 0, 50);
                                                actor.setRule(30, 0, 100);
                                                actor.setRule(29, 0, 0);
                                                if (floorFlags[2] == 0) {
                                                    actor.setRule(9, floorFlags[4] == 0 ? -1 : 0, 0);
                                                    break;
                                                }
                                                actor.setState((byte) 22, time);
                                                break;
                                            }
                                        case 6:
                                            actor.setRule(16, 100, 0);
                                            actor.setRule(24, 0, 45);
                                            actor.setRule(29, 100, 0);
                                            break;
                                        case 7:
                                            {
                                                actor.setPhase(floorFlags[3]);
                                                actor.setRule(16, 0, 0);
                                                actor.setRule(30, 0, 100);
                                                actor.setRule(29, 0, 0);
                                                if (floorFlags[3] == 0) {
                                                    actor.setRule(9, floorFlags[4] == 0 ? -1 : 0, 0);
                                                    break;
                                                }
                                                actor.setState((byte) 22, time);
                                                break;
                                            }
                                        case 8:
                                            addServices(actor, true, (short) 150, 50, 0);
                                            actor.setRule(18, 0, 1);
                                            actor.clearFlag(34);
                                            actor.clearFlag(30);
                                            break;
                                        case 9:
                                            addServices(actor, true, (short) 300, 45, 100);
                                            actor.clearFlag(34);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 1:
                                {
                                    if (keyActors.length < 6) {
                                        Actor[] grown = new Actor[keyActors.length + 2];
                                        System.arraycopy(keyActors, 0, grown, 0, keyActors.length);
                                        keyActors = grown;
                                    }
                                    switch (actor.getKind()) {
                                        case 1:
                                            if (actor.getSlot() == 3) {
                                                actor.setPhase(floorFlags[2]);
                                                if (actor.getPhase() <= 1) {
                                                    actor.setRule(9, 650, 0);
                                                }
                                            }
                                            break;
                                        case 4:
                                            actor.setPhase(floorFlags[0]);
                                            if (actor.getPhase() <= 1) {
                                                actor.setRule(9, floorFlags[1], 0);
                                            }
                                            break;
                                        case 10:
                                            actor.setRule(16, 100, 0);
                                            actor.setRule(24, 0, 45);
                                            actor.setRule(29, 100, 0);
                                            break;
                                        case 11:
                                            addServices(actor, true, (short) 500, 250, 0);
                                            actor.setRuleRequirement(34, 0);
                                            actor.setRuleParam(34, 1);
                                            actor.clearFlag(18);
                                            actor.clearFlag(30);
                                            break;
                                        case 18:
                                            keyActors[4] = actor;
                                            addServices(actor, true, (short) 950, 250, 400);
                                            actor.clearFlag(34);
                                            break;
                                        case 19:
                                            actor.setPhase(floorFlags[3]);
                                            keyActors[5] = actor;
                                            addServices(actor, false, (short) 950, 300, 400);
                                            actor.clearFlag(34);
                                            if (actor.getPhase() != 0) {
                                                actor.setState((byte) 22, time);
                                                break;
                                            }
                                            actor.setRule(9, 950, 0);
                                            break;
                                        case 20:
                                            {
                                                addServices(actor, false, (short) 650, 300, 400);
                                                bonusByKind.put(new Short((short) 20), new Byte((byte) 30));
                                                break;
                                            }
                                        case 21:
                                            addServices(actor, true, (short) 700, 200, 0);
                                            actor.clearFlag(34);
                                            actor.clearFlag(30);
                                            actor.setRule(14, 700, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    if (keyActors.length < 8) {
                                        Actor[] grown = new Actor[keyActors.length + 4];
                                        System.arraycopy(keyActors, 0, grown, 0, keyActors.length);
                                        keyActors = grown;
                                    }
                                    switch (actor.getKind()) {
                                        case 1:
                                            if (actor.getSlot() == 0) {
                                                actor.setPhase(floorFlags[4]);
                                                if (floorFlags[4] <= 1) {
                                                    actor.setRule(9, 1800, 0);
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (floorFlags[6] == 0) {
                                                actor.setRule(9, 1200, 0);
                                                actor.setActive(true, time);
                                            }
                                            break;
                                        case 4:
                                            keyActors[4] = actor;
                                            actor.setPhase(floorFlags[3]);
                                            if (floorFlags[3] <= 1) {
                                                actor.setRule(9, 1200, 0);
                                            }
                                            break;
                                        case 9:
                                            addServices(actor, true, (short) 1800, 600, 750);
                                            actor.clearFlag(15);
                                            actor.clearFlag(34);
                                            break;
                                        case 12:
                                            // Kind 12 actors fill keyActors 5 and up by slot.
                                            keyActors[5 + actor.getSlot()] = actor;
                                            if (floorFlags[0 + actor.getSlot()] == 0) {
                                                actor.setState((byte) 2, time);
                                            }
                                            actor.setRule(16, 1200, 0);
                                            actor.setRule(29, 1200, 0);
                                            actor.setRule(24, 600, 0);
                                            break;
                                        case 15:
                                            addServices(actor, true, (short) 1350, 600, 0);
                                            actor.setRuleRequirement(34, 0);
                                            actor.setRuleParam(34, 1);
                                            actor.setRule(18, 0, 1);
                                            actor.clearFlag(30);
                                            break;
                                        case 22:
                                            {
                                                addServices(actor, false, (short) 1800, 800, 1000);
                                                bonusByKind.put(new Short((short) 22), new Byte((byte) 35));
                                                break;
                                            }
                                        case 23:
                                            {
                                                addServices(actor, false, (short) 1350, 600, 900);
                                                bonusByKind.put(new Short((short) 23), new Byte((byte) 20));
                                                break;
                                            }
                                        case 24:
                                            actor.setPhase(floorFlags[5]);
                                            addServices(actor, true, (short) 1350, 600, 750);
                                            actor.clearFlag(34);
                                            if (floorFlags[5] <= 1) {
                                                actor.setRule(9, 1800, 0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    if (keyActors.length < 7) {
                                        Actor[] grown = new Actor[keyActors.length + 3];
                                        System.arraycopy(keyActors, 0, grown, 0, keyActors.length);
                                        keyActors = grown;
                                    }
                                    switch (actor.getKind()) {
                                        case 4:
                                            if (floorFlags[3] == 0) {
                                                actor.setRule(9, 2500, 0);
                                            }
                                            break;
                                        case 13:
                                            actor.setRule(16, 3000, 0);
                                            actor.setRule(29, 3000, 0);
                                            actor.setRule(24, 1800, 0);
                                            break;
                                        case 16:
                                            addServices(actor, true, (short) 500, 250, 0);
                                            actor.setRule(35, 0, 1);
                                            actor.clearFlag(18);
                                            actor.clearFlag(34);
                                            actor.clearFlag(30);
                                            break;
                                        case 25:
                                            {
                                                keyActors[4] = actor;
                                                addServices(actor, true, (short) 2800, 2000, 3000);
                                                bonusByKind.put(new Short((short) 25), new Byte((byte) 35));
                                                break;
                                            }
                                        case 26:
                                            keyActors[5] = actor;
                                            addServices(actor, true, (short) 2700, 1800, 2500);
                                            actor.clearFlag(34);
                                            if (floorFlags[1] == 0) {
                                                actor.setRule(9, 2700, 0);
                                            }
                                            break;
                                        case 27:
                                            keyActors[6] = actor;
                                            addServices(actor, true, (short) 2800, 1800, 2500);
                                            actor.clearFlag(34);
                                            if (floorFlags[0] == 0) {
                                                actor.setRule(9, 2800, 0);
                                            }
                                            break;
                                        case 28:
                                            addServices(actor, false, (short) 2700, 1800, 2500);
                                            break;
                                        case 29:
                                            addServices(actor, false, (short) 2600, 1800, 2500);
                                            actor.clearFlag(34);
                                            if (floorFlags[2] == 0) {
                                                actor.setRule(9, 2600, 0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    if (keyActors.length < 12) {
                                        Actor[] grown = new Actor[keyActors.length + 8];
                                        System.arraycopy(keyActors, 0, grown, 0, keyActors.length);
                                        keyActors = grown;
                                    }
                                    switch (actor.getKind()) {
                                        case 4:
                                            keyActors[4] = actor;
                                            actor.setPhase(floorFlags[0]);
                                            if (floorFlags[0] <= 2) {
                                                actor.setRule(9, 0, 0);
                                            }
                                            break;
                                        case 14:
                                            actor.setRule(16, 7000, 0);
                                            actor.setRule(29, 7000, 0);
                                            actor.setRule(24, 3500, 0);
                                            break;
                                        case 17:
                                            addServices(actor, true, (short) 4500, 3500, 0);
                                            actor.clearFlag(34);
                                            actor.clearFlag(30);
                                            switch (actor.getSlot()) {
                                                case 0:
                                                    actor.setRule(18, 0, 1);
                                                    break;
                                                case 1:
                                                    actor.setRule(34, 0, 1);
                                                    break;
                                                case 2:
                                                    actor.setRule(35, 0, 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (actor.getSlot() == 1) {
                                                keyActors[8] = actor;
                                                actor.setKindValue(floorFlags[7] == 0 ? (byte) 1 : (byte) 4);
                                            }
                                            break;
                                        case 30:
                                            addServices(actor, false, (short) 4500, 3500, 4500);
                                            actor.clearFlag(34);
                                            break;
                                        case 31:
                                            if (floorFlags[2] == 0) {
                                                actor.setKindValue((byte) 2);
                                                actor.setVariant((byte) 3);
                                            } else {
                                                actor.setKindValue((byte) 4);
                                                actor.setVariant((byte) 4);
                                            }
                                            keyActors[5] = actor;
                                            // Price -1 makes the services show as locked until
                                            // floor flag 1 is set.
                                            addServices(actor, false, (short) (floorFlags[1] == 0 ? -1 : 0), 3500, 0);
                                            break;
                                        case 32:
                                            keyActors[9 + actor.getSlot()] = actor;
                                            addServices(actor, true, (short) (floorFlags[9] == 0 ? -1 : 0), 3500, 0);
                                            break;
                                        case 33:
                                            {
                                                keyActors[6] = actor;
                                                int price = floorFlags[4] == 0 ? -1 : 5500;
                                                addServices(actor, false, (short) price, 3500, 0);
                                                if (floorFlags[8] == 0) {
                                                    actor.setRule(9, price, 0);
                                                    actor.setState((byte) 9, time);
                                                }
                                                break;
                                            }
                                        case 34:
                                            addServices(actor, true, (short) 6000, 3500, 4500);
                                            actor.clearFlag(34);
                                            if (floorFlags[5] == 0) {
                                                actor.setRule(9, 6000, 0);
                                            }
                                            break;
                                        case 35:
                                            keyActors[7] = actor;
                                            addServices(actor, true, (short) 6500, 3500, 4500);
                                            actor.clearFlag(34);
                                            if (floorFlags[6] == 1) {
                                                actor.setRule(9, 6500, 0);
                                            }
                                            break;
                                        case 36:
                                            keyActors[11] = actor;
                                            addServices(actor, false, floorFlags[12] == 0 ? (short) -1 : (short) 7500, 3500,
                                                    4500);
                                            actor.clearFlag(34);
                                            if (floorFlags[12] == 1) {
                                                actor.setPhase(1);
                                                actor.setRule(9, 7500, 0);
                                                actor.setState((byte) 9, time);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        // A quest is open in state 9 once its stage is reached, otherwise waits in
                        // state 27.
                        if (actor.hasFlag(9)) {
                            int stage;
                            if ((stage = actor.getStage(9)) >= 0 && stage <= score) {
                                actor.setState((byte) 9, time);
                            } else {
                                actor.setState((byte) 27, time);
                            }
                        }
                        if (hiddenKeys.contains(actorKey(actor))) {
                            actor.setVisibility((byte) 2, time);
                        }
                        // Recruited actors lose option 15 on every reload.
                        if (ArrayUtil.contains(recruitedIds[floor], actor.getId())) {
                            actor.clearFlag(15);
                        }
                        continue;
                    }
                default:
                    continue;
            }
        }
        // With delta zero this only refreshes scoreText.
        setScore(score);
        // Restores the saved giver and target when they belong to this floor.
        if (floor == questFloor) {
            selectActor(getNpc(questType, questKind, questSlot, null));
        }
        if (floor == targetFloor) {
            selectTarget(getNpc(targetType, targetKind, targetSlot, null));
        }
        checkFloorComplete();
        setState((byte) 2, now);
        awardOnce((byte) 0);
    }

    /**
     * Shows tip index once, as string index + 277 with string 276 below, e.g. index 3 shows 280;
     * refused while another tip is open, and returns whether it was shown.
     */
    private static boolean awardOnce(byte index) {
        if (!hintsShown[index] && hint == null) {
            (hint = new ScoreKeeper((byte) 14)).setColor(7996029);
            showDialog(hint, ResourceLoader.getString(index + 277), ResourceLoader.getString(276));
            hintsShown[index] = true;
            return true;
        }
        return false;
    }

    /**
     * Gives the actor the standard service set at the given price: card actors get 20 and 15,
     * others 32; action 30 carries bonusCost.
     */
    private static void addServices(Actor actor, boolean withCards, short price, int cost, int bonusCost) {
        actor.setRule(16, price, 0);
        actor.setRule(withCards ? 20 : 32, price, cost);
        actor.setRule(29, price, 0);
        actor.setRule(30, price, bonusCost);
        if (withCards) {
            actor.setRule(15, price, 0);
        }
        actor.setRule(34, price, 0);
        actor.setState((byte) 22, time);
    }

    private GameWorld() {}

    /**
     * Loads one step of the world; steps run in multiples of 5 and step 95 marks it initialized,
     * after which calls are ignored.
     */
    public static final void loadStep(int step) {
        if (initialized) {
            return;
        }
        if (viewport == null) {
            setViewport(0, 0, 240, 320);
        }
        switch (step) {
            case 0:
                {
                    dialogY = GameCanvas.getMarginBottom();
                    actors = new Vector(20);
                    hiddenKeys = new Vector(5);
                    player = new Actor((byte) 3, (byte) 0, (short) 0);
                    actors.addElement(player);
                    int number = floor;
                    number++;
                    // '{' becomes the floor number plus one, e.g. floor 0 gives "1flor.dmp2" and
                    // "floor1".
                    mapFile = ArrayUtil.replaceChar("{flor.dmp2", '{', String.valueOf(number));
                    passFile = levelFile = ArrayUtil.replaceChar("floor{", '{', String.valueOf(number));
                    return;
                }
            case 5:
                ResourceLoader.prepare(interfaceSheet = ResourceLoader.loadSheet("interface.obj", "interface.png"));
                ResourceLoader.prepare(iconSheet = ResourceLoader.loadSheet("icons.obj", "icons1.png"));
                digitFont = new BitmapFont("font_dig_1.obj", "font_dig_1.png");
                menuFont = new BitmapFont("font_menu1.obj", "font_menu1.png");
                AnimPlayer.loadAnim("interface.anm3");
                AnimPlayer.loadAnim("icons.anm3");
                moneyX = viewport.x + 20;
                scoreX = viewport.x + viewport.width - interfaceSheet.frames[7].w;
                hudY = viewport.y;
                hudHeight = interfaceSheet.frames[7].h;
                moneyRoll = new int[7];
                scoreRoll = new int[7];
                return;
            case 10:
                ScoreKeeper.loadResources();
                return;
            case 15:
                startX = viewport.width / 2;
                startY = viewport.height / 2;
                loadMap();
                return;
            case 20:
                preloadMap();
                return;
            case 30:
                loadPassMap();
                return;
            case 40:
                if (ArrayUtil.hasText(levelFile)) {
                    ResourceLoader.openArchive("geoLevel.geo", 0, 0);
                    Hashtable objects = ResourceLoader.loadObjects(levelFile);
                    Vector cells = new Vector(15);
                    if (objects != null) {
                        Enumeration keys = objects.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            int[] values = (int[]) objects.get(key);
                            int[] parts;
                            // Object keys are numbers joined by '_': kind, subtype, id, then extra values.
                            if ((parts = ArrayUtil.parseInts(key, '_')).length > 0) {
                                int x = values[1];
                                int y = values[2];
                                short id = (short) (parts.length > 2 ? parts[2] : -1);
                                boolean hidden = false;
                                if (parts[0] < 0) {
                                    parts[0] = -parts[0];
                                    hidden = true;
                                }
                                Actor actor = null;
                                switch (parts[0]) {
                                    case 1:
                                        {
                                            actor = new Actor((byte) 1, (byte) parts[1], id, x, y);
                                            byte variant = 0;
                                            if (parts.length > 3) {
                                                variant = (byte) parts[3];
                                            }
                                            // Object data type 3 carries half width and height,
                                            // doubled here.
                                            if (values[0] == 3) {
                                                actor.setWidth((short) (values[3] << 1));
                                                actor.setHeight((short) (values[4] << 1));
                                            }
                                            actor.setVariant(variant);
                                            break;
                                        }
                                    case 2:
                                        startX = x;
                                        startY = y;
                                        break;
                                    case 12:
                                        if (passMap != null) {
                                            int cellSize = ((Integer) passMap[3]).intValue();
                                            // Spawn points snap to their pass cell's centre, e.g.
                                            // cell size 16 and x 37 give 40.
                                            int cellX = x - x % cellSize + (cellSize >> 1);
                                            int cellY = y - y % cellSize + (cellSize >> 1);
                                            cells.addElement(new int[]{cellX, cellY});
                                        }
                                        break;
                                    case 100:
                                        (actor = new Actor((byte) 100, (byte) parts[1], id, x, y))
                                                .setName(ResourceLoader.getString(230 + parts[3]));
                                        if (parts.length > 4) {
                                            actor.setVariant((byte) parts[4]);
                                        }
                                        if (parts.length > 5) {
                                            actor.setKindValue((byte) parts[5]);
                                        }
                                        if (hidden) {
                                            hiddenKeys.addElement(actorKey(actor));
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (actor != null) {
                                    actors.addElement(actor);
                                }
                            }
                        }
                    }
                    ResourceLoader.closeArchive();
                    // Only x and y are copied; the counter starts at zero.
                    spawnGrid = new short[cells.size() * 3];
                    for (int i = 0; i < cells.size(); i++) {
                        int base = i * 3;
                        int[] cell = (int[]) cells.elementAt(i);
                        spawnGrid[base] = (short) cell[0];
                        spawnGrid[base + 1] = (short) cell[1];
                    }
                    return;
                }
                break;
            case 50:
                {
                    Enumeration enumeration = actors.elements();
                    while (enumeration.hasMoreElements()) {
                        Actor actor;
                        // Only type 100 actors receive the spawn grid; every actor loads its
                        // resources.
                        if ((actor = (Actor) enumeration.nextElement()).getType() == 100) {
                            actor.setGrid(spawnGrid);
                        }
                        actor.load();
                    }
                    return;
                }
            case 60:
                {
                    // clearSelection needs keyActors, and runs before loadProgress so the saved
                    // quest and goal are not wiped.
                    keyActors = new Actor[4];
                    clearSelection();
                    int number = floor;
                    floorFlags = loadInts(new StringBuffer().append("st12OplevdffgRTNbkel_").append(number).toString(),
                            floorFlagCounts[number]);
                    loadProgress();
                    return;
                }
            case 70:
                loadStats();
                return;
            case 80:
                sortActors(actors, 0, actors.size() - 1);
                return;
            case 95:
                initialized = true;
                released = false;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the pass table between preload and endPreload calls on the resource loader.
     */
    private static void loadPassMap() {
        if (ArrayUtil.hasText(passFile)) {
            ResourceLoader.preload("floor1.pass");
            passMap = ResourceLoader.loadTable(passFile);
            ResourceLoader.endPreload();
        }
    }

    private static void preloadMap() {
        if (ArrayUtil.hasText(mapFile)) {
            Camera.prepareAt(startX - viewport.width / 2, startY - viewport.height / 2);
        }
    }

    /**
     * A failed map load is ignored and the camera stays as it was.
     */
    private static void loadMap() {
        if (ArrayUtil.hasText(mapFile)) {
            try {
                Camera.setMap(mapFile);
                Camera.setScreenSize(viewport.width, viewport.height);
                Camera.setEnabled(true);
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Frees resources once per load; released stops a second release and tells loading to reload.
     */
    private static void releaseResources() {
        if (initialized && !released) {
            Camera.release();
            passMap = null;
            if (digitFont != null) {
                ResourceLoader.release(digitFont.sheet);
                digitFont = null;
            }
            if (menuFont != null) {
                ResourceLoader.release(menuFont.sheet);
                menuFont = null;
            }
            if (interfaceSheet != null) {
                ResourceLoader.release(interfaceSheet);
                interfaceSheet = null;
            }
            if (iconSheet != null) {
                ResourceLoader.release(iconSheet);
                iconSheet = null;
            }
            AnimPlayer.unloadAnim("interface.anm3");
            AnimPlayer.unloadAnim("icons.anm3");
            sparks = null;
            Enumeration enumeration = actors.elements();
            while (enumeration.hasMoreElements()) {
                ((Actor) enumeration.nextElement()).unload();
            }
            released = true;
            return;
        }
    }

    /**
     * Full teardown; state 0 makes update return false until loadStep runs again.
     */
    public static final void release() {
        if (!initialized) {
            return;
        }
        releaseResources();
        cooldowns.clear();
        bonusByKind.clear();
        if (miniGame != null) {
            miniGame.release();
            miniGame = null;
        }
        Enumeration enumeration = actors.elements();
        while (enumeration.hasMoreElements()) {
            ((Actor) enumeration.nextElement()).dispose();
        }
        actors = null;
        player = null;
        scoreRoll = null;
        moneyRoll = null;
        ScoreKeeper.releaseResources();
        selectActor(null);
        selectTarget(null);
        keyActors = null;
        menu = null;
        spawnGrid = new short[0];
        hiddenKeys = null;
        setState((byte) 0, 0);
        message = null;
        viewport = null;
        newAchievements = null;
        stats = null;
        floorFlags = null;
        recruitedIds = new int[5][0];
        recruitedNames = new String[5][0];
        initialized = false;
    }

    public static final void setFloor(int value) {
        floor = value;
    }

    /**
     * Resets to floor 0 with only floor 0 open.
     */
    public static final void reset(int time, int action) {
        floor = 0;
        unlockedFloor = 0;
    }

    public static int getFloorIndex() {
        return floor;
    }

    /**
     * dialogY becomes half the height, e.g. 160 for 320.
     */
    public static void setViewport(int x, int y, int width, int height) {
        viewport = new Rect(0, 0, width, height);
        dialogY = 0 + height / 2;
    }

    /**
     * Sets money and HUD text; on a change it checks floor completion, flies gains from the player
     * and losses down from the panel, and updates the money actor.
     */
    public static void setCoins(int coins) {
        int delta = coins - money;
        money = coins;
        moneyText = String.valueOf(coins);
        if (delta != 0 && initialized) {
            checkFloorComplete();
            if (moneyRoll != null) {
                if (delta > 0) {
                    startRoll(moneyRoll, delta, player.getX() - Camera.getX(), moneyX,
                            player.getY() - (player.getHeight() >> 1) - Camera.getY(),
                            hudY + (hudHeight - digitFont.height) / 2);
                    moneyRollTime = time;
                } else if (delta < 0) {
                    startRoll(moneyRoll, delta, moneyX, moneyX, hudY - (digitFont.height - hudHeight) / 2,
                            hudY + viewport.height);
                    moneyRollTime = time;
                }
            }
            if (keyActors[0] != null) {
                adjustCoinsAction(keyActors[0]);
            }
            return;
        }
    }

    /**
     * Completes the newest floor once, e.g. floor 1 needs score 1500 and money 10000; floors below
     * 4 then open the next one.
     */
    private static boolean checkFloorComplete() {
        if (floor == unlockedFloor && score >= floorGoals[floor << 1] && money >= floorGoals[(floor << 1) + 1]) {
            addStat((byte) (11 + floor), 1);
            if (unlockedFloor < 4) {
                unlockedFloor++;
                showMsg(ResourceLoader.getString(74), null);
                Sound.play(1);
            } else {
                showMsg(ResourceLoader.getString(73), null);
            }
            return true;
        }
        return false;
    }

    /**
     * The money actor asks for money while short of its share of the floor's money goal, otherwise
     * shows its quest or goes idle.
     */
    private static void adjustCoinsAction(Actor actor) {
        int required = MathUtil.percent(floorGoals[(floor << 1) + 1], 10);
        actor.clearFlag(10);
        if (money < required) {
            awardOnce((byte) 3);
            actor.setActive(true, time);
            actor.setState((byte) 10, time);
            // The rule's third value is the missing amount.
            actor.setRule(10, 0, required - money);
            return;
        }
        if (actor.hasFlag(9)) {
            actor.clearFlag(10);
            if (actor != keyActors[1]) {
                actor.setState(actor.getStage(9) <= score ? (byte) 9 : (byte) 27, time);
            } else {
                actor.setState((byte) 8, time);
            }
            actor.setActive(true, time);
            return;
        }
        actor.setIdle(true, time);
        actor.setActive(false, time);
        actor.clearState();
    }

    private static void adjustCoins(int coins) {
        setCoins(money + coins);
    }

    private static void adjustScore(int value) {
        setScore(score + value);
    }

    /**
     * Sets score and text; on a change it checks completion, flies gains, flags keyActors[3] when
     * both goals are met, and opens waiting quests.
     */
    public static void setScore(int value) {
        int delta = value - score;
        score = value;
        scoreText = String.valueOf(value);
        if (delta != 0 && initialized) {
            checkFloorComplete();
            if (scoreRoll != null && delta > 0) {
                startRoll(scoreRoll, delta, player.getX() - Camera.getX(), scoreX,
                        player.getY() - (player.getHeight() >> 1) - Camera.getY(),
                        hudY - (digitFont.height - hudHeight) / 2);
            }
            // Set for any change, so a loss also starts the digit roll.
            scoreRollTime = time;
            if (score >= floorGoals[floor << 1] && money >= floorGoals[(floor << 1) + 1]) {
                keyActors[3].setState((byte) 6, time);
            }
            if (score <= 0) {
                return;
            }
            Enumeration enumeration = actors.elements();
            while (enumeration.hasMoreElements()) {
                Actor actor;
                int[] route;
                if ((actor = (Actor) enumeration.nextElement()).getType() == 100 && actor.getAction() == 27
                        && (route = actor.getRoute()) != null) {
                    int length = route.length;
                    for (int i = 0; i < length; i += 4) {
                        // Opens state 27 quests once the score reaches their route requirement,
                        // e.g. 650 when going from 600 to 700.
                        if (route[i] == 9 && route[i + 1] >= 0 && value >= route[i + 1]) {
                            actor.setState((byte) 9, time);
                        }
                    }
                }
            }
            return;
        }
    }

    // Quicksort by y so that actors further down are drawn later.
    private static void sortActors(Vector list, int from, int to) {
        if (from >= to) {
            return;
        }
        int low = from;
        int high = to;
        // The pivot index follows the pivot element when a swap moves it.
        int pivot = (low + high) / 2;
        while (low < high) {
            for (; low < pivot && ((Actor) list.elementAt(low)).getY() <= ((Actor) list.elementAt(pivot)).getY(); low++) {}
            for (; high > pivot && ((Actor) list.elementAt(pivot)).getY() <= ((Actor) list.elementAt(high)).getY(); high--) {}
            if (low < high) {
                Actor swap = (Actor) list.elementAt(low);
                list.setElementAt(list.elementAt(high), low);
                list.setElementAt(swap, high);
                if (low == pivot) {
                    pivot = high;
                    continue;
                }
                if (high == pivot) {
                    pivot = low;
                }
            }
        }
        sortActors(list, from, pivot);
        sortActors(list, pivot + 1, to);
    }

    public static void pauseDialog() {
        if (miniGame != null) {
            miniGame.pause();
        }
    }

    /**
     * True only while a mini-game runs.
     */
    public static boolean isInDialogNA() {
        if (subState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Mini-game text while it runs, else string 278.
     */
    public static String getDialogText() {
        switch (subState) {
            case 1:
                return miniGame.getText();
            default:
                return ResourceLoader.getString(278);
        }
    }

    /**
     * Deterministic per floor, despite its name.
     */
    private static int randomReward() {
        return 16 + MathUtil.percent(16, floor * 50);
    }

    /**
     * Copies the tier's triple from this floor's row, zeros when out of range, then rescales by
     * scale percent.
     */
    private static int[] scaledCosts(int tier, int scale) {
        int[] costs = new int[3];
        if (floor >= 0 && floor < rewardTable.length && tier >= 0 && tier < rewardTable[floor].length / 3) {
            System.arraycopy(rewardTable[floor], tier * 3, costs, 0, 3);
        }
        if (scale != 100) {
            for (int i = 0; i < costs.length; i++) {
                costs[i] = MathUtil.percent(costs[i], scale);
            }
        }
        return costs;
    }

    public static int getLives() {
        return exitAction;
    }

    public static int getCoins() {
        return money;
    }

    public static int getScore() {
        return score;
    }

    /**
     * Writes length then values; an I/O failure leaves whatever was written.
     */
    private static void saveInts(String name, int[] values) {
        if (values == null) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (IOException ignored) {}
        ArrayUtil.writeBytes(bytes.toByteArray(), name);
    }

    /**
     * Reads record 1; failures or a length other than count give a zero array.
     */
    private static int[] loadInts(String name, int count) {
        RecordStore recordstore = null;
        int[] ints = null;
        try {
            if ((recordstore = RecordStore.openRecordStore(name, false, 0, false)) != null
                    && recordstore.getNumRecords() > 0) {
                byte[] record = recordstore.getRecord(1);
                DataInputStream stream;
                ints = new int[(stream = new DataInputStream(new ByteArrayInputStream(record))).readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = stream.readInt();
                }
            }
        } catch (Exception exception) {} finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (RecordStoreException ignored) {}
            }
        }
        if (ints == null || ints.length != count) {
            ints = new int[count];
        }
        return ints;
    }

    /**
     * Once a stat reaches its limit it is capped and queued; non-cumulative stats need one value
     * at the limit, e.g. limit 100 ignores 80.
     */
    public static void addStat(byte statIndex, int value) {
        int max = achievements[statIndex][2];
        int current;
        if ((current = stats[statIndex]) >= max) {
            return;
        }
        boolean cumulative = achievements[statIndex][3] != 0;
        if (max <= (cumulative ? current + value : value)) {
            stats[statIndex] = max;
            if (newAchievements == null) {
                newAchievements = new int[0];
            }
            newAchievements = ArrayUtil.appendInt(newAchievements, statIndex);
            return;
        }
        if (cumulative) {
            stats[statIndex] += value;
        }
    }

    /**
     * Field order must match loadProgress exactly.
     */
    private static void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(questFloor);
            out.writeByte(questType);
            out.writeInt(questSlot);
            out.writeByte(questKind);
            out.writeInt(targetFloor);
            out.writeByte(targetType);
            out.writeInt(targetSlot);
            out.writeByte(targetKind);
            out.writeInt(goalProgress);
            out.writeInt(goalTarget);
            out.writeInt(goalFilter);
            out.writeInt(goalType);
            out.writeBoolean(soundOn);
            out.writeUTF(questText);
            for (int i = 0; i < recruitedIds.length; i++) {
                out.writeInt(recruitedIds[i].length);
                for (int k = 0; k < recruitedIds[i].length; k++) {
                    out.writeInt(recruitedIds[i][k]);
                    out.writeUTF(recruitedNames[i][k]);
                }
            }
            for (int i = 0; i < 23; i++) {
                out.writeBoolean(hintsShown[i]);
            }
        } catch (IOException ex) {}
        ArrayUtil.writeBytes(bytes.toByteArray(), "dsf&6576v_dfgf23-dp");
    }

    /**
     * A failed read leaves the fields read so far updated.
     */
    private static void loadProgress() {
        RecordStore recordstore = null;
        try {
            int numRecords = (recordstore = RecordStore.openRecordStore("dsf&6576v_dfgf23-dp", false, 0, false))
                    .getNumRecords();
            if (recordstore != null && numRecords > 0) {
                byte[] record = recordstore.getRecord(1);
                DataInputStream stream;
                questFloor = (stream = new DataInputStream(new ByteArrayInputStream(record))).readInt();
                questType = stream.readByte();
                questSlot = stream.readInt();
                questKind = stream.readByte();
                targetFloor = stream.readInt();
                targetType = stream.readByte();
                targetSlot = stream.readInt();
                targetKind = stream.readByte();
                goalProgress = stream.readInt();
                goalTarget = stream.readInt();
                goalFilter = stream.readInt();
                goalType = stream.readInt();
                soundOn = stream.readBoolean();
                questText = stream.readUTF();
                for (int i = 0; i < 5; i++) {
                    int count = stream.readInt();
                    recruitedIds[i] = new int[count];
                    recruitedNames[i] = new String[count];
                    for (int k = 0; k < count; k++) {
                        recruitedIds[i][k] = stream.readInt();
                        recruitedNames[i][k] = stream.readUTF();
                    }
                }
                hintsShown = new boolean[23];
                for (int i = 0; i < 23; i++) {
                    hintsShown[i] = stream.readBoolean();
                }
            }
        } catch (Exception exception) {
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (RecordStoreException ignored) {}
            }
        }
    }

    private static void loadStats() {
        stats = loadInts("mrfg45FGRT45_fgIOw", 16);
    }

    /**
     * Loads temporarily when not loaded, without keeping the array.
     */
    public static int[] getStats() {
        boolean loadedHere = false;
        if (stats == null) {
            loadStats();
            loadedHere = true;
        }
        int[] result = stats;
        if (loadedHere) {
            stats = null;
        }
        return result;
    }

    /**
     * Shows progress "n / limit" for cumulative stats, else done or not done strings.
     */
    public static String getStatDescription(int index) {
        if (stats == null) {
            loadStats();
        }
        String title = ArrayUtil.replaceChar(ResourceLoader.getString(achievements[index][1]), '{',
                String.valueOf(achievements[index][2]));
        String heading = new StringBuffer().append(title).append("\n\n").append(ResourceLoader.getString(337))
                .append(": ").toString();
        String result;
        if (achievements[index][3] != 0) {
            if (stats[index] < achievements[index][2]) {
                result = new StringBuffer().append(heading).append(stats[index]).append(" / ")
                        .append(achievements[index][2]).toString();
            } else {
                result = new StringBuffer().append(heading).append(ResourceLoader.getString(336)).toString();
            }
        } else if (stats[index] == 0) {
            result = new StringBuffer().append(heading).append(ResourceLoader.getString(335)).toString();
        } else {
            result = new StringBuffer().append(heading).append(ResourceLoader.getString(336)).toString();
        }
        return result;
    }

    public static String getAchievementName(int index) {
        return ResourceLoader.getString(achievements[index][0]);
    }

    /**
     * Also resets the tip flags; missing stores are ignored.
     */
    public static void deleteAllStores() {
        hintsShown = new boolean[23];
        try {
            RecordStore.deleteRecordStore("mrfg45FGRT45_fgIOw");
        } catch (RecordStoreException ignored) {}
        try {
            RecordStore.deleteRecordStore("dsf&6576v_dfgf23-dp");
        } catch (RecordStoreException ignored) {}
        for (int i = 0; i < 5; i++) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append("st12OplevdffgRTNbkel_").append(i).toString());
            } catch (RecordStoreException ignored) {}
        }
    }

    public static String getStatusText() {
        if (questText != null && questText.length() != 0) {
            return questText;
        }
        return ResourceLoader.getString(69);
    }

    /**
     * Saves only the current floor's flags.
     */
    public static void saveStats() {
        saveInts("mrfg45FGRT45_fgIOw", stats);
        saveInts(new StringBuffer().append("st12OplevdffgRTNbkel_").append(floor).toString(), floorFlags);
        saveProgress();
    }

    /**
     * Returns the stored array itself.
     */
    public static int[] getPickups(int floorIndex) {
        return recruitedIds[floorIndex];
    }

    public static String[] getPickupNames(int floorIndex) {
        return recruitedNames[floorIndex];
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
    }
}

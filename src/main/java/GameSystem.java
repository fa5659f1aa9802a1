/*
 * Runs a fixed 240x300 MIDP canvas that owns the main loop, the screen state machine, key input
 * and drawing. run() loops on its own thread. Under the lock it advances the clocks and steps
 * whichever screen state[0] selects: the logo sequence, staged loading, the title selector,
 * in-game play or the intro dialog. It then delivers any buffered key, requests a repaint and
 * waits until paint() has drawn that frame. Key callbacks only store mapped codes, and handleKey
 * routes them by subState to the notebook menu, the game screen or the title selector. Menus
 * opened through openDialog/openMenu save and later restore the previous input route, pause flag
 * and soft keys. Settings and progress persist as one record that writeSave writes and the logo
 * sequence reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor records the single instance, but nearly all state is static, so the menu helpers
 * and public setters work without a reference to it.
 */
public final class GameSystem extends Canvas implements Runnable {
    private static Midlet midlet;
    private static GameSystem instance;

    /**
     * startTime is the wall clock when run() began; totalTime is real milliseconds elapsed since
     * then, time is the scaled game clock, and idleTime collects the remainder plus all paused
     * time.
     */
    private static long startTime;
    private static int time;
    private static int idleTime;
    private static int totalTime;
    private static boolean paused;
    private static boolean running;
    /**
     * frameDone is the handshake between threads: run clears it after stepping a frame, paint
     * draws only while it is false and then sets it and notifies, and run waits until it is set
     * again.
     */
    private static boolean frameDone;

    /**
     * firstLaunch and unlocked are stored in the save record; unlocked adds the value-10 entry to
     * the title selector and makes value 11 ask for confirmation before starting over.
     */
    private static boolean firstLaunch = true;
    private static boolean unlocked = false;
    /**
     * One remembered cursor and scroll position per menu depth, indexed by menuDepth, so returning
     * to a parent menu restores where the user was; four levels are available.
     */
    private static int[] cursorPositions = new int[4];
    private static int[] scrollPositions = new int[4];
    private static int menuDepth;
    private static NotebookScreen overlay;
    /**
     * Soft keys that were showing before a menu was pushed, restored by handleKey when that menu
     * closes.
     */
    private static byte[] savedSoftKeys;
    private static byte softKeyLeft;
    private static byte softKeyRight;

    /**
     * Empty array used only as a monitor shared by run, paint, the key callbacks and hideNotify,
     * and as the object run waits on for the drawn frame.
     */
    private final int[] lock = new int[0];

    private static boolean hasSave = false;
    private static byte logoIndex;
    /**
     * state[0] is the current screen; while loading (screen 2), state[1] is the target screen,
     * state[2] progress from 0 to 100, state[3] 0 for a fresh start and state[4] is set to 1.
     * savedState keeps state[1..4] across a load.
     */
    private static final int[] state = new int[5];
    private static final int[] savedState = new int[4];
    /**
     * Sized like state; only stateStart[0] is used, the game time at which
     * the current screen began.
     */
    private static final int[] stateStart = new int[state.length];
    // 2147483642 marks an empty key slot
    private static int pendingPress;
    /**
     * Each slot holds at most one mapped key, so a second press before the next frame replaces the
     * first.
     */
    private static int pendingRelease;
    /**
     * Selects the key route in handleKey: 1 the notebook menu, 2 the game screen, 3 the title
     * selector, and -1 (set by clearInput) nothing.
     */
    private static int subState;
    private static Dialog selector;

    private static SpriteEntry interfaceLayout;
    private static Image coverImage;
    private static TextMeasurer menuFont;
    private static TextMeasurer gameFont;
    private static NotebookScreen menu;
    /**
     * Input route and pause flag in force before the current menu was pushed; a second push
     * overwrites them, so only one level is kept.
     */
    private static int savedSubState;
    private static boolean savedPaused;

    /**
     * Sound resources loaded by advance with a leading slash; index 0 gets -1 as its third
     * argument and the others 1, and index 0 is what setSound plays on the title screen.
     */
    private static final String[] resourceNames = new String[] { "mmenu", "win1" };

    GameSystem(Midlet app) {
        midlet = app;
        instance = this;
    }

    /**
     * Builds one entry per progress counter, with values equal to indexes so the selected index
     * maps straight back to an item. Entry i is disabled when itemDefs[i][3] is 0 and its counter
     * is 0; otherwise it is disabled while the counter is below itemDefs[i][2] (for example a
     * limit of 3 with counter 2 stays disabled). Its answers come back as result code 22.
     */
    private static void showLevelSelect(boolean push) {
        int[] levels = GameScreen.getProgressCounters();
        String[] names = new String[levels.length];
        boolean[] disabled = new boolean[levels.length];
        int[] values = new int[levels.length];
        for (int i = 0; i < levels.length; i++) {
            names[i] = GameScreen.getItemName(i);
            if (GameScreen.itemDefs[i][3] == 0) {
                disabled[i] = levels[i] == 0;
            } else {
                disabled[i] = levels[i] < GameScreen.itemDefs[i][2];
            }
            values[i] = i;
        }
        openMenu(22, true, values, names, disabled, ResourceLoader.getString(333), push);
    }

    /**
     * Reuses the single menu object and restores the cursor and scroll remembered for the current
     * menuDepth before pushing it. A scrolling list uses page type 8 and a fixed one page type 3.
     */
    private static void openMenu(int pageType, boolean scrolling, int[] values, String[] items, boolean[] disabled, String banner, boolean push) {
        if (menu == null) {
            menu = new NotebookScreen(pageType, values, items);
        } else {
            menu.clear();
            menu.setItems(values, items);
            menu.setResultCode(pageType);
        }
        menu.setBanner(banner);
        menu.setPageType(scrolling ? 8 : 3);
        menu.setSelectedIndex(cursorPositions[menuDepth]);
        menu.setScrollIndex(scrollPositions[menuDepth]);
        menu.setChecks(disabled);
        pushMenu(push);
        // Inside the game the game screen is refreshed so the view under the menu is current.
        if (state[0] == 5) {
            GameScreen.refreshIfIdle();
        }
    }

    /**
     * Opens a page-type-7 dialog first, then replaces its items with two toggles. values[0] is 0
     * when the game is fast and 1 otherwise, and values[1] is 1 when sound is on.
     */
    private static void showOptions(boolean push) {
        openDialog(7, 14, ResourceLoader.getString(15), "", push);
        int[] values = new int[] { 0, 1 };
        String[] labels = new String[values.length];
        values[0] = GameScreen.isFast() ? 0 : 1;
        labels[0] = ResourceLoader.getString(75);
        values[1] = Audio.isEnabled() ? 1 : 0;
        labels[1] = ResourceLoader.getString(9);
        menu.setItems(values, labels);
        menu.setSelectedIndex(0);
        menu.setBanner(ResourceLoader.getString(15));
    }

    /**
     * Gathers the items and names of all five stages into parallel arrays, sorts them by name, and
     * shows them under result code 21. An empty result becomes a plain text page instead of a
     * list.
     */
    private static void showSortedList(boolean push) {
        int[] items = new int[0];
        String[] labels = new String[0];
        for (int i = 0; i < 5; i++) {
            items = StringUtil.concatInts(items, GameScreen.getStageItems(i));
            labels = StringUtil.concatStrings(labels, GameScreen.getStageItemNames(i));
        }
        // insertion-style sort by label, swapping the matching item along
        for (int i = 0; i < labels.length; i++) {
            // On a swap i steps back by two so that, after the loop increment, the moved label is
            // compared again with its new predecessor. For ["b","a"]: i=1 swaps to ["a","b"], i
            // becomes -1 then 0, and i=1 then finds them in order. The XOR swap works here because
            // i and i-1 are always different slots.
            if (i >= 1 && labels[i].compareTo(labels[i - 1]) < 0) {
                items[i] ^= items[i - 1]; items[i - 1] ^= items[i]; items[i] ^= items[i - 1];
                String tmp = labels[i]; labels[i] = labels[i - 1]; labels[i - 1] = tmp;
                i -= 2;
            }
        }
        if (menu == null) {
            menu = new NotebookScreen(21, items, labels);
        } else {
            menu.clear();
            menu.setItems(items, labels);
            menu.setResultCode(21);
        }
        if (items.length > 0) {
            menu.setPageType(6);
        } else {
            menu.setPageType(2);
            menu.setItems(null, null);
            menu.setText(ResourceLoader.getString(70));
        }
        // The face sheet is retained before it is handed to the menu; handleKey releases it when
        // this list closes with result code 21.
        DialogMenu.loadFace();
        menu.setGlyphImages(DialogMenu.getFaceSheet());
        menu.setBanner(ResourceLoader.getString(65));
        pushMenu(push);
    }

    /**
     * Wipes the stored game, resets food, gold (150), floor and rank, and writes the record before
     * loading screen 5, so a crash after this point still finds a fresh save.
     */
    private static void startNewGame() {
        GameScreen.deleteSave();
        GameScreen.setFood(0);
        GameScreen.setGold(150);
        GameScreen.setFloorAndRank(0, 0);
        firstLaunch = false;
        unlocked = true;
        writeSave();
        switchState((short)5, true, true);
    }

    /**
     * setScreen(2) runs first because it tears down whatever state[0] currently names. Then
     * state[1..4] is backed up and overwritten with the load target, so run can restore the backup
     * and switch to the target once progress reaches 100.
     */
    private static void switchState(short newState, boolean fresh, boolean quiet) {
        setScreen(2);
        System.arraycopy(state, 1, savedState, 0, savedState.length);
        state[1] = newState;
        state[2] = 0;
        state[3] = fresh ? 0 : 1;
        state[4] = 1;
    }

    /**
     * Called once per frame while state[2] is below 100; it takes the target screen and current
     * progress, performs any loading tied to that step, and returns the next progress. Progress
     * normally climbs by 5, so 0, 5 … 95, 100 reaches the end in 21 frames.
     */
    private final int advance(int screen, int value) {
        switch (screen) {
            case 3:
                switch (value) {
                    // For the title screen, the selector font loads at step 15, the selector
                    // itself at 35 and the cover image at 55.
                    case 15:
                        gameFont = new TextMeasurer("font_menu1.obj", "font_menu1.png", false, false);
                        break;
                    case 35:
                        TextMeasurer font = gameFont;
                        int n = 7 + (unlocked ? 1 : 0);
                        String[] labels = new String[n];
                        n = 0;
                        int[] values = new int[labels.length];
                        // Entries are filled in order, so the value-10 entry exists only when
                        // unlocked and every other entry shifts down by one; the last assignment
                        // does not increment because the array is then full.
                        if (unlocked) {
                            values[n] = 10;
                            labels[n] = ResourceLoader.getString(values[n++]);
                        }
                        values[n] = 11;
                        labels[n] = ResourceLoader.getString(values[n++]);
                        values[n] = 333;
                        labels[n] = ResourceLoader.getString(values[n++]);
                        values[n] = 65;
                        labels[n] = ResourceLoader.getString(values[n++]);
                        values[n] = 15;
                        labels[n] = ResourceLoader.getString(values[n++]);
                        values[n] = 16;
                        labels[n] = ResourceLoader.getString(values[n++]);
                        values[n] = 17;
                        labels[n] = ResourceLoader.getString(values[n++]);
                        values[n] = 19;
                        labels[n] = ResourceLoader.getString(values[n]);
                        selector = new Dialog(1, labels, values, 240, font);
                        break;
                    case 55:
                        coverImage = null;
                        coverImage = ResourceLoader.loadImage("cover.png", true);
                        break;
                }
                break;
            case 5:
                // The game screen is initialised and dialog resources loaded only on the first
                // step; every step, including the first, is also passed to GameScreen.setScreen.
                if (value < 1) {
                    GameScreen.init(0, 0, 240, 300);
                    DialogMenu.load();
                }
                GameScreen.setScreen(value);
                break;
            case 9:
                switch (value) {
                    case 15:
                        int j = 0;
                        // Screen 9 loads the sounds at step 15, then from step 20 drives the
                        // title-screen loading under the same progress bar.
                        Audio.allocate(resourceNames.length);
                        while (j < resourceNames.length) {
                            Audio.load('/' + resourceNames[j], 0, j == 0 ? -1 : 1);
                            j++;
                        }
                        break;
                }
                // The title step run here is the multiple of 5 derived from value - 20. The result
                // is forced to be strictly greater than value and capped at 100, so the bar always
                // moves forward and the loop always ends.
                if (value >= 20) {
                    int step = MathUtil.toPercent(value - 20, 80);
                    int next = 20 + MathUtil.scale(80, advance(3, step - step % 5));
                    if (next <= value) {
                        next++;
                    }
                    if (next > 100) {
                        next = 100;
                    }
                    return next;
                }
                break;
        }
        if (value < 96) {
            value += 5;
        }
        return value;
    }

    /**
     * Leaving a screen releases what that screen loaded (the selector and cover on the title, the
     * game and dialog resources in play) before state[0] changes. It also clears input, stops
     * sound, stamps stateStart[0] with the current time and blanks the soft keys.
     */
    private static void setScreen(int screen) {
        // A menu that paint would still draw is cleared and the game unpaused, so no stale menu
        // survives the switch.
        if (menu != null && menu.isVisible()) {
            menu.clear();
            paused = false;
        }
        clearInput();
        switch (state[0]) {
            case 3:
                selector.release();
                selector = null;
                coverImage = null;
                ResourceLoader.releaseImage("cover.png");
                break;
            case 5:
                GameScreen.destroy();
                DialogMenu.unload();
                break;
        }
        Audio.stopAll();
        state[0] = screen;
        stateStart[0] = time;
        setSoftKeys((byte)-1, (byte)-1);
        switch (screen) {
            case 1:
                logoIndex = 0;
                loadLogo(false);
                return;
            case 3:
                resetCursors();
                setSoftKeys((byte)10, (byte)-1);
                clearInput();
                subState = 3;
                setSound(Audio.isEnabled());
                return;
            case 5:
                resetCursors();
                clearInput();
                subState = 2;
                GameScreen.startFloor(time);
                return;
            // Screen 9 has no loop state of its own; after its load it becomes the title screen.
            case 9:
                setScreen(3);
                return;
            case 500:
                // The intro dialog's answer comes back as result code 11, which turns sound on
                // when the outcome is 0; run waits on this screen until the dialog is done.
                openDialog(1, 11, null, ResourceLoader.getString(30), false);
                break;
        }
    }

    private static void resetCursors() {
        menuDepth = 0;
        // Fresh zeroed arrays of the same length (4) replace both position tables, and the depth
        // returns to 0.
        scrollPositions = new int[(cursorPositions = new int[cursorPositions.length]).length];
    }

    /**
     * Clears and reconfigures the single menu object; only page types 1 and 2 take body text, so
     * other types rely on the caller to set items afterwards, as showOptions does.
     */
    private static void openDialog(int pageType, int resultCode, String banner, String text, boolean push) {
        if (menu == null) {
            menu = new NotebookScreen();
        } else {
            menu.clear();
        }
        menu.setResultCode(resultCode);
        menu.setPageType(pageType);
        menu.setBanner(banner);
        switch (pageType) {
            case 1:
            case 2:
                menu.setText(text);
                break;
        }
        pushMenu(push);
    }

    /**
     * Snapshots the current route, pause flag and soft keys before changing them, because
     * clearInput sets subState to -1 and subState is then forced to 1. The right soft key is 10 on
     * confirm pages and 94 otherwise.
     */
    private static void pushMenu(boolean pushed) {
        menu.show(totalTime);
        savedSubState = subState;
        savedPaused = paused;
        paused = true;
        savedSoftKeys = new byte[] { softKeyLeft, softKeyRight };
        clearInput();
        subState = 1;
        setSoftKeys((byte)10, menu.isConfirmPage() ? (byte)10 : (byte)94);
    }


    public final void run() {
        // frameDone starts true so the first pass through the loop steps a frame instead of
        // waiting for a paint.
        frameDone = true;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        TouchGrid.allocateCells();
        clearInput();
        frameDone = true;
        running = true;
        paused = false;
        startTime = System.currentTimeMillis();
        time = 0;
        idleTime = 0;
        totalTime = 0;
        while (isRunning()) {
            if (!frameDone) continue;
            System.currentTimeMillis();
            synchronized (lock) {
                // dt is measured against totalTime rather than the previous frame, so totalTime
                // always equals real elapsed milliseconds and no rounding drifts.
                int dt = (int)(System.currentTimeMillis() - startTime - totalTime);
                totalTime += dt;
                if (!paused) {
                    // game time runs at 90% of real time, the rest counts as idle
                    int n = (dt * 90 + 50) / 100;
                    time += n;
                    idleTime += dt - n;
                } else {
                    idleTime += dt;
                }
                switch (state[0]) {
                    case 0:
                        setScreen(1);
                        break;
                    case 1:
                        // The first logo frame loads the interface sheet, the menu font, both
                        // notebook screens and the strings, and marks state[1] so this runs once.
                        if (state[1] == 0) {
                            ResourceLoader.loadEntry(interfaceLayout = ResourceLoader.getOrLoadEntry("interface.obj", "interface.png"));
                            menuFont = new TextMeasurer("font_menu1.obj", "font_menu1.png", false, true);
                            menu = new NotebookScreen();
                            overlay = new NotebookScreen();
                            overlay.setPageType(4);
                            ResourceLoader.loadStrings("en" + ".str");
                            state[1] = 1;
                            break;
                        }
                        // Each logo stays at least 2000 ms of game time; pauses stop game time and
                        // so lengthen it.
                        if (time - stateStart[0] <= 2000) break;
                        // After the fourth logo the last image is unloaded without loading
                        // another, and the save record is read.
                        if (++logoIndex >= 4) {
                            loadLogo(true);
                            RecordStore record = null;
                            try {
                                // Opening without creating means a first run throws, and the catch
                                // leaves every default in place; any read failure partway also
                                // just stops reading.
                                record = RecordStore.openRecordStore("fr98a3fltfgh_55a", false, 0, false);
                                if (record != null && record.getNumRecords() > 0) {
                                    byte[] data = record.getRecord(1);
                                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                                    // Fields are read in the exact order writeSave writes them:
                                    // four booleans, then gold, floor, max floor and food.
                                    hasSave = dis.readBoolean();
                                    Audio.setEnabled(dis.readBoolean());
                                    firstLaunch = dis.readBoolean();
                                    unlocked = dis.readBoolean();
                                    GameScreen.setGold(dis.readInt());
                                    GameScreen.setFloorAndRank(dis.readInt(), dis.readInt());
                                    GameScreen.setFood(dis.readInt());
                                }
                            }
                            catch (Exception e) {
                            }
                            finally {
                                if (record != null) {
                                    try {
                                        record.closeRecordStore();
                                    }
                                    catch (RecordStoreException e) {}
                                }
                            }
                            // Only after the save is read does the intro dialog open on screen
                            // 500.
                            GameScreen.load();
                            setScreen(500);
                            break;
                        }
                        stateStart[0] = time;
                        loadLogo(false);
                        break;
                    case 2:
                        // Loading advances one step per frame so the progress overlay is repainted
                        // between steps.
                        if (state[2] < 100) {
                            state[2] = advance(state[1], state[2]);
                            break;
                        }
                        // Once complete, the bar is held until 1500 ms of game time have passed
                        // since screen 2 began.
                        if (time - stateStart[0] <= 1500) break;
                        // The target is read before the arraycopy, which overwrites state[1] with
                        // the backed-up value.
                        int target = state[1];
                        System.arraycopy(savedState, 0, state, 1, savedState.length);
                        setScreen(target);
                        break;
                    case 5:
                        // When GameScreen.update reports the floor finished, a nonzero move count
                        // saves, advances the floor by that count and reloads screen 5; otherwise
                        // play returns to the title.
                        if (!GameScreen.update(time)) break;
                        if (GameScreen.getMoveCount() != 0) {
                            // The record is written before the floor changes, so it holds the
                            // floor just finished.
                            writeSave();
                            GameScreen.setFloor(GameScreen.getFloor() + GameScreen.getMoveCount());
                            switchState((short)5, true, true);
                            break;
                        }
                        switchState((short)3, true, true);
                        break;
                    case 500:
                        if (menu != null && !menu.isDone()) break;
                        // Screen 9 loads sounds and then the title, which setScreen opens in its
                        // place.
                        switchState((short)9, false, true);
                }
                // The buffered key is delivered after the frame's step and both slots are emptied,
                // so each event is handled once.
                if (pendingPress != 2147483642 || pendingRelease != 2147483642) {
                    handleKey(pendingPress, pendingRelease);
                    pendingPress = pendingRelease = 2147483642;
                }
                frameDone = false;
            }
            // repaint returns at once; the wait below blocks this thread until paint sets
            // frameDone, rechecking every 40 ms.
            repaint();
            synchronized (lock) {
                while (!frameDone) {
                    try {
                        lock.wait(40L);
                    }
                    catch (InterruptedException e) {}
                }
            }
        }

        // Shutdown tears down the screen, clears state, releases both notebooks, dialog resources,
        // the menu font and sounds, then destroys the MIDlet, falling back to notifyDestroyed if
        // destroyApp throws.
        Audio.stopAll();
        setScreen(0);
        StringUtil.fill(state, 0);
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        if (menu != null) {
            menu.release();
            menu = null;
        }
        DialogMenu.unload();
        ResourceLoader.unloadEntry(menuFont.fontTable);
        menuFont = null;
        savedSoftKeys = null;
        Audio.releaseAll();
        try { midlet.destroyApp(true); } catch (Throwable e) {
            try { midlet.notifyDestroyed(); } catch (Throwable f) {}
        }
    }

    /**
     * key is the mapped code, or the empty marker when clearInput is flushing a buffered code
     * passed in extra. Only the game route (subState 2) receives extra.
     */
    private static void handleKey(int key, int extra) {
        switch (subState) {
            case 1:
                int keyCode = key;
                // Pound is mapped to -22 and star to -21 so both share the soft-key handling
                // below.
                if (key == Canvas.KEY_POUND) {
                    keyCode = -22;
                } else if (key == Canvas.KEY_STAR) {
                    keyCode = -21;
                }
                switch (keyCode) {
                    case -22:
                    case Canvas.KEY_NUM5:
                    case -21:
                        // -22 activates the page, while 5 and -21 select the current item.
                        if (keyCode == -22) {
                            menu.activate(totalTime);
                        } else {
                            menu.finish(totalTime, true);
                        }
                        clearInput();
                        // Results are read before the saved route, pause flag and soft keys are
                        // restored, because the handlers below may push a new menu that replaces
                        // them.
                        int code = menu.getResultCode();
                        byte outcome = menu.getResult();
                        int value = menu.getSelectedValue();
                        int index = menu.getSelectedIndex();
                        int scrollIndex = menu.getScrollIndex();
                        int savedSub = savedSubState;
                        clearInput();
                        subState = savedSub;
                        paused = savedPaused;
                        setSoftKeys(savedSoftKeys[0], savedSoftKeys[1]);
                        savedSoftKeys = null;
                        boolean dialogClosed = false;
                        switch (code) {
                            case 1:
                                if (outcome == 0) {
                                    startNewGame();
                                }
                                break;
                            case 3:
                                // A cancelled pause menu acts as the value-10 entry.
                                if (outcome < 0) {
                                    value = 10;
                                }
                                // The position at this depth is saved before the sub-menu opens so
                                // returning can restore it.
                                cursorPositions[menuDepth] = index;
                                scrollPositions[menuDepth] = scrollIndex;
                                switch (value) {
                                    case 333:
                                        // The level list opens one depth deeper so its own cursor
                                        // does not overwrite the pause menu's.
                                        menuDepth++;
                                        showLevelSelect(true);
                                        break;
                                    case 15:
                                        showOptions(true);
                                        break;
                                    case 16:
                                        openDialog(2, 20, ResourceLoader.getString(16), GameScreen.getInfoText(), true);
                                        break;
                                    case 20:
                                        openDialog(1, 6, null, ResourceLoader.getString(14), true);
                                        break;
                                    case 65:
                                        showSortedList(true);
                                        break;
                                    case 72:
                                        GameScreen.pauseTask();
                                        break;
                                    case 99:
                                        openDialog(2, 0, ResourceLoader.getString(99), GameScreen.getMessage(), true);
                                }
                                break;
                            case 6:
                                // Confirming 0 saves progress and the record, then loads the
                                // title; returning here skips the pause-menu reopening below.
                                if (outcome == 0) {
                                    GameScreen.saveProgress();
                                    writeSave();
                                    switchState((short)3, false, true);
                                    return;
                                }
                                break;
                            case 11:
                                Audio.setEnabled(outcome == 0);
                                Audio.restart();
                                break;
                            case 12:
                                if (outcome == 0) {
                                    stop();
                                }
                                break;
                            case 22:
                                // A nonzero outcome leaves the level list; in play the depth drops
                                // back and the pause menu reopens, while on the title it simply
                                // closes.
                                if (outcome != 0) {
                                    if (state[0] != 5) break;
                                    --menuDepth;
                                    showPauseMenu(GameScreen.isCardActive(), true);
                                    break;
                                }
                                cursorPositions[menuDepth] = index;
                                scrollPositions[menuDepth] = scrollIndex;
                                // The index picks both the description and the dialog banner, and
                                // closing that dialog (code 23) rebuilds the list at the saved
                                // position.
                                String desc = GameScreen.describeItem(index);
                                openDialog(2, 23, GameScreen.getItemName(index), desc, true);
                                break;
                            case 21:
                                dialogClosed = true;
                                break;
                            case 23:
                                showLevelSelect(true);
                                menu.setSelectedIndex(cursorPositions[menuDepth]);
                                menu.setScrollIndex(scrollPositions[menuDepth]);
                                break;
                        }
                        // In play, closing any sub-menu that is not the pause menu brings the
                        // pause menu back, so the player returns to it rather than to the game.
                        if (state[0] == 5 && menu.getResultCode() != 3 && menu.isDone()) {
                            showPauseMenu(GameScreen.isCardActive(), true);
                        } else if (menu != null && menu.isDone()) {
                            menu.show(totalTime);
                            menu.activate(totalTime);
                        }
                        if (!dialogClosed) break;
                        DialogMenu.unloadFace();
                        break;

                    case Canvas.KEY_NUM6: 
                    case Canvas.KEY_NUM4: 
                        // Keys 4 and 6 both toggle the selected item; 8 passes true and 2 false to
                        // setKeyDown.
                        menu.toggleSelected();
                        break;

                    case Canvas.KEY_NUM8: 
                        menu.setKeyDown(true, totalTime);
                        break;

                    case Canvas.KEY_NUM2: 
                        menu.setKeyDown(false, totalTime);
                }
                break;
            case 2:
                GameScreen.handleInput(key, extra);
                break;
            // The title selector confirms on 5 or -21 and moves on 52 and 54, the codes mapKey
            // gives for left and right.
            case 3:
                switch (key) {
                    case Canvas.KEY_NUM5:
                    case -21:
                        int mode = selector.getTag();
                        int picked = selector.current();
                        switch (mode) {
                            case 1:
                                switch (picked) {
                                    case 333:
                                        resetCursors();
                                        showLevelSelect(false);
                                        break;
                                    case 65:
                                        showSortedList(false);
                                        break;
                                    case 15:
                                        showOptions(false);
                                        break;
                                    case 16:
                                        openDialog(2, 0, ResourceLoader.getString(16), ResourceLoader.getString(28), false);
                                        break;
                                    case 17:
                                        String version = midlet.getAppProperty("MIDlet-Version");
                                        // Each $ in the string is replaced by the MIDlet-Version
                                        // attribute, then the first {appName} is replaced by
                                        // string 31; for example "A{appName}B" becomes A followed
                                        // by string 31 and B.
                                        version = StringUtil.replaceChar(ResourceLoader.getString(18), '$', version);
                                        int j = version.indexOf("{appName}");
                                        if (j >= 0) {
                                            String s = j == 0 ? "" : version.substring(0, j);
                                            String t = version.substring(j + "{appName}".length());
                                            version = s + ResourceLoader.getString(31) + t;
                                        }
                                        openDialog(2, 0, ResourceLoader.getString(17), version, false);
                                        break;
                                    case 19:
                                        openDialog(1, 12, null, ResourceLoader.getString(13), false);
                                        break;
                                    case 11:
                                        // When unlocked, starting over asks first and starts only
                                        // if the dialog returns 0 under result code 1; otherwise
                                        // it starts at once.
                                        if (unlocked) {
                                            openDialog(1, 1, "", ResourceLoader.getString(12), false);
                                            break;
                                        }
                                        startNewGame();
                                        break;
                                    case 10:
                                        switchState((short)5, true, true);
                                }
                                break;
                        }
                        break;
                    case 52: 
                        selector.advance(false, time - stateStart[0]);
                        break;
                    case 54: 
                        selector.advance(true, time - stateStart[0]);
                        break;
                }
                break;
        }
    }

    /**
     * Builds the pause menu with 7 entries, or 8 when extended adds value 72 after 99. Values are
     * string ids that handleKey dispatches on under result code 3, shown as a fixed non-scrolling
     * list.
     */
    public static final void showPauseMenu(boolean extended, boolean push) {
        int n = 7 + (extended ? 1 : 0);
        String[] labels = new String[n];
        int[] values = new int[labels.length];
        n = 0;
        values[n] = 10;
        labels[n++] = ResourceLoader.getString(10);
        values[n] = 99;
        labels[n++] = ResourceLoader.getString(99);
        if (extended) {
            values[n] = 72;
            labels[n++] = ResourceLoader.getString(72);
        }
        values[n] = 333;
        labels[n++] = ResourceLoader.getString(333);
        values[n] = 65;
        labels[n++] = ResourceLoader.getString(65);
        values[n] = 15;
        labels[n++] = ResourceLoader.getString(15);
        values[n] = 16;
        labels[n++] = ResourceLoader.getString(16);
        values[n] = 20;
        labels[n] = ResourceLoader.getString(20);
        openMenu(3, false, values, labels, null, null, push);
    }

    private static void clearInput() {
        // Buffered codes are flushed to the current handler as the second argument before the
        // route is cut, so a handler such as the game screen still sees keys that arrived before
        // the switch.
        if (pendingPress != 2147483642) {
            handleKey(2147483642, pendingPress);
            pendingPress = 2147483642;
        }
        if (pendingRelease != 2147483642) {
            handleKey(2147483642, pendingRelease);
            pendingRelease = 2147483642;
        }
        // With subState -1 nothing handles keys until the caller chooses a new route.
        subState = -1;
    }

    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            // Taken under the lock so run never sees a half-updated slot; the value waits until
            // the end of the next frame.
            pendingPress = mapKey(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (lock) {
            pendingRelease = mapKey(keyCode);
        }
    }

    public final void paint(Graphics graphics) {
        synchronized (lock) {
            // Drawing happens only once per stepped frame; extra repaints from the system return
            // here without drawing.
            if (frameDone) {
                return;
            }
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 240, 300);
            switch (state[0]) {
                case 1:
                    paintBackground(graphics, false);
                    // Subtraction binds tighter than the shift, so an image 200 wide is placed at
                    // x = (240 - 200) >> 1 = 20; anchor 20 is TOP | LEFT.
                    graphics.drawImage(coverImage, 240 - coverImage.getWidth() >> 1, 300 - coverImage.getHeight() >> 1, 20);
                    break;
                case 2:
                    paintOverlay(graphics, state[2]);
                    break;
                case 3:
                    graphics.drawImage(coverImage, 240 - coverImage.getWidth() >> 1, 300 - coverImage.getHeight() >> 1, 20);
                    // The selector is centred horizontally with its bottom at y = 290.
                    selector.draw(graphics, 240 - selector.getWidth() >> 1, 290 - selector.height(), time - stateStart[0]);
                    break;
                case 5:
                    GameScreen.paint(graphics);
                    break;
                case 500:
                    paintBackground(graphics, true);
                    break;
            }
            // The menu is drawn over whatever screen is active.
            if (menu != null && menu.isVisible()) {
                menu.draw(graphics, totalTime);
            }
            if (interfaceLayout != null) {
                if (softKeyLeft != -1) {
                    // Soft-key sprites sit in the bottom corners with a 1-pixel inset, measured
                    // from the frame's height and width.
                    Painter.drawSprite(graphics, interfaceLayout, softKeyLeft, false, 1, 299 - interfaceLayout.frames[softKeyLeft].height);
                }
                if (softKeyRight != -1) {
                    Painter.drawSprite(graphics, interfaceLayout, softKeyRight, false, 239 - interfaceLayout.frames[softKeyRight].width, 299 - interfaceLayout.frames[softKeyRight].height);
                }
            }
            frameDone = true;
            lock.notifyAll();
            return;
        }
    }

    /**
     * The overlay notebook is set to page type 4 in run, and the loading progress is passed as its
     * selected index.
     */
    public static void paintOverlay(Graphics graphics, int value) {
        overlay.setSelectedIndex(value);
        overlay.draw(graphics, totalTime);
    }

    private final int mapKey(int keyCode) {
        // Digits (48 to 57), pound, star, -21 and -22 pass through unchanged; the soft keys of
        // phones that send -6 and -7 count as -21 and -22; anything else goes through getGameAction.
        if (keyCode == -6 || keyCode == -7) {
            return keyCode == -6 ? -21 : -22;
        }
        if (keyCode >= 48 && keyCode <= 57 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || keyCode == -21 || keyCode == -22) {
            return keyCode;
        }
        try {
            keyCode = getGameAction(keyCode);
            // Directions and fire become the digit codes 2, 4, 6, 8 and 5; other actions return
            // the action number, and if getGameAction throws the raw code is kept.
            switch (keyCode) {
                case Canvas.UP: 
                    keyCode = 50;
                    break;
                case Canvas.LEFT: 
                    keyCode = 52;
                    break;
                case Canvas.RIGHT: 
                    keyCode = 54;
                    break;
                case Canvas.DOWN: 
                    keyCode = 56;
                    break;
                case Canvas.FIRE: 
                    keyCode = Canvas.KEY_NUM5;
            }
        }
        catch (Throwable t) {}
        return keyCode;
    }

    protected final void showNotify() {
        setSound(Audio.isEnabled());
    }

    /**
     * When the canvas is hidden during play with no menu open, the pause menu is opened; sound
     * always stops.
     */
    protected final void hideNotify() {
        synchronized (lock) {
            switch (state[0]) {
                case 5:
                    if (menu != null && !menu.isDone()) break;
                    showPauseMenu(false, true);
                    break;
            }
        }
        Audio.stopAll();
    }

    static void stop() {
        running = false;
    }

    static boolean isRunning() {
        return running;
    }

    /**
     * In play, the game's own progress is flushed before the record is written.
     */
    public static void saveProgress() {
        if (state[0] == 5) {
            GameScreen.saveProgress();
        }
        writeSave();
    }

    /**
     * The write order must match the read in run, and the max floor is read back into
     * setFloorAndRank.
     */
    private static void writeSave() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(hasSave);
            dos.writeBoolean(Audio.isEnabled());
            dos.writeBoolean(firstLaunch);
            dos.writeBoolean(unlocked);
            dos.writeInt(GameScreen.getGold());
            dos.writeInt(GameScreen.getFloor());
            dos.writeInt(GameScreen.getMaxFloor());
            dos.writeInt(GameScreen.getFood());
        }
        catch (IOException e) {}
        // The stream is written even if an IOException cut it short, so a partial record is
        // possible.
        StringUtil.saveRecordStore(baos.toByteArray(), "fr98a3fltfgh_55a");
    }

    private static void paintBackground(Graphics graphics, boolean dark) {
        if (dark) {
            graphics.setColor(1, 2, 4);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.fillRect(0, 0, 240, 300);
    }

    public static void setSoftKeys(byte left, byte right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    public static void resetSoftKeys() {
        setSoftKeys((byte)-1, (byte)-1);
    }

    /**
     * Unloads the previous logo (logoIndex - 1) before loading the current one; with skipLoad set,
     * as after the fourth logo, only the unload happens.
     */
    private static void loadLogo(boolean skipLoad) {
        if (logoIndex > 0) {
            ResourceLoader.releaseImage("logo_thq" + (logoIndex - 1) + ".png");
        }
        if (!skipLoad) {
            coverImage = ResourceLoader.loadImage("logo_thq" + logoIndex + ".png", true);
        }
    }

    public static byte getSoftKeyLeft() {
        return softKeyLeft;
    }

    public static byte getSoftKeyRight() {
        return softKeyRight;
    }

    /**
     * When turned on while on the title screen, sound 0 (the first name in resourceNames) starts
     * playing.
     */
    public static void setSound(boolean on) {
        Audio.setEnabled(on);
        if (on) {
            switch (state[0]) {
                case 3:
                    Audio.play(0);
            }
        }
    }

    public static int getBottomMargin() {
        return 150;
    }

    public static int getSideMargin() {
        return 80;
    }

    public static int getTopMargin() {
        return 100;
    }
}

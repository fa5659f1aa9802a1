/*
 * Plays a slot machine mini-game in three variants, keeping its current state in stats[0] and that
 * state's start time in statTimes[0]. onEvent loads sprite sheets, fonts and animations in
 * numbered stages and then builds every screen box in initLayout. update advances timed states,
 * onTap maps number keys to bets, focus moves, spins and reel nudges, and onDialogClosed feeds
 * dialog choices back into the states. spin fixes reelStops as the roll begins, calcPayout reads
 * them through reelSymbol, and paintBody draws from the shared layout fields. Events 35, 45 and 80
 * must come before event 90 and the first paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Variants 1 and 3 have three reels and variant 2 has five, but every reel shows three rows;
 * rowCount sizes cellPos and bounds rowIndex, so variant 3 counts five lines (three rows and two
 * diagonals) over a three-row window.
 */
public final class SlotMachine extends Creature {
    /**
     * Selects the row of reelStrips, the numbered file names and the payout rules; only 1, 2 and 3
     * have strips, as entry 0 of reelStrips is null.
     */
    private byte variant = 0;
    /**
     * Besides being drawn, the frame rectangles of this sheet serve as layout boxes in initLayout,
     * with frame 6 as the anchor for the machine body and frame 8 for the bottom panel.
     */
    private SpriteEntry sheetMain;
    /**
     * Frame 1 is the reel window; the other frames are indexed directly by the symbol numbers
     * stored in reelStrips.
     */
    private SpriteEntry sheetRoll;
    /**
     * Holds the pressed-button overlays (frames 2 and 10 to 15), the focus highlights (62 to 64)
     * and the line marker (34).
     */
    private SpriteEntry sheetAnim;
    /**
     * Message box shown while nudging reels or changing the bet; update watches isConfirmed on it
     * to leave state 2, and applyEffect drops it whenever the state moves on from 2.
     */
    private DialogMenu popup;
    /**
     * Combination table picture drawn under dialog kind 6; comboPath is kept so release can free
     * it by name.
     */
    private Image comboImage;
    private String comboPath;
    private String effectPath = "";
    private String machinePath = "";
    private String animPath = "";
    private int reelCount;
    /**
     * True when header, top art and body fit in the 300-pixel-high screen; when false, the top art
     * and title are not drawn and the body starts at y 0.
     */
    private boolean fitsScreen;
    /**
     * Whether frame 45 exists and is drawn above frame 7; initLayout clears it when the height
     * test fails with it included.
     */
    private boolean hasSideBar;
    /**
     * Height of frame 16, added to sideY when placing the bottom panel.
     */
    private int topOffset;
    /**
     * Height of frame 17, the amount by which the bottom panel is pulled up into the body.
     */
    private int bottomTrim;
    private int panelWidth;
    private int panelX;
    /**
     * Top of the machine body (frame 6): the height of the top art when it fits, else 0.
     */
    private int sideY;
    /**
     * Top of the bottom panel (frame 8), which holds the balance box, the three action buttons and
     * the countdown bar.
     */
    private int panelY;
    /**
     * Left x of the bottom panel, centered on the 240-pixel-wide screen separately from the body.
     */
    private int centerX2;
    /**
     * Sheet position of frame 6; subtracting it turns sheet coordinates of body parts into offsets
     * from panelX and sideY.
     */
    private int frameX0;
    private int frameY0;
    /**
     * Sheet position of frame 8, used the same way for bottom-panel parts together with centerX2
     * and panelY.
     */
    private int cellOriginX;
    private int cellOriginY;
    private int headerHeight;
    /**
     * Left x of each reel slot, spaced symbolWidth plus 3 apart.
     */
    private int[] reelXs;
    private int symbolWidth;
    private int symbolHeight;
    private int reelY;
    private int leftBtnX;
    private int leftLabelX;
    private int leftLabelY;
    private int leftBtnW;
    private int leftBtnH;
    private int rightLabelY;
    private int rightBtnH2;
    private int betPanelX;
    private int betPanelY;
    private int betPanelW;
    private int betPanelH;
    private int tagX;
    private int tagY;
    private int spinX;
    private int spinY;
    private int hintX;
    private int hintY;
    private int spinH;
    private int tagW;
    private int hintW;
    private int spinW;
    private int titleX;
    private int titleY;
    private int titleW;
    private int titleH;
    private int rightBtnX;
    private int rightBtnY;
    private int rightBtnW;
    private int rightBtnH;
    /**
     * Height of roll frame 4; rows are drawn rowHeight plus frameGap apart.
     */
    private int rowHeight;
    /**
     * Space left in the reel window around and between the three symbols, split evenly four ways.
     */
    private int frameGap;
    /**
     * Number of pressTimes slots: lower bet, raise bet, and the three action buttons.
     */
    private byte buttonCount;
    /**
     * Time each button was last pressed, or -1 once 120 has passed; a non-negative entry draws the
     * button pressed and holds back the action it started until it clears.
     */
    private int[] pressTimes;
    /**
     * Focus in state 3: 0 the bet box, 1 the action buttons, 2 the pay-line choice; onDialogClosed
     * also sets 2 when a reel nudge begins.
     */
    private byte mode;
    /**
     * Action button under focus when mode is 1: 0 leads to states 6 and then 4, after which update
     * returns true; 1 spins at the current bet; 2 spins at the maximum bet.
     */
    private byte cursor;
    /**
     * Reel being nudged in state 2, wrapped at both ends by moveCursor.
     */
    private byte selectedReel;
    /**
     * Chosen pay line, starting at row 1; it is also the line spin aims at and calcPayout reads
     * for variants 2 and 3.
     */
    private byte rowIndex;
    /**
     * Number of lines rowIndex cycles through: 3, or 5 for variant 3.
     */
    private byte rowCount;
    /**
     * Four ints per line: left x, left y, right x, right y of the line end markers, filled in
     * initLayout.
     */
    private int[] cellPos;
    /**
     * Count of paying results in a row taken from the result dialog; reaching exactly 2 and
     * exactly 3 each calls tryUnlock once per streak.
     */
    private short winStreak;
    /**
     * Forced-win chance out of 100000 that spin draws against; setLowChance replaces it.
     */
    private int lowChance;
    /**
     * Offset into each reel's strip; it may go negative or past the strip length because
     * reelSymbol wraps it.
     */
    private int[] reelStops;
    // Symbol strips per machine variant, one strip per reel.
    private static final byte[][][] reelStrips = {null,
            {{4, 7, 17, 11, 14, 20}, {14, 4, 11, 7, 20, 17}, {17, 20, 14, 7, 11, 4}},
            {{29, 17, 11, 7, 26, 23, 4, 32, 20, 14}, {17, 29, 7, 11, 23, 26, 32, 4, 14, 20},
            {4, 20, 17, 7, 29, 23, 11, 32, 26, 14}, {32, 4, 14, 17, 20, 29, 7, 11, 23, 26},
            {23, 11, 26, 14, 4, 32, 17, 20, 7, 29}},
            {{4, 7, 11, 32, 17, 20, 23, 29, 14, 26}, {32, 11, 7, 4, 26, 23, 17, 29, 14, 20},
            {17, 14, 29, 20, 23, 4, 26, 7, 32, 11}}};

    public SlotMachine(byte variant, int id) {
        super(id);
        this.variant = variant;
        // File names get the variant number in place of '{', so variant 2 loads slotmashine2.obj,
        // slot_eff2.anm3 and slot_anm2.anm3.
        this.machinePath = StringUtil.replaceChar("slotmashine{.obj", '{', new StringBuffer().append("").append(variant).toString());
        this.effectPath = StringUtil.replaceChar("slot_eff{.anm3", '{', new StringBuffer().append("").append(variant).toString());
        this.animPath = StringUtil.replaceChar("slot_anm{.anm3", '{', new StringBuffer().append("").append(variant).toString());
        // Variant 2 gets five reels, variant 3 five pay lines, and every other value three of
        // each; all share a lowChance of 29.
        switch(variant) {
            case 2:
                this.reelCount = 5;
                this.rowCount = 3;
                this.lowChance = 29;
                break;
            case 3:
                this.rowCount = 5;
                this.reelCount = 3;
                this.lowChance = 29;
                break;
            default:
                this.reelCount = 3;
                this.rowCount = 3;
                this.lowChance = 29;
                break;
        }

        this.rowIndex = 1;
        // 29 becomes 29000, so spin forces a win for draws below 29000 out of 100000.
        this.lowChance *= 1000;
        this.reelXs = new int[this.reelCount];
        // Four slots per line; for variant 3 that is 5 * 4 = 20, making room for the two diagonals
        // initLayout adds.
        this.cellPos = new int[this.rowCount << 1 << 1];
        // Bets run from 1 to 10 in steps of 1, with raiseBet and lowerBet keeping them in that
        // range.
        this.baseSpeed = 1;
        this.maxSpeed = 10;
        this.accel = 1;
        this.buttonCount = 5;
        this.reelStops = new int[this.reelCount];
        this.gainBase = 14;
        this.gainBonus = 7;
    }

    public final boolean update(int frame) {
        super.update(frame);
        // Clears each button press 120 after it was marked; state 3 waits for this before acting,
        // so the pressed sprite is visible first.
        if (this.pressTimes != null) {
            for(int i = 0; i < this.pressTimes.length; ++i) {
                if (this.time - this.pressTimes[i] > 120) {
                    this.pressTimes[i] = -1;
                }
            }
        }

        // Each state branch waits on a time span or a flag and then moves to the next state
        // through applyEffect.
        switch(this.stats[0]) {
        // State 0 moves straight on to state 5, the intro, which passes to state 3 after 2000.
        case 0:
            this.applyEffect((byte)5);
            break;
        case 1:
            // Reels stop one by one at 2000, 3500 and 5000 (then 6500 and 8000 on five reels), and
            // the result is taken 1500 after the last stop: past 6500 for three reels, 9500 for
            // five. An open result dialog holds it back.
            if(frame - this.statTimes[0] > 2000 + this.reelCount * 1500 && (this.dialog == null || this.dialog.getKind() != 4)) {
                this.setSecondaryStat((byte)0);
                // spin already set the stops when the roll began, so this only reads the outcome
                // into tick.
                this.tick = this.calcPayout();
                this.finishSpin(this.tick);
            }
            break;
        case 2:
            // State 2 ends once a nudge or bet change is confirmed through the popup, and the line
            // is then paid again with the new stops or bet.
            if(this.getSecondaryStat() == 5 && this.popup.isConfirmed()) {
                this.popup = null;
                this.applyEffect((byte)3);
                this.mode = 1;
                // The first result: its payout, or minus the bet paid at spin time when it paid
                // nothing.
                int previousTotal = this.tick == 0 ? -this.speedCooldown : this.tick;
                this.tick = this.calcPayout();
                int newTotal = this.tick;
                // A line that still pays nothing settles the bet difference: spun at 5 and raised
                // to 8, addAmount(-3) is charged and the dialog shows -5 then -8.
                if(this.tick == 0) {
                    newTotal = -this.speed;
                    this.addAmount(this.speedCooldown - this.speed);
                }

                // String 39 takes the old total at '{' and the new one at '}'; closing this kind 5
                // dialog calls finishSpin with the new tick.
                String text = StringUtil.replaceChar(StringUtil.replaceChar(ResourceLoader.getString(39), '{', new StringBuffer().append("").append(previousTotal).toString()), '}', new StringBuffer().append("").append(newTotal).toString());
                this.dialog = new DialogMenu((byte)5);
                this.selection = -1;
                this.openDialog(this.dialog, null, text);
            }
            break;
        case 3:
            // onTap sets the secondary value when an action button is chosen, and each case waits
            // for that button's flag to clear.
            switch(this.getSecondaryStat()) {
            case 1:
                // Once the press clears, state 6 plays for 2000 before state 4 is reached.
                if(!this.isFlagSet((byte)2)) {
                    this.applyEffect((byte)6);
                }
                break;
            case 2:
                // The bet was already taken in onTap; addGaugeGain gets the time spent in state 3,
                // then the roll state starts and spin fixes the stops at once.
                if(!this.isFlagSet((byte)3)) {
                    this.addGaugeGain(frame - this.statTimes[0]);
                    this.applyEffect((byte)1);
                    this.spin();
                }
                break;
            case 3:
                // Same path for the maximum-bet spin, flagged in slot 4.
                if(!this.isFlagSet((byte)4)) {
                    this.addGaugeGain(frame - this.statTimes[0]);
                    this.applyEffect((byte)1);
                    this.spin();
                }
                break;
            default:
                break;
            }
            break;
        case 5:
            // States 5 and 6 are 2000-long animations leading to state 3 and state 4.
            if(frame - this.statTimes[0] > 2000) {
                this.applyEffect((byte)3);
            }
            break;
        case 6:
            if(frame - this.statTimes[0] > 2000) {
                this.applyEffect((byte)4);
            }
            break;
        case 7:
            // State 7 plays the win effect until the tracks set up by layoutTracks settle;
            // finishSpin(0) then returns to state 3 and opens the result dialog.
            if(this.keyframes != null && this.tracksSettled()) {
                this.keyframes = null;
                this.finishSpin(0);
            }
            break;
        default:
            break;
        }

        // Returns true when stats is null or state 4 is reached, the end of the exit path.
        return this.stats == null || this.stats[0] == 4;
    }

    private void finishSpin(int total) {
        // A win first goes through state 7, which calls back here with 0; otherwise state 3 is
        // restored and the result dialog opens, with its second option enabled only when enabled
        // is false and fill is 100.
        if(total > 0) {
            this.applyEffect((byte)7);
        } else {
            this.applyEffect((byte)3);
            this.showResult(!this.enabled && this.fill == 100);
        }

    }

    protected final void onDialogClosed(DialogMenu dialog) {
        // Routes a closed dialog by kind: 2 is the nudge-or-bet choice, 4 the spin result, 5 the
        // nudge outcome, and 127 goes to state 6.
        switch(dialog.getKind()) {
        case 2:
            GameSystem.setSoftKeys((byte)10, (byte)-1);
            switch(dialog.getSelected()) {
                // Nudge: fill is reset, the reel cursor starts at reel 0, and state 2 waits, with
                // tertiary 1, for onTap to turn reels.
                case 1:
                    this.fill = 0;
                    this.setSecondaryStat((byte)5);
                    this.setTertiaryStat((byte)1);
                    this.mode = 2;
                    this.selectedReel = 0;
                    this.active = false;
                    this.showMessage(ResourceLoader.getString(54), false);
                    return;
                // Bet change: the same waiting step with tertiary 2 and the focus on the bet box.
                case 2:
                    this.fill = 0;
                    this.setSecondaryStat((byte)5);
                    this.setTertiaryStat((byte)2);
                    this.mode = 0;
                    this.showMessage(ResourceLoader.getString(56), false);
                    return;
                default:
                    // Any other choice opens the result dialog again.
                    this.showResult(!this.enabled && this.fill == 100);
                    return;
            }
        case 4:
            switch(dialog.getSelected()) {
            // Option 1 opens the nudge-or-bet dialog through state 2.
            case 1:
                this.applyEffect((byte)2);
                return;
            case 3:
                // Option 3 tries addWithLimit with the payout; when that returns false, the payout
                // is added directly and the game moves to state 6.
                if(!this.addWithLimit(this.tick)) {
                    this.addAmount(this.tick);
                    this.applyEffect((byte)6);
                }
                return;
            default:
                // Otherwise the payout is banked and play returns to state 3 with focus on the
                // current-bet spin button.
                if(this.tick > 0) {
                    ++this.winStreak;
                    if(this.winStreak == 2) {
                        GameScreen.tryUnlock((byte)8, 1);
                    }

                    if(this.winStreak == 3) {
                        GameScreen.tryUnlock((byte)9, 1);
                    }
                } else {
                    this.winStreak = 0;
                }

                this.addAmount(this.tick);
                this.applyEffect((byte)3);
                this.mode = 1;
                this.cursor = 1;
                return;
            }
        case 5:
            // After the nudge result, a positive tick plays the win animation and anything else
            // shows the result dialog.
            this.finishSpin(this.tick);
            return;
        case 127:
            break;
        default:
            return;
        }

        // Reached only for kind 127.
        this.applyEffect((byte)6);
    }

    public final void onEvent(int event) {
        super.onEvent(event);
        // Later stages rely on earlier ones: 90 reads both sheets from 35 and 45, and paint needs
        // pressTimes from 80, plus comboImage from 50 whenever a dialog is open.
        switch(event) {
            case 20:
                this.amountFont = new TextMeasurer("font_dig_3.obj", "font_dig_3.png");
                return;
            case 25:
                this.speedFont = new TextMeasurer("font_dig_1.obj", "font_dig_1.png");
                return;
            case 35:
                {
                    String imagePath = StringUtil.replaceChar("slotmashine{.png", '{', new StringBuffer().append("").append(this.variant).toString());
                    // Each sheet pairs the variant's .obj file with its own image and is loaded at
                    // once; release unloads all three.
                    this.sheetMain = ResourceLoader.getOrLoadEntry(this.machinePath, imagePath);
                    ResourceLoader.loadEntry(this.sheetMain);
                    return;
                }
            case 45:
                {
                    String imagePath = StringUtil.replaceChar("slot_roll{.png", '{', new StringBuffer().append("").append(this.variant).toString());
                    this.sheetRoll = ResourceLoader.getOrLoadEntry(this.machinePath, imagePath);
                    ResourceLoader.loadEntry(this.sheetRoll);
                    return;
                }
            case 50:
                this.comboPath = StringUtil.replaceChar("sm_combination{.png", '{', new StringBuffer().append("").append(this.variant).toString());
                this.comboImage = ResourceLoader.loadImage(this.comboPath, true);
                return;
            case 60:
                Animation.loadMap(this.animPath);
                return;
            case 65:
                Animation.loadMap(this.effectPath);
                return;
            case 70:
                {
                    String imagePath = StringUtil.replaceChar("slot_anm{.png", '{', new StringBuffer().append("").append(this.variant).toString());
                    this.sheetAnim = ResourceLoader.getOrLoadEntry(this.machinePath, imagePath);
                    ResourceLoader.loadEntry(this.sheetAnim);
                    return;
                }
            case 80:
                // The press flags are created here, one slot per button, and spin gives the reels
                // their first stops, which may also be a forced win.
                this.pressTimes = new int[this.buttonCount];
                this.mode = 1;
                this.cursor = 1;
                this.spin();
                return;
            case 90:
                // setSpeed is passed the current bet and then baseSpeed, after which the layout is
                // built.
                this.setAmount(this.amount);
                this.setSpeed(this.speed);
                this.setSpeed(this.baseSpeed);
                this.initLayout();
                break;
            default:
                break;
        }

    }

    protected final void applyEffect(byte state) {
        // Leaving state 2 drops the nudge popup so paintBody and update stop using it.
        switch(this.getPrimaryStat()) {
            case 2:
                this.popup = null;
                break;
            default:
                break;
        }

        // Each change stamps the start time that the timed checks in update and the animations in
        // paintBody measure from.
        this.stats[0] = state;
        this.statTimes[0] = this.time;
        GameSystem.resetSoftKeys();
        switch(state) {
        // The roll state keeps the bet paid in speedCooldown for a later nudge and sets secondary
        // 2.
        case 1:
            this.speedCooldown = this.speed;
            this.setSecondaryStat((byte)2);
            return;
        case 2:
            // The kind 2 dialog offers three choices, handled when it closes in onDialogClosed.
            this.setSecondaryStat((byte)4);
            GameSystem.setSoftKeys((byte)10, (byte)-1);
            this.dialog = new DialogMenu((byte)2);
            this.dialog.setOptions(true, true, true, true, new int[]{81, 81, 80, 80, 63, 63}, new String[]{ResourceLoader.getString(40), ResourceLoader.getString(41), ResourceLoader.getString(36)});
            this.selection = -1;
            this.openDialog(this.dialog, ResourceLoader.getString(53), null);
            return;
        case 3:
            // On return to state 3, addWithLimit(0) returning false resets the secondary value so
            // onTap accepts a new action.
            if(!this.addWithLimit(0)) {
                this.setSecondaryStat((byte)0);
                GameSystem.setSoftKeys((byte)10, (byte)-1);
                return;
            }
            break;
        case 7:
            // Sets up the keyframe tracks that paintBody draws as sparks and update waits on.
            this.layoutTracks();
            break;
        default:
            break;
        }

    }

    private void initLayout() {
        // All positions come from frame rectangles of sheetMain on a 240 by 300 screen; body parts
        // are offset from frame 6 and bottom-panel parts from frame 8.
        this.topOffset = this.sheetMain.frames[16].height;
        this.bottomTrim = this.sheetMain.frames[17].height;
        this.headerHeight = this.sheetMain.frames[8].height;
        // Frame 45 is optional: the sheet may be shorter or hold null there.
        this.hasSideBar = 45 < this.sheetMain.frames.length && this.sheetMain.frames[45] != null;
        int topHeight = this.sheetMain.frames[7].height + (this.hasSideBar ? this.sheetMain.frames[45].height : 0);
        // Example: header 70, top art 60, topOffset 20 and bottomTrim 10 give 140, which is within
        // 300.
        this.fitsScreen = this.headerHeight + topHeight + this.topOffset - this.bottomTrim <= 300;
        // When the side bar tips the total over 300, it is dropped and the test repeated with
        // frame 7 alone.
        if(!this.fitsScreen && this.hasSideBar) {
            this.hasSideBar = false;
            topHeight = this.sheetMain.frames[7].height;
            this.fitsScreen = this.headerHeight + topHeight + this.topOffset - this.bottomTrim <= 300;
        }

        this.panelWidth = this.sheetMain.frames[7].width;
        // Centers the body: a 200-wide frame 7 gives panelX 20.
        this.panelX = (240 - this.panelWidth) / 2;
        this.sideY = this.fitsScreen ? topHeight : 0;
        this.frameX0 = this.sheetMain.frames[6].x;
        this.frameY0 = this.sheetMain.frames[6].y;
        this.cellOriginX = this.sheetMain.frames[8].x;
        this.cellOriginY = this.sheetMain.frames[8].y;
        this.symbolWidth = this.sheetMain.frames[1].width;
        this.symbolHeight = this.sheetMain.frames[1].height;
        // Reel top is frame 1's offset from frame 6, moved down by sideY.
        this.reelY = this.sideY + this.sheetMain.frames[1].y - this.frameY0;
        this.reelXs[0] = this.panelX + this.sheetMain.frames[1].x - this.frameX0;
        // With 40-wide symbols and the first reel at 30, reels sit at 30, 73 and 116.
        int reelStep = 3 + this.symbolWidth;

        for(int reel = 1; reel < this.reelXs.length; ++reel) {
            this.reelXs[reel] = this.reelXs[reel - 1] + reelStep;
        }

        this.cellPos[8] = this.cellPos[4] = this.cellPos[0] = this.panelX + this.sheetMain.frames[23].x - this.frameX0;
        this.cellPos[10] = this.cellPos[6] = this.cellPos[2] = this.panelX + this.sheetMain.frames[26].x - this.frameX0;
        this.cellPos[1] = this.cellPos[3] = this.sideY + this.sheetMain.frames[23].y - this.sheetMain.frames[6].y;
        this.cellPos[5] = this.cellPos[7] = this.sideY + this.sheetMain.frames[24].y - this.sheetMain.frames[6].y;
        this.cellPos[9] = this.cellPos[11] = this.sideY + this.sheetMain.frames[25].y - this.sheetMain.frames[6].y;
        if(this.variant == 3) {
            this.cellPos[12] = this.cellPos[16] = this.cellPos[0];
            this.cellPos[13] = this.cellPos[19] = this.cellPos[1];
            this.cellPos[14] = this.cellPos[18] = this.cellPos[10];
            this.cellPos[15] = this.cellPos[17] = this.cellPos[11];
        }

        this.leftBtnX = this.panelX + this.sheetMain.frames[12].x - this.frameX0;
        this.leftBtnW = this.sheetMain.frames[12].width;
        this.leftBtnH = this.sheetMain.frames[12].height;
        this.leftLabelX = this.panelX + this.sheetMain.frames[11].x - this.frameX0;
        this.leftLabelY = this.sideY + this.sheetMain.frames[11].y - this.frameY0;
        this.rightLabelY = this.sideY + this.sheetMain.frames[10].y - this.frameY0;
        this.rightBtnH2 = this.sheetMain.frames[10].height;
        // The bottom panel goes right under the body, pulled up by bottomTrim, unless that leaves
        // too little room; then it is pinned at 300 minus headerHeight. With sideY 60, header 70
        // and trim 10, a 150-high body puts it at 200 and a 180-high one pins it at 230. When
        // sideY plus topOffset already passes 240, it goes below that point regardless.
        this.panelY = this.sideY + this.topOffset > 300 - this.headerHeight + this.bottomTrim ? this.sideY + this.topOffset - this.bottomTrim : (this.sideY + this.sheetMain.frames[6].height < 300 - this.headerHeight + this.bottomTrim ? this.sideY + this.sheetMain.frames[6].height - this.bottomTrim : 300 - this.headerHeight);
        this.centerX2 = (240 - this.sheetMain.frames[8].width) / 2;
        this.betPanelX = this.centerX2 + this.sheetMain.frames[9].x - this.cellOriginX;
        this.betPanelW = this.sheetMain.frames[9].width;
        this.betPanelY = this.panelY + this.sheetMain.frames[9].y - this.cellOriginY;
        this.betPanelH = this.sheetMain.frames[9].height;
        this.rightBtnX = this.panelX + this.sheetMain.frames[10].x - this.frameX0;
        this.rightBtnW = this.sheetMain.frames[10].width;
        this.rightBtnY = this.sideY + this.sheetMain.frames[10].y - this.frameY0;
        this.rightBtnH = this.sheetMain.frames[10].height;
        this.spinW = this.sheetMain.frames[15].width;
        this.tagX = this.centerX2 + this.sheetMain.frames[14].x - this.cellOriginX;
        this.tagW = this.sheetMain.frames[14].width;
        this.spinH = this.sheetMain.frames[15].height;
        this.tagY = this.panelY + this.sheetMain.frames[14].y - this.cellOriginY;
        this.spinX = this.centerX2 + this.sheetMain.frames[15].x - this.cellOriginX;
        this.spinY = this.panelY + this.sheetMain.frames[15].y - this.cellOriginY;
        this.hintX = this.centerX2 + this.sheetMain.frames[13].x - this.cellOriginX;
        this.hintY = this.panelY + this.sheetMain.frames[13].y - this.cellOriginY;
        this.hintW = this.sheetMain.frames[13].width;
        // The title is placed relative to frame 7, measured from y 0; drawTitle adds the side bar
        // height.
        this.titleX = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)21, (byte)7, false);
        this.titleY = SlotMachine.yPos(this.sheetMain, 0, (byte)21, (byte)7, false, 0);
        this.titleW = this.sheetMain.frames[21].width;
        this.titleH = this.sheetMain.frames[21].height;
        // Rows step by this height plus frameGap.
        this.rowHeight = this.sheetRoll.frames[4].height;
        // The window height less three symbol heights, split into four gaps: a 100-high window
        // with 28-high symbols gives (100 - 84) / 4 = 4.
        this.frameGap = (this.sheetRoll.frames[1].height - this.sheetRoll.frames[reelStrips[this.variant][0][0]].height * 3) / 4;
    }

    public final void paintBody(Graphics g) {
        // Clears the whole 240 by 300 screen with one color, then draws layers back to front.
        g.setColor(5248090);
        g.fillRect(0, 0, 240, 300);
        int sideBarHeight = this.hasSideBar ? this.sheetMain.frames[45].height : 0;
        // Top art only when it fits; the side bar sits at y 0 with frame 7 under it.
        if(this.fitsScreen) {
            if(this.hasSideBar) {
                Painter.drawSprite(g, this.sheetMain, 45, false, this.panelX, 0);
            }

            Painter.drawSprite(g, this.sheetMain, 7, false, this.panelX, sideBarHeight);
        }

        Painter.drawSprite(g, this.sheetMain, 6, false, this.panelX, this.sideY);
        Painter.drawSprite(g, this.sheetMain, 8, false, this.centerX2, this.panelY);
        // Below the bottom panel, frame 5 is tiled down to the screen bottom when room is left.
        int fillTop = this.panelY + this.headerHeight;
        int fillHeight;
        if((fillHeight = 300 - fillTop) > 0) {
            Painter.tileVertical(g, this.sheetMain, 5, fillTop, fillHeight, this.centerX2);
        }

        // Pressed overlays follow the pressTimes flags: 0 and 1 draw the bet buttons only while
        // pressed, and 2 to 4 switch the action buttons between up and down sprites.
        if(this.isFlagSet((byte)0)) {
            Painter.drawSprite(g, this.sheetAnim, 2, true, this.leftBtnX, this.leftLabelY);
        }

        if(this.isFlagSet((byte)1)) {
            Painter.drawSprite(g, this.sheetAnim, 2, false, this.leftLabelX, this.leftLabelY);
        }

        if(this.isFlagSet((byte)4)) {
            Painter.drawSprite(g, this.sheetAnim, 15, false, this.hintX, this.hintY);
        } else {
            Painter.drawSprite(g, this.sheetAnim, 14, false, this.hintX, this.hintY);
        }

        if(this.isFlagSet((byte)3)) {
            Painter.drawSprite(g, this.sheetAnim, 11, false, this.tagX, this.tagY);
        } else {
            Painter.drawSprite(g, this.sheetAnim, 10, false, this.tagX, this.tagY);
        }

        if(this.isFlagSet((byte)2)) {
            Painter.drawSprite(g, this.sheetAnim, 13, false, this.spinX, this.spinY);
        } else {
            Painter.drawSprite(g, this.sheetAnim, 12, false, this.spinX, this.spinY);
        }

        // Animates the bet box while it has focus in states 2 and 3.
        if((this.getPrimaryStat() == 3 || this.getPrimaryStat() == 2) && this.mode == 0) {
            Animation.drawMap(g, "2", "sm_common.anm3", false, this.rightBtnX + this.rightBtnW / 2, this.rightBtnY + this.rightBtnH / 2, this.time, this.statTimes[0], true, false);
        }

        if((this.variant == 2 || this.variant == 3) && this.getPrimaryStat() != 5) {
            int lineIndex = this.rowIndex << 2;
            Painter.drawSprite(g, this.sheetAnim, 34, false, this.cellPos[lineIndex], this.cellPos[lineIndex + 1]);
            Painter.drawSprite(g, this.sheetAnim, 34, false, this.cellPos[lineIndex + 2], this.cellPos[lineIndex + 3]);
            if(this.getPrimaryStat() == 3 && this.mode == 2) {
                g.setColor(243, 230, 56);
                int startY = this.cellPos[(this.rowIndex << 1 << 1) + 1] + (this.sheetMain.frames[23].height >> 1);
                int endY = this.cellPos[(this.rowIndex << 1 << 1) + 3] + (this.sheetMain.frames[23].height >> 1);
                g.drawLine(this.reelXs[0], startY, this.reelXs[this.reelXs.length - 1] + this.symbolWidth, endY);
            }
        }

        // During a nudge the selected reel is marked; up and down arrows show while it is being
        // turned, and left and right arrows around all reels while a reel is being chosen.
        if(this.getPrimaryStat() == 2 && this.getSecondaryStat() == 5 && this.getTertiaryStat() == 1) {
            Animation.drawMap(g, "3", "sm_common.anm3", false, this.reelXs[this.selectedReel] + this.symbolWidth / 2, this.reelY + this.symbolHeight / 2, this.time, this.statTimes[0], true, false);
            if(this.active) {
                Animation.drawMap(g, "8", "sm_common.anm3", true, this.reelXs[this.selectedReel] + this.symbolWidth / 2, this.reelY - 1, this.time, this.statTimes[0], true, false);
                Animation.drawMap(g, "9", "sm_common.anm3", true, this.reelXs[this.selectedReel] + this.symbolWidth / 2, this.reelY + this.symbolHeight + 1, this.time, this.statTimes[0], true, false);
            } else {
                Animation.drawMap(g, "7", "sm_common.anm3", true, this.reelXs[0] - 1, this.reelY + this.symbolHeight / 2, this.time, this.statTimes[0], true, false);
                Animation.drawMap(g, "7", "sm_common.anm3", false, this.reelXs[this.reelCount - 1] + this.symbolWidth + 1, this.reelY + this.symbolHeight / 2, this.time, this.statTimes[0], true, false);
            }
        }

        // The focused action button gets its highlight unless it is pressed, and arrows go on both
        // sides of it at the spin button's height.
        if(this.getPrimaryStat() == 3 && this.mode == 1) {
            int arrowX = 0;
            int buttonWidth = this.spinW;
            switch(this.cursor) {
            case 0:
                if(!this.isFlagSet((byte)2)) {
                    Painter.drawSprite(g, this.sheetAnim, 63, false, this.spinX, this.spinY);
                }

                arrowX = this.spinX;
                break;
            case 1:
                if(!this.isFlagSet((byte)3)) {
                    Painter.drawSprite(g, this.sheetAnim, 62, false, this.tagX, this.tagY);
                }

                arrowX = this.tagX;
                buttonWidth = this.tagW;
                break;
            case 2:
                if(!this.isFlagSet((byte)4)) {
                    Painter.drawSprite(g, this.sheetAnim, 64, false, this.hintX, this.hintY);
                }

                arrowX = this.hintX;
                buttonWidth = this.hintW;
                break;
            default:
                break;
            }

            Animation.drawMap(g, "7", "sm_common.anm3", true, arrowX - 1, this.spinY + this.spinH / 2, this.time, this.statTimes[0], true, false);
            Animation.drawMap(g, "7", "sm_common.anm3", false, arrowX + buttonWidth + 1, this.spinY + this.spinH / 2, this.time, this.statTimes[0], true, false);
        }

        // Reels roll only in state 1 and, through drawButtons, in states 5 and 6; the other states
        // show still reels at reelStops.
        switch(this.getPrimaryStat()) {
        case 1:
            this.drawAmount(g);
            this.drawBet(g);
            this.drawTitle(g, true);
            this.drawReels(g, true, this.time - this.statTimes[0]);
            if(!this.enabled) {
                this.paintGauge(g);
            }
            break;
        case 2:
            this.drawAmount(g);
            this.drawBet(g);
            this.drawReels(g, false, 0);
            this.drawTitle(g, true);
            break;
        case 3:
        case 7:
            this.drawAmount(g);
            this.drawBet(g);
            this.drawReels(g, false, 0);
            this.drawTitle(g, true);
            // keyframes holds groups of five ints with the fifth as a start time; a group is drawn
            // from that time on and skipped when its second and fourth values are equal.
            if(this.getPrimaryStat() == 7 && this.keyframes != null) {
                Animation spark = Animation.getMap("sm_common.anm3", "5");

                for(int i = 0; i < this.keyframes.length; i += 5) {
                    if(this.time >= this.keyframes[i + 4] && this.keyframes[i + 1] != this.keyframes[i + 3]) {
                        Animation.drawLayer(g, spark, false, this.keyframes[i], this.keyframes[i + 1], this.time, this.keyframes[i + 4], true, false);
                    }
                }

                Animation.drawLayer(g, Animation.getMap("sm_common.anm3", "4"), false, this.panelX + (this.panelWidth >> 1), 0, this.time, -1L, true, false);
            }

            // Countdown for state 3 when enabled is false: the bar shrinks over 3000 from the
            // state's start and is drawn only when it lands below the action buttons.
            if(this.getPrimaryStat() == 3 && !this.enabled) {
                int barX = this.panelX + (this.panelWidth - this.sheetMain.frames[5].width) / 2;
                int barHeight = Math.max(this.sheetMain.frames[5].height, this.speedFont.lineHeight);
                int textTop;
                if((textTop = 300 - barHeight) + barHeight > 300) {
                    textTop = 300 - barHeight;
                }

                int barY;
                if((barY = textTop + (barHeight - this.sheetMain.frames[5].height) / 2) > this.tagY + this.spinH) {
                    Painter.drawSprite(g, this.sheetMain, 5, false, barX, barY);
                }

                g.setColor(2957542);
                int remaining;
                String timeText;
                // The text shows seconds and hundredths: 2345 left gives "2:34", and 2050 gives
                // "2:05" through the padding zero.
                if((remaining = 3000 - this.time + this.statTimes[0]) > 0) {
                    g.fillRect(barX + 1, barY + 1, MathUtil.scale(this.sheetMain.frames[5].width - 2, MathUtil.toPercent(remaining, 3000)), barHeight - 2);
                    timeText = new StringBuffer().append("").append(remaining / 1000).append(':').append(remaining % 1000 < 100 ? "0" : "").append(remaining % 1000 / 10).toString();
                } else {
                    timeText = "0:00";
                }

                int textWidth = this.speedFont.textWidth(timeText);
                Painter.drawText(g, barX + (this.sheetMain.frames[5].width - textWidth) / 2, textTop + (barHeight - this.speedFont.lineHeight) / 2, timeText, this.speedFont);
            }
            break;
        case 5:
            this.drawButtons(g);
            break;
        case 6:
            this.drawButtons(g);
            break;
        default:
            break;

        }

        // The nudge popup is placed under the bet box, half its height lower.
        if(this.popup != null) {
            this.popup.paint(g, this.time, this.rightLabelY + this.rightBtnH2 + (this.rightBtnH2 >> 1), 300);
        }

        // Dialog kind 6 is the combination table, with comboImage drawn at the y that the dialog's
        // paint returns; anchor 20 is Graphics.TOP | Graphics.LEFT.
        if(this.dialog != null) {
            int dialogY = this.dialog.paint(g, this.time, this.selection, 300);
            int imageX = this.panelX + (this.panelWidth - this.comboImage.getWidth()) / 2;
            if(this.dialog.getKind() == 6) {
                g.drawImage(this.comboImage, imageX, dialogY, 20);
            }
        }

    }

    private void drawTitle(Graphics g, boolean unused) {
        // Animation "14" is drawn frozen at time 0, centered on frame 21 and moved down by the
        // side bar when present.
        if(!this.fitsScreen) {
            return;
        }
        int centerX = this.titleX + (this.titleW >> 1);
        int centerY = this.titleY + (this.titleH >> 1);
        if(this.hasSideBar) {
            centerY += this.sheetMain.frames[45].height;
        }

        Animation.drawMap(g, "14", this.effectPath, false, centerX, centerY, 0L, 0L, true, false);
    }

    private void drawButtons(Graphics g) {
        int x;
        int y;
        // Intro and exit effects at fixed frames; variant 2 has its own set and draws the top-art
        // effects only when the top art is shown.
        if(this.variant == 2) {
            if(this.fitsScreen) {
                int sideBarHeight = this.hasSideBar ? this.sheetMain.frames[45].height : 0;
                x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)32, (byte)7, true);
                y = SlotMachine.yPos(this.sheetMain, 0, (byte)32, (byte)7, true, sideBarHeight);
                Animation.drawMap(g, "4", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
                x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)34, (byte)6, true);
                Animation.drawMap(g, "4", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
                x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)21, (byte)7, true);
                y = SlotMachine.yPos(this.sheetMain, 0, (byte)21, (byte)7, true, sideBarHeight);
                Animation.drawMap(g, "14", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
                x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)31, (byte)6, true);
                y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)31, (byte)6, true, sideBarHeight);
                Animation.drawMap(g, "9", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
                x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)33, (byte)6, true);
                Animation.drawMap(g, "9", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            }

            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)23, (byte)6, true);
            y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)23, (byte)6, true, 0);
            Animation.drawMap(g, "2", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)26, (byte)6, true);
            Animation.drawMap(g, "2", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)24, (byte)6, true);
            y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)24, (byte)6, true, 0);
            Animation.drawMap(g, "2", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)27, (byte)6, true);
            Animation.drawMap(g, "2", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)25, (byte)6, true);
            y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)25, (byte)6, true, 0);
            Animation.drawMap(g, "2", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)28, (byte)6, true);
            Animation.drawMap(g, "2", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)37, (byte)6, true);
            y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)37, (byte)6, true, 0);
            Animation.drawMap(g, "1", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)38, (byte)6, true);
            Animation.drawMap(g, "1", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)39, (byte)6, true);
            y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)39, (byte)6, true, 0);
            Animation.drawMap(g, "1", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)40, (byte)6, true);
            Animation.drawMap(g, "1", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
        } else {
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)39, (byte)6, true);
            y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)39, (byte)6, true, 0);
            Animation.drawMap(g, "8", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
            x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)40, (byte)6, true);
            y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)40, (byte)6, true, 0);
            Animation.drawMap(g, "8", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            if(this.variant != 3) {
                x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)37, (byte)6, true);
                y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)37, (byte)6, true, 0);
                Animation.drawMap(g, "9", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
                x = SlotMachine.xPos(this.sheetMain, this.panelX, (byte)38, (byte)6, true);
                y = SlotMachine.yPos(this.sheetMain, this.sideY, (byte)38, (byte)6, true, 0);
                Animation.drawMap(g, "9", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
            }

            x = this.leftLabelX + (this.leftBtnW >> 1);
            y = this.leftLabelY + (this.leftBtnH >> 1);
            Animation.drawMap(g, "2", this.effectPath, false, x, y, this.time, this.statTimes[0], true, false);
            x = this.leftBtnX + (this.leftBtnW >> 1);
            Animation.drawMap(g, "2", this.effectPath, true, x, y, this.time, this.statTimes[0], true, false);
        }

        // These states last 2000, the time the first reel rolls, so every reel rolls for the whole
        // state.
        this.drawReels(g, true, this.time - this.statTimes[0]);
    }

    // Horizontal position of a frame relative to an anchor frame, optionally at its center.
    private static int xPos(SpriteEntry sheet, int origin, byte frame, byte anchor, boolean centered) {
        // Example: a frame at x 50 with its anchor at 10 and origin 20 gives 60, or 75 when
        // centered and 30 wide.
        int x = origin + (sheet.frames[frame].x - sheet.frames[anchor].x);
        if(centered) {
            x += sheet.frames[frame].width >> 1;
        }

        return x;
    }

    // Vertical position of a frame relative to an anchor frame, optionally at its center, plus an offset.
    private static int yPos(SpriteEntry sheet, int origin, byte frame, byte anchor, boolean centered, int offset) {
        // The offset is added after centering; drawButtons passes the side bar height here.
        int y = origin + (sheet.frames[frame].y - sheet.frames[anchor].y);
        if(centered) {
            y += sheet.frames[frame].height >> 1;
        }

        return offset + y;
    }

    private void drawReels(Graphics g, boolean rolling, int elapsedTime) {
        for(int reel = 0; reel < this.reelCount; ++reel) {
            // Reel i rolls until 2000 + i * 1500, so reels stop left to right 1500 apart; a
            // stopped reel shows three symbols from its stop.
            if(rolling && elapsedTime <= 2000 + reel * 1500) {
                int x = this.reelX(reel);
                Animation.drawMap(g, "roll", this.animPath, false, x, this.reelY, this.time, this.statTimes[0], true, false);
            } else {
                int x = this.reelX(reel);

                for(int row = 0; row < 3; ++row) {
                    // Rows step down from reelY by rowHeight plus frameGap.
                    int y = this.reelY + row * (this.rowHeight + this.frameGap);
                    Painter.drawSprite(g, this.sheetRoll, this.reelSymbol(reel, row), false, x, y);
                }
            }
        }

    }

    private int reelSymbol(int reel, int row) {
        byte[] strip = reelStrips[this.variant][reel];
        // floorMod keeps the index in range for any stop: on a 6-long strip, stop -1 with row 0
        // reads entry 5, and stop 7 with row 2 reads entry 3.
        return strip[StringUtil.floorMod(this.reelStops[reel] + row, strip.length)];
    }

    private int reelX(int reel) {
        // The width is read from entry number reel of reel 0's strip; the inset is half the width
        // difference, so a 34-wide symbol in a 40-wide slot moves 3 right.
        byte symbol = reelStrips[this.variant][0][reel];
        int inset = this.sheetMain.frames[1].width - this.sheetRoll.frames[symbol].width >> 1;
        return this.reelXs[reel] + inset;
    }

    private boolean isFlagSet(byte index) {
        // Reads pressTimes directly, so it must not run before event 80 creates it.
        if(this.pressTimes[index] >= 0) {
            return true;
        }
        return false;
    }

    private void drawAmount(Graphics g) {
        if(this.amountText != null) {
            // The balance is right-aligned one pixel inside the betPanel box, with "$" at its left
            // edge, both centered vertically.
            Painter.drawText(g, this.betPanelX + this.betPanelW - this.amountTextWidth - 1, this.betPanelY + (this.betPanelH - this.amountFont.lineHeight) / 2, this.amountText, this.amountFont);
        }

        Painter.drawText(g, this.betPanelX + 1, this.betPanelY + (this.betPanelH - this.amountFont.lineHeight) / 2, "$", this.amountFont);
    }

    private void drawBet(Graphics g) {
        if(this.speedFont != null) {
            // The current bet is right-aligned in the rightBtn box with "$" at its left; nothing
            // is drawn until event 25 creates speedFont.
            Painter.drawText(g, this.rightBtnX + this.rightBtnW - this.speedTextWidth - 1, this.rightBtnY + (this.rightBtnH - this.speedFont.lineHeight) / 2, this.speedText, this.speedFont);
            Painter.drawText(g, this.rightBtnX + 1, this.rightBtnY + (this.rightBtnH - this.speedFont.lineHeight) / 2, "$", this.speedFont);
        }

    }

    public final void release() {
        super.release();
        // Each sheet is unloaded and nulled, so a second call skips it.
        if(this.sheetMain != null) {
            ResourceLoader.unloadEntry(this.sheetMain);
            this.sheetMain = null;
        }

        if(this.sheetRoll != null) {
            ResourceLoader.unloadEntry(this.sheetRoll);
            this.sheetRoll = null;
        }

        if(this.sheetAnim != null) {
            ResourceLoader.unloadEntry(this.sheetAnim);
            this.sheetAnim = null;
        }

        this.pressTimes = null;
        this.cellPos = null;
        this.reelXs = null;
        Animation.unloadMap(this.effectPath);
        Animation.unloadMap(this.animPath);
        this.popup = null;
        ResourceLoader.releaseImage(this.comboPath);
        this.comboPath = null;
        this.comboImage = null;
        this.reelStops = null;
    }

    public final void onTap(int key) {
        // Keys 50, 52, 53, 54, 56 and 42 are the keypad keys 2, 4, 5, 6, 8 and *; -21 opens the
        // pause menu in both states.
        switch(this.getPrimaryStat()) {
        case 2:
            // In state 2 keys are taken only during the nudge-or-bet step; key 42 opens the
            // combination table.
            if(this.getSecondaryStat() == 5) {
                if(key == -21) {
                    GameSystem.showPauseMenu(true, false);
                    return;
                }

                if(key == 42) {
                    this.onFrame();
                    return;
                }

                // Bet change: 4 and 6 move the bet, and 5 passes to the popup, which update checks
                // to end state 2.
                if(this.getTertiaryStat() == 2) {
                    switch(key) {
                    case 52:
                        this.lowerBet();
                        return;
                    case 53:
                        this.popup.release(this.time);
                        return;
                    case 54:
                        this.raiseBet();
                        return;
                    default:
                        return;
                    }
                }

                // Nudge: 4 and 6 pick a reel, and 5 starts turning it, saving its stop in step;
                // while turning, 2 and 8 move it, 5 passes to the popup, and -22 puts the saved
                // stop back.
                switch(key) {
                case -22:
                    if(this.active) {
                        this.reelStops[this.selectedReel] = this.step;
                        this.showMessage(ResourceLoader.getString(54), false);
                        this.active = false;
                        GameSystem.setSoftKeys((byte)10, (byte)-1);
                    }
                    return;
                case 50:
                    if(this.active) {
                        this.turnReel(false);
                    }
                    return;
                case 52:
                    if(!this.active) {
                        this.moveCursor(false);
                    }
                    return;
                case 53:
                    if(!this.active) {
                        this.active = true;
                        this.showMessage(ResourceLoader.getString(55), true);
                        GameSystem.setSoftKeys((byte)10, (byte)10);
                        this.step = this.reelStops[this.selectedReel];
                        return;
                    }

                    this.popup.release(this.time);
                    return;
                case 54:
                    if(!this.active) {
                        this.moveCursor(true);
                    }
                    return;
                case 56:
                    if(this.active) {
                        this.turnReel(true);
                    }
                    return;
                default:
                    return;
                }
            }
            break;
        case 3:
            switch(key) {
            case -21:
                GameSystem.showPauseMenu(true, false);
                return;
            case 42:
                this.onFrame();
                return;
            case 50:
            case 56:
                // Variants 2 and 3 cycle focus among three areas: key 2 goes 1, 0, 2, 1 and key 8
                // the other way; other variants toggle between the bet box and the buttons.
                switch(this.variant) {
                case 2:
                case 3:
                    if(this.mode == 1) {
                        this.mode = key == 50 ? (byte)0 : (byte)2;
                    } else if(this.mode == 0) {
                        this.mode = key == 50 ? (byte)2 : (byte)1;
                    } else if(this.mode == 2) {
                        this.mode = key == 50 ? (byte)1 : (byte)0;
                    }
                    break;
                default:
                    if(this.mode == 1) {
                        this.mode = 0;
                    } else {
                        this.mode = 1;
                    }
                    break;
                }
                return;
            case 52:
                // Key 4 lowers the bet, moves button focus left with wrap, or picks the previous
                // line with wrap, depending on focus.
                if(this.mode == 0) {
                    this.lowerBet();
                    return;
                }

                if(this.mode == 1) {
                    switch(this.cursor) {
                    case 0:
                        this.cursor = 2;
                        break;
                    case 1:
                        this.cursor = 0;
                        break;
                    case 2:
                        this.cursor = 1;
                        break;
                    default:
                        break;
                    }

                    return;
                }

                if(this.mode == 2 && --this.rowIndex < 0) {
                    this.rowIndex = (byte)(this.rowCount - 1);
                }
                return;
            case 53:
                switch(this.mode) {
                case 1:
                    // Actions start only when none is pending (secondary 0); the flag is marked
                    // first so the pressed sprite shows for 120 before update acts.
                    if(this.getSecondaryStat() == 0) {
                        switch(this.cursor) {
                        case 0:
                            this.markTime((byte)2);
                            this.setSecondaryStat((byte)1);
                            break;
                        case 1:
                        case 2:
                            // The max-bet button raises the bet to maxSpeed before the balance
                            // check; a balance below the bet shows message 32 and starts no spin.
                            if(this.cursor == 2) {
                                this.setSpeed(this.maxSpeed);
                                this.markTime((byte)4);
                            } else {
                                this.markTime((byte)3);
                            }

                            if(this.amount < this.speed) {
                                this.showMessage(ResourceLoader.getString(32));
                                return;
                            }

                            // The bet is taken now, before the roll; secondary 2 or 3 tells update
                            // which flag to wait on.
                            this.addAmount(-this.speed);
                            this.setSecondaryStat(this.cursor == 2 ? (byte)3 : (byte)2);
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 2:
                    if(++this.rowIndex >= this.rowCount) {
                        this.rowIndex = 0;
                    }
                    break;
                default:
                    break;
                }
                return;
            case 54:
                // Key 6 mirrors key 4: raise the bet, move focus right with wrap, or pick the next
                // line.
                if(this.mode == 0) {
                    this.raiseBet();
                    return;
                }

                if(this.mode == 1) {
                    switch(this.cursor) {
                    case 0:
                        this.cursor = 1;
                        break;
                    case 1:
                        this.cursor = 2;
                        break;
                    case 2:
                        this.cursor = 0;
                        break;
                    default:
                        break;
                    }

                    return;
                }

                if(this.mode == 2 && ++this.rowIndex >= this.rowCount) {
                    this.rowIndex = 0;
                }
                return;
            default:
                return;
            }
        default:
            break;
        }

    }

    private void turnReel(boolean down) {
        // Down lowers the stop by one and up raises it; reelSymbol wraps any value.
        this.reelStops[this.selectedReel] += down ? -1 : 1;
    }

    private void moveCursor(boolean forward) {
        // Forward past the last reel returns to 0, and back from 0 goes to reelCount - 1.
        if(forward && ++this.selectedReel >= this.reelCount) {
            this.selectedReel = 0;
        }

        if(!forward && --this.selectedReel < 0) {
            this.selectedReel = (byte)(this.reelCount - 1);
        }
    }

    private void markTime(byte index) {
        // Does nothing before event 80 allocates pressTimes.
        if(this.pressTimes != null) {
            this.pressTimes[index] = this.time;
        }
    }

    private void raiseBet() {
        // At 10 with accel 1, the raise to 11 is refused and no press is marked.
        if(this.speed + this.accel > this.maxSpeed) {
            return;
        }
        this.speed += this.accel;
        this.setSpeed(this.speed);
        this.markTime((byte)1);
    }

    private void lowerBet() {
        // Same bound at baseSpeed; flag 0 shows the lower button pressed.
        if(this.speed - this.accel < this.baseSpeed) {
            return;
        }
        this.speed -= this.accel;
        this.setSpeed(this.speed);
        this.markTime((byte)0);
    }

    // With probability lowChance / 100000 the reels are turned to show a winning line,
    // otherwise random stops are drawn until nothing pays.
    private void spin() {
        // The fallback loop below keeps drawing until calcPayout is not positive, so for variant 2
        // a negative result from runs of 26 or 29 is also kept.
        if(MathUtil.random(100000) < this.lowChance) {
            // Every strip of a variant holds the same symbols, each once, so each one-step search
            // below ends within one turn of the strip.
            int symbol = this.pickSymbol();
            switch(this.reelCount) {
                case 3:
                    {
                        // Variant 1 aims at one of its three paying lines: the middle row (rows 1,
                        // 1, 1) or a diagonal (0, 1, 2 or 2, 1, 0), as calcPayout checks.
                        if(this.variant == 1) {
                            int diagonal = MathUtil.random(3);
                            int firstRow;
                            switch(diagonal) {
                                case 0:
                                    firstRow = 1;
                                    break;
                                case 1:
                                    firstRow = 0;
                                    break;
                                default:
                                    firstRow = 2;
                                    break;
                            }
                            // Each reel advances at least one step and keeps going until the
                            // symbol shows in the wanted row.
                            do {
                                this.reelStops[0]++;
                            } while(this.reelSymbol(0, firstRow) != symbol);
                            do {
                                this.reelStops[1]++;
                            } while(this.reelSymbol(1, 1) != symbol);
                            int lastRow;
                            switch(diagonal) {
                                case 0:
                                    lastRow = 1;
                                    break;
                                case 1:
                                    lastRow = 2;
                                    break;
                                default:
                                    lastRow = 0;
                                    break;
                            }
                            do {
                                this.reelStops[2]++;
                            } while(this.reelSymbol(2, lastRow) != symbol);
                            return;
                        }
                        // Other three-reel machines aim at the chosen line: rowIndex 0 to 2 are
                        // straight rows, 3 reads rows 0, 1, 2 and 4 reads rows 2, 1, 0 across the
                        // reels.
                        byte line = this.rowIndex;
                        int firstRow;
                        switch(line) {
                            case 0:
                            case 3:
                                firstRow = 0;
                                break;
                            case 1:
                                firstRow = 1;
                                break;
                            default:
                                firstRow = 2;
                                break;
                        }
                        do {
                            this.reelStops[0]++;
                        } while(this.reelSymbol(0, firstRow) != symbol);
                        int middleRow;
                        switch(line) {
                            case 0:
                                middleRow = 0;
                                break;
                            case 1:
                            case 3:
                            case 4:
                                middleRow = 1;
                                break;
                            default:
                                middleRow = 2;
                                break;
                        }
                        do {
                            this.reelStops[1]++;
                        } while(this.reelSymbol(1, middleRow) != symbol);
                        int lastRow;
                        switch(line) {
                            case 0:
                            case 4:
                                lastRow = 0;
                                break;
                            case 1:
                                lastRow = 1;
                                break;
                            default:
                                lastRow = 2;
                                break;
                        }
                        do {
                            this.reelStops[2]++;
                        } while(this.reelSymbol(2, lastRow) != symbol);
                        break;
                    }
                case 5:
                    {
                        int attempts = 0;
                        // Five reels: symbols 26 and 29 cost money in calcPayout, so up to 15
                        // redraws try to avoid them.
                        for(; (symbol == 29 || symbol == 26) && attempts < 15; symbol = this.pickSymbol(), attempts++) {}
                        int roll;
                        int pattern;
                        // Win shape out of 100: 39 four in a row, 26 two pairs, 20 three in a row,
                        // 15 one pair.
                        if((roll = MathUtil.random(100)) < 39) {
                            pattern = 2;
                        } else if(roll < 65) {
                            pattern = 3;
                        } else if(roll < 85) {
                            pattern = 4;
                        } else {
                            pattern = 5;
                        }
                        switch(pattern) {
                            case 2:
                                {
                                    // Four in a row on reels 0 to 3 or 1 to 4; the fifth reel is
                                    // redrawn until it differs, so the run is exactly four.
                                    int start = MathUtil.random(1000) < 500 ? 0 : 1;
                                    int end = start + 4;
                                    for(int reel = start; reel < end; reel++) {
                                        do {
                                            this.reelStops[reel]++;
                                        } while(this.reelSymbol(reel, this.rowIndex) != symbol);
                                    }
                                    int freeReel = start == 0 ? 4 : 0;
                                    do {
                                        this.reelStops[freeReel] = MathUtil.random(reelStrips[this.variant][freeReel].length);
                                    } while(this.reelSymbol(freeReel, this.rowIndex) == symbol);
                                    return;
                                }
                            case 3:
                                {
                                    // Two pairs: the second symbol differs from the first and is
                                    // neither 26 nor 29; the pairs sit on reels 0-1 and 2-3, 0-1
                                    // and 3-4, or 1-2 and 3-4, and the leftover reel may match
                                    // neither.
                                    int index;
                                    byte secondSymbol;
                                    do {
                                        index = MathUtil.random(reelStrips[this.variant][0].length);
                                    } while((secondSymbol = reelStrips[this.variant][0][index]) == symbol || secondSymbol == 29 || secondSymbol == 26);
                                    int layout;
                                    int firstStart;
                                    int secondStart;
                                    int freeReel;
                                    if((layout = MathUtil.random(300)) < 100) {
                                        firstStart = 0;
                                        secondStart = 2;
                                        freeReel = 4;
                                    } else if(layout < 200) {
                                        firstStart = 0;
                                        secondStart = 3;
                                        freeReel = 2;
                                    } else {
                                        firstStart = 1;
                                        secondStart = 3;
                                        freeReel = 0;
                                    }
                                    int firstEnd = firstStart + 2;
                                    for(int reel = firstStart; reel < firstEnd; reel++) {
                                        do {
                                            this.reelStops[reel]++;
                                        } while(this.reelSymbol(reel, this.rowIndex) != symbol);
                                    }
                                    int secondEnd = secondStart + 2;
                                    for(int reel = secondStart; reel < secondEnd; reel++) {
                                        do {
                                            this.reelStops[reel]++;
                                        } while(this.reelSymbol(reel, this.rowIndex) != secondSymbol);
                                    }
                                    do {
                                        this.reelStops[freeReel] = MathUtil.random(reelStrips[this.variant][freeReel].length);
                                    } while(this.reelSymbol(freeReel, this.rowIndex) == symbol || this.reelSymbol(freeReel, this.rowIndex) == secondSymbol);
                                    return;
                                }
                            case 4:
                                {
                                    // Three in a row starting at reel 0, 1 or 2; the two other
                                    // reels must differ from the symbol and from each other, so
                                    // the run stays three and no second pair forms.
                                    int start;
                                    int freeA;
                                    int freeB;
                                    if((start = MathUtil.random(3)) == 0) {
                                        freeA = 3;
                                        freeB = 4;
                                    } else if(start == 1) {
                                        freeA = 0;
                                        freeB = 4;
                                    } else {
                                        freeA = 0;
                                        freeB = 1;
                                    }
                                    int end = start + 3;
                                    for(int reel = start; reel < end; reel++) {
                                        do {
                                            this.reelStops[reel]++;
                                        } while(this.reelSymbol(reel, this.rowIndex) != symbol);
                                    }
                                    int symbolA;
                                    int symbolB;
                                    do {
                                        this.reelStops[freeA] = MathUtil.random(reelStrips[this.variant][freeA].length);
                                        this.reelStops[freeB] = MathUtil.random(reelStrips[this.variant][freeB].length);
                                        symbolA = this.reelSymbol(freeA, this.rowIndex);
                                        symbolB = this.reelSymbol(freeB, this.rowIndex);
                                    } while(symbolA == symbol || symbolB == symbol || symbolA == symbolB);
                                    return;
                                }
                            default:
                                {
                                    // One pair on reels start and start + 1, with start 0 to 3;
                                    // the other three reels are redrawn until none shows the
                                    // symbol and all three differ.
                                    int start = MathUtil.random(4);
                                    int[] others = new int[3];
                                    int end = start + 2;
                                    for(int reel = start; reel < end; reel++) {
                                        do {
                                            this.reelStops[reel]++;
                                        } while(this.reelSymbol(reel, this.rowIndex) != symbol);
                                    }
                                    do {
                                        int filled = 0;
                                        for(int reel = 0; reel < 5; reel++) {
                                            if(reel < start || reel >= start + 2) {
                                                this.reelStops[reel] = MathUtil.random(reelStrips[this.variant][reel].length);
                                                others[filled++] = this.reelSymbol(reel, this.rowIndex);
                                            }
                                        }
                                    } while(StringUtil.contains(others, symbol) || others[0] == others[1] || others[0] == others[2] || others[1] == others[2]);
                                    return;
                                }
                        }
                    }
                default:
                    break;
            }
            return;
        }

        do {
            // Each stop is drawn within its own strip's length.
            for(int reel = 0; reel < this.reelCount; ++reel) {
                this.reelStops[reel] = MathUtil.random(reelStrips[this.variant][reel].length);
            }
        } while(this.calcPayout() > 0);
    }

    private int pickSymbol() {
        // Random reel, then random entry of its strip; since each strip holds every symbol of its
        // variant once, every symbol is equally likely.
        byte[] strip = reelStrips[this.variant][MathUtil.random(this.reelCount)];
        return strip[MathUtil.random(strip.length)];
    }

    private int calcPayout() {
        switch(this.variant) {
            // Variant 1 checks the middle row first, then either diagonal by its center symbol;
            // three 4s in the middle at bet 3 return 3 << 3 = 24.
            case 1:
                if(this.reelSymbol(0, 1) == this.reelSymbol(1, 1) && this.reelSymbol(0, 1) == this.reelSymbol(2, 1)) {
                    switch(this.reelSymbol(0, 1)) {
                        case 4:
                            return this.speed << 3;
                        case 7:
                            return this.speed << 1;
                        case 11:
                            return this.speed * 7;
                        case 14:
                            return this.speed * 3;
                        case 17:
                            return this.speed * 5;
                        case 20:
                            return this.speed;
                        default:
                            break;
                    }
                }

                // Diagonal multipliers differ from the middle row: 4 pays 7 times the bet here
                // against 8, and 17 pays 4 times against 5.
                if(this.reelSymbol(0, 0) == this.reelSymbol(1, 1) && this.reelSymbol(0, 0) == this.reelSymbol(2, 2) || this.reelSymbol(0, 2) == this.reelSymbol(1, 1) && this.reelSymbol(0, 2) == this.reelSymbol(2, 0)) {
                    switch(this.reelSymbol(1, 1)) {
                        case 4:
                            return this.speed * 7;
                        case 7:
                            return this.speed << 1;
                        case 11:
                            return this.speed * 5;
                        case 14:
                            return this.speed * 3;
                        case 17:
                            return this.speed << 2;
                        case 20:
                            return this.speed;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                {
                    // Variant 2 reads only the chosen row across the five reels.
                    int[] symbols = new int[this.reelCount];
                    for(int reel = 0; reel < symbols.length; reel++) {
                        symbols[reel] = this.reelSymbol(reel, this.rowIndex);
                    }
                    // Collect runs of equal adjacent symbols as {symbol, length}.
                    Vector runs = new Vector(2);
                    // current starts at -1, which no symbol equals, so the first reel opens a run;
                    // a run is recorded when a different symbol ends it and once more after the
                    // loop. Example: [7, 7, 7, 4, 4] gives {7, 3} and {4, 2}.
                    int current = -1;
                    int length = 0;
                    for(int reel = 0; reel < symbols.length; reel++) {
                        if(current == symbols[reel]) {
                            length++;
                        } else {
                            if(length > 1) {
                                runs.addElement(new int[]{current, length});
                            }
                            length = 1;
                            current = symbols[reel];
                        }
                    }
                    if(length > 1) {
                        runs.addElement(new int[]{current, length});
                    }
                    int total = 0;
                    for(int i = 0; i < runs.size(); i++) {
                        int[] run = (int[])runs.elementAt(i);
                        // Runs of 26 or 29 subtract and all others add, with MathUtil.scale of the
                        // bet by 100, 150, 200, 500 for losses and 150, 250, 500, 1000 for wins at
                        // lengths 2 to 5; the example above adds scale(speed, 250) and
                        // scale(speed, 150).
                        switch(run[0]) {
                            case 26:
                            case 29:
                                if(run[1] < 3) {
                                    total -= MathUtil.scale(this.speed, 100);
                                } else if(run[1] < 4) {
                                    total -= MathUtil.scale(this.speed, 150);
                                } else if(run[1] < 5) {
                                    total -= MathUtil.scale(this.speed, 200);
                                } else if(run[1] < 6) {
                                    total -= MathUtil.scale(this.speed, 500);
                                }
                                break;
                            default:
                                if(run[1] < 3) {
                                    total += MathUtil.scale(this.speed, 150);
                                } else if(run[1] < 4) {
                                    total += MathUtil.scale(this.speed, 250);
                                } else if(run[1] < 5) {
                                    total += MathUtil.scale(this.speed, 500);
                                } else if(run[1] < 6) {
                                    total += MathUtil.scale(this.speed, 1000);
                                }
                                break;
                        }
                    }
                    return total;
                }
            case 3:
                {
                    int[] symbols = new int[this.reelCount];
                    // Variant 3 reads the chosen line: 0 to 2 are straight rows, 3 and 4 the two
                    // diagonals.
                    switch(this.rowIndex) {
                        case 0:
                        case 1:
                        case 2:
                            symbols[0] = this.reelSymbol(0, this.rowIndex);
                            symbols[1] = this.reelSymbol(1, this.rowIndex);
                            symbols[2] = this.reelSymbol(2, this.rowIndex);
                            break;
                        case 3:
                            symbols[0] = this.reelSymbol(0, 0);
                            symbols[1] = this.reelSymbol(1, 1);
                            symbols[2] = this.reelSymbol(2, 2);
                            break;
                        case 4:
                            symbols[0] = this.reelSymbol(0, 2);
                            symbols[1] = this.reelSymbol(1, 1);
                            symbols[2] = this.reelSymbol(2, 0);
                            break;
                        default:
                            break;
                    }

                    // Only three of a kind pays, by symbol; 20 and 32 return the bet itself.
                    if(symbols[0] == symbols[1] && symbols[0] == symbols[2]) {
                        switch(symbols[0]) {
                            case 4:
                                return MathUtil.scale(this.speed, 1000);
                            case 7:
                                return MathUtil.scale(this.speed, 800);
                            case 11:
                                return MathUtil.scale(this.speed, 700);
                            case 14:
                                return MathUtil.scale(this.speed, 200);
                            case 17:
                                return MathUtil.scale(this.speed, 400);
                            case 20:
                            case 32:
                                return this.speed;
                            case 23:
                                return MathUtil.scale(this.speed, 300);
                            case 26:
                                return MathUtil.scale(this.speed, 600);
                            case 29:
                                return MathUtil.scale(this.speed, 500);
                            default:
                                break;
                        }
                    }
                    break;
                }
            default:
                break;
        }

        return 0;
    }

    protected final void openDialog(DialogMenu menu, String title, String text) {
        super.openDialog(menu, title, text);
        // A selection below 0 is replaced by MathUtil.scale(300, 50); callers set -1 beforehand to
        // get that value.
        if(this.selection < 0) {
            this.selection = MathUtil.scale(300, 50);
        }

    }

    private void showMessage(String message, boolean immediate) {
        // Each message replaces the popup with a kind 0 box with back and soft keys turned off;
        // immediate uses pressAt and otherwise press, both at the current time.
        this.popup = new DialogMenu((byte)0);
        this.popup.disableBack();
        this.popup.hideSoftKeys();
        this.popup.setText(message);
        if(immediate) {
            this.popup.pressAt(this.time);
            return;
        }
        this.popup.press(this.time);
    }

    private void showResult(boolean canRetry) {
        // String 34 for a loss and 33 otherwise; '{' becomes the payout and '}' the balance after
        // adding it, so a payout of 24 on 100 shows 24 and 124.
        String template = this.tick < 0 ? ResourceLoader.getString(34) : ResourceLoader.getString(33);
        String text = StringUtil.replaceChar(template, '{', new StringBuffer().append("").append(this.tick).toString());
        text = StringUtil.replaceChar(text, '}', new StringBuffer().append("").append(this.amount + this.tick).toString());
        this.dialog = new DialogMenu((byte)4);
        // canRetry sets the second flag of setOptions; the choices are handled in onDialogClosed
        // under kind 4.
        this.dialog.setOptions(true, canRetry, true, true, new int[]{62, 68, 63, 63, 84, 84}, new String[]{ResourceLoader.getString(35), ResourceLoader.getString(36), ResourceLoader.getString(37)});
        this.selection = -1;
        this.openDialog(this.dialog, ResourceLoader.getString(38), text);
    }

    public final void onFrame() {
        switch(this.getPrimaryStat()) {
            case 2:
            case 3:
                // Opens the table only when no dialog or popup is up; selection is 300 less
                // MathUtil.scale of the image height by 120, clamped at 0.
                if(this.dialog == null && this.popup == null) {
                    this.dialog = new DialogMenu((byte)6);
                    this.selection = 300 - MathUtil.scale(this.comboImage.getHeight(), 120);
                    if(this.selection < 0) {
                        this.selection = 0;
                    }

                    this.openDialog(this.dialog, ResourceLoader.getString(72), null);
                }
                break;
            default:
                break;
        }
    }

    private void addGaugeGain(int elapsedTime) {
        // Passes the time spent before a spin to addGain with 3000, the same span as the state 3
        // countdown bar.
        super.addGain(elapsedTime, 3000);
    }

    public final String getName() {
        // Display name from string 76.
        return ResourceLoader.getString(76);
    }

    public final byte getVariant() {
        return this.variant;
    }

    public final void setLowChance(byte ignored) {
        // Sets the forced-win chance to 25000 of 100000, whatever the argument.
        this.lowChance = 25000;
    }
}

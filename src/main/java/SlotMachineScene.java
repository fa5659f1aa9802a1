/*
 * Runs a slot-machine round for machine kinds 1 to 3, whose reel strips are in reelStrips.
 * Numbered load steps fetch the per-kind sheets, fonts and animations, then layoutReels places the
 * frame on a 360 by 600 screen. A state byte in states[0] drives the round, and update, setState,
 * onKey, onPointer and the dialog callbacks all read and change it. spin fixes the final reel
 * offsets up front: it either forces a win on the chosen payline or rerolls until the payout is
 * not positive, and drawReels only animates each reel until its stop time. computePayout then
 * prices the visible symbols against the bet in value, and the result dialogs lead back through
 * onDialogResult to credit the win, nudge a reel, change the bet and re-evaluate, or finish.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotMachineScene extends Scene {
    /**
     * Machine kind from the constructor. It picks the row of reelStrips, the branch of
     * computePayout and spin, and the number in every per-kind file name. Kind 0 has no strips.
     */
    private byte machineType = 0;
    /**
     * Frame sheet. Part 6 is the origin for reel-area parts and part 8 for bottom-panel parts;
     * layoutReels turns their rectangles into the coordinate fields below.
     */
    private SpriteEntry frameSheet;
    /**
     * Reel symbol sheet, indexed by strip values for the middle row and by those values plus 1 or
     * 2 for the top and bottom rows (see symbolAt).
     */
    private SpriteEntry rollSheet;
    /**
     * Button and marker sprites; pressed and released looks come in pairs such as 10/11, 12/13 and
     * 14/15, chosen in paint through isHeld.
     */
    private SpriteEntry effectSheet;

    /**
     * Instruction popup for nudge and bet-change modes. Confirming it ends the mode in update, and
     * setState clears it whenever the state leaves 2.
     */
    private DialogMenu popup;

    /**
     * Drawn beneath the kind-6 dialog that openMenu opens, at the y that the dialog's paint
     * returns.
     */
    private Image combinationImage;

    private String combinationImageName;

    private String effectAnimFile = "";

    private String objectFile = "";

    private String slotAnimFile = "";

    /**
     * Either 3 or 5; gives the length of reelX and reelOffsets and the number of strips used for
     * the kind.
     */
    private int reelCount;

    /**
     * True when the panel stack above the frame (part 7, plus part 45 when kept) fits within the
     * 600-high screen; the panel, the labels and some spin animations are drawn only then.
     */
    private boolean panelFits;

    /**
     * Whether part 45 exists and is kept above part 7; layoutReels drops it when the stack would
     * otherwise not fit.
     */
    private boolean hasExtraPanel;

    private int frameTopHeight;

    private int frameBottomHeight;

    private int reelAreaWidth;

    private int reelAreaX;

    private int reelAreaY;

    private int bottomPanelY;

    private int bottomPanelX;

    private int frameOriginX;

    private int frameOriginY;

    private int bottomOriginX;

    private int bottomOriginY;

    private int topBarHeight;

    /**
     * Left x of each reel slot; neighbouring slots are one symbol width plus 4 apart.
     */
    private int[] reelX;

    private int symbolWidth;

    private int symbolHeight;

    private int reelY;

    private int leverX;

    private int leftButtonX;

    private int buttonY;

    private int leverWidth;

    private int leverHeight;

    private int bottomY;

    private int bottomHeight;

    private int sideX;

    private int sideY;

    private int sideWidth;

    private int sideHeight;

    private int startButtonX;

    private int startButtonY;

    private int stopButtonX;

    private int stopButtonY;

    private int hintX;

    private int hintY;

    private int timerHeight;

    private int labelX;

    private int labelY;

    private int labelWidth;

    private int labelHeight;

    private int subLabelX;

    private int subLabelY;

    private int subLabelWidth;

    private int subLabelHeight;

    private int betButtonX;

    private int betButtonY;

    private int betButtonWidth;

    private int betButtonHeight;

    private int rollSymbolHeight;

    private int rollSymbolGap;

    /**
     * Number of hold timers: two bet buttons and three action buttons.
     */
    private byte holdCount;

    /**
     * Time each button was last pressed, or -1 once more than 120 units have passed. Indexes 0 and
     * 1 are lower and raise bet, and 2 to 4 are the three action buttons. Null until load step 80.
     */
    private int[] holdTimers;

    /**
     * Focus area in state 3: 0 bet controls, 1 action buttons, 2 payline choice. Paint also reads
     * it in state 2, where bet-change mode sets it to 0.
     */
    private byte phase;

    /**
     * Focused action button in phase 1: 0 leads to state 6, 1 spins at the current bet, 2 spins at
     * maxValue.
     */
    private byte subPhase;

    /**
     * Reel picked in nudge mode; onKey and onPointer keep it in 0 to reelCount - 1.
     */
    private byte selectedReel;

    /**
     * Selected payline. Values 0 to 2 are rows, and on machine 3 values 3 and 4 are the diagonals;
     * machine 1 ignores it in spin and computePayout.
     */
    private byte symbolIndex;

    private byte symbolCount;

    /**
     * Line marker coordinates, symbolCount * 4 entries: 12 for three lines and 20 for five.
     */
    private int[] symbolPositions;

    /**
     * Consecutive accepted positive results; reset to 0 by an accepted result that is zero or
     * negative.
     */
    private short winStreak;

    /**
     * Set to 29 * 1000 = 29000 in the constructor, so spin forces a win when its draw below 100000
     * is under 29000, about 29 times in 100.
     */
    private int winChance;

    /**
     * Each reel's position on its strip; row j shows entry offset + j, wrapped. spin only
     * increments or re-randomizes it, while changeOffset can also decrease it, so it can go below
     * zero.
     */
    private int[] reelOffsets;

    /**
     * One strip of symbol ids per reel, for each machine kind. Every strip of a kind holds each of
     * that kind's symbols exactly once (6 on kind 1, 10 on kinds 2 and 3), so each do-while in
     * spin that searches for a symbol ends within one strip length.
     */
    private static final byte[][][] reelStrips = {
            // kind 0
            null,
            // kind 1
            {{4, 7, 17, 11, 14, 20}, {14, 4, 11, 7, 20, 17}, {17, 20, 14, 7, 11, 4}},
            // kind 2, five reels
            {{29, 17, 11, 7, 26, 23, 4, 32, 20, 14}, {17, 29, 7, 11, 23, 26, 32, 4, 14, 20},
                    {4, 20, 17, 7, 29, 23, 11, 32, 26, 14}, {32, 4, 14, 17, 20, 29, 7, 11, 23, 26},
                    {23, 11, 26, 14, 4, 32, 17, 20, 7, 29}},
            // kind 3
            {{4, 7, 11, 32, 17, 20, 23, 29, 14, 26},
                    {32, 11, 7, 4, 26, 23, 17, 29, 14, 20}, {17, 14, 29, 20, 23, 4, 26, 7, 32, 11}}};

    /**
     * Takes the machine kind and builds that kind's object and animation file names from it. It
     * sets the reel and payline counts and the win chance, and sizes the per-reel and per-line
     * arrays. The sheets themselves arrive later in onLoadStep.
     */
    public SlotMachineScene(byte eventParam, int timeStart) {
        super(timeStart);
        this.machineType = eventParam;
        objectFile = StringUtil.fill("slotmashine{.obj", '{', "" + eventParam);
        effectAnimFile = StringUtil.fill("slot_eff{.anm3", '{', "" + eventParam);
        slotAnimFile = StringUtil.fill("slot_anm{.anm3", '{', "" + eventParam);
        // Kind 2 has five reels but only the three row paylines; kind 3 has three reels with five
        // paylines (three rows and two diagonals); all other kinds have three of each.
        switch (eventParam) {
            // kind 2 has 5 reels
            case 2:
                reelCount = 5;
                symbolCount = 3;
                winChance = 29;
                break;

            case 3:
                symbolCount = 5;
                reelCount = 3;
                winChance = 29;
                break;

            default:
                symbolCount = (byte) (reelCount = 3);
                winChance = 29;
                break;
        }

        // Start on the middle row, which is also the only line that matters for machine 1's forced
        // wins.
        symbolIndex = 1;
        winChance *= 1000;
        reelX = new int[reelCount];
        // Four ints per payline: 12 entries for three lines, 20 for five.
        symbolPositions = new int[symbolCount << 1 << 1];
        // Bets run from 1 to 10 in steps of 1; raiseBet and lowerBet keep value inside this range.
        minValue = 1;
        maxValue = 10;
        step = 1;
        holdCount = 5;
        reelOffsets = new int[reelCount];
        maxX = 14;
        maxY = 7;
    }

    @Override
    public final boolean update(int time) {
        super.update(time);

        // Expire presses: once a press is more than 120 units old, isHeld turns false, the pressed
        // sprite goes and any state-3 action waiting on that button fires in the switch below.
        if (holdTimers != null) {
            for (int i = 0; i < holdTimers.length; i++) {
                if (this.time - holdTimers[i] > 120) {
                    holdTimers[i] = -1;
                }
            }
        }

        // Rounds move 0 to 5 at once. States 5 and 6 show drawSpinAnimations for 2000 units and
        // then go to 3 and 4. State 1 is the spin, 2 the post-spin menu and its modes, 3 waits for
        // input, and 7 plays the win effect.
        switch (states[0]) {
            case 0:
                setState((byte) 5);
                break;

            case 1:
                // The last reel stops at 2000 + (reelCount - 1) * 1500 in drawReels, and this
                // waits one more 1500 interval: 6500 units with 3 reels, 9500 with 5. A kind-4
                // dialog still open holds the round here.
                if ((time - stateTimes[0]) > 2000 + reelCount * 1500) {
                    if (dialog == null || dialog.getKind() != 4) {
                        pushState((byte) 0);
                        // The payout is priced on the offsets spin already fixed, so the animation
                        // never changes the result.
                        lastWin = computePayout();
                        finishSpin(lastWin);
                    }
                }
                break;

            case 2:
                switch (getPhase()) {
                    case 5:
                        // Ends nudge or bet-change mode once the player confirms the popup, then
                        // re-prices the reels and reports the change.
                        if (popup.isConfirmed()) {
                            popup = null;
                            setState((byte) 3);
                            phase = 1;
                            // delta is the outcome before the change: the earlier win, or the
                            // stake startValue (recorded in setState(1)) negated.
                            int delta = lastWin == 0 ? -startValue : lastWin;
                            lastWin = computePayout();
                            int winValue = (lastWin == 0) ? -value : lastWin;
                            // When the new result still loses, the stake is corrected to the
                            // current bet. With 5 staked and the bet lowered to 2, this adds 3;
                            // raised to 8, it takes 3 more.
                            if (lastWin == 0) {
                                addCredit(startValue - value);
                            }
                            String text = StringUtil.fill(StringUtil.fill(ResourceLoader.getString(39), '{', "" + delta), '}', "" + winValue);
                            dialog = new DialogMenu((byte) 5);
                            // -1 asks onDialogOpen for its default position.
                            dialogY = -1;
                            onDialogOpen(dialog, null, text);
                        }
                        break;
                }
                break;

            case 3:
                switch (getPhase()) {
                    case 1:
                        // getPhase() 1 follows the subPhase-0 button in onKey; once that button's
                        // 120-unit hold expires, the round moves to state 6.
                        if (!isHeld((byte) 2)) {
                            setState((byte) 6);
                        }
                        break;

                    case 2:
                        // Values 2 and 3 follow the spin and max-bet buttons, after the stake has
                        // been taken. The spin starts only when the pressed sprite has shown for
                        // its full hold.
                        if (!isHeld((byte) 3)) {
                            startTimer(time - stateTimes[0]);
                            setState((byte) 1);
                            spin();
                        }
                        break;

                    case 3:
                        if (!isHeld((byte) 4)) {
                            startTimer(time - stateTimes[0]);
                            setState((byte) 1);
                            spin();
                        }
                        break;
                }
                break;

            case 5:
                if ((time - stateTimes[0]) > 2000) {
                    setState((byte) 3);
                }
                break;

            case 6:
                if ((time - stateTimes[0]) > 2000) {
                    setState((byte) 4);
                }
                break;

            case 7:
                // Waits for the win effect; finishSpin(0) then takes the non-win branch, which
                // opens the result dialog for the stored lastWin.
                if (effects != null) {
                    if (isDone()) {
                        effects = null;
                        finishSpin(0);
                    }
                }
                break;

            default:
                break;
        }

        // Only state 4 makes update return true.
        if (states != null && states[0] != 4) {
            return false;
        }

        return true;
    }

    /**
     * A positive win plays the state-7 effect first, and its end comes back here with 0. Zero or
     * negative results go straight to state 3 and the result dialog. That dialog's rated flag is
     * set only when skipIntro is false and counter equals 100.
     */
    private void finishSpin(int win) {
        if (win > 0) {
            setState((byte) 7);
        } else {
            setState((byte) 3);
            showResult(!skipIntro && counter == 100);
        }
    }

    @Override
    protected final void onDialogResult(DialogMenu closed) {
        switch (closed.getKind()) {
            case 2:
                SoundPlayer.play((byte) 10, (byte) -1);
                switch (closed.getSelected()) {
                    // Selection 1 enters nudge mode: subPhase 1, first reel picked, not yet
                    // adjusting, payline focus in phase. Setting counter to 0 makes the counter ==
                    // 100 test for the rated flag fail.
                    case 1:
                        counter = 0;
                        pushState((byte) 5);
                        setSubPhase((byte) 1);
                        phase = 2;
                        selectedReel = 0;
                        selecting = false;
                        showMessage(ResourceLoader.getString(338), false);
                        break;

                    // Selection 2 enters bet-change mode (subPhase 2) with phase 0, so paint shows
                    // the bet controls.
                    case 2:
                        counter = 0;
                        pushState((byte) 5);
                        setSubPhase((byte) 2);
                        phase = 0;
                        showMessage(ResourceLoader.getString(340), false);
                        break;

                    // Any other selection reopens the result dialog for the same lastWin.
                    default:
                        showResult(!skipIntro && counter == 100);
                        break;
                }
                break;

            case 127:
                setState((byte) 6);
                break;

            case 5:
                finishSpin(lastWin);
                break;

            case 4:
                switch (closed.getSelected()) {
                    // Selection 1 opens the post-spin menu through setState(2).
                    case 1:
                        setState((byte) 2);
                        return;

                    case 3:
                        // Selection 3 credits lastWin and leaves through state 6 only when
                        // canPay(lastWin) is false; otherwise nothing else happens here.
                        if (!canPay(lastWin)) {
                            addCredit(lastWin);
                            setState((byte) 6);
                        }
                        return;

                    default:
                        // Any other selection accepts the result. The second and third wins in a
                        // row set Settings entries 8 and 9 to 1; the streak keeps counting after
                        // that, so longer streaks set nothing more. lastWin is then credited, and
                        // on machine 2 it can be negative. Focus returns to the spin button.
                        if (lastWin > 0) {
                            winStreak++;
                            if (winStreak == 2) {
                                Settings.setValue((byte) 8, 1);
                            }
                            if (winStreak == 3) {
                                Settings.setValue((byte) 9, 1);
                            }
                        } else {
                            winStreak = 0;
                        }
                        addCredit(lastWin);
                        setState((byte) 3);
                        phase = 1;
                        subPhase = 1;
                        break;
                }
                break;
        }
    }

    @Override
    public final void onLoadStep(int step) {
        super.onLoadStep(step);
        switch (step) {
            case 20:
                largeFont = new TextFont("font_dig_3.obj", "font_dig_3.png");
                break;
            case 25:
                font = new TextFont("font_dig_1.obj", "font_dig_1.png");
                break;
            case 35:
                String fileName = StringUtil.fill("slotmashine{.png", '{', "" + machineType);
                frameSheet = ResourceLoader.getOrLoadEntry(objectFile, fileName);
                ResourceLoader.loadEntry(frameSheet);
                break;
            case 45:
                fileName = StringUtil.fill("slot_roll{.png", '{', "" + machineType);
                rollSheet = ResourceLoader.getOrLoadEntry(objectFile, fileName);
                ResourceLoader.loadEntry(rollSheet);
                break;
            case 50:
                combinationImageName = StringUtil.fill("sm_combination{.png", '{', "" + machineType);
                combinationImage = ResourceLoader.loadImage(combinationImageName, true);
                break;
            case 60:
                Animation.load(slotAnimFile);
                break;
            case 65:
                Animation.load(effectAnimFile);
                break;
            case 70:
                fileName = StringUtil.fill("slot_anm{.png", '{', "" + machineType);
                effectSheet = ResourceLoader.getOrLoadEntry(objectFile, fileName);
                ResourceLoader.loadEntry(effectSheet);
                break;
            case 80:
                // The new timers start at 0, which isHeld reads as pressed until update expires
                // them once time passes 120.
                holdTimers = new int[holdCount];
                phase = 1;
                subPhase = 1;
                // Focuses the spin button and spins once, so the reels open on offsets chosen like
                // any other spin.
                spin();
                break;
            case 90:
                setBalance(credit);
                updateValue(value);
                updateValue(minValue);
                layoutReels();
                break;
        }
    }

    @Override
    protected final void setState(byte state) {
        switch (getState()) {
            case 2:
                popup = null;
                break;
        }
        states[0] = state;
        stateTimes[0] = time;
        SoundPlayer.reset();
        switch (state) {
            case 1:
                // Records the stake of this spin; update's popup branch uses it to refund or
                // charge a changed bet.
                startValue = value;
                pushState((byte) 2);
                break;

            case 7:
                resetRound();
                break;

            case 3:
                // When canPay(0) is false on entering idle, a 0 is pushed and a sound plays.
                if (!canPay(0)) {
                    pushState((byte) 0);
                    SoundPlayer.play((byte) 10, (byte) -1);
                }
                break;

            case 2:
                pushState((byte) 4);
                SoundPlayer.play((byte) 10, (byte) -1);

                // The post-spin menu; its choices come back as selections 1, 2 or another value in
                // onDialogResult.
                dialog = new DialogMenu((byte) 2);
                dialog.setOptions(true, true, true, true, new int[] {81, 81, 80, 80, 63, 63},
                        new String[] {
                                ResourceLoader.getString(40),
                                ResourceLoader.getString(41),
                                ResourceLoader.getString(36)});
                dialogY = -1;
                onDialogOpen(dialog, ResourceLoader.getString(53), null);
                break;
        }
    }

    /**
     * Turns part rectangles into screen coordinates on a 360 by 600 screen. Reel-frame parts are
     * offset from part 6, drawn at (reelAreaX, reelAreaY), and bottom-panel parts from part 8,
     * drawn at (bottomPanelX, bottomPanelY).
     */
    private void layoutReels() {
        frameTopHeight = frameSheet.parts[16].height;
        frameBottomHeight = frameSheet.parts[17].height;
        topBarHeight = frameSheet.parts[8].height;
        // The length check lets sheets without part 45 skip the extra panel.
        hasExtraPanel = 45 < frameSheet.parts.length && frameSheet.parts[45] != null;
        int panelHeight = frameSheet.parts[7].height + (hasExtraPanel ? frameSheet.parts[45].height : 0);
        // The stack fits when top bar + panel + frameTop - frameBottom is at most 600. For example
        // 100 + 200 + 320 - 20 = 600 fits and one more unit does not. If it fails, part 45 is
        // dropped and the test is repeated with part 7 alone.
        panelFits = topBarHeight + panelHeight + frameTopHeight - frameBottomHeight <= 600;
        if (!panelFits && hasExtraPanel) {
            hasExtraPanel = false;
            panelHeight = frameSheet.parts[7].height;
            panelFits = topBarHeight + panelHeight + frameTopHeight - frameBottomHeight <= 600;
        }

        reelAreaWidth = frameSheet.parts[7].width;
        // Centres the frame horizontally: a width of 300 gives x = 30.
        reelAreaX = (360 - reelAreaWidth) / 2;
        // With the panel drawn, the frame starts right below it; otherwise it starts at the top.
        reelAreaY = panelFits ? panelHeight : 0;
        frameOriginX = frameSheet.parts[6].x;
        frameOriginY = frameSheet.parts[6].y;
        bottomOriginX = frameSheet.parts[8].x;
        bottomOriginY = frameSheet.parts[8].y;
        symbolWidth = frameSheet.parts[1].width;
        symbolHeight = frameSheet.parts[1].height;
        reelY = reelAreaY + frameSheet.parts[1].y - frameOriginY;
        reelX[0] = reelAreaX + frameSheet.parts[1].x - frameOriginX;
        // Example: symbol width 80 and reelX[0] = 50 place three reels at 50, 134 and 218.
        int spacing = 4 + symbolWidth;
        for (int i = 1; i < reelX.length; i++) {
            reelX[i] = reelX[i - 1] + spacing;
        }

        // each line marker takes four entries: left x, left y, right x, right y
        symbolPositions[0] = symbolPositions[4] = symbolPositions[8] =
                reelAreaX + frameSheet.parts[23].x - frameOriginX;
        symbolPositions[2] = symbolPositions[6] = symbolPositions[10] =
                reelAreaX + frameSheet.parts[26].x - frameOriginX;
        symbolPositions[1] = symbolPositions[3] =
                reelAreaY + frameSheet.parts[23].y - frameSheet.parts[6].y;
        symbolPositions[5] = symbolPositions[7] =
                reelAreaY + frameSheet.parts[24].y - frameSheet.parts[6].y;
        symbolPositions[9] = symbolPositions[11] =
                reelAreaY + frameSheet.parts[25].y - frameSheet.parts[6].y;
        if (machineType == 3) {
            symbolPositions[12] = symbolPositions[16] = symbolPositions[0];
            symbolPositions[13] = symbolPositions[19] = symbolPositions[1];
            symbolPositions[14] = symbolPositions[18] = symbolPositions[10];
            symbolPositions[15] = symbolPositions[17] = symbolPositions[11];
        }
        leverX = reelAreaX + frameSheet.parts[12].x - frameOriginX;
        leverWidth = frameSheet.parts[12].width;
        leverHeight = frameSheet.parts[12].height;
        leftButtonX = reelAreaX + frameSheet.parts[11].x - frameOriginX;
        buttonY = reelAreaY + frameSheet.parts[11].y - frameOriginY;
        bottomY = reelAreaY + frameSheet.parts[10].y - frameOriginY;
        bottomHeight = frameSheet.parts[10].height;

        // Places the bottom panel, measured against 600 - topBarHeight + frameBottomHeight. With a
        // top bar of 100 and a frame bottom of 20 the limit is 520. A frame top reaching past it
        // sets the panel at frame top - 20, a frame ending at 450 puts the panel at 430, and
        // otherwise the panel sits at 500, flush with the screen bottom.
        bottomPanelY = (reelAreaY + frameTopHeight > 600 - topBarHeight + frameBottomHeight)
                ? reelAreaY + frameTopHeight - frameBottomHeight
                : ((reelAreaY + frameSheet.parts[6].height < 600 - topBarHeight + frameBottomHeight)
                ? reelAreaY + frameSheet.parts[6].height - frameBottomHeight
                : 600 - topBarHeight);
        bottomPanelX = (360 - frameSheet.parts[8].width) / 2;
        sideX = bottomPanelX + frameSheet.parts[9].x - bottomOriginX;
        sideWidth = frameSheet.parts[9].width;
        sideY = bottomPanelY + frameSheet.parts[9].y - bottomOriginY;
        sideHeight = frameSheet.parts[9].height;

        betButtonX = reelAreaX + frameSheet.parts[10].x - frameOriginX;
        betButtonWidth = frameSheet.parts[10].width;
        betButtonY = reelAreaY + frameSheet.parts[10].y - frameOriginY;
        betButtonHeight = frameSheet.parts[10].height;

        startButtonX = bottomPanelX + frameSheet.parts[14].x - bottomOriginX;
        timerHeight = frameSheet.parts[15].height;
        startButtonY = bottomPanelY + frameSheet.parts[14].y - bottomOriginY;
        stopButtonX = bottomPanelX + frameSheet.parts[15].x - bottomOriginX;
        stopButtonY = bottomPanelY + frameSheet.parts[15].y - bottomOriginY;
        hintX = bottomPanelX + frameSheet.parts[13].x - bottomOriginX;
        hintY = bottomPanelY + frameSheet.parts[13].y - bottomOriginY;
        // Label parts are measured from part 7 with no vertical offset; drawSpinLabels adds part
        // 45's height when that panel is kept.
        labelX = reelCoordX(frameSheet, reelAreaX, (byte) 21, (byte) 7, false);
        labelY = reelCoordY(frameSheet, 0, (byte) 21, (byte) 7, false, 0);
        labelWidth = frameSheet.parts[21].width;
        labelHeight = frameSheet.parts[21].height;
        subLabelX = reelCoordX(frameSheet, reelAreaX, (byte) 22, (byte) 7, false);
        subLabelY = reelCoordY(frameSheet, 0, (byte) 22, (byte) 7, false, 0);
        subLabelWidth = frameSheet.parts[22].width;
        subLabelHeight = frameSheet.parts[22].height;
        rollSymbolHeight = rollSheet.parts[4].height;
        // Spreads the space left by three symbols over four gaps: (250 - 3 * 70) / 4 = 10. The
        // symbol height comes from the first entry of reel 0's strip.
        rollSymbolGap = (rollSheet.parts[1].height - rollSheet.parts[reelStrips[machineType][0][0]].height * 3) / 4;
    }

    @Override
    public final void paint(Graphics g) {
        switch (getState()) {
            case 2:
            case 3:
                break;

            default:
                TouchGrid.consumeCell(4);
                break;
        }

        g.setColor(0x50145A);
        g.fillRect(0, 0, 360, 600);
        // Part 7 is drawn below part 45 when that panel is kept.
        int panelOffset = hasExtraPanel ? frameSheet.parts[45].height : 0;
        if (panelFits) {
            if (hasExtraPanel) {
                Drawer.drawSprite(g, frameSheet, 45, false, reelAreaX, 0);
            }
            Drawer.drawSprite(g, frameSheet, 7, false, reelAreaX, panelOffset);
        }
        Drawer.drawSprite(g, frameSheet, 6, false, reelAreaX, reelAreaY);
        Drawer.drawSprite(g, frameSheet, 8, false, bottomPanelX, bottomPanelY);
        int belowY = bottomPanelY + topBarHeight;
        int belowHeight;
        // Any space left below the bottom panel is filled with part 5.
        if ((belowHeight = 600 - belowY) > 0)
            Drawer.drawSpriteRect(g, frameSheet, 5, belowY, belowHeight, bottomPanelX);

        // Pressed looks for the two bet buttons, from hold timers 0 (lowerBet) and 1 (raiseBet).
        if (isHeld((byte) 0)) {
            Drawer.drawSprite(g, effectSheet, 2, true, leverX, buttonY);
        }
        // && binds tighter than ||, so these cells are live in state 3 in any phase, but in state
        // 2 only in phase 0 (bet-change mode).
        if (getState() == 3 || getState() == 2 && phase == 0) {
            TouchGrid.layoutCellAligned(leverX, buttonY, effectSheet.parts[2].width, effectSheet.parts[2].height, 11, 5, 0xFF);
        } else {
            TouchGrid.consumeCell(11);
        }
        if (isHeld((byte) 1)) {
            Drawer.drawSprite(g, effectSheet, 2, false, leftButtonX, buttonY);
        }
        if (getState() == 3 || getState() == 2 && phase == 0) {
            TouchGrid.layoutCellAligned(leftButtonX, buttonY, effectSheet.parts[2].width, effectSheet.parts[2].height, 12, 5, 0xFF);
        } else {
            TouchGrid.consumeCell(12);
        }

        // The three action buttons use hold timers 4, 3 and 2, and are touchable only in state 3.
        if (isHeld((byte) 4)) {
            Drawer.drawSprite(g, effectSheet, 15, false, hintX, hintY);
        } else {
            Drawer.drawSprite(g, effectSheet, 14, false, hintX, hintY);
        }
        if (getState() == 3) {
            TouchGrid.layoutCell(hintX, hintY, effectSheet.parts[14].width, effectSheet.parts[14].height, 10);
        } else {
            TouchGrid.consumeCell(10);
        }

        if (isHeld((byte) 3)) {
            Drawer.drawSprite(g, effectSheet, 11, false, startButtonX, startButtonY);
        } else {
            Drawer.drawSprite(g, effectSheet, 10, false, startButtonX, startButtonY);
        }
        if (getState() == 3) {
            TouchGrid.layoutCell(startButtonX, startButtonY, effectSheet.parts[10].width, effectSheet.parts[10].height, 9);
        } else {
            TouchGrid.consumeCell(9);
        }
        if (isHeld((byte) 2)) {
            Drawer.drawSprite(g, effectSheet, 13, false, stopButtonX, stopButtonY);
        } else {
            Drawer.drawSprite(g, effectSheet, 12, false, stopButtonX, stopButtonY);
        }
        if (getState() == 3) {
            TouchGrid.layoutCell(stopButtonX, stopButtonY, effectSheet.parts[12].width, effectSheet.parts[12].height, 8);
        } else {
            TouchGrid.consumeCell(8);
        }

        // Unlike the cells above, both states need phase 0 here.
        if ((getState() == 3 || getState() == 2) && phase == 0) {
            Animation.draw(g, "2", "sm_common.anm3", false, betButtonX + betButtonWidth / 2, betButtonY + betButtonHeight / 2, time, stateTimes[0], true, false);
            TouchGrid.layoutCellAligned(betButtonX, betButtonY, betButtonWidth, betButtonHeight, 28, 12, 170);
        }

        // Machines with a payline choice mark both ends of the selected line, using entries 4 *
        // symbolIndex to 4 * symbolIndex + 3 of symbolPositions.
        if (machineType == 2 || machineType == 3) {
            if (getState() != 5) {
                int index = symbolIndex << 2;
                Drawer.drawSprite(g, effectSheet, 34, false, symbolPositions[index], symbolPositions[index + 1]);
                Drawer.drawSprite(g, effectSheet, 34, false, symbolPositions[index + 2], symbolPositions[index + 3]);
                if (getState() == 3 && phase == 2) {
                    g.setColor(243, 230, 56);
                    // The line joins the vertical centres of the two markers, so the diagonals on
                    // machine 3 are drawn slanted.
                    int lineY = symbolPositions[(symbolIndex << 1 << 1) + 1] + (frameSheet.parts[23].height >> 1);
                    int lineY2 = symbolPositions[(symbolIndex << 1 << 1) + 3] + (frameSheet.parts[23].height >> 1);
                    g.drawLine(reelX[0], lineY, reelX[reelX.length - 1] + symbolWidth, lineY2);
                }
            }
        }
        // Nudge mode: each reel is a cell 8 + i until one is being adjusted, after which only that
        // reel stays touchable.
        if (getState() == 2 && getPhase() == 5 && getSubPhase() == 1) {
            for (int i = 0; i < reelX.length; i++) {
                if (selecting && i == selectedReel || !selecting)
                    TouchGrid.layoutCell(reelX[i], reelY, symbolWidth, symbolHeight, 8 + i);
                else
                    TouchGrid.consumeCell(8 + i);
            }
            Animation.draw(g, "3", "sm_common.anm3", false,
                    reelX[selectedReel] + symbolWidth / 2, reelY + symbolHeight / 2,
                    time, stateTimes[0], true, false);

            if (selecting) {
                // While adjusting, cells 2 and 3 sit just above and just below the picked reel,
                // each spanning part of a symbol's height.
                TouchGrid.layoutCellAligned(reelX[selectedReel], reelY - MathUtil.scale(symbolHeight, 35), symbolWidth,
                        MathUtil.scale(symbolHeight, 30), 2, 8, 0xAA);
                TouchGrid.layoutCellAligned(reelX[selectedReel], reelY + symbolHeight + MathUtil.scale(symbolHeight, 5), symbolWidth,
                        MathUtil.scale(symbolHeight, 30), 3, 9, 0xAA);
                Animation.draw(g, "8", "sm_common.anm3", true, reelX[selectedReel] + symbolWidth / 2, reelY - 1,
                        time, stateTimes[0], true, false);
                Animation.draw(g, "9", "sm_common.anm3", true, reelX[selectedReel] + symbolWidth / 2, reelY + symbolHeight + 1,
                        time, stateTimes[0], true, false);
            } else {
                TouchGrid.consumeCell(2);
                TouchGrid.consumeCell(3);
            }
        }

        // The whole reel row is a touch cell in idle on every machine but kind 1.
        if (machineType != 1 && getState() == 3) {
            TouchGrid.layoutCell(reelAreaX, reelY, reelAreaWidth, symbolHeight, 13);
        } else {
            TouchGrid.consumeCell(13);
        }

        switch (getState()) {
            case 1:
                drawLeftLabel(g);
                drawRightLabel(g);
                drawSpinLabels(g, true);
                drawReels(g, true, (time - stateTimes[0]));
                if (!skipIntro) {
                    drawOverlay(g);
                }
                break;

            case 2:
                drawLeftLabel(g);
                drawRightLabel(g);
                drawReels(g, false, 0);
                drawSpinLabels(g, true);
                break;

            case 3:
            case 7:
                drawLeftLabel(g);
                drawRightLabel(g);
                drawReels(g, false, 0);
                drawSpinLabels(g, true);
                // Effects come in groups of five ints, with x and y first and a start time last.
                // An entry is drawn once its start time is reached and while its second and fourth
                // values differ.
                if (getState() == 7 && effects != null) {
                    Animation effectAnim = Animation.create("sm_common.anm3", "5");
                    for (int i = 0; i < effects.length; i += 5) {
                        if (time >= effects[i + 4] && effects[i + 1] != effects[i + 3])
                            Animation.draw(g, effectAnim, false, effects[i], effects[i + 1], time, effects[i + 4], true, false);
                    }
                    Animation.draw(g, Animation.create("sm_common.anm3", "4"), false, reelAreaX + (reelAreaWidth >> 1), 0, time, -1, true, false);
                }
                // In idle, a countdown box measures 3000 units from the state's start.
                if (getState() == 3 && !skipIntro) {
                    int offX = reelAreaX + (reelAreaWidth - frameSheet.parts[5].width) / 2;
                    int boxHeight = Math.max(frameSheet.parts[5].height, font.height);
                    int boxY;
                    if ((boxY = 600 - boxHeight) + boxHeight > 600) {
                        boxY = 600 - boxHeight;
                    }
                    int offY;
                    // The box sprite is drawn only when it lies below the start button and its
                    // timer area.
                    if ((offY = boxY + (boxHeight - frameSheet.parts[5].height) / 2) > startButtonY + timerHeight) {
                        Drawer.drawSprite(g, frameSheet, 5, false, offX, offY);
                    }
                    g.setColor(0x2D20E6);
                    int remaining;
                    String text;
                    // Shows the remaining part of a 3000-unit countdown as seconds:hundredths.
                    // For example, 1234 left shows "1:23".
                    if ((remaining = (3000 - time + stateTimes[0])) > 0) {
                        // The bar width scales the inner box width by remaining * 100 / 3000, for
                        // example 50 with 1500 left, shrinking as the countdown runs out.
                        g.fillRect(offX + 1, offY + 1, MathUtil.scale(frameSheet.parts[5].width - 2, remaining * 100 / 3000), boxHeight - 2);
                        text = "" + remaining / 1000 + ':' + (remaining % 1000 < 100 ? "0" : "") + remaining % 1000 / 10;
                    } else {
                        text = "0:00";
                    }
                    Drawer.drawText(g, offX + (frameSheet.parts[5].width - font.measure(text)) / 2,
                            boxY + (boxHeight - font.height) / 2, text, font);
                }
                break;

            case 5:
                drawSpinAnimations(g);
                break;

            case 6:
                drawSpinAnimations(g);
                break;
        }

        if (popup != null) {
            // The popup is centred between the area under the bet box and the screen bottom.
            popup.paint(g, time, bottomY + bottomHeight + (bottomHeight >> 1), 600);
        }
        if (dialog != null) {
            int y = dialog.paint(g, time, dialogY, 600);
            // The combination image is centred on the reel area and drawn only under the kind-6
            // dialog.
            int x = reelAreaX + (reelAreaWidth - combinationImage.getWidth()) / 2;
            if (dialog.getKind() == 6) {
                g.drawImage(combinationImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the two label animations at the centres of parts 21 and 22. They are lowered by part
     * 45's height when that panel is kept, and skipped when the panel stack is not drawn.
     */
    private void drawSpinLabels(Graphics g, boolean frozen) {
        if (!panelFits)
            return;

        int tX = labelX + (labelWidth >> 1);
        int tY = labelY + (labelHeight >> 1);
        if (hasExtraPanel) {
            tY += frameSheet.parts[45].height;
        }
        // With frozen, both times are 0, so the animation stays on its first frame.
        Animation.draw(g, "14", effectAnimFile, false, tX, tY, frozen ? 0 : time, frozen ? 0 : stateTimes[0], true, false);

        tX = subLabelX + (subLabelWidth >> 1);
        tY = subLabelY + (subLabelHeight >> 1);
        if (hasExtraPanel) {
            tY += frameSheet.parts[45].height;
        }
        Animation.draw(g, "3", effectAnimFile, false, tX, tY, frozen ? 0 : time,
                frozen ? 0 : stateTimes[0], true, false);
    }

    private void drawSpinAnimations(Graphics g) {
        // Machine 2 draws its effects in mirrored pairs, the second call of each pair passing true
        // to Animation.draw.
        if (machineType == 2) {
            if (panelFits) {
                int extraY = hasExtraPanel ? frameSheet.parts[45].height : 0;
                int tX = reelCoordX(frameSheet, reelAreaX, (byte) 32, (byte) 7, true);
                int tY = reelCoordY(frameSheet, 0, (byte) 32, (byte) 7, true, extraY);
                Animation.draw(g, "4", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);
                tX = reelCoordX(frameSheet, reelAreaX, (byte) 34, (byte) 6, true);
                Animation.draw(g, "4", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);

                tX = reelCoordX(frameSheet, reelAreaX, (byte) 22, (byte) 7, true);
                tY = reelCoordY(frameSheet, 0, (byte) 22, (byte) 7, true, extraY);
                Animation.draw(g, "3", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);
                tX = reelCoordX(frameSheet, reelAreaX, (byte) 21, (byte) 7, true);
                tY = reelCoordY(frameSheet, 0, (byte) 21, (byte) 7, true, extraY);
                Animation.draw(g, "14", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);

                tX = reelCoordX(frameSheet, reelAreaX, (byte) 31, (byte) 6, true);
                tY = reelCoordY(frameSheet, reelAreaY, (byte) 31, (byte) 6, true, extraY);
                Animation.draw(g, "9", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);
                tX = reelCoordX(frameSheet, reelAreaX, (byte) 33, (byte) 6, true);
                Animation.draw(g, "9", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);
            }
            int tX = reelCoordX(frameSheet, reelAreaX, (byte) 23, (byte) 6, true);
            int tY = reelCoordY(frameSheet, reelAreaY, (byte) 23, (byte) 6, true, 0);
            Animation.draw(g, "2", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);

            tX = reelCoordX(frameSheet, reelAreaX, (byte) 26, (byte) 6, true);
            Animation.draw(g, "2", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);

            tX = reelCoordX(frameSheet, reelAreaX, (byte) 24, (byte) 6, true);
            tY = reelCoordY(frameSheet, reelAreaY, (byte) 24, (byte) 6, true, 0);
            Animation.draw(g, "2", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);
            tX = reelCoordX(frameSheet, reelAreaX, (byte) 27, (byte) 6, true);
            Animation.draw(g, "2", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);

            tX = reelCoordX(frameSheet, reelAreaX, (byte) 25, (byte) 6, true);
            tY = reelCoordY(frameSheet, reelAreaY, (byte) 25, (byte) 6, true, 0);
            Animation.draw(g, "2", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);
            tX = reelCoordX(frameSheet, reelAreaX, (byte) 28, (byte) 6, true);
            Animation.draw(g, "2", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);

            tX = reelCoordX(frameSheet, reelAreaX, (byte) 37, (byte) 6, true);
            tY = reelCoordY(frameSheet, reelAreaY, (byte) 37, (byte) 6, true, 0);
            Animation.draw(g, "1", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);
            tX = reelCoordX(frameSheet, reelAreaX, (byte) 38, (byte) 6, true);
            Animation.draw(g, "1", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);
        } else {
            // all other machine types
            if (panelFits) {
                int extraY = hasExtraPanel ? frameSheet.parts[45].height : 0;
                int tX = reelAreaX;
                Animation.draw(g, "1", effectAnimFile, false, tX, extraY, time, stateTimes[0], true, false);
                tX = reelAreaX + reelAreaWidth;
                Animation.draw(g, "1", effectAnimFile, true, tX, extraY, time, stateTimes[0], true, false);
                drawSpinLabels(g, false);
            }
            // Machine 3 skips the effects at parts 37 and 38.
            if (machineType != 3) {
                int tX = reelCoordX(frameSheet, reelAreaX, (byte) 37, (byte) 6, true);
                int tY = reelCoordY(frameSheet, reelAreaY, (byte) 37, (byte) 6, true, 0);
                Animation.draw(g, "9", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);

                tX = reelCoordX(frameSheet, reelAreaX, (byte) 38, (byte) 6, true);
                tY = reelCoordY(frameSheet, reelAreaY, (byte) 38, (byte) 6, true, 0);
                Animation.draw(g, "9", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);
            }
            int tX = leftButtonX + (leverWidth >> 1);
            int tY = buttonY + (leverHeight >> 1);
            Animation.draw(g, "2", effectAnimFile, false, tX, tY, time, stateTimes[0], true, false);

            tX = leverX + (leverWidth >> 1);
            Animation.draw(g, "2", effectAnimFile, true, tX, tY, time, stateTimes[0], true, false);
        }

        // The reels roll throughout: states 5 and 6 last about 2000 units, and drawReels keeps
        // reel 0 rolling until 2000 units have passed and later reels longer.
        drawReels(g, true, (time - stateTimes[0]));
    }

    /**
     * Gives a part's x relative to an origin part, shifted by off, and moved to its centre when
     * useCenter is set. Part x 120, origin x 20, off 30 and width 40 centred give 150.
     */
    private static int reelCoordX(SpriteEntry sp, int off, byte part, byte origin, boolean useCenter) {
        int coord;
        coord = (off + (sp.parts[part].x - sp.parts[origin].x));
        if (useCenter)
            coord += sp.parts[part].width >> 1;
        return coord;
    }

    /**
     * Same as reelCoordX for y, with defaultOff added last; callers pass part 45's height there to
     * lower items below the extra panel.
     */
    private static int reelCoordY(SpriteEntry sp, int off, byte part, byte origin, boolean useCenter, int defaultOff) {
        int coord;
        coord = (off + (sp.parts[part].y - sp.parts[origin].y));
        if (useCenter)
            coord += sp.parts[part].height >> 1;
        return defaultOff + coord;
    }

    /**
     * In animated mode, reel i stops after 2000 + i * 1500 elapsed units: 2000, 3500 and 5000 for
     * three reels. The time parameter is that elapsed time and shadows the field, while the roll
     * animation runs on this.time from stateTimes[0].
     */
    private void drawReels(Graphics g, boolean isAnim, int time) {
        for (int i = 0; i < reelCount; i++) {
            if (!isAnim || time > 2000 + i * 1500) {
                int offX = reelOffsetX(i);
                for (int j = 0; j < 3; j++) {
                    // Rows step down by one symbol height plus the gap from layoutReels.
                    int offY = reelY + j * (rollSymbolHeight + rollSymbolGap);
                    Drawer.drawSprite(g, rollSheet, symbolAt(i, j, true), false, offX, offY);
                }
            } else {
                int offX = reelOffsetX(i);
                Animation.draw(g, "roll", slotAnimFile, false, offX, reelY, this.time, stateTimes[0], true, false);
            }
        }
    }

    /**
     * Reads row j of a reel as strip entry offset + j, wrapped by StringUtil.wrap to the strip
     * length. With forSprite false it returns the symbol id used for matching; with true it
     * returns the rollSheet part. Kind-1 reel 0 at offset 0 gives ids 4, 7, 17 and parts 5, 7, 19.
     */
    private int symbolAt(int reelIndex, int j, boolean forSprite) {
        byte index;
        if (forSprite) {
            index = reelStrips[machineType][reelIndex][StringUtil.wrap(reelOffsets[reelIndex] + j,
                    reelStrips[machineType][reelIndex].length)];
            // the top and bottom rows use the following sprite frames
            switch (j) {
                case 0:
                    ++index;
                    break;

                case 2:
                    index += 2;
                    break;
            }
        } else
            index = reelStrips[machineType][reelIndex][StringUtil.wrap(reelOffsets[reelIndex] + j,
                    reelStrips[machineType][reelIndex].length)];

        return index;
    }

    /**
     * Centres a symbol within the frame slot. Its width comes from the roll part named by entry
     * reelIndex of reel 0's strip. Subtraction binds before >>, so a slot of 90 and a symbol of 80
     * give an offset of 5.
     */
    private int reelOffsetX(int reelIndex) {
        byte symbol = reelStrips[machineType][0][reelIndex];
        int offset = frameSheet.parts[1].width - rollSheet.parts[symbol].width >> 1;
        return reelX[reelIndex] + offset;
    }

    /**
     * True from a press until update resets that timer to -1.
     */
    private boolean isHeld(byte index) {
        if (holdTimers[index] >= 0) {
            return true;
        }
        return false;
    }

    /**
     * prefixText sits right-aligned in the side box, with a "$" at its left edge.
     */
    private void drawLeftLabel(Graphics g) {
        if (prefixText != null) {
            Drawer.drawText(g, sideX + sideWidth - prefixWidth - 1, sideY + (sideHeight - largeFont.height) / 2,
                    prefixText, largeFont);
        }
        Drawer.drawText(g, sideX + 1, sideY + (sideHeight - largeFont.height) / 2, "$", largeFont);
    }

    private void drawRightLabel(Graphics g) {
        // Skipped until the font from load step 25 exists; suffixText is right-aligned in the bet
        // box with a "$" at its left edge.
        if (font != null) {
            Drawer.drawText(g, betButtonX + betButtonWidth - suffixWidth - 1,
                    betButtonY + (betButtonHeight - font.height) / 2,
                    suffixText, font);
            Drawer.drawText(g, betButtonX + 1, betButtonY + (betButtonHeight - font.height) / 2,
                    "$", font);
        }
    }

    @Override
    public final void release() {
        super.release();

        if (frameSheet != null) {
            ResourceLoader.unloadEntry(frameSheet);
            frameSheet = null;
        }
        if (rollSheet != null) {
            ResourceLoader.unloadEntry(rollSheet);
            rollSheet = null;
        }
        if (effectSheet != null) {
            ResourceLoader.unloadEntry(effectSheet);
            effectSheet = null;
        }
        holdTimers = null;
        symbolPositions = null;
        reelX = null;
        Animation.unload(effectAnimFile);
        Animation.unload(slotAnimFile);

        popup = null;
        ResourceLoader.releaseImage(combinationImageName);
        combinationImageName = null;
        combinationImage = null;
        reelOffsets = null;
        TouchGrid.resetCells();
    }

    @Override
    public final void onKey(int key) {
        switch (getState()) {
            case 2:
                if (getPhase() == 5) {
                    if (key == -6) {
                        SoundPlayer.stop(true, false);
                        return;
                    } else if (key == 42) {
                        openMenu();
                        return;
                    }

                    // Bet-change mode: 52 and 54 change the bet, and 53 confirms the popup, which
                    // update then sees and re-prices.
                    if (getSubPhase() == 2) {
                        switch (key) {
                            case 52:
                                lowerBet();
                                return;

                            case 53:
                                popup.release(time);
                                break;

                            case 54:
                                raiseBet();
                                return;
                        }
                        return;
                    }
                    switch (key) {
                        // Cancels adjusting and puts the reel back to the offset saved when
                        // adjusting began.
                        case -7:
                            if (selecting) {
                                reelOffsets[selectedReel] = savedOffset;
                                showMessage(ResourceLoader.getString(338), false);
                                selecting = false;
                                SoundPlayer.play((byte) 10, (byte) -1);
                                return;
                            }
                            break;

                        // While adjusting, 50 moves the strip one symbol up and 56 one symbol
                        // down; otherwise 52 and 54 pick another reel.
                        case 50:
                            if (selecting) {
                                changeOffset(false);
                                return;
                            }
                            break;

                        case 52:
                            if (!selecting) {
                                moveSelection(false);
                                return;
                            }
                            break;

                        // The first press starts adjusting the picked reel and saves its offset
                        // for -7; a second press confirms through the popup.
                        case 53:
                            if (!selecting) {
                                selecting = true;
                                showMessage(ResourceLoader.getString(339), true);
                                SoundPlayer.play((byte) 10, (byte) 10);
                                savedOffset = reelOffsets[selectedReel];
                                return;
                            } else {
                                popup.release(time);
                                break;
                            }

                        case 54:
                            if (!selecting) {
                                moveSelection(true);
                                return;
                            }
                            break;

                        case 56:
                            if (selecting) {
                                changeOffset(true);
                                return;
                            }
                            break;
                    }
                }
                break;

            case 3:
                if (key == -6) {
                    SoundPlayer.stop(true, false);
                    return;
                } else if (key == 42) {
                    openMenu();
                    return;
                } else if (key == 50 || key == 56) {
                    switch (machineType) {
                        case 2:
                        case 3:
                            if (phase == 1) {
                                phase = (key == 50) ? (byte) 0 : (byte) 2;
                            } else if (phase == 0) {
                                phase = (key == 50) ? (byte) 2 : (byte) 1;
                            } else if (phase == 2) {
                                phase = (key == 50) ? (byte) 1 : (byte) 0;
                            }
                            break;

                        default:
                            phase = (phase == 1) ? (byte) 0 : 1;
                            break;
                    }

                    return;
                }

                if (key == 52) {
                    if (phase == 0) {
                        lowerBet();
                        return;
                    } else if (phase == 1) {
                        // Moves the button focus left with wrap: 1 to 0, 0 to 2, 2 to 1.
                        switch (subPhase) {
                            case 0:
                                subPhase = 2;
                                break;

                            case 1:
                                subPhase = 0;
                                break;

                            case 2:
                                subPhase = 1;
                                break;
                        }

                        return;
                    } else if (phase == 2) {
                        // Previous payline, wrapping from 0 to symbolCount - 1.
                        if (--symbolIndex < 0) {
                            symbolIndex = (byte) (symbolCount - 1);
                        }
                    }
                } else if (key == 53) {
                    switch (phase) {
                        case 0:
                            break;

                        case 1:
                            // Buttons act only when getPhase() is 0. After a press, update waits
                            // for getPhase() 1, 2 or 3, the values pushed below, and for the
                            // button's hold to expire.
                            if (getPhase() == 0) {
                                byte buttonType;
                                switch (subPhase) {
                                    case 0:
                                        setHoldTimer((byte) 2);
                                        buttonType = 1;
                                        break;

                                    case 1:
                                    case 2:
                                        // The max-bet button passes maxValue to updateValue before
                                        // the credit check.
                                        if (subPhase == 2) {
                                            updateValue(maxValue);
                                            setHoldTimer((byte) 4);
                                        } else {
                                            setHoldTimer((byte) 3);
                                        }
                                        // When credit is short, a message appears and nothing is
                                        // pushed; the pressed sprite still shows for its hold.
                                        if (credit < value) {
                                            showText(ResourceLoader.getString(32));
                                            return;
                                        }

                                        // The stake is taken here, before the spin; setState(1)
                                        // then records it as startValue.
                                        addCredit(-value);
                                        // The max-bet button pushes state 3, the other one state 2.
                                        buttonType = subPhase == 2 ? (byte) 3 : (byte) 2;
                                        break;

                                    default:
                                        return;
                                }
                                pushState(buttonType);
                                return;
                            }
                            break;

                        // Next payline, wrapping to 0 after symbolCount - 1.
                        case 2:
                            if (++symbolIndex >= symbolCount) {
                                symbolIndex = 0;
                            }
                            break;
                    }

                    return;
                } else if (key == 54) {
                    if (phase == 0) {
                        raiseBet();
                        return;
                    } else if (phase == 1) {
                        // Moves the button focus right with wrap: 0 to 1, 1 to 2, 2 to 0.
                        switch (subPhase) {
                            case 0:
                                subPhase = 1;
                                break;

                            case 1:
                                subPhase = 2;
                                break;

                            case 2:
                                subPhase = 0;
                                break;
                        }

                        return;
                    } else if (phase == 2) {
                        if (++symbolIndex >= symbolCount) {
                            symbolIndex = 0;
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Row j shows offset + j, so lowering the offset brings the entry that sat above row 0 into
     * view and shifts the strip down one symbol.
     */
    private void changeOffset(boolean increase) {
        reelOffsets[selectedReel] += increase ? -1 : 1;
    }

    /**
     * Wraps the pick: with 3 reels, moving right from 2 gives 0 and moving left from 0 gives 2.
     */
    private void moveSelection(boolean increase) {
        if (increase && ++selectedReel >= reelCount) {
            selectedReel = 0;
        }
        if ((!increase && --selectedReel < 0)) {
            selectedReel = (byte) (reelCount - 1);
        }
    }

    /**
     * Ignored before load step 80 allocates the timers.
     */
    private void setHoldTimer(byte index) {
        if (holdTimers != null) {
            holdTimers[index] = time;
        }
    }

    /**
     * Does nothing when the step would pass maxValue: at 10 with a maximum of 10 the bet stays.
     * Hold timer 1 lights the button drawn at leftButtonX.
     */
    private void raiseBet() {
        if (value + step > maxValue) {
            return;
        }
        value += step;
        updateValue(value);
        setHoldTimer((byte) 1);
    }

    /**
     * Does nothing below minValue; hold timer 0 lights the button drawn at leverX.
     */
    private void lowerBet() {
        if (value - step < minValue) {
            return;
        }
        value -= step;
        updateValue(value);
        setHoldTimer((byte) 0);
    }

    /**
     * Chooses the final offsets before the reels animate. A forced win lines up a randomly picked
     * symbol on a payline, and on machine 2 the run shape is random too. Otherwise every reel is
     * re-randomized until computePayout is not positive. Both paths price against the current
     * value.
     */
    private void spin() {
        // winChance is out of 100000
        int chance = MathUtil.random(100000);
        if (chance < winChance) {
            // pickSymbol draws from the strips, so the winning symbol is one the reels actually
            // carry.
            int symbol = pickSymbol();
            switch (reelCount) {
                case 3:
                    // Machine 1 picks one of its three paying lines: the middle row, the
                    // top-left-to-bottom-right diagonal or the bottom-left-to-top-right one. Each
                    // reel then advances to the symbol in that line's row. Every do-while steps at
                    // least once, so each reel moves.
                    if (machineType == 1) {
                        switch (MathUtil.random(3)) {
                            case 0:
                                do {
                                    ++reelOffsets[0];
                                } while (symbolAt(0, 1, false) != symbol);

                                do {
                                    ++reelOffsets[1];
                                } while (symbolAt(1, 1, false) != symbol);

                                do {
                                    ++reelOffsets[2];
                                } while (symbolAt(2, 1, false) != symbol);
                                return;

                            case 1:
                                do {
                                    ++reelOffsets[0];
                                } while (symbolAt(0, 0, false) != symbol);

                                do {
                                    ++reelOffsets[1];
                                } while (symbolAt(1, 1, false) != symbol);

                                do {
                                    ++reelOffsets[2];
                                } while (symbolAt(2, 2, false) != symbol);
                                return;

                            default:
                                do {
                                    ++reelOffsets[0];
                                } while (symbolAt(0, 2, false) != symbol);

                                do {
                                    ++reelOffsets[1];
                                } while (symbolAt(1, 1, false) != symbol);

                                do {
                                    ++reelOffsets[2];
                                } while (symbolAt(2, 0, false) != symbol);
                                return;
                        }
                    } else {
                        int row0;
                        switch (symbolIndex) {
                            case 0:
                            case 3:
                                row0 = 0;
                                break;

                            case 1:
                                row0 = 1;
                                break;

                            default:
                                row0 = 2;
                                break;
                        }
                        do {
                            ++reelOffsets[0];
                        } while (symbolAt(0, row0, false) != symbol);

                        int row1;
                        switch (symbolIndex) {
                            case 0:
                                row1 = 0;
                                break;

                            case 1:
                            case 3:
                            case 4:
                                row1 = 1;
                                break;

                            default:
                                row1 = 2;
                                break;
                        }
                        do {
                            ++reelOffsets[1];
                        } while (symbolAt(1, row1, false) != symbol);

                        int row2;
                        switch (symbolIndex) {
                            case 0:
                            case 4:
                                row2 = 0;
                                break;

                            case 1:
                                row2 = 1;
                                break;

                            default:
                                row2 = 2;
                                break;
                        }
                        do {
                            ++reelOffsets[2];
                        } while (symbolAt(2, row2, false) != symbol);
                        return;
                    }

                case 5:
                    // Redraws up to 15 times while the symbol is 26 or 29, whose runs
                    // computePayout subtracts; after 15 tries either may remain.
                    for (int exclusions = 0; (symbol == 29 || symbol == 26) && exclusions < 15;
                         symbol = pickSymbol(), exclusions++) {
                    }

                    int kind;
                    // Run shape from a draw below 100: under 39 is kind 2 (39 in 100), 39 to 64
                    // kind 3 (26), 65 to 84 kind 4 (20), 85 and up kind 5 (15).
                    int roll = MathUtil.random(100);
                    if (roll < 39) {
                        kind = 2;
                    } else if (roll < 65)
                        kind = 3;
                    else if (roll < 85)
                        kind = 4;
                    else
                        kind = 5;

                    switch (kind) {
                        // Kind 2 lines the symbol up on four neighbouring reels, 0 to 3 or 1 to 4.
                        // The remaining reel is re-randomized until its line shows something else,
                        // so the run is exactly four.
                        case 2: {
                            int colStart = MathUtil.random(1000) < 500 ? 0 : 1;
                            int colEnd = colStart + 4;
                            for (int i = colStart; i < colEnd; i++) {
                                do {
                                    ++reelOffsets[i];
                                } while (symbolAt(i, symbolIndex, false) != symbol);
                            }

                            byte pos = colStart == 0 ? (byte) 4 : 0;
                            do {
                                reelOffsets[pos] = MathUtil.random(reelStrips[machineType][pos].length);
                            } while (symbolAt(pos, symbolIndex, false) == symbol);
                            return;
                        }

                        // Kind 3 makes two pairs: the symbol and a second symbol that is neither
                        // it nor 26 or 29. The odd reel then shows neither.
                        case 3: {
                            int randSym;
                            do {
                                randSym = MathUtil.random(reelStrips[machineType][0].length);
                            } while ((randSym = reelStrips[machineType][0][randSym]) == symbol
                                    || randSym == 29 || randSym == 26);
                            int side = MathUtil.random(300);
                            int colStart1, colStart2, rand;
                            // Three layouts, each about a third: pairs on reels 0-1 and 2-3 with 4
                            // odd, on 0-1 and 3-4 with 2 odd, or on 1-2 and 3-4 with 0 odd.
                            if (side < 100) {
                                colStart1 = 0;
                                colStart2 = 2;
                                rand = 4;
                            } else if (side < 200) {
                                colStart1 = 0;
                                colStart2 = 3;
                                rand = 2;
                            } else {
                                colStart1 = 1;
                                colStart2 = 3;
                                rand = 0;
                            }
                            for (int i = colStart1, colEnd = colStart1 + 2; i < colEnd; i++) {
                                do {
                                    ++reelOffsets[i];
                                } while (symbolAt(i, symbolIndex, false) != symbol);
                            }

                            for (int i = colStart2, colEnd = colStart2 + 2; i < colEnd; i++) {
                                do {
                                    ++reelOffsets[i];
                                } while (symbolAt(i, symbolIndex, false) != randSym);
                            }

                            do {
                                reelOffsets[rand] = MathUtil.random(reelStrips[machineType][rand].length);
                            } while (symbolAt(rand, symbolIndex, false) == symbol
                                    || symbolAt(rand, symbolIndex, false) == randSym);
                            return;
                        }

                        // Kind 4 makes a run of three starting at reel 0, 1 or 2. The two other
                        // reels are re-randomized until neither shows the symbol and they differ,
                        // so no second run can form.
                        case 4: {
                            int reel;
                            int rnd, rnd2;
                            if ((reel = MathUtil.random(3)) == 0) {
                                rnd = 3;
                                rnd2 = 4;
                            } else if (reel == 1) {
                                rnd = 0;
                                rnd2 = 4;
                            } else {
                                rnd = 0;
                                rnd2 = 1;
                            }
                            for (int i = reel, colEnd = reel + 3; i < colEnd; i++) {
                                do {
                                    ++reelOffsets[i];
                                } while (symbolAt(i, symbolIndex, false) != symbol);
                            }

                            int symA;
                            int symB;
                            do {
                                reelOffsets[rnd] = MathUtil.random(reelStrips[machineType][rnd].length);
                                reelOffsets[rnd2] = MathUtil.random(reelStrips[machineType][rnd2].length);
                                symA = symbolAt(rnd, symbolIndex, false);
                                symB = symbolAt(rnd2, symbolIndex, false);
                            } while (symA == symbol || symB == symbol || symA == symB);
                            return;
                        }

                        default: {
                            // Kind 5 places one pair at reels colStart and colStart + 1. The other
                            // three are re-randomized until none shows the symbol and all three
                            // differ, so that pair is the only run.
                            int colStart = MathUtil.random(4);
                            int[] extra = new int[3];
                            for (int i = colStart, colEnd = colStart + 2; i < colEnd; i++) {
                                do {
                                    ++reelOffsets[i];
                                } while (symbolAt(i, symbolIndex, false) != symbol);
                            }

                            do {
                                int col = 0;
                                for (int i = 0; i < 5; i++) {
                                    if (i < colStart || i >= colStart + 2) {
                                        reelOffsets[i] = MathUtil.random(reelStrips[machineType][i].length);
                                        extra[col++] = symbolAt(i, symbolIndex, false);
                                    }
                                }
                            } while (StringUtil.contains(extra, symbol) || extra[0] == extra[1]
                                    || extra[0] == extra[2] || extra[1] == extra[2]);
                            return;
                        }
                    }

                default:
                    return;
            }
        }

        // Non-win path: random offsets are kept once the payout is zero or less. On machine 2 a
        // lone run of 26 or 29 prices below zero and is accepted.
        do {
            for (int col = 0; col < reelCount; col++) {
                reelOffsets[col] = MathUtil.random(reelStrips[machineType][col].length);
            }
        } while (computePayout() > 0);
    }

    /**
     * Random reel, then random position. Since every strip holds each symbol once, each symbol is
     * equally likely: 1 in 6 on machine 1 and 1 in 10 on the others.
     */
    private int pickSymbol() {
        byte[] strip = reelStrips[machineType][MathUtil.random(reelCount)];
        return strip[MathUtil.random(strip.length)];
    }

    /**
     * Prices the visible symbols against the current bet in value. Machine 1 pays three of a kind
     * on the middle row or either diagonal, machine 2 pays runs of equal neighbours along the
     * selected row, and machine 3 pays three of a kind on the selected line. Machine 0 always
     * yields 0.
     */
    private int computePayout() {
        int win = 0;
        switch (machineType) {
            case 0:
                break;

            case 1:
                // Middle row first, with multipliers 4: 8x, 7: 2x, 11: 7x, 14: 3x, 17: 5x, 20: 1x;
                // a bet of 3 with three 11s pays 21. A middle-row match returns before the
                // diagonals are checked.
                if ((symbolAt(0, 1, false) == symbolAt(1, 1, false))
                        && symbolAt(0, 1, false) == symbolAt(2, 1, false)) {
                    switch (symbolAt(0, 1, false)) {
                        case 4:
                            win = value << 3;
                            return win;

                        case 7:
                            win = value << 1;
                            return win;

                        case 11:
                            win = value * 7;
                            return win;

                        case 14:
                            win = value * 3;
                            return win;

                        case 17:
                            win = value * 5;
                            return win;

                        case 20:
                            return value;
                    }

                }

                // Diagonals share the centre symbol, which sets the multiplier: 4: 7x, 7: 2x, 11:
                // 5x, 14: 3x, 17: 4x, 20: 1x.
                if ((symbolAt(0, 0, false) == symbolAt(1, 1, false)
                        && symbolAt(0, 0, false) == symbolAt(2, 2, false))
                        || (symbolAt(0, 2, false) == symbolAt(1, 1, false)
                        && symbolAt(0, 2, false) == symbolAt(2, 0, false))) {
                    switch (symbolAt(1, 1, false)) {
                        case 4:
                            win = value * 7;
                            return win;

                        case 7:
                            win = value << 1;
                            return win;

                        case 11:
                            win = value * 5;
                            return win;

                        case 14:
                            win = value * 3;
                            return win;

                        case 17:
                            win = value << 2;
                            return win;

                        case 20:
                            return value;
                    }

                }
                break;

            case 2:
                int[] symbols = new int[reelCount];
                for (int i = 0; i < symbols.length; i++) {
                    symbols[i] = symbolAt(i, symbolIndex, false);
                }

                // collect runs of equal neighbouring symbols as {symbol, length}
                Vector vector = new Vector(2);
                int symbolId = -1;
                int length = 0;
                for (int i = 0; i < symbols.length; i++) {
                    if (symbolId == symbols[i]) {
                        ++length;
                    } else {
                        if (length > 1) {
                            vector.addElement(new int[]{symbolId, length});
                        }
                        length = 1;
                        symbolId = symbols[i];
                    }
                }

                if (length > 1) {
                    vector.addElement(new int[]{symbolId, length});
                }
                // Runs of 26 or 29 subtract value scaled by 100, 150, 200 or 500 for lengths 2 to
                // 5; other runs add value scaled by 150, 250, 500 or 1000. Several runs add up, so
                // 7,7,7,4,4 gets the 250 and 150 amounts.
                int factor;
                for (int j = 0; j < vector.size(); j++) {
                    int[] asset;
                    switch ((asset = (int[]) vector.elementAt(j))[0]) {
                        case 26:
                        case 29:
                            if (asset[1] < 3) {
                                factor = 100;
                                win -= MathUtil.scale(value, factor);
                                continue;
                            }

                            if (asset[1] < 4) {
                                factor = 150;
                                win -= MathUtil.scale(value, factor);
                                continue;
                            }

                            if (asset[1] < 5) {
                                factor = 200;
                                win -= MathUtil.scale(value, factor);
                                continue;
                            }

                            if (asset[1] < 6) {
                                factor = 500;
                                win -= MathUtil.scale(value, factor);
                            }
                            continue;
                    }

                    if (asset[1] < 3) {
                        factor = 150;
                        win += MathUtil.scale(value, factor);
                        continue;
                    }

                    if (asset[1] < 4) {
                        factor = 250;
                        win += MathUtil.scale(value, factor);
                        continue;
                    }

                    if (asset[1] < 5) {
                        factor = 500;
                        win += MathUtil.scale(value, factor);
                        continue;
                    }

                    if (asset[1] < 6) {
                        factor = 1000;
                        win += MathUtil.scale(value, factor);
                    }
                }
                break;

            case 3:
                int[] pos = new int[reelCount];
                // Collects the three symbols on the selected line; 3 and 4 are the diagonals.
                switch (symbolIndex) {
                    case 0:
                    case 1:
                    case 2:
                        pos[0] = symbolAt(0, symbolIndex, false);
                        pos[1] = symbolAt(1, symbolIndex, false);
                        pos[2] = symbolAt(2, symbolIndex, false);
                        break;

                    case 3:
                        pos[0] = symbolAt(0, 0, false);
                        pos[1] = symbolAt(1, 1, false);
                        pos[2] = symbolAt(2, 2, false);
                        break;

                    case 4:
                        pos[0] = symbolAt(0, 2, false);
                        pos[1] = symbolAt(1, 1, false);
                        pos[2] = symbolAt(2, 0, false);
                        break;
                }

                // Three of a kind returns value scaled by the symbol's factor; 20 and 32 return
                // the bet itself.
                if (pos[0] == pos[1] && pos[0] == pos[2]) {
                    switch (pos[0]) {
                        case 4:
                            return MathUtil.scale(value, 1000);

                        case 7:
                            return MathUtil.scale(value, 800);

                        case 11:
                            return MathUtil.scale(value, 700);

                        case 14:
                            return MathUtil.scale(value, 200);

                        case 17:
                            return MathUtil.scale(value, 400);

                        case 20:
                        case 32:
                            return value;

                        case 23:
                            return MathUtil.scale(value, 300);

                        case 26:
                            return MathUtil.scale(value, 600);

                        case 29:
                            return MathUtil.scale(value, 500);
                    }

                }
                break;
        }
        return win;
    }

    @Override
    protected final void onDialogOpen(DialogMenu dialogMenu, String title, String text) {
        super.onDialogOpen(dialogMenu, title, text);
        if (dialogY < 0) {
            dialogY = MathUtil.scale(600, 40);
        }
    }

    /**
     * Instruction popup without back or soft keys. instant uses pressAt instead of press.
     */
    private void showMessage(String text, boolean instant) {
        popup = new DialogMenu((byte) 0);
        popup.disableBack();
        popup.hideSoftKeys();
        popup.setText(text);
        popup.markReady(true);
        if (instant)
            popup.pressAt(time);
        else
            popup.press(time);
    }

    /**
     * String 34 is used for a negative lastWin and string 33 otherwise. The balance shown is
     * credit + lastWin, since the win is only credited when the dialog is accepted. rated feeds
     * the second option flag.
     */
    private void showResult(boolean rated) {
        String text = lastWin < 0 ? ResourceLoader.getString(34) : ResourceLoader.getString(33);
        text = StringUtil.fill(text, '{', "" + lastWin);
        text = StringUtil.fill(text, '}', "" + (credit + lastWin));
        dialog = new DialogMenu((byte) 4);
        dialog.setOptions(true, rated, true, true, new int[] {62, 68, 63, 63, 84, 84},
                new String[] {
                        ResourceLoader.getString(35),
                        ResourceLoader.getString(36),
                        ResourceLoader.getString(37)});
        dialogY = -1;
        onDialogOpen(dialog, ResourceLoader.getString(38), text);
    }

    @Override
    public final void openMenu() {
        switch (getState()) {
            case 2:
            case 3:
                if (dialog == null && popup == null) {
                    dialog = new DialogMenu((byte) 6);
                    int iHeight = combinationImage.getHeight();
                    dialogY = 600 - MathUtil.scale(iHeight, 120);
                    if (dialogY < 0) {
                        dialogY = 0;
                    }
                    onDialogOpen(dialog, ResourceLoader.getString(72), null);
                }
                break;
        }
    }

    private void startTimer(int elapsed) {
        // Passes the elapsed idle time with a span of 3000.
        setTimer(elapsed, 3000);
    }

    public final String getTitle() {
        return ResourceLoader.getString(341);
    }

    public final byte getMachineType() {
        return machineType;
    }

    public final void setBoost(byte count) {
        // Replaces the 29000 out of 100000 set in the constructor with 25000.
        winChance = 25000;
    }

    /**
     * An open dialog takes the pointer first. Otherwise pX is read as an index, not a coordinate:
     * a reel in nudge mode, or a control number in bet-change mode and in idle.
     */
    public final void onPointer(int pX, int pY) {
        if (dialog != null) {
            dialog.selectAndRelease(pX, pY);
            return;
        }

        switch (getState()) {
            case 2:
                if (getSubPhase() == 1) {
                    // Touching the picked reel again acts like key 53; touching another reel picks
                    // it.
                    if (selectedReel == pX) {
                        onKey(53);
                    } else {
                        selectedReel = (byte) pX;
                    }
                } else if (getSubPhase() == 2) {
                    switch (pX) {
                        case 3:
                        case 4:
                            queueKey((pX == 3 ? 52 : 54), Integer.MAX_VALUE - 5);
                            break;
                    }
                }
                break;

            case 3:
                // Controls 3 and 4 focus the bet and queue a lower or raise key, 0 to 2 focus that
                // action button and queue a press, and 5 advances the payline.
                switch (pX) {
                    case 3:
                    case 4:
                        phase = 0;
                        queueKey((pX == 3 ? 52 : 54), Integer.MAX_VALUE - 5);
                        break;

                    case 0:
                    case 1:
                    case 2:
                        phase = 1;
                        subPhase = (byte) pX;
                        queueKey(53, Integer.MAX_VALUE - 5);
                        break;

                    case 5:
                        phase = 2;
                        byte nextSymbol = symbolIndex;
                        switch (machineType) {
                            case 1:
                            default:
                                symbolIndex = 1;
                                break;

                            case 2:
                                symbolIndex = ++nextSymbol <= 2 ? nextSymbol : (byte) 0;
                                break;

                            case 3:
                                symbolIndex = ++nextSymbol > 4 ? (byte) 0 : nextSymbol;
                                break;
                        }
                        break;
                }
                break;
        }
    }
}

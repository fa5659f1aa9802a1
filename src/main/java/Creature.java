/*
 * Base class for a game participant that keeps a money amount, a speed value with cached label
 * text and widths, a percentage gauge, a set of animated falling tracks and at most one modal
 * dialog. Subclasses supply input, painting and effects, while update advances the shared clock in
 * time and closes a confirmed dialog. Key input goes to the open dialog if there is one, otherwise
 * to onTap. onEvent must load the animation map (event 10) before event 15 reads gauge positions
 * from it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Creature {
    // Five ints per track: x, current y, start y, target y, start time.
    protected int[] keyframes;
    /**
     * Clock set by update; tracks, dialogs and stat stamps all read it.
     */
    protected int time;
    /**
     * While non-null, this dialog takes all key input, and update clears it once it is confirmed.
     */
    protected DialogMenu dialog;
    /**
     * Three stat bytes; statTimes holds, for each index, the time it was last set.
     */
    protected byte[] stats;
    protected int[] statTimes;
    /**
     * Soft key modes saved by openDialog and restored by update when the dialog closes.
     */
    private byte[] savedModes;
    protected int selection;

    protected int baseSpeed = 5;
    protected int maxSpeed = 25;
    protected int accel = 5;
    /**
     * Field initializers run in order, so speed starts at 5 here; setSpeeds changes the bounds but
     * not the current speed until reset.
     */
    protected int speed = baseSpeed;
    protected int speedCooldown;
    protected int amount;

    /**
     * Starting amount given to the constructor; getNetAmount subtracts it, so a deposit of 100
     * with amount 130 yields 30.
     */
    private int deposit;
    protected int amountTextWidth;
    protected int speedTextWidth;
    protected String amountText = "";
    protected String speedText = "";
    protected TextMeasurer speedFont;
    protected TextMeasurer amountFont;
    /**
     * Gauge level from 0 to 100, raised only by addGain, which caps it at 100.
     */
    protected byte fill;
    /**
     * Gauge centre offsets and half-size, filled in by event 15 and zero until then.
     */
    private int gaugeOffsetX;
    private int gaugeOffsetY;
    private int gaugeRadius;
    protected boolean active;
    protected int tick;
    protected int step;
    /**
     * Sign selects the direction addWithLimit checks; zero disables the check.
     */
    private int limit;
    /**
     * When nonzero, addGain removes this share from each gain.
     */
    private byte penalty;
    protected boolean enabled;
    protected int gainBase;
    protected int gainBonus;

    /**
     * paintHud only draws tracks at their current y; calling tracksSettled each frame is what
     * moves them. Tracks that have not started or have reached their target are skipped.
     */
    public final void paintHud(Graphics g, int panelX, int panelWidth)
    {
        Animation spark = Animation.getMap("sm_common.anm3", "5");
        for (int idx = 0; idx < keyframes.length; idx += 5)
        {
            if (time >= keyframes[idx + 4])
            {
                if (keyframes[idx + 1] == keyframes[idx + 3])
                    continue;
                Animation.drawLayer(g, spark, false, keyframes[idx], keyframes[idx + 1], time, keyframes[idx + 4], true, false);
            }
        }

        Animation.drawLayer(g, Animation.getMap("sm_common.anm3", "4"), false, panelX + (panelWidth >> 1), 0, time, -1L, true, false);
    }

    /**
     * Returns true only when every track has started and reached its target; a track still waiting
     * for its start time counts as unsettled. Each moving track's y is recomputed from start y and
     * target y, with time measured from its start and a 1500 span.
     */
    protected final boolean tracksSettled() {
        boolean settled = true;
        for(int i1 = 0; i1 < keyframes.length; i1 += 5)
            if(time < keyframes[i1 + 4])
            {
                settled = false;
            } else
            if(keyframes[i1 + 1] != keyframes[i1 + 3])
            {
                keyframes[i1 + 1] = MathUtil.interpolateAt(time, keyframes[i1 + 4], keyframes[i1 + 2], keyframes[i1 + 3], 1500);
                if(keyframes[i1 + 1] != keyframes[i1 + 3])
                    settled = false;
            }

        return settled;
    }

    /**
     * Keys never reach onTap while a dialog is open.
     */
    public final void handleTap(int key, int keyState) {
        if(dialog != null)
        {
            DialogMenu.handleKey(dialog, key, keyState, time);
            return;
        } else
        {
            onTap(key);
            return;
        }
    }

    /**
     * The dialog field is cleared and the soft keys are restored before onDialogClosed runs. That
     * lets the hook open a new dialog, which then saves the restored modes and is not overwritten
     * afterwards.
     */
    public boolean update(int gameTime) {
        time = gameTime;
        if(dialog != null && dialog.isConfirmed()) {
            DialogMenu closed = dialog;
            dialog = null;
            GameSystem.setSoftKeys(savedModes[0], savedModes[1]);
            savedModes = null;
            onDialogClosed(closed);
        }
        return true;
    }

    /**
     * A null title or body keeps the menu's current text. This does not assign the dialog field,
     * so the caller must store the menu there for update and handleTap to see it.
     */
    protected void openDialog(DialogMenu menu, String title, String body) {
        if(body != null)
            menu.setText(body);
        if(title != null)
            menu.setTitle(title);
        savedModes = (new byte[] {
            GameSystem.getSoftKeyLeft(), GameSystem.getSoftKeyRight()
        });
        menu.press(time);
    }

    /**
     * The track and stat arrays become null, so painting, settling and stat calls cannot run after
     * release. The label widths keep their old values.
     */
    public void release() {
        savedModes = null;

        DialogMenu.unloadActions();
        stats = null;
        statTimes = null;
        keyframes = null;
        Animation.unloadMap("sm_common.anm3");
        if(speedFont != null) {
            ResourceLoader.unloadEntry(speedFont.fontTable);
            speedFont = null;
        }
        if(amountFont != null) {
            ResourceLoader.unloadEntry(amountFont.fontTable);
            amountFont = null;
        }
        speedText = "";
        amountText = "";
    }

    /**
     * Only stat 0 is set explicitly.
     */
    protected Creature(int deposit) {
        stats = new byte[3];
        statTimes = new int[stats.length];

        stats[0] = 0;
        this.deposit = deposit;
    }

    /**
     * A dark square inset by one pixel is drawn first, then a bar anchored at the square's bottom
     * edge whose height is the diameter scaled by fill, so it rises as fill grows.
     */
    protected final void paintGauge(Graphics g) {
        int centerX = 240 + gaugeOffsetX;
        int centerY = gaugeOffsetY;
        g.setColor(65794);
        g.fillRect(centerX - gaugeRadius + 1, centerY - gaugeRadius + 1, (gaugeRadius << 1) - 2, (gaugeRadius << 1) - 2);
        g.setColor(7467866);
        g.fillRect(centerX - gaugeRadius, (centerY + gaugeRadius) - MathUtil.scale(gaugeRadius << 1, fill), gaugeRadius << 1, MathUtil.scale(gaugeRadius << 1, fill));
        Animation.drawMap(g, "6", "sm_common.anm3", false, 240, 0, time, statTimes[0], true, false);
        return;
    }

    public void onEvent(int event) {
        switch(event) {
            // Offsets are CENTER minus LOCATOR in layer 6, and the radius is the horizontal
            // distance from CENTER to LEFT.
            case 15:
                Animation anim = Animation.getMap("sm_common.anm3", "6");
                gaugeOffsetX = Animation.indexOfNamedEntry(anim, true, 0, "CENTER", true);
                gaugeOffsetY = Animation.indexOfNamedEntry(anim, false, 0, "CENTER", true);
                gaugeOffsetX -= Animation.indexOfNamedEntry(anim, true, 0, "LOCATOR", true);
                gaugeOffsetY -= Animation.indexOfNamedEntry(anim, false, 0, "LOCATOR", true);
                gaugeRadius = Math.abs(Animation.indexOfNamedEntry(anim, true, 0, "CENTER", true) - Animation.indexOfNamedEntry(anim, true, 0, "LEFT", true));
                return;

            case 10:
                Animation.loadMap("sm_common.anm3");
                return;

            case 5:
                DialogMenu.loadActions();
                return;

            default:
                return;
        }
    }

    /**
     * Only stores the bounds; speed takes baseSpeed at the next reset.
     */
    public void setSpeeds(int minBet, int maxBet, int betStep) {
        baseSpeed = minBet;
        maxSpeed = maxBet;
        accel = betStep;
    }

    /**
     * The text is cached with its width, but the width is measured only once speedFont exists.
     */
    protected final void setSpeed(int i1) {
        speed = i1;
        speedText = "" + i1;
        if(speedFont != null) {
            speedTextWidth = speedFont.textWidth(speedText);
        }
    }

    public final void setAmount(int i1) {
        amount = i1;
        amountText = "" + amount;
        if(amountFont != null) {
            amountTextWidth = amountFont.textWidth(amountText);
        }
    }

    /**
     * A delta that would drive amount below zero is silently ignored, so amount 10 with delta -15
     * stays 10.
     */
    public final void addAmount(int delta) {
        if(amount + delta < 0)
            return;
        amount += delta;
        setAmount(amount);
        return;
    }

    public final int getNetAmount() {
        return amount - deposit;
    }

    /**
     * time is set before applyEffect so that effects stamp the new start time; setAmount refreshes
     * the label.
     */
    public void reset(int startTime) {
        setSpeed(baseSpeed);
        setAmount(amount);
        time = startTime;
        applyEffect((byte) 0);
    }

    /**
     * Stamping the time lets the stat's animation run from the moment it changes.
     */
    protected final void setSecondaryStat(byte byte0) {
        stats[1] = byte0;
        statTimes[1] = time;
    }

    protected final void setTertiaryStat(byte byte0) {
        stats[2] = byte0;
        statTimes[2] = time;
    }

    protected abstract void applyEffect(byte state);

    /**
     * No gain once elapsed exceeds duration. The base part shrinks as elapsed nears duration, and
     * the bonus grows with speed relative to maxSpeed. Clamping keeps the byte within range: fill
     * 90 plus gain 15 becomes 100.
     */
    protected final void addGain(int elapsed, int duration) {
        if(elapsed > duration)
            return;
        int gain = MathUtil.scale(gainBase, MathUtil.toPercent(duration - elapsed, duration));
        gain += MathUtil.scale(gainBonus, MathUtil.toPercent(speed, maxSpeed));
        if(penalty != 0)
            gain = MathUtil.scale(gain, 100 - penalty);
        if(fill + gain > 100)
        {
            fill = 100;
            return;
        } else
        {
            fill = (byte)(fill + gain);
            return;
        }
    }

    protected void onDialogClosed(DialogMenu menu) {}

    protected abstract void onTap(int key);

    public abstract void paintBody(Graphics g);

    public void onFrame() {}

    public final byte getPrimaryStat() {
        return stats[0];
    }

    public final byte getSecondaryStat() {
        return stats[1];
    }

    public final byte getTertiaryStat() {
        return stats[2];
    }

    public final void setLimit(int i1) {
        limit = i1;
    }

    public final void setPenalty(byte byte0) {
        penalty = byte0;
    }

    public final int getMaxSpeed() {
        return maxSpeed;
    }

    public abstract String getName();

    public final void setEnabled(boolean flag) {
        enabled = flag;
    }

    public final int getBaseSpeed() {
        return baseSpeed;
    }

    /**
     * A positive limit triggers when the net amount would reach or pass it going up, and a
     * negative one going down; for example limit 50, net 40, delta 10 triggers. The delta still
     * goes through addAmount, and the message dialog's kind is changed after showMessage creates
     * it.
     */
    protected final boolean addWithLimit(int delta) {
        if(limit > 0 && getNetAmount() + delta >= limit || limit < 0 && getNetAmount() + delta <= limit) {
            addAmount(delta);
            showMessage(ResourceLoader.getString(120));
            dialog.setKind((byte)127);
            return true;
        } else {
            return false;
        }
    }

    protected final void showMessage(String s) {
        // Resetting selection to -1 clears any earlier choice before the message opens without a
        // title.
        dialog = new DialogMenu((byte)126);
        selection = -1;
        openDialog(dialog, null, s);
    }

    /**
     * Spreads the tracks evenly between equal side margins bx of the 240-wide screen using integer
     * spacing. Every track starts at ay and heads for az, each after its own random delay from
     * now.
     */
    protected final void layoutTracks() {
        keyframes = new int[(20 + MathUtil.random(5)) * 5];
        int screenW = 240;
        int ay = -MathUtil.scale(300, 10);
        int az = MathUtil.scale(300, 110);
        int bx = 0 + MathUtil.scale(screenW, 10);
        int spacing = (screenW - bx * 2) / (keyframes.length / 5);
        Animation.resetMapState("sm_common.anm3", "4");
        int idx = 0;
        for(int i1 = 0; idx < keyframes.length; i1++) {
            keyframes[idx + 4] = time + MathUtil.random(1800);
            keyframes[idx + 1] = ay;
            keyframes[idx + 2] = ay;
            keyframes[idx + 3] = az;
            keyframes[idx] = bx + spacing * i1;
            idx += 5;
        }

    }

}

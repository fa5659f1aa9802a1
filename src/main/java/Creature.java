import javax.microedition.lcdui.Graphics;

public abstract class Creature {
    // Five ints per track: x, current y, start y, target y, start time.
    protected int[] keyframes;
    protected int time;
    protected DialogMenu dialog;
    protected byte[] stats;
    protected int[] statTimes;
    private byte[] savedModes;
    protected int selection;

    protected int baseSpeed = 5;
    protected int maxSpeed = 25;
    protected int accel = 5;
    protected int speed = baseSpeed;
    protected int speedCooldown;
    protected int amount;

    private int deposit;
    protected int amountTextWidth;
    protected int speedTextWidth;
    protected String amountText = "";
    protected String speedText = "";
    protected TextMeasurer speedFont;
    protected TextMeasurer amountFont;
    protected byte fill;
    private int gaugeOffsetX;
    private int gaugeOffsetY;
    private int gaugeRadius;
    protected boolean active;
    protected int tick;
    protected int step;
    private int limit;
    private byte penalty;
    protected boolean enabled;
    protected int gainBase;
    protected int gainBonus;

    public final void paintHud(Graphics g2, int gaugeX, int gaugeY)
    {
        Animation scene2 = Animation.getMap("sm_common.anm3", "5");
        for (int idx = 0; idx < keyframes.length; idx += 5)
        {
            if (time >= keyframes[idx + 4])
            {
                if (keyframes[idx + 1] == keyframes[idx + 3])
                    continue;
                Animation.drawLayer(g2, scene2, false, keyframes[idx], keyframes[idx + 1], time, keyframes[idx + 4], true, false);
            }
        }

        Animation.drawLayer(g2, Animation.getMap("sm_common.anm3", "4"), false, gaugeX + (gaugeY >> 1), 0, time, -1L, true, false);
    }

    protected final boolean tracksSettled() {
        boolean flag = true;
        for(int i1 = 0; i1 < keyframes.length; i1 += 5)
            if(time < keyframes[i1 + 4])
            {
                flag = false;
            } else
            if(keyframes[i1 + 1] != keyframes[i1 + 3])
            {
                keyframes[i1 + 1] = MathUtil.interpolateAt(time, keyframes[i1 + 4], keyframes[i1 + 2], keyframes[i1 + 3], 1500);
                if(keyframes[i1 + 1] != keyframes[i1 + 3])
                    flag = false;
            }

        return flag;
    }

    public final void handleTap(int stageX, int stageY) {
        if(dialog != null)
        {
            DialogMenu.handleKey(dialog, stageX, stageY, time);
            return;
        } else
        {
            onTap(stageX);
            return;
        }
    }

    public boolean update(int gameTime) {
        time = gameTime;
        if(dialog != null && dialog.isConfirmed()) {
            DialogMenu dialog1 = dialog;
            dialog = null;
            GameSystem.setSoftKeys(savedModes[0], savedModes[1]);
            savedModes = null;
            onDialogClosed(dialog1);
        }
        return true;
    }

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

    protected Creature(int deposit) {
        stats = new byte[3];
        statTimes = new int[stats.length];

        stats[0] = 0;
        this.deposit = deposit;
    }

    protected final void paintGauge(Graphics g1) {
        int i1 = 240 + gaugeOffsetX;
        int j1 = gaugeOffsetY;
        g1.setColor(65794);
        g1.fillRect(i1 - gaugeRadius + 1, j1 - gaugeRadius + 1, (gaugeRadius << 1) - 2, (gaugeRadius << 1) - 2);
        g1.setColor(7467866);
        g1.fillRect(i1 - gaugeRadius, (j1 + gaugeRadius) - MathUtil.scale(gaugeRadius << 1, fill), gaugeRadius << 1, MathUtil.scale(gaugeRadius << 1, fill));
        Animation.drawMap(g1, "6", "sm_common.anm3", false, 240, 0, time, statTimes[0], true, false);
        return;
    }

    public void onEvent(int i1) {
        switch(i1) {
            case 15: // '\017'
                Animation anim = Animation.getMap("sm_common.anm3", "6");
                gaugeOffsetX = Animation.indexOfNamedEntry(anim, true, 0, "CENTER", true);
                gaugeOffsetY = Animation.indexOfNamedEntry(anim, false, 0, "CENTER", true);
                gaugeOffsetX -= Animation.indexOfNamedEntry(anim, true, 0, "LOCATOR", true);
                gaugeOffsetY -= Animation.indexOfNamedEntry(anim, false, 0, "LOCATOR", true);
                gaugeRadius = Math.abs(Animation.indexOfNamedEntry(anim, true, 0, "CENTER", true) - Animation.indexOfNamedEntry(anim, true, 0, "LEFT", true));
                return;

            case 10: // '\n'
                Animation.loadMap("sm_common.anm3");
                return;

            case 5: // '\005'
                DialogMenu.loadActions();
                return;

            default:
                return;
        }
    }

    public void setSpeeds(int i1, int j1, int k1) {
        baseSpeed = i1;
        maxSpeed = j1;
        accel = k1;
    }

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

    public final void addAmount(int i1) {
        if(amount + i1 < 0)
            return;
        amount += i1;
        setAmount(amount);
        return;
    }

    public final int getNetAmount() {
        return amount - deposit;
    }

    public void reset(int i1) {
        setSpeed(baseSpeed);
        setAmount(amount);
        time = i1;
        applyEffect((byte) 0);
    }

    protected final void setSecondaryStat(byte byte0) {
        stats[1] = byte0;
        statTimes[1] = time;
    }

    protected final void setTertiaryStat(byte byte0) {
        stats[2] = byte0;
        statTimes[2] = time;
    }

    protected abstract void applyEffect(byte byte0);

    protected final void addGain(int i1, int j1) {
        if(i1 > j1)
            return;
        int k1 = MathUtil.toPercent(j1 - i1, j1);
        int gain = MathUtil.scale(gainBase, k1);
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

    protected void onDialogClosed(DialogMenu dialogmenu) {}

    protected abstract void onTap(int i1);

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

    protected final boolean addWithLimit(int i1) {
        if(limit > 0 && getNetAmount() + i1 >= limit || limit < 0 && getNetAmount() + i1 <= limit) {
            addAmount(i1);
            showMessage(ResourceLoader.getString(120));
            dialog.setKind((byte)127);
            return true;
        } else {
            return false;
        }
    }

    protected final void showMessage(String s) {
        dialog = new DialogMenu((byte)126);
        selection = -1;
        openDialog(dialog, null, s);
    }

    protected final void layoutTracks() {
        int g1 = time;
        keyframes = new int[(20 + MathUtil.random(5)) * 5];
        int screenW = 240;
        int ay = -MathUtil.scale(300, 10);
        int az = MathUtil.scale(300, 110);
        int bx = 0 + MathUtil.scale(screenW, 10);
        int spacing = (screenW - bx * 2) / (keyframes.length / 5);
        Animation.resetMapState("sm_common.anm3", "4");
        int idx = 0;
        for(int i1 = 0; idx < keyframes.length; i1++) {
            keyframes[idx + 4] = g1 + MathUtil.random(1800);
            keyframes[idx + 1] = ay;
            keyframes[idx + 2] = ay;
            keyframes[idx + 3] = az;
            keyframes[idx] = bx + spacing * i1;
            idx += 5;
        }

    }

}

/*
 * Provides the shared base for game screens: subclasses supply touch and step input, a name,
 * drawing and command handling, while this class keeps the level and value counters with their
 * measured text, a three-slot command array stamped with times, a progress byte capped at 100 and
 * one modal DialogMenu. setPhase must be called with 5, 10 and 15 before the bar is drawn, since
 * those steps load the dialog actions, load the animation map and read its anchor offsets. tick
 * stores the time that the animation, frame and message code read afterwards. While a message is
 * open, dispatchInput sends keys to it instead of onStep.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	static final byte
		CMD_START 					= 0,
		CMD_PAUSE 					= 1,
		CMD_RESUME 					= 2;

	static final int
		MAX_SPEED 					= 5;

	static final byte
		MSG_SURRENDER 				= 126,
		MSG_GAMELOST 				= 127;

	protected static final int
		MAX_VALUE 					= 25,
		SPEED_STEP 					= 5;

	private static final int
		X_CENTER 					= 360,
		BAR_HEIGHT 					= 600;

	protected static final int
		ANIM_IN 					= 1500,
		WAIT_TIME 					= 1800;

	/**
	 * Offset of the CENTER entry from the LOCATOR entry of map entry "6", set in phase 15 and
	 * added to X_CENTER when the bar is drawn.
	 */
	private int centerX;
	private int centerY;

	/**
	 * Horizontal distance between the CENTER and LEFT entries, used as half the side of the square
	 * bar.
	 */
	private int radius;
	/**
	 * Cursor pair saved when a message opens and restored by tick once it is confirmed; null while
	 * no message is open.
	 */
	private byte[] keys;
	/**
	 * Subtracted from level by getScore, so the score counts from the level offset given to the
	 * constructor.
	 */
	private int baseLevel;

	protected String levelText = "";
	protected String valueText = "";
	protected int level, counter, phase;
	protected int levelWidth, valueWidth;

	protected int time;
	protected int defaultSpeed = MAX_SPEED;
	protected int maxValue = MAX_VALUE;
	protected int step = SPEED_STEP;
	protected int value = defaultSpeed;

	protected TextFont valueFont;
	protected TextFont levelFont;

	/**
	 * Indexed by the CMD_ constants; commandTimes holds the time each slot was last set, and the
	 * start time drives the bar animation.
	 */
	protected byte[] commands;
	protected int[] commandTimes;

	protected byte progress;
	protected boolean flag;
	protected int extra, extraValue;

	protected DialogMenu message;

	protected int rateA, rateB;

	public void onIdle() {}
	
	public abstract void onTouch(int x, int y);

	public abstract String getName();

	protected abstract void onStep(int direction);

	protected abstract void applyCommand(byte cmd);

	/**
	 * Undoes phases 5 and 10 and frees both font sheets; the arrays are nulled, so drawing or
	 * ticking after release fails until the scene is set up again.
	 */
	public void release() {
		DialogMenu.unloadActions();
		Animation.unloadMap("sm_common.anm3");
		
		if(levelFont != null) {
			ResourceLoader.unloadSprite(levelFont.sheet);
			levelFont = null;
		}
		
		if(valueFont != null) {
			ResourceLoader.unloadSprite(valueFont.sheet);
			valueFont = null;
		}
		
		levelText = valueText = "";
		keys = null;
		commands = null;
		commandTimes = null;
		keyframes = null;
	}

	/**
	 * Three slots, one for each of CMD_START, CMD_PAUSE and CMD_RESUME.
	 */
	protected Scene(int levelOffset) {
		commands = new byte[3];
		commandTimes = new int[commands.length];
		commands[CMD_START] = 0;
		baseLevel = levelOffset;
	}

	/**
	 * Meant to be stepped through the loading phases; any other value is ignored.
	 */
	public void setPhase(int phase) {
		switch(phase) {
		case 5: 
			DialogMenu.loadActions();
			break;

		case 10: 
			Animation.loadMap("sm_common.anm3");
			break;

		case 15:
			Animation bar = Animation.getMap("sm_common.anm3", "6");

			// The boolean argument picks the axis, true for x here and false for y.
			centerX = Animation.indexOfNamedEntry(bar, true, 0, "CENTER", true);
			centerY = Animation.indexOfNamedEntry(bar, false, 0, "CENTER", true);
			
			centerX -= Animation.indexOfNamedEntry(bar, true, 0, "LOCATOR", true);
			centerY -= Animation.indexOfNamedEntry(bar, false, 0, "LOCATOR", true);

			radius = Math.abs(Animation.indexOfNamedEntry(bar, true, 0, "CENTER", true) - Animation.indexOfNamedEntry(bar, true, 0, "LEFT", true));
			break;
		}
	}

	protected final void drawProgressBar(Graphics g) {
		int x = X_CENTER + centerX, y = centerY;
		
		g.setColor(0x010102);
		// Inset by one pixel on each side so the dark fill sits inside the frame; with radius 20
		// it is 38 wide, starting at x minus 19.
		g.fillRect(x - radius + 1, y - radius + 1, (radius << 1) - 2, (radius << 1) - 2);

		g.setColor(0x71F35A);
		// The fill is anchored at the bar's bottom edge y + radius, so a larger computed height
		// grows it upwards.
		g.fillRect(x - radius, y + radius - MathUtil.randomIn((radius << 1), progress), radius << 1, MathUtil.randomIn((radius << 1), progress));

		Animation.drawMap(g, "6", "sm_common.anm3", false, X_CENTER, 0, time, commandTimes[CMD_START], true, false);
	}

	public void setLimits(int defaultSpeed, int maxValue, int step) {
		this.defaultSpeed = defaultSpeed;
		this.maxValue = maxValue;
		this.step = step;
	}



	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	private byte modifier;

	public final void setModifier(byte value) {
		this.modifier = value;
	}

	/**
	 * Does nothing when range exceeds total; otherwise builds an increment from the remaining
	 * range and the current value, scales it by the modifier when one is set, and adds it to
	 * progress.
	 */
	protected final void addProgress(int range, int total) {
		if(range > total)
			return;

		int base = MathUtil.randomIn(rateA, MathUtil.floorMod(total - range, total));

		int increment = base + MathUtil.randomIn(rateB, MathUtil.floorMod(this.value, maxValue));

		if(modifier != 0)
			increment = MathUtil.randomIn(increment, 100 - modifier);

		// The clamp keeps progress at or below 100 so it stays within the byte; at 95 an increment
		// of 10 gives 100.
		if(progress + increment > 100)
			progress = 100;
		else
			progress += increment;
	}



	/**
	 * Five ints per item: x, current y, start y, target y and start time.
	 */
	protected int[] keyframes;

	/**
	 * Spreads the items evenly across the width: with startX 30 and 20 items, xStep is (360 - 60)
	 * / 20 = 15, giving x = 30, 45, ... 315. All share fromY and toY, and each starts at a time up
	 * to WAIT_TIME after now.
	 */
	protected final void initFrames() {
		int start = time;
		this.keyframes = new int[(20 + MathUtil.randomBelow(5)) * 5];

		int fromY = -MathUtil.randomIn(BAR_HEIGHT, 10);

		int toY = MathUtil.randomIn(BAR_HEIGHT, 110);
		int startX = MathUtil.randomIn(X_CENTER, 10);
		
		int xStep = (X_CENTER - (startX << 1)) / (keyframes.length / 5);

		Animation.resetMapState("sm_common.anm3", "4");

		int b = 0;

		for(int i = 0; i < keyframes.length; i += 5, b++) {
			keyframes[i + 4] = start + MathUtil.randomBelow(WAIT_TIME);

			keyframes[i + 1] = keyframes[i + 2] = fromY;
			keyframes[i + 3] = toY;

			keyframes[i] = startX + xStep * b;
		}

	}

	/**
	 * Draws only items whose start time has passed and which have not yet reached their target y.
	 */
	public final void drawFrames(Graphics g, int x, int y) {
		Animation grass = Animation.getMap("sm_common.anm3", "5");
		for(int i = 0; i < keyframes.length; i += 5) {
			if(time < keyframes[i + 4])
				continue;

			if(keyframes[i + 1] == keyframes[i + 3])
				continue;
			
			Animation.drawLayer(g, grass, false, keyframes[i], keyframes[i + 1], time, keyframes[i + 4], true, false);
		}

		Animation.drawLayer(g, Animation.getMap("sm_common.anm3", "4"), false, x + (y >> 1), 0, time, -1, true, false);
	}

	/**
	 * Eases each started item from its start y toward its target y over ANIM_IN; returns true only
	 * once every item has started and arrived.
	 */
	protected final boolean advanceFrames() {
		boolean completed = true;
		for(int i = 0; i < keyframes.length; i += 5) {
			if(time < keyframes[i + 4]) {
				completed = false;
				continue;
			}

			if(keyframes[i + 1] == keyframes[i + 3])
				continue;

			keyframes[i + 1] = MathUtil.easeTowards(time, keyframes[i + 4], keyframes[i + 2], keyframes[i + 3], ANIM_IN);

			if(keyframes[i + 1] != keyframes[i + 3]) {
				completed = false;
			}
		}

		return completed;
	}

	protected boolean visible;
	private int limit;

	public abstract void draw(Graphics g);

	public final void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * A positive limit triggers when the score would reach it from below, a negative one when it
	 * would reach it from above, and zero never triggers; with limit 10, score 8 and delta 2, 10
	 * >= 10 applies the delta and opens the game-lost message.
	 */
	protected final boolean checkLimit(int delta) {
		boolean advance = false;

		if(limit > 0 && getScore() + delta >= limit)
			advance = true;
		else if(limit < 0 && getScore() + delta <= limit)
			advance = true;

		if(advance) {
			addLevel(delta);
			beginMessage(ResourceLoader.getString(120));
			message.setKind(MSG_GAMELOST);

			return true;
		}

		return false;
	}

	/**
	 * Setting phase to -1 marks the scene as showing a message.
	 */
	protected final void beginMessage(String text) {
		message = new DialogMenu(MSG_SURRENDER);
		phase = -1;

		startMessage(message, null, text);
	}

	protected void onMessage(DialogMenu message) {
	}

	protected void startMessage(DialogMenu message, String title, String text) {
		if(text != null) {
			message.setText(text);
		}

		if(title != null) {
			message.setTitle(title);
		}

		// Saved here so tick can put the cursor back after the dialog closes.
		keys = new byte[] { SoundPlayer.getCursorX(), SoundPlayer.getCursorY() };
		message.press(time);
	}

	/**
	 * direction is passed only to an open message; onStep receives the button alone.
	 */
	public final void dispatchInput(int button, int direction) {
		if(message != null) {
			DialogMenu.handleKey(this.message, button, direction, time);
			return;
		}

		onStep(button);
	}

	public boolean tick(int time) {
		this.time = time;

		if(message != null) {
			if(message.isConfirmed()) {

				// The field is cleared before onMessage runs, so onMessage can open a new message
				// without it being dropped straight away.
				DialogMenu message = this.message;
				this.message = null;
				SoundPlayer.setCursor(keys[0], keys[1]);
				keys = null;
				onMessage(message);

			}
		}

		// Always returns true.
		return true;
	}

	public final byte getCommand0() {
		return commands[CMD_START];
	}

	public final byte getCommand1() {
		return commands[CMD_PAUSE];
	}

	public final byte getCommand2() {
		return commands[CMD_RESUME];
	}

	public final void setLevel(int value) {
		this.level = value;
		this.levelText = "" + this.level;

		if(levelFont != null)
			this.levelWidth = levelFont.measure(levelText);
	}

	protected final void setCommand1(byte value) {
		commands[CMD_PAUSE] = value;
		commandTimes[CMD_PAUSE] = time;
	}

	protected final void setCommand2(byte value) {
		commands[CMD_RESUME] = value;
		commandTimes[CMD_RESUME] = time;
	}

	/**
	 * setLevel is called with the current level only so its text is re-measured with the current
	 * font.
	 */
	public void reset(int time) {
		setValue(defaultSpeed);
		setLevel(this.level);
		this.time = time;

		applyCommand(CMD_START);
	}

	public final void addLevel(int delta) {
		// A change that would push the level below zero is ignored entirely: level 2 with delta -3
		// stays at 2.
		if(this.level + delta < 0) {
			return;
		}

		this.level += delta;
		setLevel(this.level);
	}

	protected final void setValue(int value) {
		this.value = value;
		this.valueText = "" + this.value;

		if(valueFont != null)
			this.valueWidth = valueFont.measure(valueText);
	}

	public final int getMaxValue() {
		return maxValue;
	}

	public final int getScore() {
		return level - baseLevel;
	}

	public final int getSpeed() {
		return defaultSpeed;
	}
}

/**
 * Moves an integer position in fixed point under constant acceleration with a speed cap. Each move
 * stores a start value, velocity and time through saveState; step then recomputes the position
 * from elapsed time as savepoint + v·t + a·t² (the last term scaled by fixedMul with 2048) and
 * puts the integer result in state. When the speed passes the cap, clampVelocity zeroes
 * acceleration and re-anchors, so motion carries on at constant speed. moveTo, moveWithVelocity
 * and setState only set the motion up; step must be called with the current time for state to
 * change.
 */
public final class SmoothValue {
	/**
	 * Position in fixed point; state holds its integer form.
	 */
	private long value;
	private long velocity;
	private long savepoint;
	private long saveVel;
	private long acceleration;
	private int anchor;

	private int state;
	private long accelMagnitude;
	/**
	 * Speed cap; accelMagnitude holds the acceleration magnitude.
	 */
	private long limit;
	private boolean finished = false;

	public SmoothValue(int value, int limit) {
		accelMagnitude = Math.abs(MathUtil.toFixed(0));
		this.limit = Math.abs(MathUtil.toFixed(limit));
		setStateValue(value);
	}

	/**
	 * Sets the cap to value, snaps a velocity at or above the old cap to plus or minus value, and
	 * re-anchors at time.
	 */
	public final void setTarget(int value, int limit, int time) {
		long maxLimit = Math.abs(MathUtil.toFixed(value));
		accelMagnitude = Math.abs(MathUtil.toFixed(0));

		if(Math.abs(velocity) >= this.limit)
			velocity = velocity < 0 ? -maxLimit : maxLimit;

		this.limit = maxLimit;
		settle(time);
	}

	public final void step(int time) {
		// Elapsed time since the last anchor, in fixed point.
		long delta = MathUtil.msToFixed(time - anchor);

		if(velocity != 0 || acceleration != 0) {
			this.value = MathUtil.fixedMul(delta, delta);
			this.value = MathUtil.fixedMul(acceleration, this.value);
			this.value = MathUtil.fixedMul(this.value, 2048L);
			this.value += (savepoint) + MathUtil.fixedMul(saveVel, delta);
			state = MathUtil.toInt(this.value);
		}

		if(acceleration != 0) {
			// Velocity is rebuilt from the anchored velocity each time, not added up frame by
			// frame, so frame timing errors do not pile up.
			velocity = (saveVel) + MathUtil.fixedMul(acceleration, delta);
			clampVelocity(time);
		}
	}

	/**
	 * Returns true when it capped the speed, in which case it has already re-anchored.
	 */
	private boolean clampVelocity(int time) {
		if(Math.abs(velocity) > limit) {
			acceleration = 0;
			velocity = velocity < 0 ? -limit : limit;

			saveState(time);
			return true;
		}

		return false;
	}

	/**
	 * Makes sure a move always begins from a fresh anchor.
	 */
	private void settle(int time) {
		if(!clampVelocity(time))
			saveState(time);
	}

	/**
	 * With adjustVelocity, the starting velocity equals the cap, signed by direction, so
	 * acceleration is zero and the motion is constant speed: forward with speedCap 5 starts at +5.
	 */
	public final void moveTo(boolean forward, int time, long speedCap, long accel, boolean adjustVelocity) {
		moveWithVelocity(forward, time, speedCap, accel, adjustVelocity ? forward ? speedCap : -speedCap : 0);
	}

	/**
	 * speedCap becomes the speed cap and accel the acceleration magnitude; acceleration is zero when
	 * the passed velocity is already at the cap.
	 */
	public final void moveWithVelocity(boolean forward, int time, long speedCap, 
			long accel, long passVelocity) {
		finished = false;
		this.limit = Math.abs(speedCap);
		accelMagnitude = Math.abs(accel);

		this.velocity = passVelocity;
		this.acceleration = (Math.abs(this.velocity) == this.limit ? 0 : forward ? accelMagnitude : -accelMagnitude);

		settle(time);
	}

	private void saveState(int time) {
		this.anchor = time;

		savepoint = this.value;
		saveVel = velocity;
	}

	public final void reset(int state) {
		this.state = state;
		this.value = MathUtil.toFixed(state);

		velocity = 0;
		acceleration = 0;
		finished = false;
	}

	public final void moveForward(int time, int amount, int limit, boolean returnTrue) {
		moveTo(true, time, MathUtil.toFixed(amount), MathUtil.toFixed(0), true);
	}

	public final void moveBackward(int time, int amount, int limit, boolean returnTrue) {
		moveTo(false, time, MathUtil.toFixed(amount), MathUtil.toFixed(0), true);
	}

	/**
	 * Stops motion without re-anchoring and returns the last computed state.
	 */
	public final int halt() {
		finished = false;
		velocity = acceleration = 0;

		return state;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Reports 1 when velocity or acceleration is positive, -1 when either is negative, and 0 when
	 * both are zero.
	 */
	public final byte getDirection() {
		if(!(velocity > 0 || acceleration > 0)) {
			if(!(velocity < 0 || acceleration < 0)) {
				return 0;
			}else {
				return -1;
			}
		}

		return 1;
	}

	public final int getSavedValue() {
		return MathUtil.toInt(savepoint);
	}

	public final int getStartTime() {
		return anchor;
	}

	public final void setState(int state, int time) {
		this.state = state;
		this.value = MathUtil.toFixed(state);
		saveState(time);
	}

	public final long getVelocity() {
		return velocity;
	}

	/**
	 * Unlike setState, it leaves the anchor, saved value and saved velocity untouched.
	 */
	public final void setStateValue(int value) {
		this.state = value;
		this.value = MathUtil.toFixed(value);
	}

}

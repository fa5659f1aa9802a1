/*
 * Traces SmoothValue, a number that moves over time, at given times in milliseconds:
 * constant-speed moves started forward or backward and advanced by step, halting, path moves whose
 * position MathUtil.moveTowards computes from the anchor, start time and speed, accelerating moves
 * with a speed cap, and re-anchoring with setState, reset and setTarget.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmoothValueTest {

    @Test
    public void constantSpeedMoveGoesOnUntilHalted() {
        SmoothValue x = new SmoothValue(0, 70);
        x.reset(100);
        // At 70 per second from 100 starting at 1000: 0.5 s later 135 and 1 s later 170; halt
        // holds 170, and moving backward at 51 for 1 s gives 119.
        x.moveForward(1000, 70, 0, true);
        x.step(1500);
        assertEquals(135, x.getState());
        x.step(2000);
        assertEquals(170, x.getState());
        assertEquals(1, x.getDirection());
        assertEquals(170, x.halt());
        x.step(3000);
        assertEquals(170, x.getState());
        assertEquals(0, x.getDirection());
        x.moveBackward(3000, 51, 0, true);
        x.step(4000);
        assertEquals(119, x.getState());
        assertEquals(-1, x.getDirection());
    }

    @Test
    public void pathMoveReachesItsPointAndHoldsIt() {
        // As an actor walking a path: the position comes from the anchor, the start time and the speed.
        SmoothValue x = new SmoothValue(0, 70);
        x.reset(10);
        // Speed 25 in fixed point from 10 toward 30: at 0.4 s 10 + 25 * 0.4 = 20, and at 1 s the
        // point 30 is reached and held.
        x.moveTo(true, 0, MathUtil.toFixed(25), 0L, true);
        x.setStateValue(MathUtil.moveTowards(x.getSavedValue(), 30, x.getStartTime(), 400, x.getVelocity()));
        assertEquals(20, x.getState());
        x.setStateValue(MathUtil.moveTowards(x.getSavedValue(), 30, x.getStartTime(), 1000, x.getVelocity()));
        assertEquals(30, x.getState());
        x.halt();
        x.step(5000);
        assertEquals(30, x.getState());
        assertEquals(0, x.getDirection());
    }

    @Test
    public void aMoveStartsFromTheValueGivenAtConstruction() {
        SmoothValue x = new SmoothValue(100, 70);
        assertEquals(100, x.getState());
        x.moveForward(0, 70, 0, true);
        x.step(1000);
        assertEquals(170, x.getState());
    }

    @Test
    public void accelerationStopsAtTheSpeedCap() {
        // A sparkle thrown up at 10 px/s, pulled down at 20 px/s2, falling no faster than 15 px/s.
        SmoothValue y = new SmoothValue(0, 0);
        y.reset(300);
        // Velocity starts at -10 and gains 20 per second: at 0.4 s the value is 300 - 4 + 1.6,
        // shown as 297; it is back at 300 at 1 s; from 1.25 s the speed is capped at 15, so 2.5 s
        // gives 322.
        y.moveWithVelocity(true, 0, MathUtil.toFixed(15), MathUtil.toFixed(20), MathUtil.toFixed(-10));
        y.step(400);
        assertEquals(297, y.getState());
        y.step(1000);
        assertEquals(300, y.getState());
        y.step(1500);
        assertEquals(307, y.getState());
        assertEquals(MathUtil.toFixed(15), y.getVelocity());
        y.step(2500);
        assertEquals(322, y.getState());
    }

    @Test
    public void resetStopsAndSetStateMovesTheAnchor() {
        SmoothValue x = new SmoothValue(0, 70);
        x.reset(0);
        x.moveForward(0, 70, 0, true);
        x.step(1000);
        // setState at 1000 moves the anchor to 50 and keeps the move going, so 0.5 s later the
        // value is 85; reset stops it and holds 20.
        x.setState(50, 1000);
        x.step(1500);
        assertEquals(85, x.getState());
        x.reset(20);
        x.step(3000);
        assertEquals(20, x.getState());
        assertEquals(0, x.getDirection());
    }

    @Test
    public void releasingOneKeyOfADiagonalWalksOnAtTheStraightSpeed() {
        SmoothValue y = new SmoothValue(0, 70);
        y.reset(0);
        y.moveForward(0, 51, 0, true);
        y.step(1000);
        assertEquals(51, y.getState());
        // setTarget at 1000 goes on from 51 at the straight speed of 70, so 1 s later the value is
        // 121.
        y.setTarget(70, 0, 1000);
        y.step(2000);
        assertEquals(121, y.getState());
    }
}

/*
 * Checks MathUtil's integer helpers by fixed input and output pairs: interpolation at both ends
 * and past its end, truncating percentages and scaling, a zero divisor, clamping, direction
 * angles, stepping towards a target, and the range of random.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void interpolationHitsBothEndsExactly() {
        assertEquals(10, MathUtil.interpolate(10, 37, 300, 0, 10));
        assertEquals(37, MathUtil.interpolate(10, 37, 300, 300, 10));
        assertEquals(37, MathUtil.interpolate(10, 37, 300, 5000, 10));
        // The expected 18 lies halfway between 36 and 0. The value 2500 is past the end of the
        // span, so the result is the end value 0.
        assertEquals(18, MathUtil.interpolateAt(1500, 1000, 36, 0, 1000));
        assertEquals(0, MathUtil.interpolateAt(2500, 1000, 36, 0, 1000));
    }

    @Test
    public void percentagesTruncateAndSurviveZero() {
        // Fractions are cut toward zero: 33.3 gives 33, and -7.5 gives -7 rather than -8.
        assertEquals(33, MathUtil.scale(333, 10));
        assertEquals(-7, MathUtil.scale(-75, 10));
        assertEquals(66, MathUtil.toPercent(2, 3));
        assertEquals(0, MathUtil.toPercent(5, 0));
        assertEquals(0, MathUtil.clamp(0, -1, 4));
    }

    @Test
    public void angleGivesTheWalkingDirection() {
        // Arguments are the current less the next position.
        assertEquals(0, MathUtil.angle(-1024, 0));
        assertEquals(90, MathUtil.angle(0, 1024));
        assertEquals(180, MathUtil.angle(1024, 0));
        assertEquals(270, MathUtil.angle(0, -1024));
        // The pair (-1024, 1024) lies between the 0 and 90 directions and gives 45.
        assertEquals(45, MathUtil.angle(-1024, 1024));
    }

    @Test
    public void moveTowardsStopsOnTheTarget() {
        // The expected 60 is 10 on from 50 toward 100. With the longer span the step would pass
        // 100, so it ends on 100.
        assertEquals(60, MathUtil.moveTowards(50, 100, 0, 100, MathUtil.toFixed(100)));
        assertEquals(100, MathUtil.moveTowards(50, 100, 0, 10000, MathUtil.toFixed(100)));
        assertEquals(40, MathUtil.moveTowards(50, 0, 0, 100, -MathUtil.toFixed(100)));
        for (int i = 0; i < 50; i++) {
            int r = MathUtil.random(3);
            assertTrue(r >= 0 && r < 3);
        }
    }
}

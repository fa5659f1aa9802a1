import java.util.Random;

/**
 * Integer helpers: random numbers, percentages, linear interpolation over time, and fixed point
 * numbers with SHIFT fraction bits (ONE is 1.0). Motion works in fixed point seconds.
 */
final class MathUtil {
    static final int SHIFT = 12;
    static final long ONE = 1L << SHIFT;

    private static final Random RNG = new Random();

    private MathUtil() {
    }

    /** A random number from 0 to n - 1; 0 when n is not positive. */
    static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return (RNG.nextInt() >>> 1) % n;
    }

    /** A random number from the smaller of a and b to the larger, both included. */
    static int randomBetween(int a, int b) {
        int lo = Math.min(a, b);
        return lo + random(Math.max(a, b) - lo + 1);
    }

    /** A random value within percent of base either way, no lower than min. */
    static int vary(int base, int percent, int min) {
        int spread = Math.abs(scale(base, percent));
        int value = base - spread + random(2 * spread + 1);
        return value < min ? min : value;
    }

    /** percent per cent of value. */
    static int scale(int value, int percent) {
        return (int) ((long) value * percent / 100);
    }

    /** How many per cent part is of whole; 0 when whole is 0. */
    static int toPercent(int part, int whole) {
        if (whole == 0) {
            return 0;
        }
        return (int) ((long) part * 100 / whole);
    }

    /**
     * Goes linearly from from to to over duration, elapsed into it, with bits fraction bits;
     * exactly to once elapsed reaches duration.
     */
    static int interpolate(int from, int to, long duration, long elapsed, long bits) {
        if (elapsed <= 0) {
            return from;
        }
        if (elapsed >= duration) {
            return to;
        }
        long fraction = (elapsed << (int) bits) / duration;
        return from + (int) (((to - from) * fraction) >> (int) bits);
    }

    /** As interpolate, for a move that began at start and is at now. */
    static int interpolateAt(long now, int start, int from, int to, int duration) {
        return interpolate(from, to, duration, now - start, 10);
    }

    /** value kept within min and max; min wins when max is below it. */
    static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(max, value));
    }

    static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    static int sign(int v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    static long toFixed(int v) {
        return ((long) v) << SHIFT;
    }

    static int toInt(long f) {
        return (int) (f >> SHIFT);
    }

    static long fixedMul(long a, long b) {
        return (a * b) >> SHIFT;
    }

    /** a / b in fixed point; 0 when b is 0. */
    static long divide(long a, long b) {
        if (b == 0) {
            return 0;
        }
        return (a << SHIFT) / b;
    }

    /** Milliseconds as fixed point seconds. */
    static long msToFixed(int ms) {
        return ((long) ms << SHIFT) / 1000;
    }

    /** The sine of an angle in degrees, in fixed point. */
    static long sin(int degrees) {
        return (long) Math.floor(Math.sin(Math.toRadians(degrees)) * ONE + 0.5);
    }

    static long cos(int degrees) {
        return (long) Math.floor(Math.cos(Math.toRadians(degrees)) * ONE + 0.5);
    }

    /**
     * The direction of (x, y) in degrees from 0 to 359, measured from the negative x axis
     * towards positive y (callers pass current less next position, so 0 is a move right and 90
     * a move up the screen). CLDC has no atan, so the angle is searched with tan.
     */
    static int angle(long x, long y) {
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (mid < 90 && Math.tan(Math.toRadians(mid + 0.5)) * ax < ay) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int a = lo;
        if (x > 0) {
            a = 180 - a;
        }
        if (y < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    /**
     * Moves from from towards to at speed pixels a second from startTime until now; exactly to on
     * arrival.
     */
    static int moveTowards(int from, int to, int startTime, int now, long speed) {
        int d = toInt(Math.abs(speed) * Math.max(0, now - startTime) / 1000);
        return from <= to ? Math.min(from + d, to) : Math.max(from - d, to);
    }
}

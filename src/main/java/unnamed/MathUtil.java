package unnamed;

import java.util.Random;

/**
 * Random numbers and integer geometry; angles are in degrees with y up, sine and cosine in fixed
 * point with 1024 as one.
 */
public final class MathUtil {

	private static Random random = new Random();

	private static final int[] SINES = new int[360];

	static {
		for (int i = 0; i < 360; ++i) {
			// Truncated toward zero; 90 degrees gives exactly 1024.
			SINES[i] = (int) (Math.sin(Math.toRadians(i)) * 1024);
		}
	}

	/** Seeds the random numbers anew. */
	public static void reset() {
		// The static field starts with an unseeded Random; this reseeds it from the clock.
		random = new Random(System.currentTimeMillis());
	}

	/** @return 0 to n - 1, or 0 where n is not above 0. */
	public static int random(int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	public static int randomInt(int n) {
		return random(n);
	}

	/** @return a to b, both included. */
	public static int randomBetween(int a, int b) {
		// Where b is below a, random gets n <= 0 and the result is a: (3, 1) gives 3.
		return a + random(b - a + 1);
	}

	public static int abs(int v) {
		// Integer.MIN_VALUE stays negative.
		return v < 0 ? -v : v;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		// Squares in double avoid int overflow; the result is truncated: (0, 0) to (3, 4) gives 5.
		return (int) Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
	}

	/** @return The direction of (dx, dy), 0 to 359: the angle whose cosine and sine point most along it. */
	public static int angle(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int a = 0; a < 360; ++a) {
			// The dot product with (cos a, sin a). Ties keep the lower angle, so (0, 0) gives 0
			// and (0, 1) gives 90.
			long dot = (long) dx * SINES[(a + 90) % 360] + (long) dy * SINES[a];
			if (dot > bestDot) {
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	public static int normalizeAngle(int a) {
		a %= 360;
		// % keeps the dividend's sign, so -30 becomes 330.
		return a < 0 ? a + 360 : a;
	}

	public static int sin(int degrees) {
		return SINES[normalizeAngle(degrees)];
	}

	public static int cos(int degrees) {
		return sin(degrees + 90);
	}
}

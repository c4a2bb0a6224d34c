package group.pals.android.lib.ui.lockpattern.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Utility class for making random values
 * 
 */
public final class RandomUtils {

	private static final Random random = new Random();

	/**
	 * With given {@code aListSize}, this method returns a random index [0 ...
	 * (aListSize-1)]
	 * 
	 * @param aListSize
	 * @return {0 ... (aListSize-1)}
	 */
	public static int randomIndex(final int aListSize) {
		// Non-positive sizes give 0, which is no valid index into an empty list.
		return aListSize > 0 ? random.nextInt((int) (System.nanoTime() % Integer.MAX_VALUE)) % aListSize : 0;
	}

	/**
	 * Generates numbers in range [b; e) and mix them randomly
	 * 
	 * @param b
	 * @param e
	 * @return randomly-ordered array
	 */
	public static int[] shuffledRange(final int b, final int e) {
		if (e > b) {
			final List<Integer> seed = new ArrayList<Integer>();
			// generate initial list
			for (int i = b; i < e; i++)
				seed.add(i);

			int idx;
			final int[] result = new int[seed.size()];
			// shuffle real random
			for (int i = 0; i < result.length; i++) {
				// Each picked value is removed, so every number in [b; e) appears exactly once;
				// e.g. (2, 5) may give {4, 2, 3}.
				idx = randomIndex(seed.size());
				result[i] = seed.get(idx);
				seed.remove(idx);
			}
			return result;
		}
		// Empty or reversed ranges, such as (3, 3) or (5, 2), give an empty array instead of
		// throwing.
		return new int[0];
	}

	/**
	 * Generates 4 numbers (0 to 3, range [0; 4)) and mix them randomly
	 * 
	 * @return randomly ordered numbers
	 */
	public static int[] shuffledDefault() {
		return shuffledRange(0, 4);
	}

}

/*
 * Array helpers for the search: a binary search over the first length entries of an ascending
 * array that returns the index or -1, and a shell sort that orders moves by descending score,
 * carrying each move along with its score.
 */
package engine.search;

public final class ArrayUtil {

    private static final int[] GAPS = { 0, 1, 4, 13, 40, 121, 364, 1093 };
    
    public static int binarySearch(final int key, final int[] array, final int fromIndex, final int length) {
        int low = 0;
        int high = length - 1;
        while (low <= high) {
            final int mid = (low + high) / 2;
            if (array[mid] < key) {
                low = mid + 1;
            }
            else {
                if (array[mid] <= key) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return -1;
    }
    
    public static void sortByScore(final int[] moves, final int[] scores, final int index, int length) {
        int i;
        // Picks the largest gap below length: for length 10 the scan stops at 13, so the sort uses
        // gaps 4 then 1, while length 0 or 1 sorts nothing; length must not exceed 1093, the top
        // of the table.
        for (i = 1; ArrayUtil.GAPS[i] < length; ++i) {}
        for (--i; i > 0; --i) {
            final int gap = ArrayUtil.GAPS[i];
            for (int k = gap; k < length; ++k) {
                final int m = moves[k];
                final int n = scores[k];
                int j;
                for (j = k - gap; j >= 0 && n > scores[j]; j -= gap) {
                    moves[j + gap] = moves[j];
                    scores[j + gap] = scores[j];
                }
                moves[j + gap] = m;
                scores[j + gap] = n;
            }
        }
    }
}

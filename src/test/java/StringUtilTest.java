/*
 * Checks that StringUtil.containsSorted finds a value in a sorted int array and finds nothing in
 * an empty one.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void sortedSearchFindsWhatIsThereAndNothingInAnEmptyArray() {
        assertTrue(StringUtil.containsSorted(new int[] { 1, 3, 7, 9 }, 7, true));
        assertFalse(StringUtil.containsSorted(new int[0], 7, true));
    }
}

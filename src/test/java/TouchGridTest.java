/*
 * Checks that a release event, sent with no prior press and followed by an update, leaves
 * TouchGrid reporting -1 as the released cell.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchGridTest {

    @Test
    public void aReleaseWithNoPressedCellReleasesNoCell() {
        TouchGrid.allocateCells();
        // No onPress call comes first, so no cell is pressed when this release arrives.
        TouchGrid.onRelease(5, 5);
        TouchGrid.update();
        assertEquals(-1, TouchGrid.getReleasedCell());
    }
}

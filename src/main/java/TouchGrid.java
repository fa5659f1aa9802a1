// Manages a grid of touch zones for pointer events

public final class TouchGrid {
    // Grid configuration
    public static final int MAX_CELLS = 29;

    // Cell storage: x, y, width, height, active
    private static int[][] cells = null;

    // Input state
    private static int pressedCell = -1;
    /**
     * Set by update() only for the frame a release is processed; update() resets it to -1 at the
     * start of every call.
     */
    private static int releasedCell = -1;
    /**
     * Carries the last matched press cell until a release consumes it; -1 after clearState() or a
     * handled release.
     */
    private static int pendingCell = -1;
    private static int pressX = 0;
    private static int pressY = 0;
    private static int releaseX = 0;
    private static int releaseY = 0;

    // Event flags
    private static boolean pressPending = false;
    /**
     * A second onRelease() is ignored while this is set, so only the first release per
     * press/release cycle is recorded.
     */
    private static boolean releasePending = false;
    private static boolean pressHandled = false;
    private static boolean releaseHandled = false;

    // Initialize grid cells
    public static void allocateCells() {
        // Each cell is 6 ints although only indices 0 to 4 are read or written; fresh arrays start
        // inactive because index 4 is 0.
        cells = new int[MAX_CELLS][];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new int[6]; // x, y, w, h, active
        }
    }

    // Consume a cell to prevent further input, regardless of position
    public static boolean consumeCell(int cellIndex) {
        // Bounds are checked against the allocated array; calling before allocateCells() throws
        // because cells is null.
        if (cellIndex >= cells.length || cellIndex < 0) {
            return false;
        }
        
        // Returns false for a cell that is already inactive, so a caller can tell whether this
        // call changed anything.
        if (cells[cellIndex][4] == 0) {
            return false;
        }
        
        // Setting active to 0 means the cell will not be considered
        cells[cellIndex][4] = 0;
        return true;
    }
    
    // Lays out one of the padded cells; the given alignment and pad are ignored
    public static int layoutCellChecked(int x, int y, int width, int height, int cellIndex,
    											int alignment, int pad) {
        // Only indices 8 to 27 are accepted here; others return -1 without touching the cell.
        if (!isCellIndex(cellIndex)) {
            return -1;
        }
        
        // Always uses alignment 12 with pad 85, so the height grows and the cell is re-centred
        // vertically.
        return layoutCellAligned(x, y, width, height, cellIndex,
									12, 85);
    }

    public static int layoutCell(int x, int y, int width, int height, int cellIndex) {
        // Alignment 0 hits the default branch, storing the rectangle unpadded.
        return layoutCellAligned(x, y, width, height, cellIndex, 0, 0);
    }

    // Store a touch cell, grown by the padding according to the alignment
    public static int layoutCellAligned(int x, int y, int width, int height, int cellIndex,
    											int alignment, int pad) {
        // Check bounds
        if (cellIndex >= cells.length || cellIndex < 0) {
            // Out of range indices return -1 and leave every cell unchanged.
            return -1;
        }

        // Apply alignment: decides which edges move when the cell grows
        switch (alignment) {
            // Grows upward: the top moves up by the added height so the bottom edge stays put.
            case 1:
                y -= MathUtil.scale(height, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 2:
                height += MathUtil.scale(height, pad);
                break;
            case 3:
                x -= MathUtil.scale(width, pad);
                width += MathUtil.scale(width, pad);
                break;
            case 4:
                width += MathUtil.scale(width, pad);
                break;
            case 5:
                // Grows on all sides evenly: half the extra size goes before x and y, half after.
                x -= MathUtil.scale(width, pad) / 2;
                y -= MathUtil.scale(height, pad) / 2;
                width += MathUtil.scale(width, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 6:
                y -= MathUtil.scale(height, pad);
                width += MathUtil.scale(width, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 7:
                x -= MathUtil.scale(width, pad);
                y -= MathUtil.scale(height, pad);
                width += MathUtil.scale(width, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 8:
                x -= MathUtil.scale(width, pad) / 2;
                y -= MathUtil.scale(height, pad);
                width += MathUtil.scale(width, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 9:
                x -= MathUtil.scale(width, pad) / 2;
                width += MathUtil.scale(width, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 10:
                y -= MathUtil.scale(height, pad);
                x -= MathUtil.scale(width, pad);
                width += MathUtil.scale(width, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 11:
                y -= MathUtil.scale(height, pad);
                width += MathUtil.scale(width, pad);
                height += MathUtil.scale(height, pad);
                break;
            case 12:
                // Grows vertically around the centre; the horizontal extent is unchanged.
                y -= MathUtil.scale(height, pad) / 2;
                height += MathUtil.scale(height, pad);
                break;
            default:
            	// Unknown alignments store the rectangle as given, without padding.
            	break;
        }

        // Store cell data
        cells[cellIndex][0] = x;
        cells[cellIndex][1] = y;
        cells[cellIndex][2] = width;
        cells[cellIndex][3] = height;
        // Storing a cell always reactivates it, undoing an earlier consumeCell().
        cells[cellIndex][4] = 1; // active

        return cellIndex;
    }

    // Get the pressed cell index
    public static int getPressedCell() {
        return pressedCell;
    }

    // Get the released cell index
    public static int getReleasedCell() {
        return releasedCell;
    }

    // Reset the touch grid
    public static void resetCells() {
        allocateCells();
    }

    // Clear all state
    public static void clearState() {
        releaseHandled = false;
        pressHandled = false;
        pressedCell = -1;
        releasedCell = -1;
        pendingCell = -1;
        pressPending = false;
        releasePending = false;
    }

    // Handle pointer press event
    public static void onPress(int x, int y) {
        // Later presses are dropped until update() sees both press and release handled, so one
        // cycle keeps the first coordinates.
        if (pressPending) {
            return;
        }
        pressPending = true;
        pressHandled = false;
        pressX = x;
        pressY = y;
        pressedCell = -1;
    }

    // Get press X coordinate
    public static int getPressX() {
        return pressX;
    }

    // Get press Y coordinate
    public static int getPressY() {
        return pressY;
    }

    // Handle pointer release event
    public static void onRelease(int x, int y) {
        if (releasePending) {
            return;
        }
        releasePending = true;
        releaseHandled = false;
        releaseX = x;
        releaseY = y;
        releasedCell = -1;
    }

    // Process touch events and update state
    public static void update() {
        // Both results last one update() call; callers must read them before the next call.
        releasedCell = -1;
        pressedCell = -1;

        // Process press events
        if (pressPending && !pressHandled) {
            int[] cell = null;

            // Find which cell was pressed
            for (int i = 0; i < MAX_CELLS; i++) {
                // The loop has no break, so when active cells overlap the highest matching index
                // wins.
                cell = cells[i];
                if (cell[4] != 0) {
                    // Use >= and <= to ensure inclusive bounds
                    if (pressX >= cell[0] && pressX <= cell[0] + cell[2] &&
                            pressY >= cell[1] && pressY <= cell[1] + cell[3]) {
                        pressedCell = i;
                        pendingCell = i;
                    }
                }
            }

            pressHandled = true;
        }

        // Process release events
        if (releasePending && !releaseHandled) {
            releaseHandled = true;
            // The release reports the cell pressed, not the cell under the release point; releaseX
            // and releaseY are not tested.
            releasedCell = pendingCell;
            pendingCell = -1;
        }

        // Reset pending flags only when both events are handled
        if (pressHandled && releaseHandled) {
            // Flags clear only once both sides are handled, so a press waiting for its release
            // keeps blocking new presses.
            releasePending = false;
            pressPending = false;
        }
    }

    public static boolean isCellIndex(int cellIndex) {
        // Accepts 8 to 27; with MAX_CELLS 29 this leaves 0 to 7 and 28 outside.
        return cellIndex >= 8 &&
                cellIndex < 28; // exclusive
    }
    
    // Consume a range of cells
    public static void consumeCells() {
    	// Deactivates the same range isCellIndex() accepts.
    	for (int cellIndex = 8; cellIndex < 28; cellIndex++) {
    	    TouchGrid.consumeCell(cellIndex);
    	}
    }
}

/*
 * Drives one character on a grid-based map: its position, facing, animation, a small state
 * machine, wandering between waypoints with a grid path search, and a list of four-int action
 * records. Callers spawn and load an actor, then call update each tick with the current time and
 * the map array, and call draw with a screen offset. update advances the current state (1 idle, 2
 * steered movement, 3 random idle animation, 4 one-shot animation, 5 following a path), and
 * setState runs the exit work of the old state and the entry work of the new one. Two SmoothValue
 * movers hold the live coordinates, while baseX and baseY mirror them for drawing and queries.
 * Actors can be linked in pairs through attachedTo, and the paused flag gates wandering, mood icon
 * changes and icon drawing.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Selects the animation file and behaviour: 3 uses pers1.anm3 and steered movement, 100 takes
     * its file from animNames indexed by kind, and 1 only gets a box size and default hooks on
     * spawn.
     */
    private byte type;
    private byte kind;
    /**
     * Current state code, 1 to 5, as switched on in update and setState; the field starts at 0.
     */
    private byte state;
    /**
     * Live x coordinate during movement; only spawn creates it, for types 3 and 100, so several
     * movement methods check it for null.
     */
    private SmoothValue moverX;
    private SmoothValue moverY;
    /**
     * The actor this one is linked to; tryAttach sets it only when empty, and detach clears it on
     * one or both sides.
     */
    private Actor attachedTo;
    private short spawnParam;
    /**
     * While true, the actor may wander and change its mood icon, and the icon is drawn; detach
     * sets it and interact clears it.
     */
    private boolean paused;
    private String animFile;
    private String text;
    /**
     * Flat triples of x, y and an occupied flag. A non-zero flag keeps the waypoint out of later
     * picks, and the array is written in place, so any other holder of the same array sees the
     * flags.
     */
    private short[] waypoints;
    /**
     * Flat groups of four ints: id, value, extra, and the time the action was last marked used (or
     * -1). update resets that time to -1 after 50000.
     */
    private int[] hooks;
    private int stateTime;
    /**
     * Time after which an idle actor takes its next action; -1 means not armed yet, and the next
     * idle tick arms it.
     */
    private int pathTimer;
    private int stage;
    /**
     * Start time passed to drawing and used by state 4 to tell when a one-shot animation has
     * finished; -1 until first set.
     */
    private int animTimer;
    /**
     * Time of the last mood icon change, compared in update against the 60000 period.
     */
    private int iconTime;
    private int lastX;
    private int lastY;
    private byte iconId;
    private byte difficulty;
    private byte group;
    private boolean flipped;
    private boolean animPlaying;
    private boolean inactive;
    private Animation animation;
    /**
     * Path as flat x, y pairs in map coordinates, ending at the chosen waypoint's exact position;
     * read in state 5 and dropped when that state is left.
     */
    private short[] path;
    private short width;
    private short height;
    /**
     * Index of the path point being walked to; -1 means walking towards the first point has not
     * begun.
     */
    private short pathIndex;
    /**
     * Waypoint offset excluded from the next pick; it is set to the previous target so the actor
     * does not head straight back.
     */
    private short ignoredIndex;
    /**
     * Waypoint offset of the current destination, -1 when there is none; like prevTargetIndex it
     * indexes the triple array, so it is a multiple of 3.
     */
    private short targetIndex;
    private short prevTargetIndex;
    private int baseX;
    private int baseY;
    /**
     * Facing code per axis: 0 none, 1 positive direction, 2 negative direction. setState(1) picks
     * the standing animation from these codes.
     */
    private byte dirX;
    private byte dirY;
    /**
     * Mover directions seen on the previous state-2 tick; the walk animation is only reselected
     * when they change.
     */
    private byte prevDirX;
    private byte prevDirY;
    /**
     * A single action group (id 3, used time -1) that spawn gives to type-1 actors.
     */
    private static int[] defaultHooks;
    /**
     * Action group with id 10 that spawn gives to kind-2 actors.
     */
    private static int[] altDefaultHooks;
    /**
     * Kinds that wander and whose spawn point is snapped to a grid-cell centre. The static block
     * sorts this array because containsSorted looks kinds up in it.
     */
    private static final int[] walkableKinds;
    /**
     * Kinds that face down on spawn and refuse disableMovement.
     */
    private static final int[] idleKinds;
    /**
     * Kinds excluded by isControllable, so they get no mood icon.
     */
    private static final int[] controlKinds;
    /**
     * Base names of the animation files for type 100, indexed by kind.
     */
    private static final String[] animNames;
    /**
     * Per-kind animation name lists for state 3. stateAnimFlags holds one flip flag per name:
     * positive flips, 0 flips at random, negative does not flip.
     */
    private static final Hashtable stateAnimNames;
    private static final Hashtable stateAnimFlags;
    // Value stored for grid cells that are closed during the path search
    private static final int[] CLOSED_MARKER;
    
    /**
     * Sets only identity and the animation file. Movers, size and state come later from spawn, and
     * an animation exists only after load. For type 100, kind must be a valid index into
     * animNames.
     */
    public Actor(final byte type, final byte kind, final short spawnParam) {
        this.text = "";
        // Marks the animation file as not loaded; load and unload flip this flag.
        this.inactive = true;
        this.hooks = null;
        this.pathTimer = -1;
        this.animTimer = -1;
        this.type = type;
        this.kind = kind;
        this.spawnParam = spawnParam;
        switch (type) {
            case 3: {
                this.animFile = "pers1.anm3";
                break;
            }
            case 100: {
                this.animFile = new StringBuffer().append(Actor.animNames[kind]).append(".anm3").toString();
                break;
            }
        }
    }
    /**
     * Same as the three-argument form plus a start position, which spawn later copies into the new
     * movers.
     */
    public Actor(final byte type, final byte kind, final short spawnParam, final int baseX, final int baseY) {
        this(type, kind, spawnParam);
        this.baseX = baseX;
        this.baseY = baseY;
    }
    
    /**
     * Draws the body at baseX/baseY shifted by the offset, then the mood icon. Type 3 draws
     * without a null check, so it must be loaded first; type 100 skips the body while its
     * animation is null.
     */
    public final void draw(final Graphics graphics, final int offsetX, final int offsetY, final int time) {
        switch (this.type) {
            case 3: {
                Animation.drawLayer(graphics, this.animation, this.flipped, this.baseX + offsetX, this.baseY + offsetY, time, this.animTimer, this.animPlaying, false);
                break;
            }
            case 100: {
                if (this.animation != null) {
                    Animation.drawLayer(graphics, this.animation, this.flipped, this.baseX + offsetX, this.baseY + offsetY, time, this.animTimer, this.animPlaying, false);
                    break;
                }
                break;
            }
        }
        // The icon frame name is the decimal icon id inside icons.anm3, drawn 20 above the height
        // from getBodyHeight. It is shown only for a paused actor with no link.
        if (this.iconId > -1 && this.attachedTo == null && this.paused) {
            Animation.drawMap(graphics, new StringBuffer().append("").append(this.iconId).toString(), "icons.anm3", false, offsetX + this.baseX, this.baseY + offsetY - this.getBodyHeight() - 20, time, this.stateTime, true, false);
        }
    }
    
    /**
     * Advances the actor by one tick: first the mood icon random walk, then the work of the
     * current state, then the ageing of used-action times. map slots 0, 1 and 3 hold column count,
     * row count and grid size, and ResourceLoader.readPixel reads walls from it. With map null,
     * only the map bounds block movement and no path search runs.
     */
    public final void update(final int time, final Object[] map) {
        if (this.isControllable()) {
            // Every 60000, a controllable actor that is unlinked or paused rolls for a mood change
            // among icons 2, 22 and 28.
            if (time - this.iconTime >= 60000 && (this.attachedTo == null || this.paused)) {
                switch (this.iconId) {
                    case 28:
                    case 22:
                    case 2: {
                        this.iconTime = time;
                        int change;
                        int roll;
                        // A roll below 14 raises the mood one level (2 to 22, 22 to 28), a roll of
                        // 14 to 29 lowers it (28 to 22, 22 to 2), and any other roll keeps it. The
                        // end icons stay put when pushed further. For example, roll 20 with icon
                        // 28 gives 22. iconTime is restarted on every roll, so the next roll comes
                        // 60000 later.
                        if ((roll = MathUtil.random(100)) >= 0 && roll < 14) {
                            change = 1;
                        }
                        else if (roll >= 14 && roll < 30) {
                            change = -1;
                        }
                        else {
                            change = 0;
                        }
                        if (change < 0) {
                            switch (this.iconId) {
                                case 28: {
                                    this.setIcon((byte)22, time);
                                    break;
                                }
                                case 22: {
                                    this.setIcon((byte)2, time);
                                    break;
                                }
                            }
                            break;
                        }
                        if (change > 0) {
                            switch (this.iconId) {
                                case 22: {
                                    this.setIcon((byte)28, time);
                                    break;
                                }
                                case 2: {
                                    this.setIcon((byte)22, time);
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
            }
        }
        switch (this.state) {
            case 1: {
                switch (this.type) {
                    case 100: {
                        switch (this.kind) {
                            case 6:
                            case 10:
                            case 12:
                            case 13:
                            case 14: {
                                // Wandering needs setMarkers; without waypoints the idle state
                                // does nothing for these kinds.
                                if (this.waypoints != null) {
                                    // The first idle tick only arms the timer; the search runs on
                                    // a later tick once time passes it.
                                    if (this.pathTimer < 0 && (this.attachedTo == null || this.paused)) {
                                        this.pathTimer = time + MathUtil.vary(3000, 30, 0);
                                        break;
                                    }
                                    if (time > this.pathTimer && (this.attachedTo == null || this.paused)) {
                                        // Collect free waypoints within a random radius
                                        final short[] candidates = new short[20];
                                        int candidateCount = 0;
                                        final int radius;
                                        // The random radius is squared once, so each waypoint is
                                        // tested with dx*dx+dy*dy and no square root.
                                        final int maxDistanceSq = (radius = MathUtil.scale(MathUtil.randomBetween(300, 240), 150)) * radius;
                                        for (short index = 0; index < this.waypoints.length; index += 3) {
                                            // Skips the excluded previous waypoint, any waypoint
                                            // flagged occupied, and the one the actor stands on.
                                            if (index == this.ignoredIndex || this.waypoints[index + 2] != 0
                                                    || this.waypoints[index] == this.baseX && this.waypoints[index + 1] == this.baseY) {
                                                continue;
                                            }
                                            final int dx = this.baseX - this.waypoints[index];
                                            final int dy = this.baseY - this.waypoints[index + 1];
                                            if (dx * dx + dy * dy > maxDistanceSq) {
                                                continue;
                                            }
                                            candidates[candidateCount++] = index;
                                            if (candidateCount == candidates.length) {
                                                break;
                                            }
                                        }
                                        // No candidate in range: clearing the timer makes the next
                                        // tick re-arm it and try again after a fresh delay.
                                        if (candidateCount == 0) {
                                            this.pathTimer = -1;
                                            break;
                                        }
                                        final short chosen = candidates[MathUtil.random(candidateCount)];
                                        final short targetX = this.waypoints[chosen];
                                        final short targetY = this.waypoints[chosen + 1];
                                        // Without a map, gridSize is 1, so the search below is
                                        // skipped and the pick fails.
                                        final int gridSize = (map == null) ? 1 : ((Integer) map[3]).intValue();
                                        short[] foundPath;
                                        // The search needs cells at least 2 wide and a target
                                        // whose 12 by 12 corner probe is inside the map and free
                                        // of walls.
                                        if (gridSize >= 2 && !isBlocked(targetX, targetY, map, 12, 12, true)) {
                                            // Greedy grid search from the current cell to the target cell
                                            final int cols = (Integer) map[0];
                                            final int rows = (Integer) map[1];
                                            // open holds candidate nodes and closed holds visited
                                            // or blocked cells. Both are keyed by the node's short
                                            // cell index, and a closed cell is never reopened.
                                            final Hashtable open = new Hashtable(30);
                                            final Hashtable closed = new Hashtable(30);
                                            final int goalX = targetX / gridSize;
                                            final int goalY = targetY / gridSize;
                                            // Cell centres walked so far, as x, y pairs;
                                            // appendPoint grows the array when it is full.
                                            short[] points = new short[60];
                                            int pointCount = 0;
                                            int cellX = this.baseX / gridSize;
                                            int cellY = this.baseY / gridSize;
                                            // The start node has no parent, so its accumulated
                                            // cost stays 0.
                                            final int[] start = this.createPathNode(cellX, cellY, null, goalX, goalY, gridSize, cols, map);
                                            open.put(new Integer(start[2]), start);
                                            boolean found = false;
                                            while (true) {
                                                // Each step moves to the cheapest open node next to
                                                // the current cell, so the walk never jumps. When no
                                                // open node is adjacent, the search ends without a
                                                // path.
                                                final int[] node = pickBestNode(open, goalX, goalY, cellX, cellY);
                                                if (node == null) {
                                                    break;
                                                }
                                                cellX = node[0];
                                                cellY = node[1];
                                                final Integer key = new Integer(node[2]);
                                                // The cell centre becomes the path point; toGrid
                                                // maps cell 3 with grid 16 to 56.
                                                final short pointX = toGrid(cellX, gridSize);
                                                final short pointY = toGrid(cellY, gridSize);
                                                // Collapses straight runs: if the new point shares x
                                                // with the last two points, or y with them, the last
                                                // point is moved instead of a new one being added.
                                                // With (16,8),(16,24) and a new (16,40), the list
                                                // becomes (16,8),(16,40).
                                                if (pointCount >= 4 && (pointX == points[pointCount - 2] && pointX == points[pointCount - 4] || pointY == points[pointCount - 1] && pointY == points[pointCount - 3])) {
                                                    // Extend the last straight segment instead of adding a point
                                                    if (pointX == points[pointCount - 2]) {
                                                        points[pointCount - 1] = pointY;
                                                    }
                                                    else {
                                                        points[pointCount - 2] = pointX;
                                                    }
                                                }
                                                else {
                                                    points = appendPoint(points, pointCount, pointX, pointY);
                                                    pointCount += 2;
                                                    // Stops once 40 points are stored. found is still
                                                    // false at that point, so a long route is dropped.
                                                    if (pointCount >> 1 >= 40) {
                                                        break;
                                                    }
                                                }
                                                // Reaching the goal cell itself also ends the
                                                // search, though a neighbour test usually catches
                                                // the goal first.
                                                if (cellX == goalX && cellY == goalY) {
                                                    found = true;
                                                    break;
                                                }
                                                // The current cell is closed before its neighbours
                                                // are explored, so no neighbour test adds it back.
                                                closed.put(key, Actor.CLOSED_MARKER);
                                                open.remove(key);
                                                // Neighbours are tried in a fixed order: the row
                                                // above, then the row below, then left and right,
                                                // each bounded by the grid edges. The first
                                                // neighbour that is the goal ends the search.
                                                if (cellY > 0) {
                                                    if (cellX > 0 && this.explorePath(open, closed, cellX - 1, cellY - 1, node, map, goalX, goalY, cols, gridSize)) {
                                                        found = true;
                                                        break;
                                                    }
                                                    if (cellX < cols - 1 && this.explorePath(open, closed, cellX + 1, cellY - 1, node, map, goalX, goalY, cols, gridSize)) {
                                                        found = true;
                                                        break;
                                                    }
                                                    if (this.explorePath(open, closed, cellX, cellY - 1, node, map, goalX, goalY, cols, gridSize)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (cellY < rows - 1) {
                                                    if (cellX > 0 && this.explorePath(open, closed, cellX - 1, cellY + 1, node, map, goalX, goalY, cols, gridSize)) {
                                                        found = true;
                                                        break;
                                                    }
                                                    if (cellX < cols - 1 && this.explorePath(open, closed, cellX + 1, cellY + 1, node, map, goalX, goalY, cols, gridSize)) {
                                                        found = true;
                                                        break;
                                                    }
                                                    if (this.explorePath(open, closed, cellX, cellY + 1, node, map, goalX, goalY, cols, gridSize)) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (cellX > 0 && this.explorePath(open, closed, cellX - 1, cellY, node, map, goalX, goalY, cols, gridSize)) {
                                                    found = true;
                                                    break;
                                                }
                                                if (cellX < cols - 1 && this.explorePath(open, closed, cellX + 1, cellY, node, map, goalX, goalY, cols, gridSize)) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            // The path ends with the waypoint's own coordinates
                                            // rather than the goal cell's centre, and is trimmed
                                            // to its exact length.
                                            if (found) {
                                                open.clear();
                                                closed.clear();
                                                points = appendPoint(points, pointCount, targetX, targetY);
                                                pointCount += 2;
                                                foundPath = new short[pointCount];
                                                System.arraycopy(points, 0, foundPath, 0, pointCount);
                                            }
                                            else {
                                                foundPath = null;
                                            }
                                        }
                                        else {
                                            foundPath = null;
                                        }
                                        // A failed search also resets the timer and leaves the
                                        // waypoint unflagged.
                                        this.path = foundPath;
                                        if (this.path == null) {
                                            this.pathTimer = -1;
                                            break;
                                        }
                                        // Flags the waypoint occupied, excludes the waypoint just
                                        // left from the next pick, and enters state 5, which walks
                                        // the path.
                                        this.waypoints[chosen + 2] = 1;
                                        this.ignoredIndex = this.prevTargetIndex;
                                        this.targetIndex = chosen;
                                        this.setState((byte)5, time);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // Kind 1 does not walk. Once the timer set from
                                // MathUtil.vary(15000, 30, 0) runs out, it starts a random idle
                                // animation through state 3.
                                if (this.pathTimer < 0 && (this.attachedTo == null || this.paused)) {
                                    this.pathTimer = time + MathUtil.vary(15000, 30, 0);
                                    break;
                                }
                                if (time > this.pathTimer && (this.attachedTo == null || this.paused)) {
                                    this.setState((byte)3, time);
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Steered movement needs both movers, which only spawn creates.
                if (this.moverX != null && this.moverY != null) {
                    // The position before the step is kept so findFreePoint has somewhere to
                    // retreat to.
                    this.lastX = this.moverX.getState();
                    this.lastY = this.moverY.getState();
                    this.moverX.step(time);
                    this.moverY.step(time);
                    // The actor's width and height are probed at the four edge midpoints. If any
                    // probe is in a wall or off the map, the position is pulled back along the
                    // line towards the previous one.
                    if (isBlocked(this.moverX.getState(), this.moverY.getState(), map, this.width, this.height, false)) {
                        final int[] free = findFreePoint(this.moverX.getState(), this.moverY.getState(), this.lastX, this.lastY, map, this);
                        this.moverX.setState(free[0], time);
                        this.moverY.setState(free[1], time);
                    }
                    this.baseX = this.moverX.getState();
                    this.baseY = this.moverY.getState();
                    final byte stepX = this.moverX.getDirection();
                    final byte stepY = this.moverY.getDirection();
                    // The walk animation only changes when a mover direction changes, so a steady
                    // walk keeps its animation running.
                    if (this.prevDirX != stepX || this.prevDirY != stepY) {
                        // An axis keeps its last non-zero facing unless only the other axis is
                        // moving. When both steps are zero, both codes are left alone, so the
                        // standing pose faces the way the actor last walked.
                        if (stepX != 0) {
                            this.dirX = ((stepX > 0) ? (byte)1 : (byte)2);
                        }
                        else if (stepY != 0) {
                            this.dirX = 0;
                        }
                        if (stepY != 0) {
                            this.dirY = ((stepY > 0) ? (byte)1 : (byte)2);
                        }
                        else if (stepX != 0) {
                            this.dirY = 0;
                        }
                        // Vertical movement takes priority for the animation: up or down shows
                        // go_u or go_d, and only pure horizontal movement shows go_r, flipped when
                        // heading left. This always uses pers1.anm3, whatever animFile holds.
                        switch (this.dirX) {
                            case 1: {
                                this.flipped = false;
                                switch (this.dirY) {
                                    case 1:
                                    case 2: {
                                        this.animation = Animation.getMap("pers1.anm3", (this.dirY == 1) ? "go_d" : "go_u");
                                        break;
                                    }
                                    default: {
                                        this.animation = Animation.getMap("pers1.anm3", "go_r");
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                switch (this.dirY) {
                                    case 1:
                                    case 2: {
                                        this.flipped = false;
                                        this.animation = Animation.getMap("pers1.anm3", (this.dirY == 1) ? "go_d" : "go_u");
                                        break;
                                    }
                                    default: {
                                        this.flipped = true;
                                        this.animation = Animation.getMap("pers1.anm3", "go_r");
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                this.flipped = false;
                                this.animation = Animation.getMap("pers1.anm3", (this.dirY == 2) ? "go_u" : "go_d");
                                break;
                            }
                        }
                    }
                    // Once both movers have stopped, the actor drops back to idle.
                    if (stepX == 0 && stepY == 0) {
                        this.setState((byte)1, time);
                    }
                    // Stored after the animation check, so the next tick compares against this
                    // tick's directions.
                    this.prevDirX = stepX;
                    this.prevDirY = stepY;
                    break;
                }
                break;
            }
            case 3: {
                // Returns to idle once more time has passed since the state began than
                // animation.getWidth() reports.
                if (this.animation.getWidth() < time - this.stateTime) {
                    this.setState((byte)1, time);
                    break;
                }
                break;
            }
            case 4: {
                // Same test for a one-shot animation, measured from animTimer, which setState(4)
                // sets.
                if (this.animation.getWidth() < time - this.animTimer) {
                    this.setState((byte)1, time);
                    break;
                }
                break;
            }
            case 5: {
                // Before the first point is taken (pathIndex -1), the target is the first pair.
                final short nextX = (this.pathIndex < 0) ? this.path[0] : this.path[this.pathIndex << 1];
                final short nextY = (this.pathIndex < 0) ? this.path[1] : this.path[(this.pathIndex << 1) + 1];
                // Each axis moves from its saved value towards the point with MathUtil.moveTowards
                // and halts when it lands on it, so the two axes stop independently.
                if (this.moverX.getDirection() != 0) {
                    this.moverX.setStateValue(MathUtil.moveTowards(this.moverX.getSavedValue(), nextX, this.moverX.getStartTime(), time, this.moverX.getVelocity()));
                    if (this.moverX.getState() == nextX) {
                        this.moverX.halt();
                    }
                    this.baseX = this.moverX.getState();
                }
                if (this.moverY.getDirection() != 0) {
                    this.moverY.setStateValue(MathUtil.moveTowards(this.moverY.getSavedValue(), nextY, this.moverY.getStartTime(), time, this.moverY.getVelocity()));
                    if (this.moverY.getState() == nextY) {
                        this.moverY.halt();
                    }
                    this.baseY = this.moverY.getState();
                }
                // When both axes have stopped on the point, or walking has not begun, the next
                // point is taken. After the last point the actor goes idle, and setState decides
                // whether the waypoint stays held.
                if (this.moverX.getDirection() == 0 && this.moverY.getDirection() == 0 && (this.pathIndex < 0 || (this.moverX.getState() == nextX && this.moverY.getState() == nextY))) {
                    // The path holds length/2 points; with 6 shorts, pathIndex 2 is the last.
                    if (this.pathIndex + 1 >= this.path.length >> 1) {
                        this.setState((byte)1, time);
                        break;
                    }
                    ++this.pathIndex;
                    final short pointX = this.path[this.pathIndex << 1];
                    final short pointY = this.path[(this.pathIndex << 1) + 1];
                    int angle;
                    // The angle of the vector from the point to the current position, with both
                    // differences shifted left 10 bits, picks the animation in four 90-wide
                    // sectors: 45 to 135 go_u, 135 to 225 go_r flipped, 225 to 315 go_d, otherwise
                    // go_r.
                    if ((angle = MathUtil.angle(this.moverX.getState() - pointX << 10, this.moverY.getState() - pointY << 10)) > 45 && angle <= 135) {
                        this.animation = Animation.getMap(this.animFile, "go_u");
                        this.flipped = false;
                    }
                    else if (angle > 135 && angle <= 225) {
                        this.animation = Animation.getMap(this.animFile, "go_r");
                        this.flipped = true;
                    }
                    else if (angle > 225 && angle <= 315) {
                        this.animation = Animation.getMap(this.animFile, "go_d");
                        this.flipped = false;
                    }
                    else {
                        this.animation = Animation.getMap(this.animFile, "go_r");
                        this.flipped = false;
                    }
                    // The cosine and sine of that angle scale a fixed-point 25 into per-axis
                    // speeds. The sign of each speed gives the direction passed to moveTo.
                    final long speedX = MathUtil.fixedMul(MathUtil.cos(angle), MathUtil.toFixed(25));
                    final long speedY = MathUtil.fixedMul(MathUtil.sin(angle), MathUtil.toFixed(25));
                    this.moverX.moveTo(speedX >= 0L, time, speedX, 0L, true);
                    this.moverY.moveTo(speedY >= 0L, time, speedY, 0L, true);
                    break;
                }
                break;
            }
        }
        // Used-action times older than 50000 are cleared back to -1, so the action counts as
        // unused again.
        if (this.hooks != null) {
            for (int i = 0; i < this.hooks.length; i += 4) {
                if (this.hooks[i + 3] >= 0 && time - this.hooks[i + 3] > 50000) {
                    this.hooks[i + 3] = -1;
                }
            }
        }
    }
    
    /**
     * Writes one x, y pair at count and returns the array, which is a larger copy when count has
     * reached the length; callers must keep the returned reference. The new length is
     * MathUtil.scale(length, 125) doubled.
     */
    private static short[] appendPoint(short[] points, final int count, final int x, final int y) {
        if (count == points.length) {
            int newLength;
            if (((newLength = (MathUtil.scale(points.length, 125) << 1)) & 0x1) == 0x1) {
                ++newLength;
            }
            final short[] grown;
            System.arraycopy(points, 0, grown = new short[newLength], 0, points.length);
            points = grown;
        }
        points[count] = (short)x;
        points[count + 1] = (short)y;
        return points;
    }
    
    /**
     * Handles one neighbour cell during the search. It returns true only for the goal cell, which
     * it does not test for walls because the caller already checked the target point. An unknown
     * cell is probed at its centre with a 12 by 12 box, then either closed as blocked or added to
     * open with its costs. Known cells keep their first costs.
     */
    private boolean explorePath(final Hashtable open, final Hashtable closed, final int x, final int y, final int[] parent, final Object[] map, final int goalX, final int goalY, final int cols, final int gridSize) {
        if (x == goalX && y == goalY) {
            return true;
        }
        // The key uses the same short cast as createPathNode, so lookups match the keys nodes were
        // stored under.
        final Integer key = new Integer((short)(y * cols + x));
        if (closed.get(key) != null) {
            return false;
        }
        if (open.get(key) == null) {
            if (isBlocked(toGrid(x, gridSize), toGrid(y, gridSize), map, 12, 12, true)) {
                closed.put(key, Actor.CLOSED_MARKER);
                return false;
            }
            open.put(key, this.createPathNode(x, y, parent, goalX, goalY, gridSize, cols, map));
        }
        return false;
    }
    
    /**
     * Among open nodes within one cell of the current cell on both axes, returns the one with the
     * lowest node[3]+node[4]. It returns at once if such a node is the goal, and returns null when
     * no open node is adjacent. Ties keep whichever comes first in the Hashtable's enumeration
     * order, which is not defined.
     */
    private static int[] pickBestNode(final Hashtable open, final int goalX, final int goalY, final int currentX, final int currentY) {
        final Enumeration keys = open.keys();
        int[] best = null;
        int bestCost = Integer.MAX_VALUE;
        final Vector distant = new Vector();
        while (keys.hasMoreElements()) {
            final int[] node;
            final int nodeX = (node = (int[]) open.get(keys.nextElement()))[0];
            final int nodeY = node[1];
            final int distanceX = Math.abs(currentX - nodeX);
            final int distanceY = Math.abs(currentY - nodeY);
            if (distanceX > 2 || distanceY > 2) {
                distant.addElement(new Integer(node[2]));
            }
            if (distanceX <= 1 && distanceY <= 1) {
                if (nodeX == goalX && nodeY == goalY) {
                    return node;
                }
                if (node[3] + node[4] < bestCost) {
                    best = node;
                    bestCost = node[3] + node[4];
                }
            }
        }
        for (int i = distant.size(); i < 0; i++) {
            open.remove(distant.elementAt(i));
        }
        return best;
    }
    
    /**
     * Builds a search node as {x, y, cell key, accumulated cost, squared pixel distance to the
     * goal}. The step into this cell costs the square of MathUtil.scale(gridSize, stepCost), added
     * to the parent's total. The start node keeps cost 0.
     */
    private int[] createPathNode(final int x, final int y, final int[] parent, final int goalX, final int goalY, int gridSize, final int cols, final Object[] map) {
        final int[] node = new int[5];
        node[0] = x;
        node[1] = y;
        node[2] = (short)(y * cols + x);
        int stepCost = 100;
        final short pointX = toGrid(x, gridSize);
        final short pointY = toGrid(y, gridSize);
        // A wider probe of 12 plus twice the grid size finds cells close to walls. For those cells
        // stepCost rises from 100 to 177, which makes routes along walls more expensive.
        final int clearance = 12 + (gridSize << 1);
        if (isBlocked(pointX, pointY, map, clearance, clearance, true)) {
            stepCost += 77;
        }
        // The distance term is a squared pixel distance: with grid 16, a cell 3 columns and 4 rows
        // from the goal gives 48*48+64*64 = 6400.
        final int dx = (x - goalX) * gridSize;
        final int dy = (y - goalY) * gridSize;
        node[4] = dx * dx + dy * dy;
        if (parent != null) {
            node[3] = parent[3];
            // A step that changes both column and row first scales gridSize by 141 through
            // MathUtil.scale, then takes the step cost.
            if (parent[0] != node[0] && parent[1] != node[1]) {
                gridSize = MathUtil.scale(gridSize, 141);
            }
            final int step = MathUtil.scale(gridSize, stepCost);
            node[3] += step * step;
        }
        return node;
    }
    
    /**
     * Centre of a cell in pixels: cell 3 with grid 16 gives 3*16+8 = 56.
     */
    private static short toGrid(final int cell, final int gridSize) {
        return (short)(cell * gridSize + (gridSize >> 1));
    }
    
    /**
     * Reports whether any of four probe points lies outside the map size from Camera or on a map
     * pixel that reads 1. With corners set, it probes the box corners, the top-right one only 4
     * above y; otherwise it probes the midpoints of the four edges. With map null, only the bounds
     * count.
     */
    private static boolean isBlocked(final int x, final int y, final Object[] map, final int boxWidth, final int boxHeight, final boolean corners) {
        final int[] points = new int[8];
        final int halfWidth = boxWidth >> 1;
        final int halfHeight = boxHeight >> 1;
        // For a 12 by 12 box at (100,100), the corner probes are (106,96), (106,106), (94,106) and
        // (94,94).
        if (corners) {
            points[0] = x + halfWidth;
            points[1] = y - 4;
            points[2] = x + halfWidth;
            points[3] = y + halfHeight;
            points[4] = x - halfWidth;
            points[5] = y + halfHeight;
            points[6] = x - halfWidth;
            points[7] = y - halfHeight;
        }
        else {
            points[0] = x - halfWidth;
            points[1] = y;
            points[2] = x + halfWidth;
            points[3] = y;
            points[4] = x;
            points[5] = y - halfHeight;
            points[6] = x;
            points[7] = y + halfHeight;
        }
        for (int i = 0; i < 8; i += 2) {
            final int pointX = points[i];
            final int pointY = points[i + 1];
            if (pointX < 0 || pointX >= Camera.getMapWidth() || pointY < 0 || pointY >= Camera.getMapHeight() || map != null && ResourceLoader.readPixel(pointX, pointY, map, 0, 0) == 1) {
                return true;
            }
        }
        return false;
    }
    
    // Walks from the blocked position back towards the previous one and returns the first free point
    private static int[] findFreePoint(final int x, final int y, final int fromX, final int fromY, final Object[] map, final Actor actor) {
        // Falls back to the previous position when no free point turns up along the walk.
        final int[] result = { fromX, fromY };
        // Bresenham line stepping: spanX is the long axis. For a steep line the spans are swapped
        // with the sum trick, and x and y swap roles in the loop.
        int spanX = Math.abs(x - fromX);
        int spanY = Math.abs(y - fromY);
        final int stepX = MathUtil.sign(fromX - x);
        final int stepY = MathUtil.sign(fromY - y);
        int currentX = x;
        int currentY = y;
        boolean steep = false;
        if (spanY > spanX) {
            final int sum = spanX + spanY;
            spanY = sum - spanY;
            spanX = sum - spanY;
            steep = true;
        }
        int error = spanY * 2 - spanX;
        // Each point is tested before stepping, starting at the blocked point itself, and at most
        // spanX points are tested. The previous position is never tested; it is only reached as
        // the fallback. For (10,0) back to (0,0) the loop tests x = 10 down to 1, and when both
        // positions are equal it does not run.
        for (int step = 1; step <= spanX; step++) {
            if (!isBlocked(currentX, currentY, map, actor.width, actor.height, false)) {
                result[0] = currentX;
                result[1] = currentY;
                break;
            }
            if (error >= 0) {
                if (steep) {
                    currentX += stepX;
                }
                else {
                    currentY += stepY;
                }
                error -= spanX * 2;
            }
            if (steep) {
                currentY += stepY;
            }
            else {
                currentX += stepX;
            }
            error += spanY * 2;
        }
        return result;
    }
    
    /**
     * Switches state in three steps: the exit work of the current state (only state 5 has any),
     * the entry work of the new state, then storing the state and its start time. Entering state 3
     * can return early and leave the state unchanged.
     */
    private final void setState(final byte newState, final int time) {
        switch (this.state) {
            case 5: {
                // Leaving a path: the waypoint held before this trip is released. The target stays
                // flagged and becomes prevTargetIndex only if the actor stands exactly on it;
                // otherwise it is released and both indices are cleared.
                if (this.waypoints != null) {
                    if (this.prevTargetIndex >= 0) {
                        this.waypoints[this.prevTargetIndex + 2] = 0;
                    }
                    final short targetX = this.waypoints[this.targetIndex];
                    final short targetY = this.waypoints[this.targetIndex + 1];
                    if (this.moverX.getState() == targetX && this.moverY.getState() == targetY) {
                        this.prevTargetIndex = this.targetIndex;
                    }
                    else {
                        this.waypoints[this.targetIndex + 2] = 0;
                        this.targetIndex = -1;
                        this.prevTargetIndex = -1;
                    }
                }
                else {
                    this.ignoredIndex = -1;
                    this.targetIndex = -1;
                    this.prevTargetIndex = -1;
                }
                // path is dropped and pathTimer cleared, so the next idle tick re-arms the wander
                // delay.
                this.path = null;
                this.pathTimer = -1;
                break;
            }
        }
        switch (newState) {
            case 2: {
                // Entering steered movement: any vertical direction picks go_u or go_d, and pure
                // horizontal movement picks go_r, flipped for negative x.
                final Animation previous = this.animation;
                if (this.moverX.getDirection() != 0) {
                    if (this.moverY.getDirection() < 0) {
                        this.animation = Animation.getMap(this.animFile, "go_u");
                        this.flipped = false;
                    }
                    else if (this.moverY.getDirection() > 0) {
                        this.animation = Animation.getMap(this.animFile, "go_d");
                        this.flipped = false;
                    }
                    else {
                        this.flipped = (this.moverX.getDirection() < 0);
                        this.animation = Animation.getMap(this.animFile, "go_r");
                    }
                }
                else {
                    this.flipped = false;
                    this.animation = Animation.getMap(this.animFile, (this.moverY.getDirection() < 0) ? "go_u" : "go_d");
                }
                // A new walk animation restarts from its first frame. animTimer only restarts when
                // entering from another state, so turning while walking keeps the timer.
                if (this.animation != previous) {
                    Animation.resetState(this.animation);
                    if (this.state != newState) {
                        this.animTimer = time;
                    }
                }
                this.animPlaying = true;
                break;
            }
            case 3: {
                switch (this.type) {
                    case 100: {
                        // Only type-100 kinds with a name list can play a random idle animation,
                        // and kind 1 is the only one registered.
                        final String[] names = (String[]) Actor.stateAnimNames.get(new Byte(this.kind));
                        final byte[] flags = (byte[]) Actor.stateAnimFlags.get(new Byte(this.kind));
                        boolean started;
                        if (names == null) {
                            started = false;
                        }
                        else {
                            final int choice = MathUtil.random(names.length);
                            final Animation chosen;
                            if ((chosen = Animation.getMap(this.animFile, names[choice])) == null) {
                                started = false;
                            }
                            else {
                                this.animation = chosen;
                                if (flags != null && flags[choice] >= 0) {
                                    if (flags[choice] > 0) {
                                        this.flipped = true;
                                    }
                                    else {
                                        this.flipped = (MathUtil.random(1000) < 500);
                                    }
                                }
                                else {
                                    this.flipped = false;
                                }
                                this.animTimer = time;
                                started = true;
                            }
                        }
                        // With no list, or when the chosen animation is missing, returns without
                        // changing state or stateTime, so the actor stays where it was. For kind 1
                        // the idle timer stays expired, so the next tick tries again.
                        if (started) {
                            break;
                        }
                        return;
                    }
                }
                break;
            }
            // Entering path following first passes through idle. That halts both movers, so state
            // 5 begins with zero directions and takes the first point at once; pathIndex -1 marks
            // walking as not begun.
            case 5: {
                this.setState((byte)1, time);
                this.pathIndex = -1;
                this.animTimer = time;
                break;
            }
            // A one-shot animation started by playAnim is timed from here; state 4 ends once
            // animation.getWidth() is exceeded.
            case 4: {
                this.animTimer = time;
                this.animPlaying = false;
                break;
            }
            case 1: {
                // halt stops a mover and returns its position, which becomes the drawn position.
                if (this.moverX != null) {
                    this.baseX = this.moverX.halt();
                }
                if (this.moverY != null) {
                    this.baseY = this.moverY.halt();
                }
                // The standing pose follows the facing codes: no horizontal facing gives stand_d
                // or stand_u, horizontal facing alone gives stand_r (flipped for left), and a
                // vertical facing wins over a horizontal one.
                if (this.animFile != null) {
                    switch (this.dirX) {
                        case 0: {
                            this.flipped = false;
                            switch (this.dirY) {
                                case 0:
                                case 1: {
                                    this.animation = Animation.getMap(this.animFile, "stand_d");
                                    break;
                                }
                                case 2: {
                                    this.animation = Animation.getMap(this.animFile, "stand_u");
                                    break;
                                }
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            switch (this.dirY) {
                                case 0: {
                                    this.flipped = (this.dirX == 2);
                                    this.animation = Animation.getMap(this.animFile, "stand_r");
                                    break;
                                }
                                case 1: {
                                    this.flipped = false;
                                    this.animation = Animation.getMap(this.animFile, "stand_d");
                                    break;
                                }
                                case 2: {
                                    this.flipped = false;
                                    this.animation = Animation.getMap(this.animFile, "stand_u");
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    this.animPlaying = true;
                    Animation.resetState(this.animation);
                    this.animTimer = time;
                }
                switch (this.type) {
                    case 100: {
                        switch (this.kind) {
                            case 1: {
                                switch (newState) {
                                    case 1: {
                                        this.pathTimer = -1;
                                        // Kind 1 also clears its idle timer and moves animTimer
                                        // back by MathUtil.random of the animation's getWidth(),
                                        // so its standing animation begins part way through.
                                        this.animTimer = time - MathUtil.random(this.animation.getWidth());
                                        break;
                                    }
                                }
                                break;
                            }
                            case 6:
                            case 10:
                            case 12:
                            case 13:
                            case 14: {
                                switch (newState) {
                                    case 1: {
                                        // Wandering kinds clear the timer so the next idle tick
                                        // re-arms the delay before the next pick.
                                        this.pathTimer = -1;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Assigned last, so the exit block above sees the old state, and the nested setState(1)
        // made on entering state 5 is overwritten here.
        this.state = newState;
        this.stateTime = time;
    }
    
    /**
     * Unlinks this actor and, when both is set, its partner, passing false so the partner does not
     * call back into this actor. A linked, unpaused type-100 actor is sent to idle first. Each
     * detached actor ends paused.
     */
    public final void detach(final boolean both, final int time) {
        if (this.type == 100 && this.attachedTo != null && !this.paused) {
            this.setState((byte)1, time);
        }
        final Actor attachedTo = this.attachedTo;
        this.paused = true;
        this.attachedTo = null;
        if (both && attachedTo != null) {
            attachedTo.detach(false, time);
        }
    }
    
    /**
     * Moves the actor instantly: both movers are reset to the point when present, and the saved
     * previous position is set equal to the new one.
     */
    public final void setPosition(final int x, final int y) {
        if (this.moverX != null && this.moverY != null) {
            this.moverX.reset(x);
            this.moverY.reset(y);
        }
        this.lastX = (this.baseX = x);
        this.lastY = (this.baseY = y);
    }
    
    /**
     * Loads the animation file once while inactive, then re-enters the current state at time 0 so
     * that state's animation is picked from the loaded file. The loop body acts only on its pass
     * with step 50, and later calls do nothing until unload.
     */
    public final Actor load() {
        for (int step = 0; step < 100; step += 5) {
            if (this.inactive && step == 50 && this.animFile != null) {
                Animation.loadMap(this.animFile);
                this.setState(this.state, 0);
                this.inactive = false;
            }
        }
        return this;
    }
    
    public final int getX() {
        return this.baseX;
    }
    
    public final int getY() {
        return this.baseY;
    }
    
    /**
     * Returns the type field.
     */
    public final byte getKind() {
        return this.type;
    }
    
    /**
     * Returns the kind field.
     */
    public final byte getType() {
        return this.kind;
    }
    
    /**
     * A type-3 actor is ready whenever it is paused; other types also need at least one action
     * group.
     */
    public final boolean isReady() {
        if (this.type == 3) {
            return this.paused;
        }
        return this.paused && this.hooks != null && this.hooks.length != 0;
    }
    
    /**
     * Only type 3 moves diagonally; other types ignore the call.
     */
    public final void moveDiagonal(final boolean forwardX, final boolean forwardY, final int time) {
        switch (this.type) {
            case 3: {
                this.startMoving(forwardX, forwardY, time);
                break;
            }
        }
    }
    
    /**
     * Diagonal moves pass 51 on each axis, where single-axis moves pass 70. Directions come from
     * the flags, and state 2 follows.
     */
    private void startMoving(final boolean forwardX, final boolean forwardY, final int time) {
        if (forwardX) {
            this.moverX.moveForward(time, 51, 0, true);
        }
        else {
            this.moverX.moveBackward(time, 51, 0, true);
        }
        if (forwardY) {
            this.moverY.moveForward(time, 51, 0, true);
        }
        else {
            this.moverY.moveBackward(time, 51, 0, true);
        }
        this.setState((byte)2, time);
    }
    
    /**
     * If the actor already moves horizontally, a vertical request turns the move diagonal and
     * keeps the horizontal direction; otherwise only moverY starts.
     */
    public final void moveVertical(final boolean forward, final int time) {
        if (this.moverX != null && this.moverX.getDirection() != 0) {
            this.startMoving(this.moverX.getDirection() > 0, forward, time);
            return;
        }
        if (this.moverY != null) {
            if (forward) {
                this.moverY.moveForward(time, 70, 0, true);
            }
            else {
                this.moverY.moveBackward(time, 70, 0, true);
            }
            this.setState((byte)2, time);
        }
    }
    
    /**
     * Mirror of moveVertical with the axes swapped.
     */
    public final void moveHorizontal(final boolean forward, final int time) {
        if (this.moverY != null && this.moverY.getDirection() != 0) {
            this.startMoving(forward, this.moverY.getDirection() > 0, time);
            return;
        }
        if (this.moverX != null) {
            if (forward) {
                this.moverX.moveForward(time, 70, 0, true);
            }
            else {
                this.moverX.moveBackward(time, 70, 0, true);
            }
            this.setState((byte)2, time);
        }
    }
    
    /**
     * Stops the horizontal axis and passes moverY, through setTarget, the single-axis value 70
     * that straight moves use in place of the diagonal 51.
     */
    public final void stopHorizontal(final int time) {
        if (this.moverX != null) {
            this.baseX = this.moverX.halt();
        }
        if (this.moverY != null) {
            this.moverY.setTarget(70, 0, time);
        }
    }
    
    /**
     * Mirror of stopHorizontal with the axes swapped.
     */
    public final void stopVertical(final int time) {
        if (this.moverY != null) {
            this.baseY = this.moverY.halt();
        }
        if (this.moverX != null) {
            this.moverX.setTarget(70, 0, time);
        }
    }
    
    public final void stop(final int time) {
        this.setState((byte)1, time);
    }
    
    public final void setSpanX(final short width) {
        this.width = width;
    }
    
    public final short getWidth() {
        return this.width;
    }
    
    public final void setSpanY(final short height) {
        this.height = height;
    }
    
    public final short getHeight() {
        return this.height;
    }
    
    /**
     * Left edge of the box centred on baseX; for example, x 100 with width 12 gives 94.
     */
    public final int getLeft() {
        return this.baseX - (this.width >> 1);
    }
    
    public final int getTop() {
        return this.baseY - (this.height >> 1);
    }
    
    /**
     * Unloads the animation, then drops the movers, link, animation file and path; after this,
     * load has no animation file to load.
     */
    public final void release() {
        this.unload();
        this.moverY = null;
        this.moverX = null;
        this.attachedTo = null;
        this.animFile = null;
        this.path = null;
    }
    
    /**
     * Allows one link at a time: returns false and keeps the current link if one exists. The other
     * actor is not linked back here.
     */
    public final boolean tryAttach(final Actor attachedTo) {
        if (this.attachedTo != null) {
            return false;
        }
        this.attachedTo = attachedTo;
        return true;
    }
    
    public final boolean canInteract() {
        return this.attachedTo != null;
    }
    
    public final Actor getTarget() {
        return this.attachedTo;
    }
    
    /**
     * Only a linked actor reacts: it is unpaused, which stops its wandering and icon drawing, and
     * is put into idle.
     */
    public final void interact(final int time) {
        if (!this.canInteract()) {
            return;
        }
        this.paused = false;
        this.setState((byte)1, time);
    }
    
    /**
     * Resets the actor for a new round and returns it. Type 1 gets a default 12 by 12 box and the
     * default action group. Types 3 and 100 get fresh movers at the stored position, a size and an
     * idle state. Any other type returns early, before the action times are cleared.
     */
    public final Actor spawn(final int time, final Object[] map) {
        this.attachedTo = null;
        this.setIcon((byte)(-1), -1);
        this.paused = true;
        this.pathTimer = -1;
        this.pathIndex = -1;
        this.ignoredIndex = -1;
        this.stage = 0;
        switch (this.type) {
            case 1: {
                if (this.width <= 0) {
                    this.width = 12;
                }
                if (this.height <= 0) {
                    this.height = 12;
                }
                this.detach(true, time);
                // The hooks start from the defaultHooks group through StringUtil.appendFourInts.
                this.hooks = StringUtil.appendFourInts(new int[0], (byte)4, Actor.defaultHooks, 0);
                break;
            }
            case 3:
            case 100: {
                // Both movers are built with 70 and placed at baseX/baseY; type 3 faces down and
                // type 100 faces right.
                this.moverX = new SmoothValue(0, 70);
                this.moverX.reset(this.baseX);
                this.moverY = new SmoothValue(0, 70);
                this.moverY.reset(this.baseY);
                this.dirX = 0;
                this.dirY = 1;
                if (this.type == 3) {
                    this.width = 12;
                    this.height = 8;
                    this.setState((byte)1, time);
                    break;
                }
                this.dirX = 1;
                this.dirY = 0;
                this.width = 36;
                this.height = 36;
                // Controllable NPCs start at the middle mood icon, 22; other actors show no icon.
                if (this.isControllable()) {
                    this.setIcon((byte)22, time);
                }
                else {
                    this.setIcon((byte)(-1), -1);
                }
                switch (this.kind) {
                    case 2: {
                        this.hooks = StringUtil.appendFourInts(new int[0], (byte)4, Actor.altDefaultHooks, 0);
                        break;
                    }
                }
                // Wandering kinds snap to the centre of their grid cell, so the path search starts
                // from a cell centre: with grid 16, x 37 becomes 37-5+8 = 40.
                if (map != null && StringUtil.containsSorted(Actor.walkableKinds, this.kind, true)) {
                    final int gridSize = (Integer) map[3];
                    this.setPosition(this.baseX - this.baseX % gridSize + (gridSize >> 1), this.baseY - this.baseY % gridSize + (gridSize >> 1));
                }
                if (this.isIdleKind()) {
                    this.dirX = 0;
                    this.dirY = 1;
                }
                this.detach(true, time);
                // An actor already in state 1 skips setState, so its standing animation is not
                // refreshed.
                if (this.state != 1) {
                    this.setState((byte)1, time);
                    break;
                }
                break;
            }
            default: {
                return this;
            }
        }
        // All used-action times are cleared, so every action counts as unused.
        if (this.hooks != null) {
            for (int i = 0; i < this.hooks.length; i += 4) {
                this.hooks[i + 3] = -1;
            }
        }
        return this;
    }
    
    /**
     * Undoes load. An NPC is first set to idle at time 0, which also runs the path exit work if it
     * was walking, and the icons file is released. The actor's own file follows; animation and
     * path are dropped, and the actor is marked inactive so load can run again. Does nothing when
     * already inactive.
     */
    public final void unload() {
        if (this.inactive) {
            return;
        }
        switch (this.type) {
            case 100: {
                this.setState((byte)1, 0);
                Animation.unloadMap("icons.anm3");
                break;
            }
        }
        if (this.animFile != null) {
            Animation.unloadMap(this.animFile);
        }
        this.animation = null;
        this.path = null;
        this.inactive = true;
    }
    
    /**
     * Card animation name for some NPC kinds; an empty string for every other kind and type.
     */
    public final String getAnimName() {
        if (this.type == 100) {
            switch (this.kind) {
                case 8: {
                    return "card_enemy1";
                }
                case 20: {
                    return "card_enemy2";
                }
                case 11: {
                    return "card_enemy3";
                }
                case 15: {
                    return "card_enemy4";
                }
                case 17: {
                    return "card_enemy5";
                }
                case 33: {
                    return "card_enemy10";
                }
                case 25: {
                    return "card_enemy11";
                }
                case 23: {
                    return "card_enemy12";
                }
                case 28: {
                    return "card_enemy14";
                }
                case 31: {
                    return "card_enemy15";
                }
                case 16: {
                    return "card_enemy7";
                }
                case 22: {
                    return "card_enemy8";
                }
            }
        }
        return "";
    }
    
    /**
     * Portrait number for some NPC kinds; -1 for every other kind and type.
     */
    public final int getPortrait() {
        switch (this.type) {
            case 100: {
                switch (this.kind) {
                    case 7: {
                        return 6;
                    }
                    case 9: {
                        return 1;
                    }
                    case 32: {
                        return 14;
                    }
                    case 8: {
                        return 3;
                    }
                    case 18: {
                        return 9;
                    }
                    case 15: {
                        return 22;
                    }
                    case 34: {
                        return 12;
                    }
                    case 21: {
                        return 21;
                    }
                    case 11: {
                        return 15;
                    }
                    case 17: {
                        return 23;
                    }
                    case 16: {
                        return 29;
                    }
                    case 24: {
                        return 24;
                    }
                    case 26: {
                        return 18;
                    }
                    case 25: {
                        return 28;
                    }
                    case 27: {
                        return 25;
                    }
                    case 35: {
                        return 30;
                    }
                    default: {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the spawnParam given to the constructor.
     */
    public final int getIndex() {
        return this.spawnParam;
    }
    
    public final int[] getActions() {
        return this.hooks;
    }
    
    /**
     * Always returns true. iconId -1 hides the icon, and iconTime restarts the 60000 mood period.
     */
    public final boolean setIcon(final byte iconId, final int iconTime) {
        this.iconId = iconId;
        this.iconTime = iconTime;
        return true;
    }
    
    public final void resetIcon() {
        this.setIcon((byte)(-1), -1);
    }
    
    /**
     * Plays a named animation from the actor's file once, through state 4; an unknown name leaves
     * everything unchanged.
     */
    public final void playAnim(final String name, final int time) {
        final Animation animation;
        if ((animation = Animation.getMap(this.animFile, name)) == null) {
            return;
        }
        this.animation = animation;
        this.setState((byte)4, time);
    }
    
    /**
     * Stores the array itself, so the occupied flags that the wander logic writes land in the
     * caller's array.
     */
    public final void setMarkers(final short[] waypoints) {
        this.waypoints = waypoints;
    }
    
    public final void setName(final String text) {
        this.text = text;
    }
    
    public final String getName() {
        return this.text;
    }
    
    /**
     * Unpausing first detaches both sides, which sets paused, and only then stores false; this
     * order decides the final value.
     */
    public final void setPaused(final boolean paused, final int time) {
        if (!paused) {
            this.detach(true, time);
        }
        this.paused = paused;
    }
    
    public final byte getIcon() {
        return this.iconId;
    }
    
    /**
     * Only type-100 actors whose kind is outside controlKinds get the mood icon cycle.
     */
    private boolean isControllable() {
        return this.type == 100 && !StringUtil.containsSorted(Actor.controlKinds, this.kind, true);
    }
    
    public final int getStage() {
        return this.stage;
    }
    
    public final void setStage(final int stage) {
        this.stage = stage;
    }
    
    /**
     * Appends an action group with used time -1. Duplicate ids are allowed, and lookups by id find
     * the first one.
     */
    public final void addAction(final int id, final int value, final int extra) {
        int length = 0;
        if (this.hooks == null) {
            this.hooks = new int[4];
        }
        else {
            length = this.hooks.length;
            this.hooks = StringUtil.appendFourInts(this.hooks, (byte)4, null, 0);
        }
        this.hooks[length] = id;
        this.hooks[length + 1] = value;
        this.hooks[length + 2] = extra;
        this.hooks[length + 3] = -1;
    }
    
    public final void clearActions() {
        this.hooks = null;
    }
    
    /**
     * Sets the used time of the first group with this id; update clears it again after 50000.
     */
    public final void markActionUsed(final int id, final int value) {
        this.setHookField(id, 3, value);
    }
    
    public final void setHookValue(final int id, final int value) {
        this.setHookField(id, 1, value);
    }
    
    /**
     * Overwrites the value field of every group.
     */
    public final void setAllHookValues(final int value) {
        if (this.hooks == null) {
            return;
        }
        for (int i = 0; i < this.hooks.length; i += 4) {
            this.hooks[i + 1] = value;
        }
    }
    
    public final void pulseHook(final int id, final int value) {
        this.setHookField(id, 2, value);
    }
    
    /**
     * Writes one field (1 value, 2 extra, 3 used time) of the first group with a matching id;
     * nothing happens when none matches.
     */
    private void setHookField(final int id, final int field, final int value) {
        if (this.hooks == null) {
            return;
        }
        for (int i = 0; i < this.hooks.length; i += 4) {
            if (this.hooks[i] == id) {
                this.hooks[i + field] = value;
                return;
            }
        }
    }
    
    /**
     * Rebuilds the array without any group carrying the id, so duplicates go too. An actor left
     * with no groups is not ready by isReady.
     */
    public final void removeAction(final int id) {
        if (this.hooks == null) {
            return;
        }
        int[] remaining = new int[0];
        for (int i = 0; i < this.hooks.length; i += 4) {
            if (this.hooks[i] != id) {
                remaining = StringUtil.appendFourInts(remaining, (byte)4, this.hooks, i);
            }
        }
        this.hooks = remaining;
    }
    
    /**
     * Height above baseY used to place the mood icon: 45 for the listed kinds, 75 for everything
     * else.
     */
    public final int getBodyHeight() {
        if (this.type == 100) {
            switch (this.kind) {
                case 8:
                case 11:
                case 15:
                case 16:
                case 17:
                case 22:
                case 28: {
                    return 45;
                }
            }
        }
        return 75;
    }
    
    public final void setVariant(final byte group) {
        this.group = group;
    }
    
    public final byte getTier() {
        return this.group;
    }
    
    public final boolean hasAction(final int id) {
        if (this.hooks == null) {
            return false;
        }
        for (int i = 0; i < this.hooks.length; i += 4) {
            if (this.hooks[i] == id) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Value field of the first group with the id, or -1 when the id is absent; a stored value of
     * -1 looks the same.
     */
    public final int getActionCost(final int id) {
        if (this.hooks == null) {
            return -1;
        }
        for (int i = 0; i < this.hooks.length; i += 4) {
            if (this.hooks[i] == id) {
                return this.hooks[i + 1];
            }
        }
        return -1;
    }
    
    public final byte getDifficulty() {
        return this.difficulty;
    }
    
    public final void setTag(final byte difficulty) {
        this.difficulty = difficulty;
    }
    
    /**
     * Idle kinds refuse and return false. Others face negative x and go idle, which with no
     * vertical facing shows stand_r flipped.
     */
    public final boolean disableMovement(final byte mode, final int time) {
        if (this.isIdleKind()) {
            return false;
        }
        this.dirX = 2;
        this.setState((byte)1, time);
        return true;
    }
    
    private boolean isIdleKind() {
        return StringUtil.containsSorted(Actor.idleKinds, this.kind, true);
    }
    
    /**
     * Maps an id to a string from ResourceLoader by index; unknown ids give an empty string.
     */
    public static String getNameForId(final int id) {
        switch (id) {
            case 6: {
                return ResourceLoader.getString(49);
            }
            case 7: {
                return ResourceLoader.getString(50);
            }
            case 20: {
                return ResourceLoader.getString(127);
            }
            case 26: {
                return ResourceLoader.getString(44);
            }
            case 10: {
                return ResourceLoader.getString(48);
            }
            case 24: {
                return ResourceLoader.getString(45);
            }
            case 29: {
                return ResourceLoader.getString(47);
            }
            case 14: {
                return ResourceLoader.getString(46);
            }
            case 35: {
                return ResourceLoader.getString(51);
            }
            case 33: {
                return ResourceLoader.getString(52);
            }
            case 16: {
                return ResourceLoader.getString(129);
            }
            case 30: {
                return ResourceLoader.getString(131);
            }
            case 34: {
                return ResourceLoader.getString(136);
            }
            case 9: {
                return ResourceLoader.getString(132);
            }
            case 15: {
                return ResourceLoader.getString(133);
            }
            case 36: {
                return ResourceLoader.getString(99);
            }
            case 18: {
                return ResourceLoader.getString(135);
            }
            case 32: {
                return ResourceLoader.getString(128);
            }
        }
        return "";
    }
    
    static {
        // The kind arrays are filled before the sorts, and the containsSorted lookups rely on
        // sorted order, so kinds can be listed in any order.
        defaultHooks = new int[4];
        altDefaultHooks = new int[4];
        walkableKinds = new int[] { 6, 10, 12, 13, 14 };
        idleKinds = new int[] { 28, 22, 21, 17, 16, 15, 11, 1, 8 };
        controlKinds = new int[] { 1, 2, 4 };
        animNames = new String[] { "", "protection", "man_bablo", "man_glas", "npc_task1", "man_rai", "girl1", "girl_alcohol1", "girlstol1", "girl_foto1", "girl2", "girlstol2", "girl3", "girl_4", "girl_5", "girlstol3", "girlstol4", "girlstol5", "girl_alcohol", "man_roy", "npc_cart", "girl_d1", "man_kart", "man_ara", "girl_alcohol2", "girl_foto9", "girl_foto2", "girl_foto4", "man_kart2", "man_toy", "man_gr", "npc_ng", "girl_foto3", "man_ded", "girl_alcohol3", "girl_foto5", "npc_tolst1" };
        stateAnimNames = new Hashtable(10);
        stateAnimFlags = new Hashtable(10);
        Actor.stateAnimNames.put(new Byte((byte)1), new String[] { "hand", "radio", "stand_r" });
        Actor.stateAnimFlags.put(new Byte((byte)1), new byte[] { -1, -1, 0 });
        Actor.defaultHooks[0] = 3;
        Actor.defaultHooks[3] = -1;
        Actor.altDefaultHooks[0] = 10;
        Actor.altDefaultHooks[3] = -1;
        StringUtil.sortInts(Actor.idleKinds, true);
        StringUtil.sortInts(Actor.walkableKinds, true);
        StringUtil.sortInts(Actor.controlKinds, true);
        // Only needs to be non-null, since Hashtable refuses null values and the search tests
        // closed entries against null.
        CLOSED_MARKER = new int[0];
    }
}

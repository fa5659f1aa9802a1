/*
 * Loads layered, keyframed animations from a binary map file into static tables keyed by file name
 * and section name, and draws them for a given time. loadMap reads a file only on its first
 * reference, building one Animation per section, and unloadMap drops the file once the count is
 * back to zero. drawLayer converts elapsed time into a column of 50 time units and checks each
 * entry's visibility bit for that column. It then interpolates the entry's x and y offsets with
 * computeOffset and draws a sprite, a nested animation or a sprite from a sibling layer. The
 * search cursors kept inside tileData are shared mutable state, which resetState clears together
 * with the start time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    
    /**
     * Entry type codes, stored as the first byte of each entry in tileData.
     */
    private static final int JOINT_FRAME = 0x01;
    private static final int JOINT_TEXT = 0x03;
    private static final int JOINT_LAYER = 0x05;
    /**
     * Time covered by one column.
     */
    private static final int FRAME_DURATION = 50;
    /**
     * Entry records addressed by entryOffsets. Byte 0 is the type, bytes 1-2 a big-endian index,
     * bytes 3 and 4 the x and y search cursors, and byte 7 the length of a name that follows. The
     * key frame tracks that indexPairs point to are stored here too.
     */
    private byte[] tileData;
    private short[] entryOffsets;
    /**
     * Visibility bitmap with one row per entry and one bit per column, most significant bit first.
     */
    private byte[] visibility;
    /**
     * Per-entry flip bits, read only for file versions above 41 and null otherwise.
     */
    private byte[] flags = null;
    /**
     * Two values per entry, at 2*i and 2*i+1: the x and y track positions in tileData. For layer
     * entries they are the positions of the layer byte and the entry byte.
     */
    private short[] indexPairs;
    /**
     * Index of the last column; drawLayer treats columns 0..lastColumn as valid.
     */
    private short lastColumn;
    /**
     * Entry whose offsets move the whole layer like a camera; -1 means there is none.
     */
    private short focusIndex = -1;
    /**
     * Chooses the track encoding in computeOffset: true for 16-bit column and value fields, false
     * for single bytes.
     */
    private boolean wideFields;
    /**
     * Playback start time. A negative value means not started, and the next draw sets it to the
     * current time.
     */
    private int startTime;
    /**
     * All layers read from the same file; layer entries refer to their siblings by index into this
     * array.
     */
    private Animation[] layers;
    private SpriteEntry tileSet;
    /**
     * Static caches keyed by file name: the tables from section name to layer, the layer arrays in
     * file order, and the reference counts stored as Byte.
     */
    private static Hashtable sectionsByName = null;
    private static Hashtable arraysByName = null;
    private static Hashtable refCounts = null;
    /**
     * Looked up by text entries to get the file name of the nested animation they draw.
     */
    private static String[] labels = null;
    
    static {
        
        sectionsByName = new Hashtable(10);
        arraysByName = new Hashtable(10);
        refCounts = new Hashtable(10);
        labels = new String[0];
        new Hashtable(5);
    }
    
    /**
     * Returns the x (or y) offset at time 0 of the first type-2 entry with the given name, or 0 if there is none.
     */
    public static final int indexOfNamedEntry(Animation lm, boolean xAxis, int jointType, String spriteName,
                                              boolean flip1) {
        
        // With this flag set, only entries whose type byte is 2 are compared by name.
        boolean filterByType = true;
        int found = -1;
        
        short[] offsets = lm.entryOffsets;
        byte[] bytes = lm.tileData;
        
        for (int i = 0, l = offsets.length; i < l; ++i) {
            
            int offset = offsets[i];
            byte type = bytes[offset];
            
            if (!filterByType || type == 2) {
                
                // The name starts at byte 8 of the entry with its length in byte 7, and is decoded
                // with the platform default charset.
                String name = new String(bytes, offset + 8, bytes[offset + 7]);
                
                if (name.equals(spriteName)) {
                    
                    found = i;
                    break;
                }
            }
        }
        
        int index;
        
        if ((index = found) >= 0) {
            
            // Each entry owns two indexPairs slots: the x track at 2i and the y track at 2i+1.
            int pairIdx = index + index;
            
            if (!xAxis) {
                
                ++pairIdx;
            }
            
            // Column 0 and frame time 0 ask for the track's value at its start.
            return computeOffset(lm.tileData, lm.entryOffsets[index] + (xAxis ? 3 : 4), lm.indexPairs[pairIdx],
                                 0, 0, lm.wideFields);
        }
        
        return 0;
    }
    
    public static final void resetState(Animation top) {
        
        // -1 marks the animation as not started, so the next draw restarts it from that moment.
        resetStateAt(top, -1);
    }
    
    /**
     * Zeroes every entry's two search cursors so computeOffset scans tracks from the start again,
     * then stores the start time truncated to int.
     */
    private static void resetStateAt(Animation lm, long at) {
        
        int t = (int) at;
        
        for (int i = 0, length = lm.entryOffsets.length; i < length; ++i) {
            
            int entry = lm.entryOffsets[i];
            
            // Clear the cached search positions of both axes
            lm.tileData[entry + 3] = 0;
            lm.tileData[entry + 4] = 0;
        }
        
        lm.startTime = t;
    }
    
    /**
     * Expects the file to be loaded and to contain the section; otherwise the lookup yields null
     * and a NullPointerException follows.
     */
    public static final void resetMapState(String filename, String name) {
        
        Hashtable sections = (Hashtable) sectionsByName.get(filename);
        Animation lm = (Animation) sections.get(name);
        resetStateAt(lm, -1);
    }
    
    /**
     * Resets every layer of the file; loadMap calls it right after reading so each layer starts
     * unplayed.
     */
    private static void resetMapStateAt(String filename, long at) {
        
        Animation[] layers = (Animation[]) arraysByName.get(filename);
        
        for (int i = 0, L = layers.length; i < L; ++i) {
            
            resetStateAt(layers[i], at);
        }
    }
    
    /**
     * Returns true when a non-cycling animation has run past its last column and is held there.
     */
    static final boolean drawLayer(Graphics g, Animation lm, boolean flip, int xpos, int ypos, long t1, long at,
                                   boolean cycleAnim, boolean isRoot) {
        
        boolean stopAnim = false;
        
        // A root call always draws unflipped.
        if (flip && isRoot) {
            
            flip = false;
        }
        
        // A non-negative at fixes the start time; otherwise the stored startTime is used.
        int startTime = at < 0 ? lm.startTime : (int) at;
        
        // First draw after a reset: t1 becomes the start, so elapsed time begins at 0.
        if (lm.startTime < 0) {
            
            lm.startTime = (int) t1;
            
            if (at < 0) {
                
                startTime = lm.startTime;
            }
        }
        
        // Example: 130 units after the start gives column 2. A root layer also keeps 30 as the
        // fraction used for interpolation, while nested layers snap to whole columns.
        int elapsedT = (int) t1 - startTime;
        int column = elapsedT / FRAME_DURATION;
        int frameTime = isRoot ? elapsedT % FRAME_DURATION : 0; // Fractional column
        
        int lastCol = lm.lastColumn;
        
        // Past the end, a cycling animation wraps the column into 0..lastCol, while a non-cycling
        // one sticks at the last column. Example: lastColumn 3 and column 5 cycle to 5 % 4 = 1.
        if (elapsedT > lastCol * FRAME_DURATION) {
            
            if (cycleAnim) {
                
                column %= lastCol + 1;
                
            } else {
                
                stopAnim = true;
                column = lastCol;
            }
        }
        
        int cameraXOffset = 0;
        int cameraYOffset = 0;
        int p;
        
        // The focus entry's offsets are subtracted from the position, so that entry stays put and
        // everything else moves around it.
        if ((p = lm.focusIndex) >= 0) {
            
            int jointStart = lm.entryOffsets[p];
            int b = p + p;
            short indexA = lm.indexPairs[b];
            short indexB = lm.indexPairs[b + 1];
            
            cameraXOffset = computeOffset(lm.tileData, jointStart + 3, indexA, column, frameTime, lm.wideFields);
            cameraYOffset = computeOffset(lm.tileData, jointStart + 4, indexB, column, frameTime, lm.wideFields);
        }
        
        // Under flip the x offset is mirrored, so it is added instead of subtracted.
        int originX = (flip ? xpos + cameraXOffset : xpos - cameraXOffset);
        int origY = ypos - cameraYOffset;
        
        for (int i = 0, l = lm.entryOffsets.length; i < l; ++i) {
            
            // j may be redirected below to an entry of another layer, while i still names this
            // layer's entry.
            int j = i;
            int lastColumn = lm.lastColumn;
            int jointStartIdx = lm.entryOffsets[j];
            byte[] tileData = lm.tileData;
            short[] indexPairs = lm.indexPairs;
            byte[] visibility = lm.visibility;
            
            Animation fLayer = null;
            boolean wide = false;
            byte type = lm.tileData[jointStartIdx];
            
            switch (type) {
            case JOINT_FRAME:
            case JOINT_TEXT:
                wide = lm.wideFields;
                break;
            
            case JOINT_LAYER:
                // The joint refers to an entry of another layer
                int b = j + j;
                // The two values point at bytes in this layer's tileData that hold the target
                // layer index and the target entry index. From here on the entry's data come from
                // that layer.
                int layerPos = indexPairs[b];
                int entryPos = indexPairs[b + 1];
                j = tileData[entryPos];
                int iLayer = tileData[layerPos];
                fLayer = lm.layers[iLayer];
                wide = fLayer.wideFields;
                jointStartIdx = fLayer.entryOffsets[j];
                tileData = fLayer.tileData;
                indexPairs = fLayer.indexPairs;
                visibility = fLayer.visibility;
                lastColumn = fLayer.lastColumn;
                break;
            
            default:
                // Entries of any other type are not drawn.
                continue;
            }
            
            // One visibility bit per column and entry
            boolean visible = false;
            
            // Columns beyond the length of the entry's own layer are never visible.
            if (column <= lastColumn) {
                
                // A row holds ((lastColumn + 1) >> 3) + 1 bytes. Example: lastColumn 9 gives (10
                // >> 3) + 1 = 2 bytes per row, and column 9 is mask 0x40 in byte 1 of the row.
                int rowBytes = ((lastColumn + 1) >> 3) + 1;
                visible = (visibility[rowBytes * j + (column >> 3)] & bitMask(column % 8)) != 0;
            }
            
            if (visible) {
                
                int b = j + j;
                short indexA = indexPairs[b];
                short indexB = indexPairs[b + 1];
                
                int ex = computeOffset(tileData, jointStartIdx + 3, indexA, column, frameTime, wide);
                int ey = computeOffset(tileData, jointStartIdx + 4, indexB, column, frameTime, wide);
                // Only frame entries (type 1) mirror their x offset under flip.
                int ox1 = flip && tileData[jointStartIdx] == JOINT_FRAME ? originX - ex : originX + ex;
                int oy1 = origY + ey;
                int idx;
                
                // The sprite or label index always comes from this layer's entry, even when
                // position and visibility come from a sibling layer.
                if (fLayer == null) {
                    
                    idx = ((tileData[jointStartIdx + 1] & 0xFF) << 8) | (tileData[jointStartIdx + 1 + 1] & 0xFF);
                    
                } else {
                    
                    int entryOffset = lm.entryOffsets[i];
                    
                    idx = ((lm.tileData[entryOffset + 1] & 0xFF) << 8) | (lm.tileData[entryOffset + 1 + 1] & 0xFF);
                }
                
                switch (type) {
                case JOINT_FRAME:
                    
                    // Under flip the sprite's width is subtracted so its right edge, not its left
                    // edge, lands on the mirrored point.
                    if (flip) ox1 -= lm.tileSet.frames[idx].width;
                    Painter.drawSprite(g, lm.tileSet, idx, flip, ox1, oy1);
                    break;
                
                case JOINT_TEXT:
                    
                    // Bytes 5-6 give the nested animation's length in columns; the resulting time
                    // length is passed as the at argument, which drawLayer uses as the start time.
                    final int frameCount = ((tileData[jointStartIdx + 5] & 0xFF) << 8)
                        | (tileData[jointStartIdx + 5 + 1] & 0xFF);
                    final int timeLength = frameCount * FRAME_DURATION;
                    
                    String label = labels[idx];
                    // Skips past the entry name to reach the next length-prefixed string right
                    // after it, which names the nested section.
                    idx = jointStartIdx + 7 + tileData[jointStartIdx + 7];
                    String intraAnim = new String(tileData, idx + 1 + 1, tileData[idx + 1]);
                    
                    // When flip bits exist they replace the inherited flip for the nested
                    // animation, using the same MSB-first bit order as the visibility bitmap.
                    boolean nestedFlip = flip;
                    if (lm.flags != null) {
                        
                        nestedFlip = (lm.flags[j >> 3] & bitMask(j % 8)) != 0;
                    }
                    
                    // The nested animation runs on this layer's time, cycles, and is drawn as a
                    // non-root call, so it uses whole columns only.
                    drawMap(g, intraAnim, label, nestedFlip, ox1, oy1, column * FRAME_DURATION + frameTime, timeLength,
                            true, false);
                    break;
                
                case JOINT_LAYER:
                    
                    if (flip) ox1 -= fLayer.tileSet.frames[idx].width;
                    Painter.drawSprite(g, fLayer.tileSet, idx, flip, ox1, oy1);
                    break;
                }
            }
        }
        
        return stopAnim;
    }
    
    /**
     * Looks up the value of a key frame track at the given column, interpolating between the surrounding key
     * frames. Tracks with more than 15 key frames store the last found position at cursorIdx.
     */
    private static final int computeOffset(byte[] arr, int cursorIdx, int blockIdx, int col, int frameTime,
                                           boolean variableLengthEntries) {
        
        // S is the field width in bytes, so each key frame is a (column, value) pair of 2 bytes,
        // or 4 bytes with 16-bit fields.
        int S = variableLengthEntries ? 2 : 1;
        int v1 = 0;
        int v2 = 0;
        int col1 = -1;
        int col2 = -1;
        int start = blockIdx;
        
        // The first byte of a track is its key frame count; n becomes the track's length in bytes.
        byte timeBlockLength = arr[start++];
        
        int n = timeBlockLength << 1;
        
        if (variableLengthEntries) {
            
            n *= S;
        }
        
        int end = n + start;
        int first;
        
        // Long tracks resume from the cached key frame index. They fall back to the start when the
        // cached key lies after the requested column, as after a wrap or reset.
        if (timeBlockLength > 15) {
            
            int len = arr[cursorIdx] << 1;
            
            if (variableLengthEntries) {
                
                len *= S;
            }
            
            first = len + start;
            int key;
            
            if (variableLengthEntries) {
                
                key = ((arr[first] & 0xFF) << 8) | (arr[first + 1] & 0xFF);
                
            } else {
                
                key = arr[first];
            }
            
            if (key > col) {
                
                first = start;
            }
            
        } else {
            
            first = start;
        }
        
        // Finds col2, the last key at or before col, and col1, the first key after it; v1 keeps
        // col2's column.
        for (int p = first, i = S << 1; p < end; p += i) {
            
            if (variableLengthEntries) {
                
                v2 = ((arr[p] & 0xFF) << 8) | (arr[p + 1] & 0xFF);
                
            } else {
                
                v2 = arr[p];
            }
            
            if (v2 > col) {
                
                col1 = p;
                break;
                
            } else {
                
                col2 = p;
                v1 = v2;
            }
        }
        
        int result;
        int pos;
        
        // A track with no keys gives 0. Before the first key or after the last, the nearest key's
        // value is held.
        if (col1 == -1 && col2 == -1) {
            
            return 0;
            
        } else if (col1 != -1 && col2 == -1) {
            
            result = (variableLengthEntries ? StringUtil.readShort(arr, col1 + 2) : arr[col1 + 1]);
            pos = col1;
            
        } else if (col1 == -1 && col2 != -1) {
            
            result = (variableLengthEntries ? StringUtil.readShort(arr, col2 + 2) : arr[col2 + 1]);
            pos = col2;
            
        } else {
            
            int i1 = 0;
            int i2 = 0;
            
            if (variableLengthEntries) {
                
                i1 = StringUtil.readShort(arr, col2 + 2);
                i2 = StringUtil.readShort(arr, col1 + 2);
                
            } else {
                
                v1 = arr[col2];
                i1 = arr[col2 + 1];
                i2 = arr[col1 + 1];
            }
            
            v1 *= FRAME_DURATION;
            v2 *= FRAME_DURATION;
            
            // Linear interpolation in thousandths. Example: keys at columns 2 and 4 with values 10
            // and 20, col 3, frameTime 0: ratio = (150 - 100) * 1000 / 100 = 500. Then result = 10
            // * 500 + 10000 = 15000, which rounds to 15.
            int ratio = (col * FRAME_DURATION + frameTime - v1) * 1000 / (v2 - v1);
            result = (i2 - i1) * ratio + i1 * 1000;
            
            // Round half away from zero
            if (result >= 0) {
                
                result += 500;
                
            } else {
                
                result -= 500;
            }
            
            result /= 1000;
            pos = col2;
        }
        
        // Stores the index of the key used as the cursor, so the next lookup on this track can
        // skip the earlier keys.
        if (timeBlockLength > 15) {
            
            arr[cursorIdx] = (byte) ((pos - start) / (variableLengthEntries ? 4 : 2));
        }
        
        return result;
    }
    
    /**
     * Returns null when the file isn't loaded or has no such section.
     */
    public static final Animation getMap(String name, String section) {
        
        Animation lm = null;
        Hashtable sections = null;
        
        if ((sections = (Hashtable) sectionsByName.get(name)) != null) {
            
            lm = (Animation) sections.get(section);
        }
        
        return lm;
    }
    
    /**
     * Always draws as a non-root layer, whatever isRoot is passed, so only whole columns are used
     * and flip is kept.
     */
    public static final boolean drawMap(Graphics g, String map, String filename, boolean flip, int xpos, int ypos,
                                        long time, long at, boolean cycleAnim, boolean isRoot) {
        
        Hashtable sections = null;
        sections = (Hashtable) sectionsByName.get(filename);
        Animation topLayer = (Animation) sections.get(map);
        return drawLayer(g, topLayer, flip, xpos, ypos, time, at, cycleAnim, isRoot = false);
    }
    
    /**
     * Reference counted: only the first call reads the file, later calls just raise the count, and
     * each call is balanced by one unloadMap.
     */
    public static final void loadMap(String name) {
        
        DataInputStream is = null;
        int n = getRefCount(name);
        ++n;
        
        if (n == 1) {
            
            is = ResourceLoader.openStream(name);
            
            try {
                
                int version = ResourceLoader.readIntLE(is);
                
                // Files with a format number above 42 are rejected. Like any read error this
                // registers no layers and leaves the count as it was.
                if (version > 42) {
                    
                    throw new IllegalArgumentException();
                }
                
                readMapData(is, name, version);
                resetMapStateAt(name, -1);
                
            } catch (Exception ex) {
                
                throw new IllegalArgumentException(name);
            } finally {
                
                if (is != null) {
                    
                    try {
                        
                        is.close();
                        
                    } catch (IOException ioex) {
                    }
                }
            }
        }
        
        // The count is stored as a Byte and read back unsigned, so it covers 0..255.
        refCounts.put(name, new Byte((byte) n));
    }
    
    /**
     * Makes sure the sprite group is loaded and the sprite requested, then reads each layer's
     * header, tileData, entryOffsets, visibility bitmap and indexPairs, plus the flip bits for
     * versions above 41.
     */
    private static final void readMapData(DataInputStream fileIs, String filename, int version) throws IOException {
        
        Hashtable sections;
        
        if ((sections = (Hashtable) sectionsByName.get(filename)) == null) {
            
            sections = new Hashtable(30);
        }
        
        String spriteGroup = ResourceLoader.readString(fileIs);
        String spriteName = ResourceLoader.readString(fileIs);
        // An empty group or name leaves an empty SpriteEntry, so every layer still has a tileSet.
        SpriteEntry prevTileSet = new SpriteEntry(new Rect[0], spriteGroup, spriteName);
        
        if (spriteGroup.length() != 0 && spriteName.length() != 0) {
            
            prevTileSet = ResourceLoader.findEntry(spriteGroup, spriteName);
            
            if (prevTileSet == null) {
                
                ResourceLoader.loadGroup(spriteGroup);
                prevTileSet = ResourceLoader.findEntry(spriteGroup, spriteName);
            }
            
            ResourceLoader.loadSprite(spriteGroup, spriteName);
        }
        
        // The layer count is one unsigned byte, 0..255.
        int mapCount = fileIs.readByte();
        
        if (mapCount < 0) mapCount += 0x100;
        
        Animation[] layers = new Animation[mapCount];
        
        for (int i = 0; i < mapCount; ++i) {
            
            Animation lm = layers[i] = new Animation();
            // Every layer shares the same layer array and sprite set.
            lm.layers = layers;
            lm.tileSet = prevTileSet;
            String name = ResourceLoader.readString(fileIs);
            // A repeated section name replaces the earlier layer in the lookup table, while both
            // stay in the layer array.
            sections.put(name, lm);
            lm.lastColumn = ResourceLoader.readShortLE(fileIs);
            // The byte is signed, so values with the top bit set become negative and mean no focus
            // entry.
            lm.focusIndex = (short) fileIs.readByte();
            lm.wideFields = fileIs.readByte() != 0;
            lm.tileData = new byte[ResourceLoader.readIntLE(fileIs)];
            ResourceLoader.readFully(lm.tileData, fileIs);
            
            int n = ResourceLoader.readIntLE(fileIs);
            lm.entryOffsets = new short[n];
            
            for (int j = 0; j < n; ++j) {
                
                lm.entryOffsets[j] = ResourceLoader.readShortLE(fileIs);
            }
            
            lm.visibility = new byte[ResourceLoader.readIntLE(fileIs)];
            ResourceLoader.readFully(lm.visibility, fileIs);
            
            n = ResourceLoader.readIntLE(fileIs);
            lm.indexPairs = new short[n];
            
            for (int j = 0; j < n; ++j) {
                
                lm.indexPairs[j] = ResourceLoader.readShortLE(fileIs);
            }
            
            if (version > 41) {
                
                lm.flags = new byte[ResourceLoader.readIntLE(fileIs)];
                ResourceLoader.readFully(lm.flags, fileIs);
            }
        }
        
        // Both tables are stored only after every layer was read, so a failed read registers
        // nothing for this file.
        arraysByName.put(filename, layers);
        sectionsByName.put(filename, sections);
    }
    
    /**
     * On the last release, the first layer's sprite, which all layers share, is unloaded and both
     * tables drop the file. Calls at count 0 change nothing.
     */
    public static final void unloadMap(String name) {
        
        int n = getRefCount(name);
        
        if (n > 0) {
            
            --n;
            
            if (n == 0) {
                
                Animation[] layers = (Animation[]) arraysByName.get(name);
                
                if (layers.length != 0) {
                    
                    Animation topLayer = layers[0];
                    ResourceLoader.unloadSprite(topLayer.tileSet.group, topLayer.tileSet.name);
                }
                
                sectionsByName.remove(name);
                arraysByName.remove(name);
            }
        }
        
        refCounts.put(name, new Byte((byte) n));
    }
    
    /**
     * Names that were never loaded count as 0.
     */
    private static final int getRefCount(String name) {
        
        int n = 0;
        Byte B = null;
        
        if ((B = (Byte) refCounts.get(name)) != null) {
            
            n = StringUtil.unsignedByte(B.byteValue());
        }
        
        return n;
    }
    
    /**
     * Number of the last column times 50, which is the time at which the last column starts.
     */
    public final int getWidth() {
        
        return lastColumn * FRAME_DURATION;
    }
    
    /**
     * Maps bit 0 to the most significant bit, matching the MSB-first layout of the visibility and
     * flip bitmaps. Bits outside 0..7 give 0.
     */
    private static final int bitMask(int bit) {
        
        switch (bit) {
        case 0:
            return 0x80;
        case 1:
            return 0x40;
        case 2:
            return 0x20;
        case 3:
            return 0x10;
        case 4:
            return 0x08;
        case 5:
            return 0x04;
        case 6:
            return 0x02;
        case 7:
            return 0x01;
        default:
            return 0;
        }
    }
}

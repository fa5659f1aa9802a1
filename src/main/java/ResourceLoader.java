/*
 * Loads game resources from the classpath: little-endian binary frame tables, cell-grid image
 * data, a string table, sprite groups with frame rectangles, and images. openStream is how every
 * loader opens a file, and readIntLE, readShortLE and readString decode the binary fields those
 * loaders share. Loaded data lives in static tables: frameTables and imageInfo are cleared at the
 * start of each load and rebuilt, while sprite groups build up in cache and are never removed.
 * Sprites are counted at two levels: loadSprite and unloadSprite keep a use count per group plus
 * name, and each call also goes through loadImage or releaseImage, which count references per
 * normalized image name and drop the cached Image at zero. A sprite must already be in cache,
 * through loadGroup or getOrLoadEntry, before loadSprite does anything.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Every member is static; the class keeps no per-instance state.
 */
final class ResourceLoader {
    /**
     * Filled by loadStrings and indexed by string id in getString.
     */
    private static String[] strings;
    /**
     * Allocated only when the string file's extended flag is 1; holds the one byte read before
     * each string.
     */
    private static byte[] stringBytes;
    /**
     * Allocated only for extended string files; holds the two-byte value read before each string.
     */
    private static short[] stringShorts;
    /**
     * Maps a group name to a Hashtable from entry name to the int[] layout built in loadFrameData.
     */
    private static Hashtable frameTables;
    /**
     * Stays -1 until loadImageInfo reads a file header; readPixel decodes cells only when this is
     * 1, and the most recently loaded file sets it.
     */
    private static int version = -1;
    /**
     * Maps an image name to a five-slot record: width and height in cells, bits per cell, cell
     * size in pixels, and the packed cell bytes.
     */
    private static Hashtable imageInfo;

    /**
     * Keyed by the group path concatenated with the sprite name; counts loadSprite calls not yet
     * matched by unloadSprite.
     */
    private static final Hashtable useCounts = new Hashtable(35);
    /**
     * Maps a group path to a Hashtable from sprite name to SpriteEntry; entries persist and only
     * their image is cleared on unload.
     */
    private static final Hashtable cache = new Hashtable(10);
    /**
     * Keyed by normalizePath of the image name, so every case and extension variant of one name
     * shares a single Image.
     */
    private static final Hashtable imageCache = new Hashtable(10);
    /**
     * Per-normalized-name count of loadImage calls not yet balanced by releaseImage.
     */
    private static final Hashtable imageRefCounts = new Hashtable(10);

    static final String readString(DataInputStream stream) throws IOException {
        // The length is a four-byte little-endian count of characters, and each character takes
        // exactly one byte.
        final int length = readIntLE(stream);
        final char[] buffer = new char[length];

        for (int i = 0; i != length; ++i) {
            int c = stream.read();
            // Bytes 0xC0 to 0xFF move up by 0x350, so 0xC1 becomes 0x411; three listed bytes map
            // to fixed characters; every other byte, ASCII included, is kept as its own value.
            if (c >= 0xC0 && c <= 0xFF) {
                c += 0x350; // 0x410 - 0xC0
            } else {
                switch (c) {
                    case 0xA8:
                        c = 0x415;
                        break;
                    case 0xB8:
                        c = 0x435;
                        break;
                    case 0xB9:
                        c = 0x2116;
                        break;
                }
            }
            buffer[i] = (char) c;
        }

        return new String(buffer);
    }

    static final int readIntLE(DataInputStream stream) throws IOException {
        // readInt assembles the bytes big-endian, so their order is reversed here: the bytes 01 00
        // 00 00 read as 0x01000000 and come back as 1.
        int i = stream.readInt();
        return ((i & 0xff) << 24) | (((i >> 8) & 0xff) << 16) | (((i >> 16) & 0xff) << 8) | i >>> 24;
    }

    static final short readShortLE(DataInputStream stream) throws IOException {
        // Swaps the two bytes: the stream bytes 02 01 read as 0x0201 and come back as 0x0102,
        // which is 258.
        short i = stream.readShort();
        return (short) (((i & 0xff) << 8) | (i >> 8) & 0xff);
    }

    /**
     * Returns null for an unknown group; frameTables is null until a loadFrameData call opens its
     * file, so calling this earlier throws NullPointerException.
     */
    static final Hashtable getFrameTable(String group) {
        return (Hashtable) frameTables.get(group);
    }

    static final void loadFrameData(String path, int tFrame, int nPlayerTF) {
        // Clearing first means a missing file leaves frameTables null rather than holding the
        // previous file's tables.
        clearFrames();

        try {
            DataInputStream stream = openStream(path);
            if (stream != null) {
                // Layout: group count, then per group a name, an entry count and the entries, all
                // integers little-endian.
                int numGroups = readIntLE(stream);
                frameTables = new Hashtable(numGroups);

                for (int g = 0; g < numGroups; ++g) {
                    String groupName = readString(stream);
                    int numEntries = readIntLE(stream);
                    Hashtable groupTable = new Hashtable(numEntries);

                    for (int e = 0; e < numEntries; ++e) {
                        // Every entry begins with type, name, left and top; any further fields
                        // depend on the type.
                        int type = readIntLE(stream);
                        String name = readString(stream);
                        int[] entry = null;
                        int left = readIntLE(stream);
                        int top = readIntLE(stream);

                        // Type 1 needs only the three-int header; type 2 adds one int at slot 3
                        // and type 3 adds two at slots 3 and 4.
                        switch (type) {
                            case 1:
                                entry = new int[3];
                                break;
                            case 2:
                                entry = new int[4];
                                entry[3] = readIntLE(stream);
                                break;
                            case 3: {
                                entry = new int[5];
                                entry[3] = readIntLE(stream);
                                entry[4] = readIntLE(stream);
                                break;
                            }
                            case 4: {
                                // Type 4 layout: slot 4 scale flag, 5 bitmap count, 6 scale count,
                                // 7 offset of the scale block or -1, bitmap coordinates from slot
                                // 8; slot 3 stays 0.
                                final int useScale = readIntLE(stream);
                                final int numBitmaps = readIntLE(stream);
                                final int[] bitmapCoords = new int[numBitmaps];

                                for (int c = 0; c < numBitmaps; ++c) {
                                    // Java evaluates arguments left to right, so the first short
                                    // read becomes the high half of the packed value.
                                    bitmapCoords[c] = packShorts(readShortLE(stream), readShortLE(stream));
                                }

                                int numScaleCoords = 0;
                                int[] scaleCoords = null;

                                if (useScale != 0) {
                                    numScaleCoords = readIntLE(stream);
                                    scaleCoords = new int[numScaleCoords];
                                    for (int c = 0; c < numScaleCoords; ++c) {
                                        scaleCoords[c] = packShorts(readShortLE(stream), readShortLE(stream));
                                    }
                                }

                                // With 3 bitmaps and 2 scale coordinates the array holds 8 + 3 + 2
                                // = 13 ints, and slot 7 is set to 11 below.
                                entry = new int[8 + numBitmaps + (useScale != 0 ? numScaleCoords : 0)];
                                entry[7] = -1;
                                // numScaleCoords stays 0 when the scale flag is 0, so this slot is
                                // then 0 as well.
                                entry[6] = numScaleCoords;
                                entry[4] = useScale;
                                entry[5] = numBitmaps;

                                int p = 0;
                                System.arraycopy(bitmapCoords, 0, entry, 8, numBitmaps);

                                p = 8 + numBitmaps;
                                if (useScale != 0) {
                                    entry[7] = p;
                                    System.arraycopy(scaleCoords, 0, entry, p, numScaleCoords);
                                }
                                break;
                            }
                            case 5: {

                                // Type 5 layout: slots 4 to 6 hold the three flags, 7 to 9 the
                                // three counts, 10 and 11 the offsets of the scale and offset
                                // blocks or -1, and bitmap coordinates start at slot 12.
                                final int useScale = readIntLE(stream);
                                final int useSvcOffset = readIntLE(stream);
                                final int facingRight = readIntLE(stream);

                                final int numBitmaps = readIntLE(stream);
                                final int[] bitmapCoords = new int[numBitmaps];
                                for (int c = 0; c < numBitmaps; ++c) {
                                    bitmapCoords[c] = packShorts(readShortLE(stream), readShortLE(stream));
                                }

                                int numScaleCoords = 0;
                                int[] scaleCoords = null;
                                if (useScale != 0) {
                                    numScaleCoords = readIntLE(stream);
                                    scaleCoords = new int[numScaleCoords];
                                    for (int c = 0; c < numScaleCoords; ++c) {
                                        scaleCoords[c] = packShorts(readShortLE(stream), readShortLE(stream));
                                    }
                                }

                                int numSvcOffsetCoords = 0;
                                int[] svcOffsetCoords = null;

                                if (useSvcOffset != 0) {
                                    numSvcOffsetCoords = readIntLE(stream);
                                    svcOffsetCoords = new int[numSvcOffsetCoords];
                                    for (int c = 0; c < numSvcOffsetCoords; ++c) {
                                        svcOffsetCoords[c] = packShorts(readShortLE(stream), readShortLE(stream));
                                    }
                                }

                                // With 2 bitmaps, 1 scale and 3 offset coordinates the size is 12
                                // + 2 + 1 + 3 = 18; slot 10 becomes 14 and slot 11 becomes 15.
                                int arraySize = 12 + numBitmaps
                                        + (useScale != 0 ? numScaleCoords : 0)
                                        + (useSvcOffset != 0 ? numSvcOffsetCoords : 0);

                                entry = new int[arraySize];
                                entry[10] = -1;
                                entry[11] = -1;
                                entry[4] = useScale;
                                entry[5] = useSvcOffset;
                                entry[6] = facingRight;
                                entry[7] = numBitmaps;
                                entry[8] = numScaleCoords;
                                entry[9] = numSvcOffsetCoords;

                                int p = 0;
                                System.arraycopy(bitmapCoords, 0, entry, 12, numBitmaps);

                                p = 12 + numBitmaps;
                                if (useScale != 0) {
                                    entry[10] = p;
                                    System.arraycopy(scaleCoords, 0, entry, p, numScaleCoords);
                                    // Advancing p here lets the offset block follow the scale
                                    // block directly, or follow the bitmaps when there is no scale
                                    // block.
                                    p += numScaleCoords;
                                }

                                if (useSvcOffset != 0) {
                                    entry[11] = p;
                                    System.arraycopy(svcOffsetCoords, 0, entry, p, numSvcOffsetCoords);
                                }
                                break;
                            }
                            default:
                        }

                        // The common header goes into slots 0 to 2 after the switch, so every
                        // layout shares it.
                        entry[0] = type;
                        entry[1] = left;
                        entry[2] = top;
                        groupTable.put(name, entry);
                    }

                    // A group is stored only once all of its entries have been read.
                    frameTables.put(groupName, groupTable);
                }

                stream.close();
            }
        } catch (IOException e) {
            // A read error ends the load quietly: groups completed so far stay in frameTables, the
            // group in progress is dropped, and the stream is left open.
            return;
        }
    }

    /**
     * Packs high into the upper 16 bits, the sign of low into bit 15 and its magnitude into the
     * lower 15 bits; high 3 and low -5 give 0x00038005.
     */
    private static final int packShorts(short high, short low) {
        int packed = 0;
        packed |= high;
        packed <<= 16;
        if (low < 0) {
            packed |= 0x8000;
            low = (short) -low;
        }
        packed |= low;

        return packed;
    }

    /**
     * Safe to call when nothing is loaded; it only acts on an existing table.
     */
    static final void clearFrames() {
        if (frameTables != null) {
            frameTables.clear();
            frameTables = null;
        }
    }

    /**
     * Layout: version, image count, then per image a name, four little-endian ints and a
     * length-prefixed run of raw cell bytes.
     */
    static final void loadImageInfo(String path) {
        clearImageInfo();
        try {
            DataInputStream stream = openStream(path);
            if (stream != null) {
                // Read into the shared field, so the last file loaded decides how readPixel
                // decodes every image.
                version = readIntLE(stream);
                final int numImages = readIntLE(stream);
                imageInfo = new Hashtable(numImages);

                for (int i = 0; i < numImages; ++i) {
                    final Object[] array = new Object[5];
                    final String name = readString(stream);
                    final Integer arrayPixelWidth = new Integer(readIntLE(stream));
                    final Integer arrayPixelHeight = new Integer(readIntLE(stream));
                    final Integer bitsPerPixel = new Integer(readIntLE(stream));
                    final Integer cellSize = new Integer(readIntLE(stream));

                    // The byte count comes first, so each image's cell data is read into an
                    // exactly sized array.
                    final byte[] imageBytes = new byte[readIntLE(stream)];
                    for (int j = 0; j < imageBytes.length; ++j)
                        imageBytes[j] = stream.readByte();

                    array[0] = arrayPixelWidth;
                    array[1] = arrayPixelHeight;
                    array[2] = bitsPerPixel;
                    array[3] = cellSize;
                    array[4] = imageBytes;

                    imageInfo.put(name, array);
                }
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops every record; getImageInfo must not be called again until another load.
     */
    static final void clearImageInfo() {
        if (imageInfo != null) {
            imageInfo.clear();
            imageInfo = null;
        }
    }

    // Reads the packed value of the cell under a pixel position, or -1 outside or for unknown formats
    static final int readPixel(int pixelLeft, int pixelTop, Object[] imageInfo, int p2, int p3) {

        final int arrayPixelWidth = ((Integer) imageInfo[0]).intValue();
        final int arrayPixelHeight = ((Integer) imageInfo[1]).intValue();
        final int arrayBitsPerPixel = ((Integer) imageInfo[2]).intValue();
        final int cellSize = ((Integer) imageInfo[3]).intValue();
        // Integer division picks the cell: with cellSize 8, pixel 20 falls in column 2; pixels
        // from -7 to -1 truncate toward zero and land in column 0.
        final int column = pixelLeft / cellSize;
        final int row = pixelTop / cellSize;
        final byte[] cells = (byte[]) imageInfo[4];

        if (column >= 0 && column < arrayPixelWidth && row >= 0 && row < arrayPixelHeight) {
            if (1 == version) {
                // Cells are stored row by row, and index is the cell's position in that order.
                final int index = row * arrayPixelWidth + column;
                // The cell's bit offset divided by 8; at 2 bits per cell, cell 5 starts at bit 10,
                // in byte 1.
                int byteIndex = index * arrayBitsPerPixel >> 3;

                if (1 == arrayBitsPerPixel) {
                    // Cells are packed from the most significant bit down, so cell 0 is bit 7 of
                    // byte 0.
                    return (cells[byteIndex] >> (7 - (index & 7))) & 1;
                } else if (2 == arrayBitsPerPixel) {
                    // Cell 5 shifts by (3 - 1) * 2 = 4, taking bits 5 and 4 of byte 1.
                    return (cells[byteIndex] >> ((3 - (index & 3)) << 1)) & 3;
                } else if (4 == arrayBitsPerPixel) {
                    // The even-indexed cell sits in the high nibble, the odd one in the low
                    // nibble.
                    return (cells[byteIndex] >> ((1 - (index & 1)) << 2)) & 15;
                } else if (3 == arrayBitsPerPixel) {
                    // Three-bit cells can cross a byte boundary, so the bits are read one at a
                    // time, most significant first; cell 2 uses bits 6 and 7 of byte 0 and bit 0
                    // of byte 1, counted from the top.
                    int b = 0;
                    int bit = (index + (index << 1));
                    for (int j = 2; j >= 0; --j) {
                        b |= ((cells[byteIndex] & (128 >> (bit & 7))) >> (7 - (bit & 7))) << j;
                        ++bit;
                        if (0 == (bit & 7)) ++byteIndex;
                    }
                    return b;
                }
            }
        }
        // Also the result for any version other than 1 and for bit depths other than 1, 2, 3 or 4.
        return -1;
    }

    static final Object[] getImageInfo(String path) {
        // Looks up the name exactly as it was stored in the file; the result is null for an
        // unknown name.
        return (Object[]) imageInfo.get(path);
    }

    /**
     * Reads a whole resource in 512-byte chunks; a missing file gives an empty array.
     */
    static final byte[] readBytes(String path) {
        final InputStream stream = openStream(path);
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        final byte[] data = new byte[512];

        int bytesRead = -1;
        byte[] result = new byte[0];

        if (stream != null) {
            try {
                do {
                    bytesRead = stream.read(data);
                    if (bytesRead > -1)
                        byteStream.write(data, 0, bytesRead);
                } while (bytesRead > -1);

                // result is replaced only after end of stream, so an IOException partway through
                // still returns the empty array.
                result = byteStream.toByteArray();
            } catch (IOException e) {
            } finally {
                try {
                    // The stream is closed whether reading finished or failed.
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    final static DataInputStream openStream(String path) {
        try {
            // Resource names are made absolute; an empty path throws here and the catch turns that
            // into null.
            if (path.charAt(0) != '/')
                path = new StringBuffer().append('/').append(path).toString();
            // A leading slash makes the lookup start from the classpath root, so the class used to
            // resolve it does not affect the path.
            final InputStream inputStream = new Object().getClass().getResourceAsStream(path);
            if (inputStream == null) return null;
            return new DataInputStream(inputStream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills data until it is full or the stream ends; a return value below data.length means the
     * stream ran out first.
     */
    static final int readFully(byte[] data, InputStream stream) throws IOException {
        int numRead = 0;
        int bytesRead;
        do {
            // A read at end of stream returns -1, which ends the loop without being counted.
            bytesRead = stream.read(data, numRead, data.length - numRead);
            if (bytesRead > 0) numRead += bytesRead;
        } while (bytesRead > -1 && numRead < data.length);
        return numRead;
    }

    static final void loadStrings(String path) {
        try {
            int p = 0;
            // A missing file yields an empty array, so the version check below throws
            // ArrayIndexOutOfBoundsException; the empty finally block lets it leave this method.
            final byte[] data = readBytes(path);
            // Only version 2 string files are read
            if (data[p++] != 2) return;
            // Any value other than 1 means the per-string extra fields are absent.
            final boolean extended = (data[p++] == 1);
            // Counts and lengths in this format are big-endian, unlike the little-endian integers
            // used by the other loaders.
            final int count = readShortAt(data, p);
            p += 2;
            strings = new String[count];
            if (extended) {
                stringBytes = new byte[count];
                stringShorts = new short[count];
            }
            for (int i = 0; i < count; ++i) {
                if (extended) {
                    stringShorts[i] = (short) readShortAt(data, p);
                    p += 2;
                    stringBytes[i] = data[p++];
                }

                // The length counts encoded bytes, not characters, which is why p moves on by
                // length after decoding.
                final int length = readShortAt(data, p);
                p += 2;

                final StringBuffer out = new StringBuffer();
                int t = 0;
                for (int j = 0; j < length; ++j) {
                    t = data[(p + j)];
                    // Lead bytes start 2-, 3- or 4-byte sequences, with 6 bits taken from each
                    // continuation byte: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9; a lead byte too
                    // close to the end is appended as it is.
                    if ((t & 0xE0) == 192 && j < length - 1)
                        t = (t & 0x1F) << 6 | data[(p + ++j)] & 0x3F;
                    else if ((t & 0xF0) == 224 && j < length - 2)
                        t = (t & 0xF) << 12 | (data[(p + ++j)] & 0x3F) << 6 | data[(p + ++j)] & 0x3F;
                    else if ((t & 0xF8) == 240 && j < length - 3)
                        t = (t & 7) << 18 | (data[(p + ++j)] & 0x3F) << 12 | (data[(p + ++j)] & 0x3F) << 6 | data[(p + ++j)] & 0x3F;
                    out.append((char) t);
                }
                strings[i] = out.toString();
                p += length;
            }
        } finally {
        }
    }

    private static int readShortAt(byte[] data, int pos) {
        // Big-endian: the bytes 01 02 give 258.
        return (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
    }

    static final String getString(int stringId) {
        // Valid only after loadStrings has read a version 2 file and only for ids below its count.
        return strings[stringId];
    }

    /**
     * Blocks until the platform returns an image of nonzero size, running garbage collection and
     * waiting 100 ms between attempts, so it can wait indefinitely.
     */
    static final Image createImageWait(int width, int height) {
        Image image = null;

        while (image == null) {
            if (image == null)
                image = Image.createImage(width, height);

            if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
                image = null;
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
        return image;
    }

    public static final void releaseImage(String imageName) {
        final String normName = normalizePath(imageName);
        Integer imageRefCount = (Integer) imageRefCounts.get(normName);

        // Unknown names and names already counted down to zero are ignored.
        if (imageRefCount == null || imageRefCount.intValue() < 1)
            return;

        final Integer newImageRefCount = new Integer(imageRefCount.intValue() - 1);

        // At zero the cached Image is dropped, so the next loadImage for this name reads the file
        // again.
        if (newImageRefCount.intValue() < 1) {
            imageRefCounts.remove(normName);
            imageCache.remove(normName);
        }

        // This runs after the removal, so a count of 0 stays stored; later releases then stop at
        // the early return.
        imageRefCounts.put(normName, newImageRefCount);
    }

    public static final Image loadImage(String imageName, boolean some) {

        // The extension comes from the name as given; the cache key drops it, so "a.png" and
        // "A.PNG" share an entry. The file itself is looked up by the name in its own case.
        final String extension = getExtension(imageName).toLowerCase();
        final String normName = normalizePath(imageName);
        final String path = (imageName.charAt(0) != '/' ? "/" : "") + imageName;
        // The stem is the resource path without its extension, used to try the other format.
        final String stem = path.substring(0, path.length() - extension.length());

        // A cache hit skips loading entirely but still counts as a reference below.
        Image demoImage = (Image) imageCache.get(normName);

        // Loading repeats every 200 ms until an image is created, so a name with no matching file
        // blocks the caller forever.
        while (demoImage == null) {
            if (demoImage == null) {
                try {
                    demoImage = Image.createImage(path);
                } catch (Exception e) {
                    demoImage = null;
                    try {
                        // When the requested file fails, a .png name falls back to the .jpg of the
                        // same stem, and a .jpg name to the .png.
                        if (extension.equals(".png"))
                            demoImage = Image.createImage(new StringBuffer().append(stem).append(".jpg").toString());

                        if ((demoImage == null
                                || demoImage.getWidth() == 0
                                || demoImage.getHeight() == 0)) {
                            if (extension.equals(".jpg"))
                                demoImage = Image.createImage(new StringBuffer().append(stem).append(".png").toString());
                        }
                    } catch (Exception f) {
                    }
                }
            }
            if (demoImage == null) {
                demoImage = null;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
        }

        Integer refCount = (Integer) imageRefCounts.get(normName);

        if (refCount == null)
            refCount = new Integer(0);

        // Each call adds one reference, cache hit or not, and must be matched by one releaseImage.
        imageRefCounts.put(normName, new Integer(refCount.intValue() + 1));
        imageCache.put(normName, demoImage);

        return demoImage;
    }

    /**
     * Collects characters from the end back to and including the last dot, lowercased;
     * "Sprite.PNG" gives ".png", and a name with no dot comes back whole.
     */
    private static final String getExtension(String imageName) {
        StringBuffer extensionBuffer = new StringBuffer(10);

        char c;
        for (int i = imageName.length() - 1; i >= 0; --i) {
            c = imageName.charAt(i);
            extensionBuffer.append(c);
            if (c == '.')
                break;
        }
        return extensionBuffer.reverse().toString().toLowerCase();
    }

    static final void unloadEntry(SpriteEntry entry) {
        // Uses the group and name stored in the entry itself.
        unloadSprite(entry.group, entry.name);
    }

    static final void unloadSprite(String group, String name) {
        final Hashtable groupTable = (Hashtable) cache.get(group);
        SpriteEntry entry = null;

        if (groupTable == null) return;

        entry = (SpriteEntry) groupTable.get(name);
        if (entry == null) return;

        // The image reference is released on every call for a known sprite, even when its use
        // count is already 0.
        releaseImage(entry.name);
        // Must match the key built by loadSprite and loadGroup.
        final String key = new StringBuffer().append(group).append(name).toString();
        Integer useCount = (Integer) useCounts.get(key);

        // On the last release the entry's image is cleared and the count set back to 0; a missing
        // count is treated the same way.
        if (useCount == null || useCount.intValue() == 1) {
            entry.image = null;
            useCounts.put(key, new Integer(0));
        } else if (useCount.intValue() != 0) {
            useCounts.put(key, new Integer(useCount.intValue() - 1));
        }
    }

    private static String normalizePath(String path) {
        // "Hero.PNG" becomes "/Hero.PNG", loses the 4-character ".png" and is lowercased to
        // "/hero"; a name with no dot becomes the empty string.
        if (path.charAt(0) != '/') path = new StringBuffer().append('/').append(path).toString();
        final int index = path.length() - getExtension(path).length();
        path = path.substring(0, index).toLowerCase();
        return path;
    }

    static final void loadEntry(SpriteEntry entry) {
        // Uses the group and name stored in the entry itself.
        loadSprite(entry.group, entry.name);
    }

    static void loadSprite(String group, String name) {
        // Does nothing unless the sprite's group has already been loaded into cache.
        SpriteEntry entry = findEntry(group, name);

        if (entry != null) {
            final String key = new StringBuffer().append(group).append(name).toString();
            Integer useCount = (Integer) useCounts.get(key);

            // On the first use the loaded image is stored in the entry; a missing count is treated
            // as 0.
            if (useCount == null || useCount.intValue() == 0) {
                useCount = new Integer(0);
                entry.image = loadImage(name, true);
            } else {
                // Later uses only add an image reference, keeping loadImage and releaseImage calls
                // balanced with unloadSprite.
                loadImage(name, true);
            }

            useCounts.put(key, new Integer(useCount.intValue() + 1));
        }
    }

    static final SpriteEntry findEntry(String group, String key) {
        // Returns null when either the group or the sprite is absent.
        SpriteEntry entry = null;
        final Hashtable groupTable = (Hashtable) cache.get(group);
        if (groupTable != null) {
            entry = (SpriteEntry) groupTable.get(key);
        }
        return entry;
    }

    static final SpriteEntry getOrLoadEntry(String group, String key) {
        SpriteEntry entry = findEntry(group, key);
        if (entry == null) {
            // Loads the whole group only on a miss; the result can still be null if the file has
            // no such sprite.
            loadGroup(group);
            entry = findEntry(group, key);
        }
        return entry;
    }

    /**
     * Layout: a header string, the sprite count, then per sprite its name, frame count and, for
     * each frame, an index and left, top, right and bottom, all little-endian.
     */
    static final void loadGroup(String groupPath) {
        try {
            final DataInputStream stream = openStream(groupPath);

            // The header string is read only to move past it.
            readString(stream);

            final int numSprites = readIntLE(stream);
            final Vector frameData = new Vector(500);
            final Vector frameIndices = new Vector(500);

            int maxIndex = -1;
            int index = 0, left = 0, top = 0, right = 0, bottom = 0;
            int x = 0, numFrames = 0;

            for (int i = 0; i != numSprites; ++i) {
                String spriteName = readString(stream);
                numFrames = readIntLE(stream);

                for (x = 0; x != numFrames; ++x) {
                    index = readIntLE(stream);
                    left = readIntLE(stream);
                    top = readIntLE(stream);
                    right = readIntLE(stream);
                    bottom = readIntLE(stream);

                    // maxIndex tracks the highest frame index of the current sprite, which sets
                    // the array size.
                    if (index > maxIndex)
                        maxIndex = index;

                    frameData.addElement(new Rect(left, top, right, bottom));
                    frameIndices.addElement(new Integer(index));
                }

                // Frames are placed by their index, not by read order: indices 0 and 2 give an
                // array of length 3 with slot 1 null, and a repeated index keeps the last frame
                // read.
                Rect[] frames = new Rect[maxIndex + 1];
                Rect frame;
                // Reset so the next sprite's array is sized from its own indices.
                maxIndex = -1;

                for (x = 0; x < frameData.size(); ++x) {
                    frame = (Rect) frameData.elementAt(x);
                    frames[((Integer) frameIndices
                            .elementAt(x)).intValue()] = frame;
                }

                // The two vectors are reused for every sprite and must be empty before the next
                // one is read.
                frameData.removeAllElements();
                frameData.ensureCapacity(500);
                frameIndices.removeAllElements();
                frameIndices.ensureCapacity(500);
                Hashtable spriteGroup;
                SpriteEntry entry;
                // The group table is created on first use and shared by all sprites of that path.
                spriteGroup = (Hashtable) cache.get(groupPath);

                if (spriteGroup == null) {
                    spriteGroup = new Hashtable(20);
                    cache.put(groupPath, spriteGroup);
                }

                entry = findEntry(groupPath, spriteName);

                // A sprite already in cache keeps its entry and use count; only new sprites are
                // added, starting at a use count of 0.
                if (entry == null) {
                    entry = new SpriteEntry(frames, groupPath, spriteName);
                    useCounts.put(new StringBuffer().append(groupPath).append(spriteName).toString(),
                            new Integer(0));
                    spriteGroup.put(spriteName, entry);
                }
            }
            stream.close();
        } catch (IOException e) {
            // Read failures are reported as IllegalArgumentException without the original cause.
            throw new IllegalArgumentException();
        }
    }
}

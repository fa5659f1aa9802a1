/*
 * Static helpers for int and String arrays, simple box and point tests, byte decoding and record
 * store saving. The search helpers either scan linearly or binary search an ascending array by
 * recursion. The array builders return new arrays and leave their inputs untouched, while fill,
 * sortInts and addToFreeSlot write into the array they are given. readShort and unsignedByte
 * decode big-endian bytes from loaded buffers, and saveRecordStore replaces a named store with a
 * single record.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StringUtil {
    
    /**
     * Linear scan that returns the first match, so with duplicates the lowest index wins. It
     * returns -1 when the value is absent or the array is empty.
     */
    static int indexOf(int[] arr, int val) {
        
        int index;
        for (index = 0; index < arr.length; ++index) {
            
            if (arr[index] == val) {
                
                return index;
            }
        }
        
        return -1;
    }
    
    /**
     * indexOf returns -1 only for a miss, so any index of 0 or more counts as found.
     */
    static boolean contains(int[] arr, int val) {
        
        return indexOf(arr, val) > -1;
    }
    
    /**
     * Searches the whole range 0..length-1 in ascending mode, so the array must be sorted
     * ascending. An empty array contains nothing.
     */
    static boolean containsSorted(int[] arrSorted, int val, boolean ascending) {
        
        return arrSorted.length != 0 && binarySearch(arrSorted, val, 0, arrSorted.length - 1, true) >= 0;
    }
    
    /**
     * Searches the inclusive range start..end. Each call narrows the range until one element is
     * left, which either matches or gives -1. Example: looking for 7 in {1,3,7,9} over 0..3 checks
     * middle 1 (value 3), recurses on 2..3 and finds 7 at middle 2.
     */
    private static int binarySearch(int[] arrSorted, int val, int start, int end, boolean ascending) {
        
        int result = 0;
        
        if (end == start && arrSorted[end] != val) {
            
            return -1;
        }
        
        // Integer division rounds down, so whenever start < end the middle is below end and every
        // recursion shrinks the range.
        int middle = (start + end) / 2;
        
        if (val == arrSorted[middle]) {
            
            return middle;
            
        } else if (val < arrSorted[middle] && ascending) {
            
            // The lower range keeps middle even though it didn't match. This still shrinks the
            // range because middle < end at this point.
            result = binarySearch(arrSorted, val, start, middle, ascending);
            
        } else {
            
            result = binarySearch(arrSorted, val, middle + 1, end, ascending);
        }
        
        return result;
    }
    
    /**
     * Treats 0 as the empty marker. It stores mappedPartNo in the first zero slot and returns that
     * index, or returns -1 and leaves slots unchanged. The incoming freeSlot value is replaced by
     * the search result.
     */
    static int addToFreeSlot(int[] slots, int mappedPartNo, int freeSlot) {
        
        freeSlot = indexOf(slots, 0);
        
        if (freeSlot > -1) {
            
            slots[freeSlot] = mappedPartNo;
        }
        
        return freeSlot;
    }
    
    /**
     * Checks that a string value is not null and has nonzero length.
     * 
     * @param targetValue The value to check.
     */
    static boolean isNotEmpty(String targetValue) {
        
        return !(targetValue == null || targetValue.length() == 0);
    }
    
    static void fill(int[] slots, int value) {
        
        for (int i = 0; i < slots.length; ++i) {
            
            slots[i] = value;
        }
    }
    
    // Counts the slots that do not hold the empty marker
    static int countOccupied(int[] slots, int empty) {
        
        int n = 0;
        
        for (int i = 0; i < slots.length; ++i) {
            
            if (slots[i] != empty) {
                
                ++n;
            }
        }
        
        return n;
    }
    
    /**
     * Sorts in place into ascending order by swapping neighbours. After a swap the index steps
     * back so the smaller value keeps sinking left, and tmpIndex remembers where that backward run
     * began. Example: {3,1,2} becomes {1,3,2} at i=0, then {1,2,3} at i=1 with tmpIndex 1. The
     * index steps back to 0, finds the pair in order and jumps to tmpIndex + 1 = 2, which ends the
     * loop.
     */
    static void sortInts(int[] arr, boolean ascending) {
        
        int i = 0;
        int tmp;
        int tmpIndex = -1;
        
        while (i < arr.length - 1) {
            
            if (arr[i] > arr[i + 1]) {
                
                tmp = arr[i + 1];
                arr[i + 1] = arr[i];
                arr[i] = tmp;
                
                // At index 0 there is nothing further left to compare, so the scan moves forward
                // instead of back.
                if (i - 1 >= 0) {
                    
                    if (tmpIndex < 0) {
                        
                        tmpIndex = i;
                    }
                    
                    --i;
                    
                } else {
                    
                    ++i;
                }
                
            } else if (tmpIndex >= 0) {
                
                i = tmpIndex + 1;
                tmpIndex = -1;
                
            } else {
                
                ++i;
            }
        }
    }
    
    /**
     * Returns a new array one element longer with value in the last slot.
     */
    public static int[] appendInt(int[] arr, int value) {
        
        int[] res = new int[arr.length + 1];
        System.arraycopy(arr, 0, res, 0, arr.length);
        res[res.length - 1] = value;
        return res;
    }
    
    public static int[] concatInts(int[] v1, int[] v2) {
        
        int[] res = new int[v1.length + v2.length];
        copyConcat(v1, v2, res, v1.length, v2.length);
        return res;
    }
    
    /**
     * Takes Object so one helper serves both int and String arrays; System.arraycopy checks the
     * element types at run time. It writes len1 elements of src1 followed by len2 elements of
     * src2.
     */
    private static void copyConcat(Object src1, Object src2, Object dest, int len1, int len2) {
        
        System.arraycopy(src1, 0, dest, 0, len1);
        System.arraycopy(src2, 0, dest, len1, len2);
    }
    
    public static String[] concatStrings(String[] v1, String[] v2) {
        
        String[] res = new String[v1.length + v2.length];
        copyConcat(v1, v2, res, v1.length, v2.length);
        return res;
    }
    
    /**
     * Compares the distance between the centres on each axis with half the summed sizes. It is
     * true when the boxes overlap or touch on both axes. Example: x 0 width 10 and x 10 width 10
     * have centres 5 and 15, distance 10, limit (10+10)>>1 = 10, so the x test passes.
     */
    static boolean centersClose(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        
        if ((Math.abs((x2 + (w2 >> 1)) - (x1 + (w1 >> 1))) <= ((w1 + w2) >> 1))
                && (Math.abs((y2 + (h2 >> 1)) - (y1 + (h1 >> 1))) <= ((h1 + h2) >> 1))) {
            
            return true;
        }
        
        return false;
    }
    
    static boolean isPointInRect(Rect part, int x, int y) {
        
        return isPointInBounds(part.x, part.y, part.width, part.height, x, y);
    }
    
    /**
     * All edges count as inside, so a point at x1 + w or y1 + h is still within the bounds.
     */
    static boolean isPointInBounds(int x1, int y1, int w, int h, int x, int y) {
        
        if (x >= x1 && x <= x1 + w && y >= y1 && y <= y1 + h) {
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Maps the signed range -128..127 onto 0..255; for example -1 becomes 255.
     */
    static int unsignedByte(byte b) {
        
        return (b < 0) ? b + 256 : b;
    }
    
    /**
     * Reads two bytes big-endian: the byte at offset is shifted left by 8 and the next by 0. Sums
     * above 32767 wrap to negative in the short, so bytes 0xFF 0xFE give -2.
     */
    static short readShort(byte[] bytes, int offset) {
        
        short res = 0;
        
        for (int i = 0; i < 2; ++i) {
            
            res += (bytes[i + offset] & 0xFF) << ((1 - i) << 3);
        }
        
        return res;
    }
    
    /**
     * Replaces only the first occurrence and returns source unchanged when value is absent.
     * Example: replaceChar("a_b_c", '_', "-") gives "a-b_c".
     */
    static String replaceChar(String source, char value, String replacement) {
        
        int index;
        
        if ((index = source.indexOf(value)) >= 0) {
            
            source = new StringBuffer().append(source.substring(0, index)).append(replacement)
                    .append(source.substring(index + 1, source.length())).toString();
        }
        
        return source;
    }
    
    /**
     * Splits at each delimiter and parses every piece as a decimal int, so "3_14_2" split at '_'
     * yields {3, 14, 2}. A trailing delimiter ends the split without adding an empty piece. An
     * empty piece elsewhere, as in "3__4", makes Integer.valueOf throw NumberFormatException.
     */
    public static int[] splitInts(String str, char delimiter) {
        
        int index;
        String s = str;
        Vector v = new Vector(10);
        
        while (true) {
            
            if ((index = s.indexOf(delimiter)) < 0) {
                
                v.addElement(s);
                break;
                
            } else {
                
                v.addElement(s.substring(0, index));
                
                if (index >= s.length() - 1) {
                    
                    break;
                }
                
                s = s.substring(index + 1);
            }
        }
        
        int[] ints = new int[v.size()];
        
        for (int i = 0; i < v.size(); i++) {
            
            ints[i] = Integer.valueOf((String) v.elementAt(i)).intValue();
        }
        
        return ints;
    }
    
    /**
     * Java's % keeps the sign of num, so a negative remainder is moved up by mod into 0..mod-1 for
     * positive mod. Example: floorMod(-3, 5) gives -3 + 5 = 2.
     */
    public static int floorMod(int num, int mod) {
        
        int i = num % mod;
        
        if (i < 0) {
            
            i += mod;
        }
        
        return i;
    }
    
    /**
     * Grows arr by four slots and copies source[offset..offset+3] into them. When source is null
     * the four new slots stay 0; otherwise source must hold at least offset + 4 elements or
     * arraycopy throws.
     */
    public static int[] appendFourInts(int[] arr, byte b1, int[] source, int offset) {
        
        int[] res = new int[arr.length + 4];
        System.arraycopy(arr, 0, res, 0, arr.length);
        
        if (source != null) {
            
            System.arraycopy(source, offset, res, arr.length, 4);
        }
        
        return res;
    }
    
    /**
     * Fetches the resource string at index firstId plus a random offset from 0 to count - 1.
     */
    public static String getText(int firstId, int count) {
        
        return ResourceLoader.getString(firstId + MathUtil.random(count));
    }
    
    /**
     * Deletes any store of this name first, so the reopened store holds only the new record. A
     * missing store makes the delete throw, which is ignored. Errors while opening or adding are
     * caught without being rethrown, and the finally block closes the store whenever it was
     * opened.
     */
    public static void saveRecordStore(byte[] data, String name) {
        
        try {
            
            RecordStore.deleteRecordStore(name);
            
        } catch (RecordStoreException ex) {
        }
        
        RecordStore rs = null;
        
        try {
            
            // Opens with createIfNecessary true, private auth mode and write access, so the store
            // just deleted is created again.
            rs = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, true);
            rs.addRecord(data, 0, data.length);
            
        } catch (Exception ex) {
            
        } finally {
            
            try {
                
                if (rs != null) {
                    
                    rs.closeRecordStore();
                }
                
            } catch (RecordStoreException rse) {
            }
        }
    }
}

/*
 * Measures text drawn with a bitmap font and wraps it into lines. Each character is mapped to a
 * slot in the font's frame table, and that frame's width is the character's advance. String widths
 * and wrapped lines are both built from those per-character widths through charWidth, so the two
 * agree. A constructor fetches the font entry through ResourceLoader and takes the line height
 * from the frame for '4'; every width call reads fontTable.frames, so the entry must be loaded
 * first. Two flags redirect letter case: primaryCharset sends capitals to the lower-case slots,
 * and secondaryCharset sends lower-case letters to the capital slots, for Cyrillic, basic Latin
 * and accented Latin letters.
 */
import java.util.Vector;

public final class TextMeasurer {
    /**
     * When set, glyphIndex sends Cyrillic and Latin capitals to the slots lower-case letters use
     * by default, so 'A' gives 111 instead of 81. It also sends both cases of every listed
     * accented letter to the 191-234 block. init fixes it, and every lookup reads it.
     */
    private boolean primaryCharset;
    /**
     * Extra width added to a glyph when the caller asks for spacing. textWidth takes one back off
     * so the total has no trailing gap. init sets it to 0, and it is private and not reassigned in
     * this class.
     */
    private int spacingOffset;
    /**
     * Font entry whose frames array is indexed by the slot numbers glyphIndex returns. Each frame
     * supplies the width used for measuring, and the '4' frame also supplies the height kept in
     * lineHeight. It stays null until init assigns it.
     */
    public SpriteEntry fontTable = null;
    /**
     * Height of the frame at slot 285, the digit '4', read once in init. Later changes to
     * fontTable or its frames do not update it.
     */
    public int lineHeight;
    /**
     * When set, lower-case Cyrillic and Latin letters use the capital slots, so 'a' gives 81
     * instead of 111. Accented letters of either case then go to the 141-184 block, unless
     * primaryCharset is also set; primaryCharset is tested first for accented letters and wins.
     */
    private boolean secondaryCharset;
    /**
     * Character whose slot charWidth measures instead when glyphIndex returns -1. init sets it to
     * the digit '4', whose lookup gives 285 under any flag setting, so that fallback lookup does
     * not itself return -1.
     */
    public char defaultChar;

    /**
     * Builds a measurer with letter-case redirection chosen by the two flags. It passes '4' as the
     * fallback character and 0 for spacing and leading.
     */
    public TextMeasurer(String fontName, String textureName, boolean primaryRequested, boolean useSecondaryCharset) {
        this.init(fontName, textureName, '4', 0, 0, primaryRequested, useSecondaryCharset);
    }

    /**
     * Same as the four-argument constructor with both case flags cleared, so capitals and
     * lower-case letters keep their own slots.
     */
    public TextMeasurer(String fontName, String textureName) {
        this.init(fontName, textureName, '4', 0, 0, false, false);
    }

    /**
     * Sets up the measurer in an order that matters: fontTable has to be assigned and loaded
     * before the line height is read from its frames. The flags may come first because the '4'
     * lookup does not depend on them.
     */
    private void init(String fontName, String textureName, char fallbackChar, int spacing, int leading, boolean usePrimaryCharset, boolean useSecondaryCharset) {
        this.defaultChar = '4';
        this.spacingOffset = 0;
        this.primaryCharset = usePrimaryCharset;
        this.secondaryCharset = useSecondaryCharset;
        // Looks the entry up by font name and texture name. The entry is passed to
        // ResourceLoader.loadEntry before any of its frames is indexed.
        this.fontTable = ResourceLoader.getOrLoadEntry(fontName, textureName);
        ResourceLoader.loadEntry(this.fontTable);
        // glyphIndex('4') is 281 + ('4' - '0') = 285, so the font needs a frame at index 285. A
        // null frame there throws NullPointerException, and a shorter frames array throws
        // ArrayIndexOutOfBoundsException.
        this.lineHeight = this.fontTable.frames[TextMeasurer.glyphIndex('4', this)].height;
    }

    // Maps a character to its slot in the font's glyph table, or -1 when the font has no glyph for it.
    public static int glyphIndex(char ch, TextMeasurer measurer) {
        int glyphIndex = 0;
        // base is the first slot of the block the character's range maps into. The Cyrillic
        // branches bump it by one after the sixth letter so the letter with diaeresis can sit in
        // slot base + 6.
        int base = 0;
        // Cyrillic capitals, 0x410-0x42F, plus 0x401, the capital with diaeresis. That letter lies
        // outside the block in Unicode, but here it gets the slot right after the sixth letter.
        if (ch >= '\u0410' && ch <= '\u042f' || ch == '\u0401') {
            // With primaryCharset, capitals take slots 41-73, the lower-case block; without it,
            // they take slots 1-33.
            if (measurer.primaryCharset) {
                base = 41;
                if (ch >= '\u0410' && ch < '\u0416') {
                    // 1040 is 0x410, so with base 41, 0x410 gives 41 and 0x413 gives 41 + 3 = 44.
                    glyphIndex = base + (ch - 1040);
                } else if (ch == '\u0401') {
                    // The diaeresis letter takes the slot after the sixth letter, 41 + 6 = 47
                    // here.
                    glyphIndex = base + 6;
                } else {
                    // From the seventh letter on, every slot moves up by one to make room for the
                    // diaeresis letter: 0x416 gives 42 + 6 = 48, and 0x42F gives 42 + 31 = 73.
                    ++base;
                    glyphIndex = base + (ch - 1040);
                }
            } else {
                // Default capital block: 0x410 gives 1, the diaeresis letter gives 7, 0x416 gives
                // 2 + 6 = 8 and 0x42F gives 2 + 31 = 33.
                base = 1;
                if (ch >= '\u0410' && ch < '\u0416') {
                    glyphIndex = base + (ch - 1040);
                } else if (ch == '\u0401') {
                    glyphIndex = base + 6;
                } else {
                    ++base;
                    glyphIndex = base + (ch - 1040);
                }
            }
        } else if (ch >= '\u0430' && ch <= '\u044f' || ch == '\u0451') {
            // secondaryCharset sends lower-case letters into the capital block 1-33; otherwise
            // they use 41-73.
            if (measurer.secondaryCharset) {
                base = 1;
                // The range test above already ensures ch is at least 0x430, and 0x451 is above
                // 0x436, so this test catches just the first six letters.
                if (ch < '\u0436') {
                    glyphIndex = base + (ch - 1072);
                } else if (ch == '\u0451') {
                    // Same extra slot as for the capitals: 1 + 6 = 7, the slot the capital
                    // diaeresis letter uses by default.
                    glyphIndex = base + 6;
                } else {
                    ++base;
                    // 0x436 gives 2 + 6 = 8 and 0x44F gives 2 + 31 = 33, the same slots as the
                    // matching capitals.
                    glyphIndex = base + (ch - 1072);
                }
            } else {
                // Default lower-case block: 0x430 gives 41, 0x451 gives 47, 0x436 gives 48 and
                // 0x44F gives 42 + 31 = 73.
                base = 41;
                if (ch < '\u0436') {
                    glyphIndex = base + (ch - 1072);
                } else if (ch == '\u0451') {
                    glyphIndex = base + 6;
                } else {
                    ++base;
                    glyphIndex = base + (ch - 1072);
                }
            }
        } else if (ch >= '0' && ch <= '9') {
            // Digits fill 281-290 under every flag setting. '0' gives 281, and '4', used for the
            // line height and as the fallback, gives 285.
            base = 281;
            glyphIndex = base + (ch - 48);
        } else if (ch >= 'A' && ch <= 'Z') {
            // Latin capitals use 81-106, or 111-136 with primaryCharset. For example, 'C' gives 81
            // + 2 = 83, or 113 with the flag.
            base = measurer.primaryCharset ? 111 : 81;
            glyphIndex = base + (ch - 65);
        } else if (ch >= 'a' && ch <= 'z') {
            // Latin lower-case letters use 111-136, or 81-106 with secondaryCharset. For example,
            // 'c' gives 113, or 83 with the flag.
            base = measurer.secondaryCharset ? 81 : 111;
            glyphIndex = base + (ch - 97);
        } else {
            // Remaining characters are matched one by one. Punctuation and symbols get fixed slots
            // in 241-273 under every flag setting, and several look-alike characters share one
            // glyph. The space, the newline and any character not listed fall through to default
            // and end at -1.
            switch (ch) {
                case '!': {
                    glyphIndex = 265;
                    break;
                }
                // Both ASCII quote marks, the prime, the double prime and both guillemets share
                // slot 262.
                case '\"': 
                case '\'': 
                case '\u2032': 
                case '\u2033': 
                case '\u00ab': 
                case '\u00bb': {
                    glyphIndex = 262;
                    break;
                }
                case '#': {
                    glyphIndex = 267;
                    break;
                }
                case '$': {
                    glyphIndex = 244;
                    break;
                }
                case '%': {
                    glyphIndex = 268;
                    break;
                }
                case '&': {
                    glyphIndex = 246;
                    break;
                }
                // Angle brackets reuse the parenthesis glyphs: '<' and '(' give 249, and '>' and
                // ')' give 250.
                case '<': 
                case '(': {
                    glyphIndex = 249;
                    break;
                }
                case '>': 
                case ')': {
                    glyphIndex = 250;
                    break;
                }
                case '*': {
                    glyphIndex = 266;
                    break;
                }
                case '+': {
                    glyphIndex = 261;
                    break;
                }
                case ',': {
                    glyphIndex = 260;
                    break;
                }
                // Hyphen, en dash, em dash, horizontal bar and minus sign all give slot 264.
                case '-': 
                case '\u2013': 
                case '\u2014': 
                case '\u2015': 
                case '\u2212': {
                    glyphIndex = 264;
                    break;
                }
                case '.': {
                    glyphIndex = 263;
                    break;
                }
                // Slash and backslash share slot 270.
                case '/': 
                case '\\': {
                    glyphIndex = 270;
                    break;
                }
                case ':': {
                    glyphIndex = 258;
                    break;
                }
                case ';': {
                    glyphIndex = 259;
                    break;
                }
                case '=': {
                    glyphIndex = 241;
                    break;
                }
                case '?': {
                    glyphIndex = 269;
                    break;
                }
                case '@': {
                    glyphIndex = 271;
                    break;
                }
                case '^': {
                    glyphIndex = 245;
                    break;
                }
                case '_': {
                    glyphIndex = 252;
                    break;
                }
                case '{': {
                    glyphIndex = 247;
                    break;
                }
                case '|': {
                    glyphIndex = 251;
                    break;
                }
                case '}': {
                    glyphIndex = 248;
                    break;
                }
                case '~': {
                    glyphIndex = 242;
                    break;
                }
                case '\u00a1': {
                    glyphIndex = 272;
                    break;
                }
                case '\u00a2': {
                    glyphIndex = 253;
                    break;
                }
                case '\u00a3': {
                    glyphIndex = 254;
                    break;
                }
                case '\u00a4': {
                    glyphIndex = 255;
                    break;
                }
                case '\u00a9': {
                    glyphIndex = 256;
                    break;
                }
                case '\u00ae': {
                    glyphIndex = 257;
                    break;
                }
                case '\u00bf': {
                    glyphIndex = 273;
                    break;
                }
                // The numero sign gets 243, between '~' at 242 and '$' at 244.
                case '\u2116': {
                    glyphIndex = 243;
                    break;
                }
                // Accented Latin letters. One set of letters appears in three tables, chosen by
                // the flags. primaryCharset is tested first, so with both flags set the primary
                // table is the one used.
                default: {
                    // With primaryCharset, both cases of each letter map into the lower-case block
                    // 191-234, matching how plain capitals are redirected.
                    if (measurer.primaryCharset) {
                        switch (ch) {
                            // Each pair is a capital and its lower-case form: 0xC0 and 0xE0 both
                            // give 191, and 0xC9 and 0xE9 both give 206.
                            case '\u00c0': 
                            case '\u00e0': {
                                glyphIndex = 191;
                                break;
                            }
                            case '\u00c1': 
                            case '\u00e1': {
                                glyphIndex = 196;
                                break;
                            }
                            case '\u00c2': 
                            case '\u00e2': {
                                glyphIndex = 192;
                                break;
                            }
                            case '\u00c4': 
                            case '\u00e4': {
                                glyphIndex = 194;
                                break;
                            }
                            case '\u00c6': 
                            case '\u00e6': {
                                glyphIndex = 193;
                                break;
                            }
                            case '\u00c7': 
                            case '\u00e7': {
                                glyphIndex = 197;
                                break;
                            }
                            case '\u00c8': 
                            case '\u00e8': {
                                glyphIndex = 203;
                                break;
                            }
                            case '\u00c9': 
                            case '\u00e9': {
                                glyphIndex = 206;
                                break;
                            }
                            case '\u00ca': 
                            case '\u00ea': {
                                glyphIndex = 204;
                                break;
                            }
                            case '\u00cc': 
                            case '\u00ec': {
                                glyphIndex = 210;
                                break;
                            }
                            case '\u00cd': 
                            case '\u00ed': {
                                glyphIndex = 211;
                                break;
                            }
                            case '\u00ce': 
                            case '\u00ee': {
                                glyphIndex = 208;
                                break;
                            }
                            case '\u00cf': 
                            case '\u00ef': {
                                glyphIndex = 209;
                                break;
                            }
                            case '\u00d1': 
                            case '\u00f1': {
                                glyphIndex = 215;
                                break;
                            }
                            case '\u00d2': 
                            case '\u00f2': {
                                glyphIndex = 216;
                                break;
                            }
                            case '\u00d3': 
                            case '\u00f3': {
                                glyphIndex = 219;
                                break;
                            }
                            case '\u00d4': 
                            case '\u00f4': {
                                glyphIndex = 217;
                                break;
                            }
                            case '\u00d6': 
                            case '\u00f6': {
                                glyphIndex = 218;
                                break;
                            }
                            case '\u00d9': 
                            case '\u00f9': {
                                glyphIndex = 224;
                                break;
                            }
                            case '\u00da': 
                            case '\u00fa': {
                                glyphIndex = 227;
                                break;
                            }
                            case '\u00db': 
                            case '\u00fb': {
                                glyphIndex = 225;
                                break;
                            }
                            case '\u00dc': 
                            case '\u00fc': {
                                glyphIndex = 228;
                                break;
                            }
                            case '\u00dd': 
                            case '\u00fd': {
                                glyphIndex = 230;
                                break;
                            }
                            // 0xDF is listed alone and gets 234, the last slot of this block.
                            case '\u00df': {
                                glyphIndex = 234;
                                break;
                            }
                            case '\u0104': 
                            case '\u0105': {
                                glyphIndex = 195;
                                break;
                            }
                            case '\u0106': 
                            case '\u0107': {
                                glyphIndex = 198;
                                break;
                            }
                            case '\u010c': 
                            case '\u010d': {
                                glyphIndex = 199;
                                break;
                            }
                            case '\u010e': 
                            case '\u010f': {
                                glyphIndex = 200;
                                break;
                            }
                            case '\u0112': 
                            case '\u0113': {
                                glyphIndex = 202;
                                break;
                            }
                            case '\u0118': 
                            case '\u0119': {
                                glyphIndex = 205;
                                break;
                            }
                            case '\u011a': 
                            case '\u011b': {
                                glyphIndex = 207;
                                break;
                            }
                            case '\u0141': 
                            case '\u0142': {
                                glyphIndex = 212;
                                break;
                            }
                            case '\u0143': 
                            case '\u0144': {
                                glyphIndex = 213;
                                break;
                            }
                            case '\u0147': 
                            case '\u0148': {
                                glyphIndex = 214;
                                break;
                            }
                            case '\u0152': 
                            case '\u0153': {
                                glyphIndex = 201;
                                break;
                            }
                            case '\u0158': 
                            case '\u0159': {
                                glyphIndex = 220;
                                break;
                            }
                            case '\u015a': 
                            case '\u015b': {
                                glyphIndex = 221;
                                break;
                            }
                            case '\u0160': 
                            case '\u0161': {
                                glyphIndex = 222;
                                break;
                            }
                            case '\u0164': 
                            case '\u0165': {
                                glyphIndex = 223;
                                break;
                            }
                            case '\u016a': 
                            case '\u016b': {
                                glyphIndex = 226;
                                break;
                            }
                            case '\u016e': 
                            case '\u016f': {
                                glyphIndex = 229;
                                break;
                            }
                            case '\u0179': 
                            case '\u017a': {
                                glyphIndex = 233;
                                break;
                            }
                            case '\u017b': 
                            case '\u017c': {
                                glyphIndex = 231;
                                break;
                            }
                            case '\u017d': 
                            case '\u017e': {
                                glyphIndex = 232;
                                break;
                            }
                            // Any other character returns -1, and charWidth then measures
                            // defaultChar instead.
                            default: {
                                glyphIndex = -1;
                            }
                        }
                        // Leaves the outer switch so the secondary and default tables are not
                        // consulted. The break inside the inner switch only leaves that inner
                        // switch, so without this one control would fall into the next check.
                        break;
                    }
                    // With secondaryCharset, both cases map into the capital block 141-184,
                    // exactly 50 below the primary table: 0xC0 and 0xE0 give 141, 0x17D and 0x17E
                    // give 182, and 0xDF gives 184.
                    if (measurer.secondaryCharset) {
                        switch (ch) {
                            case '\u00c0': 
                            case '\u00e0': {
                                glyphIndex = 141;
                                break;
                            }
                            case '\u00c1': 
                            case '\u00e1': {
                                glyphIndex = 146;
                                break;
                            }
                            case '\u00c2': 
                            case '\u00e2': {
                                glyphIndex = 142;
                                break;
                            }
                            case '\u00c4': 
                            case '\u00e4': {
                                glyphIndex = 144;
                                break;
                            }
                            case '\u00c6': 
                            case '\u00e6': {
                                glyphIndex = 143;
                                break;
                            }
                            case '\u00c7': 
                            case '\u00e7': {
                                glyphIndex = 147;
                                break;
                            }
                            case '\u00c8': 
                            case '\u00e8': {
                                glyphIndex = 153;
                                break;
                            }
                            case '\u00c9': 
                            case '\u00e9': {
                                glyphIndex = 156;
                                break;
                            }
                            case '\u00ca': 
                            case '\u00ea': {
                                glyphIndex = 154;
                                break;
                            }
                            case '\u00cc': 
                            case '\u00ec': {
                                glyphIndex = 160;
                                break;
                            }
                            case '\u00cd': 
                            case '\u00ed': {
                                glyphIndex = 161;
                                break;
                            }
                            case '\u00ce': 
                            case '\u00ee': {
                                glyphIndex = 158;
                                break;
                            }
                            case '\u00cf': 
                            case '\u00ef': {
                                glyphIndex = 159;
                                break;
                            }
                            case '\u00d1': 
                            case '\u00f1': {
                                glyphIndex = 165;
                                break;
                            }
                            case '\u00d2': 
                            case '\u00f2': {
                                glyphIndex = 166;
                                break;
                            }
                            case '\u00d3': 
                            case '\u00f3': {
                                glyphIndex = 169;
                                break;
                            }
                            case '\u00d4': 
                            case '\u00f4': {
                                glyphIndex = 167;
                                break;
                            }
                            case '\u00d6': 
                            case '\u00f6': {
                                glyphIndex = 168;
                                break;
                            }
                            case '\u00d9': 
                            case '\u00f9': {
                                glyphIndex = 174;
                                break;
                            }
                            case '\u00da': 
                            case '\u00fa': {
                                glyphIndex = 177;
                                break;
                            }
                            case '\u00db': 
                            case '\u00fb': {
                                glyphIndex = 175;
                                break;
                            }
                            case '\u00dc': 
                            case '\u00fc': {
                                glyphIndex = 178;
                                break;
                            }
                            case '\u00dd': 
                            case '\u00fd': {
                                glyphIndex = 180;
                                break;
                            }
                            // 0xDF gets 184, again 50 below its slot in the primary table.
                            case '\u00df': {
                                glyphIndex = 184;
                                break;
                            }
                            case '\u0104': 
                            case '\u0105': {
                                glyphIndex = 145;
                                break;
                            }
                            case '\u0106': 
                            case '\u0107': {
                                glyphIndex = 148;
                                break;
                            }
                            case '\u010c': 
                            case '\u010d': {
                                glyphIndex = 149;
                                break;
                            }
                            case '\u010e': 
                            case '\u010f': {
                                glyphIndex = 150;
                                break;
                            }
                            case '\u0112': 
                            case '\u0113': {
                                glyphIndex = 152;
                                break;
                            }
                            case '\u0118': 
                            case '\u0119': {
                                glyphIndex = 155;
                                break;
                            }
                            case '\u011a': 
                            case '\u011b': {
                                glyphIndex = 157;
                                break;
                            }
                            case '\u0141': 
                            case '\u0142': {
                                glyphIndex = 162;
                                break;
                            }
                            case '\u0143': 
                            case '\u0144': {
                                glyphIndex = 163;
                                break;
                            }
                            case '\u0147': 
                            case '\u0148': {
                                glyphIndex = 164;
                                break;
                            }
                            case '\u0152': 
                            case '\u0153': {
                                glyphIndex = 151;
                                break;
                            }
                            case '\u0158': 
                            case '\u0159': {
                                glyphIndex = 170;
                                break;
                            }
                            case '\u015a': 
                            case '\u015b': {
                                glyphIndex = 171;
                                break;
                            }
                            case '\u0160': 
                            case '\u0161': {
                                glyphIndex = 172;
                                break;
                            }
                            case '\u0164': 
                            case '\u0165': {
                                glyphIndex = 173;
                                break;
                            }
                            case '\u016a': 
                            case '\u016b': {
                                glyphIndex = 176;
                                break;
                            }
                            case '\u016e': 
                            case '\u016f': {
                                glyphIndex = 179;
                                break;
                            }
                            case '\u0179': 
                            case '\u017a': {
                                glyphIndex = 183;
                                break;
                            }
                            case '\u017b': 
                            case '\u017c': {
                                glyphIndex = 181;
                                break;
                            }
                            case '\u017d': 
                            case '\u017e': {
                                glyphIndex = 182;
                                break;
                            }
                            // Characters not in this table yield -1, as in the primary table.
                            default: {
                                glyphIndex = -1;
                            }
                        }
                        // Skips the default table below, like the break after the primary table.
                        break;
                    }
                    // With neither flag set, capitals use the 141-184 block and lower-case letters
                    // use the 191-234 block. Each lower-case letter sits 50 above its capital:
                    // 0xC0 gives 141 and 0xE0 gives 191.
                    switch (ch) {
                        case '\u00c0': {
                            glyphIndex = 141;
                            break;
                        }
                        case '\u00e0': {
                            glyphIndex = 191;
                            break;
                        }
                        case '\u00c1': {
                            glyphIndex = 146;
                            break;
                        }
                        case '\u00e1': {
                            glyphIndex = 196;
                            break;
                        }
                        case '\u00c2': {
                            glyphIndex = 142;
                            break;
                        }
                        case '\u00e2': {
                            glyphIndex = 192;
                            break;
                        }
                        case '\u00c4': {
                            glyphIndex = 144;
                            break;
                        }
                        case '\u00e4': {
                            glyphIndex = 194;
                            break;
                        }
                        case '\u00c6': {
                            glyphIndex = 143;
                            break;
                        }
                        case '\u00e6': {
                            glyphIndex = 193;
                            break;
                        }
                        case '\u00c7': {
                            glyphIndex = 147;
                            break;
                        }
                        case '\u00e7': {
                            glyphIndex = 197;
                            break;
                        }
                        case '\u00c8': {
                            glyphIndex = 153;
                            break;
                        }
                        case '\u00e8': {
                            glyphIndex = 203;
                            break;
                        }
                        case '\u00c9': {
                            glyphIndex = 156;
                            break;
                        }
                        case '\u00e9': {
                            glyphIndex = 206;
                            break;
                        }
                        case '\u00ca': {
                            glyphIndex = 154;
                            break;
                        }
                        case '\u00ea': {
                            glyphIndex = 204;
                            break;
                        }
                        case '\u00cc': {
                            glyphIndex = 160;
                            break;
                        }
                        case '\u00ec': {
                            glyphIndex = 210;
                            break;
                        }
                        case '\u00cd': {
                            glyphIndex = 161;
                            break;
                        }
                        case '\u00ed': {
                            glyphIndex = 211;
                            break;
                        }
                        case '\u00ce': {
                            glyphIndex = 158;
                            break;
                        }
                        case '\u00ee': {
                            glyphIndex = 208;
                            break;
                        }
                        case '\u00cf': {
                            glyphIndex = 159;
                            break;
                        }
                        case '\u00ef': {
                            glyphIndex = 209;
                            break;
                        }
                        case '\u00d1': {
                            glyphIndex = 165;
                            break;
                        }
                        case '\u00f1': {
                            glyphIndex = 215;
                            break;
                        }
                        case '\u00d2': {
                            glyphIndex = 166;
                            break;
                        }
                        case '\u00f2': {
                            glyphIndex = 216;
                            break;
                        }
                        case '\u00d3': {
                            glyphIndex = 169;
                            break;
                        }
                        case '\u00f3': {
                            glyphIndex = 219;
                            break;
                        }
                        case '\u00d4': {
                            glyphIndex = 167;
                            break;
                        }
                        case '\u00f4': {
                            glyphIndex = 217;
                            break;
                        }
                        case '\u00d6': {
                            glyphIndex = 168;
                            break;
                        }
                        case '\u00f6': {
                            glyphIndex = 218;
                            break;
                        }
                        case '\u00d9': {
                            glyphIndex = 174;
                            break;
                        }
                        case '\u00f9': {
                            glyphIndex = 224;
                            break;
                        }
                        case '\u00da': {
                            glyphIndex = 177;
                            break;
                        }
                        case '\u00fa': {
                            glyphIndex = 227;
                            break;
                        }
                        case '\u00db': {
                            glyphIndex = 175;
                            break;
                        }
                        case '\u00fb': {
                            glyphIndex = 225;
                            break;
                        }
                        case '\u00dc': {
                            glyphIndex = 178;
                            break;
                        }
                        case '\u00fc': {
                            glyphIndex = 228;
                            break;
                        }
                        case '\u00dd': {
                            glyphIndex = 180;
                            break;
                        }
                        case '\u00fd': {
                            glyphIndex = 230;
                            break;
                        }
                        // 0xDF takes 184 here, the capital-block slot, as in the secondary table.
                        case '\u00df': {
                            glyphIndex = 184;
                            break;
                        }
                        case '\u0104': {
                            glyphIndex = 145;
                            break;
                        }
                        case '\u0105': {
                            glyphIndex = 195;
                            break;
                        }
                        case '\u0106': {
                            glyphIndex = 148;
                            break;
                        }
                        case '\u0107': {
                            glyphIndex = 198;
                            break;
                        }
                        case '\u010c': {
                            glyphIndex = 149;
                            break;
                        }
                        case '\u010d': {
                            glyphIndex = 199;
                            break;
                        }
                        case '\u010e': {
                            glyphIndex = 150;
                            break;
                        }
                        case '\u010f': {
                            glyphIndex = 200;
                            break;
                        }
                        case '\u0112': {
                            glyphIndex = 152;
                            break;
                        }
                        case '\u0113': {
                            glyphIndex = 202;
                            break;
                        }
                        case '\u0118': {
                            glyphIndex = 155;
                            break;
                        }
                        case '\u0119': {
                            glyphIndex = 205;
                            break;
                        }
                        case '\u011a': {
                            glyphIndex = 157;
                            break;
                        }
                        case '\u011b': {
                            glyphIndex = 207;
                            break;
                        }
                        case '\u0141': {
                            glyphIndex = 162;
                            break;
                        }
                        case '\u0142': {
                            glyphIndex = 212;
                            break;
                        }
                        case '\u0143': {
                            glyphIndex = 163;
                            break;
                        }
                        case '\u0144': {
                            glyphIndex = 213;
                            break;
                        }
                        case '\u0147': {
                            glyphIndex = 164;
                            break;
                        }
                        case '\u0148': {
                            glyphIndex = 214;
                            break;
                        }
                        case '\u0152': {
                            glyphIndex = 151;
                            break;
                        }
                        case '\u0153': {
                            glyphIndex = 201;
                            break;
                        }
                        case '\u0158': {
                            glyphIndex = 170;
                            break;
                        }
                        case '\u0159': {
                            glyphIndex = 220;
                            break;
                        }
                        case '\u015a': {
                            glyphIndex = 171;
                            break;
                        }
                        case '\u015b': {
                            glyphIndex = 221;
                            break;
                        }
                        case '\u0160': {
                            glyphIndex = 172;
                            break;
                        }
                        case '\u0161': {
                            glyphIndex = 222;
                            break;
                        }
                        case '\u0164': {
                            glyphIndex = 173;
                            break;
                        }
                        case '\u0165': {
                            glyphIndex = 223;
                            break;
                        }
                        case '\u016a': {
                            glyphIndex = 176;
                            break;
                        }
                        case '\u016b': {
                            glyphIndex = 226;
                            break;
                        }
                        case '\u016e': {
                            glyphIndex = 179;
                            break;
                        }
                        case '\u016f': {
                            glyphIndex = 229;
                            break;
                        }
                        case '\u0179': {
                            glyphIndex = 183;
                            break;
                        }
                        case '\u017a': {
                            glyphIndex = 233;
                            break;
                        }
                        case '\u017b': {
                            glyphIndex = 181;
                            break;
                        }
                        case '\u017c': {
                            glyphIndex = 231;
                            break;
                        }
                        case '\u017d': {
                            glyphIndex = 182;
                            break;
                        }
                        case '\u017e': {
                            glyphIndex = 232;
                            break;
                        }
                        // Characters in no table end here; -1 is the only negative value
                        // glyphIndex returns.
                        default: {
                            glyphIndex = -1;
                        }
                    }
                }
            }
        }
        // Only charWidth checks for -1 before indexing. glyphWidth uses the value as an array
        // index directly, so other callers must test for -1 first.
        return glyphIndex;
    }

    /**
     * Width of one character: look up its slot, use the defaultChar slot when there is none, then
     * let glyphWidth read the frame. With defaultChar at '4', a space has no slot and measures as
     * wide as frame 285, plus spacingOffset when applySpacing is true.
     */
    public static final int charWidth(char ch, TextMeasurer measurerInstance, boolean applySpacing) {
        int glyphIndex = TextMeasurer.glyphIndex(ch, measurerInstance);
        if (glyphIndex < 0) {
            // With defaultChar at '4', as init sets it, this second lookup gives 285 rather than
            // -1.
            glyphIndex = TextMeasurer.glyphIndex(measurerInstance.defaultChar, measurerInstance);
        }
        return TextMeasurer.glyphWidth(glyphIndex, measurerInstance, applySpacing);
    }

    /**
     * Reads the width of one slot. The index must lie within fontTable.frames; -1 or an index past
     * the end throws ArrayIndexOutOfBoundsException, which is why charWidth resolves -1 first.
     */
    public static final int glyphWidth(int glyphIndex, TextMeasurer measurer, boolean applySpacing) {
        int width = 0;
        if (measurer.fontTable.frames[glyphIndex] == null) {
            // An empty slot borrows the width of '4' by going back through charWidth with the same
            // applySpacing choice. Spacing is added inside that call only, so it is counted once.
            width = TextMeasurer.charWidth('4', measurer, applySpacing);
        } else {
            width = measurer.fontTable.frames[glyphIndex].width;
            // spacingOffset is added only on request. textWidth asks for it on every character;
            // wrapLines asks for it on every character except the input's last.
            if (applySpacing) {
                width += measurer.spacingOffset;
            }
        }
        return width;
    }

    /**
     * Leaves every field at its default: fontTable null, lineHeight 0 and both flags false. A
     * width call on such an instance reads fontTable.frames and throws NullPointerException.
     */
    private TextMeasurer() {
    }

    /**
     * Total width of a string: each character adds its width plus spacingOffset, then one
     * spacingOffset is removed. With widths 5 and 6 and spacingOffset 1, "ab" gives 6 + 7 - 1 =
     * 12. Characters with no slot, such as spaces, count as wide as defaultChar.
     */
    public final int textWidth(String text) {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            width += TextMeasurer.charWidth(text.charAt(i), this, true);
        }
        // the last character carries no trailing spacing
        if (width != 0) {
            // Skipped when the total is 0, which happens for an empty string, so that result stays
            // 0.
            width -= this.spacingOffset;
        }
        return width;
    }

    // Splits the text into lines no wider than maxWidth, breaking at spaces, newlines or after . - \ /
    public final String[] wrapLines(String input, int maxWidth) {
        String[] resultLines = null;
        // A null input gives null rather than an array.
        if (input == null) {
            return null;
        }
        // Returned only when no line is cut, which happens for an empty input; the result is then
        // a one-element array holding that input.
        resultLines = new String[1];
        resultLines[0] = input;
        // Collects each line as it is cut; the lines are copied into a String array at the end.
        Vector lines = new Vector();
        char[] inputChars = input.toCharArray();
        int lineCount = 0;
        int widestLine = 0;
        int curIndex = 0;
        // Each pass of the outer loop cuts one line beginning at curIndex. It measures forward,
        // picks a break point, then moves curIndex to where the next line starts.
        while (curIndex < inputChars.length) {
            int lineWidth = 0;
            int lineStart = curIndex;
            // Positions of the last space or newline, and of the last period, hyphen, backslash or
            // slash, on this line; -1 means none has been seen yet.
            int lastSpaceIndex = -1;
            int lastPunctuationIndex = -1;
            // Width of the line before the character just added. When the loop stops on overflow,
            // it holds the width without the character that overflowed. On a newline it is the
            // width before the newline, and at the end of input it is set to the full width.
            int widthAtSpace = 0;
            // Adds characters until the running width exceeds maxWidth, a newline is met or the
            // input ends. The test runs before each character, so the character that pushes the
            // width past maxWidth has already been added and curIndex stands after it.
            while (lineWidth <= maxWidth) {
                widthAtSpace = lineWidth;
                // The input's final character is measured without spacingOffset, just as textWidth
                // drops the trailing gap. Every other character carries it, including the last
                // character of a line cut before the end.
                if (curIndex == inputChars.length - 1) {
                    lineWidth += TextMeasurer.charWidth(inputChars[curIndex], this, false);
                } else {
                    lineWidth += TextMeasurer.charWidth(inputChars[curIndex], this, true);
                }
                // A space is remembered as a break candidate. If the break lands there, the space
                // is skipped, so it ends up on neither line.
                if (inputChars[curIndex] == ' ') {
                    lastSpaceIndex = curIndex;
                } else if (".-\\/".indexOf(inputChars[curIndex]) >= 0) {
                    lastPunctuationIndex = curIndex;
                } else if (inputChars[curIndex] == '\n') {
                    lastSpaceIndex = curIndex;
                    break;
                }
                // Reaching the end of input acts like a break at index length. The rest of the
                // text then becomes the last line whole, even when an earlier space was recorded.
                if (++curIndex < inputChars.length) continue;
                lastSpaceIndex = curIndex;
                widthAtSpace = lineWidth;
                break;
            }
            // The break goes at the last space or newline first, then just after the last
            // punctuation, else at curIndex. With every width 6, spacingOffset 0 and maxWidth 20,
            // "ab cd" reaches 24 > 20 after 'a', 'b', ' ' and 'c'. The last space is at 2, so the
            // line is "ab"; the next pass runs to the end, index 5, and gives "cd".
            int breakPoint = lastSpaceIndex >= 0 ? lastSpaceIndex : (lastPunctuationIndex >= 0 ? lastPunctuationIndex + 1 : curIndex);
            int lineLength = breakPoint - lineStart;
            // A zero-length line becomes the empty string. For example, text that starts with a
            // newline first yields an empty line, then the text after the newline.
            lines.addElement(lineLength != 0 ? String.valueOf(inputChars, lineStart, lineLength) : "");
            widestLine = Math.max(widestLine, widthAtSpace);
            // The next line restarts at the break point. Characters read past it on this pass are
            // measured again on the next pass.
            curIndex = lineStart + lineLength;
            ++lineCount;
            // One more character is skipped only when the break came from a space, a newline or
            // the end of input, which drops the space or newline. After a punctuation break or a
            // forced break, nothing is skipped.
            if (lastSpaceIndex < 0) continue;
            ++curIndex;
        }
        // lineCount matches the number of elements in lines. When it is 0, the one-element array
        // set up at the start is returned.
        if (lineCount > 0) {
            resultLines = new String[lineCount];
            int i = 0;
            while (i < lineCount) {
                // lines is a raw Vector, so each element is cast back to String.
                resultLines[i] = (String)lines.elementAt(i);
                ++i;
            }
        }
        return resultLines;
    }
}

/*
 * Maps characters to part indices in a sprite sheet loaded through ResourceLoader, then uses those
 * parts' widths to measure strings and wrap text into lines. glyphIndex is the single lookup, and
 * it returns -1 for characters it cannot map. charWidth turns -1 into the fallback character's
 * index, and glyphWidth reads the part width and can add the spacing field. measure and wrap both
 * build on charWidth. The two case flags, set once in init, decide which index set Cyrillic, Latin
 * and accented letters use. lineHeight comes from the '4' glyph.
 */
import java.util.Vector;

public final class TextFont {

	/**
	 * Extra pixels added after a glyph when spacing is requested; init sets it to 0.
	 */
	private int		spacing;
	/**
	 * Moves Cyrillic and Latin capitals to the indices that lowercase uses when both flags are
	 * clear. It also folds both cases of each accented letter onto one index from 0xbf upward.
	 */
	private boolean	startAtUpA;
	/**
	 * Moves Cyrillic and Latin lowercase to the indices that capitals use when both flags are
	 * clear. When startAtUpA is clear, it also folds accented letters of both cases onto the 0x8d
	 * set.
	 */
	private boolean	startAtLoA;
	public SpriteEntry	sheet;
	/**
	 * Measured in place of any character that glyphIndex cannot map; init sets it to '4'.
	 */
	public char		fallbackChar;
	/**
	 * Height of the '4' part, used as the height of one text line.
	 */
	public int lineHeight;

	/**
	 * With the '4' that init sets, the second lookup always lands in the digit range, so
	 * glyphWidth never receives -1 from here.
	 */
	public static final int charWidth(char c, TextFont fnt, boolean withSpacing) {
		int idx = TextFont.glyphIndex(c, fnt);
		if (idx < 0) idx = TextFont.glyphIndex(fnt.fallbackChar, fnt);
		return TextFont.glyphWidth(idx, fnt, withSpacing);
	}

	/**
	 * A negative idx, or one with no part in the sheet, is measured as '4' instead. withSpacing
	 * adds the spacing field, so a 6-wide part with spacing 1 gives 7.
	 */
	public static final int glyphWidth(int idx, TextFont fnt, boolean withSpacing) {
		if (fnt.sheet.parts[idx] == null) return TextFont.charWidth('4', fnt, withSpacing);
		int w = fnt.sheet.parts[idx].width;
		if (withSpacing) w += fnt.spacing;
		return w;
	}

	public TextFont(String dataName, String imageName, boolean startAtUpA, boolean startAtLoA) {
		init(dataName, imageName, '4', 0, 0, startAtUpA, startAtLoA);
	}

	/**
	 * Both case flags stay clear, so capitals and lowercase letters map to separate indices.
	 */
	public TextFont(String dataName, String imageName) {
		init(dataName, imageName, '4', 0, 0, false, false);
	}

	/**
	 * The sheet must be assigned and loaded before lineHeight reads from it. The '4' lookup does
	 * not depend on the case flags.
	 */
	private final void init(String dataName, String imageName, char fallbackChar, int width, int unused, boolean startAtUpA, boolean startAtLoA) {
		this.fallbackChar = '4';
		this.spacing = 0;
		this.startAtUpA = startAtUpA;
		this.startAtLoA = startAtLoA;
		sheet = ResourceLoader.getOrLoadEntry(dataName, imageName);
		ResourceLoader.loadEntry(sheet);
		// '4' maps to 0x119 + 4 = 0x11d, so lineHeight is that part's height.
		lineHeight = sheet.parts[glyphIndex('4', this)].height;
	}

	private TextFont() {}

	/**
	 * Returns the part index for c, or -1 when c has no entry. Ranges are tested first, then
	 * single characters, then accented letters, whose table depends on the two flags.
	 */
	public static int glyphIndex(char c, TextFont fnt) {
		int returnVal = 0;
		// Cyrillic capitals А..Я plus Ё. Ё is slotted right after Е, so every letter from Ж on
		// moves up one: with a = 1, А gives 1, Е gives 6, Ё gives 7 and Ж gives 1046 - 1040 + 1 +
		// 1 = 8.
		if (c >= 1040 && c <= 1071 || c == 1025) {
			int a = fnt.startAtUpA ? (0x29) : 1;
			if (c >= 1040 && c < 1046) returnVal = c - 1040 + a;
			else if (c == 1025) returnVal = a + 6;
			else returnVal = c - 1040 + a + 1;
		} else if (c >= 1072 && c <= 1103 || c == 1105) {
			// Lowercase а..я and ё use the same layout. With both flags clear, а gives 0x29 while
			// А gives 1. startAtLoA alone puts both cases at 1, and startAtUpA alone puts both at
			// 0x29.
			int a = fnt.startAtLoA ? (1) : (0x29);
			if (c < 1078) returnVal = c - 1072 + a;
			else if (c == 1105) returnVal = a + 6;
			else returnVal = c - 1072 + a + 1;
		} else if (c >= 48 && c <= 57) returnVal = (0x119) + (c - 48); else if (c >= 65 && c <= 90) {
			int a;
			// With both flags clear, capitals start at 0x51 and lowercase at 0x6f, so 'A' gives
			// 0x51 and 'a' gives 0x6f. Setting exactly one flag gives both cases the same start,
			// and setting both swaps the starts.
			if (fnt.startAtUpA) a = 0x6f; else a = 0x51;
			returnVal = a + (c - 65);
		} else if (c >= 97 && c <= 122) {
			int a;
			if (fnt.startAtLoA) a = 0x51; else a = 0x6f;
			returnVal = a + (c - 97);
		} else switch (c) {
			// Each remaining character is matched on its own. Anything not listed falls through to
			// the accented tables in default.
			case 33: // '!'
				returnVal = 0x109;
				break;

			case 36: // '$'
				returnVal = 0xf4;
				break;

			case 37: // '%'
				returnVal = 0x10c;
				break;

			case 38: // '&'
				returnVal = 0xf6;
				break;

			// '<' and '(' share one index, as do '>' and ')'. The same goes further down for '\\'
			// and '/', for the dash variants, and for the quote-like characters.
			case 60: // '<'
			case 40: // '('
				returnVal = 0xf9;
				break;

			case 62: // '>'
			case 41: // ')'
				returnVal = 0xfa;
				break;

			case 124: // '|'
				returnVal = 0xfb;
				break;

			case 126: // '~'
				returnVal = 0xf2;
				break;

			case 35: // '#'
				returnVal = 0x10b;
				break;

			case 42: // '*'
				returnVal = 0x10a;
				break;

			case 44: // ','
				returnVal = 0x104;
				break;

			case 43: // '+'
				returnVal = 0x105;
				break;

			case 59: // ';'
				returnVal = 0x103;
				break;

			case 58: // ':'
				returnVal = 0x102;
				break;

			case 63: // '?'
				returnVal = 0x10d;
				break;

			case 61: // '='
				returnVal = 0xf1;
				break;

			case 64: // '@'
				returnVal = 0x10f;
				break;

			case 92: // '\\'
			case 47: // '/'
				returnVal = 0x10e;
				break;

			case 123: // '{'
				returnVal = 0xf7;
				break;

			case 94: // '^'
				returnVal = 0xf5;
				break;

			case 125: // '}'
				returnVal = 0xf8;
				break;

			case 95: // '_'
				returnVal = 0xfc;
				break;

			// The hyphen, en dash, em dash, horizontal bar and minus sign all return 0x108.
			case 45: // '-'
			case 8211: // en dash
			case 8212: // em dash
			case 8213: // horizontal bar
			case 8722: // minus sign
				returnVal = 0x108;
				break;

			case 46: // '.'
				returnVal = 0x107;
				break;

			case 39: // '\''
				returnVal = 0x106;
				break;

			case 169: // '©'
				returnVal = 0x100;
				break;

			case 174: // '®'
				returnVal = 0x101;
				break;

			case 162: // '¢'
				returnVal = 0xfd;
				break;

			case 163: // '£'
				returnVal = 0xfe;
				break;

			case 164: // '¤'
				returnVal = 0xff;
				break;

			case 161: // '¡'
				returnVal = 0x110;
				break;

			case 191: // '¿'
				returnVal = 0x111;
				break;

			case 8470: // numero sign
				returnVal = 0xf3;
				break;

			// The double quote, the apostrophe, both guillemets and both primes all return 0x106.
			case 34: // '"'
				returnVal = 0x106;
				break;

			case 171: // left guillemet
			case 187: // right guillemet
			case 8242: // prime
			case 8243: // double prime
				returnVal = 0x106;
				break;

			default:
				// accented Latin letters; the font flags decide which glyph row is used
				if (fnt.startAtUpA) {
					// Upper and lower forms of each accented letter share one index in the
					// 0xbf..0xe9 set, and 'ß' gets 0xea.
					switch (c) {
						case 192: 
						case 224: 
							returnVal = 0xbf;
							break;

						case 193: 
						case 225: 
							returnVal = 0xc4;
							break;

						case 194: 
						case 226: 
							returnVal = 0xc0;
							break;

						case 196: 
						case 228: 
							returnVal = 0xc2;
							break;

						case 198: 
						case 230: 
							returnVal = 0xc1;
							break;

						case 199: 
						case 231: 
							returnVal = 0xc5;
							break;

						case 200: 
						case 232: 
							returnVal = 0xcb;
							break;

						case 201: 
						case 233: 
							returnVal = 0xce;
							break;

						case 202: 
						case 234: 
							returnVal = 0xcc;
							break;

						case 204: 
						case 236: 
							returnVal = 0xd2;
							break;

						case 205: 
						case 237: 
							returnVal = 0xd3;
							break;

						case 206: 
						case 238: 
							returnVal = 0xd0;
							break;

						case 207: 
						case 239: 
							returnVal = 0xd1;
							break;

						case 209: 
						case 241: 
							returnVal = 0xd7;
							break;

						case 210: 
						case 242: 
							returnVal = 0xd8;
							break;

						case 211: 
						case 243: 
							returnVal = 0xdb;
							break;

						case 212: 
						case 244: 
							returnVal = 0xd9;
							break;

						case 214: 
						case 246: 
							returnVal = 0xda;
							break;

						case 217: 
						case 249: 
							returnVal = 0xe0;
							break;

						case 218: 
						case 250: 
							returnVal = 0xe3;
							break;

						case 219: 
						case 251: 
							returnVal = 0xe1;
							break;

						case 220: 
						case 252: 
							returnVal = 0xe4;
							break;

						case 221: 
						case 253: 
							returnVal = 0xe6;
							break;

						case 223: 
							returnVal = 0xea;
							break;

						case 260: 
						case 261: 
							returnVal = 0xc3;
							break;

						case 262: 
						case 263: 
							returnVal = 0xc6;
							break;

						case 268: 
						case 269: 
							returnVal = 0xc7;
							break;

						case 270: 
						case 271: 
							returnVal = 0xc8;
							break;

						case 274: 
						case 275: 
							returnVal = 0xca;
							break;

						case 280: 
						case 281: 
							returnVal = 0xcd;
							break;

						case 282: 
						case 283: 
							returnVal = 0xcf;
							break;

						case 321: 
						case 322: 
							returnVal = 0xd4;
							break;

						case 323: 
						case 324: 
							returnVal = 0xd5;
							break;

						case 327: 
						case 328: 
							returnVal = 0xd6;
							break;

						case 338: 
						case 339: 
							returnVal = 0xc9;
							break;

						case 344: 
						case 345: 
							returnVal = 0xdc;
							break;

						case 346: 
						case 347: 
							returnVal = 0xdd;
							break;

						case 352: 
						case 353: 
							returnVal = 0xde;
							break;

						case 356: 
						case 357: 
							returnVal = 0xdf;
							break;

						case 362: 
						case 363: 
							returnVal = 0xe2;
							break;

						case 366: 
						case 367: 
							returnVal = 0xe5;
							break;

						case 377: 
						case 378: 
							returnVal = 0xe9;
							break;

						case 379: 
						case 380: 
							returnVal = 0xe7;
							break;

						case 381: 
						case 382: 
							returnVal = 0xe8;
							break;

						// Any other character has no entry. The -1 makes charWidth measure
						// fallbackChar instead.
						default:
							returnVal = -1;
							break;
					}
				} else if (fnt.startAtLoA) {
					// Both cases share one index in the 0x8d..0xb7 set. That is the set capitals
					// use when neither flag is set, and 'ß' gets 0xb8.
					switch (c) {
						case 192: 
						case 224: 
							returnVal = 0x8d;
							break;

						case 193: 
						case 225: 
							returnVal = 0x92;
							break;

						case 194: 
						case 226: 
							returnVal = 0x8e;
							break;

						case 196: 
						case 228: 
							returnVal = 0x90;
							break;

						case 198: 
						case 230: 
							returnVal = 0x8f;
							break;

						case 199: 
						case 231: 
							returnVal = 0x93;
							break;

						case 200: 
						case 232: 
							returnVal = 0x99;
							break;

						case 201: 
						case 233: 
							returnVal = 0x9c;
							break;

						case 202: 
						case 234: 
							returnVal = 0x9a;
							break;

						case 204: 
						case 236: 
							returnVal = 0xa0;
							break;

						case 205: 
						case 237: 
							returnVal = 0xa1;
							break;

						case 206: 
						case 238: 
							returnVal = 0x9e;
							break;

						case 207: 
						case 239: 
							returnVal = 0x9f;
							break;

						case 209: 
						case 241: 
							returnVal = 0xa5;
							break;

						case 210: 
						case 242: 
							returnVal = 0xa6;
							break;

						case 211: 
						case 243: 
							returnVal = 0xa9;
							break;

						case 212: 
						case 244: 
							returnVal = 0xa7;
							break;

						case 214: 
						case 246: 
							returnVal = 0xa8;
							break;

						case 217: 
						case 249: 
							returnVal = 0xae;
							break;

						case 218: 
						case 250: 
							returnVal = 0xb1;
							break;

						case 219: 
						case 251: 
							returnVal = 0xaf;
							break;

						case 220: 
						case 252: 
							returnVal = 0xb2;
							break;

						case 221: 
						case 253: 
							returnVal = 0xb4;
							break;

						case 223: 
							returnVal = 0xb8;
							break;

						case 260: 
						case 261: 
							returnVal = 0x91;
							break;

						case 262: 
						case 263: 
							returnVal = 0x94;
							break;

						case 268: 
						case 269: 
							returnVal = 0x95;
							break;

						case 270: 
						case 271: 
							returnVal = 0x96;
							break;

						case 274: 
						case 275: 
							returnVal = 0x98;
							break;

						case 280: 
						case 281: 
							returnVal = 0x9b;
							break;

						case 282: 
						case 283: 
							returnVal = 0x9d;
							break;

						case 321: 
						case 322: 
							returnVal = 0xa2;
							break;

						case 323: 
						case 324: 
							returnVal = 0xa3;
							break;

						case 327: 
						case 328: 
							returnVal = 0xa4;
							break;

						case 338: 
						case 339: 
							returnVal = 0x97;
							break;

						case 344: 
						case 345: 
							returnVal = 0xaa;
							break;

						case 346: 
						case 347: 
							returnVal = 0xab;
							break;

						case 352: 
						case 353: 
							returnVal = 0xac;
							break;

						case 356: 
						case 357: 
							returnVal = 0xad;
							break;

						case 362: 
						case 363: 
							returnVal = 0xb0;
							break;

						case 366: 
						case 367: 
							returnVal = 0xb3;
							break;

						case 377: 
						case 378: 
							returnVal = 0xb7;
							break;

						case 379: 
						case 380: 
							returnVal = 0xb5;
							break;

						case 381: 
						case 382: 
							returnVal = 0xb6;
							break;

						default:
							returnVal = -1;
							break;
					}
				} else {
					// With neither flag set, capitals take the 0x8d set and lowercase takes the
					// 0xbf set, so 192 gives 0x8d and 224 gives 0xbf. This matches the two folded
					// tables above.
					switch (c) {
						case 192: 
							returnVal = 0x8d;
							break;

						case 193: 
							returnVal = 0x92;
							break;

						case 194: 
							returnVal = 0x8e;
							break;

						case 196: 
							returnVal = 0x90;
							break;

						case 198: 
							returnVal = 0x8f;
							break;

						case 199: 
							returnVal = 0x93;
							break;

						case 200: 
							returnVal = 0x99;
							break;

						case 201: 
							returnVal = 0x9c;
							break;

						case 202: 
							returnVal = 0x9a;
							break;

						case 204: 
							returnVal = 0xa0;
							break;

						case 205: 
							returnVal = 0xa1;
							break;

						case 206: 
							returnVal = 0x9e;
							break;

						case 207: 
							returnVal = 0x9f;
							break;

						case 209: 
							returnVal = 0xa5;
							break;

						case 210: 
							returnVal = 0xa6;
							break;

						case 211: 
							returnVal = 0xa9;
							break;

						case 212: 
							returnVal = 0xa7;
							break;

						case 214: 
							returnVal = 0xa8;
							break;

						case 217: 
							returnVal = 0xae;
							break;

						case 218: 
							returnVal = 0xb1;
							break;

						case 219: 
							returnVal = 0xaf;
							break;

						case 220: 
							returnVal = 0xb2;
							break;

						case 221: 
							returnVal = 0xb4;
							break;

						// 'ß' has only one form and takes 0xb8, the same index as under
						// startAtLoA.
						case 223: 
							returnVal = 0xb8;
							break;

						case 224: 
							returnVal = 0xbf;
							break;

						case 225: 
							returnVal = 0xc4;
							break;

						case 226: 
							returnVal = 0xc0;
							break;

						case 228: 
							returnVal = 0xc2;
							break;

						case 230: 
							returnVal = 0xc1;
							break;

						case 231: 
							returnVal = 0xc5;
							break;

						case 232: 
							returnVal = 0xcb;
							break;

						case 233: 
							returnVal = 0xce;
							break;

						case 234: 
							returnVal = 0xcc;
							break;

						case 236: 
							returnVal = 0xd2;
							break;

						case 237: 
							returnVal = 0xd3;
							break;

						case 238: 
							returnVal = 0xd0;
							break;

						case 239: 
							returnVal = 0xd1;
							break;

						case 241: 
							returnVal = 0xd7;
							break;

						case 242: 
							returnVal = 0xd8;
							break;

						case 243: 
							returnVal = 0xdb;
							break;

						case 244: 
							returnVal = 0xd9;
							break;

						case 246: 
							returnVal = 0xda;
							break;

						case 249: 
							returnVal = 0xe0;
							break;

						case 250: 
							returnVal = 0xe3;
							break;

						case 251: 
							returnVal = 0xe1;
							break;

						case 252: 
							returnVal = 0xe4;
							break;

						case 253: 
							returnVal = 0xe6;
							break;

						// In each Latin Extended-A pair, the lower code is the capital and the
						// higher one the lowercase form. So 260 gives 0x91 and 261 gives 0xc3.
						case 260: 
							returnVal = 0x91;
							break;

						case 261: 
							returnVal = 0xc3;
							break;

						case 262: 
							returnVal = 0x94;
							break;

						case 263: 
							returnVal = 0xc6;
							break;

						case 268: 
							returnVal = 0x95;
							break;

						case 269: 
							returnVal = 0xc7;
							break;

						case 270: 
							returnVal = 0x96;
							break;

						case 271: 
							returnVal = 0xc8;
							break;

						case 274: 
							returnVal = 0x98;
							break;

						case 275: 
							returnVal = 0xca;
							break;

						case 280: 
							returnVal = 0x9b;
							break;

						case 281: 
							returnVal = 0xcd;
							break;

						case 282: 
							returnVal = 0x9d;
							break;

						case 283: 
							returnVal = 0xcf;
							break;

						case 321: 
							returnVal = 0xa2;
							break;

						case 322: 
							returnVal = 0xd4;
							break;

						case 323: 
							returnVal = 0xa3;
							break;

						case 324: 
							returnVal = 0xd5;
							break;

						case 327: 
							returnVal = 0xa4;
							break;

						case 328: 
							returnVal = 0xd6;
							break;

						case 338: 
							returnVal = 0x97;
							break;

						case 339: 
							returnVal = 0xc9;
							break;

						case 344: 
							returnVal = 0xaa;
							break;

						case 345: 
							returnVal = 0xdc;
							break;

						case 346: 
							returnVal = 0xab;
							break;

						case 347: 
							returnVal = 0xdd;
							break;

						case 352: 
							returnVal = 0xac;
							break;

						case 353: 
							returnVal = 0xde;
							break;

						case 356: 
							returnVal = 0xad;
							break;

						case 357: 
							returnVal = 0xdf;
							break;

						case 362: 
							returnVal = 0xb0;
							break;

						case 363: 
							returnVal = 0xe2;
							break;

						case 366: 
							returnVal = 0xb3;
							break;

						case 367: 
							returnVal = 0xe5;
							break;

						case 377: 
							returnVal = 0xb7;
							break;

						case 378: 
							returnVal = 0xe9;
							break;

						case 379: 
							returnVal = 0xb5;
							break;

						case 380: 
							returnVal = 0xe7;
							break;

						case 381: 
							returnVal = 0xb6;
							break;

						case 382: 
							returnVal = 0xe8;
							break;

						// Characters outside every table return -1, just as in the folded tables.
						default:
							returnVal = -1;
							break;
					}
				}
				break;
		}
		return returnVal;
	}

	/**
	 * Each glyph is summed with spacing, then one spacing is taken off because none follows the
	 * last glyph. Widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. An empty string gives 0 and
	 * skips the subtraction.
	 */
	public final int measure(String strToMeasure) {
		int w = 0;
		for (int i = 0; i < strToMeasure.length(); i++) w += charWidth(strToMeasure.charAt(i), this, true);
		if (w != 0) w -= spacing;
		return w;
	}

	/**
	 * Splits text into lines of about width pixels, where width is the parameter here. It cuts at
	 * a space or newline if possible, then after '.', '-', '\\' or '/', and otherwise after the
	 * scanned characters. Null text returns null, and empty text returns a one-element array
	 * holding it.
	 */
	public final String[] wrap(String text, int width) {
		String[] lines;
		if (text == null) return null;
		lines = new String[1];
		lines[0] = text;
		Vector lineVec = new Vector();
		char[] textChars = text.toCharArray();
		int maxWidth = 0;
		int charIdx = 0;
		// Each pass of this loop builds one line. charIdx carries the start of the next line from
		// pass to pass.
		while (charIdx < textChars.length) {
			int startIdx = charIdx;
			int currWidth = 0;
			int prevWidth = 0;
			int lastSpace = -1;
			int lastWrap = -1;
			do {
				// The check comes before a glyph is added, so the scan stops one character past
				// the glyph that first went over width.
				if (currWidth > width) break;
				prevWidth = currWidth;
				// The text's final character is measured without trailing spacing, as in measure.
				if (charIdx == textChars.length - 1) currWidth += charWidth(textChars[charIdx], this, false); else currWidth += charWidth(textChars[charIdx], this, true);
				// A newline ends the line at once and is recorded like a space, so it is dropped
				// from the output.
				if (textChars[charIdx] == ' ') lastSpace = charIdx; else if (".-\\/".indexOf(textChars[charIdx]) >= 0) lastWrap = charIdx; else if (textChars[charIdx] == '\n') {
					lastSpace = charIdx;
					break;
				}
				charIdx++;
				// Reaching the end takes the whole remainder as the line, overriding any earlier
				// space or break character.
				if (charIdx >= textChars.length) {
					lastSpace = charIdx;
					prevWidth = currWidth;
					break;
				}
			} while (true);
			int lineLen;
			// A space anywhere in the scanned span beats a later break character. A space or
			// newline stays off the line, while a break character ends the line.
			if (lastSpace >= 0) lineLen = lastSpace - startIdx;
			else lineLen = lastWrap >= 0 ? lastWrap - startIdx + 1 : charIdx - startIdx;
			// A zero-length line, such as one between two consecutive newlines, is stored as an
			// empty string.
			String subStr = lineLen == 0 ? "" : String.valueOf(textChars, startIdx, lineLen);
			lineVec.addElement(subStr);
			maxWidth = Math.max(maxWidth, prevWidth);
			// With 5 pixels per glyph and width 12, "ab cd" reaches the space at index 2 at 15 >
			// 12. The line is "ab", and the next one starts past the space at index 3, taking "cd"
			// to the end.
			charIdx = startIdx + lineLen;
			if (lastSpace >= 0) charIdx++;
		}
		if (lineVec.size() > 0) {
			lines = new String[lineVec.size()];
			for (int i = 0; i < lines.length; i++) lines[i] = (String)lineVec.elementAt(i);
		}
		return lines;
	}
}

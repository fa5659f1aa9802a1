/*
 * Draws sprite-sheet frames and bitmap-font text through a software clip rectangle kept in static
 * fields, on top of the Graphics clip. drawText advances a pen across glyph frames.
 * drawWrappedText intersects its box with the current software clip, places or scrolls the line,
 * sets the clip, draws, and then restores the previous clip. drawClipped trims each frame against
 * a 360 by 600 window and, when enabled, the software clip, then sets the Graphics clip to the
 * result and restores the caller's clip. Because the clip is static, a setClip left in place
 * affects every later draw until resetClip or setClip(null).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Drawer {
	private static int clipX, clipY, clipWidth, clipHeight;
	private static boolean clipEnabled = false;

	/**
	 * Null text draws nothing. A character with no glyph advances by the fallback width, and each
	 * glyph is centred vertically in the line: line height 12 and glyph height 8 give an offset of
	 * 2.
	 */
	public static final void drawText(Graphics g, int x, int y, String text, TextFont font) {
		if(text == null)
			return;

		FramePart[] parts = font.sheet.parts;
		int fontHeight = font.lineHeight;

		int baseX = x;

		int emptyWidth = TextFont.charWidth(font.fallbackChar, font, true);

		int length = text.length();
		int vOffs = 0;
		for(int k = 0; k != length; k++) {
			char ch = text.charAt(k);
			int frame = TextFont.glyphIndex(ch, font);

			if(frame < 0 || parts[frame] == null) {
				baseX += emptyWidth;
				continue;
			}
			vOffs = (fontHeight - parts[frame].height) / 2;
			drawSprite(g, font.sheet, frame, false, baseX, y + vOffs);

			baseX += TextFont.glyphWidth(frame, font, true);
		}
	}

	public static final void drawWrappedText(Graphics g, String text, TextFont font, int offset, int speed,
                boolean top, boolean center, int x, int y, int width, int height) {
		int textWidth = font.measure(text);
		FramePart bounds = new FramePart(x, y, width, height);

		// The box is trimmed to the clip already in force so nested clips never widen; box x 0
		// width 100 inside a clip spanning 10 to 80 becomes x 10 width 70.
		FramePart currentClip = new FramePart(bounds);
		FramePart prevClip = Drawer.getClip();

		if(prevClip != null) {
			if(currentClip.x < prevClip.x) {
				currentClip.width -= prevClip.x - currentClip.x;
				currentClip.x = prevClip.x;
			}
			if(currentClip.getRight() > prevClip.getRight()) {
				currentClip.width -= currentClip.getRight() - prevClip.getRight();
			}

			if(currentClip.y < prevClip.y) {
				currentClip.height -= prevClip.y - currentClip.y;
				currentClip.y = prevClip.y;
			}
			if(currentClip.getBottom() > prevClip.getBottom()) {
				currentClip.height -= currentClip.getBottom() - prevClip.getBottom();
			}
		}

		if(currentClip.height <= 0 || currentClip.width <= 0) {
			return;
		}

		int targetY = bounds.y;

		// Despite the flag's name, true centres the line vertically in the box, and false leaves
		// it at the top edge.
		if(top)
			targetY = bounds.y + ((bounds.height - font.lineHeight) >> 1);

		int baseX = bounds.x;

		int emptyWidth = font.measure(font.fallbackChar + "");
		int wRemainder = bounds.width - textWidth;

		// The overflow is widened by two fallback widths and the motion starts one fallback width
		// inside the box: a 100 box, 150 text and fallback width 5 give -60. The parity of offset
		// divided by the cycle picks which end the motion runs from.
		if(wRemainder < 0) {
			wRemainder -= emptyWidth << 1;
			int startX = baseX + emptyWidth;

			// text wider than the box scrolls back and forth; span kept in thousandths
			int scrollSpan = (wRemainder * 1000) + 500;

			int cycle = -scrollSpan / Math.abs(speed);
			baseX = ((offset / cycle) & 1) == 1 ? ((startX + (scrollSpan / 1000)) - MathUtil.randomIn((scrollSpan / 1000), MathUtil.floorMod(offset % cycle, cycle))) : (startX + MathUtil.randomIn((scrollSpan / 1000), MathUtil.floorMod(offset % cycle, cycle)));
		}else if(center) {
			baseX += wRemainder >> 1;
		}

		// Restoring prevClip as null turns the software clip off again.
		Drawer.setClip(currentClip);

		Drawer.drawText(g, baseX, targetY, text, font);

		Drawer.setClip(prevClip);
	}

	/**
	 * Integer division, so a partial row is not counted: height 50 with line height 12 gives 4.
	 */
	public static final int rowsForHeight(int height, TextFont font) {
		return height / font.lineHeight;
	}

	/**
	 * Draws lines from start while a whole line still fits in the height, and returns the index of
	 * the first line not drawn so the caller can page on. The centring expression parses as (width
	 * - txtW) >> 1.
	 */
	public static final int drawLines(Graphics g, String[] text, int x, int y, int width, int height, TextFont font, int start, boolean centered, int[] count) {
		int lineX = x;
		int lineY = y;

		int textH = font.lineHeight;

		int txtId = start;

		for(; txtId < text.length && lineY + textH <= y + height; ++txtId, lineY += textH) {
			if(centered) {
				int txtW = font.measure(text[txtId]);
				lineX = x + (width-txtW >> 1);
			}

			Drawer.drawText(g, lineX, lineY, text[txtId], font);
		}

		return txtId;
	}

	public static final void drawSpriteScaled(Graphics g, SpriteEntry sprite, int frame, 
			boolean mirror, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		drawClipped(g, sprite.image, mirror, x, y, sprite.parts[frame], clipX, clipY, clipW, clipH);
	}

	public static final void drawSprite(Graphics g, SpriteEntry sprite, int frame, 
			boolean mirror, int x, int y) {
		FramePart fPart = sprite.parts[frame];
		// Frames drawn this way are limited to the 360 by 600 window at the origin.
		drawClipped(g, sprite.image, mirror, x, y, fPart, 0, 0, 360, 600);
	}

	/**
	 * ox and oy keep the untrimmed position: the image is always drawn there, and only the
	 * Graphics clip limits what appears.
	 */
	private static void drawClipped(Graphics g, Image image, boolean mirror, int x, int y, FramePart region, int minX, int minY, int maxWidth, int maxHeight) {
		int ox = x, oy = y;
		int width = region.width;
		int height = region.height;

		// A frame at x -5 with width 20 and minX 0 is trimmed to x 0 width 15; one lying wholly
		// left of minX is skipped.
		if(x < minX) {
			int xw = x + width;

			if(xw <= minX) {
				return;
			}

			width = xw - minX;
			x = minX;
		}

		if(y < minY) {
			int yh = y + height;

			if(yh <= minY) {
				return;
			}

			height = yh - minY;
			y = minY;
		}

		if(y + height >= minY + maxHeight) {
			height = (minY + maxHeight) - y;
		}

		if(x + width >= minX + maxWidth) {
			width = (minX + maxWidth) - x;
		}

		if(x >= minX + maxWidth) {
			return;
		}

		if(y >= minY + maxHeight) {
			return;
		}

		if(x < minX) {
			width = (width - minX) - x;
			x = minX;
		}

		if(x + width > minX + maxWidth) {
			width = ((width - x) - (width - x)) + minX - maxWidth;
		}

		if(width <= 0) {
			return;
		}

		if(y < minY) {
			height = (height - minY) + y;
			y = minY;
		}

		if(y + height > minY + maxHeight) {
			height = ((height - y) - (height - y)) + minY - maxHeight;
		}

		if(height <= 0) {
			return;
		}

		// When set, the software clip narrows the rectangle further, and an empty result draws
		// nothing.
		if(clipEnabled) {
			if(x < clipX) {
				width = (width - clipX) + x;
				x = clipX;
			}

			if(y < clipY) {
				height = (height - clipY) + y;
				y = clipY;
			}

			if(x + width > clipX + clipWidth) {
				width = (clipX + clipWidth) - x;
			}

			if(y + height > clipY + clipHeight) {
				height = (clipY + clipHeight) - y;
			}
		}

		if(width <= 0 || height <= 0) {
			return;
		}

		// The caller's Graphics clip is saved and put back after drawing.
		int pX = g.getClipX();
		int pY = g.getClipY();
		int pW = g.getClipWidth();
		int pH = g.getClipHeight();

		if(mirror) {
			g.setClip(x, y, width, height);

			// Transform 2 is the MIDP Sprite mirror transform, and anchor 20 is TOP | LEFT.
			g.drawRegion(image, region.x, region.y, region.width, region.height, 2, ox, oy, 20);
		}else {
			g.setClip(x, y, width, height);

			// The whole sheet is drawn shifted so the frame's region lands at ox, oy, and the clip
			// hides the rest of the sheet.
			g.drawImage(image, ox - region.x, oy - region.y, 20);
		}

		g.setClip(pX, pY, pW, pH);
	}

	public static final FramePart getClip() {
		if(clipEnabled) {
			return new FramePart(clipX, clipY, clipWidth, clipHeight);
		}

		return null;
	}

	/**
	 * Returns the clip that was in force, or null; passing null turns clipping off.
	 */
	public static final FramePart setClip(FramePart clip) {
		if(clip == null) {
			FramePart previous = setClipRect(0, 0, 0, 0);
			clipEnabled = false;

			return previous;
		}

		return setClipRect(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Always enables clipping, and returns the previous rectangle if one was enabled.
	 */
	public static final FramePart setClipRect(int x, int y, int width, int height) {
		FramePart previous = clipEnabled ? new FramePart(clipX, clipY, clipWidth, clipHeight) : null;

		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;

		clipEnabled = true;

		return previous;
	}

	/**
	 * Only turns clipping off; the stored rectangle is kept.
	 */
	public static final void resetClip() {
		clipEnabled = false;
	}

	/**
	 * Repeats the frame across width w and clips the last tile to what remains: x 0, w 50 and a
	 * 20-wide frame draw at 0, 20 and 40, with the last one cut to 10.
	 */
	public static final void tileHorizontal(Graphics g, SpriteEntry sprite, 
			int frame, int x, int w, int y) {
		int endX = x + w, fW = sprite.parts[frame].width, fH = sprite.parts[frame].height;

		for(; x < endX; x += fW) {
			Drawer.drawSpriteScaled(g, sprite, frame, false, x, y, x, y, endX - x, fH);
		}
	}

	public static final void tileVertical(Graphics g, SpriteEntry sheet, 
			int frame, int y, int h, int x) {
		int endY = y + h, fH = sheet.parts[frame].height, fW = sheet.parts[frame].width;

		for(; y < endY; y += fH) {
			Drawer.drawSpriteScaled(g, sheet, frame, false, x, y, x, y, fW, endY - y);
		}
	}
}

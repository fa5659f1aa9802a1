/*
 * Static drawing helpers for bitmap-font text and sprite frames on a 240 by 300 surface. They
 * share one global clip rectangle kept in static fields, so the clip applies across every Graphics
 * object and caller. Text routines measure with TextMeasurer and draw each glyph as a sprite
 * frame. All frame drawing goes through drawImageClipped, which trims to the call's bounds and to
 * the global clip, sets the Graphics clip to the visible part, draws, then restores it.
 * drawAlignedText narrows the global clip around its own area and puts the previous clip back
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Painter {

    /**
     * Null text draws nothing. A glyph with no index or no frame advances the pen by the default
     * character's width. Each glyph is centred in the line, so line height 12 and glyph height 8
     * gives an offset of 2.
     */
    public static final void drawText(Graphics g, int x, int y, String text, TextMeasurer font) {
        if (text == null) {
            return;
        }
        Rect[] rects = font.fontTable.frames;
        int lineHeight = font.lineHeight;
        int penX = x;
        int charWidth = TextMeasurer.charWidth(font.defaultChar, font, true);
        int i = 0;
        for (int length = text.length(); i != length; ++i) {
            int glyph = TextMeasurer.glyphIndex(text.charAt(i), font);
            if (glyph < 0 || rects[glyph] == null) {
                penX += charWidth;
            } else {
                int offsetY = (lineHeight - rects[glyph].height) / 2;
                drawSprite(g, font.fontTable, glyph, false, penX, y + offsetY);
                penX += TextMeasurer.glyphWidth(glyph, font, true);
            }
        }
    }

    /**
     * The area is intersected with any active global clip, and nothing is drawn if the result is
     * empty. Text that overflows ignores centerX and moves back and forth between originX and
     * originX plus span, reversing on each odd cycle of offset over period. For example, width
     * 100, text 130 and space width 5 give span -40, so the text travels from x+5 to x-35.
     * scrollSpeed must be nonzero whenever the text overflows.
     */
    public static final void drawAlignedText(Graphics g, String text, TextMeasurer font, int offset, int scrollSpeed, boolean centerY, boolean centerX, int x, int y, int width, int height) {
        int textWidth = font.textWidth(text);

        Rect area = new Rect(x, y, width, height);
        Rect clip = new Rect(area);

        Rect oldClip = getClip();
        if (oldClip != null) {
            if (clip.x < oldClip.x) {
                clip.width -= oldClip.x - clip.x;
                clip.x = oldClip.x;
            }
            if (clip.right() > oldClip.right()) {
                clip.width -= clip.right() - oldClip.right();
            }

            if (clip.y < oldClip.y) {
                clip.height -= oldClip.y - clip.y;
                clip.y = oldClip.y;
            }
            if (clip.bottom() > oldClip.bottom()) {
                clip.height -= clip.bottom() - oldClip.bottom();
            }
        }

        if (clip.height <= 0 || clip.width <= 0) {
            return;
        }

        int drawY = area.y;
        if (centerY) {
            int freeH = area.height - font.lineHeight;
            drawY = (freeH >> 1) + area.y;
        }
        int drawX = area.x;
        String s = new StringBuffer().append("").append(font.defaultChar).toString();
        int spaceW = font.textWidth(s);

        int freeW = area.width - textWidth;
        if (freeW < 0) {
            // Text wider than the area scrolls back and forth over time.
            int span = freeW - (spaceW << 1);
            int originX = drawX + spaceW;
            int scaledSpan = span * 1000;
            scaledSpan += 500;
            int period = -scaledSpan / Math.abs(scrollSpeed);
            int cycle = offset / period;
            boolean forward = (cycle & 1) == 1;
            int remainder = offset % period;
            int remainderPercent = MathUtil.toPercent(remainder, period);
            drawX = scaledSpan / 1000;

            if (forward) {
                drawX = originX + drawX - MathUtil.scale(drawX, remainderPercent);
            } else {
                drawX = originX + MathUtil.scale(drawX, remainderPercent);
            }
        } else if (centerX) {
            drawX += freeW >> 1;
        }
        // Passing oldClip back restores the exact previous state, including no clip when it was
        // null.
        setClip(clip);
        drawText(g, drawX, drawY, text, font);
        setClip(oldClip);
    }

    /**
     * Draws lines from start while a whole line still fits, then returns the first undrawn index
     * for paging. Height 50 and line height 12 draw four lines.
     */
    public static final int drawLines(Graphics g, String[] text, int x, int y, int width, int height, TextMeasurer font, int start, boolean alignCenterX, int[] align) {
        int lineH = font.lineHeight;
        int lineX = x;
        int curY = y;
        int i = start;
        while (i < text.length && curY + lineH <= y + height) {
            if (alignCenterX) {
                int lineW = font.textWidth(text[i]);
                lineX = x + (width - lineW >> 1);
            }
            drawText(g, lineX, curY, text[i], font);
            ++i;
            curY += lineH;
        }
        return i;
    }

    private static void drawFrame(Graphics g, SpriteEntry sheet, int frameIndex, boolean xFlip, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        drawImageClipped(g, sheet.image, false, x, y, sheet.frames[frameIndex], clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Bounds are the whole 240 by 300 surface, so only the global clip narrows it.
     */
    public static final void drawSprite(Graphics g, SpriteEntry sheet, int frameIndex, boolean flip, int x, int y) {
        drawImageClipped(g, sheet.image, flip, x, y, sheet.frames[frameIndex], 0, 0, 240, 300);
    }

    /**
     * drawX and drawY keep the unclipped position, so the frame stays in place and only the
     * shrunken Graphics clip cuts off the trimmed edges. Without a flip, the whole image is offset
     * so the frame's source corner lands at that position.
     */
    private static void drawImageClipped(Graphics g, Image img, boolean flip, int x, int y, Rect srcRect, int clipX, int clipY, int clipWidth, int clipHeight) {
        int drawY = y;
        int drawX = x;
        int srcW = srcRect.width;
        int srcH = srcRect.height;
        // A frame lying entirely left of or above the bounds returns early; otherwise its visible
        // size is shortened.
        if (x < clipX) {
            int i = x + srcW;
            if (i <= clipX) {
                return;
            }
            srcW = i - clipX;
            x = clipX;
        }
        if (y < clipY) {
            int i = y + srcH;
            if (i <= clipY) {
                return;
            }
            srcH = i - clipY;
            y = clipY;
        }
        if (y + srcH >= clipY + clipHeight) {
            srcH = clipY + clipHeight - y;
        }
        if (x + srcW >= clipX + clipWidth) {
            srcW = clipX + clipWidth - x;
        }
        if (x >= clipX + clipWidth) {
            return;
        }
        if (y >= clipY + clipHeight) {
            return;
        }
        if (x < clipX) {
            int i = srcW - clipX;
            srcW = i - x;
            x = clipX;
        }
        if (x + srcW > clipX + clipWidth) {
            int i = srcW - x;
            i -= i;
            srcW = i + clipX - clipWidth;
        }
        if (srcW <= 0) {
            return;
        }
        if (y < clipY) {
            int i = srcH - clipY;
            srcH = i + y;
            y = clipY;
        }
        if (y + srcH > clipY + clipHeight) {
            int i = srcH - y;
            i -= i;
            srcH = i + clipY - clipHeight;
        }
        if (srcH <= 0) {
            return;
        }
        // Further intersection with the global clip set through setClip or setClipRect.
        if (clipActive) {
            if (x < Painter.clipX) {
                int i = srcW - Painter.clipX;
                srcW = i + x;
                x = Painter.clipX;
            }
            if (y < Painter.clipY) {
                int i = srcH - Painter.clipY;
                srcH = i + y;
                y = Painter.clipY;
            }
            if (x + srcW > Painter.clipX + Painter.clipWidth) {
                srcW = Painter.clipX + Painter.clipWidth - x;
            }
            if (y + srcH > Painter.clipY + Painter.clipHeight) {
                srcH = Painter.clipY + Painter.clipHeight - y;
            }
        }
        if (srcW <= 0 || srcH <= 0) {
            return;
        }
        int clipBackupX = g.getClipX();
        int clipBackupY = g.getClipY();
        int clipBackupW = g.getClipWidth();
        int clipBackupH = g.getClipHeight();
        if (flip) {
            g.setClip(x, y, srcW, srcH);
            g.drawRegion(img, srcRect.x, srcRect.y, srcRect.width, srcRect.height, Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, srcW, srcH);
            g.drawImage(img, -srcRect.x + drawX, -srcRect.y + drawY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipBackupX, clipBackupY, clipBackupW, clipBackupH);
    }

    // Global clip rectangle applied on top of each call's own clip area.
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * While false, getClip returns null and drawImageClipped skips global trimming.
     */
    private static boolean clipActive = false;

    public static final Rect getClip() {
        if (!clipActive) {
            return null;
        }
        // Returns a new Rect, which callers keep to restore the clip later.
        return new Rect(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Null turns the global clip off; either way the previous clip, or null, is returned.
     */
    public static final Rect setClip(Rect rect) {
        if (rect == null) {
            Rect outClip = setClipRect(0, 0, 0, 0);
            clipActive = false;
            return outClip;
        }
        return setClipRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Always turns the global clip on and returns the one it replaced, or null if none was active.
     */
    public static final Rect setClipRect(int x, int y, int width, int height) {
        Rect outClip;
        if (!clipActive) {
            outClip = null;
        } else {
            outClip = new Rect(clipX, clipY, clipWidth, clipHeight);
        }
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipActive = true;
        return outClip;
    }

    /**
     * Each copy is bounded by the remaining width, so width 50 with a 16-wide frame draws at
     * offsets 0, 16, 32 and 48, with the last copy cut to 2 pixels.
     */
    public static final void tileHorizontal(Graphics g, SpriteEntry sheet, int frameIndex, int startX, int width, int y) {
        int clipX = startX;
        startX += width;
        int clipWidth = sheet.frames[frameIndex].width;
        int clipHeight = sheet.frames[frameIndex].height;
        int x = clipX;
        while (x < startX) {
            drawFrame(g, sheet, frameIndex, false, x, y, x, y, startX - x, clipHeight);
            x += clipWidth;
        }
    }

    /**
     * Same as tileHorizontal, stepping down by frame height, with the last copy cut at startY plus
     * height.
     */
    public static final void tileVertical(Graphics g, SpriteEntry sheet, int frameIndex, int startY, int height, int x) {
        int clipY = startY;
        startY += height;
        int clipHeight = sheet.frames[frameIndex].height;
        int clipWidth = sheet.frames[frameIndex].width;
        int y = clipY;
        while (y < startY) {
            drawFrame(g, sheet, frameIndex, false, x, y, x, y, clipWidth, startY - y);
            y += clipHeight;
        }
    }

    /**
     * Whole lines that fit in height, so 50 over 12 gives 4.
     */
    public static final int getRowIndex(int height, TextMeasurer font) {
        return height / font.lineHeight;
    }
}

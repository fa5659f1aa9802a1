/*
 * Draws a horizontal picker that cycles through a fixed list of labels, each paired with an int
 * value, using parts of one shared interface sprite sheet. The constructor copies both arrays and
 * loads the sheet. Each frame, draw renders the bar, the selected label and the two side sprites,
 * and registers touch cells with TouchGrid. advance changes the selection and starts a 300-unit
 * animation that draw reads and later clears. release must come after the last draw, because it
 * drops the sheet that draw and height read.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {

	private SpriteEntry	sheet;
	private String[]   labels;
	private int[]      values;
	private int        tag;
	private int        selected;
	private int        width;
	private TextMeasurer	font;
	private int        textY;
	private int        animStart;
	private boolean    forward;

	private Dialog() {}

	public Dialog(int tag, String[] labels, int[] values, int width, TextMeasurer font) {
		sheet = ResourceLoader.getOrLoadEntry("interface.obj", "interface.png");
		ResourceLoader.loadEntry(sheet);
		this.labels = new String[labels.length];
		System.arraycopy(labels, 0, this.labels, 0, labels.length);
		this.values = new int[values.length];
		System.arraycopy(values, 0, this.values, 0, values.length);
		this.tag = tag;
		// The stored width is the given width minus two part-46 caps and a 2-pixel gap for each,
		// so 200 with a 10-wide cap gives 200 - 24 = 176.
		this.width = width - 2 * (sheet.frames[46].width + 2);
		this.font = font;
		// textY centres one text line inside the part-51 strip: height 30 and lineHeight 14 give
		// (30 - 14) / 2 = 8.
		textY = sheet.frames[51].height;
		textY -= this.font.lineHeight;
		textY /= 2;
		animStart = -1;
	}

	/**
	 * Unloads the sheet only once, so later calls do nothing.
	 */
	public final void release() {
		if (sheet != null) {
			ResourceLoader.unloadEntry(sheet);
			sheet = null;
		}
	}

	public final void draw(Graphics g, int x, int y, int gameTime) {
		int midX = x + sheet.frames[46].width;
		int rightX = x + this.width - sheet.frames[46].width;
		int midWidth = rightX - x - sheet.frames[46].width;
		Painter.drawSprite(g, sheet, 46, false, x, y);
		Painter.tileHorizontal(g, sheet, 51, midX, midWidth, y);
		Painter.drawSprite(g, sheet, 46, true, rightX, y);
		TouchGrid.layoutCellAligned(midX, y, rightX - x - sheet.frames[46].width, sheet.frames[51].height, 4, 12, 85);
		// An animation lasts 300 game-time units. After that, animStart goes back to -1, so
		// advance accepts a new step.
		if (animStart >= 0 && gameTime - animStart > 300) animStart = -1;
		if (animStart >= 0) {
			int percent = MathUtil.toPercent(gameTime - animStart, 300);
			int textHeight = MathUtil.scale(font.lineHeight, percent);
			Painter.drawAlignedText(g, this.labels[selected], font, gameTime, 0x14, false, true, midX, y + textY, midWidth, textHeight);
		} else {
			Painter.drawAlignedText(g, this.labels[selected], font, gameTime, 0x14, true, true, midX, y + textY, midWidth, font.lineHeight);
		}
		// Shift binds looser than minus, so this halves the height difference: heights 30 and 20
		// give y + 5.
		int arrowY = y + (sheet.frames[51].height - sheet.frames[52].height >> 1);
		if (animStart >= 0 && !forward)
			Painter.drawSprite(g, sheet, 53, true, x - 2 - sheet.frames[53].width, arrowY);
		else
			Painter.drawSprite(g, sheet, 52, true, x - 2 - sheet.frames[52].width, arrowY);
		if (animStart >= 0 && forward)
			Painter.drawSprite(g, sheet, 53, false, x + width + 2, arrowY);
		else
			Painter.drawSprite(g, sheet, 52, false, x + width + 2, arrowY);
		TouchGrid.layoutCellAligned(x - 2 - sheet.frames[53].width, arrowY, sheet.frames[52].width, sheet.frames[52].height, 6, 5, 85);
		TouchGrid.layoutCellAligned(x + width + 2, arrowY, sheet.frames[52].width, sheet.frames[52].height, 7, 5, 85);
	}

	/**
	 * values must be at least as long as labels, because selected indexes labels.
	 */
	public final int current() { return values[selected]; }

	/**
	 * While an animation runs, the call changes nothing and returns the current value. Otherwise
	 * selected wraps at both ends: with three labels, going forward from 2 gives 0.
	 */
	public final int advance(boolean forward, int animStart) {
		if (this.animStart < 0) {
			if (forward && ++selected == labels.length) selected = 0;
			if (!forward && --selected < 0) selected = labels.length - 1;
			this.animStart = animStart;
			this.forward = forward;
		}
		return values[selected];
	}

	public final int getWidth() { return width; }
	public final int height()   { return sheet.frames[51].height; }
	public final int getTag()   { return tag; }

}

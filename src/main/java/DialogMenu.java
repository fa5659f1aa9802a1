/*
 * Runs a dialog that slides up from the bottom edge of a band on screen, shows wrapped text, an
 * optional face icon, hint labels or a row of up to three action icons, and reports how it was
 * closed. A caller opens it with press or pressAt, paints it each frame, forwards keys through
 * handleKey, and polls isActive and isConfirmed. paint drives the state machine: SLIDING_IN
 * becomes FINISHED_IN once fully open, and SLIDING_OUT or HIDING become FINISHED_OUT or HIDDEN
 * once collapsed to the title bar. The static load and unload pairs own the shared font and sprite
 * sheets, and those must be loaded before any instance paints.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogMenu {
	private static TextMeasurer menuFont;
	private static SpriteEntry dialogSheet, faceSheet, actionSheet;
	/**
	 * Caller-defined tag; this class only stores and returns it.
	 */
	private byte kind = -1;
	/**
	 * -1 matches none of the state constants, so a dialog that was never opened is neither active
	 * nor confirmed.
	 */
	private byte state = -1;
	/** Time at which the current state started; slide animations and label scrolling run from it. */
	private int origin;
	private String title = null;
	/** 0 if enabled, -1 if hidden, 1 if chosen. */
	private byte hintState = -1;
	private boolean noBack, softKeysHidden;
	private boolean listMode = false;
	/**
	 * Pending scroll request set by keys: -1 up, 1 down, 0 none; paint applies it once and clears
	 * it.
	 */
	private byte scrollDelta;
	/**
	 * Pairs of actionSheet frames, one pair per slot: the even index is drawn when the slot is
	 * enabled, the odd index when it is disabled.
	 */
	private int[] iconIndices;
	private boolean firstEnabled, secondEnabled, thirdEnabled;
	/**
	 * In list mode this is the 1-based chosen slot, with 0 meaning none is enabled; in the
	 * line-select branch of paint it is a 0-based line index.
	 */
	private int selected;
	private static int barHeight, menuWidth, padX, padY;
	private static boolean loaded = false;
	private boolean initialized;
	/** Background color of the main dialog. */
	private int bgColor = 0x9756aa;
	private static final byte
		SLIDING_IN = 1,
		FINISHED_IN = 2,
		SLIDING_OUT = 3,
		HIDING = 4,
		FINISHED_OUT = 5,
		HIDDEN = 6;

	public DialogMenu(byte kind) {
		this.kind = kind;
	}

	/**
	 * Paints the dialog bar and its contents, running the slide animation.
	 * @param g
	 * @param time current time
	 * @param startY
	 * @param endY
	 * @return Y of the top of the body below the title bar
	 */
	public final int
	paint(Graphics g, int time, int startY, int endY) {
		if (!initialized) TouchGrid.resetCells();

		int
			height = endY - startY,
			h = barHeight;
		// h is the painted height, from barHeight (title bar only) up to the full band height; the
		// dialog grows upward because top is endY - h.
		switch (state) {
		case SLIDING_IN:
			// Grows from barHeight to the band height over 350 ms counted from origin.
			h = MathUtil.interpolateAt(time, origin, barHeight, height, 350);
			if (h >= height) {
				state = FINISHED_IN;
				// origin is reset so the option label scroll, which uses time - origin, starts at
				// zero once the dialog is open.
				origin = time;
				h = height; // so we paint till the end
			}
			break;
		case FINISHED_IN:
		case HIDDEN:
			// The right soft key gets 95 only when there is no hint and back is allowed.
			if (!softKeysHidden) GameSystem.setSoftKeys((byte)-1,
				hasHint() ? (byte)-1 : (noBack ?
				(byte)-1 :
				(byte)95)
			);
			if (state == HIDDEN || !noBack) {
				int w = MathUtil.scale(240, 15);
				TouchGrid.layoutCellAligned(
				menuWidth - w, endY - dialogSheet.frames[26].height, w, dialogSheet.frames[26].height,
				5,
				5, 170);
			}
			if (state == FINISHED_IN) h = height;
			break;
		case SLIDING_OUT:
		case HIDING:
			// Collapses over 250 ms; HIDING ends in HIDDEN, which can be reopened, while
			// SLIDING_OUT ends in FINISHED_OUT, which isConfirmed reports.
			h = MathUtil.interpolateAt(time, origin, height, barHeight, 250);
			if (h <= barHeight) {
				h = barHeight;
				state = state == HIDING ? HIDDEN : FINISHED_OUT;
				if (!softKeysHidden) {
					// A hidden dialog gets a soft key for reopening; a confirmed one gets back the
					// keys that press saved.
					if (state == HIDDEN) GameSystem.setSoftKeys((byte)-1, (byte)1);
					else if (savedSoftKeys != null) GameSystem.setSoftKeys(savedSoftKeys[0], savedSoftKeys[1]);
				}
				origin = time;
				TouchGrid.resetCells();
			}
			break;
		}
		int top = endY - h;
		int bottom = top + h;
		// Frame 25 caps both ends of the title bar, and frame 26 is tiled across the width between
		// the caps.
		Painter.drawSprite(g, dialogSheet, 25, false, 0, top);
		Painter.tileHorizontal(g, dialogSheet, 26, dialogSheet.frames[25].width, menuWidth - (dialogSheet.frames[25].width << 1), top);
		Painter.drawSprite(g, dialogSheet, 25, true, menuWidth - dialogSheet.frames[25].width, top);
		if (title != null && title.length() > 0) {
			int titleRight = menuWidth - padY;
			// The face icon takes space at the right, so the title stops short of it by its width
			// plus padY.
			if (iconIndex >= 0) titleRight -= padY + faceSheet.frames[iconIndex].width;
			Painter.drawAlignedText(g, title, menuFont, time, 30, true, true, padX, top, titleRight - padX, dialogSheet.frames[26].height);
		}
		int y = top + dialogSheet.frames[26].height;
		int bodyTop = y;
		g.setColor(bgColor);
		g.fillRect(0, y, menuWidth, bottom - y);
		// Two pixels of space below the title bar before the body content.
		y += 2;
		if (state == FINISHED_IN) {
			// Hint labels sit at the bottom left and bottom right; bottom then moves up by a line
			// height plus 7, so the text is laid out above them.
			if (hintState >= 0) {
				String[] hints = {
						ResourceLoader.getString(3),
						ResourceLoader.getString(5)
				};
				int hintY = bottom - menuFont.lineHeight - 1;
				if (!softKeysHidden) {
					Painter.drawText(g, 1, hintY, hints[0], menuFont);
					TouchGrid.layoutCellAligned(1, hintY, menuFont.textWidth(hints[0]), menuFont.lineHeight, 4, 6, 170);
				}
				int hintX = menuWidth - menuFont.textWidth(hints[1]) - 1;
				if (!softKeysHidden) {
					Painter.drawText(g, hintX, hintY, hints[1], menuFont);
					TouchGrid.layoutCellAligned(hintX, hintY, menuFont.textWidth(hints[1]), menuFont.lineHeight, 5, 7, 170);
				}
				bottom = hintY - 6;
			}
			if (iconIndex >= 0 && faceSheet != null)
				Painter.drawSprite(g, faceSheet, iconIndex, false, menuWidth - faceSheet.frames[iconIndex].width, y - faceSheet.frames[iconIndex].height - 2);
			// Text is wrapped lazily here on the first fully open paint, and pendingText is
			// cleared so it is wrapped only once per setText.
			if (pendingText != null) {
				if (iconIndex < 0) wrappedLines = menuFont.wrapLines(pendingText, menuWidth - (padY << 1));
				else wrappedLines = menuFont.wrapLines(pendingText, menuWidth - padY - padX);
				pendingText = null;
			}
			if (listMode) {
				// Odd trailing entries were dropped in setOptions, so count is 1 to 3 slots.
				int count = iconIndices.length >> 1;
				if (!softKeysHidden) {
					GameSystem.setSoftKeys((byte)-1, GameSystem.getSoftKeyRight());
					TouchGrid.layoutCell(MathUtil.scale(menuWidth, 85), MathUtil.scale(300, 85), MathUtil.scale(menuWidth, 15), MathUtil.scale(300, 15), 5);
				}

				if (wrappedLines != null) {
					int textX, textW;
					if (iconIndex < 0) {
						textX = padY;
						textW = menuWidth - (padY << 1);
					} else {
						textX = padX;
						textW = menuWidth - (padY + padX);
					}
					int textH = (wrappedLines.length * menuFont.lineHeight) + 3;
					Painter.drawLines(g, wrappedLines, textX, y, textW, textH, menuFont, 0, true, null);
					y += textH;
				}
				int iconY;
				if (optionLabels != null) {
					// Centers the icon row in the space left below the text; with labels it also
					// leaves a label line plus 4 pixels under the icons.
					iconY = y + (bottom - y - actionSheet.frames[iconIndices[0]].height - menuFont.lineHeight - 4) / 2;
				} else {
					iconY = y + (bottom - y - actionSheet.frames[iconIndices[0]].height) / 2;
				}
				// three icon slots spread evenly over the width
				int gap = (menuWidth - actionSheet.frames[iconIndices[0]].width * 3) / 4;
				int iconX = gap;
				Painter.drawSprite(g, actionSheet, firstEnabled ? iconIndices[0] : iconIndices[1], false, iconX, iconY);
				if (firstEnabled)
					TouchGrid.layoutCell(iconX, iconY, actionSheet.frames[iconIndices[0]].width, actionSheet.frames[iconIndices[0]].height, 8);
				if (count > 1) {
					iconX += gap + actionSheet.frames[iconIndices[0]].width;
					Painter.drawSprite(g, actionSheet, secondEnabled ? iconIndices[2] : iconIndices[3], false, iconX, iconY);
					if (secondEnabled)
						TouchGrid.layoutCell(iconX, iconY, actionSheet.frames[iconIndices[2]].width, actionSheet.frames[iconIndices[2]].height, 9);

				}
				if (count > 2) {
					iconX += gap + actionSheet.frames[iconIndices[0]].width;
					Painter.drawSprite(g, actionSheet, thirdEnabled ? iconIndices[4] : iconIndices[5], false, iconX, iconY);
					if (thirdEnabled)
						TouchGrid.layoutCell(iconX, iconY, actionSheet.frames[iconIndices[4]].width, actionSheet.frames[iconIndices[4]].height, 10);
				}
				int labelY = iconY + actionSheet.frames[iconIndices[0]].height;
				// selected is 1-based in list mode; 0 (no slot enabled) shows no label.
				if (optionLabels != null && selected > 0) {
					labelY += 2;
					Painter.drawAlignedText(g, optionLabels[selected - 1], menuFont, time - origin, 30, false, true, padX, labelY, menuWidth - padX - padY, menuFont.lineHeight);
				}
			} else {
				// paint normal wrapped text, scrolling, etc
				if (wrappedLines != null) {
					int textH = wrappedLines.length * menuFont.lineHeight;
					int visible = wrappedLines.length;
					boolean arrows = false;
					// need scroll buttons?
					if (textH > bottom - y) {
						textH = bottom - y - dialogSheet.frames[54].height - 2;
						visible = Painter.getRowIndex(textH, menuFont);
						// need top button?
						if (scrollTop != 0) {
							arrows = true;
							Painter.drawSprite(g, dialogSheet, 54, false, (menuWidth - (dialogSheet.frames[54].width << 1)) / 2, bottom - dialogSheet.frames[54].height);
							TouchGrid.layoutCellAligned((menuWidth - (dialogSheet.frames[54].width << 1)) / 2, bottom - dialogSheet.frames[54].height, dialogSheet.frames[54].width, dialogSheet.frames[54].height, 2, 10, 170);
						}
						// need bottom button?
						if (scrollTop + visible < wrappedLines.length) {
							arrows = true;
							Painter.drawSprite(g, dialogSheet, 58, false, (menuWidth - (dialogSheet.frames[54].width << 1)) / 2 + dialogSheet.frames[54].width, bottom - dialogSheet.frames[54].height);
							TouchGrid.layoutCellAligned((menuWidth - (dialogSheet.frames[54].width << 1)) / 2 + dialogSheet.frames[54].width, bottom - dialogSheet.frames[54].height, dialogSheet.frames[58].width, dialogSheet.frames[58].height, 3, 11, 170);
						}
					}
					if (scrollDelta < 0) {
						// With wrapIndices set, one line is selected and moved by one, and
						// scrollTop follows to keep it visible; without it the text pages by a
						// whole window.
						if (wrapIndices != null) {
							if (--selected < 0) selected = 0;
							if (selected < scrollTop) scrollTop = selected;
						} else {
							scrollTop -= visible;
							if (scrollTop < 0) scrollTop = 0;
						}

						scrollDelta = 0;
					} else if (scrollDelta > 0) {
						if (wrapIndices != null) {
							if (++selected == wrappedLines.length) --selected;
							if (selected >= scrollTop + visible) scrollTop = (selected - visible) + 1;
						} else {
							// Example: 10 lines and 4 visible go 0, 4, 8; the next step gives 12,
							// which is at least 10, so it drops back to 8 and the last page stays.
							scrollTop += visible;
							if (scrollTop >= wrappedLines.length)
								scrollTop -= visible;
						}
						scrollDelta = 0;
					}
					// Centers the text block vertically in the space above the arrow row, or in
					// the whole body if there are no arrows.
					int textY = y + ((bottom - y - (arrows ? dialogSheet.frames[54].height + 2 : 0) - textH) >> 1);
					if (wrapIndices != null) {
						// markers on both sides of the selected line
						int lineW = menuFont.textWidth(wrappedLines[selected]);
						int lineX = (menuWidth - lineW) / 2;
						// The markers are drawn at textY + (selected - scrollTop) line heights,
						// the row of the selected line inside the window.
						int offset = (scrollTop - selected) * menuFont.lineHeight;
						Painter.drawSprite(g, dialogSheet, 16, false, lineX - (dialogSheet.frames[16].width + 2), textY - offset + (menuFont.lineHeight - dialogSheet.frames[16].height) / 2);
						Painter.drawSprite(g, dialogSheet, 16, false, lineX + lineW + 2, textY - offset + (menuFont.lineHeight - dialogSheet.frames[16].height) / 2);
					}
					int textX, textW;
					if (iconIndex < 0) {
						textX = padY;
						textW = menuWidth - (padY << 1);
					} else {
						textX = padX;
						textW = menuWidth - (padY + padX);
					}
					Painter.drawLines(g, wrappedLines, textX, textY, textW, textH, menuFont, scrollTop, true, null);
					if (hintState < 0) {
						// only one hint makes sense with a list
						int hintY = bottom - menuFont.lineHeight - 1;
						if (!softKeysHidden) {
							Painter.drawText(g, 1, hintY, ResourceLoader.getString(21), menuFont);
							// The touch cell for this hint is laid out only while initialized is
							// false.
							if (!initialized) TouchGrid.layoutCellAligned(1, hintY, menuFont.textWidth(ResourceLoader.getString(21)), menuFont.lineHeight, 4, 6, 170);
						}
					}
				} else {
					// With no text to show, a left soft key and a touch cell at the lower left are
					// offered instead.
					GameSystem.setSoftKeys((byte)10, GameSystem.getSoftKeyRight());
					TouchGrid.layoutCellAligned(0, endY - MathUtil.scale(300, 20),
						MathUtil.scale(240, 20), MathUtil.scale(300, 20), 4, 6, 170);
				}
			}
		}
		// This is the top of the body even while sliding, since it is measured from the current
		// top.
		return bodyTop;
	}

	/**
	 * Shared by every instance: the soft keys that were showing when the last dialog opened.
	 */
	private static byte[] savedSoftKeys;

	public final void
	press(int time) {
		if (!softKeysHidden) {
			// The soft keys showing now are saved before they are cleared, so they can be restored
			// when the dialog closes with a confirm.
			savedSoftKeys = new byte[] {GameSystem.getSoftKeyLeft(), GameSystem.getSoftKeyRight()};
			GameSystem.resetSoftKeys();
		}
		// Starts the open slide; paint moves the state on to FINISHED_IN.
		state = SLIDING_IN;
		origin = time;
	}

	public final void
	release(int time) {
		if (!softKeysHidden) GameSystem.resetSoftKeys();
		// A normal close that ends in FINISHED_OUT, which counts as confirmed.
		startSlide(false, time);
	}
	private void
	startSlide(boolean hide, int time) {
		state = hide ? HIDING : SLIDING_OUT;
		origin = time;
		// Touch cells from the open state are cleared so they cannot be hit while the dialog
		// slides.
		TouchGrid.resetCells();
	}

	public static final void
	load() {
		// Repeated calls do nothing until unload clears loaded.
		if (loaded) return;
		menuFont = new TextMeasurer("font_menu1.obj", "font_menu1.png");
		// If the sheet's group is not loaded yet, the group is loaded and the lookup is repeated.
		if ((dialogSheet = ResourceLoader.findEntry("dialog.obj", "dialog.png")) == null) {
			ResourceLoader.loadGroup("dialog.obj");
			dialogSheet = ResourceLoader.findEntry("dialog.obj", "dialog.png");
		}
		ResourceLoader.loadEntry(dialogSheet);
		Animation.loadMap("dialog.anm3");
		loadFace();
		// The collapsed dialog is exactly one title bar high, the height of frame 26.
		barHeight = dialogSheet.frames[26].height;
		menuWidth = 240;
		padX = padY = 2;
		loaded = true;
	}

	private static int faceRefs, actionRefs;
	public static void
	loadFace() {
		// Post-increment: only the first call (count 0) loads the sheet; later calls only raise
		// the count, matching unloadFace, which unloads when it falls back to 0.
		if (faceRefs++ > 0) return;
		if ((faceSheet = ResourceLoader.findEntry("dialog.obj", "face.png")) == null) {
			ResourceLoader.loadGroup("dialog.obj");
			faceSheet = ResourceLoader.findEntry("dialog.obj", "face.png");
		}
		ResourceLoader.loadEntry(faceSheet);
	}
	public static void
	loadActions() {
		if (actionRefs++ > 1) return;
		if ((actionSheet = ResourceLoader.findEntry("dialog.obj", "actions.png")) == null) {
			ResourceLoader.loadGroup("dialog.obj");
			actionSheet = ResourceLoader.findEntry("dialog.obj", "actions.png");
		}
		ResourceLoader.loadEntry(actionSheet);
	}
	public static void
	unloadFace() {
		// Unloads only when the count falls to 0; a negative count is set back to 0, so extra
		// calls never drive it down.
		if (--faceRefs > 0) return;
		faceRefs = 0;
		if (faceSheet == null) return;
		ResourceLoader.unloadEntry(faceSheet);
		faceSheet = null;
	}
	public static void
	unloadActions() {
		// A call with no load outstanding only clamps the count to 0; the sheet is freed when the
		// count reaches exactly 0.
		if (--actionRefs < 0) {
			actionRefs = 0;
			return;
		}
		if (actionRefs != 0) return;
		if (actionSheet == null) return;
		ResourceLoader.unloadEntry(actionSheet);
		actionSheet = null;
	}
	public static final void
	unload() {
		if (!loaded) return;
		ResourceLoader.unloadEntry(menuFont.fontTable);
		menuFont = null;
		ResourceLoader.unloadEntry(dialogSheet);
		dialogSheet = null;
		// The counts are set to 1 so each unload call below brings them to 0 and frees the sheets,
		// whatever number of loads is still counted.
		faceRefs = 1; // Simulate a load to unloadFace()
		unloadFace();
		actionRefs = 1; // Simulate a load to unloadActions()
		unloadActions();
		Animation.unloadMap("dialog.anm3");
		loaded = false;
	}
	public final void
	setTitle(String title) {
		// A null title becomes empty, which paint treats as having no title.
		if (title == null) title = "";
		this.title = title;
		menuFont.textWidth(this.title);
	}
	public final int
	getKind() {return kind;}
	public final void
	setKind(byte kind) {this.kind = kind;}
	public final void
	setText(String s) {
		if (wrapIndices != null) {
			System.out.println("Setting a text is illegal while menu is active.");
			throw new IllegalStateException();
		}
		textLines = null;
		// An empty string is treated as no text; lines are wrapped later in paint, and the scroll
		// position is reset to the top.
		if (s.length() == 0) s = null;
		pendingText = s;
		wrappedLines = null;
		scrollTop = 0;
		scrollDelta = 0;
	}
	private void
	setScrollDirection(boolean down) {
		this.scrollDelta = (byte)(down ? 1 : -1);
	}
	public final void
	setIconIndex(int iconIndex) {this.iconIndex = iconIndex;}
	public final void
	setHinted(boolean hinted) {
		// Turning hints on leaves list mode, since hints and action icons share the bottom of the
		// body.
		if (hinted) setOptions(false, false, false, false, null, null);
		hintState = (byte)(hinted ? 0 : -1);
	}
	public final byte
	getHintState() {return hintState;}
	public final boolean
	isConfirmed() {return state == FINISHED_OUT;}
	/**
	 * Active covers both open and hidden, the two states in which handleKey accepts keys.
	 */
	public final boolean
	isActive() {return state == FINISHED_IN || state == HIDDEN;}
	public final void
	pressAt(int time) {
		press(time);
		// Setting origin 350 ms back counts the open slide as already elapsed, so the dialog shows
		// fully open almost at once.
		origin = time - 350;
	}
	private String pendingText;
	private String[] wrappedLines = null;
	private int optionValue;
	private int backValue;
	private int action;
	public final void
	setOptionValue(int optionValue) {
		this.optionValue = optionValue;
	}
	public final void
	setBackValue(int backValue) {
		this.backValue = backValue;
	}
	public final int
	getOptionValue() {
		return optionValue;
	}
	public final void
	setAction(int action) {
		this.action = action;
	}
	public final int
	getAction() {
		return action;
	}
	public final int
	getSelected() {
		return selected;
	}
	public final void
	setSelected(int selected) {
		// A pending scroll is dropped so it cannot move the selection that was just set.
		this.selected = selected;
		scrollDelta = 0;
	}
	public final boolean
	hasHint() {
		return hintState >= 0;
	}
	public final void
	setOptions(boolean listMode, boolean firstEnabled, boolean secondEnabled, boolean thirdEnabled, int[] iconIndices, String[] titles) {
		// List mode needs at least one pair of icon frames; without one the dialog falls back to
		// plain text mode.
		if (listMode && (iconIndices == null || iconIndices.length < 2)) {
			setOptions(false, false, false, false, null, null);
			return;
		}
		this.listMode = listMode;
		if (listMode) {
			// Example: 5 indices give count 2, and only the first 4 are copied.
			int count = iconIndices.length >> 1;
			this.iconIndices = new int[count << 1];
			System.arraycopy(iconIndices, 0, this.iconIndices, 0, this.iconIndices.length);
			setHinted(false);
			// Labels are replaced only when there is exactly one per slot; otherwise any earlier
			// labels stay.
			if (titles != null && count == titles.length) {
				this.optionLabels = new String[count];
				System.arraycopy(titles, 0, this.optionLabels, 0, this.optionLabels.length);
			}
			this.firstEnabled = count > 0 ? firstEnabled : false;
			this.secondEnabled = count > 1 ? secondEnabled : false;
			this.thirdEnabled = count > 2 ? thirdEnabled : false;
			// The first enabled slot, counted from 1, starts selected.
			if (firstEnabled) selected = 1;
			else if (secondEnabled) selected = 2;
			else if (thirdEnabled) selected = 3;
			else selected = 0;
			return;
		}
		this.iconIndices = null;
		this.optionLabels = null;
	}
	private int iconIndex = -1;
	public final int
	getBackValue() {
		return backValue;
	}
	public static void
	handleKey(DialogMenu menu, int key, int keyState, int time) {
		// Key 42 and the left soft key -21 are folded into -6, key 35 and the right soft key -22
		// into -7, so they act the same as the two mapped soft keys.
		if (key == 42 || key == -21) key = -6;
		else if (key == 35 || key == -22) key = -7;
		// Keys are ignored unless the dialog is fully open, except that a hidden dialog still
		// accepts -7 to reopen it.
		if (menu.state != DialogMenu.FINISHED_IN && (menu.state != DialogMenu.HIDDEN || key != -7)) return;
		switch (key) {
		case -7:
			// if hidden, then open again
			if (menu.state == DialogMenu.HIDDEN) {
				menu.press(time);
				break;
			}
			// if hinted, close choosing the hint
			if (menu.hasHint()) {
				// After a confirm, hintState tells which key closed the dialog: 1 for this right
				// key, 0 for the left key or 5.
				menu.hintState = 1;
				menu.release(time);
				break;
			}
			// Without a hint the right key hides the dialog rather than confirming it, unless back
			// was disabled.
			if (!menu.noBack) menu.startSlide(true, time);
			break;
		case -6:
		case 53:// 5
			if (menu.hasHint()) {
				menu.hintState = 0;
			}
			menu.release(time);
			break;
		case 50:// 2
			menu.setScrollDirection(false);
			break;
		case 52:// 4
			// Moves left through the enabled slots and wraps around; example: from slot 1 it goes
			// to 3 if enabled, else to 2, and stays put if neither is enabled.
			switch (menu.selected) {
			case 1:
				if (menu.thirdEnabled) menu.selected = 3;
				else if (menu.secondEnabled) menu.selected = 2;
				break;
			case 2:
				if (menu.firstEnabled) menu.selected = 1;
				else if (menu.thirdEnabled) menu.selected = 3;
				break;
			case 3:
				if (menu.secondEnabled) menu.selected = 2;
				else if (menu.firstEnabled) menu.selected = 1;
				break;
			}
			break;
		case 54:// 6
			// Moves right through the enabled slots and wraps around in the same way, for example
			// from 3 to 1, else to 2.
			switch (menu.selected) {
			case 1:
				if (menu.secondEnabled) menu.selected = 2;
				else if (menu.thirdEnabled) menu.selected = 3;
				break;
			case 2:
				if (menu.thirdEnabled) menu.selected = 3;
				else if (menu.firstEnabled) menu.selected = 1;
				break;
			case 3:
				if (menu.firstEnabled) menu.selected = 1;
				else if (menu.secondEnabled) menu.selected = 2;
				break;
			}
			break;
		case 56:// 8
			menu.setScrollDirection(true);
			break;
		}
	}
	public final void
	disableBack() {noBack = true;}
	/** Clears the state and title only; kind, hints, icon and the values stay as set. */
	public final void
	reset() {
		state = -1;
		title = null;
	}
	private String[] optionLabels;
	private String[] textLines;
	private int scrollTop;
	public static SpriteEntry
	getFaceSheet() {
		return faceSheet;
	}
	private int[] wrapIndices;
	public final void
	hideSoftKeys() {softKeysHidden = true;}
	public final void
	setBgColor(int bgColor) {this.bgColor = bgColor;}
	public final void
	selectAndRelease(int selected, int time) {
		// In list mode the caller passes a 0-based slot, which is stored 1-based as handleKey and
		// paint expect.
		setSelected(listMode ? (selected + 1) : selected);
		release(time);
	}
	public final void
	markReady(boolean inited) {
		initialized = true;
	}
}

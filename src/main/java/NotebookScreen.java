/*
 * Draws and drives a notebook-styled dialog on a 240 by 300 screen that shows one of several page
 * kinds: wrapped text with one or two bottom labels, a selectable menu, a checklist, a one-line
 * message with the selected index, a thumbnail list and an on/off settings list. Callers configure
 * it with setPageType plus setText or setItems (and optionally setChecks, setBanner,
 * setGlyphImages), then call show, feed key presses through setKeyDown and call draw every frame.
 * Key presses are only stored as a pending scroll step in scrollDelta; draw applies that step to
 * the cursor and scroll position for the current page and clears it. finish marks the dialog done,
 * after which draw paints nothing and getResult reports the outcome; release frees the loaded
 * images and fonts.
 */
import javax.microedition.lcdui.Graphics;

final public class NotebookScreen {

    /**
     * Lifecycle value: it starts invalid, show moves it to STATE_SHOWN and finish to STATE_DONE;
     * isDone and draw test only for STATE_DONE.
     */
    private static final byte STATE_INVALID = (byte) -1;
    private static final byte STATE_SHOWN = (byte) 2;
    private static final byte STATE_DONE = (byte) 4;
    /**
     * Outcome reported by getResult; RESULT_CANCEL is produced only by finish on a confirm page,
     * and clear and activate put it back to RESULT_NONE.
     */
    private static final byte RESULT_NONE = (byte) -1;
    private static final byte RESULT_OK = (byte) 0;
    private static final byte RESULT_CANCEL = (byte) 1;
    /**
     * Page kinds chosen by setPageType; draw has a case for every kind except PAGE_BROWSER, which
     * clear sets and which therefore shows only the background, the header and footer sprites and
     * any banner.
     */
    private static final int PAGE_NONE = -1;

    private static final int PAGE_CONFIRM = 1;
    private static final int PAGE_TEXT = 2;
    private static final int PAGE_MENU = 3;
    private static final int PAGE_PHOTO = 4;
    private static final int PAGE_BROWSER = 5;

    private static final int PAGE_THUMBNAILS = 6;
    private static final int PAGE_SETTINGS = 7;
    private static final int PAGE_DETAILS = 8;

    /**
     * Notebook frames 1 and 2 are the header and footer, menu frames supply row, arrow and
     * thumbnail-border pieces, and glyph frames are the thumbnail pictures picked by values.
     */
    private SpriteEntry notebookImages;
    private SpriteEntry menuImages;
    private SpriteEntry glyphImages;

    private TextMeasurer menuFont;

    private TextMeasurer textFont;

    /**
     * Inner list area, inset 2 pixels from the panel on each side; computed once in the
     * constructor.
     */
    private int contentX;

    private int contentY;

    private int contentWidth;

    private int contentHeight;

    private int originX;

    private int cursorIndex;

    /**
     * Panel between header and footer; draw works on local copies of its top and height so a
     * banner can push the content down without changing these fields.
     */
    private int panelX;

    private int panelY;

    private int panelWidth;

    private int panelHeight;

    /**
     * Row for the bottom labels, one text line above the panel's last pixel row.
     */
    private int buttonY;

    private byte state = STATE_INVALID;

    /**
     * Frame at which show or finish was last called; draw subtracts it from the current frame to
     * drive the row text drawing.
     */
    private long pressTime;

    private byte result = RESULT_NONE;

    private int pageType = PAGE_NONE;

    /**
     * Text from setText waiting to be wrapped; draw turns it into items on the first confirm or
     * text frame and then clears it.
     */
    private String pendingText;

    /**
     * Rows to draw: wrapped text lines, menu labels, thumbnail names or setting names depending on
     * the page.
     */
    private String[] items = null;

    /**
     * Per-row check marks set through setChecks, parallel to values; only details pages draw them.
     */
    private boolean checked[] = null;

    /**
     * First visible row for lists and thumbnails; on the settings page it is the cursor row
     * instead.
     */
    private int scrollIndex;

    private int selectedIndex;

    /**
     * Pending scroll step of +1 or -1 stored by setKeyDown and consumed, then reset to 0, by the
     * next draw.
     */
    private int scrollDelta;

    /**
     * Frame of the last down or up press; -1 means no press yet, and it feeds the pressed-arrow
     * timing in drawScrollArrows.
     */
    private long downPressTime = -1L;

    private long upPressTime = -1L;

    /**
     * Values parallel to items: returned by getSelectedValue on menus, glyph frame indices on
     * thumbnails, and 0/1 switches on the settings page.
     */
    private int values[];

    private String captionA;

    private String captionB;

    private boolean dirty = false;

    private boolean pressed = false;

    private boolean visible = false;

    /**
     * Passed to Painter.drawLines for confirm and text pages.
     */
    private boolean wrapEnabled = true;

    private String bannerText;

    /**
     * Caller-chosen id of this dialog; clear sets it to -1 and toggleSelected applies game
     * settings only when it is 14.
     */
    private int resultCode;

    public NotebookScreen() {
        // Each sheet is fetched or registered and then loaded before any frame dimensions are read
        // below.
        notebookImages = ResourceLoader.getOrLoadEntry("notebook.obj", "notebook.png");
        ResourceLoader.loadEntry(notebookImages);
        menuImages = ResourceLoader.getOrLoadEntry("notebook2.obj", "menu_3.png");
        ResourceLoader.loadEntry(menuImages);
        menuFont = new TextMeasurer("font_menu1.obj", "font_menu1.png", false, false);
        textFont = new TextMeasurer("font_menu1.obj", "font_menu1.png");
        cursorIndex = 0;
        // Centers the panel horizontally on the 240-pixel screen using the header sprite width; a
        // 200-pixel header gives panelX = 20.
        panelWidth = notebookImages.frames[1].width;
        panelX = (240 - panelWidth) / 2;
        originX = panelX;
        panelY = 0;
        // The panel starts just below the header and ends just above the footer on the 300-pixel
        // screen: with a 30-pixel header and 40-pixel footer, panelY = 30 and panelHeight = 300 -
        // 40 - 30 = 230.
        panelY += notebookImages.frames[1].height;
        panelHeight = 300 - notebookImages.frames[2].height - panelY;
        contentX = originX + 2;
        contentWidth = panelWidth - 4;
        contentY = panelY + 2;
        // Content keeps a 2-pixel margin on every side; with the same sprites contentY = 32 and
        // contentHeight = 300 - 40 - 2 - 32 = 226.
        contentHeight = (300 - notebookImages.frames[2].height - 2) - contentY;
        buttonY = (panelY + panelHeight - 1) - textFont.lineHeight;
    }

    /**
     * Builds a menu page at once; code becomes the result code returned to the caller.
     */
    public NotebookScreen(int code, int values[], String items[]) {
        this();
        setPageType(PAGE_MENU);
        setItems(values, items);
        resultCode = code;
    }

    /**
     * Resets to a blank browser page with no text, rows or pending input; checked, bannerText,
     * state and the loaded images are left as they are.
     */
    public final void clear() {
        result = RESULT_NONE;
        resultCode = -1;
        setPageType(PAGE_BROWSER);
        pendingText = null;
        items = null;
        selectedIndex = 0;
        scrollIndex = 0;
        scrollDelta = 0;
        values = null;
        captionB = null;
        captionA = null;
        pressed = false;
        dirty = false;
        downPressTime = -1L;
        upPressTime = -1L;
        visible = false;
    }

    /**
     * An empty string is stored as null so draw skips wrapping; items becomes an empty array so
     * draw has a list to show until the wrap happens.
     */
    public final void setText(String text) {
        if (text != null && text.length() == 0)
            text = null;
        pendingText = text;
        items = new String[0];
        scrollIndex = 0;
        scrollDelta = 0;
    }

    /**
     * Clearing all four arrays first means a null argument leaves the dialog with no rows and no
     * check marks.
     */
    public final void setItems(int values[], String items[]) {
        this.items = null;
        pendingText = null;
        this.values = null;
        checked = null;
        if (values == null || items == null)
            return;
        // Both arrays are copied so the caller's later changes do not affect what is drawn; rows
        // index both arrays, so they are expected to be the same length.
        this.values = new int[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
        this.items = new String[items.length];
        System.arraycopy(items, 0, this.items, 0, items.length);
        scrollDelta = 0;
        scrollIndex = 0;
        selectedIndex = 0;
    }

    /**
     * Returns -1 when no values are set or the index is negative, otherwise the value paired with
     * the selected row.
     */
    public final int getSelectedValue() {
        if (values == null || selectedIndex < 0)
            return -1;
        else
            return values[selectedIndex];
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final byte getResult() {
        return result;
    }

    public final boolean isDone() {
        return state == STATE_DONE;
    }

    /**
     * Only records the press; the cursor or page moves on the next draw, and the stored frame lets
     * the matching scroll arrow show its pressed sprite.
     */
    public final void setKeyDown(boolean down, long frame) {
        scrollDelta = down ? +1 : -1;
        if (down)
            downPressTime = frame;
        else
            upPressTime = frame;
    }

    public final int getResultCode() {
        return resultCode;
    }

    /**
     * On a confirm page false maps to RESULT_CANCEL, on any other page false maps to RESULT_NONE,
     * and true is RESULT_OK everywhere.
     */
    public final void finish(long frame, boolean confirmed) {
        state = STATE_DONE;
        pressTime = frame;
        if (pageType == PAGE_CONFIRM)
            result = confirmed ? RESULT_OK : RESULT_CANCEL;
        else
            result = confirmed ? RESULT_OK : RESULT_NONE;
    }

    public final void setResultCode(int code) {
        resultCode = code;
    }

    /**
     * Restarts the frame count used for row text drawing and makes isVisible true until clear.
     */
    public final void show(long frame) {
        state = STATE_SHOWN;
        pressTime = frame;
        visible = true;
    }

    /**
     * Drops any pending key step so that on menu and details pages the next draw only scrolls to
     * bring this row into view.
     */
    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        scrollDelta = 0;
    }

    public final int getScrollIndex() {
        return scrollIndex;
    }

    public final void setScrollIndex(int index) {
        scrollIndex = index;
    }

    /**
     * Paints the whole screen for the current page and, as a side effect, applies any pending key
     * step, so it must run each frame for input to take effect.
     */
    public final void draw(Graphics g, int frame) {
        if (state == STATE_DONE)
            return;
        g.setColor(0x9256BE);
        g.fillRect(0, 0, 240, 300);
        Painter.drawSprite(g, notebookImages, 1, false, originX, 0);
        Painter.drawSprite(g, notebookImages, 2, false, originX, panelY + panelHeight);
        int contentTop = panelY;
        int contentHeight = panelHeight;
        int listTop = contentY;
        int listHeight = this.contentHeight;
        // The banner takes a strip of 2 + (6 + lineHeight) + 2 pixels at the panel top, and every
        // area below is moved down and shortened by that amount; with a 12-pixel line height the
        // shift is 22 pixels.
        if (bannerText != null && bannerText.length() > 0) {
            int bannerHeight = 6 + textFont.lineHeight;
            g.setColor(0x9256BE);
            g.fillRect(panelX, contentTop, panelWidth, 2 + bannerHeight + 2);
            g.setColor(0x672D68);
            g.fillRect(panelX, contentTop + 2, panelWidth, bannerHeight);
            g.setColor(0xDBABDC);
            g.fillRect(panelX, contentTop + 2, panelWidth, 2);
            g.fillRect(panelX, (contentTop + 2 + bannerHeight) - 2, panelWidth, 2);
            Painter.drawAlignedText(g, bannerText, textFont, frame, 0x1e, false, true, panelX + 2, contentTop + 5, panelWidth - 4, menuFont.lineHeight);
            int offset = 2 + bannerHeight + 2;
            contentTop += offset;
            contentHeight -= offset;
            listHeight -= offset;
            listTop += offset;
        }
        // Wrapping happens here because it needs the font and panel width; clearing pendingText
        // keeps it from being redone every frame.
        if ((pageType == PAGE_CONFIRM || pageType == PAGE_TEXT) && pendingText != null) {
            items = textFont.wrapLines(pendingText, panelWidth - 8);
            pendingText = null;
        }
        switch (pageType) {
            case PAGE_CONFIRM: {
                g.setColor(0x9256BE);
                g.fillRect(panelX, contentTop, panelWidth, contentHeight);
                // The list leaves room for one text line plus 2 pixels at the bottom for the
                // labels.
                drawList(g, listTop, (listHeight - 2) - textFont.lineHeight, items, frame);
                // Strings 3 and 5 go to the left and right ends of the label row; text and details
                // pages draw string 21 at the left instead.
                String okLabel = ResourceLoader.getString(3);
                String cancelLabel = ResourceLoader.getString(5);
                Painter.drawText(g, panelX + 1, buttonY, okLabel, textFont);
                Painter.drawText(g, (panelX + panelWidth) - 1 - textFont.textWidth(cancelLabel), buttonY, cancelLabel, textFont);
                break;
            }

            case PAGE_TEXT: {
                g.setColor(0x9256BE);
                g.fillRect(panelX, contentTop, panelWidth, contentHeight);
                drawList(g, listTop, (listHeight - 2) - textFont.lineHeight, items, frame);
                Painter.drawText(g, panelX + 1, buttonY, ResourceLoader.getString(21), textFont);
                break;
            }

            case PAGE_MENU:
            case PAGE_DETAILS: {
                int itemHeight = getItemHeight();
                // Rows are spaced 4 pixels apart, since (n - 1) << 2 is (n - 1) * 4; five 20-pixel
                // rows need 5 * 20 + 16 = 116 pixels.
                int listDrawHeight = items.length * itemHeight + (items.length - 1 << 2);
                int visibleCount = items.length;
                boolean showScroll = false;
                int menuY = listTop;
                int menuHeight = listHeight;
                int menuX = contentX;
                int menuWidth = contentWidth;
                // Details pages use the full content strip below any banner, while menus use the
                // inner list area.
                if (pageType == PAGE_DETAILS) {
                    menuY = contentTop;
                    menuHeight = contentHeight;
                    menuX = panelX + 2;
                    menuWidth = panelWidth - 4;
                }
                if (pageType == PAGE_DETAILS) {
                    g.setColor(0x9256BE);
                    g.fillRect(panelX, contentTop, panelWidth, contentHeight);
                    Painter.drawText(g, panelX + 1, buttonY, ResourceLoader.getString(21), textFont);
                    String rightLabel = ResourceLoader.getString(6);
                    Painter.drawText(g, (panelX + panelWidth) - 1 - textFont.textWidth(rightLabel), buttonY, rightLabel, textFont);
                }
                // When rows do not fit, space is set aside for the scroll sprite and only whole
                // rows are shown: with menuHeight 200, a 10-pixel scroll sprite and 20-pixel rows,
                // (200 - 10 - 3 + 4) / 24 = 7 rows.
                if (listDrawHeight > menuHeight) {
                    showScroll = true;
                    int scrollableHeight = menuHeight - menuImages.frames[9].height - 3 + 4;
                    visibleCount = scrollableHeight / (getItemHeight() + 4);
                    listDrawHeight = visibleCount * itemHeight + (visibleCount - 1 << 2);
                    drawScrollArrows(g, items.length, visibleCount, true, frame);
                }
                // A key step moves the selection by one, clamped to the row range, and scrolls
                // just enough to keep it visible; without a step the scroll still follows
                // selectedIndex, which covers setSelectedIndex calls.
                if (scrollDelta < 0) {
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = 0;
                    if (selectedIndex < scrollIndex)
                        scrollIndex = selectedIndex;
                    scrollDelta = 0;
                } else
                if (scrollDelta > 0) {
                    selectedIndex++;
                    if (selectedIndex == items.length)
                        selectedIndex--;
                    // With 7 visible rows and scrollIndex 0, moving down to row 7 sets scrollIndex
                    // to 7 - 7 + 1 = 1.
                    if (selectedIndex >= scrollIndex + visibleCount)
                        scrollIndex = (selectedIndex - visibleCount) + 1;
                    scrollDelta = 0;
                } else
                if (selectedIndex < scrollIndex)
                    scrollIndex = selectedIndex;
                else
                if (selectedIndex >= scrollIndex + visibleCount)
                    scrollIndex = (selectedIndex - visibleCount) + 1;
                // The rows are centered vertically in the space left above the scroll sprite; the
                // >> 1 halves the leftover height.
                int scrollOffset = showScroll ? menuImages.frames[9].height + 3 : 0;
                // Elapsed frames since show or finish, passed to the row text drawing.
                int glowPhase = (int)(frame - pressTime);
                int startY = menuY + (menuHeight - listDrawHeight - scrollOffset >> 1);
                int rowHeight = getItemHeight();
                // Details rows start with a checkbox sprite, so their text moves right by its
                // width and the row is inset 4 pixels on each side.
                int arrowWidth = pageType == PAGE_DETAILS ? menuImages.frames[17].width : 0;
                int inset = pageType == PAGE_DETAILS ? 4 : 0;
                int startX = menuX + inset;
                int drawWidth = menuWidth - (inset << 1);
                // Draws from the first visible row until the rows run out or the next row would
                // pass the list height computed above.
                for (int j = scrollIndex, y = startY; j < items.length && y + rowHeight <= startY + listDrawHeight; j++, y += rowHeight + 4) {
                    boolean isChecked = checked != null && checked[j];
                    boolean isSelected = j == selectedIndex;
                    if (pageType == PAGE_MENU) {
                        if (isSelected) {
                            // Menu rows are a tiled middle between a left end cap and its mirrored
                            // copy on the right; the selected row uses a different cap and tile.
                            int fillX = startX + menuImages.frames[2].width;
                            int fillWidth = drawWidth - (menuImages.frames[2].width << 1);
                            Painter.tileHorizontal(g, menuImages, 8, fillX, fillWidth, y);
                            Painter.drawSprite(g, menuImages, 2, false, startX, y);
                            Painter.drawSprite(g, menuImages, 2, true, fillX + fillWidth, y);
                            // arrows on both sides of the selected row
                            int arrowY = y + (getItemHeight() - menuImages.frames[10].height) / 2;
                            Painter.drawSprite(g, menuImages, 10, true, startX - menuImages.frames[10].width - 3, arrowY);
                            Painter.drawSprite(g, menuImages, 10, false, startX + drawWidth + 3, arrowY);
                        } else {
                            int fillX = startX + menuImages.frames[1].width;
                            int fillWidth = drawWidth - (menuImages.frames[1].width << 1);
                            Painter.tileHorizontal(g, menuImages, 7, fillX, fillWidth, y);
                            Painter.drawSprite(g, menuImages, 1, false, startX, y);
                            Painter.drawSprite(g, menuImages, 1, true, fillX + fillWidth, y);
                        }
                    } else {
                        // Details rows use their own caps and tiles, mirrored the opposite way,
                        // and then frame 18 or 17 for a checked or unchecked box.
                        if (isSelected) {
                            int fillX = startX + menuImages.frames[22].width;
                            int fillWidth = drawWidth - (menuImages.frames[22].width << 1);
                            Painter.tileHorizontal(g, menuImages, 19, fillX, fillWidth, y);
                            Painter.drawSprite(g, menuImages, 22, true, startX, y);
                            Painter.drawSprite(g, menuImages, 22, false, fillX + fillWidth, y);
                        } else {
                            int fillX = startX + menuImages.frames[23].width;
                            int fillWidth = drawWidth - (menuImages.frames[23].width << 1);
                            Painter.tileHorizontal(g, menuImages, 21, fillX, fillWidth, y);
                            Painter.drawSprite(g, menuImages, 23, true, startX, y);
                            Painter.drawSprite(g, menuImages, 23, false, fillX + fillWidth, y);
                        }
                        Painter.drawSprite(g, menuImages, isChecked ? 18 : 17, false, startX, y);
                    }
                    Painter.drawAlignedText(g, items[j], menuFont, glowPhase, 0x14, true, true, (startX + 2) + arrowWidth, y, (drawWidth - 4) - arrowWidth, rowHeight);
                }
                break;
            }

            case PAGE_PHOTO: {
                // '$' in the text is replaced by the selected index
                String s = StringUtil.replaceChar(ResourceLoader.getString(4), '$', new StringBuffer().append("").append(selectedIndex).toString());
                // The resulting single line is drawn as a list centered over the whole content
                // area.
                g.setColor(0x9256BE);
                g.fillRect(panelX, contentTop, panelWidth, contentHeight);
                drawList(g, contentTop, contentHeight, new String[] { s }, frame);
                break;
            }

            case PAGE_THUMBNAILS: {
                g.setColor(0x9256BE);
                g.fillRect(panelX, contentTop, panelWidth, contentHeight);
                // Only the background is drawn when there are no glyph values or no names.
                if (values.length == 0 || items.length == 0)
                    break;
                // Each thumbnail is a square of 55 pixels plus two border heights, with 5 pixels
                // between squares; with a 4-pixel border, three squares need 3 * 68 - 5 = 199
                // pixels.
                int itemSize = 55 + 2 * menuImages.frames[13].height;
                int totalHeight = values.length * (itemSize + 5);
                totalHeight -= 5;
                int viewHeight;
                int drawCount;
                // When they do not fit, the view stops above the scroll sprite and shows only
                // whole squares.
                if (totalHeight > contentHeight) {
                    viewHeight = contentHeight - menuImages.frames[9].height - 3;
                    drawCount = viewHeight / (itemSize + 5);
                    drawScrollArrows(g, values.length, drawCount, true, frame);
                    if (scrollDelta != 0) {
                        // thumbnails scroll a whole page at a time
                        scrollIndex += scrollDelta * drawCount;
                        scrollDelta = 0;
                        // Paging below 0 stops at 0, and paging past the end steps back one page:
                        // with 7 items and 3 per page, scrollIndex goes 0, 3, 6, and a further
                        // step to 9 returns to 6. The selection follows the top square.
                        if (scrollIndex < 0)
                            scrollIndex = 0;
                        else
                        if (scrollIndex >= values.length)
                            scrollIndex -= drawCount;
                        selectedIndex = scrollIndex;
                    }
                } else {
                    viewHeight = contentHeight;
                    drawCount = contentHeight / (itemSize + 5);
                }
                int thumbX = panelX + 10;
                Rect oldClip = Painter.getClip();
                // Squares are clipped to the view so partial borders stay off the scroll sprite;
                // the previous clip is restored after the loop.
                Painter.setClipRect(panelX, contentTop, panelWidth, viewHeight);
                int textOffset = (itemSize - textFont.lineHeight) / 2;
                int visibleThumbs = 0;
                for (int i = scrollIndex; i < scrollIndex + drawCount && i < values.length; i++) {
                    // The block of drawCount squares is centered vertically in the view, and each
                    // later square is one stride lower.
                    int thumbY = contentTop + (viewHeight - drawCount * (itemSize + 5)) / 2 + visibleThumbs * (itemSize + 5);
                    int glyphId = values[i];
                    // Each square is a light fill framed by corner sprites 15 and 16, tiled top
                    // and bottom edges 13 and 14, and tiled side edges 12.
                    g.setColor(0xD2ACF9);
                    g.fillRect(thumbX + 1, thumbY + 1, itemSize - 2, itemSize - 2);
                    Painter.drawSprite(g, menuImages, 15, false, thumbX, thumbY);
                    Painter.tileHorizontal(g, menuImages, 13, thumbX + menuImages.frames[15].width, itemSize - (menuImages.frames[15].width << 1), thumbY);
                    Painter.drawSprite(g, menuImages, 15, true, (thumbX + itemSize) - menuImages.frames[15].width, thumbY);
                    Painter.drawSprite(g, menuImages, 16, false, thumbX, (thumbY + itemSize) - menuImages.frames[16].height);
                    Painter.tileHorizontal(g, menuImages, 14, thumbX + menuImages.frames[16].width, itemSize - (menuImages.frames[16].width << 1), (thumbY + itemSize) - menuImages.frames[14].height);
                    Painter.drawSprite(g, menuImages, 16, true, (thumbX + itemSize) - menuImages.frames[16].width, (thumbY + itemSize) - menuImages.frames[16].height);
                    Painter.tileVertical(g, menuImages, 12, thumbY + menuImages.frames[15].height, itemSize - (menuImages.frames[15].height << 1), thumbX);
                    Painter.tileVertical(g, menuImages, 12, thumbY + menuImages.frames[15].height, itemSize - (menuImages.frames[15].height << 1), (thumbX + itemSize) - menuImages.frames[12].width);
                    // The glyph picked by values[i] is centered horizontally and rests on the
                    // bottom border.
                    Painter.drawSprite(g, glyphImages, glyphId, true, thumbX + (itemSize - glyphImages.frames[glyphId].width) / 2, (thumbY + itemSize) - glyphImages.frames[glyphId].height - menuImages.frames[14].height);
                    // The label is the item name, an underscore, the 1-based position and .jpg, so
                    // name x at index 2 reads x_3.jpg.
                    Painter.drawAlignedText(g, new StringBuffer().append(items[i]).append('_').append(i + 1).append(".jpg").toString(), textFont, frame, 0x1e, false, false, thumbX + itemSize + 10, thumbY + textOffset, (panelWidth - 2) - itemSize, textFont.lineHeight);
                    visibleThumbs++;
                }

                Painter.setClip(oldClip);
                break;
            }

            case PAGE_SETTINGS: {
                g.setColor(0x9256BE);
                g.fillRect(panelX, contentTop, panelWidth, contentHeight);
                // Space above the scroll sprite and its 3-pixel gap holds the settings lines.
                int menuHeight = contentHeight - (menuImages.frames[9].height + 3);
                if (scrollDelta != 0) {
                    // On this page a key step moves the cursor row by one, with 0 and items.length
                    // - 1 passed as the bounds.
                    scrollIndex = MathUtil.clamp(0, items.length - 1, scrollIndex + scrollDelta);
                    scrollDelta = 0;
                }
                if (items != null && values != null) {
                    int settingY = contentTop;
                    // Lines are one text line plus 1 pixel apart, and the block is centered in
                    // menuHeight.
                    settingY += (menuHeight - (items.length * (textFont.lineHeight + 1) - 1)) / 2;
                    int arrowY = (textFont.lineHeight - menuImages.frames[11].height) / 2;
                    for (int i = 0; i < items.length; i++) {
                        // Each line reads the name, a colon, then string 7 when the value is
                        // non-zero or string 8 when it is zero.
                        String line = new StringBuffer().append(items[i]).append(": ").append(ResourceLoader.getString(values[i] != 0 ? 7 : 8)).toString();
                        int startX;
                        // The width counts the text, a 4-pixel gap on each side and an arrow on
                        // each side; subtracting -4 below adds 4.
                        int drawWidth = textFont.textWidth(line) + 8 + menuImages.frames[11].width * 2;
                        if (drawWidth > panelWidth) {
                            startX = (panelX + menuImages.frames[11].width) - -4;
                            // A line wider than the panel starts after one arrow and 4 pixels and
                            // gets the panel width minus those margins on both sides.
                            drawWidth = (panelWidth - 8) - menuImages.frames[11].width * 2;
                        } else {
                            // With 100-pixel text and 6-pixel arrows the total is 120; in a
                            // 200-pixel panel startX = panelX + 40 + 4 + 6, and the text area
                            // shrinks back to 100 pixels.
                            startX = (panelX + (panelWidth - drawWidth) / 2) - -4 + menuImages.frames[11].width;
                            drawWidth -= 8 + menuImages.frames[11].width * 2;
                        }
                        Painter.drawAlignedText(g, line, textFont, frame, 0x14, false, true, startX, settingY, drawWidth, textFont.lineHeight);
                        // Only the cursor row is flanked by arrows.
                        if (i == scrollIndex) {
                            Painter.drawSprite(g, menuImages, 11, true, startX - 2 - menuImages.frames[11].width, settingY + arrowY);
                            Painter.drawSprite(g, menuImages, 11, false, startX + drawWidth + 2, settingY + arrowY);
                        }
                        settingY += textFont.lineHeight + 1;
                    }

                    // A visible count of 1 makes the up arrow show past the first row and the down
                    // arrow before the last.
                    if (items.length > 0)
                        drawScrollArrows(g, items.length, 1, false, frame);
                    Painter.drawText(g, panelX + 1, buttonY, ResourceLoader.getString(21), textFont);
                }
                break;
            }
        }
    }

    /**
     * Draws text rows centered in the given area starting at scrollIndex, adds scroll arrows when
     * they do not all fit, and applies a pending key step as a whole page of lines.
     */
    private void drawList(Graphics g, int y, int listHeight, String items[], long frame) {
        boolean scroll = false;
        int visibleLines = Painter.getRowIndex(listHeight, textFont);
        int startY = y;
        // When scrolling, the area is cut so it ends at the top of the scroll sprite.
        if (visibleLines < items.length) {
            scroll = true;
            if (getScrollBaseY() < y + listHeight)
                listHeight -= (y + listHeight) - getScrollBaseY();
        }
        int totalHeight = listHeight;
        // When all lines fit, the block is only as tall as the lines and is centered in the area.
        if (!scroll)
            totalHeight = items.length * textFont.lineHeight;
        visibleLines = Painter.getRowIndex(totalHeight, textFont);
        Painter.drawLines(g, items, panelX + 4, startY + (listHeight - totalHeight >> 1), panelWidth - 8, totalHeight, textFont, scrollIndex, wrapEnabled, null);
        if (scroll)
            drawScrollArrows(g, items.length, visibleLines, false, frame);
        // Paging up stops at 0; paging down past the last line steps back, so with 10 lines and 4
        // per page scrollIndex goes 0, 4, 8, and a further step to 12 returns to 8.
        if (scrollDelta < 0) {
            scrollIndex -= visibleLines;
            if (scrollIndex < 0)
                scrollIndex = 0;
            scrollDelta = 0;
        } else
        if (scrollDelta > 0) {
            scrollIndex += visibleLines;
            if (scrollIndex >= items.length)
                scrollIndex -= visibleLines;
            scrollDelta = 0;
        }
    }

    /**
     * Draws the scroll sprite centered at the bottom of the content area, then an up arrow when
     * rows are hidden above and a down arrow when rows remain past scrollIndex + visibleItems.
     */
    private void drawScrollArrows(Graphics g, int totalItems, int visibleItems, boolean thumbnails, long frame) {
        int midX = contentX + ((contentWidth - menuImages.frames[9].width) >> 1);
        int scrollY = getScrollBaseY();
        Painter.drawSprite(g, menuImages, 9, false, midX, scrollY);
        int arrowX = midX + ((menuImages.frames[9].width - menuImages.frames[3].width) >> 1);
        // an arrow shows its pressed frame for 150 ms after its key was hit
        if (scrollIndex > 0) {
            int upId = frame - upPressTime < 150L ? 5 : 3;
            Painter.drawSprite(g, menuImages, upId, false, arrowX, scrollY + 6);
        }
        if (scrollIndex + visibleItems < totalItems) {
            int downId = frame - downPressTime < 150L ? 6 : 4;
            // The down arrow sits 6 pixels above the content bottom, as the up arrow sits 6 pixels
            // below the scroll sprite's top.
            Painter.drawSprite(g, menuImages, downId, false, arrowX, ((contentY + contentHeight) - menuImages.frames[4].height) - 6);
        }
    }

    public final void setPageType(int type) {
        pageType = type;
    }

    public final boolean isConfirmPage() {
        return pageType == PAGE_CONFIRM;
    }

    public final void setGlyphImages(SpriteEntry images) {
        glyphImages = images;
    }

    /**
     * Flips the switch under the cursor between 0 and 1; with result code 14 the first switch
     * turns fast mode off when set and the second turns sound on, and both apply at once.
     */
    public final void toggleSelected() {
        if (pageType != PAGE_SETTINGS || values == null)
            return;
        values[scrollIndex] = values[scrollIndex] != 0 ? 0 : 1;
        if (resultCode == 14) {
            boolean fast = getValue(0) == 0;
            // Fast mode is changed only when it differs from the current mode.
            if (fast != GameScreen.isFast())
                GameScreen.setFastMode(fast);
            boolean sound = getValue(1) != 0;
            GameSystem.setSound(sound);
        }
    }

    /**
     * Returns -1 outside the settings page.
     */
    private int getValue(int valueIndex) {
        if (pageType != PAGE_SETTINGS)
            return -1;
        else
            return values[valueIndex];
    }

    /**
     * Ends the dialog as finish does but always leaves the result RESULT_NONE, even on a confirm
     * page.
     */
    public final void activate(int frame) {
        finish(frame, false);
        result = RESULT_NONE;
    }

    public final void setBanner(String banner) {
        bannerText = banner;
    }

    /**
     * Row height comes from the tile sprite of the page's row style.
     */
    private int getItemHeight() {
        if (pageType == PAGE_DETAILS)
            return menuImages.frames[21].height;
        else
            return menuImages.frames[7].height;
    }

    /**
     * Accepts flags only on menu and details pages and only with one flag per value; the array
     * itself is stored, so the caller's later changes show on the next draw.
     */
    public final boolean setChecks(boolean checked[]) {
        switch (pageType) {
            case PAGE_MENU:
            case PAGE_DETAILS:
                if (checked == null || values == null || checked.length != values.length)
                    return false;
                this.checked = checked;
                return true;
        }
        return false;
    }

    /**
     * Top of the scroll sprite, flush with the bottom of the content area; list heights are cut to
     * end here.
     */
    private int getScrollBaseY() {
        return contentY + contentHeight - menuImages.frames[9].height;
    }

    /**
     * Unloads both sheets and both fonts' data and drops the references draw needs, so draw must
     * not be called afterwards; the glyph sheet is not unloaded here.
     */
    public final void release() {
        ResourceLoader.unloadEntry(notebookImages);
        ResourceLoader.unloadEntry(menuImages);
        menuImages = null;
        notebookImages = null;
        ResourceLoader.unloadEntry(menuFont.fontTable);
        ResourceLoader.unloadEntry(textFont.fontTable);
        textFont = null;
        menuFont = null;
        checked = null;
        items = null;
        values = null;
    }

    public final boolean isVisible() {
        return visible;
    }

}

/*
 * Implements a modal notebook-style panel that is drawn one frame at a time and shows text pages,
 * option rows, icon cards, a price line or a toggle list, depending on `mode`. The constructor
 * loads the sprite sheets and fonts and derives every layout rectangle from frame offsets in the
 * notebook sheet. Callers fill the panel with `setItems`, `setMessage`, `setHeader` and `setMode`,
 * and they feed input through `markPress`, `select`, `close` and `choose`. `markPress` only stores
 * a pending direction in `scrollDir`. The next `paint` applies that direction, draws the panel and
 * re-registers the `TouchGrid` cells that touch input hits. `close` stores state 4, after which
 * `paint` does nothing and `isClosed` reports true, and `dispose` unloads every resource.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 显示列表、文本提示等多种样式的信息面板。
 * 根据按键修改本面板的内部状态,然后按当前模式绘制一帧图像。
 */
public final class NotebookPanel 
{
    //封闭状态
    private static final byte       CLOSE_OPEN      = -1;
    /**
     * Stored by finish(). paint and isClosed only test for the literal 4 that close() stores, so a
     * finishing panel keeps painting.
     */
    private static final byte       CLOSE_FINISHING = 2;

    //面板模式
    private static final byte       MODE_LIST_LEFT_CMD  = 1;//文字列表
    private static final byte       MODE_LIST_NPC       = 2;
    private static final byte       MODE_LIST_KEY       = 3;
    /**
     * paint shows string 4 with every '$' replaced by selectedIndex, so in this mode selectedIndex
     * is the number displayed rather than a row.
     */
    private static final byte       MODE_SELL_PRICE     = 4;
    /**
     * reset() switches to this mode. paint's switch has no case for it, so only the panel frame
     * and any header are drawn.
     */
    private static final byte       MODE_FORTUNE_TELLER = 5;
    private static final byte       MODE_LIST_ICON      = 6;
    /**
     * In this mode values holds 0/1 toggles, and scrollIndex serves as the cursor row rather than
     * a scroll offset.
     */
    private static final byte       MODE_CHECK_LIST     = 7;//选择列表
    private static final byte       MODE_LIST_LEFT_SC   = 8;
    
    //面板结果
    private static final byte       RESULT_YES          = 0;
    /**
     * Only close() in MODE_LIST_LEFT_CMD produces this. An unconfirmed close in every other mode
     * reports -1.
     */
    private static final byte       RESULT_CANCEL       = 1;

    //模式
    private int                     mode = -1;
    /**
     * The meaning is set by the caller. toggleChecked treats code 14 as the sound settings list
     * and pushes its rows into Settings and SoundPlayer.
     */
    private int                     resultCode;
    /**
     * Raw text for the two text modes. paint splits it into lines once, at listWidth - 8, and then
     * sets it back to null.
     */
    private String                  message;                  //待拆分成行的文本
    private String[]                lines                = null;     //显示的文本行
    /**
     * In list modes it is parallel to lines by index. In MODE_LIST_ICON each entry is a frame
     * index into iconSheet. In MODE_CHECK_LIST each entry is a 0/1 toggle.
     */
    private int[]                   values;                  //各行对应的数值
    /**
     * Set only by setCheckedFlags, and only when its length matches values. MODE_LIST_LEFT_SC
     * draws frame 18 for a marked row and frame 17 for an unmarked one.
     */
    private boolean[]               checked              = null;     //各行是否已标记
    private String                  altText;
    private String                  extraText;
    /**
     * In option lists this is the first visible row. drawList and the icon mode move it a page at
     * a time, and MODE_CHECK_LIST moves it one row at a time as the cursor.
     */
    private int                     scrollIndex;
    /**
     * The highlighted row. In MODE_LIST_KEY and MODE_LIST_LEFT_SC, paint scrolls so that this row
     * is always inside the visible page.
     */
    private int                     selectedIndex;
    private String                  header;                     //面板标题

    //图片
    private SpriteEntry           notebookSheet;             //日志栏箱体
    private SpriteEntry           menuSheet;                 //选择列表
    private SpriteEntry           iconSheet;                 //图标
    
    //字体
    private TextFont            menuFont;
    private TextFont            menuFontLarge;
    
    //文字编排参数
    private int                     listX;
    private int                     listY;
    private int                     listWidth;
    private int                     listHeight;
    private int                     itemX;
    private int                     itemY;
    private int                     itemWidth;
    private int                     itemHeight;
    private int                     panelX;
    private int                     panelY;
    private int                     hintY;
    
    private byte                    state = CLOSE_OPEN;
    /**
     * paint uses cmd - stateTime as the elapsed time that animates row text in the option lists.
     */
    private long                    stateTime;
    private byte                    result = -1;
    /**
     * A pending step, either -1, 0 or +1, set by markPress. The next paint of a scrolling mode
     * applies it and resets it to 0, so each press moves the list exactly once.
     */
    private int                     scrollDir;
    /**
     * drawScrollBar shows the lower arrow in its pressed frame (6) for INACTIVE time units after
     * this value; -1 means no press yet.
     */
    private long                    pressTime = -1;            //向下滚动的时间
    /**
     * drawScrollBar shows the upper arrow in its pressed frame (5) for INACTIVE time units after
     * this value.
     */
    private long                    releaseTime = -1;          //向上滚动的时间
    private boolean                 finished = false;
    /**
     * Passed to Drawer.drawLines by drawList. Nothing in this class assigns it after
     * initialisation.
     */
    private boolean                 wrapText = true;

    /**
     *   空参构造函数
     */
    public NotebookPanel() 
    {
        // Each sheet is looked up by descriptor and image name and then loaded. dispose() unloads
        // both sheets.
        notebookSheet = ResourceLoader.getOrLoadEntry("notebook.obj", "notebook.png");
        ResourceLoader.loadEntry(notebookSheet);
        menuSheet = ResourceLoader.getOrLoadEntry("notebook2.obj", "menu_3.png");
        ResourceLoader.loadEntry(menuSheet);
        // menuFontLarge renders option-row text and menuFont renders everything else. dispose()
        // unloads the sprites of both fonts.
        menuFontLarge = new TextFont("font_menu2.obj", "font_menu2.png", false,true);
        menuFont = new TextFont("font_menu1.obj", "font_menu1.png");
        FramePart part1 = notebookSheet.frames[1];
        // Frame 1 is the panel body, centred in a 360-pixel width. For example, a width of 320
        // gives panelX = 20.
        panelX = ( 360 - part1.width ) / 2; 
        panelY = 0;
        FramePart part3 = notebookSheet.frames[3];
        // The offset of frame 3 from frame 1 is carried over to the panel position. For example,
        // part3.x = 40, part1.x = 10 and panelX = 20 give itemX = 50.
        itemX = panelX + part3.x - part1.x;
        itemY = panelY + part3.y - part1.y;
        itemWidth = part3.width;
        itemHeight = part3.height;
        FramePart part2 = notebookSheet.frames[2];
        // The text/list area is derived from frame 2 in the same way as the item area above.
        listX = panelX + part2.x - part1.x;
        listY = panelY + part2.y - part1.y;
        listWidth = part2.width;
        listHeight = part2.height;
        // The baseline row for the hint strings is one font height above the last pixel row of the
        // list area.
        hintY = listY + listHeight - 1 - menuFont.height;
    }
    
    /**
     *   构造函数
     * @param resultCode    结果码
     * @param values        整型数列表
     * @param lines         行列表
     */
    public NotebookPanel(int resultCode, int[] values, String[] lines) 
    {
        // this() must run first so that the fonts and sheets exist. setItems copies the arrays and
        // zeroes the scroll and selection, and resultCode is assigned afterwards.
        this();
        mode = MODE_LIST_KEY;
        setItems(values, lines);
        this.resultCode = resultCode;
    }

    /**
     *   面板重置
     */
    public final void reset()
    {
        // header, checked, state and the loaded resources are left alone, so a panel that close()
        // has already closed still reports isClosed().
        result = -1;
        resultCode = -1;
        mode = MODE_FORTUNE_TELLER;
        message = null;
        lines = null;
        scrollIndex = 0;
        selectedIndex = 0;
        scrollDir = 0;
        values = null;
        altText = null;
        extraText = null;
        pressTime = -1;
        releaseTime = -1;
        finished = false;
    }

    /**
     * The vertical gap between option rows in MODE_LIST_KEY and MODE_LIST_LEFT_SC.
     */
    private static final int       TEXT_LINE_GAP        = 10;     //列表行距
    /**
     * The gap between icon cards in MODE_LIST_ICON.
     */
    private static final int       MARGIN               = 5;    //间距

    /**
     *   绘制窗体
     * @param g         渲染引擎
     * @param cmd       当前时间
     */
    public final void paint(Graphics g, int cmd) 
    {
        // State 4 comes from close(). A closed panel draws nothing and does not even clear the
        // touch cells.
        if (state == 4)
            return;
        // Touch cells are cleared and rebuilt every frame, so only the controls drawn in this
        // frame can be hit.
        TouchGrid.resetCells();

        //绘制面板本体
        Drawer.drawFrameClipped(g, notebookSheet, 1, false, panelX, panelY, 0, 0, 360, 600);
        // The body and command areas start as the list and item rectangles, and a header pushes
        // both down.
        int bodyY, bodyH, cmdAreaY, cmdAreaH;
        bodyY = listY;
        bodyH = listHeight; 
        cmdAreaY = itemY;
        cmdAreaH = itemHeight;

        //标题处的部分
        if (header != null && header.length() > 0) {
            // The header band is the font height plus 6, with a 2-pixel border above and below.
            // For example, a font height of 12 gives headerH = 18, so both areas move down and
            // shrink by 22 pixels.
            int headerH = 6 + menuFont.height;
            g.setColor(9590462);
            g.fillRect(listX, bodyY, listWidth, headerH + 2 + 2);
            g.setColor(6761832);
            g.fillRect(listX, bodyY + 2, listWidth, headerH);
            g.setColor(14396380);
            g.fillRect(listX, bodyY + 2, listWidth, 2);
            g.fillRect(listX, bodyY + 2 + headerH - 2, listWidth, 2);
                    Drawer.drawText(g, header, menuFont, cmd, 30, false, true, 
                            listX + 2, bodyY + 5, 
                            listWidth - 4, menuFontLarge.height);
            bodyY += headerH + 2 + 2;
            bodyH -= headerH + 2 + 2;
            cmdAreaH -= headerH + 2 + 2;
            cmdAreaY += headerH + 2 + 2;
        }
        
        // Splitting happens lazily and only once, because message is cleared afterwards. Until
        // then, lines is the empty array that setMessage stored.
        if ((mode == MODE_LIST_LEFT_CMD) || (mode == MODE_LIST_NPC)) {//列表与NPC类
            if (message != null) {
                lines = menuFont.splitLines(message, listWidth - 8);
                message = null;
            }
        }  

        //分模式绘图
        switch (mode) {

            case MODE_LIST_LEFT_CMD: {                  //列表模式
                g.setColor(9590462);           //帧区
                g.fillRect(listX, bodyY, listWidth, bodyH);            
                // The list gets the command area minus one hint line and 2 pixels, so the text
                // never overlaps the hints drawn at hintY.
                drawList(g, cmdAreaY, cmdAreaH - 2 - menuFont.height, lines,cmd);   //绘制文本行
                String leftstr = ResourceLoader.getString(3);
                String rightstr = ResourceLoader.getString(5);
                Drawer.drawString(g, listX + 1, hintY , leftstr, menuFont);
                Drawer.drawString(g, listX+listWidth-1-menuFont.stringWidth(rightstr), hintY, rightstr, menuFont);     
                SoundPlayer.play((byte) -1, (byte) -1);
                // Touch ids 4 and 5 cover the left and right hint strings. The remaining arguments
                // pass straight through to TouchGrid.
                TouchGrid.layoutCellAligned(listX + 1,  hintY - 1, menuFont.stringWidth(leftstr), menuFont.height + 2, 4, 5, 170);
                TouchGrid.layoutCellAligned(listX+listWidth-1-menuFont.stringWidth(rightstr), hintY - 1, menuFont.stringWidth(rightstr), menuFont.height + 2, 5, 5, 170);
                break;
            }
    
            case MODE_LIST_NPC: {
                g.setColor(9590462); //帧区
                g.fillRect(listX, bodyY, listWidth, bodyH);
                drawList(g, cmdAreaY, cmdAreaH - 2 - menuFont.height, lines, cmd);   //绘制文本行
                String loadinftext  = ResourceLoader.getString(21);            
                Drawer.drawString(g, listX+1, hintY, loadinftext, menuFont); 
                SoundPlayer.stop();
                // This mode has only the left hint, so only touch id 4 is registered.
                TouchGrid.layoutCellAligned(listX+1,hintY - 1 ,  menuFont.stringWidth(loadinftext), menuFont.height + 2, 4 , 5, 170);
                
                break;
            }
    
            case MODE_LIST_KEY:
            case MODE_LIST_LEFT_SC: {         //选项列表
                // The full list height is n rows plus n - 1 gaps. For example, itemHeight 30 with
                // 5 lines gives 150 + 40 = 190.
                int itemHeight = getItemHeight();
                int sumHeight = itemHeight * lines.length + (lines.length - 1) * TEXT_LINE_GAP;
                int qtyPerPage = lines.length;
                int itemsX;
                int itemsY;
                int itemsW;
                int itemsH;
                int overflow = 0;
         
                // MODE_LIST_LEFT_SC lays rows across the list area inset by 2 pixels on each side,
                // while MODE_LIST_KEY uses the item area.
                if (mode == MODE_LIST_LEFT_SC) {
                    itemsX = listX + 2;
                    itemsY = bodyY;
                    itemsW = listWidth - 4;
                    itemsH = bodyH;
                } else {
                    itemsX = itemX;
                    itemsY = cmdAreaY;
                    itemsW = itemWidth;
                    itemsH = cmdAreaH;
                }
                
                if (mode == MODE_LIST_LEFT_SC) {
                    g.setColor(9590462);   //帧区
                    g.fillRect(listX, bodyY, listWidth, bodyH);
                    String loadinftext = ResourceLoader.getString(21);
                    Drawer.drawString(g, listX + 1, hintY, loadinftext, menuFont); 
                    SoundPlayer.stop();
                    TouchGrid.layoutCellAligned(listX + 1, hintY - 1, menuFont.stringWidth(loadinftext), menuFont.height + 2, 4, 5, 85);
                    
                    String txt = ResourceLoader.getString(6);
                    Drawer.drawString(g, listX + listWidth - 1 - menuFont.stringWidth(txt), hintY, txt, menuFont);         
                    TouchGrid.layoutCellAligned(listX+listWidth-1-menuFont.stringWidth(txt), hintY - 1, menuFont.stringWidth(txt), menuFont.height + 2, 5, 5, 85);
                } else {
                    // MODE_LIST_KEY draws no hints. Instead, ids 4 and 5 cover the bottom-left and
                    // bottom-right corner rectangles computed with MathUtil.percent from 360 and
                    // 600.
                    TouchGrid.layoutCell(0, MathUtil.percent(600, 85), MathUtil.percent(360, 15), MathUtil.percent(600, 15), 4);
                    TouchGrid.layoutCell(MathUtil.percent(360, 85), MathUtil.percent(600, 85), MathUtil.percent(360, 15), MathUtil.percent(600, 15), 5);
                }
      
                // On overflow, the scroll bar (frame 9 plus 3 pixels) is reserved and the page
                // holds floor((itemsH - bar - 3 + gap) / (rowH + gap)) rows. For example, itemsH
                // 200, bar 20, gap 10 and rowH 30 give 187 / 40 = 4 rows, so sumHeight becomes
                // 150.
                if (sumHeight > itemsH) {
                    overflow = 1;
                    int actualBottomY = itemsH - menuSheet.frames[9].height - 3
                            + TEXT_LINE_GAP;
                    qtyPerPage = actualBottomY / (getItemHeight() + TEXT_LINE_GAP);
                    sumHeight = qtyPerPage * itemHeight
                            + (qtyPerPage - 1) * TEXT_LINE_GAP;
                    drawScrollBar(g, cmd);
                }
      
                // A pending step moves the selection by one row, clamped to 0..lines.length - 1,
                // and scrollIndex follows so the selection stays on the page.
                if (scrollDir < 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    if (selectedIndex < scrollIndex) {
                        scrollIndex = selectedIndex;
                    }
                    scrollDir = 0;

                } else if (scrollDir > 0) {
                    if (++selectedIndex == lines.length) {
                        --selectedIndex;
                    }
                    if (selectedIndex >= scrollIndex + qtyPerPage) {
                        scrollIndex = selectedIndex - qtyPerPage + 1;
                    }
                    scrollDir = 0;
                } else if (selectedIndex < scrollIndex) {
                    scrollIndex = selectedIndex;

                } else if (selectedIndex >= scrollIndex + qtyPerPage) {
                    scrollIndex = selectedIndex - qtyPerPage + 1;
                }

                // contY centres the visible block in the area minus the scroll bar, because the
                // shift binds after the subtractions.
                int bottomMargin = overflow != 0 ? this.menuSheet.frames[9].height + 3 : 0;
                int elapsed = (int)(cmd - stateTime);
                int contY = itemsY + (itemsH - sumHeight - bottomMargin >> 1);

                int cursorX = itemsX;
                int originY = contY;
                int tightMargin = 4;
                int itemWidth = itemsW;
                int lineHeight = getItemHeight();
                // padLeft reserves room for the check box frame, and padRight insets the row by 4
                // pixels on each side.
                int padLeft = mode == MODE_LIST_LEFT_SC ? this.menuSheet.frames[17].width : 0;
                int padRight = mode == MODE_LIST_LEFT_SC ? tightMargin : 0;
                cursorX += padRight;
                itemWidth -= padRight << 1;
                // The touch rectangle's height comes from MathUtil.percent(lineHeight, 120).
                // offsetY splits the extra height evenly above and below the row.
                int touchHeight = MathUtil.percent(lineHeight, 120);
                int offsetY = (touchHeight - lineHeight) / 2;
                int frameHeadX = cursorX;

                // Drawing stops at the end of lines, or as soon as the next row would extend past
                // the bottom of the visible block.
                for (int index = scrollIndex; index < lines.length
                        && originY + lineHeight <= contY + sumHeight; ++index, originY += lineHeight
                        + TEXT_LINE_GAP) {
                    boolean marked = checked != null && checked[index];
                    boolean selected = index == selectedIndex;

                    // Rows are drawn as three slices: mirrored end caps around a horizontal fill.
                    // A selected row uses cap 2 and fill 8 and gets arrow frame 10 outside both
                    // ends; any other row uses cap 1 and fill 7.
                    if (mode == MODE_LIST_KEY) {
                        if (selected) {
                            int centerX = cursorX + menuSheet.frames[2].width;
                            int centerW = itemWidth - (menuSheet.frames[2].width << 1);
                            Drawer.fillFrameH(g, menuSheet, 8, centerX, centerW, originY);
                            Drawer.drawFrame(g, menuSheet, 2, false, cursorX, originY);
                            Drawer.drawFrame(g, menuSheet, 2, true, centerX + centerW, originY);
                            int arrowY = originY + ((getItemHeight() - menuSheet.frames[10].height) / 2);
                            Drawer.drawFrame(g, menuSheet, 10, true, cursorX - menuSheet.frames[10].width - 3, arrowY);
                            Drawer.drawFrame(g, menuSheet, 10, false,cursorX + itemWidth + 3,arrowY);
                        } else {
                            int centerX = cursorX + menuSheet.frames[1].width;
                            int centerW = itemWidth - (menuSheet.frames[1].width << 1);
                            Drawer.fillFrameH(g, menuSheet, 7, centerX, centerW, originY);
                            Drawer.drawFrame(g, menuSheet, 1, false, cursorX, originY);
                            Drawer.drawFrame(g, menuSheet, 1, true, centerX + centerW, originY);
                        }
                    } else {
                        // MODE_LIST_LEFT_SC uses caps 22 and 23 with fills 19 and 21, then
                        // overlays the check box frame at the row's left edge.
                        if (selected) {
                            int centerX = cursorX + menuSheet.frames[22].width;
                            int centerW = itemWidth - (menuSheet.frames[22].width << 1);
                            Drawer.fillFrameH(g, menuSheet, 19, centerX, centerW, originY);
                            Drawer.drawFrame(g, menuSheet, 22, true, cursorX, originY);
                            Drawer.drawFrame(g, menuSheet, 22, false, centerX + centerW, originY);
                        } else {
                            int centerX = cursorX + menuSheet.frames[23].width;
                            int centerW = itemWidth - (menuSheet.frames[23].width << 1);
                            Drawer.fillFrameH(g, menuSheet, 21, centerX, centerW, originY);
                            Drawer.drawFrame(g, menuSheet, 23, true, cursorX, originY);
                            Drawer.drawFrame(g, menuSheet, 23, false, centerX + centerW, originY);
                        }
                        Drawer.drawFrame(g, menuSheet, marked ? 18 : 17, false, cursorX, originY);
                    }

                    // Row touch ids are the row index plus 8, so row 0 is id 8. Ids below 8 belong
                    // to the hints, arrows and scroll controls.
                    TouchGrid.layoutCell(cursorX, originY - offsetY, itemWidth, touchHeight, index + 8 );
                    Drawer.drawText(g, lines[index], menuFontLarge, elapsed,20,true, true,
                            frameHeadX + 2 + padLeft, originY, itemWidth - 4 - padLeft, lineHeight);

                }
                break;
            }
            case MODE_SELL_PRICE: {         
                // The price string is rebuilt every frame from the current selectedIndex and drawn
                // through drawList as a single line.
                String paramStr = StringUtil.replace(ResourceLoader.getString(4), '$', "" + selectedIndex);
                g.setColor(9590462);   //帧区
                g.fillRect(listX, bodyY, listWidth, bodyH);
                drawList(g, bodyY, bodyH, new String[] { paramStr }, cmd);
                break;
            }
            case MODE_LIST_ICON: {
                g.setColor(9590462);   //帧区
                g.fillRect(listX, bodyY, listWidth, bodyH);

                // Both arrays must be non-empty before icon cards are drawn. Only the background
                // is filled otherwise.
                if (values.length == 0 || lines.length == 0) {
                    break;
                }
                // The card size is 136 plus twice the height of the top-border fill frame.
                int iconSize = 136 + (menuSheet.frames[13].height * 2);
                // n cards take n card heights plus n - 1 margins.
                int sumHeight = values.length * (iconSize + MARGIN);
                sumHeight -= MARGIN;          //总行距
                int usableHeight; //可用高度
                int qtyPerPage;
                // On overflow, scrolling moves a whole page and the selection follows the first
                // visible card. For example, with 5 items and 2 per page, scrollIndex goes 0, 2,
                // 4, and the next step gives 6, which is stepped back to 4.
                if (sumHeight > bodyH) {
                    //滚动轮
                    usableHeight = bodyH - menuSheet.frames[9].height - 3;
                    qtyPerPage = (usableHeight + MARGIN) / (iconSize + MARGIN);
                    drawScrollBar(g, cmd);
                    if (scrollDir != 0) {
                        scrollIndex += scrollDir * qtyPerPage;
                        scrollDir = 0;
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                        } else if (scrollIndex >= values.length) {
                            scrollIndex -= qtyPerPage;
                        }
                        selectedIndex = scrollIndex;
                    }
                } else {
                    usableHeight = bodyH;
                    qtyPerPage = (bodyH + MARGIN) / (iconSize + MARGIN);
                }
                int iconX = listX + 10;
                FramePart oldClip = Drawer.getClip();
                // Cards are clipped to the usable height so that none overlaps the scroll bar. The
                // previous clip is restored after the loop.
                Drawer.setClip(listX, bodyY, listWidth, usableHeight);
                for (int i = 0, row = scrollIndex; row < scrollIndex
                        + qtyPerPage && row < values.length; i++, row++) {
                    // The leftover space of the page is split evenly above and below the cards,
                    // and each card sits one card size plus a margin below the previous one.
                    int beginRowY = bodyY
                            + ((usableHeight + MARGIN - qtyPerPage * (iconSize + MARGIN)) / 2)
                            + i * (iconSize + MARGIN);
                    // The value is a frame index into iconSheet, so setIconSheet must have been
                    // called before this mode is painted.
                    int itemIcon = values[row];
                    // The card is a filled box framed by corners 15 and 16, top and bottom fills
                    // 13 and 14, and side fills 12.
                    g.setColor(0xd2acf9);                                                       //框体绘制
                    g.fillRect(iconX + 1, beginRowY + 1, iconSize - 2, iconSize - 2);    
                    Drawer.drawFrame(g, menuSheet, 15, false, iconX,
                            beginRowY);
                    Drawer.fillFrameH(g, menuSheet, 13, iconX
                            + menuSheet.frames[15].width, iconSize
                            - (menuSheet.frames[15].width << 1), beginRowY);
                    Drawer.drawFrame(g, menuSheet, 15, true, iconX
                            + iconSize - menuSheet.frames[15].width,
                            beginRowY);                                                         //目标行上面部分
                    Drawer.drawFrame(g, menuSheet, 16, false, iconX,
                            beginRowY + iconSize - menuSheet.frames[16].height);
                    Drawer.fillFrameH(g, menuSheet, 14, iconX
                            + menuSheet.frames[16].width,
                            iconSize - (menuSheet.frames[16].width << 1), beginRowY
                                    + iconSize - menuSheet.frames[14].height);
                    Drawer.drawFrame(g, menuSheet, 16, true, iconX
                                    + iconSize - menuSheet.frames[16].width,
                            beginRowY + iconSize - menuSheet.frames[16].height);                   //目标行底部部分
                    Drawer.fillFrameV(g, menuSheet, 12, beginRowY
                                    + menuSheet.frames[15].height,
                            iconSize - (menuSheet.frames[15].height << 1), iconX);
                    Drawer.fillFrameV(g, menuSheet, 12, beginRowY
                                    + menuSheet.frames[15].height,
                            iconSize - (menuSheet.frames[15].height << 1), iconX
                            + iconSize - menuSheet.frames[12].width);                             //目标行两侧
                    // The icon is centred horizontally and sits on the card's bottom border.
                    Drawer.drawFrame(g, iconSheet, itemIcon, true, iconX
                            + ((iconSize - iconSheet.frames[itemIcon].width) / 2), beginRowY
                            + iconSize
                            - iconSheet.frames[itemIcon].height
                            - menuSheet.frames[14].height);
                    String name = lines[row];
                    // The label is the name, an underscore, the 1-based row number and ".jpg". For
                    // example, lines[0] = "a" gives "a_1.jpg".
                    String label = new StringBuffer().append(name).append('_').append(row + 1).append(".jpg").toString();
                    Drawer.drawText(g, label, menuFont, cmd, 30, false, false , iconX + iconSize + 10, beginRowY
                            + ((iconSize - menuFont.height) / 2), listWidth - 2 - iconSize, menuFont.height);
                }
                Drawer.restoreClip(oldClip);
                // The same bottom-corner touch cells 4 and 5 as in MODE_LIST_KEY.
                TouchGrid.layoutCell(
                        0,
                        MathUtil.percent(600, 85),
                        MathUtil.percent(360, 15),
                        MathUtil.percent(600, 15),
                        4);                              // 上
                TouchGrid.layoutCell(
                        MathUtil.percent(360, 85),
                        MathUtil.percent(600, 85),
                        MathUtil.percent(360, 15),
                        MathUtil.percent(600, 15),
                        5);   // 下
                break;
            }
            case MODE_CHECK_LIST: {
                g.setColor(9590462);   //帧区
                g.fillRect(listX, bodyY, listWidth, bodyH);
                // This local listHeight shadows the field and reserves room for the scroll bar.
                int listHeight = bodyH - (menuSheet.frames[9].height + 3);
                //滚动

                if (scrollDir != 0) {
                    // The cursor moves one row per pending step, bounded by 0 and lines.length - 1
                    // as passed to MathUtil.clamp.
                    scrollIndex = MathUtil.clamp(0, lines.length - 1, scrollIndex
                            + scrollDir);
                    scrollDir = 0;
                }
                if (lines == null || values == null) {
                    break;
                }

                // Rows are packed one font height plus 1 pixel apart, and the block is centred.
                int sumHeight = lines.length * (menuFont.height + 1) - 1;
                // The block of rows is centred in the height left after the scroll bar is
                // reserved.
                int y = bodyY + ((listHeight - sumHeight) / 2);
                // This offset centres the arrow frame 11 vertically within a text row.
                int strH = (menuFont.height - menuSheet.frames[11].height) / 2;
                for (int i = 0; i < lines.length; i++) {
                    // Each row reads as its label, ": ", then string 8 when its value is 0 and
                    // string 7 otherwise.
                    String text = new StringBuffer().append(lines[i]).append(
                            ": ").append(
                            ResourceLoader
                                    .getString((values[i] == 0) ? 8 : 7))
                            .toString();
                    // The row width includes 4 pixels of padding and one arrow frame on each side.
                    // A row wider than the list is clamped to the list; otherwise it is centred.
                    // For example, listWidth 300, text width 100 and arrow width 10 give textWidth
                    // 128, textX = listX + 100 and textW = 100.
                    int textWidth = menuFont.stringWidth(text) + 8
                            + (menuSheet.frames[11].width * 2);
                    int textX;
                    int textW;
                    if (textWidth > listWidth) {
                        textX = listX + menuSheet.frames[11].width
                                + 4;
                        textW = listWidth - 8
                                - (menuSheet.frames[11].width << 1);
                    } else {
                        textX = listX
                                + ((listWidth - textWidth) / 2)
                                + 4
                                + menuSheet.frames[11].width;
                        textW = textWidth
                                - (8 + (menuSheet
                                        .frames[11].width << 1));
                    }
                    Drawer.drawText(g , text, menuFont, cmd, 20, false, true, textX, y, textW,
                    		menuFont.height);
                    // Row touch ids are i + 8, the same scheme as the option lists.
                    TouchGrid.layoutCellChecked(textX, y, textW, menuFont.height, i + 8, 12,85);
 
                    // The cursor row gets arrows on both sides, with touch ids 6 and 7.
                    if (i == scrollIndex) {
                        Drawer.drawFrame(g, menuSheet, 11,  true, textX - 2
                                - menuSheet.frames[11].width, y + strH);
                        Drawer.drawFrame(g, menuSheet, 11,  false, textX
                                + textW + 2, y + strH);
                        //触屏格子
                        TouchGrid.layoutCellAligned(textX - 2 - menuSheet.frames[11].width, y + strH, menuSheet.frames[11].width, menuSheet.frames[11].height,6,5,255);
                        TouchGrid.layoutCellAligned(textX + textW + 2, y + strH, menuSheet.frames[11].width, menuSheet.frames[11].height,7,5,255);
                    }
                    y += menuFont.height + 1;

                }

                // The scroll bar appears whenever the list has rows, even if they all fit.
                if (lines.length > 0) {
                    drawScrollBar(g, cmd);
                }

                String leftstr = ResourceLoader.getString(21);            
                Drawer.drawString(g, listX+1,hintY,leftstr, menuFont); 
                SoundPlayer.stop();
                // The left hint registers touch id 4, with its width measured from the same
                // string.
                TouchGrid.layoutCellAligned(listX+1,hintY - 1 ,  menuFont.stringWidth(ResourceLoader.getString(21)), menuFont.height + 2, 4 , 5, 85);
                break;

            }

        }

    }

    /**
     * The number of time units, in cmd's units, for which a scroll arrow stays in its pressed
     * frame after markPress.
     */
    private static final int       INACTIVE     = 150;

    /**
     *   字符串数组渲染
     * @param g         渲染引擎
     * @param y         y坐标
     * @param height    高度
     * @param items     字符串数组
     * @param cmd       当前时间
     */
    private void drawList(Graphics g, int y, int height, String[] items, long cmd) 
    {        
        // Paging applies only when more items exist than lines fit in the height. In that case the
        // height is cut back to the scroll bar's top. Otherwise the visible height is exactly one
        // font height per item, centred in the given height.
        boolean appliedMaxItemsQty = Drawer.linesInHeight(height, menuFont) < items.length;
        if (appliedMaxItemsQty && getBottomY() < y + height) {
            height -= (y + height) - getBottomY();
        }
        int visibleHeight = (appliedMaxItemsQty) ? height : menuFont.height
                * items.length;
        int qtyPerPage = Drawer.linesInHeight(visibleHeight, menuFont);

        Drawer.drawLines(g, items, listX + 4,
                y + ((height - visibleHeight) >> 1), listWidth - 8,
                visibleHeight, menuFont, scrollIndex,wrapText,
                null);

        if (appliedMaxItemsQty) {
            drawScrollBar(g, cmd);
        }

        // Scrolling moves a page of qtyPerPage lines, and an overshoot past the end steps back.
        // For example, with 10 items and 4 per page, 8 + 4 = 12 returns to 8.
        if (scrollDir < 0) {
            if ((scrollIndex -= qtyPerPage) < 0) {
                scrollIndex = 0;
            }
            scrollDir = 0;
        } else if (scrollDir > 0) {
            if ((scrollIndex += qtyPerPage) >= items.length) {
                scrollIndex -= qtyPerPage;
            }
            scrollDir = 0;
        }
    }
    
    /**
     *   绘制滚动条及上下箭头
     * @param g     渲染引擎
     * @param cmd   当前时间
     */
    private void drawScrollBar(Graphics g, long cmd)
    {
        // The bar (frame 9) is centred in the item area at getBottomY. The upper arrow is centred
        // over the bar and registers touch id 2. The lower arrow sits at the bottom of the item
        // area and registers touch id 3.
        int x = itemX + ((itemWidth - menuSheet.frames[9].width) >> 1);
        int y = getBottomY();
        Drawer.drawFrame(g, menuSheet, 9,  false, x, y);
        x += (menuSheet.frames[9].width - menuSheet.frames[3].width) >> 1;
        Drawer.drawFrame(g, menuSheet,
                (cmd - releaseTime < INACTIVE) ? 5 : 3,  false, x, y);

        TouchGrid.layoutCellAligned(x, y, menuSheet.frames[3].width, menuSheet
                .frames[3].height,2,8,85);
        y = itemY + itemHeight - menuSheet.frames[4].height;
        Drawer.drawFrame(g, menuSheet,
                (cmd - pressTime < INACTIVE) ? 6 : 4, false, x, y);
        TouchGrid.layoutCellAligned(x, y, menuSheet.frames[4].width, menuSheet
        		.frames[4].height,3,9,85);
    }

    /**
     *   设置文本消息
     * @param text  需要设置的文本消息
     */
    public final void setMessage(String text) 
    {
        // An empty string is treated as null. lines becomes an empty array, so nothing is listed
        // until paint splits the message.
        if ((text != null) && (text.length() == 0)) {
            text = null;
        }
        message = text;
        lines = new String[0];
        scrollIndex = 0;
        scrollDir = 0;
    }

    /**
     *   设置选项
     * @param subitems   选项数组
     * @param items      附加数组
     */
    public final void setItems(int[] subitems, String[] items) 
    {
        // Everything is cleared first, including checked. If either array is null, lines and
        // values stay null. The two lengths are not compared with each other.
        message = null;
        lines = null;
        values = null;
        checked = null;
        if ((subitems == null) || (items == null)) {
            return;
        }
        values = new int[subitems.length];
        System.arraycopy(subitems, 0, values, 0, subitems.length);
        lines = new String[items.length];
        System.arraycopy(items, 0, lines, 0, items.length);
        scrollDir = 0;
        scrollIndex = 0;
        selectedIndex = 0;
    }
    
    /**
     *   获取所选选项的数值
     * @return 选中的选项值
     */
    public final int getSelectedValue() 
    {
        // Returns -1 when there are no values or the index is negative; otherwise it reads values
        // by the selected index.
        if ((values == null) || (selectedIndex < 0)) {
            return -1;
        }
        return values[selectedIndex];
    }

    /**
     *   获取选项索引
     * @return 所选选项的索引
     */
    public final int getSelectedIndex() 
    {
        return selectedIndex;
    }

    /**
     *   获取面板结果
     * @return 面板结果
     */
    public final byte getResult() 
    {
        return result;
    }
    
    /**
     *   判断面板是否已关闭
     * @return 是否已关闭
     */
    public final boolean isClosed() 
    {
        return state == 4;
    }

    /**
     *   记录滚动按键
     * @param down  是否向下滚动
     * @param cmd   当前时间
     */
    public final void markPress(boolean down, long cmd)
    {
        // Only records the step and its time. paint applies the move and animates the arrow.
        scrollDir = down ? 1 : -1;

        if (down) {
            pressTime = cmd;
        } 
        else {
            releaseTime = cmd;
        }
    }
    
    /**
     *   获取结果码
     * @return 结果码
     */
    public final int getResultCode()
    {
        return resultCode;
    }

    /**
     *   关闭窗体
     * @param cmd       当前时间
     * @param confirmed 是否确认
     */
    public final void close(long cmd, boolean confirmed)
    {
        // In MODE_LIST_LEFT_CMD an unconfirmed close yields RESULT_CANCEL; in every other mode it
        // yields -1. The touch cells are cleared immediately because paint returns early from now
        // on.
        TouchGrid.resetCells();
        state = 4;
        stateTime = cmd;
        if (mode == MODE_LIST_LEFT_CMD){
            result = confirmed ? RESULT_YES : RESULT_CANCEL;
        }
        else {
            result = confirmed ? RESULT_YES : -1;
        }
    }
    
    /**
     *   设置结果码
     * @param resultCode 结果码
     */
    public final void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    /**
     *   结束面板
     * @param cmd 当前时间
     */
    public final void finish(long cmd)
    {
        // Sets state 2, which paint and isClosed do not act on; only isFinished reflects it.
        state = CLOSE_FINISHING;
        stateTime = cmd;
        finished = true;
    }

    /**
     *   设置所选选项
     * @param index 所选选项索引
     */
    public final void setSelectedIndex(int index)
    {
        // Clears any pending step so that the next paint does not move away from the index just
        // set.
        selectedIndex = index;
        scrollDir = 0;
    }
    
    /**
     *   获取滚动选项
     * @return 滚动索引 
     */
    public final int getScrollIndex()
    {
        return scrollIndex;
    }

    /**
     *   设置滚动索引
     * @param scrollIndex 滚动索引
     */
    public final void setScrollIndex(int scrollIndex) 
    {
        this.scrollIndex = scrollIndex;
    }

    /**
     *   选中该索引条目
     * @param index 索引值
     * @param cmd   当前时间
     */
    public final void select(int index, long cmd)
    {
        // In MODE_CHECK_LIST the row becomes the cursor and its toggle flips. In any other mode,
        // selecting closes the panel with RESULT_YES.
        setSelectedIndex(index);
        if (mode == MODE_CHECK_LIST) {
            scrollIndex = index;
            toggleChecked();
        } else {
            close(cmd, true);
        }
    }
    
    /**
     *   释放资源
     */
    public final void dispose() 
    {
        // Sheets and fonts are nulled afterwards, so the panel cannot be painted again after this
        // call.
        ResourceLoader.unloadEntry(notebookSheet);
        ResourceLoader.unloadEntry(menuSheet);
        menuSheet = null;
        notebookSheet = null;

        ResourceLoader.unloadEntry(menuFontLarge.sprite);
        ResourceLoader.unloadEntry(menuFont.sprite);
        menuFont = null;
        menuFontLarge = null;

        checked = null;
        lines = null;
        values = null;
    }
    
    /**
     *   返回面板是否结束
     * @return 是否结束
     */
    public final boolean isFinished()
    {
        return finished;
    }
    
    /**
     *   设置面板模式
     * @param mode 面板模式
     */
    public final void setMode(int mode) 
    {
        // No validation is done. A value without a case in paint shows only the frame and header.
        this.mode = mode;
    }
    
    /**
     *   判断面板是否为列表模式
     * @return 判断结果
     */
    public final boolean isListMode()
    {
        return mode == MODE_LIST_LEFT_CMD;
    }

    /**
     *   设置图标
     * @param sheet 图标
     */
    public final void setIconSheet(SpriteEntry sheet)
    {
        // Required before painting MODE_LIST_ICON, whose values index this sheet's frames.
        iconSheet= sheet;
    }

    /**
     * Row indices within values for the sound settings list handled in toggleChecked.
     */
    private static final int       SOUND_INDEX          = 0;    //音效索引
    private static final int       MUSIC_INDEX          = 1;    //音乐索引
    
    /**
     *   切换选择列表内容（用于音效界面）
     */
    public final void toggleChecked() 
    {
        // Flips the toggle at the cursor row between 0 and 1. For resultCode 14, row 0 at 0 means
        // sound on, and the setting is written only when it differs; music is enabled when row 1
        // is non-zero.
        if ((mode != MODE_CHECK_LIST) || (values == null)) {
            return;
        }
        values[scrollIndex] = (values[scrollIndex] == 0) ? 1 : 0;
        if (resultCode == 14) {
            boolean enabled = getChecked(SOUND_INDEX) == 0;
            if (enabled != Settings.isSoundOn()) {
                Settings.setSoundOn(enabled);
            }
            SoundPlayer.setEnabled(getChecked(MUSIC_INDEX) != 0);
        }
    }

    /**
     *   获取选项结果
     * @param index 选项索引
     * @return 选择结果
     */
    private int getChecked(int index) 
    {
        // Returns -1 outside MODE_CHECK_LIST; otherwise it reads the toggle without a bounds
        // check.
        if (mode != MODE_CHECK_LIST) {
            return -1;
        }
        return values[index];
    }
    
    /**
     *   关闭面板且不返回结果
     * @param cmd 当前时间
     */
    public final void choose(int cmd) 
    {
        // Overwriting the result makes it -1 in every mode, including MODE_LIST_LEFT_CMD, where
        // close(cmd, false) would have given RESULT_CANCEL.
        close(cmd, false);
        result = -1;
    }
    
    /**
     *   设置面板头
     * @param header 要设置的面板头
     */
    public final void setHeader(String header) 
    {
        this.header = header;
    }
    
    /**
     *   获取标签页的高度
     * @return 标签页的高度
     */
    private int getItemHeight()
    {
        // Row height comes from the middle fill frame of the current row style: frame 21 for
        // MODE_LIST_LEFT_SC, frame 7 otherwise.
        if (mode == MODE_LIST_LEFT_SC) {
            return menuSheet.frames[21].height;
        } else {
            return menuSheet.frames[7].height;
        }
    }
    
    /**
     *   设置结果选项数组
     * @param checked 结果选项数组
     * @return 结果
     */
    public final boolean setCheckedFlags(boolean[] checked)
    {
        // Accepted only in the two option-list modes and only after setItems, since the length
        // must match values. The array is stored by reference, not copied.
        switch (mode) {
            case MODE_LIST_KEY:
            case MODE_LIST_LEFT_SC: {
                if ((checked == null) || (values == null)
                        || (checked.length != values.length)) {
                    return false;
                }
                this.checked = checked;
                return true;
            }
            default: {
                break;
            }
        }
        return false;
    }
    
    /**
     *   获取滚动条的y坐标
     * @return 滚动条的y坐标
     */
    private int getBottomY()
    {
        // The top of the scroll bar, placed so that frame 9 ends at the bottom of the item area.
        return itemY + itemHeight - menuSheet.frames[9].height;
    }
}

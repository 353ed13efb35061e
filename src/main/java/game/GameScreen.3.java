package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {

    /** Mode for menu : normal item list. */
    private final static int MNU_NORMAL = 0;

    /** Mode for menu : scrolling text. */
    private final static int MNU_TEXT   = 1;

    /** Mode for menu : scoreboard. */
    private final static int MNU_SCORES = 2;

    /** Mode for menu : player name input section. */
    private final static int MNU_NAMES  = 3;

    /** Gauge slot segments count. */
    private final static int GAGSLOT_COUNT = 8;

    public static int[] palette;
    public static int frameCounter;
    public static int cursor2;
    public static final byte[] tileData;
    public static final byte[] paletteData;
    public static byte[] imageData;
    public static byte[] soundData;
    public static int lineHeight;
    public static int frameCounter2;
    public static Player[] players;
    public static PlayerListener playerListener;
    public static int currentEffect;
    public static Font fontMedium;
    public static Font largeFont;
    public static int gaugeLevel;
    public static int clipY;
    public static int bonusTimer;
    public static int bestScore3;
    public static int worldTime;
    public static int charCount;
    public static int enemyCount;
    public static int bulletCount;
    public static int boxWidth;
    public static int averageFrameTime;

    /** Active settings: [0] sound on/off, [1] volume 0-64. */
    public static byte[] settings;
    public static short[] flagTable;
    public static boolean busy;
    public static boolean paused2;

    /** Screen labels for current language. */
    public static String[] labels;
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream bufferIn;
    public static DataInputStream dataIn;
    public static boolean paused3;
    public static boolean exitRequested2;
    public static boolean gameOver2;
    public static boolean inTransition;

    /** Menu ids of the opened menu stages. */
    public static int[] menuIds;

    /** Saved cursor positions of the opened menu stages. */
    public static int[] enemyStats;

    /** Item ids shown in the current menu. */
    public static int[] itemIndices;

    /** Index of the current menu stage in menuIds. */
    public static int chartWidth;

    /** Selected item. */
    public static int cursor;

    /** Number of items in the current menu. */
    public static int cursorRow;

    /** Menu type. */
    public static int menuType;
    public static int health;

    /** First item row shown. */
    public static int armor;

    /** First text line shown. */
    public static int scrollOffset;

    /** Number of visible item rows. */
    public static int gold;

    /** Player names. */
    public static String[] playerNames;

    /** Name input row: -2 = title, -1 = reset entry, 0.. = names. */
    public static int dialogIndex;
    public static int ballX;
    public static int ballY;
    public static int boardH;

    /** First row of the names list shown. */
    public static int editOffset;

    /** Number of name rows that fit on screen. */
    public static int editRows;
    public static int startIndex;
    public static int maxPlayers;
    public static byte[] leftImage;
    public static byte[] letterChars;
    public static int nameScroll;

    /** Scoreboard currently loaded. */
    public static int adState;

    /** Scoreboard numbers: score, rank, level, time, owner id (10 each). */
    public static int[] enemyHealth;

    /** Scoreboard strings: names and extra texts (10 each). */
    public static String[] hints;

    /** Number of text lines per page. */
    public static int fadeLevel2;

    /** Number of laid out text lines. */
    public static int lineCount;

    /** Number of text pages. */
    public static int bestScore;

    /** Last first line that can be scrolled to. */
    public static int entryLimit;

    /** Line style attributes. */
    public static int[] itemFlags;

    /** Line contents. */
    public static String[] itemNames;

    /** Line right-hand contents. */
    public static String[] descriptionTable;

    /** Set once the text layout is done. */
    public static boolean musicOn;
    public static int maxLineWidth;
    public static int potionCount;

    /** Text layout parameters, kept for a later layout. */
    public static int cueIndex;
    public static String dialogText;
    public static int bombCount;
    public static int arrowCount;
    public static int busyFlag;

    /** Compared with Integrity.checks; members return early on a mismatch. */
    public static int checkValue0 = 24390;
    public static int checkValue1 = 3853;
    public static int checkValue2 = 47937;
    public static int checkValue3 = 16937;
    public static int checkValue4 = 57536;
    public static int checkValue5 = 47288;
    public static int checkValue6 = 45882;
    public static int checkValue7 = 39812;

    /**
     * Resolve the entries and attributes of the current menu stage from the
     * menu data.
     */
    private static void refreshMenu() {
        if (checkValue0 != Integrity.checks[0]) {
            return;
        }
        int menuId = menuIds[chartWidth];
        // flagTable[390 + menuId] is the offset of the menu entry at 295 + offset: type, health,
        // then fields whose meaning depends on the type.
        short entryBase = flagTable[390 + menuId];
        menuType = flagTable[295 + entryBase];
        health = flagTable[295 + (entryBase + 1)];
        cursorRow = 0;
        armor = 0;
        if (menuType == MNU_NORMAL) {
            // Field 2 counts item slots from field 3. Slots of -1 and items with flagB 2 are
            // skipped, so cursorRow can be below that count.
            for (int k = 3; k < flagTable[295 + (entryBase + 2)] + 3; k++) {
                short itemId;
                if ((itemId = flagTable[295 + (entryBase + k)]) != -1) {
                    if (flagTable[409
                            + (itemId * 4 + 2)] != 2) {
                        itemIndices[cursorRow] = itemId;
                        cursorRow++;
                    }
                }
            }
        } else if (menuType == MNU_TEXT) {
            String text = "";
            short textType = flagTable[295 + (entryBase + 2)];
            short textIndex = flagTable[295 + (entryBase + 3)];
            switch (textType) {
                case 1 : {
                    text = labels[textIndex];
                    if (menuId == 3) {
                        text = text + "\n\n" + labels[42];
                    }
                    break;
                }
                case 2 : {
                    if (textIndex < 256) {
                        // Scoreboard of this stage
                        text = scoresToString(textIndex);
                    }
                    break;
                }
                default :
                    break;
            }
            // Height runs from y 37 to 10 pixels above the softkey row; a softkey font 16 high
            // gives 207 - 16 - 47 = 144 pixels.
            layoutText(0, text, 166,
                    207 - getFontHeight(1024) - 4 - 6 - 37,
                    false);

            scrollOffset = 0;
            // A text screen counts as one row; scrolling moves scrollOffset instead.
            cursorRow = 1;
        } else if (menuType == MNU_NAMES) {
            maxPlayers = flagTable[295 + (entryBase + 2)];
            // cursorRow is still 0, so the title item lands in itemIndices[0].
            itemIndices[cursorRow] = flagTable[295 + (entryBase + 4)];
            if (playerNames == null) {
                playerNames = new String[6];
            }
            dialogIndex = -2;
            ballX = 1;
            ballY = -1;
            boardH = worldTime;
            editOffset = -2;
            editRows = (207 - getFontHeight(1024) - 4 - 6 - 37)
                    / getFontHeight(0);
            // Bytes 0-50 and the next 11 bytes of resource 0; popScreen frees both when leaving
            // this screen.
            letterChars = loadBytes(0, 0, 51, (byte[]) null);
            leftImage = loadBytes(0, 51, 11, (byte[]) null);
            byte nameCount = 0;
            byte[] data;
            // Record layout: one byte count, then that many UTF names.
            if ((data = readRecord("mrgdefnames")) != null) {
                try {
                    bufferIn = new ByteArrayInputStream(data);
                    dataIn = new DataInputStream(bufferIn);
                    nameCount = dataIn.readByte();
                    for (int k = 0; k < nameCount; k++) {
                        playerNames[k] = dataIn.readUTF();
                    }
                    bufferIn = null;
                    dataIn = null;
                } catch (Exception ignored) {
                }
            }

            // Slots from nameCount to 5 get default names numbered from nameCount + 1. A read
            // failing partway leaves unread slots below nameCount as they were.
            for (int k = nameCount; k < 6; k++) {
                playerNames[k] = new StringBuffer("Playman").append(k + 1).toString();
            }
        } else if (menuType == MNU_SCORES) {
            handleSlotB(menuId);
        }
        updateMenuTarget(menuId);
    }

    /**
     * Enter a new menu stage.
     *
     * @param menuId menu id
     */
    private static void pushScreen(final int menuId) {
        if (checkValue1 != Integrity.checks[1]) {
            return;
        }
        // chartWidth -1 means no stage is open, so there is no cursor to save.
        if (chartWidth >= 0) {
            enemyStats[chartWidth] = cursor;
        }
        chartWidth++;
        menuIds[chartWidth] = menuId;
        cursor = 0;
        refreshMenu();
    }

    /**
     * Leave a menu stage and go back one step.
     */
    private static void popScreen() {
        if (checkValue1 != Integrity.checks[1]) {
            return;
        }

        // menuType still describes the stage being left; refreshMenu below replaces it.
        if (menuType == MNU_NAMES) {
            letterChars = null;
            leftImage = null;
        }
        // Requires chartWidth of at least 1; restores the cursor saved when this stage was
        // entered.
        chartWidth--;
        cursor = enemyStats[chartWidth];
        refreshMenu();
    }

    /**
     * Draw up and down arrows for scrolling menus.
     *
     * @param upVisible true if up-arrow should be drawn.
     * @param downVisible true if down-arrow should be drawn.
     */
    private static void drawScrollArrows(final boolean upVisible, final boolean downVisible) {
        if (checkValue0 != Integrity.checks[0]) {
            return;
        }

        if (paused2) {
            return;
        }
        int y = 207
                - getFontHeight(1024)
                + (getFontHeight(0) >> 1);
        int halfHeight, halfWidth = halfHeight = getFontHeight(0) >> 1;
        // Black triangles first, then white ones one pixel right and one up, giving a shadow.
        graphics.setColor(0x000000);
        if (upVisible) {
            // A line height of 12 puts the up arrow's base at y-1 from x 82 to 94 and its tip at
            // y-7.
            fillTriangle(88 - halfWidth, y - 1, 88, y - halfHeight - 1,
                    88 + halfWidth, y - 1);
        }
        if (downVisible) {
            fillTriangle(88 - halfWidth, y + 1, 88, y + halfHeight + 1,
                    88 + halfWidth, y + 1);
        }
        y--;
        graphics.setColor(0xFFFFFF);
        if (upVisible) {
            fillTriangle(89 - halfWidth, y - 1, 89,
                    y - halfHeight - 1, 89 + halfWidth, y - 1);
        }
        if (downVisible) {
            fillTriangle(89 - halfWidth, y + 1, 89, y + halfHeight + 1,
                    89 + halfWidth, y + 1);
        }
    }

    /**
     * Draw left and right arrows for a menu item with selectable values.
     *
     * @param left true when left arrow should be drawn.
     * @param right true when right arrow should be drawn.
     */
    private static void drawSideArrows(final boolean left, final boolean right) {
        if (checkValue3 != Integrity.checks[3]) {
            return;
        }

        if (paused2) {
            return;
        }
        int y = 207
                - getFontHeight(1024)
                + (getFontHeight(0) >> 1);
        // halfWidth is halfHeight + 1 when halfHeight is even, else halfHeight: 6 gives 7, 5 gives
        // 5.
        int halfHeight, halfWidth = (halfHeight = getFontHeight(0) >> 1) & 1;
        if (halfWidth == 0) {
            halfWidth = halfHeight + 1;
        } else {
            halfWidth = halfHeight;
        }
        graphics.setColor(0x000000);
        if (left) {
            fillTriangle(87, y - halfHeight, 88 - halfWidth, y ,
                    87, y + halfHeight);
        }
        if (right) {
            fillTriangle(88 + 1, y - halfHeight, 88 + halfWidth,
                    y ,
                    88 + 1, y + halfHeight);
        }
        y--;
        graphics.setColor(0xFFFFFF);
        if (left) {
            fillTriangle(88, y - halfHeight, 89
                     - halfWidth, y ,
                    88, y + halfHeight);
        }
        if (right) {
            fillTriangle(88 + 2, y - halfHeight,
                    89 +  halfWidth, y,
                    88 + 2, y + halfHeight);
        }
    }

    /**
     * Draw the softkey labels.
     *
     * @param leftKey label index of the left softkey, or -1.
     * @param rightKey label index of the right softkey, or -1.
     * @see #paintMenu()
     */
    private static void drawSoftKeys(final int leftKey, final int rightKey) {
        if (checkValue5 != Integrity.checks[5]) {
            return;
        }

        if (paused2) {
            return;
        }
        gaugeLevel = 0;
        graphics.setColor(0xFFFFFF);
        if (leftKey != -1) {
            // Anchor 20 is TOP|LEFT at x 2 and 24 is TOP|RIGHT at x 174; -1 leaves that side
            // empty.
            drawText(1024, labels[leftKey], 1 + 1,
                    207 - getFontHeight(1024),
                    20);
        }
        if (rightKey != -1) {
            drawText(1024, labels[rightKey],
                    174,
                    207 - getFontHeight(1024),
                    24);
        }
    }

    /** Paint the menu. */
    private static void paintMenu() {
        if (checkValue4 != Integrity.checks[4]) {
            return;
        }

        // The screen is 176 x 208: x 88 is the center, y 37 the top of the content area and 207
        // the bottom row.
        setClipRect(0, 0, 176, 208);
        if (inTransition) {
            drawMenu();
            int pos = 0;
            graphics.setColor(0x7F7F7F);
            drawItemList(0, 5, 37,
                    nameScroll*fadeLevel2);

            boolean up = false;
            if (nameScroll > 0) {
                up = true;
            }

            boolean down = false;
            if (nameScroll < bestScore - 1) {
                down = true;
            }
            drawScrollArrows(up, down);

            drawSoftKeys(24, 25);

            return;
        }
        if (gameOver2) {

            drawIntro();
            drawSoftKeys(93, -1);
            return;
        }
        exitRequested2 = true;

        drawMenu();
        int y = 37;
        int leftSoftKey = -1;
        int spare = 0;
        boolean up = false, down = false;

        // Label 66 when an earlier stage exists to go back to, else 30 or 29 depending on paused3.
        int rightSoftKey = chartWidth > 0
                ? 66
                : (paused3 ? 30 : 29);

        switch (menuType) {
            case MNU_NORMAL : {
                // Normal menu: show items in current list.
                int row = armor;
                for (; row < cursorRow && row - armor < gold; row++) {
                    // Each item is four shorts at flagTable[409 + id*4]: kind, flagA, flagB and
                    // label index.
                    int idx = itemIndices[row] << 2;
                    short kind = flagTable[409 + idx];
                    short flagA = flagTable[409 + (idx + 1)];
                    short flagB = flagTable[409 + (idx + 2)];
                    short labelIndex = flagTable[409 + (idx + 3)];
                    String label = labels[labelIndex];
                    int color = 0x7F7F7F;
                    // on/off options
                    if (kind == 4) {
                        if (settings[flagA] == 1) {
                            label = label + " : " + labels[31];
                        } else {
                            label = label + " : " + labels[32];
                        }
                    }
                    // bar options
                    int labelX = 'X';
                    if (kind == 5) {
                        label = label + " : ";
                        int width = textWidth(0, label);
                        // >> binds after +, so this is 88 - (width + 44) / 2 + width. With width
                        // 60, barX is 96, the label centered at 66 spans 36-96 and the gauge spans
                        // 96-140.
                        int barX = 'X' - (width + getRowPadding() >> 1) + width;
                        labelX = barX - (width >> 1);
                        // flagA 0 reads settings[1], the level adjustVolume changes for slot 0;
                        // settings[0] is only the on/off flag.
                        if (flagA == 0) {
                            drawSlotBar(barX, y, getRowPadding(),
                                    getFontHeight(0), settings[1]);
                        } else {
                            drawSlotBar(barX, y, getRowPadding(),
                                    getFontHeight(0),
                                    settings[flagA]);
                        }
                        if (row == cursor) {
                            drawSideArrows(true, true);
                        }
                    }

                    // flagB 1 rows are drawn lighter and never set the left softkey, even under
                    // the cursor; refreshMenu already drops flagB 2 items.
                    if (flagB == 1) {
                        color = 0xBFBFBF;
                    } else if (row == cursor) {
                        color = 0xFFFFFF;
                        leftSoftKey =
                                ((kind == 4 || kind == 5)) ? 28
                                : 27;
                    }

                    gaugeLevel = 0;

                    graphics.setColor(color);
                    drawText(0, label, labelX, y, 17);
                    y += getFontHeight(0);
                }

                if (armor > 0) {
                    up = true;
                }

                if (armor < cursorRow - gold) {
                    down = true;
                }
                drawScrollArrows(up, down);

                drawSoftKeys(leftSoftKey, rightSoftKey);

                break;
            }
            case MNU_TEXT : {

                graphics.setColor(0x7F7F7F);
                drawItemList(0, 5, 37,
                        scrollOffset);

                if (scrollOffset > 0) {
                    up = true;
                }

                if (scrollOffset < entryLimit) {
                    down = true;
                }
                drawScrollArrows(up, down);

                drawSoftKeys(-1, rightSoftKey);

                break;
            }
            case MNU_SCORES : {
                handleSlotC(menuIds[chartWidth]);
                break;
            }
            case MNU_NAMES : {

                int rowY = 37;
                int row = editOffset;
                // editOffset -2 shows the title and count rows, -1 only the count row, and 0 and
                // above only names.
                if (editOffset == -2) {
                    // title row
                    if (dialogIndex == -2) {
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0x7F7F7F);
                    }
                    drawText(0, labels[flagTable[409 + (itemIndices[0] * 4 + 3)]],
                            'X', 37, 17);
                    rowY = 37 + getFontHeight(0);
                    row++;
                }
                if (editOffset <= -1) {
                    // name count row
                    if (dialogIndex == -1) {
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0x7F7F7F);
                    }
                    drawText(0, replacePlaceholder(labels[8], String.valueOf(
                            startIndex), 1),
                            'X', rowY, 17);
                    rowY = rowY + getFontHeight(0);
                    row++;
                }

                if (row < 0) {
                    row = 0;
                }
                int slot = row;
                int rowEnd = editOffset + editRows;
                // Stops at maxPlayers, at editOffset + editRows, or at the bottom of the text
                // area, whichever comes first.
                for (;
                        slot < maxPlayers && slot < rowEnd
                        && rowY < 207
                                - getFontHeight(1024)
                                - 4 - 6
                        ; slot++, rowY += getFontHeight(0)) {
                    // Slots below startIndex show stored names; the rest show labels[9] numbered
                    // from 1 at startIndex, so slot 4 with startIndex 2 shows 3.
                    String name = (slot < startIndex) ? playerNames[slot] : null;
                    if (ballX == 2 && slot == dialogIndex) {
                        name += '_';
                    } else if (name == null) {
                        name = replacePlaceholder(labels[9], String.valueOf(slot - startIndex + 1), 1);
                    }

                    if (slot == dialogIndex) {
                        graphics.setColor(0xFFFFFF);
                    } else if (slot >= startIndex) {
                        graphics.setColor(0xBFBFBF);
                    } else {
                        graphics.setColor(0x7F7F7F);
                    }
                    drawText(0, name, 'X', rowY, 17);
                }

                // With ballX 1 the left label is 27 on the title row and 28 elsewhere; other ballX
                // values use labels 56 and 57.
                int leftKey = 56, rightKey;
                if (ballX == 1) {
                    row = 0;
                    if (dialogIndex == -2) {
                        row = 1;
                    }
                    leftKey = 28 - row;
                }
                if (ballX == 1) {
                    rightKey = 66;
                } else {
                    rightKey = 57;
                }
                drawScrollArrows(true, true);
                drawSoftKeys(leftKey, rightKey);
                break;
            }
            default :
                break;
        }
    }

    /**
     * Change the volume setting and apply it.
     *
     * @param slot setting slot; only 0 (volume) is handled.
     * @param direction 100 = toggle on/off; above 0 = increase; else decrease.
     */
    private static void adjustVolume(final int slot, final int direction) {
        if (checkValue5 != Integrity.checks[5]) {
            return;
        }

        if (slot == 0) {
            if (direction == 100) {
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 64;
                }
            } else if (direction > 0) {
                // Steps of 8 give nine levels, 0 to 64; going past 64 wraps to 0 and below 0 wraps
                // to 64. A level off the 8 grid, such as 60, goes to 0 on the way up.
                settings[1] += 8;
                if (settings[1] > 64) {
                    settings[1] = 0;
                }
            } else {
                settings[1] -= 8;
                if (settings[1] < 0) {
                    settings[1] = 64;
                }
            }
            // settings[0] follows the level, so level 0 also means sound off.
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            applyVolume(settings[1]);
        }
    }

    /**
     * Width of the volume gauge.
     */
    private static int getRowPadding() {
        if (checkValue3 != Integrity.checks[3]) {
            return 0;
        }

        // Gauge width in pixels; paintMenu also uses it to center label and gauge as one block.
        return 44;
    }

    /**
     * Draw a segmented gauge.
     *
     * @param x top-left corner x.
     * @param y top-left corner y.
     * @param barWidth gauge width.
     * @param height gauge height.
     * @param level level 0-64.
     */
    private static void drawSlotBar(int x, int y, int barWidth, int height,
            int level) {
        if (checkValue6 != Integrity.checks[6]) {
            return;
        }

        // 8.8 fixed point, but the fraction is dropped before use: a 44-pixel gauge gives 44*256/8
        // = 1408, i.e. 5 pixels per segment and 40 pixels drawn.
        int slotWidth = (barWidth << 8) / GAGSLOT_COUNT;
        for (int seg = 0; seg < GAGSLOT_COUNT; seg++) {
            // level*8 >> 6 is the lit segment count: 64 lights 8, 40 lights 5, and anything under
            // 8 lights none.
            if ((level * GAGSLOT_COUNT) >> 6 > seg) {
                graphics.setColor(16754944);
            } else {
                graphics.setColor(-12303292);
            }
            // Each segment is one pixel narrower than its step, leaving a gap, and is inset one
            // pixel at top and bottom.
            graphics.fillRect(x + seg * (slotWidth >> 8), y + 1,
                    (slotWidth >> 8) - 1,
                    height - 2);
        }
    }

    /**
     * Insert a score into a scoreboard and store it. An entry with a non-zero
     * owner id replaces the same owner's lower entry and is not added when the
     * owner already has a higher one.
     *
     * @param tableId scoreboard id.
     * @param name player name.
     * @param score score.
     * @param level level reached.
     * @param age owner id, or 0.
     * @param recordSource extra text, may be null.
     * @return rank index or -1.
     */
    private static int addScore(final int tableId, final String name,
            final int score, final int level, final int age,
            final String recordSource) {
        if (checkValue1 != Integrity.checks[1]) {
            return 0;
        }

        if (adState != tableId || enemyHealth == null) {
            loadScores(tableId);
        }
        int result = -1;
        int row = 0, col = 0;

        // The entry goes in the first row with a strictly lower score, so it ranks below equal
        // scores. If no row is lower, result stays -1 and nothing is stored.
        for (; row < 10; row++) {
            if (score <= enemyHealth[row]) {
                continue;
            }

            if (age == 0) {
                // Rows row..8 move down one and row 9 drops off; all five number columns and both
                // text columns move together.
                for (int k = 10 - 2; k >= row; k--) {
                    for (col = 0; col < 5; col++) {
                        enemyHealth[k + 1 + (col * 10)] = enemyHealth[k + (col * 10)];
                    }
                    for (col = 0; col < 2; col++) {
                        hints[k + 1 + (col * 10)] = hints[k + (col * 10)];
                    }
                }
            } else {
                // look for an entry of the same owner
                int k;
                // Keeps the last row holding this owner id. Default rows have owner 0 and never
                // match a non-zero id.
                for (k = -1, col = 0; col < 10; col++) {
                    if (enemyHealth[col + 40] == age) {
                        k = col;
                    }
                }

                // No entry of this owner: shift as for an anonymous score. An owner entry above
                // row stops the insert with -1, and one exactly at row is overwritten in place.
                if (k == -1) {
                    for (k = 10 - 2; k >= row; k--) {
                        for (col = 0; col < 5; col++) {
                            enemyHealth[k + 1 + (col * 10)] = enemyHealth[k + (col * 10)];
                        }
                        for (col = 0; col < 2; col++) {
                            hints[k + 1 + (col * 10)] = hints[k + (col * 10)];
                        }
                    }
                } else if (k < row) {
                    // previous entry is higher, keep it.
                    break;
                } else if (k > row) {
                    // shift over the previous entry
                    for (k--; k >= row; k--) {
                        // Rows row..k-1 move down one, overwriting the owner's old entry at k;
                        // rows below k stay put.
                        for (col = 0; col < 5; col++) {
                            enemyHealth[k + 1 + (col * 10)] = enemyHealth[k + (col * 10)];
                        }
                        for (col = 0; col < 2; col++) {
                            hints[k + 1 + (col * 10)] = hints[k + (col * 10)];
                        }
                    }
                }
            }
            enemyHealth[row] = score;
            // Temporary rank; the loop below rewrites every rank.
            enemyHealth[row + 10] = row;
            enemyHealth[row + 20] = level;
            enemyHealth[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            enemyHealth[row + 40] = age;
            hints[row] = name;
            // Extra text is stored as "" rather than null because writeUTF cannot write null; a
            // null name makes saveScores fail and return false.
            hints[row + 10] = recordSource == null ? "" : recordSource;
            result = row;
            break;
        }

        if (result < 0) {
            return -1;
        }
        // update rankings
        row = 1;
        int prevScore = -1;
        for (col = 0; col < 10; col++) {
            // Equal consecutive scores share a rank only when the later entry has a non-zero
            // owner. Scores 500, 500, 400 with an owner on the second give ranks 1, 1, 3; without
            // one they give 1, 2, 3.
            if (enemyHealth[col] == prevScore && enemyHealth[col + 40] != 0) {
                enemyHealth[col + 10] = row;
            } else {
                enemyHealth[col + 10] = col + 1;
                row = col + 1;
                prevScore = enemyHealth[col];
            }
        }

        saveScores();
        return result;
    }

    /**
     * Load a scoreboard from the record store, or reset it when it is missing.
     *
     * @param state scoreboard id.
     * @return true if a record was found.
     */
    private static boolean loadScores(final int state) {
        if (checkValue3 != Integrity.checks[3]) {
            return false;
        }

        boolean fail = false;
        byte[] data;
        // Allocated once, 5 number columns and 2 text columns of 10 rows, and shared by all
        // boards.
        if (enemyHealth == null) {
            enemyHealth = new int[5 * 10];
            hints = new String[2 * 10];
        }
        adState = state;
        // Record name is "420" followed by the board id, the same name saveScores writes.
        if ((data = readRecord(new StringBuffer("420").append(adState).toString())) != null) {

            try {
                bufferIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bufferIn);
                // Reads 50 ints then 20 UTF strings, the order saveScores writes them; both must
                // change together.
                for (int k = 0; k < enemyHealth.length; k++) {
                    enemyHealth[k] = dataIn.readInt();
                }
                for (int k = 0; k < hints.length; k++) {
                    hints[k] = dataIn.readUTF();
                }
                bufferIn = null;
                dataIn = null;
                // True whenever a record exists, even if reading fails partway; values not reached
                // keep their previous contents.
                fail = true;
            } catch (Exception ignored) {
                fail = true;
            }
        } else {
            // A missing board is filled with defaults and stored at once, and false is returned.
            resetScores(state);
        }
        return fail;
    }

    /**
     * Store the loaded scoreboard in the record store.
     *
     * @return true if it was stored.
     */
    private static boolean saveScores() {
        if (checkValue1 != Integrity.checks[1]) {
            return false;
        }

        // adState below 0 means no board is loaded, so nothing is written.
        if (adState < 0) {
            return false;
        }
        boolean saved = false;
        byte[] data = null;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            for (int k = 0; k < enemyHealth.length; k++) {
                dataOut.writeInt(enemyHealth[k]);
            }
            for (int k = 0; k < hints.length; k++) {
                dataOut.writeUTF(hints[k]);
            }
            data = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            saved = writeRecord(new StringBuffer("420").append(adState).toString(), data);
        } catch (Exception ignored) {
        }
        return saved;
    }

    /**
     * Reset and store all five scoreboards.
     */
    private static void saveAllScores() {
        if (checkValue2 != Integrity.checks[2]) {
            return;
        }

        // Each reset switches adState to its board, so the caller's id is put back afterwards.
        int savedState = adState;

        for (int k = 0; k < 5; k++) {
            resetScores(k);
        }

        adState = savedState;
    }

    /**
     * Fill a scoreboard with its default entries and store it.
     */
    private static void resetScores(final int state) {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }

        if (enemyHealth == null) {
            enemyHealth = new int[5 * 10];
            hints = new String[2 * 10];
        }
        adState = state;

        // Default rows take score from getStepOffset, level from getArgbColor and name from
        // getCreditName. They have ranks 1 to 10, owner 0 and empty extra text.
        for (int k = 0; k < 10; k++) {
            enemyHealth[k + 10] = k + 1;
            enemyHealth[k] = getStepOffset(state, k);
            enemyHealth[k + 20] = getArgbColor(state, k);
            hints[k] = getCreditName();
            enemyHealth[k + 30] = (int) (System.currentTimeMillis() / 1000L);
            enemyHealth[k + 40] = 0;
            hints[k + 10] = "";
        }
        saveScores();
    }

    /**
     * Scoreboard as text, one rank, name and score per line.
     */
    private static String scoresToString(int state) {
        if (checkValue1 != Integrity.checks[1]) {
            return null;
        }

        if (adState != state) {
            loadScores(state);
        }
        StringBuffer ts = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            // Each row starts with 0x14 to select style 20 and has 0x15 between "rank name" and
            // score. layoutText then shows them as the left and right parts of one line.
            ts.append('\u0014');
            ts.append(enemyHealth[k + 10])
                    .append(' ')
                    .append(hints[k])
                    .append('\u0015')
                    .append(enemyHealth[k]);
        }
        return ts.toString();

    }

    /**
     * Break a text into lines that fit the given width. Characters 0x14, 0x15
     * and 0x16 switch the line style; with style 20, 0x15 splits a line into a
     * left and a right part.
     */
    private static void layoutText(int fontId, String source, int width,
            int height,
            boolean remember) {
        if (checkValue6 != Integrity.checks[6]) {
            return;
        }

        if (remember) {
            // Save params for later recalculation
            cueIndex = fontId;
            dialogText = source;
            bombCount = width;
            arrowCount = height;
        }

        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        // Styles 17, 20 and 24 equal the Graphics anchors TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
        int style = 17;

        // Clear old layout
        for (int k = 0; k < 100; k++) {
            itemNames[k] = null;
            descriptionTable[k] = null;
        }
        System.gc();

        // Start new layout
        potionCount = width;
        // At least one line per page, even when height is under one line; with 0 the page-count
        // loop below would never end.
        fadeLevel2 = height / getFontHeight(fontId);
        if (fadeLevel2 < 1) {
            fadeLevel2 = 1;
        }
        lineCount = 0;
        String special = null;
        int specialAt = -1;
        boolean hasText = false;
        // Only the low 32 bits of the clock are kept; casting the difference back to int still
        // gives the elapsed milliseconds when those bits wrap.
        int fsttime = (int) System.currentTimeMillis();
        musicOn = false;

        for (; pos < source.length(); pos++) {
            // While paused3 is false, startLoading runs at most once per 250 ms of layout work.
            if (!paused3
                    && (int) (System.currentTimeMillis() - fsttime) > 250) {
                startLoading();
                fsttime = (int) System.currentTimeMillis();
            }
            boolean lineDone = true;
            boolean splitWord = false;
            int lineEnd = pos;
            int nextStyle = -1;
            char c;
            // A newline leaves lineDone true with lineEnd at pos, so it ends the line without
            // being part of it; "\n\n" yields an empty line.
            if ((c = source.charAt(pos)) != '\n') {
                if (c == '\u0014') {
                    nextStyle = 20;
                } else if (c == '\u0016') {
                    nextStyle = 17;
                } else if (c == '\u0015') {
                    // Only the first 0x15 of a style-20 line splits it: the text so far becomes
                    // the left part and the mark counts as a space for wrapping. Any other 0x15
                    // switches to style 24 the way 0x14 and 0x16 switch styles.
                    if (style == 20 && specialAt < 0) {
                        special = source.substring(lineStart + 1, pos);
                        specialAt = pos;
                        lineDone = false;
                        c = ' ';
                    } else {
                        nextStyle = 24;
                    }
                } else {
                    hasText = true;
                    lineDone = false;
                }
            }
            // A style character before any text on the line changes the style at once and is
            // skipped by moving lineStart past it. After text, it ends the line and the new style
            // starts on the next line.
            if (!hasText && nextStyle != -1) {
                style = nextStyle;
                lineDone = false;
                nextStyle = -1;
                lineStart++;
            } else if (!lineDone
                    && textWidth(fontId, source.substring(lineStart + 1, pos + 1)) >= potionCount) {
                lineDone = true;
                // A split line that grows too wide breaks at the split mark. The left part is
                // emitted alone and the right part continues on the next line in style 24.
                if (specialAt >= 0) {
                    lineEnd = specialAt;
                    specialAt = -1;
                    nextStyle = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // With no space to break at, the word is cut: the line keeps the characters
                    // before pos - 1, and splitWord moves lineStart back so the next line restarts
                    // at pos - 1.
                    lineEnd = pos - 1;
                    splitWord = true;
                }
            }
            if (c == ' ') {
                lastSpace = pos;
            }
            // The last character closes the final line even without a newline; an empty source
            // leaves lineCount at 0.
            if (!lineDone && pos == source.length() - 1) {
                lineDone = true;
                lineEnd = source.length();
            }

            if (lineDone) {
                // A split still pending here means the line ended at a newline, a style character
                // or the end of text. The left part goes to itemNames, the right part to
                // descriptionTable, and the style is -65535.
                if (specialAt >= 0) {
                    itemNames[lineCount] = special;
                    descriptionTable[lineCount] = source.substring(specialAt + 1, lineEnd);
                    itemFlags[lineCount] = -65535;
                    specialAt = -1;
                } else {
                    itemNames[lineCount] = source.substring(lineStart + 1, lineEnd);
                    itemFlags[lineCount] = style;
                }
                lineStart = lineEnd;
                // The loop's pos++ then resumes just after the break character, which is dropped
                // from both lines.
                pos = lineEnd;
                if (splitWord) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (nextStyle != -1) {
                    style = nextStyle;
                }
                int lineWidth;
                // maxLineWidth is never reset here, so it keeps the widest line of all layouts so
                // far.
                if ((lineWidth
                        = textWidth(fontId, itemNames[lineCount - 1]))
                        > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        // Pages round up: 23 lines at 9 per page give 3 pages and an entryLimit of 14. With fewer
        // lines than a page, entryLimit is negative and nothing scrolls down.
        bestScore = 0;
        while (bestScore * fadeLevel2 < lineCount) {
            bestScore++;
        }
        entryLimit = lineCount - fadeLevel2;
        musicOn = true;
        System.gc();
    }
}

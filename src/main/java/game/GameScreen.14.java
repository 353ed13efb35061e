package game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] numbers;
    public static int frame;
    public static int keyCode;
    public static int keyFlags;
    public static final byte[] tableData;
    public static final byte[] levelData;
    public static int stateTimer;
    public static Image[] images;
    public static int cursor;
    public static boolean[] flags;
    public static Sound[] sounds;
    public static Font font;
    public static int offsetX;
    public static int offsetY;
    public static int loopCounter;
    public static int frameDelta;
    public static boolean blinkOn;
    public static short[] settings;
    public static boolean running;
    public static byte language;
    public static boolean repaintNeeded;
    public static String[] texts;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean sessionView;
    public static boolean loaded;
    public static GameMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static boolean started;
    public static boolean visible;
    public static boolean finished;
    public static int pendingState;
    public static int nextState;
    public static int playerCount;
    public static int[] scoreTable;
    public static String[] scoreNames;
    public static int timeSeconds;
    public static int dateDay;
    public static int dateMonth;
    public static int dateYear;
    public static int timeZoneOffset;
    public static int screenMode;
    public static int sessionState;
    public static int sessionStage;
    public static Player[] players;
    public static byte[] playerOrder;
    public static int[] playerBest;
    public static int[] playerPoints;
    public static int[] playerTotals;
    public static int[] newEntryRanks;
    public static int tableIndex;
    public static int firstRow;
    public static boolean sessionFlag;
    public static int recordValue;
    public static boolean newRecord;
    public static int attemptCount;
    public static boolean resumed;
    public static int gameType;
    public static int currentPlayer;
    public static int roundNumber;
    public static String inputText;
    public static int menuIndex;
    public static int menuCount;
    public static int selection;
    public static int itemX;
    public static int itemY;
    public static int itemWidth;
    public static int itemHeight;
    public static int scrollOffset;
    /**
     * Each method below returns early, doing nothing, unless its guard equals the matching
     * Integrity.tokens entry.
     */
    public static int guard1 = 3853;
    public static int guard2 = 47937;
    public static int guard3 = 16937;
    public static int guard5 = 47288;
    public static int guard6 = 45882;

    // Resets the score list view and scrolls to the first relevant row.
    private static void resetScoreView() {
        if (guard2 != Integrity.tokens[2]) {
            return;
        }
        firstRow = 0;
        if (sessionView) {
            if (screenMode == 10) {
                tableIndex = 0;
            } else {
                tableIndex = gameType;
            }
        }
        if (!sessionView || screenMode == 8 || screenMode == 10) {
            loadScoreTable(tableIndex);
        }
        scrollOffset = 0;
        if (screenMode == 8 || screenMode == 10 || screenMode == 13 || screenMode == 7 || screenMode == 9 || screenMode == 11) {
            int startRow = 0;
            if (screenMode != 8 && screenMode != 10) {
                // Scroll to the first player in playerOrder who has not retired. If all six are
                // retired, this stays at row 0.
                for (int k = 0; k < 6; k++) {
                    if (!players[playerOrder[k]].retired) {
                        startRow = k;
                        break;
                    }
                }
            } else {
                // This starts from the first player's rank and keeps the smallest other rank that
                // is not -1. It assumes newEntryRanks[0] is a valid row.
                startRow = newEntryRanks[0];
                for (int k = 1; k < playerCount; k++) {
                    if (newEntryRanks[k] != -1 && newEntryRanks[k] < startRow) {
                        startRow = newEntryRanks[k];
                    }
                }
            }
            // scrollOffset is 8.8 fixed point. With row height 33 and startRow 2 it becomes 66<<8
            // = 16896, which puts that row at the top.
            scrollOffset += startRow * ((uiMetric(0) * 3 >> 1) * 2 + 3) << 8;
        }
    }

    // Draws the scrollable score list with its header and footer.
    private static void drawScoreView() {
        if (guard5 != Integrity.tokens[5]) {
            return;
        }
        int globalFlag = 0;
        if (!sessionView || screenMode == 10 || screenMode == 8) {
            globalFlag = 1;
        }
        int showGlobal = globalFlag;
        int rowCount;
        // Rows are (uiMetric(0)*3>>1)*2+3 pixels tall and the list area runs from y=31 to
        // 207-uiMetric(1024). The limit is the rows that do not fit, minus the partial leftover,
        // in 8.8 fixed point. With row height 33 and area 156, 4 rows fit with 24 pixels left, so
        // 10 rows give ((10-4)*33-24)<<8 = 174<<8.
        int maxScroll = ((rowCount = globalFlag != 0 ? 10 : 6) - (207 - uiMetric(1024) - 31) / ((uiMetric(0) * 3 >> 1) * 2 + 3))
                * ((uiMetric(0) * 3 >> 1) * 2 + 3) - (207 - uiMetric(1024) - 31
                - (207 - uiMetric(1024) - 31) / ((uiMetric(0) * 3 >> 1) * 2 + 3) * ((uiMetric(0) * 3 >> 1) * 2 + 3)) << 8;
        if (isKeyDown(131100)) {
            scrollOffset -= frameDelta << 5;
        }
        if (isKeyDown(131102)) {
            scrollOffset += frameDelta << 5;
        }
        // The upper clamp runs before the lower one, so a negative limit from a short list ends at
        // 0.
        if (scrollOffset >= maxScroll) {
            scrollOffset = maxScroll;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        int titleIcon = 14;
        String title;
        if (screenMode == 11) {
            title = texts[68];
        } else if (screenMode == 9) {
            title = texts[67];
        } else if (screenMode == 13) {
            title = replaceArg(texts[74], new StringBuffer().append(roundNumber).toString(), 1);
            titleIcon = 14 + tableIndex;
        } else if (screenMode == 7) {
            title = texts[75];
            titleIcon = 14 + tableIndex;
        } else if (screenMode == 8) {
            title = texts[76];
            titleIcon = 14 + tableIndex;
        } else if (screenMode == 10) {
            title = texts[76];
        } else {
            title = texts[43 + tableIndex];
            titleIcon = 14 + tableIndex;
        }
        int row = GameScreen.firstRow;
        int rowY = 31 - (scrollOffset >> 8);
        while (rowY < 207 - uiMetric(1024) && row < rowCount) {
            // Rows that end above the header area are skipped without drawing but still advance
            // row and y.
            if (rowY <= 31 - ((uiMetric(0) * 3 >> 1) * 2 + 3)) {
                rowY += (uiMetric(0) * 3 >> 1) * 2 + 3;
                row++;
                continue;
            }
            int playerIndex = row;
            // Session lists are ranked through playerOrder. Global lists index scoreTable
            // directly.
            if (sessionView && showGlobal == 0) {
                playerIndex = playerOrder[row];
            }
            // In the global table, scoreTable holds the shown rank at row+10, an icon byte in the
            // top 8 bits of row+20, the value in its low 24 bits, and a timestamp at row+30.
            String rankText = new StringBuffer().append(showGlobal != 0 ? scoreTable[row + 10] : row + 1).toString();
            String nameText = showGlobal != 0 ? scoreNames[row] : players[playerIndex].name;
            String[] args = {rankText, nameText};
            String line = formatArgs(texts[54], args);
            int value = -1;
            String valueText = null;
            int icon;
            if (sessionView && screenMode != 8 && screenMode != 10) {
                icon = 19 + players[playerIndex].icon;
            } else {
                icon = 19 + (scoreTable[row + 20] >> 24 & 0xff);
            }
            if (sessionView && screenMode != 8 && screenMode != 10) {
                if (screenMode != 13 && screenMode != 7) {
                    if (screenMode == 9 || screenMode == 11) {
                        value = players[playerIndex].points;
                    }
                } else {
                    value = players[playerIndex].score;
                    if (gameType == 1) {
                        // For gameType 1 the time is negated before formatting with the flag set,
                        // as in table 1 of the global list.
                        valueText = formatValue(-players[playerIndex].time, true);
                    } else {
                        valueText = formatValue(players[playerIndex].time, false);
                    }
                }
            } else {
                // This branch only runs with showGlobal set, so playerIndex equals row here.
                value = scoreTable[row + 20] & 0xffffff;
                if (tableIndex == 0) {
                    value = scoreTable[row];
                    int timestamp;
                    splitTimestamp(timestamp = scoreTable[playerIndex + 30]);
                    // The zone offset is computed once, using the date of the first timestamp
                    // shown, and cached in seconds; -1 means it is not yet known. The second split
                    // then yields local date fields for formatDate.
                    if (timeZoneOffset == -1) {
                        timeZoneOffset = TimeZone.getDefault().getOffset(1, dateYear, dateMonth - 1, dateDay, 1, timeSeconds * 1000) / 1000;
                    }
                    splitTimestamp(timestamp + timeZoneOffset);
                    valueText = formatDate(texts[23]);
                } else if (tableIndex == 1) {
                    // This table stores negated values, so it is negated back before formatting
                    // with the flag set.
                    valueText = formatValue(-scoreTable[row], true);
                } else {
                    valueText = formatValue(scoreTable[row], false);
                }
            }
            int color = 8355711;
            // Slots at or past playerCount are drawn in the lighter colour.
            if ((screenMode == 13 || screenMode == 7 || screenMode == 9 || screenMode == 11) && playerIndex >= playerCount) {
                color = 12566463;
            }
            if (screenMode == 8 || screenMode == 10) {
                for (int k = 0; k < playerCount; k++) {
                    // New entries flash on alternate blinkOn phases.
                    if (newEntryRanks[k] == row && blinkOn) {
                        color = 16754944;
                    }
                }
            }
            drawRow(line, color, icon, value, valueText, rowY);
            if (row == 0) {
                drawDivider(rowY - 3, true);
            }
            rowY += (uiMetric(0) * 3 >> 1) * 2 + 3;
            row++;
            // After the last row (10 global, 6 session) a closing divider is drawn.
            if (showGlobal != 0 && row == 10 || showGlobal == 0 && row == 6) {
                drawDivider(rowY, false);
            }
        }
        // Fill the unused space below the rows so earlier frames do not show through.
        if (rowY < 207 - uiMetric(1024)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, rowY, 176, 207 - uiMetric(1024) - rowY);
        }
        drawHeader(titleIcon, title, false);
        if (!sessionView && blinkOn) {
            drawSprite(35, 0, 104, 6, 4);
            drawSprite(35, 176, 104, 10, 0);
        }
        graphics.setColor(screenMode == 9 ? 12566463 : 16754944);
        drawHLine(0, 207 - uiMetric(1024) - 4, 176);
        graphics.setColor(16777215);
        drawHLine(0, 207 - uiMetric(1024) - 4 + 1, 176);
        graphics.setColor(8355711);
        drawHLine(0, 207 - uiMetric(1024) - 4 + 2, 176);
        graphics.setColor(12566463);
        fillGradient(0, 207 - uiMetric(1024) - 4 + 3, 176, 208 - (207 - uiMetric(1024) - 4) - 3, 12566463, 8355711, 8);
        boolean canScrollUp = false;
        if (scrollOffset > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (scrollOffset < maxScroll) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    // Key handling for the score list: back, previous and next table.
    private static void handleScoreKeys(int keyEvent) {
        if (guard5 != Integrity.tokens[5]) {
            return;
        }
        if (isKeyEvent(keyEvent, 43)) {
            changeState(12, 1);
            return;
        }
        if (isKeyEvent(keyEvent, 131096)) {
            // Tables 0 to 4 wrap in both directions.
            if (--tableIndex < 0) {
                tableIndex = 4;
            }
            resetScoreView();
            return;
        }
        if (isKeyEvent(keyEvent, 131098)) {
            if (++tableIndex >= 5) {
                tableIndex = 0;
            }
            resetScoreView();
        }
    }

    private static String getSignature() {
        if (guard5 != Integrity.tokens[5]) {
            return null;
        }
        return "Zed";
    }

    private static int categoryBase(int type, int rank) {
        if (guard1 != Integrity.tokens[1]) {
            return 0;
        }
        switch (type) {
            case 0:
                // Each type is linear in rank. For example, type 0 at rank 2 gives 940-86 = 854.
                // Type 1 is negative and unknown types give 0.
                return 940 - rank * 43;
            case 1:
                return -(9770 + rank * 230);
            case 2:
                return 8674 - rank * 213;
            case 3:
                return 1829 - rank * 27;
            case 4:
                return 9848 - rank * 247;
            default:
                return 0;
        }
    }

    private static int encodedCategoryBase(int type, int rank) {
        if (guard3 != Integrity.tokens[3]) {
            return 0;
        }
        // Type 0 and unknown types encode nothing, so the result is just 0xf000000. Type 1 is
        // encoded from the positive magnitude.
        int value = 0;
        switch (type) {
            case 1:
                value = encodeTypeOne(9770 + rank * 230);
                break;
            case 2:
                value = encodeTypeTwo(8674 - rank * 213);
                break;
            case 3:
                value = encodeTypeThree(1829 - rank * 27);
                break;
            case 4:
                value = encodeTypeFour(9848 - rank * 247);
                break;
            default:
                break;
        }
        int encoded;
        // Bits 24 to 27 are always set on the result.
        return encoded = value | 0xf000000;
    }

    // Stores the running session in the "brokk" record.
    private static void saveSession() {
        if (guard6 != Integrity.tokens[6]) {
            return;
        }
        // Only sessions in state 1 or 2 are stored.
        if (sessionState != 2 && sessionState != 1) {
            return;
        }
        Object record = null;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(playerCount);
            // The type is stored minus one. loadSession reads it back unchanged and adds 1 where
            // it tests or loads by type.
            dataOut.writeInt(gameType - 1);
            dataOut.writeInt(sessionState);
            dataOut.writeInt(currentPlayer);
            dataOut.writeInt(roundNumber);
            dataOut.writeInt(screenMode);
            dataOut.writeInt(sessionStage);
            dataOut.writeInt(recordValue);
            dataOut.writeBoolean(newRecord);
            dataOut.writeInt(attemptCount);
            dataOut.writeBoolean(sessionFlag);
            // The field order here must match loadSession exactly. All six slots are written, and
            // rating is only written for slots at or past playerCount.
            for (int index = 0; index < 6; index++) {
                Player player = players[index];
                dataOut.writeUTF(player.name);
                dataOut.writeInt(player.points);
                dataOut.writeInt(player.score);
                dataOut.writeInt(player.time);
                dataOut.writeInt(player.icon);
                if (index >= playerCount) {
                    dataOut.writeInt(player.rating);
                }
                dataOut.writeInt(playerTotals[index]);
                dataOut.writeInt(playerPoints[index]);
            }
            // Which trailing block is written depends on the type, and the reader chooses the same
            // block.
            if (gameType != 1) {
                for (int index = 0; index < 6; index++) {
                    dataOut.writeInt(playerBest[index]);
                }
            } else {
                writeExtraScores();
            }
            byte[] bytes = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            saveRecord("brokk", bytes);
            // These entries are only set after a complete write. Any exception skips both the
            // record and the entries.
            setEntry(23, 3, 1);
            setEntry(24, 3, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Restores a session saved by saveSession().
    private static void loadSession() {
        if (guard2 != Integrity.tokens[2]) {
            return;
        }
        byte[] bytes;
        if ((bytes = loadRecord("brokk")) == null) {
            return;
        }
        // This entry is cleared as soon as a record exists, even if reading it fails afterwards.
        settings[411] = 0;
        try {
            byteIn = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(byteIn);
            playerCount = dataIn.readInt();
            gameType = dataIn.readInt();
            sessionState = dataIn.readInt();
            currentPlayer = dataIn.readInt();
            roundNumber = dataIn.readInt();
            screenMode = dataIn.readInt();
            sessionStage = dataIn.readInt();
            recordValue = dataIn.readInt();
            newRecord = dataIn.readBoolean();
            attemptCount = dataIn.readInt();
            sessionFlag = dataIn.readBoolean();
            for (int index = 0; index < 6; index++) {
                Player player;
                (player = players[index]).name = dataIn.readUTF();
                player.points = dataIn.readInt();
                player.score = dataIn.readInt();
                player.time = dataIn.readInt();
                player.icon = dataIn.readInt();
                // Slots past the saved playerCount are marked retired and carry an extra rating
                // field.
                if (index >= playerCount) {
                    player.retired = true;
                    player.rating = dataIn.readInt();
                }
                playerTotals[index] = dataIn.readInt();
                playerPoints[index] = dataIn.readInt();
            }
            if (gameType + 1 != 1) {
                for (int index = 0; index < 6; index++) {
                    playerBest[index] = dataIn.readInt();
                }
            } else {
                readExtraScores();
            }
            byteIn = null;
            dataIn = null;
        } catch (Exception e) {}
        // Mode 1 reloads the current record from the score table instead of the saved one and
        // clears the new-record flag.
        if (screenMode == 1) {
            newRecord = false;
            loadScoreTable(gameType + 1);
            recordValue = scoreTable[0];
        }
        // A save made during mode 4 restarts the current player's entry in mode 5 with an empty
        // input text and zeroed totals.
        if (screenMode == 4) {
            inputText = "";
            playerTotals[currentPlayer] = 0;
            playerPoints[currentPlayer] = 0;
            screenMode = 5;
        }
        // Mode 14 resumes with currentPlayer one past the last player.
        if (screenMode == 14) {
            resumed = true;
            currentPlayer = playerCount;
        }
        if (screenMode == 13 || screenMode == 7) {
            showResults(1);
        }
        if (screenMode == 9 || screenMode == 11 || screenMode == 12) {
            showResults(2);
        }
    }

    public GameScreen() {
        // This constructor sets none of the static state.
        super(false);
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        thread = new Thread(this);
    }
}

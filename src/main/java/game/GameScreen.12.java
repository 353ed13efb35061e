package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] colorTable;
    public static int menuType;
    public static int menuCount;
    public static final byte[] tileData;
    public static final byte[] paletteData;
    public static byte[] spriteData;
    public static int introFrame;
    public static int levelIndex;
    public static int lastLevel;
    public static Font hudFont;
    public static int transitionState;
    public static boolean finished2;
    public static boolean started;
    public static int[] palette;
    public static boolean[] flags;
    public static Graphics graphics;
    public static DataOutputStream dataOut;
    public static DataInputStream dataIn;
    public static boolean promptSound;
    public static boolean promptMusic;
    public static boolean promptPause;
    public static int frameCounter;
    public static int frameCounter2;
    public static int frameCounterMax;
    public static int startIndex;
    public static String[] hints;
    public static String dateText;
    public static boolean exitRequested3;
    public static int frameDelta;
    public static int screenMode;
    public static int gameMode;
    public static Column[] cars;
    public static int[] minHeights;
    public static int comboCount;
    public static int bestDist;
    public static int currentColumn;
    public static int bonusLevel;
    public static short[] sinTable;
    public static int[] activeTable;
    public static boolean altPath;
    public static int distance;
    public static int bgOffsetA;
    public static int activeRow;
    public static int bgFlagB;
    public static int angle;
    public static int active2;
    public static int alertTimer;
    public static int angularVelocity;
    public static int bgHeightB;
    public static int doneMask;
    public static int bumpCount;
    public static int finishLine;
    public static int centerY;
    public static int actionPoints;
    public static int bonusLimit;
    public static int attackRange;
    public static int[] coeffs;
    public static int[] arrivals;
    public static int[] curveKnots;
    public static int[] curveSlopes;
    public static int[] bumperState;
    public static int[] checkpoints;
    public static int scrollPos;
    public static int infoY;
    public static int imageX;
    public static int crashDist;
    public static int cameraX;
    public static int achievementCount;
    public static int bandY;
    public static int bandW;
    public static int cameraX2;
    public static int cameraY;
    public static int screenX;
    public static int screenY;
    public static int markX;
    public static int markY;
    public static int hitCount;
    public static int seedOffset;
    public static int randomSeed;
    public static int bonusScale;
    public static int bonusOffset;
    // Compared against Integrity.values; on a mismatch the guarded methods do nothing.
    public static int checkValue0 = 24390;
    public static int checkValue1 = 3853;
    public static int checkValue2 = 47937;
    public static int checkValue4 = 57536;
    public static int checkValue5 = 47288;
    public static int checkValue6 = 45882;
    public static int checkValue7 = 39812;

    private static void advanceScroll() {
        if (checkValue2 != Integrity.values[2]) { return; }
        achievementCount = 0x00000890;
        int i = startIndex - 1;
        bandY = 0x00000D64 + ((i - currentColumn) << 8);
        bandW = 0x00003610;
        if (distance >= 8500) {
            cameraX = 0x00000000;
            achievementCount = 0x00000890;
            bandW = 0x00003610;
        } else if (distance >= 500) {
            // From 500 to 8500, k runs 0 to 32768 and l runs -16384 to 16384 in Q14. i1 = 1.5 l -
            // 0.5 l^3 eases from -16384 to 16384. So cameraX falls smoothly from 0xD200 to 0,
            // matching the branches on either side.
            int j = (distance - 500) << 14;
            int k = j / 4000;
            int l = k - 16384;
            int i1 = (0x00006000 * l) >> 14;
            int j1 = (l * l) >> 14;
            int k1 = (j1 * l) >> 14;
            i1 = i1 - ((0x00002000 * k1) >> 14);
            cameraX = 0x00006900 - ((i1 * 0x00006900) >> 14);
            if (distance < 2500) {
                achievementCount = 0x00000200;
                bandW = 0x00000200;
            } else if (distance < 6500) {
                // l1 runs 0 to 179, so sinTable is read from index 90 to 269. With a table peaking
                // at 16384, i2 goes 0 to 512. Both sizes then grow from 0x200 to 0x890 and 0x3610,
                // meeting the neighbouring branches.
                int l1 = 180 * (distance - 500 - 2000) / 4000;
                int i2 = sinTable[l1 + 90];
                i2 >>= 6;
                i2 = 256 - i2;
                achievementCount = 512 - ((-1680 * i2) / 512);
                bandW = 512 - ((-0x00003410 * i2) / 512);
            } else {
                achievementCount = 0x00000890;
                bandW = 0x00003610;
            }
        } else {
            cameraX = 0x0000D200;
            achievementCount = 0x00000200;
            bandW = 0x00000200;
        }
        // Rescales the camera range: 0xD200 becomes 25600 and 0 becomes -256.
        cameraX = -256 + (cameraX * 101) / 210;
        // The distance advances only after this frame's values are derived from it.
        distance += frameDelta;
    }

    private static void updateArrivals() {
        if (checkValue5 != Integrity.values[5]) { return; }
        for (int i = 0; i < activeRow; i++) {
            if ((doneMask & (1 << i)) == 0) {
                int j = arrivals[i];
                arrivals[i] = sampleCurve(i, distance);
                // Fires once, on the call where the sample first reaches the end value.
                if ((j < 25600000) && (arrivals[i] >= 25600000)) {
                    alertTimer = distance + 200;
                    updateCameraTransform(arrivals[i] / 1000, 0, ((21 - i) << 8) + 128);
                    // The sound plays only when the 37-pixel-wide point falls inside the 176-pixel
                    // screen.
                    if ((screenX >= 0) && (screenX + 37 < 176)) {
                        playSound(9, 128, 1);
                    }
                }
            }
        }

    }

    private static void populateLanes() {
        if (checkValue4 != Integrity.values[4]) { return; }
        for (int i = 0; i < active2; i++) {
            // Once exit is requested, the existing lane data (for example from loadState) is kept,
            // but scores are still queued.
            if (!exitRequested3) {
                // Start offsets fall in 300 to 1199. The remainder of a non-negative value is
                // never negative.
                int j = 300 + randomNonNegative() % 900;
                bumperState[i * 2] = j;
                // Lane i is filled from car 5 - i.
                int k = cars[5 - i].sortPosition;
                int l = randomNonNegative() % 20;
                k = k + l;
                int i1 = randomFromFrequency(k);
                bumperState[i * 2 + 1] = i1;
                // Knots 0 and 4 are fixed. The three inner knots follow one of two spacings, each
                // jittered by -256000 to 255999.
                curveKnots[i * 5] = 0;
                curveKnots[i * 5 + 4] = 25600000;
                if ((randomNonNegative() & 1) == 0) {
                    curveKnots[i * 5 + 1] = 5120000 + randomNonNegative() % 512000 - 256000;
                    curveKnots[i * 5 + 2] = 11520000 + randomNonNegative() % 512000 - 256000;
                    curveKnots[i * 5 + 3] = 17920000 + randomNonNegative() % 512000 - 256000;
                } else {
                    curveKnots[i * 5 + 1] = 7680000 + randomNonNegative() % 512000 - 256000;
                    curveKnots[i * 5 + 2] = 14592000 + randomNonNegative() % 512000 - 256000;
                    curveKnots[i * 5 + 3] = 20992000 + randomNonNegative() % 512000 - 256000;
                }
            }
            int j1;
            if ((j1 = calcFrequency(bumperState[i * 2 + 1])) < 0) {
                j1 = 0;
            }
            // currentColumn is swapped to the lane's car only for the queue call, then restored.
            int k1 = currentColumn;
            currentColumn = 5 - i;
            queuePendingScore(-bumperState[i * 2 + 1], j1);
            currentColumn = k1;
        }

        computeSplines(0, active2 + currentColumn);
    }

    private static void spawnEntry() {
        if (checkValue1 != Integrity.values[1]) { return; }
        // The shift binds after the arithmetic, so the bit index is 6 - startIndex +
        // currentColumn.
        if ((doneMask & (1 << 6 - startIndex + currentColumn)) == 0) {
            // The spawned lane goes right after the lanes populateLanes fills.
            int i = active2 + currentColumn;
            int j = checkpoints[0];
            bumperState[i * 2] = j;
            int k = checkpoints[10];
            bumperState[i * 2 + 1] = k;
            curveKnots[i * 5] = 0;
            curveKnots[i * 5 + 4] = 25600000;
            // checkpoints[10] is rescaled last, so every earlier entry is divided by its original
            // value. After the loop the entries run 0 to 10000.
            for (int l = 0; l < 11; l++) {
                checkpoints[l] = scaleRatio(checkpoints[l], checkpoints[10]);
            }

            // Knots 1 to 3 sit where the checkpoints cross 2500, 5000 and 7500. Each checkpoint
            // gap spans 2560000 knot units. If no gap brackets a crossing, that knot keeps its old
            // value.
            for (int i1 = 1; i1 < 4; i1++) {
                int j1 = 2500 * i1;
                for (int k1 = 0; k1 < 10; k1++) {
                    if ((checkpoints[k1] > j1) || (checkpoints[k1 + 1] <= j1)) {
                        continue;
                    }
                    curveKnots[i * 5 + i1] = 2560000 * k1 + (2560000 * (j1 - checkpoints[k1]) / 2500);
                    break;
                }

            }

            computeSplines(i, 1);
            return;
        }
    }

    // Derives the spline slopes of each lane from its knots.
    private static void computeSplines(int first, int count) {
        if (checkValue2 != Integrity.values[2]) { return; }
        int limit = 25600000;
        for (int lane = first; lane < first + count; lane++) {
            int base = lane * 5;
            int x1 = curveKnots[base + 1];
            int x2 = curveKnots[base + 2];
            int x3 = curveKnots[base + 3];
            int x4 = limit;
            // Each row gives the slope at one knot from knots 1 to 3, with knot 0 taken as 0 and
            // the end fixed at 25600000 instead of read from the array. Each row's weights sum to
            // 63, so evenly spaced knots (6400000 apart) give every slope 6400000. Products stay
            // just under the int limit: 78 * 25600000 is 1996800000, and 97 times the largest knot
            // 3 (21247999) is about 2061000000.
            curveSlopes[base + 0] = (102 * x1 - 30 * x2 + 11 * x3 - 3 * x4) / 63;
            curveSlopes[base + 1] = (-15 * x1 + 60 * x2 - 22 * x3 + 6 * x4) / 63;
            curveSlopes[base + 2] = (-42 * x1 - 21 * x2 + 77 * x3 - 21 * x4) / 63;
            curveSlopes[base + 3] = (12 * x1 - 48 * x2 + 5 * x3 + 33 * x4) / 63;
            curveSlopes[base + 4] = (-6 * x1 + 24 * x2 - 97 * x3 + 78 * x4) / 63;
        }
    }

    private static int sampleCurve(int lane, int pos) {
        if (checkValue6 != Integrity.values[6]) { return 0; }
        if (pos < bumperState[lane * 2]) { return 0; }
        int i = pos - bumperState[lane * 2];
        int j = bumperState[lane * 2 + 1] - bumperState[lane * 2];
        i = scaleRatio(i, j);
        // Progress runs 0 to 10000, split into four quarters of 2500 units, one per spline
        // segment.
        int k = i / 2500;
        // Past the last knot the value keeps rising from 25600000 along a ramp. It starts at the
        // last segment's slope, in thousandths per progress unit (a knot gap times 10 / 25), and
        // reaches 1024000 after 2048 units.
        if (k >= 4) {
            int l = lane * 5;
            int i1 = curveKnots[l + 4] - curveKnots[l + 3];
            i1 = i1 * 10 / 25;
            return 25600000 + clampedRamp(i - 10000, i1, 1024000, 2048);
        }
        // Hermite cubic within one quarter, with t = j1 / 2500: sq and k1 are t squared and t
        // cubed scaled to 2500. Coefficients are divided by 2500 before multiplying so the
        // products stay inside an int.
        int j1 = i % 2500;
        int sq = j1 * j1 / 2500;
        int k1 = sq * j1 / 2500;
        int l1 = k + lane * 5;
        int i2 = curveKnots[l1];
        int j2 = curveSlopes[l1];
        int k2 = 3 * (curveKnots[l1 + 1] - curveKnots[l1]) - 2 * curveSlopes[l1] - curveSlopes[l1 + 1];
        int l2 = 2 * (curveKnots[l1] - curveKnots[l1 + 1]) + curveSlopes[l1] + curveSlopes[l1 + 1];
        int i3 = ((i2 + ((j2 / 2500) * j1) + ((k2 / 2500) * sq)) + (l2 / 2500) * k1);
        return i3;
    }

    private static int clampedRamp(int value, int slope, int limit, int knee) {
        if (checkValue1 != Integrity.values[1]) { return 0; }
        int i = value < knee ? value : knee;
        int j = (limit - slope) / 1000;
        // Up to the knee this is value * (limit + slope) / 2000; beyond it each extra unit adds
        // limit / 1000. With limit 1024000, slope 0 and knee 2048, value 2048 gives 1048576 and
        // value 3048 gives 2072576.
        int k = j * i / 2 + (slope / 1000) * i;
        if (value > knee) { k += (limit / 1000) * (value - knee); }
        return k;
    }

    private static int scaleRatio(int value, int total) {
        if (checkValue7 != Integrity.values[7]) { return 0; }
        // All three tiers return value * 10000 / total, in three steps so the product never passes
        // 2^31. For example, 200000 * 10000 is 2000000000. The two upper tiers trade the low
        // digits of total for that headroom.
        if (value < 200000) { return value * 10000 / total; }
        if (value < 2000000)    { return value * 1000  / (total / 10); }
        return value * 100 / (total / 100);
    }

    private static void drawBands() {
        if (checkValue1 != Integrity.values[1]) { return; }
        // Each call swaps the first color for the second. 15352643 is the band color drawBackdrop
        // paints outside mode 1.
        replaceValue(activeTable, 15352643, 15618411);
        replaceValue(activeTable, 11875640, 12070995);
        replaceValue(activeTable, 8901888, 10542592);
        replaceValue(activeTable, 7846656, 9750784);
    }

    private static void saveState() {
        if (checkValue2 != Integrity.values[2]) { return; }
        // Order and counts must match loadState: 30 knots (6 lanes of 5), then 12 bumper entries
        // (6 lanes of 2).
        try {
            for (int i = 0; i < 30; i++) {
                dataOut.writeInt(curveKnots[i]);
            }

            for (int i = 0; i < 12; i++) {
                dataOut.writeInt(bumperState[i]);
            }

        } catch (Exception exception) {
            return;
        }
    }

    private static void loadState() {
        if (checkValue1 != Integrity.values[1]) { return; }
        try {
            // Fresh arrays are made before reading, so a failed read leaves the remaining entries
            // 0.
            curveKnots = new int[30];
            bumperState = new int[12];
            for (int i = 0; i < 30; i++) {
                curveKnots[i] = dataIn.readInt();
            }

            for (int i = 0; i < 12; i++) {
                bumperState[i] = dataIn.readInt();
            }

        } catch (Exception exception) {
            return;
        }
    }

    private static int calcFrequency(int value) {
        if (checkValue1 != Integrity.values[1]) { return 0; }
        // Maps 9770 to 250, 10500 to 200 and 14200 to 0. randomFromFrequency goes the other way:
        // 250 gives 9770 to 9784 and 0 gives 14200 to 14218.
        if (value < 10500) {
            return 250 - ((value - 9770) * 50) / 730;
        }
        return 200 - ((value - 10500) * 200) / 3700;
    }

    private static int randomFromFrequency(int frequency) {
        if (checkValue5 != Integrity.values[5]) { return 0; }
        if (frequency >= 200) {
            return 9770 + ((250 - frequency) * 730 + (randomNonNegative() % 720)) / 50;
        }
        return 10500 + ((200 - frequency) * 3700 + (randomNonNegative() % 3700)) / 200;
    }

    private static int blendSin(int first, int second, int phase) {
        if (checkValue6 != Integrity.values[6]) { return 0; }
        // phase is Q14 over 0 to 180 degrees. The +270 offset turns the table into a -cos curve,
        // and phaseFrac interpolates between whole degrees in 1/256 steps. Phase 0 returns first,
        // 16384 returns second, with a cosine ease between them. This assumes the table spans
        // ±16384 and has 360 entries.
        int angle = (phase * 180) >> 14;
        angle = (angle + 270) % 360;
        int phaseFrac = ((phase * 180) >> 6) & 255;
        int sample = (sinTable[angle] * (256 - phaseFrac) + sinTable[(angle + 1) % 360] * phaseFrac) >> 9;
        sample = 8192 + sample;
        return ((first * (16383 - sample)) >> 14) + ((second * sample) >> 14);
    }

    private static void fillRangeRect(int x, int y, int z, int zA, int zB, int color) {
        if (checkValue0 != Integrity.values[0]) { return; }
        updateCameraTransform(x, z, zA);
        int i = screenX;
        int j = screenY;
        updateCameraTransform(x, z, zB);
        int k = screenX;
        int l = screenY;
        // Both depths project off the right edge (176) or both off the left, so nothing is drawn.
        if ((i < k ? i : k) > 176) { return; }
        int i1 = projectX(y, zA);
        int j1 = projectX(y, zB);
        if ((i1 < j1 ? j1 : i1) < 0) { return; }
        graphics.setColor(color);
        int k1;
        if (i > k) {
            k1 = i;
            drawLine(i, l, k, j);
        } else {
            k1 = k;
            drawLine(k, j, i, l);
        }
        int l1;
        if (i1 < j1) {
            l1 = i1;
            drawLine(i1, l, j1, j);
        } else {
            l1 = j1;
            drawLine(j1, j, i1, l);
        }
        graphics.fillRect(k1, j, l1 - k1, l - j);
    }

    private static void randomizeShake() {
        if (checkValue2 != Integrity.values[2]) { return; }
        // seedOffset is 2 to 19, or 7 to 24 when randomSeed is 8.
        seedOffset = 2 + randomNonNegative() % 18;
        if ((randomNonNegative() & 1) == 0) {
            randomSeed = 8;
            seedOffset += 5;
        } else {
            randomSeed = -8;
        }
    }

    private static int computeBonus() {
        if (checkValue4 != Integrity.values[4]) { return 0; }
        int i = bumperState[2] * 1000;
        int j = bumperState[6] * 1000;
        int k;
        if ((bgFlagB >= angularVelocity * 1000) && (bgFlagB < i)) {
            k = (i - bgFlagB) / (bumperState[2] - angularVelocity);
            k = k * 256 / 1000;
            // The frame counts 9, 0, 1 and so on, advancing every 256000 of bgFlagB (256 units).
            bgHeightB = 9 + (bgFlagB - angularVelocity * 1000) / 256000;
            bgHeightB = bgHeightB % 10;
        } else if ((bgFlagB >= i) && (bgFlagB < j)) {
            k = (j - bgFlagB) / (bumperState[6] - bumperState[2]) << 8;
            k = k / 1000;
            bgHeightB = 9 + (bgFlagB - i) / 256000;
            bgHeightB = bgHeightB % 10;
        } else if ((bgFlagB >= j) && (bgFlagB < finishLine * 1000)) {
            // k falls from 256 to 0 between bumperState[6] and finishLine. hitCount grows on every
            // call in the second half.
            k = (finishLine * 1000 - bgFlagB) / (finishLine - bumperState[6]) << 8;
            k = k / 1000;
            if (k < 128) { hitCount++; }
            actionPoints = k << 1;
            // k 0 gives 25, clamped below to keep the frame at 0 to 24.
            bgHeightB = (256 - k) * 25 >> 8;
            bgHeightB = 0 > (24 > bgHeightB ? bgHeightB : 24) ? 0 : 24 > bgHeightB ? bgHeightB : 24;
        } else {
            return 0;
        }
        // The shift applies to the whole sum, since + binds tighter than >>.
        return bonusScale * ((k * k) >> 8) + (bonusOffset * k) >> 6;
    }

    private static void drawMarker(int x, int y, int z, int id) {
        if (checkValue2 != Integrity.values[2]) { return; }
        updateCameraTransform(x, y, z);
        drawTile(id, screenX, screenY, 40, 0);
    }

    private static void drawCursor(int x) {
        if (checkValue7 != Integrity.values[7]) { return; }
        graphics.setColor(0x00FFFFFF);
        graphics.drawLine(x, 81, x + 52, 184);
        graphics.setColor(0x00C6CAD6);
        graphics.drawLine(x, 81, x + 3, 88);
        graphics.drawLine(x, 81, x + 3, 87);
    }

    private static void drawBackdrop() {
        if (checkValue1 != Integrity.values[1]) { return; }
        updateCameraTransform(0x00007000, 0x00000100, 0x00001C10);
        // Kept here because fillRangeRect below overwrites screenX and screenY.
        int i = screenX;
        int j = screenY;
        if (gameMode != 1) {
            if (screenX <= 176) {
                fillRangeRect(0x00007000, 0x00008400, 0, 6896, 5648, 0x00DFAF65);
                fillRangeRect(0x00007000, 0x00008400, 0, 7152, 6896, 0x00AC7D33);
            }
            fillRangeRect(0x00004600, 0x00007000, 0, 8176, 7176, 0x00EA4343);
            fillRangeRect(-1536, 3840, 0, 8176, 7176, 15352643);
        } else {
            if (screenX <= 176) {
                fillRangeRect(0x00007000, 0x00008400, 0, 6896, 5648, 0x00DFA245);
                fillRangeRect(0x00007000, 0x00008400, 0, 7152, 6896, 0x00AC7323);
            }
            fillRangeRect(0x00004600, 0x00007000, 0, 8176, 7176, 0x00EA3E2E);
            fillRangeRect(-1536, 3840, 0, 8176, 7176, 15351342);
        }
        if (i <= 176) {
            updateCameraTransform(0x00008400, 0, 7184);
            int k = screenY;
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(i, j, screenX - i, k - j);
            updateCameraTransform(0x00007000, 0, 7184);
            int l = screenX;
            graphics.setColor(0x00565656);
            int i1 = projectX(0x00007280, 7184) - l;
            int j1 = k + (j - k >> 1);
            // Seven dark ticks reach half the band height. The lighter ones below sit halfway
            // between them and reach a quarter.
            for (int k1 = 0; k1 < 7; k1++) {
                drawVLine((k1 * i1) + l, k, j1);
            }
            graphics.setColor(0x008C8C8C);
            int l1 = k + (j - k >> 2);
            for (int i2 = 0; i2 < 7; i2++) {
                drawVLine(i2 * i1 + l + (i1 >> 1), k, l1);
            }
        }
    }

    private static int getLevel(int i) {
        if (checkValue6 != Integrity.values[6]) { return 0; }
        int j = cars[i].topScore;
        // Columns before the current one are raised to at least their minimum height.
        if ((i < currentColumn) && (j < minHeights[i])) { j = minHeights[i]; }
        return j;
    }

    private static void drawRuler(int col, int row, int angleIdx) {
        if (checkValue7 != Integrity.values[7]) { return; }
        int columns = currentColumn;
        // Inputs get 5 extra fraction bits before blending. An angleIdx of 256 completes the
        // blend.
        int cursor = blendSin(col << 5, row << 5, angleIdx << 6) >> 5;
        int targetX = (finishLine - 20513 << 1) / 5 * 100 >> 8;
        int scrollX = (targetX - 1300) * 107 / 100;
        int baseX = (targetX - cursor) * 107 / 100 + 52;
        if (bonusLevel > 0) { columns = 6; }
        // Shrinks by 1/8 per call while above 128.
        if (attackRange > 128) { attackRange = (attackRange * 7) >> 3; }
        paintSkyGradient();
        boolean playerReached = false;
        if (getLevel(currentColumn) <= row) { playerReached = true; }
        for (int i = 0; i < 8; i++) {
            int tickX = baseX - scrollX + i * 107;
            int label = i + 13;
            drawTile(157 + label / 10 % 10, tickX - 5 - 10, 64, 36, 0);
            drawTile(157 + label % 10, tickX - 5, 64, 36, 0);
            drawTile(5, tickX, 75, 33, 0);
            drawTile(184, tickX + 53, 75, 33, 0);
        }
        int markerX = baseX + 26;
        // The sign of randomSeed decides which of the two tiles is painted on top.
        if (randomSeed < 0) {
            drawTile(4, markerX + seedOffset, 133 + randomSeed, 6, 0);
            drawTile(4, markerX, 133, 6, 0);
        } else {
            drawTile(4, markerX, 133, 6, 0);
            drawTile(4, markerX + seedOffset, 133 + randomSeed, 6, 0);
        }
        graphics.setColor(0x00FF0000);
        graphics.drawLine((bestDist - cursor) * 107 / 100 + 52, 81, (bestDist - cursor) * 107 / 100 + 52 + 52, 184);
        graphics.setColor(0x00D70B0B);
        graphics.drawLine((bestDist - cursor) * 107 / 100 + 52, 81, (bestDist - cursor) * 107 / 100 + 52 + 3, 88);
        graphics.drawLine((bestDist - cursor) * 107 / 100 + 52, 81, (bestDist - cursor) * 107 / 100 + 52 + 3, 87);
        graphics.setColor(0x00FFFFFF);
        // The player's cursor blinks every 16 steps of angleIdx and the flag every 64, both only
        // past 192.
        if ((angleIdx > 192) && (((angleIdx >> 4) & 1) == 1) && playerReached) {
            drawCursor(baseX);
        }
        for (int i = 0; i < columns; i++) {
            if ((i != currentColumn) || !playerReached) {
                drawCursor(baseX + (getLevel(i) - targetX) * 107 / 100);
            }
        }
        graphics.setColor(0x007B797B);
        int i;
        for (i = 0; i < columns; i++) {
            if ((i != currentColumn) || !playerReached) {
                // Heights run from 10 for column 0 to 20 for column 5.
                int height = (16 + i * 3 << 1) / 3;
                int x = (getLevel(i) - targetX) * 107 / 100 + baseX + 52;
                graphics.drawLine(x, 184, x, 184 - height);
                drawTile(19 + cars[i].avatarId, x, 184 - height, 36, 0);
            }
        }
        // The player's flag is sized by the column count the loop above ended on.
        if (playerReached && (angleIdx > 192) && (((angleIdx >> 6) & 1) == 1)) {
            int height = (16 + i * 3 << 1) / 3;
            graphics.setColor(0x007B797B);
            int x = baseX + 52;
            graphics.drawLine(x, 184, x, 184 - height);
            drawTile(19 + cars[currentColumn].avatarId, x, 184 - height, 36, 0);
        }
    }

    private static void drawPlayfield() {
        if (checkValue4 != Integrity.values[4]) { return; }
        int distance2 = bgFlagB / 1000;
        updateCameraTransform(distance2, 0, 6272);
        drawTile(189, screenX, screenY, 10, 0);
        if (distance > 4) {
            if ((distance2 >= bumperState[6]) && (distance2 < finishLine)) {
                drawMarker(distance2, centerY / 4, 6272, curveSlopes[bgHeightB]);
            } else if (distance2 >= finishLine) {
                // The frame cycles through 124 to 133, advancing every 160000 of bgFlagB.
                if (bgOffsetA > 350) { drawMarker(distance2, centerY / 4, 6272, 124 + bgFlagB / 160000 % 10); } else {  drawMarker(distance2, centerY / 4, 6272, 9);}
                updateCameraTransform(finishLine, 0, 6272);
                markX = cameraX2;
                markY = cameraY;
                updateCameraTransform(distance2, 0, 6272);
                // Offsets by the camera move since the finish line was projected, in whole pixels
                // (8 fraction bits dropped).
                setOffset(-(cameraX2 - markX) >> 8, -(cameraY - markY) >> 8);
            } else { drawMarker(distance2, centerY / 4, 6272, 124 + bgFlagB / 160000 % 10); }
            for (int i2 = 0; i2 < 2; i2++) {
                drawMarker(bumperState[(i2 << 2) + 2], 0, 5728, 173 + bumperState[(i2 << 2) + 3]);
                drawTile(198, screenX, screenY + 20, 40, 0);
                if ((distance2 < finishLine) && (bumperState[(i2 << 2) + 3] == 5)) {
                    markX = cameraX2;
                    markY = cameraY;
                    updateCameraTransform(distance2, 0, 5728);
                    setOffset(markX - cameraX2 + 7 >> 8, markY - cameraY >> 8);
                }

            }

            if ((bumpCount < 2) || (distance2 < bumperState[6] + 384)) {
                drawMarker(distance2, 0, 5576, 172);
            }

        } else {
            if ((distance != 1) && (distance != 0)) {
                drawTile(124 + (bgFlagB / 160000) % 10, screenX, screenY, 40, 0);
            } else {
                drawTile(188, screenX - 9, screenY + 2, 40, 0);
            }
            if ((screenMode == 4) && ((distance == 2) || (distance == 1)) && (distance2 < 17920) && ((crashDist >= 0) || (comboCount <= 5000) || !finished2))
                drawImpactFlashes(bgOffsetA, 104);
        }
        updateParticles();
    }

    private static void drawHud() {
        if (checkValue1 != Integrity.values[1]) { return; }
        int distance2 = bgFlagB / 1000;
        int j1 = (distance2 - 19968) * 132 >> 9;
        if (angle > 65536) { angle = 65536; }
        // With angle clamped to 65536, l1 is at most 512.
        int l1 = 65536 - angle >> 7;
        int i2 = (coeffs[16] + coeffs[14]) >> 17;
        int h2 = i2 / 3 + ((((angle - 32768) >> 7) * i2) >> 7) / 3;
        int j2 = (340 * l1 >> 8) + (380 * (256 - l1) >> 8);
        drawTile(2, -8 + j1 + 7, i2, 24, 0);
        boolean flag13 = false;
        // Set whenever the tile's x passes 141.
        if (-8 + j1 + 7 > 141) { flag13 = true; }
        altPath = flag13;
        drawTrackSegment(1, -8 + j1 - -6 - 29, h2 - 15, j2, 0);
    }

}

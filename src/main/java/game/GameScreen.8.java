package game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

/**
 * Each method first compares one Integrity.checks entry with its checkValue field and returns at
 * once on a mismatch (0 for int methods), so the two must change together. sinTable holds 360
 * whole-degree entries scaled by 1 << 14; other angles are degrees in 8.8 fixed point.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int gameState;
    public static int nextGameState;
    public static final byte[] chunkTypePLTE;
    public static final byte[] paletteData;
    public static byte[] resourceBytes;
    public static int frameCounter;
    public static int keyCode;
    public static int keyState;
    public static Font hudFont;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuItemCount;
    public static int velocity;
    public static int waveTick;
    public static int loadProgress;
    public static int loadTarget;
    public static int sleepTime;
    public static DataInputStream resourceStream;
    public static String[] labels;
    public static int textLine;
    public static Graphics graphics;
    public static boolean soundEnabled;
    public static DataInputStream textStream;
    public static int textLineCount;
    public static int vibrationTime;
    public static String[] textLines;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int trackIndex;
    public static int trackCount;
    public static int selectedCar;
    public static int carCount;
    public static int facingDistance;
    public static int screenMode;
    public static int gateRowSpacing;
    public static int lapCount;
    public static Column[] cars;
    public static int achievementIndex;
    public static int difficulty;
    public static short[] sinTable;
    public static boolean bonusFlag2;
    public static int activeRowOffsetX;
    public static int activeRowOffsetY;
    public static int activeRow;
    public static int activeRowSprite;
    public static int bgLevelC;
    public static int launchAngle;
    public static int bgLevelB;
    public static int leftRowSprite;
    public static int rightRowOffsetX;
    public static int rightRowOffsetY;
    public static int bgAccelB;
    public static int rightRowSprite;
    public static int bumperCount;
    public static int finishLine;
    public static int firstPlace;
    public static int secondPlace;
    public static int thirdPlace;
    public static int angularAccel;
    public static int cosCamera;
    public static int cheatCode;
    public static int cachedCameraX;
    public static int cachedCameraY;
    public static int cachedCameraZ;
    public static int cachedHeading;
    public static int cameraX;
    public static int angleOffset;
    public static int encounterRate;
    public static int bankWidth;
    public static int cameraX2;
    public static int cameraY;
    public static int screenX;
    public static int screenY;
    public static int pointCount;
    public static int achievementLogCapacity;
    public static int achievementCount;
    public static int debugLevel;
    public static int finishTime;
    public static int previousRoundScore;
    public static int lastRoundScore;
    public static int roundStartScore;
    public static boolean advancePending2;
    public static boolean confirmed;
    public static int blinkCounter;
    public static boolean bonusFlag;
    public static int bonusLevel2;
    public static int checkValue0 = 24390;
    public static int checkValue1 = 3853;
    public static int checkValue2 = 47937;
    public static int checkValue3 = 16937;
    public static int checkValue4 = 57536;
    public static int checkValue5 = 47288;
    public static int checkValue6 = 45882;
    public static int checkValue7 = 39812;

    /**
     * Draws the marker for each column whose row value equals row; for row 0, sprite 214 sits 4 px
     * above the podium tops (14, 21 and 7 px, as in drawLevelIndicators).
     */
    private static void drawSlotMarkers(int row) {
        if (Integrity.checks[4] != checkValue4) {
            return;
        }

        // --- Left column ---
        if (bgLevelB == row) {
            if (row == 0) {
                drawSprite(214, bumperCount - 36, finishLine - 4 - 14 - 4, 3, 0);
            }
            drawSprite(leftRowSprite, bumperCount - 36 + bgLevelC, finishLine - 4 - 7 - launchAngle, 33, 0);
        }

        // --- Middle column ---
        if (activeRow == row) {
            if (row == 0) {
                drawSprite(214, bumperCount, finishLine - 4 - 21 - 4, 3, 0);
            }
            drawSprite(activeRowSprite, bumperCount + activeRowOffsetX, finishLine - 4 - 7 - activeRowOffsetY, 33, 0);
        }

        // --- Right column ---
        if (bgAccelB == row) {
            if (row == 0) {
                drawSprite(214, bumperCount + 36, finishLine - 4 - 7 - 4, 3, 0);
            }
            drawSprite(rightRowSprite, bumperCount + 36 + rightRowOffsetX, finishLine - 4 - 7 - rightRowOffsetY, 33, 0);
        }
    }

    /**
     * Podium of 7-px blocks in columns 36 px apart around bumperCount: first place in the middle
     * with three blocks, second left with two, third right with one, each capped by sprite 213 9
     * px higher. The place fields must index cars.
     */
    private static void drawLevelIndicators() {

        if (Integrity.checks[5] != checkValue5) {
            return;
        }

        // Second place: left, two blocks high
        drawSprite(211, bumperCount - 36 - 18, finishLine - 4, 20, 0);
        drawSprite(212, bumperCount - 36 - 18, finishLine - 4 - 7, 20, 0);
        drawSprite(212, bumperCount - 36 - 18, finishLine - 4 - 14, 20, 0);
        drawSprite(213, bumperCount - 36 - 18, finishLine - 4 - 14 - 9, 20, 0);
        drawSprite(19 + cars[secondPlace].avatarId, bumperCount - 36, finishLine - 4 - 14 + 1, 17, 0);

        // First place: middle, three blocks high
        drawSprite(211, bumperCount - 18, finishLine - 4, 20, 0);
        drawSprite(212, bumperCount - 18, finishLine - 4 - 7, 20, 0);
        drawSprite(212, bumperCount - 18, finishLine - 4 - 14, 20, 0);
        drawSprite(212, bumperCount - 18, finishLine - 4 - 21, 20, 0);
        drawSprite(213, bumperCount - 18, finishLine - 4 - 21 - 9, 20, 0);
        drawSprite(19 + cars[firstPlace].avatarId, bumperCount, finishLine - 4 - 21 + 1, 17, 0);

        // Third place: right, one block high
        drawSprite(211, bumperCount - 18 + 36, finishLine - 4, 20, 0);
        drawSprite(212, bumperCount - 18 + 36, finishLine - 4 - 7, 20, 0);
        drawSprite(213, bumperCount - 18 + 36, finishLine - 4 - 7 - 9, 20, 0);
        drawSprite(19 + cars[thirdPlace].avatarId, bumperCount + 36, finishLine - 4 - 7 + 1, 17, 0);
    }

    private static int curveOffset(int t, int peak, int end) {
        if (Integrity.checks[1] != checkValue1) {
            return 0;
        }
        // disc is peak * (peak - end), non-negative only when end <= peak for a positive peak, or
        // end >= peak for a negative one.
        int disc = peak * peak - peak * end;
        int root = sqrtFixed(disc << 8);
        // t is in thousandths, 0..1000. The result is 0 at t = 0 and exactly end at t = 1000: the
        // root terms cancel and (end - 2 peak) + 2 peak leaves end << 8.
        int result = (((end - 2 * peak << 8) - 2 * root) * (t * t / 1000) + 2 * ((peak << 8) + root) * t) / 1000;
        return result >> 8;
    }

    private static void projectDepths(int[] depths, int[] screenCoords) {
        if (Integrity.checks[7] != checkValue7) {
            return;
        }
        updateRotationTables();
        int camScreenY = angleOffset << 4;
        int camScreenZ = encounterRate << 4;
        int deltaY = -angleOffset;
        for (int index = 0; index < pointCount; index++) {
            int deltaZ = depths[index] - encounterRate;
            // The 1 << 12 rotation scale minus >> 8 leaves results scaled by 16, the same as
            // camScreenY and camScreenZ (<< 4).
            int worldY = (deltaY * cosCamera + deltaZ * cheatCode >> 8) + camScreenY;
            int worldZ = (-deltaY * cheatCode + deltaZ * cosCamera >> 8) + camScreenZ;
            // Depth is cut by >> 6 first; anything rounding to 0 or less counts as behind the
            // camera, which also keeps the divisor non-zero.
            if (worldZ - camScreenZ >> 6 > 0) {
                // Result is 16.16 screen y centred on 104 (6815744 = 104 << 16); 27262976 is 416
                // << 16. Only even slots are written, so screenCoords needs 2 * pointCount
                // entries.
                screenCoords[index * 2] = 6815744 - (worldY - camScreenY << 10) / (worldZ - camScreenZ >> 6) * 208;
            } else {
                // Behind the camera: push far off screen
                screenCoords[index * 2] = 27262976;
            }
        }
    }

    private static void updateCameraTransform(int x, int y, int z) {
        if (Integrity.checks[3] != checkValue3) {
            return;
        }
        updateRotationTables();

        int camScreenX = cameraX << 4;
        int camScreenY = angleOffset << 4;
        int camScreenZ = encounterRate << 4;
        int deltaY = y - angleOffset;
        int deltaZ = z - encounterRate;
        int objectScreenX = x << 4;

        int objectWorldY = (deltaY * cosCamera + deltaZ * cheatCode >> 8) + camScreenY;
        int objectWorldZ = (-deltaY * cheatCode + deltaZ * cosCamera >> 8) + camScreenZ;

        if (objectWorldZ - camScreenZ > 0) {
            // 8.8 screen position around (88, 104), since 22528 = 88 << 8 and 26624 = 104 << 8,
            // with 208 as projection scale. 90112 and 106496 are 352 << 8 and 416 << 8.
            cameraX2 = 22528 + (objectScreenX - camScreenX << 8) / (objectWorldZ - camScreenZ) * 208;
            cameraY = 26624 - (objectWorldY - camScreenY << 8) / (objectWorldZ - camScreenZ) * 208;
        } else {
            // Point is behind or at camera: move it off screen
            cameraX2 = 90112;
            cameraY = 106496;
        }

        // Final screen position
        screenX = cameraX2 >> 8;
        screenY = cameraY >> 8;
    }

    private static void updateRotationTables() {
        if (Integrity.checks[6] != checkValue6) {
            return;
        }
        // Skip if camera position and heading unchanged
        if (cachedCameraX == cameraX &&
                cachedCameraY == angleOffset &&
                cachedCameraZ == encounterRate &&
                cachedHeading == bankWidth
        ) return;

        // Camera heading: interpolate sinTable using 8.8 fixed-point 'heading'
        //    Compute lower index and fractional blend (0..255).
        int camIdx = ((bankWidth >> 8) + 360) % 360;
        int camFrac = bankWidth & 255;
        cosCamera = (sinTable[(camIdx + 90) % 360] * (256 - camFrac) + sinTable[(camIdx + 91) % 360] * camFrac) >> 10;
        cheatCode = (sinTable[camIdx] * (256 - camFrac) + sinTable[(camIdx + 1) % 360] * camFrac) >> 10;

        // Cache parameters
        cachedCameraX = cameraX;
        cachedCameraY = angleOffset;
        cachedCameraZ = encounterRate;
        cachedHeading = bankWidth;
    }


    private static int projectX(int x, int z) {
        if (Integrity.checks[5] != checkValue5) {
            return 0;
        }

        int screenZ = angleOffset * cheatCode + (z - encounterRate) * cosCamera >> 8;

        if (screenZ > 0) {
            // Whole pixels: 22528 is 88 << 8 and the final >> 8 drops the fraction.
            return 22528 + (x - cameraX << 12) / screenZ * 208 >> 8;
        }
        return 176 * 2; // Beyond visible range

    }

    // Draws image columns along a tilted line; a non-zero amplitude adds a wave
    private static void drawTrackSegment(int image, int centerX, int y, int angle, int amplitude) {
        if (Integrity.checks[2] != checkValue2) {
            return;
        }
        int width = imageWidth(image);
        short cos = sinTable[(angle + 90) % 360];
        int sin = -sinTable[(angle + 180) % 360];
        int span = width * (cos < 0 ? -cos : (int) cos) >> 14;
        int startX = centerX + (1 - span >> 1);
        int endX = centerX + (span - 1 >> 1);
        if (startX >= endX) {
            return;
        }
        // cos cannot be 0 here: a zero cos makes span 0, so startX exceeds endX and the method has
        // already returned. slope is tan(angle) and step is 1 / cos, both with 14 fraction bits (1
        // << 28 over a 1 << 14 cos).
        int slope = (sin << 14) / cos;
        int step = 268435456 / cos;
        int segmentY;
        // Positions are 18.14 fixed point and 8192 is one half, so the later >> 14 rounds to
        // nearest. Texture u starts at width / 2 (width << 13) at the centre column.
        int rowY = segmentY = (startX - centerX) * slope + 8192 + (y << 14);
        int segmentU;
        int rowU = segmentU = (startX - centerX) * step + 8192 + (width << 13);
        int segmentStart = startX;
        int column = startX;
        while (true) {
            rowY += slope;
            column++;
            rowU += step;
            // Neighbouring columns whose rounded row is unchanged are merged into one slice. A
            // negative step (cos < 0) draws one slice per column.
            if (rowY >> 14 == segmentY >> 14 && step >= 0 && column <= endX) {
                continue;
            }
            int wave = 0;
            if (amplitude != 0) {
                int falloff;
                // The wave weight shrinks as column nears endX - endX / 2 and is zero past it.
                if ((falloff = endX - column - (endX >> 1)) < 0) {
                    falloff = 0;
                }
                wave = (falloff * sinTable[(hashInt(waveTick) + (column << 2)) % 360] >> 11) * amplitude >> 16;
            }
            drawImageSlice(image, segmentStart, (segmentY >> 14) - wave, 20, column - segmentStart, imageHeight(image), segmentU >> 14, 0);
            // The loop exits only after the slice that passes endX has been drawn.
            if (column > endX) {
                return;
            }
            segmentY = rowY;
            segmentStart = column;
            segmentU = rowU;
        }
    }

    // Eased interpolation from a to b following a quarter sine wave
    private static int interpolateValue(int a, int b, int t, int m) {
        if (Integrity.checks[5] != checkValue5) {
            return 0;
        }
        // t * 90 / m maps 0..m onto 0..90 degrees and the sine maps back onto 0..m, so the curve
        // starts at a and ends at b; t = m / 2 gives about 0.71 m. m must not be 0.
        return interpolate(a, b, sinTable[t * 90 / m % 360] * m >> 14, m);
    }

    /**
     * Resets to phase 0. With no earlier round (previousRoundScore <= 0) the result eases up from
     * score - 1000. score / 100 sets the phase-0 length, so scores below 100 give a zero length
     * that later divisions cannot take.
     */
    private static void startRound(int score) {
        if (Integrity.checks[0] != checkValue0) {
            return;
        }
        if (previousRoundScore > 0) {
            roundStartScore = previousRoundScore;
        } else {
            roundStartScore = score - 1000;
        }
        achievementCount = score / 100;
        lastRoundScore = score;
        previousRoundScore = score;
        achievementLogCapacity = 0;
        debugLevel = 0;
        finishTime = 0;
        confirmed = false;
        advancePending2 = false;
        bonusLevel2 = -1;
        bonusFlag2 = false;
        bonusFlag = false;
    }

    private static void startRoundInPlay(int score) {
        if (Integrity.checks[5] != checkValue5) {
            return;
        }
        startRound(score);
        // Starts directly in phase 1, skipping the countdown.
        achievementLogCapacity = 1;
        onRoundStarted();
    }

    private static int timeSpirals(int count) {
        if (Integrity.checks[1] != checkValue1) {
            return 0;
        }
        if (difficulty == 4) {
            // Phase-0 length. (launchAngle - 92160) >> 8 is the offset from 360 degrees, so
            // launchAngle 92160 gives count * 5. Otherwise 30 per count: score 2500 (count 25)
            // gives 750. Callers divide by this, so achievementCount must be at least 1, and on
            // difficulty 4 the offset at most 8.
            return count * (10 - (launchAngle - 92160 >> 8) >> 1);
        }
        return count * 30;
    }

    private static void drawShadow(int x, int y) {
        if (Integrity.checks[2] != checkValue2) {
            return;
        }
        int shade;
        // shade is 100 + y * 256 / 208, so y 0 gives 100 and y 127 or more clamps to 256. The
        // ellipse always sits on row 156.
        if ((shade = 256 - (156 - y * 256 / 208)) < 0) {
            shade = 0;
        }
        if (shade > 256) {
            shade = 256;
        }
        int color = blendColors(8901888, 6924544, shade);
        graphics.setColor(color);
        graphics.fillArc(x - 6, 156, 12, 6, 0, 360);
    }

    private static void drawGauge() {
        if (Integrity.checks[1] != checkValue1) {
            return;
        }
        graphics.setColor(0x000000);

        int shakeAngle2 = hashInt(velocity >> 6) % 200 - 50;
        int shakeAngle3 = hashInt((velocity + 1000 >> 6) + 1000) % 200 - 50;

        int leftT;
        // Same clock as drawNeedle and startPhase, starting at hashInt(angularAccel) % 1000 and
        // clamped to 0..2300, so gauge and needle move together.
        if ((leftT = debugLevel - hashInt(angularAccel) % 1000) < 0) {
            leftT = 0;
        }
        if (leftT > 2300) {
            leftT = 2300;
        }

        int bonus;
        if ((bonus = bonusLevel2) < 0) {
            bonus = 0;
        }
        int leftSweep = interpolateValue(0, bonus * 4505, leftT, 2300);
        int offset = leftSweep >> 8;
        int leftY = 104 - offset;
        int leftX = 88 + offset;

        // The angle runs from 135 degrees at the start of phase 0 to 225 at its end.
        drawBranch(0, leftX, leftY, (debugLevel * 90 / timeSpirals(achievementCount) + 45 + 90) % 360 << 8, shakeAngle2, shakeAngle3, false);
        drawSprite(75, leftX, leftY, 3, 0);
    }

    private static void drawWheelPanel(int x, int y) {
        if (Integrity.checks[7] != checkValue7) {
            return;
        }
        graphics.setColor(0);
        drawShadow(x, y);
        if (advancePending2) {
            // Counts from when advancePending2 was set (500 past the midpoint); the angle turns
            // from 225 to 360 degrees and the shake fades over 1000.
            int t = debugLevel - (screenMode == 14 ? 1500 : 3000) - 500;
            int angle = 225 + t * 135 / 1000;
            int shakeX = interpolate(hashInt(velocity >> 6) % 4000 - 2000, 0, t, 1000);
            int shakeY = interpolate(hashInt((velocity + 1000 >> 7) + 1000) % 4000 - 2000, 0, t, 1000);
            drawBranch(0, x, y, angle % 360 << 8, shakeX, shakeY, false);
        } else {
            // 57600 is 225 degrees in 8.8 fixed point; at rest the panel only jitters.
            drawBranch(0, x, y, 57600, hashInt(velocity >> 5) % 400 - 200, hashInt((velocity + 1000 >> 6) + 1000) % 400 - 200, false);
        }
        drawSprite(75, x, y, 3, 0);
    }

    private static void updateRoundTimer() {
        if (Integrity.checks[2] != checkValue2) {
            return;
        }

        debugLevel += facingDistance;
        // achievementLogCapacity holds the round phase: 0 countdown, 1 result, 2 finished.
        // debugLevel is the time inside the phase, reset on each change.
        if (achievementLogCapacity == 0)
        {
            // bonusFlag goes true at a per-round random moment within the first 1000 of phase 0,
            // only when achievementCount > 50 (score 5100 or more).
            if (debugLevel > hashInt(angularAccel) % 1000 && achievementCount > 50)
            {
                bonusFlag = true;
            }

            if (debugLevel > timeSpirals(achievementCount))
            {
                achievementLogCapacity = 1;
                debugLevel = 0;
            }
            return;
        }
        if (achievementLogCapacity == 1)
        {
            // Phase 1 lasts 6000, or 3000 when screenMode is 14; the 1500/3000 checks below mark
            // its midpoint.
            if (debugLevel > (screenMode == 14 ? 3000 : 6000)) {
                achievementLogCapacity = 2;
                if (lastRoundScore > achievementIndex && gateRowSpacing != 3) {
                    achievementIndex = lastRoundScore;
                    showMessage(labels[87]);
                    playSound(5, 160, 1);
                    bonusFlag2 = true;
                    // Resetting here makes renderFrame's wait of 2000 count from the record
                    // message.
                    debugLevel = 0;
                }
            }

            switch (difficulty)
            {
                case 2:
                    if (debugLevel - (screenMode == 14 ? 1500 : 3000) < 500)
                    {
                        blinkCounter = 0;
                    }
                    else
                    {
                        blinkCounter++;
                        // The sparks and sound fire only on the first tick past the threshold.
                        if (blinkCounter == 1)
                        {
                            spawnSparks(88, 156, 4 << 6, 3);
                            playSound(20, 64, 1);
                        }
                        advancePending2 = true;
                    }
                    return;
                case 4:
                    if (debugLevel - (screenMode == 14 ? 1500 : 3000) < 750)
                    {
                        blinkCounter = 0;
                        return;
                    }
                    blinkCounter++;
                    if (blinkCounter == 1)
                    {
                        spawnSparks(132, 156, 2 << 6, 1);
                        playSound(20, 64, 1);
                        // On difficulty 4 advancePending2 is set only on that first tick;
                        // difficulty 2 sets it on every tick.
                        advancePending2 = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void renderFrame() {
        if (Integrity.checks[1] != checkValue1) {
            return;
        }

        // 74 px times the cosine and sine of bgLevelB: 148 over 1 << 15 against the 1 << 14 table.
        int dirX = 148 * sinTable[((bgLevelB >> 8) + 90) % 360] >> 15;
        int dirY = 148 * -sinTable[((bgLevelB >> 8) + 180) % 360] >> 15;

        switch (achievementLogCapacity)
        {
            case 0:
                switch (difficulty)
                {
                    case 2:
                        drawBackdrop(debugLevel / 3, sinTable[(debugLevel * 90 / timeSpirals(achievementCount) + 45) % 360] * 208 >> 6, debugLevel * 90 / timeSpirals(achievementCount) + 45);
                        drawGauge();
                        drawDialogOverlay();
                        break;
                    case 4: {
                        // endAngle runs from launchAngle to its mirror about 360 degrees over
                        // phase 0; 315 degrees (80640) ends at 405 degrees (103680).
                        int endAngle = launchAngle + debugLevel * (92160 + (92160 - launchAngle) - launchAngle) / timeSpirals(achievementCount);
                        // The table index is whole degrees minus 90 without wrapping, so both
                        // angles must stay within 90..449 degrees.
                        drawBackdrop(debugLevel * 3 * (launchAngle - 69120 >> 2) >> 14,
                                -((sinTable[(endAngle >> 8) - 90] - sinTable[(launchAngle >> 8) - 90]) * 208) >> 5, (endAngle >> 8) + 90);

                        if (debugLevel < timeSpirals(achievementCount))
                            drawNeedle(endAngle >> 8);
                        drawDialogOverlay();
                        break;
                    }
                    default:
                        break;
                }
                // Phase 0 fills the bar to lastRoundScore - 2000; phase 1 continues to
                // lastRoundScore.
                drawStatusBar(interpolate(0, lastRoundScore - 2000, debugLevel, timeSpirals(achievementCount)), 0, true);
                break;
            case 1: {
                int finishT = debugLevel;
                if (finishT > (screenMode == 14 ? 1500 : 3000)) finishT = (screenMode == 14 ? 1500 : 3000);

                finishTime = interpolateValue(roundStartScore, lastRoundScore, finishT, (screenMode == 14 ? 1500 : 3000));

                int fadeFinishTimeT = debugLevel - (screenMode == 14 ? 1500 : 3000);
                if (fadeFinishTimeT < 0)
                    fadeFinishTimeT = 0;

                // dirX 74 gives (44 - 9) * 500 / 264 = 66 off the shown time.
                if (difficulty == 4)
                    finishTime -= (44 - (dirX >> 3)) * 500 / 264;
                drawFinishTime(finishTime);

                switch (difficulty)
                {
                    case 2: {
                        int gaugeCenterX;
                        int gaugeCenterY;

                        // The panel rises from (-13, 416) to (88, 0) over 500, then moves to x 189
                        // along a sine arc 52 px high over 1000.
                        if (fadeFinishTimeT < 500) {
                            gaugeCenterX = interpolate(-13, 88, fadeFinishTimeT, 500);
                            gaugeCenterY = interpolate(416, 0, fadeFinishTimeT, 500);
                        }
                        else
                        {
                            gaugeCenterX = interpolate(88, 189, fadeFinishTimeT - 500, 1000);
                            gaugeCenterY = sinTable[(fadeFinishTimeT - 500) * 180 / 1000 % 360] * 52 >> 14;
                        }

                        drawWheelPanel(gaugeCenterX, 156 - gaugeCenterY);

                        if (fadeFinishTimeT > 500)
                        {
                            drawSprite(90, 88, 156, 6, 0);
                        }
                        break;
                    }
                    case 4:
                        if (debugLevel >= (screenMode == 14 ? 1500 : 3000)) {
                            int xPivot = 132 - dirX;
                            int yPivot = 156 - dirY;

                            // The indicator slides in from 208 px back along the direction over
                            // 750, then its wave amplitude shrinks from 680 to 0 over the next
                            // 600.
                            if ((debugLevel - (screenMode == 14 ? 1500 : 3000)) < 750) {
                                int right = 208 - (debugLevel - (screenMode == 14 ? 1500 : 3000)) * 208 / 750;
                                xPivot = -(right * sinTable[((bgLevelB >> 8) + 90) % 360] >> 12) + 132 - dirX;
                                yPivot = -(right * -sinTable[((bgLevelB >> 8) + 180) % 360] >> 12) + 156 - dirY;
                            }
                            drawTicks(xPivot, dirX);

                            if ((debugLevel - (screenMode == 14 ? 1500 : 3000)) < 750) {
                                drawIndicatorArc(xPivot, yPivot, (bgLevelB >> 8), 0);
                                break;
                            }

                            int indicatorRadius = 680 - (debugLevel - (screenMode == 14 ? 1500 : 3000) - 750) * 680 / 600;
                            if (indicatorRadius < 0) indicatorRadius = 0;
                            drawIndicatorArc(xPivot, yPivot, (bgLevelB >> 8), indicatorRadius);

                            int x = 0;
                            if (gateRowSpacing == 1) x = 1;

                            drawSprite(63 + x, 132, 156, 3, 0);
                        }
                        break;
                    default:
                        break;
                }

                // The extra 500 or 750 matches the delay after which updateRoundTimer sets
                // advancePending2.
                int fadeTime = (screenMode == 14 ? 1500 : 3000);
                if (difficulty == 2)
                    fadeTime += 500;
                if (difficulty == 4)
                    fadeTime += 750;

                int progressT = debugLevel;
                if (progressT > fadeTime)
                    progressT = fadeTime;

                drawStatusBar(interpolate(lastRoundScore - 2000,
                                lastRoundScore, progressT, fadeTime),
                        0,
                        true);

                break;
            }
            case 2:
                drawFinishTime(finishTime);

                switch (difficulty)
                {
                    case 2:
                        drawSprite(90, 88, 156, 6, 0);
                        break;
                    case 4: {
                        drawTicks(132 - dirX, dirX);

                        drawIndicatorArc(132 - dirX, 156 - dirY, (bgLevelB >> 8), 0);

                        int digs2 = 0;
                        if (gateRowSpacing == 1) digs2 = 1;
                        drawSprite(63 + digs2, 132, 156, 3, 0);
                        break;
                    }
                    default:
                        break;
                }

                // Confirms at once unless a record was set, then waits 2000 after it.
                if (bonusFlag2 && debugLevel > 2000 || !bonusFlag2)
                    confirmed = true;
                break;
            default:
                break;
        }

        updateParticles();

        if (bonusFlag2)
            drawButtonHighlight();
    }

    private static void startPhase() {
        if (Integrity.checks[4] != checkValue4) {
            return;
        }

        // bonusLevel2 is -1 from startRound until the first input in phase 0, so the bonus is
        // decided once per round; input before bonusFlag is set forfeits it as 0.
        if (achievementLogCapacity == 0 && bonusLevel2 < 0 && !bonusFlag)
        {
            bonusLevel2 = 0;
            return;
        }

        if (achievementLogCapacity == 0 && bonusLevel2 < 0 && bonusFlag)
        {
            int timing = 900 - (debugLevel - hashInt(angularAccel) % 1000) + 300;
            if (timing < 0)
                timing = 0;
            // timing is 1200 minus the time since the random start; 810000 is 900 squared. Elapsed
            // 300 or less gives the clamped maximum 5, elapsed 600 gives 2, elapsed 1200 or more
            // gives 0.
            bonusLevel2 = timing * timing * 5 / 810000;
            if (bonusLevel2 < 0)
                bonusLevel2 = 0;
            if (bonusLevel2 > 5)
                bonusLevel2 = 5;
            if (bonusLevel2 > 0)
                playSound(21, 128, 1);

            // Outside difficulty 4 the raised score also lengthens phase 0 through
            // achievementCount and becomes the next round's start score.
            if (difficulty == 4) {
                bgAccelB = bgAccelB + (bonusLevel2 * 50);
                lastRoundScore = lastRoundScore + (bonusLevel2 * 50);
            } else {
                lastRoundScore = lastRoundScore + (bonusLevel2 * 50);
                achievementCount = lastRoundScore / 100;
                previousRoundScore = lastRoundScore;
            }
            return;
        }

        // A later input skips ahead: phase 0 jumps to its end, which updateRoundTimer turns into
        // phase 1 on its next pass.
        if (achievementLogCapacity == 0)
            debugLevel = timeSpirals(achievementCount);
        if (achievementLogCapacity == 1) {
            debugLevel = (screenMode == 14 ? 3000 : 6000);
            finishTime = lastRoundScore;
            // Starting at 1 makes the ++ in updateRoundTimer land on 2, so the one-off sparks and
            // sound are not fired for a skipped phase.
            blinkCounter = 1;

            if (difficulty == 4) {

                int dirX = 148 * sinTable[((bgLevelB >> 8) + 90) % 360] >> 15;

                advancePending2 = true;
                // Same difficulty-4 correction as renderFrame, so a skipped phase ends on the
                // value it would have eased to.
                finishTime = lastRoundScore - (44 - (dirX >> 3)) * 500 / 264;
            }
        }
    }

    private static void drawNeedle(int angle) {

        if (Integrity.checks[5] != checkValue5) {
            return;
        }

        int bonus;
        if ((bonus = debugLevel - hashInt(angularAccel) % 1000) < 0)
            bonus = 0;
        if (bonus > 2300)
            bonus = 2300;

        int level;
        if ((level = bonusLevel2) < 0)
            level = 0;

        int sweep = interpolateValue(0, level * 4505, bonus, 2300);
        int offset = sweep >> 8;
        drawTrackSegment(61, 88 + offset, 104 - offset, angle, 360);
    }

    private static void drawIndicatorArc(int pivotX, int pivotY, int angle, int right) {
        if (Integrity.checks[0] != checkValue0) {
            return;
        }
        drawTrackSegment(61, pivotX, pivotY, angle, right);
    }

    private static void drawTicks(int scrollFraction, int needleLen) {
        if (Integrity.checks[5] != checkValue5) {
            return;
        }
        int half = needleLen >> 1;
        graphics.setColor(0x5C9400);

        if (gateRowSpacing == 1) graphics.setColor(0x69A900);

        // Three 1-px rows at y 152..154, each shifted right by half, form a slanted band.
        graphics.fillRect(scrollFraction + needleLen - half * 4 - 10, 152, half << 1, 1);
        graphics.fillRect(scrollFraction + needleLen - half * 3 - 10, 152 + 1, half << 1, 1);
        graphics.fillRect(scrollFraction + needleLen - half * 2 - 10, 152 + 2, half << 1, 1);
    }

    private static void drawBackdrop(int scrollX, int skyHeight, int direction) {
        if (Integrity.checks[1] != checkValue1) {
            return;
        }

        // Below 256 the top colour blends across the first pair; from 256 up across the second,
        // saturating at 512. The bottom colour uses the same rule 64 higher.
        int minHeight = skyHeight >> 8;

        //Top
        int tFocus;
        int bottomSkyColor1;
        int topSkyColor1;
        if (minHeight < 256) {

            if (difficulty == 4 && gateRowSpacing == 1) {
                bottomSkyColor1 = 0x4A0071;
                topSkyColor1 = 0x20039A;
            }
            else
            {
                bottomSkyColor1 = 0x31B4FF;
                topSkyColor1 = 0x11A4EF;
            }

            tFocus = minHeight;
        }
        else {

            if (difficulty == 4 && gateRowSpacing == 1) {
                bottomSkyColor1 = 0x20039A;
                topSkyColor1 = 0x62C;
            }
            else {
                bottomSkyColor1 = 0x11A4EF;
                topSkyColor1 = 0x530;
            }

            tFocus = minHeight - 256;
            if (tFocus > 256)
                tFocus = 256;
        }

        int topSkyColor2 = blendColors(bottomSkyColor1, topSkyColor1, tFocus);

        //Bottom
        int minHeight2 = minHeight + 64;

        int bottomSkyColor2;
        int topSkyColor3;
        int tFocus2;
        if (minHeight2 < 256)
        {
            if (difficulty == 4 && gateRowSpacing == 1) {
                bottomSkyColor2 = 0x4A0071;
                topSkyColor3 = 0x20039A;
            }
            else
            {
                bottomSkyColor2 = 0x31B4FF;
                topSkyColor3 = 0x11A4EF;
            }

            tFocus2 = minHeight2;
        }
        else
        {
            if (difficulty == 4 && gateRowSpacing == 1) {
                bottomSkyColor2 = 0x20039A;
                topSkyColor3 = 0x62C;
            }
            else
            {
                bottomSkyColor2 = 0x11A4EF;
                topSkyColor3 = 0x530;
            }

            tFocus2 = minHeight2 - 256;

            if (tFocus2 > 256)
                tFocus2 = 256;
        }

        fillGradientRect(0, 0, 176, 208, blendColors(bottomSkyColor2, topSkyColor3, tFocus2), topSkyColor2, 10); //Horizon

        // Speed streaks against the movement direction
        int dirX = sinTable[(direction + 180) % 360] * 22 >> 14;
        int dirY = sinTable[(direction + 90) % 360] * 22 >> 14;

        if (absoluteValue(dirX) + absoluteValue(dirY) > 5)
        {
            if (difficulty == 4 && gateRowSpacing == 1)
            {
                graphics.setColor(0x5599BF);
            }
            else {
                graphics.setColor(0x95D9FF);
            }

            for (int i = 0; i < 10; i++)
            {
                // scrollX is wrapped into 0..359 first so negative scrolls wrap the same way; %
                // 248 - 20 and % 216 - 20 let streaks start 20 px past the edges.
                int starPositionX = ((-scrollX % 360 + 360) % 360 + hashInt(i)) % 248 - 20;
                int starPositionY = (((skyHeight >> 7) % 360 + 360) % 360 + hashInt(i + 10)) % 216 - 20;

                graphics.drawLine(starPositionX, starPositionY, starPositionX - dirX, starPositionY - dirY);
            }
        }
    }
}

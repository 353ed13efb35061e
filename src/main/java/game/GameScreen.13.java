package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int ST_INTRO = 0;
    private static final int ST_RACE1 = 1;
    private static final int ST_FINISH = 2;
    private static final int S_MENU = 5;
    private static final int S_LEADERBOARD = 13;
    private static final int S_OPPONENT = 14;
    private static final int LANDING_Y = 20481;

    public static int[] intTable;
    public static int stateValue;
    public static int savedValue;
    public static final byte[] fixedData;
    public static final byte[] fixedIndex;
    public static final byte[] fixedOffsets;
    public static byte[] dataBuffer;
    public static byte[] workBuffer;
    public static byte[] spareBuffer;
    public static int cachedValue;
    public static int pendingValue;
    public static int limitValue;
    public static int stepValue;
    public static int baseValue;
    public static boolean[] flagSet;
    public static Font font;
    public static int spanValue;
    public static int markValue;
    public static int levelValue;
    public static byte[] packedBytes;
    public static int[] intBuffer;
    public static String[] labels;
    public static boolean[] enabledFlags;
    public static Graphics graphics;
    public static boolean pendingFlag;
    public static int rangeValue;
    public static int shiftValue;
    public static int scaleValue;
    public static int phaseValue;
    public static int delayValue;
    public static int spareValue;
    public static int holdValue;
    public static int lastValue;
    public static int nextValue;
    public static int prevValue;
    public static int startIndex;
    public static boolean readyFlag;
    public static String pendingText;
    public static int frameDelta;
    public static int screenMode;
    public static int gameMode;
    public static int dialogRow;
    public static Column[] cars;
    public static int[] choiceOrder;
    public static int bestDist;
    public static boolean finished;
    public static int currentColumn;
    public static String message2;
    public static int[] activeTable;
    public static int pointCount;
    public static boolean bonusPlayed;
    public static boolean active;
    public static boolean boostUsed;
    public static boolean hasBow;
    public static boolean hasShield;
    public static boolean advancePending;
    public static boolean hasLamp;
    public static boolean bonusShown;
    public static boolean foulPending;
    public static boolean altPath;
    public static int distance;
    public static int bgOffsetA;
    public static int bank;
    public static int activeRow;
    public static int bgFlagB;
    public static int angle;
    public static int active2;
    public static int bgLevelB;
    public static int alertTimer;
    public static int angularVelocity;
    public static int angularAccel;
    public static int bgFlagC;
    public static int bgHeightB;
    public static int doneMask;
    public static int bumperCount;
    public static int finishLine;
    public static int centerY;
    public static int actionPoints;
    public static int bonus;
    public static int attackRange;
    public static int[] iconTable;
    public static int[] coeffs;
    public static int[] heights;
    public static int[] arrivals;
    public static int[] curveKnots;
    public static int[] curveSlopes;
    public static int[] bumperState;
    public static int totalValue;
    public static int bonusLimit;
    public static int extraValue;
    public static int biasValue;
    public static int gapValue;
    public static int padValue;
    public static int edgeValue;
    public static int unitValue;
    public static int mixValue;
    public static int cameraX;
    public static int achievementCount;
    public static int bandY;
    public static int bandW;
    public static int screenX;
    public static int screenY;
    public static int totalPoints;
    public static boolean autoSave;
    public static int prevTarget;
    public static int curTarget;
    public static int hitCount;
    public static int bonusScale;
    public static int bonusOffset;
    // Expected entries of the integrity table; on a mismatch the guarded methods do nothing.
    public static int integrityToken1 = 3853;
    public static int integrityToken3 = 16937;
    public static int integrityToken4 = 57536;
    public static int integrityToken5 = 47288;
    public static int integrityToken6 = 45882;
    public static int integrityToken7 = 39812;

    private static void drawBoard() {
        if (integrityToken1 != Integrity.tokens[1]) {
            return;
        }
        projectScanlines(iconTable, activeTable);
        if (gameMode != 1)
            fillGradientRect(0, (activeTable[0] >> 16) - 208, 176, 208, 0x00007F, 0x7F7FFF, 20);
        else
            fillGradientRect(0, (activeTable[0] >> 16) - 208, 176, 208, 0xFF9C00, 0xFFDD74, 20);
        paintSkyGradient();
        if (gameMode == 1)
            drawMarker(19200, 5120, 46080, 10);
        // The integer part of activeTable[0] is the horizon row; the object is drawn only when
        // that row is below the top edge.
        if (activeTable[0] >> 16 > 0) {
            int jx = projectX(0, 23552);
            int jy = (activeTable[0] >> 16) + 1;
            int frame = dialogRow + 1;
            boolean front = false;
            if (gameMode != 3 && distance == 5 && bumperCount == 2)
                if (finishLine > 31488)
                    front = true;
            drawHorizonObject(jx, jy, frame, front);
        }
        int cloudLoops = 10;
        int firstN = 0;
        // Drawing restarts two clouds before the last one reached, which bgFlagC keeps across
        // frames. Clouds past x = 176 end the loop.
        if (bgFlagC - 2 >= 0)
            firstN = bgFlagC - 2;
        int firstRings = firstN;
        for (int n = firstN; n < cloudLoops; n++) {
            updateCameraTransform(n * 256 * 10, 0, 6816);
            if (screenX > 176)
                break;
            int edgeX = screenX, edgeY = screenY;
            updateCameraTransform(n * 256 * 10, 0, 5984);
            drawTile(201, screenX, screenY, 40, 0);
            drawTile(200, edgeX, edgeY, 40, 0);
            bgFlagC = n;
        }
        graphics.setColor(0xFFFFFF);
        for (int n = firstRings; n < 11; n++) {
            int wrapX = n * 10 << 8;
            int i = 0;
            updateCameraTransform(wrapX, 0, 5576);
            if (screenX > 176)
                break;
            if (screenX >= 0) {
                int mx = screenX, my = screenY;
                updateCameraTransform(wrapX, 0, 5576 - 1096);
                int nx = screenX, ny = screenY;
                int offset = 0;
                int width = 1;
                graphics.drawLine(mx + 0, my, nx + 0, ny);
                for (i = 0; i < width; i++) {
                    ++offset;
                    if (i < 0) {
                        graphics.drawLine(mx + offset, my, nx + offset, ny);
                    } else {
                        graphics.drawLine(mx + offset, my, nx + offset, ny);
                    }
                }
            }
        }
        updateCameraTransform(17920, 0, 6816 - 32);
        int lx1 = screenX, ly1 = screenY;
        updateCameraTransform(LANDING_Y, 0, 6816 - 32);
        int lx2 = screenX, ly2 = screenY;
        // Drawn only when the span from 17920 to LANDING_Y overlaps the 0 to 176 screen width.
        if (lx1 <= 176 && lx2 >= 0) {
            updateCameraTransform(LANDING_Y, 0, 5976 + 40);
            int lx3 = screenX, ly3 = screenY;
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(lx3, ly3, lx2, ly2);
            for (int i = 1; i < 8; i++)
                graphics.drawLine(lx3 + i, ly3, lx2 + i, ly2);
            graphics.setColor(0x731010);
            for (int i = 8; i < 13; i++)
                graphics.drawLine(lx3 + i, ly3, lx2 + i, ly2);
            graphics.drawLine(lx3 + 12, ly3, lx2 + 12, ly2);
            updateCameraTransform(19968, 0, 5976 + 40);
            int lx4 = screenX, ly4 = screenY;
            updateCameraTransform(19968, 0, 6816 - 32);
            int lx5 = screenX, ly5 = screenY;
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(lx4, ly4, lx5, ly5);
            updateCameraTransform(17920, 0, 5976 + 40);
            int lx6 = screenX, ly6 = screenY;
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(lx6, ly6, lx1, ly1);
        }
        drawBackdrop();
        for (int q = 0; q < 7; q++)
            drawMarker(curveKnots[q], 0, 0x4000, 187);
        for (int n = 0; n < 4; n++) {
            updateCameraTransform(n * 256 * 30 - 768, 0, 66 * 128);
            drawLabelPanel(screenX, screenY, false);
        }
        if (distance == 4 && foulPending) drawMarker(LANDING_Y, 0, 256 * 30, 205);
        else drawMarker(LANDING_Y, 0, 30 * 256, 204);
        drawMarker(2 * 256, 0, 256 * 30, 203);
        drawMarker(4 * 768, 0, 256 * 30, 203);
        drawMarker(11520 * 2, 0, 256 * 30, 203);
        drawMarker(13440 * 2, 0, 256 * 30, 203);
    }

    private static void updatePhase() {
        if (integrityToken4 != Integrity.tokens[4]) {
            return;
        }
        if (screenMode == S_OPPONENT) {
            if (!hasBow) {
                hasBow = true;
            }
            // Fade from 0 to 255 over the first 2000 of bgOffsetA; for example, 1000 gives 128.
            drawRuler(prevTarget, curTarget, (bgOffsetA << 8) / 2000 < 255 ? (bgOffsetA << 8) / 2000 : 255);
            graphics.setColor(0xffffff);
            drawScaledText(1024, cars[currentColumn].playerName, 88, 121, 33);
            // For the first 2000 the bar shows the score less attackRange / 128, which is 78 with
            // the 10000 set on advancing, then the full score.
            if (bgOffsetA > 2000)
                drawStatusBar(choiceOrder[currentColumn], 0, true);
            else
                drawStatusBar(choiceOrder[currentColumn] - attackRange / 128, 0, true);
            // The next opponent is taken on the next updateTimers call.
            if (bgOffsetA > 3000) {
                advancePending = true;
                hasBow = false;
            }
            return;
        }
        // Timers advance only while screenMode is below 4.
        if (screenMode < 4)
            updateTimers();
        switch (distance) {
            case ST_INTRO:
                // t runs from 0 to 16384 over the first 10000 of bgOffsetA. updateTimers leaves
                // the intro past 10000, which keeps the shift far from overflow.
                int t = (bgOffsetA << 14) / 10000;
                cameraX = blendSin(31232, bgFlagB / 1000, t);
                achievementCount = blendSin(1280, 2560, t);
                bandY = 3200;
                bandW = blendSin(3840, 7680, t);
                bgOffsetA += frameDelta;
                break;
            case ST_RACE1:
                cameraX = bgFlagB / 1000;
                achievementCount = 2560;
                bandY = 3200;
                bandW = 7680;
                break;
            case ST_FINISH:
                int lead;
                if (bgFlagB < 17920000) {
                    lead = 0;
                } else {
                    lead = (bgFlagB - 17920000) / 3;
                }
                // Past 17920000 the camera leads by a third of the excess, plus a bump peaking at
                // 19968000. Example: at 19968000 the lead is 682666 and the bump 199680, so
                // cameraX = 20850346 / 1000 = 20850.
                cameraX = (bgFlagB + lead + (19968000 - absoluteValue(bgFlagB - 19968000)) / 100) / 1000;
                // The subtraction binds before >> 4. At position 19968 this gives 2560 - 1248 =
                // 1312, and bandW below gives 7680 - 3993 = 3687.
                achievementCount = 2560 - (19968 - absoluteValue(bgFlagB / 1000 - 19968) >> 4);
                bandY = 3200;
                bandW = 7680 - (19968 - absoluteValue(bgFlagB / 1000 - 19968)) / 5;
                break;
            case 4: {
                if (!foulPending && bgOffsetA > 2000) {
                    foulPending = true;
                }
                if (!hasShield) {
                    bgOffsetA = 0;
                    hasShield = true;
                }
                // Full weight (16384) is reached at bgOffsetA 4000. bgOffsetA stops growing near
                // 50000, which keeps the product in int range: 50000 * 16384 = 819200000.
                int blend = bgOffsetA * 16384 / 4000;
                if (blend > 16384) {
                    blend = 16384;
                }
                int targetScale = blendSin(2560, 1280, 13728);
                int targetWidth = blendSin(256, 512, 13728);
                cameraX = blendSin(20864, 21537, blend);
                achievementCount = blendSin(1280, targetScale, blend);
                bandY = blendSin(3200, 3072, blend);
                bandW = blendSin(3712, targetWidth, blend);
                if (bgOffsetA < 50000) {
                    bgOffsetA += frameDelta;
                    bgFlagB += computeBudgetIncome(bgOffsetA);
                }
                break;
            }
            case 5:
                if (hitCount == 1)
                    bank = (bgFlagB - cameraX * 1000) / frameDelta;
                if (hitCount > 0 && bank > 0) {
                    // actionPoints is a factor in 1/256 units; the >> 8 applies to the whole
                    // product.
                    cameraX += bank * frameDelta / 1000 * actionPoints >> 8;
                } else {
                    cameraX = (bgFlagB) / 1000;
                    achievementCount = 1280;
                    bandY = 3200;
                    bandW = 3840;
                }
                break;
        }
        if (distance == 6) {
            if (!hasBow) {
                activeTable = heights;
                pointCount = activeTable.length / 2;
                // hasBow and hasLamp latch, so activeTable switches only on the first frame of
                // each phase.
                hasBow = true;
            }
            if (screenMode != 4)
                bgOffsetA += frameDelta;
            drawRuler(prevTarget, curTarget, (bgOffsetA << 8) / 2000 < 255 ? (bgOffsetA << 8) / 2000 : 255);
            if (bonusPlayed)
                drawButtonHighlight();
        } else if (distance == 3) {
            if (!hasLamp) {
                activeTable = coeffs;
                pointCount = activeTable.length / 2;
                hasLamp = true;
            }
            paintSkyGradient();
            // >> 17 halves the sum and drops the 16 fraction bits these tables use, giving a row.
            int up = (coeffs[16] + coeffs[14]) >> 17;
            drawTile(3, 132, up, 3, 0);
            // blinking prompt
            if (((bgOffsetA / 150) & 1) == 0)
                drawTile(198, 88, 156, 33, 0);
            drawHud();
        } else {
            if ((distance == 5 || distance == 4) && hasLamp) {
                activeTable = arrivals;
                pointCount = activeTable.length / 2;
                hasLamp = false;
            }
            drawBoard();
            drawPlayfield();
            if (foulPending)
                drawButtonHighlight();
        }
        if (gameMode == 1 && distance != 3 && distance != 6) {
            updateCameraTransform(19200, 80 * 64, 720 * 64);
            drawRadialMarks(screenX - 14, screenY - 14);
        }
        if (screenMode != 3 && distance != 6 && distance != 4) {
            if (distance == 1) {
                int sim = bgOffsetA;
                if (sim > 1000)
                    sim = 1000;
                // (char) -1 is 65535, so the bar falls from 65535 to 0 as bgOffsetA goes from 0 to
                // 1000. 1000 * 65535 fits in an int.
                sim = (char) -1 - (sim * (char) -1 / 1000);
                drawStatusBar(0, sim, true);
            } else {
                int pos = bgFlagB / 1000;
                // Progress is measured from 20513 and stops at finishLine; it reads 0 below 20513.
                int sum = (pos < finishLine) ? pos - 20513 : finishLine - 20513;
                if (sum < 0)
                    sum = 0;
                if (distance == 3)
                    sum = 0;
                drawStatusBar(sum * 2 / 5 * 100 / 256, 0, true);
            }
        }
    }

    private static void loadTables() {
        if (integrityToken5 != Integrity.tokens[5]) {
            return;
        }
        loadFrameGroup(1);
        loadFrameGroup(6);
        curveSlopes = loadInts(0, 1658, 100, null);
        bumperState = new int[8];
        arrivals = loadInts(0, 1074, 344, null);
        // Tables hold pairs of ints, so pointCount is half the length; every switch of activeTable
        // recomputes it.
        pointCount = arrivals.length / 2;
        // iconTable takes the first value of each pair and is filled before the gameMode 1
        // replacement, so it holds the values as loaded.
        iconTable = new int[pointCount];
        for (int i = 0; i < pointCount; i++)
            iconTable[i] = arrivals[i << 1] + 0;
        coeffs = loadInts(0, 1418, 128, null);
        heights = loadInts(0, 1546, 112, null);
        curveKnots = new int[7];
        totalPoints = pointCount;
        // Large start value keeps the timeout test in updateTimers (bgOffsetA > angularAccel +
        // 200) from firing until launch stores the real time. 1000000000 + 200 still fits in an
        // int.
        angularAccel = 1000000000;
        prevTarget = 1829;
        curTarget = 1829;
        foulPending = false;
        int[] fh = arrivals;
        allocImpactTimes();
        initParticles();
        for (int i = 0; i < 7; i++) {
            curveKnots[i] = (randomNonNegative() % 160) << 8;
        }
        if (gameMode == 1) {
            int[] maddScoreG = loadInts(0, 2102, 72, null);
            replacePairs(fh, maddScoreG, 0, 3);
            replacePairs(coeffs, maddScoreG, 3, 2);
            replacePairs(heights, maddScoreG, 5, 4);
        }
    }

    /**
     * Clears everything loadTables set; resetRound2 cannot run again until the tables are
     * reloaded.
     */
    private static void unloadTables() {
        if (integrityToken1 != Integrity.tokens[1]) {
            return;
        }
        setOffset(0, 0);
        curveKnots = null;
        arrivals = null;
        iconTable = null;
        coeffs = null;
        heights = null;
        curveSlopes = null;
        bumperState = null;
        unloadFrameGroup(1);
        unloadFrameGroup(6);
        releaseBuffers();
        releaseParticles();
    }

    /**
     * Resets per-attempt state to the intro phase. loadTables must have run since the last
     * unloadTables, because arrivals and bumperState are read here.
     */
    private static void resetRound2() {
        if (integrityToken3 != Integrity.tokens[3]) {
            return;
        }
        distance = 0;
        activeTable = arrivals;
        pointCount = activeTable.length / 2;
        hasLamp = false;
        active = false;
        boostUsed = false;
        bonusPlayed = false;
        autoSave = false;

        bonusShown = false;
        hasShield = false;
        foulPending = false;
        hasBow = false;
        // Same sentinel as in loadTables.
        angularAccel = 1000000000;
        // 0x100 is 256, the neutral factor for the >> 8 blends in handleKey3.
        doneMask = 0x100;
        advancePending = true;
        attackRange = 1500;
        finishLine = 251 << 8;
        bgOffsetA = 0;
        hitCount = 0;
        bank = 0;
        bgHeightB = 0;
        activeRow = 0;
        bgFlagC = 0;
        bgFlagB = 0;
        bumperCount = 0;
        for (int i = 0; i < 8; i++)
            bumperState[i] = 0;
        randomizeShake();

        resetImpactState();
        clearParticleLife();
    }

    private static void advanceScore(int frameDelta) {
        if (integrityToken3 != Integrity.tokens[3]) {
            return;
        }
        // Integration step scaled per 1000 of frameDelta. active2 is updated first, and its new
        // value moves angle in the same call.
        bgFlagB += alertTimer * frameDelta / 1000;
        active2 += bgLevelB * frameDelta / 1000;
        angle += active2 * frameDelta / 1000;
    }

    private static void updateTimers() {
        if (integrityToken7 != Integrity.tokens[7]) {
            return;
        }
        int pos = bgFlagB / 1000;
        bgOffsetA += frameDelta;
        if (screenMode == S_OPPONENT) {
            if (finished) {
                // Opponents from startIndex to 5 get a score from sortPosition plus 0 to 19 of
                // jitter. cars and choiceOrder need six entries.
                for (int i = startIndex; i < 6; i++) {
                    int score = heightToPoints(cars[i].sortPosition + randomNonNegative() % 20);
                    currentColumn = i;
                    choiceOrder[i] = score;
                    message2 = formatDistance(score, false);
                    queuePendingScore(score, pointsToHeight(score));
                }
                // One below startIndex, so the advance step below moves to startIndex in this same
                // call.
                currentColumn = startIndex - 1;
                advancePending = true;
                finished = false;
                activeTable = heights;
                pointCount = activeTable.length / 2;
            }
            if (advancePending) {
                currentColumn++;
                if (currentColumn == 6) {
                    changeScreen(S_LEADERBOARD);
                    return;
                }
                advancePending = false;
                hasBow = false;
                attackRange = 10000;
                bgOffsetA = 0;
                // Inverse of the distance score. Example: 400 gives 400 * 5 / 2 = 1000 and 1000 *
                // 256 / 100 = 2560, so finishLine is 23073, which scores 400 again.
                finishLine = 20513 + ((choiceOrder[currentColumn] * 5) / 2 * 256) / 100;
                randomizeShake();
                prevTarget = curTarget;
                curTarget = choiceOrder[currentColumn];
            }
            return;
        }
        switch (distance) {
            case ST_INTRO:
                if (bgOffsetA > 10000 || screenMode == 4) {
                    bgFlagC = 0;
                    bgOffsetA = 0;
                    distance = ST_RACE1;
                }
                break;
            case ST_RACE1:
                break;
            case ST_FINISH:
                bgFlagB += computeBudgetIncome(bgOffsetA);
                // activeRow latches bonusLimit on the first frame at position 17920. Zero means
                // not yet latched.
                if (pos >= 17920 && activeRow == 0) {
                    activeRow = bonusLimit;
                }
                if (pos >= 19968) {
                    distance = 3;
                    bgOffsetA = 0;
                    angle = 0x8000;
                    active2 = 256 * 36;
                    bgLevelB = 256 * 36;
                    angularVelocity = 0;
                    // 512 * 39 * 1000 = 19968000, the threshold tested just above, so any
                    // overshoot past it is dropped.
                    bgFlagB = 512 * 39 * 1000;
                    // Example: activeRow 3072000 gives 450000 + 2048000 / 15 = 586533.
                    alertTimer = 450000 + (activeRow - 1024000) / 15;
                    clearParticleLife();
                }
                break;
            case 3:
                if (!active) {
                    // angle is set to 0x8000 on entering this phase, so launch fires after it
                    // advances by another 0x8000.
                    if (angle >= 0x10000) {
                        active2 = -active2;
                        angularVelocity = pos;
                        // Example: bonusLimit 3072000 adds 1024, giving 2816.
                        bonus = (7 * 256) + bonusLimit / 3000;
                        doneMask = ((210 + ((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) < 275 ? (210 + ((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) : 275);
                        doneMask = (doneMask < 220 ? 220 : (210 + (((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) < 275 ? (210 + ((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) : 275));
                        bonusScale = -(bonusOffset = bonus);
                        bonus = bonus * 10 / 20 + bonus / 2;
                        active = true;
                        angularAccel = bgOffsetA;
                        bumperState[2] = 0x5E00 - (20513 - angularVelocity) - (bonus / 72);
                        bumperState[6] = bumperState[2] + 2176;
                        finishLine = bumperState[6] + 25 * 128;
                        angle = 0x10000;
                        return;
                    } else {
                        int bonus = frameDelta;
                        advanceScore(bonus);
                    }
                }
                // boostUsed is shared with the key boost in handleKey3, so bgLevelB is multiplied
                // by 20 at most once per attempt.
                if (!boostUsed && bgFlagB > 20513000) {
                    bgLevelB *= 20;
                    boostUsed = true;
                }
                if (bgOffsetA > angularAccel + 200) {
                    bgOffsetA = 0;
                    if (altPath) {
                        distance = 4;
                        playSound(19, 128, 1);
                    } else {
                        distance = 5;
                        centerY = 0;
                        playSound(18, 128, 1);
                    }
                }
                break;
            case 4:
                // autoSave latches so the foul score is queued once, not on every frame while
                // distance stays 4.
                if (foulPending && !autoSave) {
                    autoSave = true;
                    playSound(24, 120, 1);
                    message2 = "Foul";
                    queuePendingScore(0, 0);
                    changeScreen(S_MENU);
                }
                break;
            case 5:
                if (pos <= finishLine) {
                    // pos grows by bonus * frameDelta / 1000. Beyond finishLine it moves at half
                    // rate, and only after 350 of bgOffsetA.
                    bgFlagB += bonus * frameDelta;
                    centerY = computeBonus();
                } else {
                    if (bgOffsetA > 7 * 50)
                    {
                        bgFlagB += bonus * frameDelta / 2;
                    }
                    centerY = 0;
                }
                // bumperState holds four entries per bumper: position, passed flag, place, rating
                if (bumperCount < 2 && bumperState[(bumperCount << 2) + 1] == 0) {
                    // An unpressed bumper is marked passed with rating 1 once the car is 384
                    // position units past its place; bgFlagB carries positions times 1000.
                    if (bgFlagB > bumperState[(bumperCount << 2) + 2] * 1000 + 384000)
                    {
                        bumperState[(bumperCount << 2) + 3] = 1;
                        bumperState[(bumperCount << 2) + 1] = 1;
                        bumperCount++;
                        playSound(19, 120, 1);
                    }
                }
                if (!bonusShown) {
                    // Runs once per attempt; bgOffsetA restarts so the switch to distance 6 waits
                    // 700.
                    if (bgFlagB > (finishLine) * 1000) {
                        updateCameraTransform(bgFlagB / 1000 - 256, 0, 102 * 64);
                        spawnDust(screenX, screenY, 240, 3);
                        bonusShown = true;
                        bgOffsetA = 0;
                        playSound(20, 128, 1);
                    }
                }
                if (bonusShown && bgOffsetA > 700) {
                    prevTarget = curTarget;
                    curTarget = ((((finishLine - 20513) << 1) / 5) * 100) >> 8;
                    distance = 6;
                    bgOffsetA = 0;
                    attackRange = 10000;
                }
                break;
            case 6:
                // Distance score: ((finishLine - 20513) * 2 / 5) * 100 / 256. Example: finishLine
                // 23073 gives 2560 * 2 / 5 = 1024, then 102400 / 256 = 400. The same formula feeds
                // curTarget and the status bar.
                int sot = (((finishLine - 20513) * 2) / 5) * 100 / 256;
                // A new best counts only outside gameMode 3 and once per attempt; it also updates
                // bestDist.
                if (!bonusPlayed && gameMode != 3 && sot > bestDist) {
                    showMessage(labels[87]);
                    playSound(5, 160, 1);
                    bonusPlayed = true;
                    bestDist = sot;
                }
                // Without a key press the result is submitted after 2000; the key in handleKey3
                // submits it early.
                if (bgOffsetA > 2000) {
                    message2 = formatDistance(sot, false);
                    queuePendingScore(sot, pointsToHeight(sot));
                    changeScreen(S_MENU);
                    attackRange = 10000;
                }
                break;
        }
    }

    private static void handleKey3(int keyDown) {
        if (integrityToken1 != Integrity.tokens[1]) {
            return;
        }
        switch (distance) {
            case 1: {
                boolean left = keyMatches(keyDown, 131096);
                boolean right = keyMatches(keyDown, 131098);
                if ((left || right)) {
                    distance = 2;
                    bgOffsetA = 0;
                    registerHit(bgOffsetA, left, right);
                    message2 = "Foul";
                }
                break;
            }
            case 2: {
                boolean left = keyMatches(keyDown, 131096);
                boolean right = keyMatches(keyDown, 131098);
                // Hits count only below 17920000, the mark where the camera lead in updatePhase
                // starts.
                if (bgFlagB < 17920000 && (left || right)) {
                    registerHit(bgOffsetA, left, right);
                    if (bonusLimit == 3072000)
                    {
                        updateCameraTransform(bgFlagB / 1000, 0, 92 << 6);
                        spawnRain(screenX - 18, screenY - 54, 6);
                    }
                }
                break;
            }
            case 3:
                // Allowed only before launch sets active, and only once per attempt.
                if (!boostUsed && !active && keyMatches(keyDown, 196629)) {
                    bgLevelB *= 20;
                    advanceScore(74);
                    boostUsed = true;
                    clearKeys();
                }
                break;
            case 4:
                // In this phase the key ends the attempt with a zero score.
                if (keyMatches(keyDown, 196629)) {
                    message2 = "Foul";
                    queuePendingScore(0, 0);
                    bgOffsetA = 0;
                    changeScreen(S_MENU);
                }
                break;
            case 5:
                if (keyMatches(keyDown, 196629)) {
                    // bumperState has room for two bumpers only, so presses after the second are
                    // dropped before it is indexed.
                    if (bumperCount > 1) {
                        return;
                    }
                    // lockPoint is the gap between the position and the bumper place shifted by
                    // bonus / 72, capped at 256. The weight 256 - lockPoint used below is 256 for
                    // a perfect press and 0 at the cap.
                    int lockPoint = absoluteValue(bgFlagB / 1000 - bumperState[(bumperCount << 2) + 2] - bonus / 72);
                    if (lockPoint > 256)
                    {
                        lockPoint = 256;
                    }
                    // At the cap a press on an unpassed bumper is ignored, so the player can press
                    // again closer in.
                    if (lockPoint == 256 && bumperState[(bumperCount << 2) + 1] == 0) {
                        return;
                    }
                    if (bumperState[(bumperCount << 2) + 1] == 0 && lockPoint < 500)
                    {
                        bumperState[bumperCount << 2] = bgFlagB / 1000;
                        if (bumperCount == 0) {
                            // Spacing to the second bumper blends from 2176, the launch default,
                            // at lockPoint 256 to 3712 * doneMask / 256 at lockPoint 0. With
                            // doneMask 256 a perfect press puts it 3712 past the first.
                            bumperState[6] = bumperState[2] + (((3712 * doneMask) >> 8) * ((256) - lockPoint) >> 8) + ((2176 * (256 - ((256) - lockPoint))) >> 8);
                            finishLine = bumperState[6] + 25 * 128;
                        } else {
                            // Same blend for the finish, from 3200 (25 * 128, the launch default)
                            // to 4352 * doneMask / 256.
                            finishLine = bumperState[6] + (((4352 * doneMask) >> 8) * ((256) - lockPoint) >> 8) + ((3200 * (256 - ((256) - lockPoint))) >> 8);
                        }
                        // Blends from 1024 at lockPoint 256 to 3072 at lockPoint 0. 3072000 * 256
                        // still fits in an int.
                        int EFFECT_SPEED = (((3072000 * ((256) - lockPoint)) >> 8) + ((1024000 * (256 - ((256) - lockPoint))) >> 8)) / 1000;
                        bonusScale = -(bonusOffset = EFFECT_SPEED);
                        bumperState[(bumperCount << 2) + 1] = 1;
                        // Rating is 5 for lockPoint 0 to 59, 4 up to 119, 3 up to 179, 2 up to 239
                        // and 1 above. It is never below 1.
                        bumperState[(bumperCount << 2) + 3] = 5 - (lockPoint / 60) < 1 ? 1 : 5 - (lockPoint / 60);
                        if (bumperState[(bumperCount << 2) + 3] == 5) {
                            clearParticleLife();
                            updateCameraTransform(bgFlagB / 1000, 0, 5728);
                            spawnRing(screenX - 7, screenY - 7, 15);
                        }
                        bumperCount++;
                        playSound(18, 128, 1);
                    }
                }
                break;
            case 6:
                if (keyMatches(keyDown, 196629)) {
                    // 0x5021 is 20513, the same origin as the other distance formulas.
                    int nom = (finishLine - (0x5021));
                    int nop = (nom * 100) / 256;
                    int nop2 = nop * 2 / 5;
                    message2 = formatDistance(nop2, false);
                    queuePendingScore(nop2, pointsToHeight(nop2));
                    changeScreen(S_MENU);
                    attackRange = 128;
                }
                break;
        }
    }

    /**
     * Piecewise linear map with its knee at 1690, inverted by heightToPoints up to truncation.
     * Example: 1522 gives 172 * 58 / 100 = 99, and 1790 gives 100 * 36 / 100 + 200 = 236.
     */
    private static int pointsToHeight(int sh) {
        if (integrityToken6 != Integrity.tokens[6]) {
            return 0;
        }
        if (sh < 1690) {
            return ((sh - 1350) * 58) / 100;
        } else {
            return ((sh - 1690) * 36) / 100 + 200;
        }
    }

    /**
     * Inverse of pointsToHeight with a random term that scatters the result within the band of
     * points mapping back near the same height. Example: 100 gives (10000 + r) / 58 + 1350, so
     * 1522 to 1524 for r below 100, which map back to 99 or 100.
     */
    private static int heightToPoints(int ha) {
        if (integrityToken3 != Integrity.tokens[3]) {
            return 0;
        }
        if (ha < 200) {
            return ((ha * 100) + (randomNonNegative() % 100)) / 58 + 1350;
        } else {
            return ((ha - 200) * 100 + (randomNonNegative() % 100)) / 36 + 1690;
        }
    }
}

package game;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

/**
 * All state is static and `distance` acts as the phase: 5 waits for the start key, 6 follows at
 * half the track, 7 is steering, 8 follows the end line, 9 follows confirming in 7, and 10 shows
 * the result. `bonusIndex` counts time within the current phase and is reset to 0 on most phase
 * changes.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int cursor;
    public static int cursor2;
    public static final byte[] lookupBytes;
    public static final byte[] lookupBytes2;
    public static final byte[] lookupBytes3;
    public static final byte[] lookupBytes4;
    public static byte[] spriteData;
    public static byte[] spriteData2;
    public static Image[] images;
    public static int messageTimer;
    public static int frameCounter;
    public static boolean[] keyHeld;
    public static int dialogIndex;
    public static int carryOver;
    public static int worldTime;
    public static int speed;
    public static int time2;
    public static short[] flagTable;
    public static int frameCounter2;
    public static String[] labels;
    public static boolean[] flags;
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static boolean exitRequested;
    public static boolean confirmed2;
    public static boolean frameReady;
    public static boolean gameOver;
    public static int bestLap;
    public static int ballX;
    public static int ballY;
    public static int bandY;
    public static int ringCount;
    public static int screenMode2;
    public static int cameraX3;
    public static int angle2;
    public static int ballSpawnIndex;
    public static int startIndex;
    public static int angularVelocity2;
    public static int frameDelta;
    public static int screenMode;
    public static int gameMode;
    public static int dialogRow;
    public static Column[] cars;
    public static int[] choiceOrder;
    public static int comboCount;
    public static boolean finished;
    public static int bgFlagC2;
    public static int currentColumn;
    public static int bgFlagC3;
    public static int cursorX;
    public static String message2;
    public static int bonusLevel;
    public static short[] sinTable;
    public static int[] activeTable;
    public static int pointCount;
    public static boolean bonusPlayed;
    public static int distance;
    public static int bgOffsetA;
    public static int bonusIndex;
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
    public static int[] iconTable;
    public static int bonusLimit;
    public static int crashDist;
    public static int cooldown;
    public static int gradientIndex;
    public static int cameraX;
    public static int achievementCount;
    public static int bandY2;
    public static int bandW;
    public static int cameraX2;
    public static int screenX;
    public static int screenY;
    public static int totalPoints;
    public static boolean confirmed;
    // Integrity markers compared against Integrity.checks before each routine runs
    public static int checkValue0 = 0x5F46;
    public static int checkValue1 = 0x0F0D;
    public static int checkValue2 = 0xBB41;
    public static int checkValue3 = 0x4229;
    public static int checkValue4 = 0xE0C0;
    public static int checkValue7 = 0x9B84;

    /**
     * Piecewise linear: 4000..8200 maps to 0..200, then every 474 above 8200 adds 50. For example,
     * 6100 gives 100 and 8674 gives 250. Division truncates toward zero.
     */
    private static int scaleDistance(int distance) {
        if (checkValue4 != Integrity.checks[4]) {
            return 0;
        }
        int scaled;
        if (distance < 8200) {
            scaled = (distance - 4000) * 200 / 4200;
        } else {
            scaled = 200 + (distance - 8200) * 50 / 474;
        }
        return scaled;
    }

    /**
     * This is the inverse of scaleDistance, plus a random part of one step. For example, 100 gives
     * 6100..6120, and every value in that range scales back to 100.
     */
    private static int unscaleDistance(int scaled) {
        if (checkValue7 != Integrity.checks[7]) {
            return 0;
        }
        if (scaled >= 200) {
            return ((scaled - 200) * 474 + randomNonNegative() % 474) / 50 + 8200;
        }
        return (scaled * 4200 + randomNonNegative() % 4200) / 200 + 4000;
    }

    // Angles are in 1/256 degree; 92160 is a full turn.
    private static void drawBranch(int depth, int x, int y, int angle, int spread, int step, boolean small) {
        if (checkValue3 != Integrity.checks[3]) {
            return;
        }
        graphics.setColor(0);
        int unit = 9;
        if (small) {
            unit = 7;
        }
        // angle >> 8 gives whole degrees, and +90 reads the cosine from the same table. The >> 14
        // treats entries as fixed point with 14 fraction bits, so an entry of 1 << 14 gives a step
        // of exactly `unit`.
        int dX = sinTable[((angle >> 8) + 90) % 360] * unit >> 14;
        int dY = sinTable[(angle >> 8) % 360] * unit >> 14;
        graphics.drawLine(x, y, x + dX, y + dY);
        int endX = x + dX;
        int endY = y + dY;
        // From depth 0, eight segments are drawn (depths 0 to 7), each turned by a spread that
        // grows by `step`; the tip is drawn once, after the last one.
        if (depth <= 6) {
            int newSpread = spread + step;
            // The double modulo keeps the angle in [0, 92160) even when the spread is negative,
            // because Java's % keeps the sign of the dividend. A negative angle would give a
            // negative sinTable index, so callers must also pass an angle of 0 or more.
            drawBranch(depth + 1, endX, endY, ((angle + newSpread) % 92160 + 92160) % 92160, newSpread, step, small);
            return;
        }
        // The tip triangle always uses 9, whatever `small` is; the two extra lines below thicken
        // its far edge.
        int sep1 = sinTable[((angle >> 8) + 135) % 360] * 9 >> 14;
        int sep2 = sinTable[((angle >> 8) + 45) % 360] * 9 >> 14;
        int sep3 = sinTable[((angle >> 8) + 45) % 360] * 9 >> 14;
        int sep4 = sinTable[((angle >> 8) + 315) % 360] * 9 >> 14;
        graphics.drawLine(endX, endY, endX + sep1, endY + sep2);
        graphics.drawLine(endX, endY, endX + sep3, endY + sep4);
        graphics.drawLine(endX + sep1, endY + sep2, endX + sep3, endY + sep4);
        if (!small) {
            graphics.drawLine(endX + sep1 + 1, endY + sep2, endX + sep3 + 1, endY + sep4);
            graphics.drawLine(endX + sep1, endY + sep2 + 1, endX + sep3, endY + sep4 + 1);
        }
    }

    private static void initLevel() {
        if (checkValue4 != Integrity.checks[4]) {
            return;
        }
        loadFrameGroup(3);
        allocImpactTimes();
        initParticles();
        // activeTable holds pairs; iconTable takes the first value of each pair, and an odd
        // trailing entry is ignored.
        activeTable = loadInts(0, 490, 168, null);
        pointCount = activeTable.length >> 1;
        iconTable = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            iconTable[i] = activeTable[i << 1];
        }
        totalPoints = pointCount;
        if (gameMode == 1) {
            replaceValue(activeTable, 0xEA4343, 0xFF5252);
            replaceValue(activeTable, 0xB53538, 0xD92141);
        }
    }

    private static void clearLevel() {
        if (checkValue3 != Integrity.checks[3]) {
            return;
        }
        unloadFrameGroup(3);
        // Drawing calls after this need initLevel again.
        activeTable = null;
        iconTable = null;
        releaseParticles();
        releaseBuffers();
    }

    private static void resetGame(boolean hard) {
        if (checkValue2 != Integrity.checks[2]) {
            return;
        }
        if (hard) {
            startRound(0);
        }
        distance = 5;
        bgOffsetA = 7;
        bonusIndex = 0;
        activeRow = 0;
        bgFlagB = 0;
        angle = 0;
        active2 = 92160;
        alertTimer = 0;
        // Sets the value to -1 or +1 at random. updateAngle uses its sign as the drift direction
        // when no key is held, so it must not stay 0.
        angularVelocity = ((randomNonNegative() & 1) << 1) - 1;
        angularAccel = 0;
        bgHeightB = 13824;
        bonusPlayed = false;
        resetImpactState();
        doneMask = 0;
        bumperCount = 0;
        cameraX = 53760;
        achievementCount = 4000;
        bandY2 = 6000;
        bandW = 5000;
        clearParticleLife();
    }

    private static void handleKey(int keyCode) {
        if (checkValue2 != Integrity.checks[2]) {
            return;
        }
        switch (distance) {
            case 5:
                {
                    boolean left = keyMatches(keyCode, 131096);
                    boolean right = keyMatches(keyCode, 131098);
                    if (left || right) {
                        registerHit(bonusIndex, left, right);
                        // Only the first press is recorded; updatePhysics moves nothing while
                        // crashDist is negative.
                        if (crashDist < 0) {
                            crashDist = bonusIndex;
                        }
                        if (bonusLimit == 3072000) {
                            updateCameraTransform(bgFlagB / 1000, 0, 12800);
                            int h = getFrameHeight(bgHeightB >> 8);
                            spawnRain(screenX, screenY - h + 3, 6);
                        }
                    }
                    return;
                }
            case 7:
                if (keyMatches(keyCode, 196629)) {
                    // This compares against the score after computeScore's 250 deduction.
                    if (computeScore(false) > 8500) {
                        bonusPlayed = true;
                    }
                    bonusIndex = 0;
                    distance = 9;
                    playSound(17, 128, 1);
                }
                return;
            case 10:
                startPhase();
                break;
            default:
                break;
        }
    }

    private static void updateGame2() {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }
        bonusIndex += frameDelta;
        if (screenMode == 14) {
            if (finished) {
                for (int i = startIndex; i < 6; i++) {
                    currentColumn = i;
                    int nextScore = fromScreenX(cars[currentColumn].sortPosition + randomNonNegative() % 20);
                    choiceOrder[i] = nextScore;
                    queuePendingScore(nextScore, toScreenX(nextScore));
                }
                currentColumn = startIndex;
                beginRound(choiceOrder[currentColumn]);
                finished = false;
                // active2 falls in [78912, 85696), and bgLevelB mirrors it about 92160. For
                // example, 80000 gives 104320.
                active2 = 78912 + randomNonNegative() % 6784;
                bgLevelB = 92160 + (92160 - active2);
            }
            updateRoundTimer();
            if (confirmed) {
                message2 = formatDistance(choiceOrder[currentColumn], false);
                // After the sixth column the screen changes instead of starting another round.
                if (++currentColumn == 6) {
                    changeScreen(13);
                    return;
                }
                beginRound(choiceOrder[currentColumn]);
                active2 = 78912 + randomNonNegative() % 6784;
                bgLevelB = 92160 + (92160 - active2);
            }
            return;
        }
        if (screenMode != 3) {
            switch (distance) {
                case 5:
                case 6:
                case 7:
                    updateAngle();
                    break;
                case 8:
                    break;
                case 9:
                    // At 750 the score is computed once; computeScore(true) moves to phase 10.
                    if (bonusIndex >= 750) {
                        computeScore(true);
                        updateTargets();
                        return;
                    }
                    updatePhysics();
                    updateTargets();
                    return;
                case 10:
                    updateRoundTimer();
                    if (confirmed) {
                        showFinalScore();
                        changeScreen(5);
                    }
                    updateTargets();
                    return;
                default:
                    updateTargets();
                    return;
            }
            updatePhysics();
            // Screen mode 4 leaves 2000 after the end line.
            if (distance == 8 && screenMode == 4 && bonusIndex >= finishLine + 2000) {
                changeScreen(5);
            }
        }
        updateTargets();
    }

    private static void updatePhysics() {
        if (checkValue3 != Integrity.checks[3]) {
            return;
        }
        int dA = 0;
        // Nothing advances until the first hit has set crashDist.
        if (crashDist >= 0 && distance != 8) {
            if (distance == 5) {
                if (cooldown > 0) {
                    cooldown -= speed;
                    if (cooldown <= 0) {
                        gradientIndex = bonusIndex;
                    }
                }
                if (cooldown <= 0 && bonusIndex > gradientIndex) {
                    // Only the part of the frame after gradientIndex slows things down. With
                    // frameDelta 40, gradientIndex 100 and bonusIndex 120, dA is 25600 rather than
                    // 51200.
                    if (bonusIndex - frameDelta >= gradientIndex) {
                        dA = 1280000 * frameDelta / 1000;
                    } else {
                        dA = 1280000 * (bonusIndex - gradientIndex) / 1000;
                    }
                }
            } else if (distance == 7 && (active2 <= 75520 || active2 >= 89088)) {
                dA = 1280000 * frameDelta / 1000;
            }
            // bonusLimit never drops below 1024000 here.
            if (bonusLimit - dA < 1024000) {
                dA = bonusLimit - 1024000;
            }
            // Uses the midpoint of the old and new bonusLimit for this frame's advance.
            int dY = (bonusLimit - (dA >> 1)) * frameDelta / 500;
            bonusLimit -= dA;
            activeRow = dY;
            if (distance != 9 && distance != 8) {
                bgFlagB += activeRow;
            } else {
                // Scales the advance down to zero at 750. At bonusIndex 375, half of activeRow is
                // added.
                int damped = activeRow * (750 - bonusIndex) / 750;
                if (damped < 0) {
                    damped = 0;
                }
                bgFlagB += damped;
            }
            // Reaching 51200000 enters phase 8. bgOffsetA keeps the previous phase, and finishLine
            // marks the time, for the finishLine + 2000 check in updateGame2.
            if (bgFlagB >= 51200000) {
                // Coming from phase 9, the timer keeps running so the damping below continues
                // smoothly.
                if (distance != 9) {
                    bonusIndex = 0;
                }
                bgOffsetA = distance;
                distance = 8;
                bonusPlayed = false;
                clearKeys();
                showFinalScore();
                finishLine = bonusIndex;
                playSound(24, 120, 1);
            }
        }
        // 25600000 is half of the 51200000 end line.
        if (distance == 5 && bgFlagB >= 25600000) {
            distance = 6;
            bonusIndex = 0;
            playSound(23, 120, 1);
            clearKeys();
        } else if (distance == 6 && bonusIndex >= 1500) {
            distance = 7;
        }
        if (distance != 9 && distance != 8) {
            bgHeightB += activeRow / 2000;
            // Once at or above 14592, the value cycles within [12544, 14592).
            while (bgHeightB >= 14592) {
                bgHeightB -= 2048;
            }
        } else if (distance == 9) {
            // The shift applies to the whole sum. At bonusIndex 375 this gives 59 << 8 = 15104.
            bgHeightB = 57 + bonusIndex * 4 / 750 << 8;
            // updateGame2 stops calling this in phase 9 at 750, so the index stays below 180 and
            // traces half a sine wave.
            angle = sinTable[bonusIndex * 180 / 750] >> 5;
        }
        if (distance == 8) {
            if (bgOffsetA == 9) {
                angle -= frameDelta;
                if (angle < 0) {
                    angle = 0;
                }
                if (bonusIndex < 750) {
                    int damped = activeRow * (750 - bonusIndex) / 750 >> 8;
                    if (damped < 0) {
                        damped = 0;
                    }
                    bgFlagB += damped;
                    bgHeightB = 57 + bonusIndex * 4 / 750 << 8;
                } else {
                    bgHeightB = 48128;
                }
                return;
            }
            bgFlagB += activeRow;
            bgHeightB += activeRow / 1000;
            while (bgHeightB >= 14592) {
                bgHeightB -= 2048;
            }
        }
    }

    private static void updateAngle() {
        if (checkValue1 != Integrity.checks[1]) {
            return;
        }
        if (distance == 5) {
            active2 = 92160;
            return;
        }
        if (distance == 6) {
            // Falls linearly from 92160 to 83840 over 1500. At 750 it is 88000.
            active2 = 92160 - bonusIndex * 8320 / 1500;
            return;
        }
        boolean left = false;
        if (isKeyDown(131096) || isKeyDown(131100)) {
            left = true;
        }
        boolean right = false;
        if (isKeyDown(131098) || isKeyDown(131102)) {
            right = true;
        }
        int dV;
        if (left) {
            dV = -2560;
            // Pressing against the current direction zeroes the velocity, so the turn reverses at
            // once.
            if (angularVelocity > 0) {
                angularVelocity = 0;
            }
        } else if (right) {
            dV = 2560;
            if (angularVelocity < 0) {
                angularVelocity = 0;
            }
        } else {
            // With no key held, the turn keeps pushing in the direction of the current velocity.
            dV = (angularVelocity < 0) ? -2560 : 2560;
        }
        alertTimer += frameDelta;
        // Integrates in fixed steps of 25 so the result does not depend on frameDelta. The
        // remainder carries over to the next frame.
        while (alertTimer > 0) {
            active2 += (angularAccel >> 8);
            angularAccel += angularVelocity;
            angularVelocity += dV;
            // Damping of 980/1024 per step: 2560 becomes 2450.
            angularVelocity = (angularVelocity * 980) >> 10;
            alertTimer -= 25;
        }
        // The clamps run after the loop, so values can pass the limits during one long frame.
        if (active2 > 89088) {
            active2 = 89088;
            angularAccel = 0;
        } else if (active2 < 75520) {
            active2 = 75520;
            angularAccel = 0;
        }
        // This keeps the change in active2 to at most 256 per step.
        if (angularAccel > 65536) {
            angularAccel = 65536;
        } else if (angularAccel < -65536) {
            angularAccel = -65536;
        }
        if (angularVelocity > 3584) {
            angularVelocity = 3584;
        } else if (angularVelocity < -3584) {
            angularVelocity = -3584;
        }
    }

    private static void updateTargets() {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }
        if (screenMode == 3) {
            achievementCount = 1000;
            bandW = 0;
            if (bonusIndex >= 10500) {
                cameraX = bgFlagB / 1000 + (1536 - (doneMask >> 1));
                achievementCount = 4000;
                bandW = 5000;
            } else if (bonusIndex >= 500) {
                // d runs from -16384 to 16384 (-1 to 1 with 14 fraction bits) as bonusIndex goes
                // from 500 to 10500, and is 0 at 5500.
                int d = (bonusIndex - 500 << 14) / 5000 - 16384;
                // The curve 1.5d - 0.5d³ eases from -1 to 1. cameraX therefore moves from 53760 at
                // d = -1 to the offset 1536 - doneMask / 2 at d = 1.
                cameraX = (53760 - (1536 - (doneMask >> 1)) >> 1) - (((24576 * d >> 14) - (8192 * ((d * d >> 14) * d >> 14) >> 14))
                        * (53760 - (1536 - (doneMask >> 1)) >> 1) >> 14);
                // Between 5500 and 10500, achievementCount ramps from 1000 to 4000 and bandW from
                // 0 to 5000. At 8000 they are 2500 and 2500.
                if (bonusIndex > 5500) {
                    achievementCount = 1000 + 3000 * (bonusIndex - 500 - 5000) / 5000;
                    bandW = 5000 * (bonusIndex - 500 - 5000) / 5000;
                }
                cameraX += 1536 - (doneMask >> 1);
            }
            return;
        }
        if (distance != 8) {
            bumperCount = bonusLimit / 1000;
            // doneMask follows bumperCount by at most frameDelta per frame.
            if (doneMask < bumperCount) {
                doneMask += frameDelta;
                if (doneMask > bumperCount) {
                    doneMask = bumperCount;
                }
            } else {
                doneMask -= frameDelta;
                if (doneMask < bumperCount) {
                    doneMask = bumperCount;
                }
            }
            cameraX = bgFlagB / 1000 + (1536 - (doneMask >> 1));
            achievementCount = 4000;
            bandW = 5000;
            switch (distance) {
                case 6:
                    // Over 1500 the offset ramps from 1536 - doneMask / 2 to 1536, so phase 7
                    // begins where phase 6 ends.
                    cameraX += (1536 - (1536 - (doneMask >> 1))) * bonusIndex / 1500;
                    return;
                case 7:
                case 8:
                case 9:
                    cameraX = cameraX + 1536 - (1536 - (doneMask >> 1));
                    break;
                default:
                    break;
            }
        }
    }

    private static int computeScore(boolean doit) {
        if (checkValue7 != Integrity.checks[7]) {
            return 0;
        }
        // At bonusLimit 3072000 this is 10250, and at the 1024000 floor it is 5583.
        int f = 3250 + bonusLimit / 1000 * 7000 / 3072;
        // Deviation from 83840, the angle phase 6 ends at. updateAngle's range keeps it within
        // 8320, so the quadratic below never turns back.
        int angleOff = 92160 - active2 - 8320;
        if (angleOff < 0) {
            angleOff = -angleOff;
        }
        angleOff = 8320 - angleOff;
        // 270400 is 8320² >> 8, so no deviation costs 0 and a deviation of 8320 costs 2186.
        int angleBonus = (270400 - (angleOff * angleOff >> 8)) * 530 >> 16;
        // This is 0 when bgFlagB is at the 51200000 end line.
        int distScore = (51200 - bgFlagB / 1000) * 290 >> 11;
        int score = f - angleBonus - distScore;
        // Scores below 2500 are replaced by a random 2500..3249, before the 250 deduction.
        if (score < 2500) {
            score = 2500 + randomNonNegative() % 750;
        }
        score -= 250;
        bgFlagC = score;
        if (doit) {
            startRound(score);
            bgLevelB = 92160 + (92160 - active2);
            distance = 10;
            clearParticleLife();
        }
        return score;
    }

    private static void showFinalScore() {
        if (checkValue4 != Integrity.checks[4]) {
            return;
        }
        if (distance == 8) {
            message2 = null;
            queuePendingScore(0, 0);
        } else {
            // The score is shown in two parts, for example 8423 as 84 and 23, with the second part
            // padded to two digits.
            message2 = replacePlaceholder(labels[52], new StringBuffer().append(bgFlagC / 100).toString(), 1);
            message2 = replacePlaceholder(message2, new StringBuffer().append(padNumber(bgFlagC % 100, 2)).toString(), 2);
            queuePendingScore(bgFlagC, toScreenX(bgFlagC));
        }
    }

    private static void render() {
        if (checkValue0 != Integrity.checks[0]) {
            return;
        }
        if (screenMode == 3) {
            // In mode 3, and in mode 5 during phase 8, the update runs from render.
            updateGame2();
            drawScene2();
            drawStatus();
        } else if (screenMode == 14) {
            renderFrame();
            graphics.setColor(0xFFFFFF);
            drawText(1024, cars[currentColumn].playerName, 88, 104, 33);
        } else if (screenMode >= 4 && screenMode <= 6) {
            if (distance == 10) {
                renderFrame();
                return;
            }
            if (screenMode == 5 && distance == 8) {
                updateGame2();
            }
            drawScene2();
            drawStatus();
            int a = 0;
            // The bound keeps comboCount << 16 from overflowing an int. The fade reaches 0 at
            // 1000.
            if (distance == 5 && comboCount < 30000) {
                a = 0x10000 - (((comboCount << 16)) / 1000);
                if (a < 0) {
                    a = 0;
                }
            }
            drawStatusBar(0, a, true);
            if (distance == 8) {
                drawButtonHighlight();
            }
        }
    }

    private static void drawScene2() {
        if (checkValue4 != Integrity.checks[4]) {
            return;
        }
        projectScanlines(iconTable, activeTable);
        if (gameMode == 1) {
            // Reads activeTable, so initLevel must have run since the last clearLevel.
            fillGradientRect(0, (activeTable[0] >> 16) - 208, 176, 208, 0x62C, 0x4A0071, 20);
        } else {
            fillGradientRect(0, (activeTable[0] >> 16) - 208, 176, 208, 0x1C93, 0x3BCAFF, 20);
        }
        paintSkyGradient();
        updateCameraTransform(0, 0, 23552);
        drawBackdrop(cameraX2 >> 10, (activeTable[0] >> 16) + 1, dialogRow + 1, bonusPlayed);
        updateCameraTransform(51200, 0, 21504);
        int x2 = screenX;
        int y2 = screenY;
        updateCameraTransform(51200, 0, 12288);
        int x1 = screenX;
        int y1 = screenY;
        updateCameraTransform(51200, 0, 7680);
        int x0 = screenX;
        int y0 = screenY;
        graphics.setColor(gameMode == 1 ? 0x70D750 : 0x87D500);
        // Both branches fill from the line out to the right edge (176), whichever way the
        // projected points lean.
        if (x2 < x1) {
            drawLine(x1, y2, x2, y1);
            graphics.fillRect(x1, y2, 176 - x1, y1 - y2);
            graphics.setColor(gameMode == 1 ? 0x4FB72F : 0x69A900);
            drawLine(x0, y1, x1, y0);
            graphics.fillRect(x0, y1, 176 - x0, y0 - y1);
        } else {
            drawLine(x2, y1, x1, y2);
            graphics.fillRect(x2, y2, 176 - x2, y1 - y2);
            graphics.setColor(gameMode == 1 ? 0x4FB72F : 0x69A900);
            drawLine(x1, y0, x0, y1);
            graphics.fillRect(x1, y1, 176 - x1, y0 - y1);
        }
        // Each edge is drawn three pixels wide.
        for (int o = -1; o < 2; o++) {
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(x2 + o, y2, x1 + o, y1);
            graphics.setColor(0xC6CAD6);
            graphics.drawLine(x1 + o, y1, x0 + o, y0);
        }
        graphics.setColor(0xFFFFFF);
        for (int i = 1; i < 4; i++) {
            updateCameraTransform(51200 - i * 2560, 0, 13344);
            x1 = screenX;
            y1 = screenY;
            updateCameraTransform(51200 - i * 2560, 0, 12560);
            x0 = screenX;
            y0 = screenY;
            graphics.drawLine(x1, y1, x0, y0);
        }
        updateCameraTransform(25600, 0, 14112);
        x1 = screenX;
        y1 = screenY;
        updateCameraTransform(25600, 0, 11792);
        x0 = screenX;
        y0 = screenY;
        for (int o = -1; o < 2; o++) {
            graphics.drawLine(x1 + o, y1, x0 + o, y0);
        }
        drawBackground();
    }

    private static void drawBackground() {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }
        for (int i = 0; i < 12; i++) {
            // Each item scrolls at its own rate, (4i + 40) / 64 of worldTime, and wraps every
            // 76800.
            updateCameraTransform(64000 - (hashInt(i + 100) + (((i << 2) + 40) * worldTime >> 6)) % 76800, 0, 21760);
            int flag = 0;
            // Alternates between tiles 183 and 182 every 256 of worldTime, staggered per item.
            if ((i * 69 + worldTime >> 8 & 1) == 0) {
                flag = 1;
            }
            drawTile(183 - flag, screenX, screenY, 33, 0);
        }
        updateCameraTransform(43520, 0, 18944);
        drawTile(74, screenX, screenY, 33, 0);
        for (int i = 0; i < 4; i++) {
            // The shift applies after the addition. For i = 0, this is x 10240 and depth 15616.
            updateCameraTransform(40 + (i & 1) * 14 << 8, 0, 14848 + ((3 - i >> 1) * 3 << 8));
            drawTile(72, screenX, screenY, 33, 0);
        }
        for (int i = 0; i < 2; i++) {
            updateCameraTransform(10 + i * 14 << 8, 0, 15872);
            drawTile(203, screenX, screenY, 33, 0);
            updateCameraTransform(70 + i * 14 << 8, 0, 15872);
            drawTile(203, screenX, screenY, 33, 0);
            updateCameraTransform(51200 - (i * 14 << 8), 0, 15872);
            drawTile(203, screenX, screenY, 40, 0);
        }
        updateCameraTransform(50432, 0, 15872);
        if (distance == 8 && bonusIndex >= 1600) {
            drawTile(205, screenX, screenY + 4, 33, 0);
        } else {
            drawTile(204, screenX, screenY + 4, 33, 0);
        }
        for (int i = 1; i < 10; i++) {
            updateCameraTransform(51200 - 5120 * i, 0, 13952);
            drawTile(200, screenX, screenY, 33, 0);
            updateCameraTransform(51200 - 5120 * i, 0, 11648);
            drawTile(201, screenX, screenY, 33, 0);
        }
        updateCameraTransform(11008, 0, 10752);
        drawTile(73, screenX, screenY, 33, 0);
        updateCameraTransform(11136, 0, 10496);
        drawTile(73, screenX, screenY, 33, 0);
        updateCameraTransform(10240, 0, 10240);
        drawTile(202, screenX, screenY, 33, 0);
        for (int i = 1; i < 6; i++) {
            updateCameraTransform(51200 - i * 6400, 0, 10240);
            drawLabelPanel(screenX, screenY, true);
        }
    }
}

package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] workInts;
    public static int mode;
    public static int subMode;
    public static final byte[] tileData;
    public static final byte[] spriteData;
    public static final byte[] paletteData;
    public static byte[] imageBytes;
    public static int loadStep;
    public static byte[] resourceBytes;
    public static int inputValue;
    public static int tick;
    public static int menuIndex;
    public static int menuCount;
    public static boolean[] flags;
    public static int screenId;
    public static int subState;
    public static boolean helpEnabled;
    public static byte[] saveData;
    public static short[] shortTable;
    public static String[] strings;
    public static boolean[] optionFlags;
    public static Graphics graphics;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static int level;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int cursorX;
    public static int cursorY;
    public static int selection;
    public static int selectionCount;
    public static int scrollOffset;
    public static int runnerCount;
    public static String[] menuLabels;
    public static boolean continuing;
    public static int frameDelta;
    public static int gameState;
    public static int gameMode;
    public static int backdropStyle;
    public static Athlete[] athletes;
    public static int actionTime;
    public static int recordTime;
    public static boolean eventLoaded;
    public static int racePhase;
    public static int playerCount;
    public static String resultText;
    public static short[] sinTable;
    public static int[] trackPoints;
    public static int trackPointCount;
    public static boolean newRecord;
    public static boolean raceStarted;
    public static int phaseTime;
    public static int finishTime;
    public static int animTime;
    public static int playerLane;
    public static int holdTime;
    public static int endTime;
    public static int firstPlayerLane;
    public static int leadDistance;
    public static int flashUntil;
    public static int falseStarts;
    public static int startDelay;
    public static int signalStage;
    public static int boostTime;
    public static int idleLanes;
    public static int extraTime;
    public static int extraScore;
    public static int extraLevel;
    public static int[] reactionDelays;
    public static int[] trackColumns;
    public static int[] laneDistances;
    public static int[] eventScores;
    public static int[] roundScores;
    public static int[] laneSlots;
    public static int[] splitTimes;
    public static int speed;
    public static int slowdownTime;
    public static int smokeMode;
    public static int cameraDistance;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int screenX;
    public static int screenY;
    public static int visibleColumns;
    public static int checkValue0 = 24390;
    public static int checkValue2 = 47937;
    public static int checkValue3 = 16937;
    public static int checkValue5 = 47288;
    public static int checkValue6 = 45882;
    public static int checkValue7 = 39812;

    private static void drawFieldEvent() {
        // Each method here returns early, drawing or changing nothing or returning 0, when its
        // checkValue differs from the matching Integrity.expected entry.
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        int released = 0;
        // 48128 >> 8 is 188, the released frame drawn below; lane 0 always uses it too.
        if (playerLane == 0 || phaseTime == 8 && boostTime == 48128) {
            released = 1;
        }
        project(holdTime / 1000, 0, 12800);
        int shadowY = GameScreen.screenY;
        drawSprite(189, GameScreen.screenX, shadowY, 3, 0);
        project(holdTime / 1000, endTime, 12800);
        int bodyX = GameScreen.screenX;
        int bodyY = GameScreen.screenY;
        if (released != 0) {
            drawSprite(188, bodyX, bodyY + 3, 33, 0);
        } else {
            drawSprite(boostTime >> 8, bodyX, bodyY, 33, 0);
        }
        int sizeX = spriteSize(boostTime >> 8);
        int sizeY = spriteSize(boostTime >> 8);
        if (phaseTime != 9 && (phaseTime != 8 || finishTime != 9)) {
            int lift = 0;
            if (phaseTime == 5) {
                // % 360 keeps the sinTable index in range only while the angle is non-negative.
                lift = sinTable[((boostTime * 360 / 8 >> 8) + 90) % 360] * 256 >> 23;
                lift += 0;
            }
            // Here firstPlayerLane is read as an angle in degrees shifted left by 8.
            int angle = firstPlayerLane >> 8;
            if (released != 0) {
                angle = 502;
                bodyX += 22;
                lift += 13;
            }
            drawRotatedSprite(62, bodyX - (sizeX >> 2) - (sizeX >> 3), bodyY - (sizeY >> 1) - (sizeY >> 2) + (sizeY >> 4) + (sizeY >> 5) + lift, angle, 0);
            if (phaseTime == 6 && animTime % 2000 < 1000) {
                drawSprite(70, bodyX + (29 * sinTable[20] >> 15), bodyY - 56 + (29 * -sinTable[100] >> 14) + 5, 24, 0);
                drawSprite(71, bodyX + (29 * sinTable[80] >> 14), bodyY - 56 + (29 * -sinTable[170] >> 14) + 11 + 5, 20, 0);
            }
            // 43520 is 170 << 8; beyond it the sprite blinks 250 ms on, 250 ms off.
            if (phaseTime == 7 && holdTime >= 43520 && animTime % 500 < 250) {
                drawSprite(198, 88, 104, 3, 0);
            }
        } else {
            // reach grows linearly, to 208 at 750 ms of animTime.
            int reach = animTime * 208 / 750;
            drawRotatedSprite(62, bodyX - (sizeX >> 2) - (sizeX >> 3) + (reach * sinTable[((firstPlayerLane >> 8) + 90) % 360] >> 12),
                    bodyY - (sizeY >> 1) - (sizeY >> 2) + (sizeY >> 4) + (reach * -sinTable[((firstPlayerLane >> 8) + 180) % 360] >> 12),
                    firstPlayerLane >> 8, 0);
        }
        if (phaseTime != 5 && phaseTime != 8) {
            int frame;
            // The frame grows by one per 8192/6 of distance from 83840, which is 327.5 degrees <<
            // 8, capped at 4. Ten degrees off gives 2560*6 >> 13 = 1.
            if ((frame = absValue(83840 - firstPlayerLane) * 6 >> 13) > 4) {
                frame = 4;
            }
            drawSprite(65 + frame, bodyX + (29 * sinTable[57] >> 14), shadowY - 56 + (29 * -sinTable[147] >> 14) + 5, 17, 0);
        }
        if (gameState == 4 && phaseTime == 5 && (slowdownTime >= 0 || actionTime <= 5000 || !helpEnabled)) {
            drawTapHint(animTime, 130);
        }
        // Red frame around the screen while the angle is out of range
        if (phaseTime == 7 && (firstPlayerLane <= 75520 || firstPlayerLane >= 89088)) {
            // 75520 and 89088 are 295 and 348 degrees << 8. The four 5-pixel bars edge a 176 by
            // 208 area.
            graphics.setColor(16730698);
            graphics.fillRect(0, 0, 176, 5);
            graphics.fillRect(0, 203, 176, 5);
            graphics.fillRect(0, 0, 5, 208);
            graphics.fillRect(171, 0, 5, 208);
        }
    }

    private static int toRating(int value) {
        if (checkValue3 != Integrity.expected[3]) {
            return 0;
        }
        int rating;
        // Linear map clamped at 0: a value of 5022 gives 627750/2424 = 258, minus 257 is 1.
        if ((rating = 125 * value / 2424 - 257) < 0) {
            rating = 0;
        }
        return rating;
    }

    private static int fromRating(int rating) {
        if (checkValue0 != Integrity.expected[0]) {
            return 0;
        }
        // A random 0..2423 is added before dividing, so rating 0 yields a value from 5022 to 5041.
        return ((rating + 259) * 2424 + randomNonNegative() % 2424) / 125;
    }

    private static void initSprint() {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        loadFrameGroup(5);
        loadFrameGroup(6);
        loadStrings(0);
        eventLoaded = true;
        if (gameMode == 3) {
            firstPlayerLane = 0;
        } else {
            // Computer runners fill lanes 0 to firstPlayerLane - 1; mode 3 has none.
            firstPlayerLane = 6 - runnerCount;
        }
        trackPoints = loadInts(0, 658, 416, (int[]) null);
        trackPointCount = trackPoints.length / 2;
        // trackPoints holds pairs; the first of each pair goes into trackColumns.
        trackColumns = new int[trackPointCount];
        for (int i = 0; i < trackPointCount; i++) {
            trackColumns[i] = trackPoints[i << 1];
        }
        visibleColumns = trackPointCount;
        phaseTime = 0;
        laneDistances = new int[6];
        reactionDelays = new int[6];
        // Scores survive when a tournament is continued
        if (!continuing) {
            eventScores = new int[30];
            laneSlots = new int[12];
            for (int i = 29; i >= 0; i--) {
                eventScores[i] = 0;
            }
            for (int i = 11; i >= 0; i--) {
                laneSlots[i] = 0;
            }
        }
        // roundScores restart every time, unlike eventScores and laneSlots.
        roundScores = new int[30];
        splitTimes = new int[11];
        initParticles();
        initScenery();
        setupRunners();
        if (gameMode == 1) {
            setupTraining();
        }
        newRecord = false;
        idleLanes = 0;
    }

    private static void releaseSprint() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        unloadFrameGroup(5);
        unloadFrameGroup(6);
        clearStrings(0);
        trackPoints = null;
        trackColumns = null;
        raceStarted = false;
        laneDistances = null;
        reactionDelays = null;
        eventScores = null;
        roundScores = null;
        laneSlots = null;
        splitTimes = null;
        releaseParticles();
        releaseScenery();
    }

    private static void startHeat() {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        // Lane loops run up to and including playerLane, which is firstPlayerLane plus
        // playerCount.
        playerLane = GameScreen.firstPlayerLane + playerCount;
        resetStart();
        for (int i = 0; i < 11; i++) {
            splitTimes[i] = -1;
        }
        newRecord = false;
        falseStarts = 0;
        // boostTime stays -1 until the player first pushes speed above 1024000; the tap hint shows
        // until then.
        boostTime = -1;
        idleLanes = 0;
        // Lanes without an entrant are marked idle
        for (int lane = GameScreen.firstPlayerLane; lane < GameScreen.firstPlayerLane + playerCount; lane++) {
            // laneSlots holds two ints per lane. A zero second entry leaves the lane out of
            // drawing, the lead line and the finish check.
            if (laneSlots[lane * 2 + 1] == 0) {
                idleLanes |= 1 << lane;
            }
        }
    }

    private static void resetStart() {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        phaseTime = 0;
        signalStage = 0;
        racePhase = 2;
        for (int i = 0; i < 6; i++) {
            laneDistances[i] = 0;
            // Rise delays of 100..499 ms per lane and a gun delay of 0..999 ms are drawn anew on
            // every restart.
            reactionDelays[i] = 100 + randomNonNegative() % 400;
        }
        startDelay = randomNonNegative() % 1000;
        raceStarted = false;
        // The lead line starts at 512, two track units.
        leadDistance = 512;
        flashUntil = 0;
        holdTime = 0;
        endTime = -1;
        resetParticles();
        resetScenery();
    }

    private static void updateSprint() {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        // While holdTime is non-negative the race is frozen and only the hold counts down. The
        // finish sets it to 1500, and drawSprint shows white for the first 200 ms of that.
        if (holdTime >= 0) {
            holdTime -= frameDelta;
            return;
        }
        phaseTime += frameDelta;
        if (!raceStarted) {
            phaseTime = 0;
            cameraX = 2192;
            // Subtraction binds tighter than the shift, so all of runnerCount - 1 - playerCount is
            // shifted by 8.
            cameraY = 3428 + (runnerCount - 1 - playerCount << 8);
            cameraZ = 13840;
            raceStarted = true;
        }
        switch (racePhase) {
            case 2:
                cameraDistance = 0;
                // The gun fires 4000 to 4999 ms after the start, since startDelay is 0..999; a key
                // before that is a false start in handleSprintKey.
                if (phaseTime > 4000 + startDelay) {
                    // The race clock starts at 150 rather than 0 at the gun; drawSprint subtracts
                    // 150 again so the pistol smoke starts at zero.
                    phaseTime = 150;
                    racePhase = 4;
                    playSound(8, 128, 1);
                    cameraDistance = 256;
                } else if (phaseTime < 2000) {
                    if (signalStage == 0) {
                        playSound(7, 128, 1);
                        signalStage = 1;
                    }
                    if (phaseTime < 512) {
                        // Quadratic ease: 262144 is 512 squared, so this runs from -256 at
                        // phaseTime 0 to 0 at 512.
                        cameraDistance = -((512 - phaseTime) * (512 - phaseTime) * 256 / 262144);
                    } else {
                        cameraDistance = 0;
                    }
                } else {
                    if (signalStage == 1) {
                        playSound(7, 128, 1);
                        signalStage = 2;
                    }
                    if (phaseTime < 2512) {
                        // The same curve mirrored: 0 at 2000 rising to 256 at 2512.
                        cameraDistance = 512 - (phaseTime - 2000);
                        cameraDistance = 256 - cameraDistance * cameraDistance * 256 / 262144;
                    } else {
                        cameraDistance = 256;
                    }
                }
                return;
            case 3:
                if (phaseTime > 1000 && (cameraDistance -= frameDelta) < -256) {
                    cameraDistance = -256;
                }
                // During a false start the player's runner moves forward 2048 per ms, so it
                // visibly leaves the blocks until the start is replayed.
                laneDistances[playerLane] = 2048 * phaseTime;
                if (phaseTime > 2000) {
                    // One false start is forgiven. A second, with falseStarts reaching 2, ends the
                    // event with a zero result instead of restarting.
                    if (falseStarts < 2) {
                        resetStart();
                        racePhase = 2;
                        phaseTime = 0;
                    } else {
                        submitResult(0, 0);
                        changeScreen(5);
                    }
                }
                return;
            case 4:
                {
                    // Once 5000 ms pass, speed drops to 1024000 a single time and slowdownTime
                    // records when.
                    if (slowdownTime < 0 && phaseTime > 5000) {
                        speed = 1024000;
                        slowdownTime = phaseTime;
                    }
                    int step = distanceStep(phaseTime);
                    laneDistances[playerLane] += step;
                    // splitTimes[i] is the first time the runner passes i*10 track units, 2560000
                    // each. Index 0 fills on the first positive distance, index 10 in the
                    // finishing frame before the clamp below.
                    for (int i = 0; i < 11 && laneDistances[playerLane] > i * 2560000; i++) {
                        if (splitTimes[i] < 0) {
                            splitTimes[i] = phaseTime;
                        }
                    }
                    updateRunners();
                    for (int i = 0; i <= playerLane; i++) {
                        if ((idleLanes & 1 << i) == 0 && laneDistances[i] / 1000 > leadDistance) {
                            leadDistance = laneDistances[i] / 1000;
                        }
                    }
                    // leadDistance is in distance/1000 units and never passes 25600, the finish
                    // line.
                    if (leadDistance * 1000 > 25600000) {
                        leadDistance = 25600;
                    }
                    if (phaseTime < 512) {
                        cameraDistance = 512 - (512 - phaseTime) * (512 - phaseTime) * 256 / 262144 + laneDistances[playerLane] / 1000;
                    } else if (slowdownTime < 0) {
                        cameraDistance = 512;
                    } else {
                        // The slowdown ease may not begin before the opening 512 ms ease ends.
                        // 2048 ms after start, 2048*2048/8192 is 512, so the camera lead reaches
                        // zero just as the branch above takes over.
                        int start = slowdownTime > 512 ? slowdownTime : 512;
                        if (phaseTime > start + 2048) {
                            cameraDistance = laneDistances[playerLane] / 1000;
                        } else {
                            cameraDistance = laneDistances[playerLane] / 1000 + 512 - (phaseTime - start) * (phaseTime - start) / 8192;
                        }
                    }
                    // 25600000 is the finish line
                    if (laneDistances[playerLane] > 25600000) {
                        // The finish time is interpolated back inside the frame: the overshoot
                        // past the line, as a share of this frame's step, times frameDelta. With
                        // frameDelta 40, step 100000 and an overshoot of 50000, finishTime is
                        // phaseTime minus 20. Step is positive here because the distance was at or
                        // below the line before this frame's step.
                        finishTime = phaseTime - frameDelta * (laneDistances[playerLane] - 25600000) / step;
                        laneDistances[playerLane] = 25600000;
                        phaseTime = finishTime;
                        cameraDistance = 25600;
                        animTime = speed;
                        holdTime = 1500;
                        racePhase = 5;
                        // Seconds and hundredths for the result line: 10473 ms gives "10" and
                        // "47".
                        resultText = replacePlaceholder(strings[53], new StringBuffer().append(finishTime / 1000).toString(), 1);
                        resultText = replacePlaceholder(resultText, padNumber(finishTime / 10 % 100, 2), 2);
                        int points;
                        if ((points = timeToPoints(finishTime)) < 0) {
                            points = 0;
                        }
                        submitResult(-finishTime, points);
                        // recordTime holds the negated best time, so this compares whole
                        // hundredths. 10473 against a stored -10480 gives 1047 < 1048, a new
                        // record; a time in the same hundredth is not one.
                        if (gameMode != 3 && finishTime / 10 < -recordTime / 10) {
                            newRecord = true;
                            recordTime = -finishTime;
                            showMessage(strings[87]);
                            playSound(5, 160, 1);
                        } else {
                            newRecord = false;
                        }
                        flashUntil = phaseTime + 200;
                        playSound(9, 128, 1);
                        storeResult();
                    }
                    return;
                }
            case 5:
                {
                    int offset = decelerate(phaseTime - finishTime, animTime, 1024000, 512);
                    laneDistances[playerLane] = 25600000 + offset;
                    cameraDistance = (25600000 + decelerate(phaseTime - finishTime, animTime, 0, 512)) / 1000;
                    updateRunners();
                    // endTime stays -1 until every non-idle lane up to playerLane has finished;
                    // the results screen follows 2000 ms later.
                    if (endTime < 0) {
                        int allFinished = 1;
                        for (int lane = 0; lane <= playerLane; lane++) {
                            if ((idleLanes & 1 << lane) == 0 && laneDistances[lane] < 25600000) {
                                allFinished = 0;
                                break;
                            }
                        }
                        if (allFinished != 0) {
                            endTime = phaseTime + 2000;
                        }
                        return;
                    }
                    if (phaseTime >= endTime) {
                        changeScreen(5);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void drawSprint() {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        if (gameState == 3) {
            updateFlyover();
        }
        projectScanlines(trackColumns, trackPoints);
        drawTrack();
        // The tap hint sits at the player's projected head, or higher if the head is lower than
        // this default.
        int hintY = 207 - depthOffset(1024) - 15 - 1;
        for (int lane = 0; lane <= playerLane; lane++) {
            if ((idleLanes & 1 << lane) == 0) {
                int cpuFlag = 0;
                // Lanes below firstPlayerLane are computer runners.
                if (lane < firstPlayerLane) {
                    cpuFlag = 1;
                }
                int cpuLane = cpuFlag;
                if (gameMode == 3) {
                    project(laneDistances[lane] / 1000, 0, 4224);
                } else {
                    // Lane depth: lane 0 sits at 5504 and lane 5 at 4224, which is the single
                    // depth mode 3 uses.
                    project(laneDistances[lane] / 1000, 0, (21 - lane << 8) + 128);
                }
                if (lane == playerLane && screenY - 15 < hintY) {
                    hintY = screenY - 15;
                }
                if (racePhase != 2 && laneDistances[lane] > 0) {
                    drawSprite(189, screenX - 18, screenY + 3, 3, 0);
                    // Running cycle of ten frames, one step per 1280000 of distance. Computer
                    // runners use frames 96..105, players 124..133.
                    int frame = laneDistances[lane] * 10 / 1280000 % 10;
                    if (cpuLane != 0) {
                        frame += 96;
                    } else {
                        frame += 124;
                    }
                    drawSprite(frame, screenX, screenY + 3, 40, 0);
                } else {
                    int frame = 106;
                    if (cpuLane != 0) {
                        frame = 108;
                    }
                    int offsetX = 8;
                    int offsetY = 4;
                    // Each runner rises into the set pose its own 100..499 ms after the second
                    // signal, taken from reactionDelays.
                    if (gameState == 5 || gameState == 4 && raceStarted && (racePhase == 4 || racePhase == 3 || racePhase == 2 && phaseTime >= 2000 + reactionDelays[lane])) {
                        frame = 107;
                        if (cpuLane != 0) {
                            frame = 109;
                        }
                        offsetX = 11;
                        offsetY = 8;
                    }
                    drawSprite(frame, screenX + offsetX, screenY + offsetY, 40, 0);
                }
            }
        }
        // The whole sum 14 + offset is shifted, since + binds tighter than <<.
        project(256, 0, 14 + (runnerCount - 1 - playerCount) << 8);
        int starter = 186;
        if (raceStarted && gameState == 4) {
            if (racePhase == 2 && phaseTime < 2000) {
                starter = 110;
            } else {
                starter = 111;
            }
        }
        drawSprite(starter, screenX - 25, 208, 36, 0);
        int shotTime = -1;
        if (gameState == 4 && racePhase == 4) {
            // shotTime is time since the gun; in a false start it runs from 0 and starts over at
            // 500.
            shotTime = phaseTime - 150;
        } else if (gameState == 4 && racePhase == 3) {
            if (phaseTime < 500) {
                shotTime = phaseTime;
            } else {
                shotTime = phaseTime - 500;
            }
        }
        // Smoke rising from the starter's pistol
        if (shotTime >= 0 && shotTime < 1000) {
            int smoke = 112;
            int smokeX = screenX - 25 + 36;
            int smokeY = 159;
            if (smokeMode == 0 && shotTime < 250) {
                spawnSmoke(smokeX, 159);
            }
            if (shotTime > 140) {
                smoke++;
                smokeX += 2 + (shotTime - 140) * 26 / 4000;
                smokeY = 159 - (5 + (shotTime - 140) * 30 / 4000);
            }
            if (shotTime > 500) {
                smoke++;
            }
            drawSprite(smoke, smokeX, smokeY, 36, 0);
            drawParticles();
        } else {
            drawParticles();
        }
        if (gameState == 4 && racePhase == 4 && (boostTime >= 0 || phaseTime <= 5000 || !helpEnabled)) {
            drawTapHint(phaseTime, hintY);
        }
        if (gameState == 4) {
            int fade = 0;
            int time;
            if (racePhase == 5) {
                time = GameScreen.finishTime;
            } else if (racePhase == 4) {
                time = phaseTime;
            } else {
                if (racePhase == 2 && phaseTime < 500) {
                    // The timer fades from 65536 to 0 over the first 500 ms of the start.
                    fade = (500 - phaseTime) * 65536 / 500;
                }
                time = 0;
            }
            if (time >= 0) {
                drawTimer(time, fade, false);
            }
            if (racePhase == 3) {
                drawMessageBox();
            }
            if (racePhase == 5) {
                if (holdTime >= 1300) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 208);
                }
                if (newRecord && gameMode != 3 && holdTime < 0) {
                    drawMessageBox();
                }
            }
        }
    }

    private static void handleSprintKey(int key) {
        if (checkValue7 != Integrity.expected[7]) {
            return;
        }
        switch (racePhase) {
            case 2:
                {
                    boolean left = keyMatches(key, 131096);
                    boolean right = keyMatches(key, 131098);
                    // Pressing before the gun is a false start
                    if ((left || right) && phaseTime < 4000 + startDelay) {
                        racePhase = 3;
                        phaseTime = 0;
                        speed = 1024000;
                        playSound(22, 128, 1);
                        if (++falseStarts == 1) {
                            showMessage(strings[0]);
                        } else {
                            showMessage(strings[1]);
                        }
                    }
                    return;
                }
            case 3:
                if (keyMatches(key, 196629)) {
                    // Same rule as in updateSprint; this key only cuts the 2000 ms wait short.
                    if (falseStarts < 2) {
                        resetStart();
                        racePhase = 2;
                        phaseTime = 0;
                    } else {
                        submitResult(0, 0);
                        changeScreen(5);
                    }
                }
                return;
            case 4:
                {
                    boolean left = keyMatches(key, 131096);
                    boolean right = keyMatches(key, 131098);
                    if (left || right) {
                        registerTap(phaseTime, left, right);
                        if (boostTime < 0 && speed > 1024000) {
                            boostTime = phaseTime;
                        }
                        // Sparks only at speed 3072000, three times the base 1024000, at the
                        // player's projected position.
                        if (speed == 3072000) {
                            project(laneDistances[playerLane] / 1000, 0, gameMode == 3 ? 4224 : (21 - playerLane << 8) + 128);
                            int size = spriteSize(124);
                            spawnSparks(screenX - 18, screenY - size + 3, 6);
                        }
                    }
                    return;
                }
            case 5:
                if (keyMatches(key, 327690)) {
                    changeScreen(5);
                }
                break;
            default:
                break;
        }
    }

    private static void drawTrack() {
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        int skyTop;
        int skyBottom;
        if (gameMode == 1) {
            skyTop = 49367;
            skyBottom = 16768894;
        } else {
            skyTop = 127;
            skyBottom = 8355839;
        }
        // The upper 16 bits of trackPoints[0] give the horizon row; the 208-high gradient ends one
        // row below it.
        fillGradientRect(0, (trackPoints[0] >> 16) + 1 - 208, 176, 208, skyTop, skyBottom, 20);
        int playerOffset = runnerCount - 1 - playerCount;
        int highlightFlag = 0;
        if (gameState == 3 && helpEnabled) {
            highlightFlag = 1;
        }
        int highlight = highlightFlag;
        int laneColor;
        int edgeColor;
        if (gameMode == 1) {
            laneColor = 15618411;
            edgeColor = 12070995;
        } else {
            laneColor = 15352643;
            edgeColor = 11875640;
        }
        // Odd entries of trackPoints hold colors. Which stripe is recolored depends on runnerCount
        // - 1 - playerCount; an offset of 2 gives index 85. It is highlighted in gameState 3 with
        // help on.
        if (playerOffset == 0) {
            int index = 0;
            if (highlight != 0) {
                trackPoints[95] = 16745472;
            } else {
                trackPoints[95] = edgeColor;
            }
        } else if (playerOffset == 1) {
            int index = 0;
            if (highlight != 0) {
                trackPoints[91] = 16745472;
                trackPoints[89] = 16745472;
            } else {
                trackPoints[91] = edgeColor;
                trackPoints[89] = laneColor;
            }
        } else {
            int index = (46 - 2 * playerOffset) * 2 + 1;
            if (highlight != 0) {
                trackPoints[index] = 16745472;
            } else {
                trackPoints[index] = laneColor;
            }
        }
        drawScenery();
        project(0, 0, 23552);
        if (GameScreen.screenY + 1 > 0) {
            drawBackdrop(GameScreen.screenX, GameScreen.screenY + 1, backdropStyle + 1, false);
        }
        // Distance lines every 10 units, then closer ones near the finish
        for (int line = 0; line < 15; line++) {
            int distance;
            if (line < 11) {
                distance = line * 10 << 8;
            } else {
                distance = 90 + (line - 10) * 2 << 8;
            }
            project(distance, 0, 5632);
            int nearX = GameScreen.screenX;
            int nearY = GameScreen.screenY;
            project(distance, 0, 4480);
            int midX = GameScreen.screenX;
            int midY = GameScreen.screenY;
            project(distance, 0, 4096);
            int farX = GameScreen.screenX;
            int farY = GameScreen.screenY;
            if (nearX >= 0 && nearX < 176 || farX >= 0 && farX < 176) {
                graphics.setColor(16777215);
                graphics.drawLine(nearX - 1, nearY, midX - 1, midY);
                graphics.drawLine(nearX, nearY, midX, midY);
                if (line == 0 || line == 10) {
                    graphics.drawLine(nearX - 2, nearY, midX - 2, midY);
                    graphics.drawLine(nearX + 1, nearY, midX + 1, midY);
                }
                graphics.setColor(13028054);
                graphics.drawLine(midX - 1, midY, farX - 1, farY);
                graphics.drawLine(midX, midY, farX, farY);
                if (line == 0 || line == 10) {
                    graphics.drawLine(midX - 2, midY, farX - 2, farY);
                    graphics.drawLine(midX + 1, midY, farX + 1, farY);
                }
            }
        }
        int markerDistance = 7;
        int count = 0;
        // Seven markers 17 units apart, from 7 to 109.
        while (count < 7) {
            project(markerDistance << 8, 0, 5856);
            drawMarker(GameScreen.screenX, GameScreen.screenY, false);
            count++;
            markerDistance += 17;
        }
        for (int lane = 0; lane < 6; lane++) {
            // Lane numbers at 99 units (25344) and at -2.75 (-704), just behind the start.
            project(25344, 0, (21 - lane << 8) + 128);
            drawSprite(115 + lane, GameScreen.screenX, GameScreen.screenY, 3, 0);
            project(-704, 0, (21 - lane << 8) + 128);
            drawSprite(115 + lane, GameScreen.screenX, GameScreen.screenY, 3, 0);
        }
        project(leadDistance, 0, 5744);
        graphics.setColor(13028054);
        graphics.drawLine(0, GameScreen.screenY - 3, 175, GameScreen.screenY - 3);
        graphics.setColor(6316128);
        graphics.drawLine(0, GameScreen.screenY - 2, 175, GameScreen.screenY - 2);
        drawSprite(121, GameScreen.screenX, GameScreen.screenY, 33, 0);
        if (flashUntil > phaseTime) {
            drawSprite(122, GameScreen.screenX, GameScreen.screenY - 5 - 2, 17, 0);
        }
        for (int lane = 0; lane < 6; lane++) {
            project(-1024, 0, (21 - lane << 8) + 128);
            drawSprite(95, GameScreen.screenX, GameScreen.screenY + 4, 33, 0);
            if (gameMode != 3 && lane <= playerLane || gameMode == 3 && lane == 5) {
                int athlete;
                if (gameMode == 3) {
                    athlete = 0;
                } else if (lane < firstPlayerLane) {
                    athlete = 5 - lane;
                } else {
                    athlete = lane - firstPlayerLane;
                }
                drawSprite(19 + athletes[athlete].skin, GameScreen.screenX - 1, GameScreen.screenY + 2, 33, 0);
            }
        }
        for (int lane = 0; lane < 6; lane++) {
            project(0, 0, (21 - lane << 8) + 128);
            if ((idleLanes & 1 << lane) == 0 && (gameMode != 3 && lane <= playerLane && laneDistances[lane] <= 0 || gameMode == 3 && lane == 5)) {
                drawSprite(189, GameScreen.screenX - 11, GameScreen.screenY + 3, 3, 0);
            }
            drawSprite(123, GameScreen.screenX - 11, GameScreen.screenY + 3, 40, 0);
        }
    }
}

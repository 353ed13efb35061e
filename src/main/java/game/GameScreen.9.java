package game;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

/**
 * All state is static and shared across the screens; the round runs through gameState 1 to 5, with
 * screenMode 14 replaying the remaining columns.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] palette;
	public static int crcValue;
	public static int frameCounter;
	public static int cursor2;
	public static final byte[] spriteData;
	public static final byte[] tileData;
	public static final byte[] paletteData;
	public static byte[] imageData;
	public static byte[] spriteData2;
	public static int angleIndex;
	public static int angleOffset;
	public static int frameCounter2;
	public static int cameraY2;
	public static boolean[] keyHeld;
	public static int rowIndex;
	public static int worldTime;
	public static int bestLap;
	public static int currentLap;
	public static DataInputStream resourceStream;
	public static String[] labels;
	public static boolean[] flags;
	public static boolean[] keyPressedFlags;
	public static Graphics graphics;
	public static boolean paused3;
	public static boolean gameActive;
	public static boolean exitRequested;
	public static boolean confirmed2;
	public static boolean frameReady;
	public static int chartX;
	public static int chartY;
	public static int chartWidth;
	public static int carryOver;
	public static int targetX;
	public static int dialogIndex;
	public static int ballX;
	public static int ballY;
	public static int boardH;
	public static int startIndex;
	public static int aimAngle;
	public static int frameDelta;
	public static int screenMode;
	public static int gameMode;
	public static int dialogRow;
	public static int laneCount;
	public static int laneStart;
	public static int bossPhase;
	public static int comboCount;
	public static int cursorOffset;
	public static int cameraTimer;
	public static int bestDist;
	public static int bestRank;
	public static int gameState;
	public static int difficulty;
	public static int currentColumn;
	public static int bonusLevel;
	public static GameScreen.Column[] cars;
	public static int[] activeTable;
	public static int[] iconTable;
	public static int[] coeffs;
	public static int[] heights;
	public static int pointCount;
	public static int distance;
	public static int bgOffsetA;
	public static int bank;
	public static int activeRow;
	public static int bgFlagB;
	public static int angle;
	public static short[] sinTable;
	public static String message2;
	public static boolean finished;
	public static boolean bonusPlayed;
	public static boolean advancePending2;
	public static boolean confirmed;
	public static boolean bonusFlag;
	public static int bonusLevel2;
	public static int dialogSpeed;
	public static int cameraX;
	public static int achievementCount;
	public static int bandY;
	public static int bandW;
	public static int cameraX2;
	public static int cameraY;
	public static int screenX;
	public static int screenY;
	public static int totalPoints;
	public static int bestScore2;
	public static int frameLimit;
	public static int[] choiceOrder;
	public static int[] minHeights;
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
	// Guard values compared against Integrity.checkValues; on a mismatch the guarded methods do nothing.
	public static int checkValue0 = 24390;
	public static int checkValue1 = 3853;
	public static int checkValue2 = 47937;
	public static int checkValue3 = 16937;
	public static int checkValue4 = 57536;
	public static int checkValue5 = 47288;
	public static int checkValue6 = 45882;
	public static int checkValue7 = 39812;

	private static void drawMarkerLine(int x, int colorA, int colorB) {
		if (checkValue6 != Integrity.checkValues[6]) {
			return;
		}

		graphics.setColor(colorA);
		graphics.drawLine(x, 78, x + 26, 104);
		graphics.setColor(colorB);
		graphics.drawLine(26 + x, 104, x + 208, 286);
	}

	/**
	 * Maps world distance to chart pixels: 500 units span 264 pixels, starting 10 pixels in.
	 */
	private static int toScreenX(int value, int origin, boolean wrap) {
		if (checkValue5 != Integrity.checkValues[5]) {
			return 0;
		}

		// With wrap, value 0 gives the next multiple of 500 above origin and 500 gives the one at
		// or below it, e.g. origin 1200: 0 becomes 1500 (x 168) and 500 becomes 1000 (x -95).
		if (wrap) {
			value = origin - origin % 500 - value + 500;
		}

		return (value - origin) * 264 / 500 + 10;
	}

	private static void drawChart(int dist) {
		if (checkValue1 != Integrity.checkValues[1]) {
			return;
		}

		graphics.setColor(11875640);
		graphics.fillRect(0, 0, 176, 52);
		graphics.setColor(8421504);
		graphics.fillRect(0, 0, 176, 26);
		graphics.setColor(6924544);
		if (difficulty == 4 && gameMode == 1) {
			graphics.setColor(5224239);
		}

		graphics.fillRect(0, 52, 176, 52);
		graphics.setColor(8901888);
		if (difficulty == 4 && gameMode == 1) {
			graphics.setColor(7395152);
		}

		graphics.fillRect(0, 104, 176, 105);
		graphics.setColor(13028054);
		graphics.fillRect(0, 32, 176, 1);
		graphics.fillRect(0, 45, 176, 1);
		drawLabelPanel(toScreenX(0, dist, true), 39, true);
		drawLabelPanel(toScreenX(500, dist, true), 39, true);
		// Each 500-unit marker is drawn at x-1, x and x+1 to make it three pixels wide.
		int x0;
		int x1 = x0 = toScreenX(0, dist, true) - 1;
		x1++;
		drawMarkerLine(x0, 13028054, 16777215);
		drawMarkerLine(x1++, 13028054, 16777215);
		drawMarkerLine(x1, 13028054, 16777215);
		int x3;
		int x2 = x3 = toScreenX(500, dist, true) - 1;
		x3++;
		drawMarkerLine(x2, 13028054, 16777215);
		drawMarkerLine(x3++, 13028054, 16777215);
		drawMarkerLine(x3, 13028054, 16777215);
		// Labels count hundreds of units: dist 1200 gives units 12, rem 2, so 15 is drawn at the
		// 1500 marker and 10 at the 1000 marker.
		int units;
		int rem = (units = dist / 100) % 5;
		if (units < 96) {
			int tens = (units - rem + 5) / 10;
			int ones = (units - rem + 5) % 10;
			int sx = toScreenX(0, dist, true);

			for (int k = 0; k < 2; k++) {
				drawTile(156, sx, 77, 33, 0);
				drawTile(157 + tens, sx, 62, 40, 0);
				drawTile(157 + ones, sx, 62, 36, 0);
				tens = (units - rem) / 10;
				ones = (units - rem) % 10;
				sx = toScreenX(500, dist, true);
			}
		}

		// All six columns show once bonusLevel is set; a pending advance also shows the current
		// column.
		int shown = GameScreen.currentColumn;
		if (bonusLevel > 0) {
			shown = 6;
		} else if (advancePending2) {
			shown = GameScreen.currentColumn + 1;
		}

		for (int col = 0; col < shown; col++) {
			int top = cars[col].topScore;
			// Finished columns are drawn at least at their minHeights entry.
			if ((col <= GameScreen.currentColumn && GameScreen.currentColumn < startIndex
					|| (col < GameScreen.currentColumn || col == GameScreen.currentColumn && advancePending2)
							&& GameScreen.currentColumn >= startIndex)
					&& top < minHeights[col]) {
				top = minHeights[col];
			}

			if (gameMode != 3 || screenMode != 4) {
				int sx = toScreenX(top, dist, false);
				graphics.setColor(16777215);
				// Stem height grows by 3 per column so neighbouring flags do not cover each one
				// another.
				graphics.drawLine(sx, 78, sx, 78 - (16 + col * 3));
				drawTile(19 + cars[col].avatarId, sx + 1, 78 - (16 + col * 3), 20, 0);
				drawMarkerLine(sx, 8901888, 12839552);
			}
		}

		drawMarkerLine(toScreenX(bestDist, dist, false), 11875640, 15352643);
		graphics.setColor(13028054);
		graphics.fillRect(0, 78, 176, 3);
	}

	private static void drawResultBox() {
		if (checkValue6 != Integrity.checkValues[6]) {
			return;
		}

		graphics.setColor(16777215);
		graphics.fillRect(61, 136, 114, 46);
		graphics.setColor(0);
		graphics.drawRect(61, 136, 114, 46);
		drawTile(194, 80, 181, 20, 0);
	}

	private static void drawStatusPanel() {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		// Nothing is drawn until bestScore2 exceeds 50.
		if (bestScore2 <= 50) {
			return;
		}

		if (bonusLevel2 >= 0) {
			drawTile(191, 0, 208, 36, 0);
			drawResultBox();

			for (int slot = 0; slot < 5; slot++) {
				if (slot < bonusLevel2) {
					int level;
					// Shake grows with slot index: slots 0 to 4 give levels 1, 1, 3, 4, 6.
					if ((level = slot * 8 / 5) < 1) {
						level = 1;
					}

					// Slots sit 19 pixels apart from x 70; for a non-negative random value the
					// offset lies in [-level, level-1].
					drawTile(193, 61 + 19 * slot + 9,
							144 + (randomNonNegative() % (level * 2) - level), 20, 0);
				} else {
					drawTile(192, 61 + 19 * slot + 9, 144, 20, 0);
				}
			}

			return;
		}

		if (bonusFlag) {
			drawTile(190, 0, 208, 36, 0);
			drawResultBox();
			graphics.setColor(0);
			drawTile(199, 118, 159, 3, 0);
			return;
		}

		drawTile(190, 0, 208, 36, 0);
	}

	private static void loadResources() {
		if (checkValue2 != Integrity.checkValues[2]) {
			return;
		}

		loadFrameGroup(4);
		iconTable = loadInts(0, 446, 44, (int[]) null);
		coeffs = new int[5];
		activeTable = loadInts(0, 62, 384, (int[]) null);
		pointCount = 48;
		totalPoints = 48;
		// heights takes the even entry of each of the first 48 pairs in activeTable, so
		// activeTable must be loaded first.
		heights = new int[pointCount];

		for (int idx = 0; idx < pointCount; idx++) {
			heights[idx] = activeTable[idx * 2];
		}

		initParticles();
	}

	private static void releaseResources() {
		if (checkValue7 != Integrity.checkValues[7]) {
			return;
		}

		unloadFrameGroup(4);
		coeffs = null;
		iconTable = null;
		heights = null;
		activeTable = null;
		releaseParticles();
	}

	private static void resetRound(boolean reset) {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		if (reset) {
			startRound(0);
		}

		gameState = 1;
		bgOffsetA = 0;
		// Taking sinTable as fractions of 32768, bank is 900 plus 900 times the sine: sin 210
		// gives 450, and activeRow starts near 424.
		bank = sinTable[210] * 1800 / 65536 + 900;
		activeRow = sinTable[135] * 2400 / 65536 / 2;
		comboCount = 0;
		bgFlagB = 0;
		active2 = -1;
		angularAccel = -1;
		angle = -1;
		bgLevelB = 0;
		finishLine = 50000;
		cameraX = 0;
		distance = 54;

		// -1 marks a segment not yet hit; handleFire only scores a segment whose entry is still
		// -1.
		for (int idx = 0; idx < 5; idx++) {
			coeffs[idx] = -1;
		}

		bonus = -1;
		clearParticleLife();
	}

	private static int angleForIndex(int index) {
		if (checkValue7 != Integrity.checkValues[7]) {
			return 0;
		}

		// Segment targets are 390 apart from 360: index 0 gives 360, index 4 gives 1920.
		return index * 390 + 360;
	}

	private static int tiltForSpeed(int speed) {
		if (checkValue3 != Integrity.checkValues[3]) {
			return 0;
		}

		// Each 380 of speed turns the pointer 30, e.g. speed 560 gives 136.
		return 180 - speed * 30 / 380;
	}

	private static void updateAngles() {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		bgOffsetA = absoluteValue(activeRow) >> 1;
		if (bgOffsetA > 480) {
			bgOffsetA = 960;
		}

		alertTimer = angleForIndex(bgFlagB);
		angularVelocity = tiltForSpeed(bank >> 2);
	}

	private static void updateGame() {
		if (checkValue4 != Integrity.checkValues[4]) {
			return;
		}

		if (screenMode == 14) {
			if (finished) {
				int count = 0;

				// Columns startIndex to 5 get their results up front from sortPosition plus 0 to
				// 19; currentColumn is then rewound so the rounds replay in order.
				for (int idx = GameScreen.startIndex; idx < 6; idx++) {
					int pos = unscaleDistance(
							cars[idx].sortPosition + randomNonNegative() % 20);
					currentColumn = idx;
					choiceOrder[idx] = pos;
					queuePendingScore(pos, scaleDistance(pos));
				}

				currentColumn = GameScreen.startIndex;
				beginRound(choiceOrder[currentColumn]);
				finished = false;
			}

			updateRoundTimer();
			if (confirmed) {
				bumperCount = frameLimit;
				message2 = formatDistance(bumperCount, false);
				queuePendingScore(bumperCount, scaleDistance(bumperCount));
				// After the column with index 5 the screen changes to 13.
				if (++currentColumn == 6) {
					changeScreen(13);
					return;
				}

				beginRound(choiceOrder[currentColumn]);
			}
			return;
		}

		if (gameState == 2 || gameState == 3) {
			// activeRow is the advance per 256 frameDelta units: 424 at delta 32 adds 53.
			bank += activeRow * frameDelta >> 8;
		}

		updateCamera();
		switch (gameState) {
			case 1:
				if (comboCount > 2000) {
					comboCount = 0;
					gameState = 2;
					return;
				}

				bgOffsetA = sinTable[comboCount * 135 / 2000 % 360] * 2400 / 65536;
				bgOffsetA = (bgOffsetA * (2000 - comboCount) + 248 * comboCount) / 2000;
				// State 1 drives bank from sin 170 through sin 350, overriding any earlier value.
				bank = sinTable[(comboCount * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
				updateAngles();
				break;
			case 2:
				// Each 380 of bank>>2 past 180 is one of five segments; reaching 5 ends the run.
				bgFlagB = ((bank >> 2) - 180) / 380;
				if (bgFlagB >= 5) {
					// A last segment that is unhit or scored 0 or less fails the run with a score
					// of 0.
					if (coeffs[4] <= 0) {
						gameState = 4;
						comboCount = 0;
						bgFlagC = comboCount;
						queuePendingScore(0, 0);
						playSound(24, 128, 1);
					} else {
						gameState = 3;
						comboCount = 0;
						computeScore();
						playSound(17, 128, 1);
					}

					comboCount = 0;
				}

				updateAngles();
				break;
			case 3:
				if (comboCount > 500) {
					comboCount = 0;
					gameState = 5;
					startRound(bumperCount);
					clearParticleLife();
				}
				break;
			case 4:
				if (screenMode == 4 && comboCount > bgFlagC + 2000) {
					changeScreen(5);
				}
				break;
			case 5:
				updateRoundTimer();
				if (confirmed) {
					bumperCount = frameLimit;
					message2 = formatDistance(bumperCount, false);
					queuePendingScore(bumperCount, scaleDistance(bumperCount));
					changeScreen(5);
				}
		}

		if (gameState == 2) {
			distance = 54;
		} else {
			distance = 54;
		}
	}

	private static void renderGame() {
		if (checkValue0 != Integrity.checkValues[0]) {
			return;
		}

		if (screenMode == 14) {
			renderFrame();
			graphics.setColor(16777215);
			drawTile(1024, cars[currentColumn].playerName, 88, 104, 33);
			return;
		}

		if (screenMode == 3) {
			updateCamera();
		}

		switch (gameState) {
			case 1:
			case 2:
				drawScene();
				drawPlayer((bank >> 2) + 180);
				if (screenMode != 3) {
					drawLights();
				}

				if (screenMode != 3 && 1 == gameState) {
					int shownCombo;
					if ((shownCombo = GameScreen.comboCount) > 1000) {
						shownCombo = 1000;
					}

					// The bar falls from 65535 to 0 as comboCount goes 0 to 1000; 500 gives 32768.
					drawStatusBar(0, (char) -1 - shownCombo * (char) -1 / 1000, true);
				} else if (screenMode != 3) {
					drawStatusBar(0, 0, true);
				}
				break;
			case 3:
				drawScene();
				drawPlayer((bank >> 2) + 180);
				drawLights();
				drawStatusBar(0, 0, true);
				break;
			case 4:
				drawScene();
				drawPlayer((bank >> 2) + 180);
				if (screenMode == 4) {
					drawButtonHighlight();
				}
				break;
			case 5:
				renderFrame();
		}
	}

	private static void handleFire(int key) {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		switch (gameState) {
			case 2:
				if (!keyMatches(key, 196629)) {
					return;
				}

				if (bgFlagB < 5 && coeffs[bgFlagB] == -1) {
					angle = bgFlagB;
					active2 = bank >> 2;
					angularAccel = angularVelocity;
					// Accuracy is 360 minus the miss: target 750 hit at 740 gives 350, bucket 4,
					// activeRow plus 116.
					int deg = 360 - absoluteValue(alertTimer - active2);
					coeffs[bgFlagB] = deg;
					activeRow += deg * 60 / 180;
					int level = GameScreen.bgLevelB;
					int inc = 0;
					if (speedBucket(deg) == 4) {
						inc = 1;
					}

					GameScreen.bgLevelB = level + inc;
					int snd;
					// Sound ids stay within 8 to 15.
					if ((snd = activeRow >> 7) > 7) {
						snd = 7;
					}

					playSound(8 + snd, 128, 1);
				}
				break;
			case 5:
				startPhase();
		}
	}

	private static void updateCamera() {
		if (checkValue3 != Integrity.checkValues[3]) {
			return;
		}

		if (screenMode == 3) {
			int combo;
			if ((combo = GameScreen.comboCount) > 3500) {
				combo = 3500;
			}

			// In screenMode 3 the camera blends toward the play view over comboCount 0 to 3500,
			// then stays.
			achievementCount = 1844 - (bank >> 4) + (sinTable[interpolate(180, 0, combo, 3500)] * 922 >> 13);
			bandY = interpolate(heights[0] >> 1, -1596 + (bank >> 5), combo, 3500);
			bandW = 97792 - (bank >> 2) + interpolate(11520, 0, combo, 3500);
		} else {
			achievementCount = 1844 - (bank >> 4);
			bandY = -1596 + (bank >> 5);
			bandW = 97792 - (bank >> 2);
		}

		// The scanlines are projected only after the band values above are set.
		projectScanlines(heights, activeTable);
	}

	private static int jitter(int seed, int lo, int hi) {
		if (checkValue3 != Integrity.checkValues[3]) {
			return 0;
		}

		// For a non-negative hash the size lies in [lo, hi); an even seed makes it negative.
		int v = hashInt(seed) % (hi - lo) + lo;
		return (seed & 1) == 0 ? -v : v;
	}

	private static void drawScene() {
		if (checkValue0 != Integrity.checkValues[0]) {
			return;
		}

		// Entries of activeTable come in pairs with the screen Y in the high 16 bits.
		int topY = activeTable[0] >> 16;
		int midY = activeTable[(pointCount - 2) * 2] >> 16;
		int bottomY = activeTable[(pointCount - 3) * 2] >> 16;
		int horizon = topY;
		fillGradientRect(0, 0, 176, horizon, 7852031, 9295615, 20);
		paintSkyGradient();
		if (bgFlagB >= 5 && bgLevelB > 2 && gameState == 3) {
			drawBackdrop(0, horizon, dialogRow + 1, true);
		} else {
			drawBackdrop(0, horizon, dialogRow + 1, false);
		}

		for (int k = 0; k < 3; k++) {
			if (gameState == 2 && bgFlagB >= 5 || gameState == 3) {
				// finishLine stays within 16383 and 50000; with >>15 below, 32768 means unscaled
				// drift.
				finishLine += frameDelta * 6;
				if (finishLine > 50000) {
					finishLine = 50000;
				}
			} else if (screenMode == 3 && comboCount > 3500
					|| screenMode != 3 && gameState == 1 || gameState == 2) {
				finishLine -= frameDelta;
				if (finishLine < 16383) {
					finishLine = 16383;
				}
			}

			updateCameraTransform(jitter(k + dialogSpeed, 2000, 7000) * finishLine >> 15, 0,
					(hashInt(k + 532) & 3) + 10000);
			drawTile(187, cameraX2 >> 8, cameraY >> 8, 33, 0);
		}

		int baseY = midY;
		drawTile(76, 88, baseY, 40, 0);
		drawTile(76, 88, baseY, 36, 4);
		drawTile(76, 88, baseY, 24, 5);
		drawTile(76, 88, baseY, 20, 2);
		if (bandY < heights[pointCount - 3]) {
			bottomY += 16;
			drawTile(89, 0, bottomY, 36, 4);
			drawTile(89, 176, bottomY, 40, 0);
			bottomY -= 16;

			// 17 rows of 8 pixels give the 136-pixel height of the rails drawn below.
			for (int row = 0; row < 17; row++) {
				drawTile(88, 0, bottomY, 36, 0);
				drawTile(88, 176, bottomY, 40, 0);
				bottomY -= 8;
			}

			drawTile(89, 0, bottomY, 36, 2);
			drawTile(89, 176, bottomY, 40, 5);
			graphics.setColor(8703104);
			graphics.fillRect(28, bottomY, 1, 136);
			graphics.fillRect(146, bottomY, 1, 136);
			graphics.setColor(227072);
			graphics.fillRect(29, bottomY, 1, 136);
			graphics.fillRect(147, bottomY, 1, 136);
			graphics.setColor(150016);
			graphics.fillRect(30, bottomY, 1, 136);
			graphics.fillRect(148, bottomY, 1, 136);
		}
	}

	private static void drawPlayer(int angle) {
		if (checkValue3 != Integrity.checkValues[3]) {
			return;
		}

		int horizonY = activeTable[(pointCount - 2) * 2] >> 16;
		if (bandY > horizonY) {
			return;
		}

		int shade = 0;
		int frame;
		int bgX;
		int bgY;
		if (screenMode == 3) {
			frame = 111;
			updateTarget(0, 0);
			bgX = GameScreen.bgHeightB;
			bgY = GameScreen.doneMask;
			shade = 9;
		} else if (gameState == 3) {
			// Frames 8 to 10 are the end poses and 10 is the highest.
			if ((frame = 8 + (angle - 1800) * 3 / 4 / 60) > 10) {
				frame = 10;
			}

			bgX = interpolate(GameScreen.bgHeightB + 35, 132, comboCount, 500);
			bgY = interpolate(GameScreen.doneMask, -208, comboCount, 500);
		} else {
			updateTarget(angle, bgOffsetA);
			bgX = GameScreen.bgHeightB;
			bgY = GameScreen.doneMask;
			// Otherwise one of 8 direction frames, 45 degrees each: angle 0 gives frame 6.
			frame = (absoluteValue(angle) + 270) % 360 * 8 / 8 / 45 % 8;
			if (bgFlagB > 3 && gameState != 4
					&& (frame = 8 + (angle - 1800 - 270) * 3 / 4 / 60) > 10) {
				frame = 10;
			}

			shade = iconTable[frame];
		}

		int bob = centerY * 176 >> 14;
		int py = horizonY + 0;
		int px = 88 - bob - 19;
		int ox = 0;
		int oy = 0;
		if (screenMode == 3) {
			px = 79;
			py = horizonY + 7;
		} else if (gameState == 4) {
			// While falling, bank advances at least 600 per 256 frameDelta units.
			if (activeRow < 600) {
				bank += 600 * frameDelta >> 8;
			} else {
				bank += activeRow * frameDelta >> 8;
			}

			int speed;
			if (screenMode == 4) {
				speed = comboCount - bgFlagC;
			} else {
				speed = 2000 + comboCount;
			}

			// Capped at 3000, the fall moves the sprite 352 left and 208 down; the line end and
			// offsets finish by 1000.
			if (speed > 3000) {
				speed = 3000;
			}

			px = interpolate(px, px - 352, speed, 3000);
			py = interpolate(py, py + 208, speed, 3000);
			bgY = interpolate(bgY, bgY + 416, speed, 3000);
			bgX = interpolate(bgX, bgX - 352, speed > 1000 ? 1000 : speed, 1000);
			ox = interpolate(0, -176, speed > 1000 ? 1000 : speed, 1000);
			oy = interpolate(0, -416, speed > 1000 ? 1000 : speed, 1000);
		}

		// The line is drawn before the sprite when bonusPlayed is set, so it goes behind, and
		// after it otherwise.
		if (bonusPlayed && gameState != 3) {
			drawTile(75, ox + bgX, oy + bgY, 3, 0);
			graphics.setColor(0);
			graphics.drawLine(ox + px + shade, oy + py - 31, ox + bgX, oy + bgY);
		}

		if (gameState == 3) {
			drawTile(75, ox + bgX, oy + bgY, 3, 0);
			graphics.setColor(0);
			int jx = hashInt(worldTime >> 5) % 500 - 250;
			int jy = hashInt((worldTime + 1000 >> 5) + 100) % 500 - 250;
			drawBranch(0, ox + bgX, oy + bgY, 90 + hashInt(worldTime + 2341 >> 4) % 10 << 8, jx, jy, true);
		}

		if (screenMode == 3) {
			drawTile(189, px + 9 - 15, py - 4, 6, 0);
		} else {
			drawTile(189, px + 19 - 15, py, 6, 0);
		}

		drawTile(77 + frame, px, py, 36, 0);
		if (!bonusPlayed && gameState != 3) {
			graphics.setColor(0);
			graphics.drawLine(ox + px + shade, oy + py - 31, ox + bgX, oy + bgY);
			drawTile(75, ox + bgX, oy + bgY, 3, 0);
		}
	}

	private static void updateTarget(int angle, int power) {
		if (checkValue3 != Integrity.checkValues[3]) {
			return;
		}

		int p;
		if ((p = power * 176 / 200) < 0) {
			p = 0;
		}

		short scale = sinTable[p * 90 / 331 % 360];
		// Shifting the sine right by 9 first keeps the product in int range; 32767 times 32767
		// times 45 would overflow.
		centerY = (sinTable[(absoluteValue(angle) + 90) % 360] >> 9) * scale * 45 >> 15;
		actionPoints = (sinTable[absoluteValue(angle) % 360] >> 9) * scale * 45 >> 15;
		actionPoints += heights[pointCount - 2];
		// bonusPlayed is set only when the sine term is positive.
		if (actionPoints > heights[pointCount - 2]) {
			bonusPlayed = true;
		} else {
			bonusPlayed = false;
		}

		updateCameraTransform(centerY, power, actionPoints);
		bgHeightB = screenX;
		doneMask = screenY;
	}

	private static int speedBucket(int speed) {
		if (checkValue6 != Integrity.checkValues[6]) {
			return 0;
		}

		// Buckets: below 220, below 260, below 300, below 345, else 4; an unhit segment (-1) gives
		// 0.
		if (speed < 220) {
			return 0;
		} else if (speed < 260) {
			return 1;
		} else if (speed < 300) {
			return 2;
		} else {
			return speed < 345 ? 3 : 4;
		}
	}

	private static void drawLights() {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		// allDone holds only when every segment reached bucket 4.
		boolean allDone = true;

		for (int k = 0; k < 5; k++) {
			if (speedBucket(coeffs[k]) < 4) {
				allDone = false;
			}
		}

		for (int k = 0; k < 5; k++) {
			int ang = angleForIndex(5 - k) + 360;
			int x = (sinTable[(ang + 90) % 360] * 88 >> 15) + 88;
			int y = (sinTable[ang % 360] * 88 >> 15) + 152;
			drawTile(173, x, y, 3, 0);
			// Unlit markers blink every 512 of comboCount during state 1.
			if (gameState == 1 && comboCount < 2000 && (comboCount >> 9 & 1) == 0) {
				drawTile(198, x, y, 3, 0);
			}

			if (k < bgFlagB || coeffs[k] >= 0) {
				int gx = (sinTable[(ang + 90) % 360] * 88 >> 15) + 88;
				int gy = (sinTable[ang % 360] * 88 >> 15) + 152;
				drawTile(174 + speedBucket(coeffs[k]), gx, gy, 3, 0);
				if (speedBucket(coeffs[k]) == 4 && !allDone) {
					// bonus records the last ring spawned so each light rings once, not every
					// frame.
					if (k == bgFlagB && bonus != k) {
						spawnRing(gx, gy, 15);
						bonus = k;
					}
				} else if (allDone && bonus < 10 + k) {
					spawnRing(gx, gy, 15);
					bonus = 10 + k;
				}
			}
		}

		if (bgFlagB < 5) {
			drawTile(172, (sinTable[(angularVelocity + 360 + 90) % 360] * 88 >> 15) + 88,
					(sinTable[(angularVelocity + 360) % 360] * 88 >> 15) + 152, 3, 0);
		}

		updateParticles();
	}

	private static void computeScore() {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		int sum = 0;

		for (int idx = 0; idx < 5; idx++) {
			// Later segments weigh more, 1 to 5; five hits of 360 give 5400, so the score is 8621.
			sum += coeffs[idx] * (idx + 1);
		}

		bumperCount = (sum * 101 >> 6) + 100;
	}
}

package game;

import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.TimeZone;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

// Full-screen canvas holding the game's menus, events and the medal ceremony.
// Every method first compares one of the check values with the runtime table
// and does nothing when they differ.
public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] lookupTable;
	public static int status;
	public static int phase;
	public static final byte[] fontData;
	public static final byte[] imageData;
	public static final byte[] soundData;
	public static byte[] levelData;
	public static byte[] mapData;
	public static int counter;
	public static byte[] tileData;
	public static int offset;
	public static int index;
	public static int step;
	public static boolean[] keysDown;
	public static Sound[] sounds;
	public static int count;
	public static int limit;
	public static Graphics bufferGraphics;
	public static int target;
	public static int total;
	public static int currentTime;
	public static int gameTime;
	public static int frameDelta;
	public static int level;
	public static int areaWidth;
	public static int areaHeight;
	public static int delay;
	public static int speed;
	public static byte[] settings;
	public static byte volume;
	public static String[] texts;
	public static boolean[] unlocked;
	public static Graphics graphics;
	public static DataInputStream dataIn;
	public static int timer;
	public static int points;
	public static int lives;
	public static int bonus;
	public static int penalty;
	public static int distance;
	public static String[] playerNames;
	public static int position;
	public static int velocity;
	public static int posX;
	public static int posY;
	public static int playerCount;
	public static int[] records;
	public static String[] recordNames;
	public static int option;
	public static int creditLineCount;
	public static int pageCount;
	public static int lastPage;
	public static int textLines;
	public static int lineSpacing;
	public static int textWidth;
	public static int textHeight;
	public static int textX;
	public static int textY;
	public static int textColor;
	public static int textBlock;
	public static int textStartLine;
	public static int pageSize;
	public static int pageStart;
	public static int pageEnd;
	public static int pageLines;
	public static int clockSeconds;
	public static int clockDay;
	public static int clockMonth;
	public static int clockYear;
	public static int timeZoneOffset;
	public static boolean singleRound;
	public static int tickDelta;
	public static int screenState;
	public static int subState;
	public static int difficulty;
	public static Column[] cars;
	public static byte[] ranking;
	public static int[] roundScores;
	public static int animFrame;
	public static int animTimer;
	public static int scrollLine;
	public static int animStep;
	public static int animLength;
	public static boolean tournamentFinished;
	public static int gameType;
	public static int currentPlayer;
	public static int round;
	public static String resultText;
	public static short[] sinTable;
	public static int[] pathPoints;
	public static int pathPointCount;
	public static boolean finaleStarted;
	public static boolean markersPlaced;
	public static int ceremonyTime;
	public static int winnerShift;
	public static int winnerPose;
	public static int winnerWaiting;
	public static int winnerY;
	public static int secondShift;
	public static int secondPose;
	public static int secondWaiting;
	public static int secondY;
	public static int thirdShift;
	public static int thirdPose;
	public static int thirdWaiting;
	public static int thirdY;
	public static int curtainHeight;
	public static int horizonX;
	public static int horizonY;
	public static int firstPlace;
	public static int secondPlace;
	public static int thirdPlace;
	public static int[] pathBase;
	public static int flashTimer;
	public static int flashColor;
	public static int shakeTimer;
	public static int shakeX;
	public static int shakeY;
	public static int markerX;
	public static int markerY;
	public static int[] skyBands;
	public static int fadeTimer;
	public static int selectedLane;
	public static int transitionType;
	public static int scrollY;
	public static boolean scrollFinished;
	public static int scrollEndTime;
	public static int roundSeed;
	public static boolean fadeDone;
	public static int savedVolume;
	public static int fadeStartTime;
	public static int startTime;
	public static int lastUpdate;
	public static int viewX;
	public static int viewY;
	public static int viewZ;
	public static int viewScale;
	public static int projectedX;
	public static int projectedY;
	public static int projectedWidth;
	public static int projectedBottom;
	public static int visiblePointCount;
	public static int checkValue0 = 24390;
	public static int checkValue1 = 3853;
	public static int checkValue2 = 47937;
	public static int checkValue3 = 16937;
	public static int checkValue4 = 57536;
	public static int checkValue5 = 47288;
	public static int checkValue6 = 45882;
	public static int checkValue7 = 39812;

	private static void initColorMenu() {
		if (checkValue7 != Integrity.checks[7]) {
			return;
		}
		fadeTimer = 0;
		selectedLane = 0;
		// This is the number of whole rows that fit between y 37 and the soft-key area, used as
		// the page size when scrolling. Rows of 15 px and a 20 px soft-key area give (207 - 20 -
		// 37) / 15 = 10.
		transitionType = (207 - fontMetric(1024) - 37) / fontMetric(0);
		// There are seven rows: row 0 is the confirm item, and rows 1 to 6 edit cars 0 to 5.
		for (int i = 0; i < 6; i++) {
			// settings[4] marks that the player colours were saved before
			if (settings[4] == 1) {
				cars[i].avatarId = settings[5 + i];
			} else {
				cars[i].avatarId = i % 16;
				settings[5 + i] = (byte) (i % 16);
			}
		}
		// Marks the colours as stored so later visits reuse them; saveOptions persists the
		// defaults written above.
		settings[4] = 1;
		saveOptions();
	}

	private static void drawColorMenu() {
		if (checkValue7 != Integrity.checks[7]) {
			return;
		}
		drawMenuBackground();
		int rowHeight = fontMetric(0) + 0;
		int row = GameScreen.selectedLane;
		// Draws from the first visible row until the next row would reach the soft-key area or all
		// 7 rows are shown.
		for (int y = 37; y <= 207 - fontMetric(1024) - (fontMetric(0) + 0) && row < 7; y += fontMetric(0), row++) {
			if (row == fadeTimer) {
				graphics.setColor(14813718);
				graphics.fillRect(0, y, 176, fontMetric(0));
				graphics.setColor(16777215);
			} else {
				graphics.setColor(8355711);
			}
			if (row == 0) {
				drawText(0, texts[12], 88, y, 17);
			} else {
				// Rows for cars beyond playerCount are greyed unless selected.
				if (row > playerCount && row != fadeTimer) {
					graphics.setColor(12566463);
				}
				drawText(0, playerNames[row - 1], 5, y, 20);
				drawSprite(19 + cars[row - 1].avatarId, 161, y + (rowHeight >> 1), 10, 0);
				if (row == fadeTimer) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(8355711);
				}
				drawText(0, "<", 141, y, 24);
				drawText(0, ">", 164, y, 20);
			}
		}
		drawSoftKeys(fadeTimer == 0 ? 55 : -1, 66);
		if (transitionType < 6) {
			boolean up = false;
			if (fadeTimer > 0) {
				up = true;
			}
			boolean down = false;
			// The down arrow shows while rows remain below. The last first-visible row is 7 -
			// transitionType, which is 2 with 5 visible rows.
			if (GameScreen.selectedLane < 7 - transitionType) {
				down = true;
			}
			drawScrollArrows(up, down);
		}
	}

	private static void handleKey3(int keyCode) {
		if (checkValue0 != Integrity.checks[0]) {
			return;
		}
		if (keyMatches(keyCode, 131102)) {
			fadeTimer++;
			// Past the last car row the cursor wraps to the confirm row and the list scrolls back
			// to the top.
			if (fadeTimer == 7) {
				fadeTimer = 0;
				selectedLane = 0;
			}
			else if (fadeTimer >= transitionType) {
				// When the cursor falls below the window, scroll so it sits on the last visible
				// row. With 5 visible rows, cursor 5 gives first row 1 and shows rows 1 to 5.
				selectedLane = fadeTimer - transitionType + 1;
			}
		}
		if (keyMatches(keyCode, 43)) {
			popScreen();
			return;
		}
		// Confirm only works on row 0.
		if (fadeTimer == 0 && (keyMatches(keyCode, ',') || keyMatches(keyCode, 196629))) {
			saveOptions();
			activateItem(26, 1);
			return;
		}
		if (keyMatches(keyCode, 131100)) {
			fadeTimer--;
			if (fadeTimer < 0) {
				// Wrapping from row 0 to row 6 scrolls to the bottom of the list when row 6 is not
				// visible.
				fadeTimer = 6;
				if (fadeTimer >= transitionType) {
					selectedLane = fadeTimer - transitionType + 1;
				}
			}
			else if (selectedLane == fadeTimer + 1) {
				selectedLane--;
			}
		}
		if (fadeTimer > 0 && fadeTimer < 7) {
			int counter3 = cars[fadeTimer - 1].avatarId;
			// Colours wrap within 0 to 15 in both directions, matching the i % 16 defaults.
			if (keyMatches(keyCode, 131096) && --counter3 < 0) {
				counter3+= 16;
			}
			if (keyMatches(keyCode, 131098) && ++counter3 == 16) {
				counter3-= 16;
			}
			cars[fadeTimer - 1].avatarId = counter3;
			// The settings copy is kept in step so saveOptions stores the current choice.
			settings[5 + fadeTimer - 1] = (byte)counter3;
		}
	}

	private static void initScroller() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		layoutText(0, texts[77], 165, 208 + (fontMetric(0) << 1), true);
		scrollLine = 0;
		// Starts one line height below the bottom edge, since drawScroller draws at 208 - (scrollY
		// >> 16).
		scrollY = -fontMetric(0) << 16;
		scrollFinished = false;
	}

	private static void drawScroller() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 208);
		drawBackground(currentTime, 0, false);
		graphics.setColor(8355711);
		drawTextLines(0, 5, 208 - (scrollY >> 16), scrollLine);
		drawSoftKeys(-1, 66);
		// scroll position is kept in 16.16 fixed point
		scrollY += frameDelta * 1024;
		// Once the top line has moved a full line height past the top edge, drawing starts one
		// line later and scrollY is pulled back one line, so the text does not jump.
		if (!scrollFinished && scrollY >> 16 >= 208 + fontMetric(0)) {
			if (++scrollLine >= creditLineCount) {
				scrollFinished = true;
				scrollEndTime = currentTime;
			}
			scrollY -= fontMetric(0) << 16;
		}
		// The screen is left 1000 of currentTime after the last line has scrolled off.
		if (scrollFinished && currentTime - scrollEndTime >= 1000) {
			activateItem(12, 1);
		}
	}

	private static void enterState() {
		if (checkValue1 != Integrity.checks[1]) {
			return;
		}
		if (screenState == 13 || screenState == 7 || screenState == 8 || screenState == 9 || screenState == 10 || screenState == 11) {
			setupResultPage();
		}
		if (screenState == 15) {
			int textIndex;
			// Difficulties 0 to 2 pick texts 88 to 90, and 3 and above share text 91.
			if (difficulty >= 3) {
				textIndex = 91;
			} else {
				textIndex = 88 + difficulty;
			}
			layoutTextBox(0, texts[textIndex], 5, 37, 165, 207 - fontMetric(1024) - 37, 5, 6, 8, true);
		}
		if (screenState == 1) {
			String title = texts[78 + gameType];
			String holder = recordNames[0];
			String score;
			if (gameType == 1) {
				// Records of game type 1 are stored negated, so they are negated back before
				// formatting.
				score = formatScore(-records[0], true);
			} else {
				score = formatScore(records[0], false);
			}
			int recordTime = records[30];
			splitTime(recordTime);
			// local time zone offset in seconds, computed once
			if (timeZoneOffset == -1) {
				// The first splitTime call fills the clock fields from the stored time, so the
				// offset, including any daylight saving, is taken for that date. The month is made
				// 0-based, the day of week is fixed at 1, and the result is turned from
				// milliseconds to seconds.
				timeZoneOffset = TimeZone.getDefault().getOffset(1, clockYear, clockMonth - 1, clockDay, 1, clockSeconds * 1000) / 1000;
			}
			// The second split gives the record time in local time for formatDate.
			splitTime(recordTime + timeZoneOffset);
			String date = formatDate(texts[23]);
			String[] args = {title, score, holder, date};
			layoutTextBox(0, fillPlaceholders(texts[78], args), 5, 37, 165, 207 - fontMetric(1024) - 37, 5, 6, 8, true);
			playSound(1, 128, 1);
		}
		if (screenState == 2) {
			layoutTextBox(0, texts[48 + gameType - 1], 5, 37, 165, 207 - fontMetric(1024) - 37, 5, 6, 8, true);
		}
		if (screenState == 3) {
			// The volume is saved before the fade in state 4 lowers it, so it can be restored
			// later.
			savedVolume = settings[1];
			fadeDone = false;
			stopSound();
			int tune = nextRandom() % 3;
			if (subState != 3) {
				playSound(6 + tune, 128, 1);
			}
			String message;
			if (gameType == 1) {
				message = replaceArg(texts[85], cars[currentPlayer].name, 1);
			} else {
				// round is shown 1-based.
				message = replaceArg(replaceArg(texts[84], cars[currentPlayer].name, 1), new StringBuffer().append(round + 1).toString(), 2);
			}
			showMessage(message);
		}
		if (screenState == 6) {
			showMessage(texts[69]);
		}
		if (screenState == 4) {
			fadeStartTime = currentTime;
		}
		if (screenState == 5) {
			// Restores the volume if the fade in state 4 was left before it finished.
			if (!fadeDone) {
				setVolume((byte) savedVolume);
				fadeDone = true;
			}
			playSound(2, 128, 1);
		}
		if (screenState == 13 && !singleRound) {
			// round counts 0 to 2; after the third round the tournament moves to state 7.
			if (++round == 3) {
				changeState(7);
				playSound(3, 128, 1);
				return;
			}
			startRound(1);
			startEvent(gameType, false);
			currentPlayer = 0;
		}
	}

	private static void drawTextPage(int titleIndex, int textIndex) {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 208);
		drawTitle(titleIndex, texts[textIndex], false);
		graphics.setColor(8355711);
		drawTextLines(textBlock, textX, textY, textStartLine);
		if (pageCount > 1) {
			boolean up = false;
			if (scrollLine > 0) {
				up = true;
			}
			boolean down = false;
			if (scrollLine < lastPage) {
				down = true;
			}
			drawScrollArrows(up, down);
		}
		graphics.setColor(screenState == 9 ? 12566463 : 16754944);
		drawHorizontalLine(0, 207 - fontMetric(1024) - 4, 176);
		graphics.setColor(16777215);
		drawHorizontalLine(0, 207 - fontMetric(1024) - 4 + 1, 176);
		graphics.setColor(8355711);
		drawHorizontalLine(0, 207 - fontMetric(1024) - 4 + 2, 176);
		graphics.setColor(12566463);
		// The gradient fills from below the three 1 px lines to the screen bottom at 208.
		fillGradient(0, 207 - fontMetric(1024) - 4 + 3, 176, 208 - (207 - fontMetric(1024) - 4) - 3, 12566463, 8355711, 8);
	}

	private static void drawRulesPage() {
		if (checkValue4 != Integrity.checks[4]) {
			return;
		}
		drawTextPage(14 + gameType, 43 + gameType);
	}

	private static void drawInfoPage() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		drawTextPage(14 + gameType, 65);
	}

	private static void drawHintPage() {
		if (checkValue0 != Integrity.checks[0]) {
			return;
		}
		drawTextPage(14 + gameType, 86);
	}

	private static void renderMenuScreen() {
		if (checkValue4 != Integrity.checks[4]) {
			return;
		}
		drawMenuScreen();
	}

	private static void renderOverlay() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		drawOverlay();
	}

	private static void drawPlayerResult() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		drawResultBox(0, true);
		drawResultRow(cars[currentPlayer].name, cars[currentPlayer].eliminated ? 12566463 : 8355711, 19 + cars[currentPlayer].avatarId, roundScores[currentPlayer], resultText, 2);
		// The second box sits below two rows of 1.5 line heights plus 3; 14 px lines give 2 + 21 *
		// 2 + 3 = 47.
		drawResultBox(2 + ((fontMetric(0) * 3 >> 1) * 2 + 3), false);
	}

	private static void loadEvent(int type) {
		if (checkValue0 != Integrity.checks[0]) {
			return;
		}
		switch (type) {
			case 1:
				loadRace();
				return;
			case 2:
				loadJump();
				return;
			case 3:
				loadThrow();
				break;
			case 4:
				loadLift();
				return;
			default:
				break;
		}
	}

	private static void startEvent(int type, boolean firstRound) {
		if (checkValue5 != Integrity.checks[5]) {
			return;
		}
		roundSeed = nextRandom();
		resultText = null;
		switch (type) {
			case 1:
				startRace();
				return;
			case 2:
				startJump(firstRound);
				return;
			case 3:
				startThrow();
				break;
			case 4:
				startLift(firstRound);
				return;
			default:
				break;
		}
	}

	private static void unloadEvent(int type) {
		if (checkValue6 != Integrity.checks[6]) {
			return;
		}
		switch (type) {
			case 1:
				unloadRace();
				return;
			case 2:
				unloadJump();
				return;
			case 3:
				unloadThrow();
				break;
			case 4:
				unloadLift();
				return;
			default:
				break;
		}
	}

	private static void updateEvent(int type) {
		if (checkValue6 != Integrity.checks[6]) {
			return;
		}
		// fade the music out over 1.6 seconds
		if (screenState == 4 && !fadeDone) {
			if (currentTime - fadeStartTime > 1600) {
				stopSound();
				setVolume((byte) savedVolume);
				fadeDone = true;
			} else if (settings[1] == 0) {
				fadeDone = true;
			} else {
				int fadedVolume;
				// The fade is linear: savedVolume 100 at 800 ms in gives 100 - 800 * 100 / 1600 =
				// 50.
				if ((fadedVolume = savedVolume - (currentTime - fadeStartTime) * savedVolume / 1600) < 0) {
					fadedVolume = 0;
					fadeDone = true;
				}
				setVolume((byte) fadedVolume);
			}
		}
		switch (type) {
			case 1:
				updateRace();
				return;
			case 2:
				updateJump();
				return;
			case 3:
				updateThrow();
				break;
			case 4:
				updateLift();
				return;
			default:
				break;
		}
	}

	private static void drawEvent(int type) {
		if (checkValue5 != Integrity.checks[5]) {
			return;
		}
		switch (type) {
			case 1:
				drawRace();
				break;
			case 2:
				drawJump();
				break;
			case 3:
				drawThrow();
				break;
			case 4:
				drawLift();
				break;
			default:
				break;
		}
		if (screenState == 6) {
			drawOverlay();
		}
	}

	private static void handleEventKey(int keyCode) {
		if (checkValue1 != Integrity.checks[1]) {
			return;
		}
		// Any key during the fade cuts the music at once and restores the saved volume.
		if (screenState == 4 && !fadeDone) {
			stopSound();
			setVolume((byte) savedVolume);
			fadeDone = true;
		}
		switch (gameType) {
			case 1:
				handleRaceKey(keyCode);
				return;
			case 2:
				handleJumpKey(keyCode);
				return;
			case 3:
				handleThrowKey(keyCode);
				break;
			case 4:
				handleLiftKey(keyCode);
				return;
			default:
				break;
		}
	}

	private static void nextPlayer() {
		if (checkValue1 != Integrity.checks[1]) {
			return;
		}
		int nextState = 3;
		// After the last player, game type 1 goes to state 7. A full field of 6 starts the next
		// round, and any smaller field ends the tournament.
		if (++currentPlayer == playerCount) {
			if (GameScreen.gameType == 1) {
				nextState = 7;
				currentPlayer = 0;
			} else if (playerCount == 6) {
				currentPlayer = 0;
				nextState = 13;
			} else {
				tournamentFinished = true;
				nextState = 14;
			}
		}
		if (nextState == 3 || nextState == 13) {
			int type = GameScreen.gameType;
			boolean firstRound = false;
			// firstRound is only true during round 0.
			if (round == 0) {
				firstRound = true;
			}
			startEvent(type, firstRound);
		}
		changeState(nextState);
	}

	private static void initSky() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		lastUpdate = Integer.MIN_VALUE;
		startTime = gameTime;
		skyBands = new int[38];
		viewX = 0;
		viewY = 3000;
		viewZ = -2600;
		viewScale = 6400;
		// each band holds two screen rows and their colours
		for (int i = 0; i < 9; i++) {
			// Band depths step 896 nearer per band: 6656, 5760, down to -512 at i = 8. The second
			// row of each band is 128 nearer.
			int depth = 6656 - (i * 3 << 8) - (i << 7);
			project(0, 0, depth);
			skyBands[i << 2] = projectedY << 8;
			// The blend weight is (depth << 8) / 6656, which is 256 for the farthest band and 118
			// at depth 3072.
			skyBands[(i << 2) + 1] = blendColor(11316396, 16777215, (depth << 8) / 6656);
			project(0, 0, depth - 128);
			skyBands[(i << 2) + 2] = projectedY << 8;
			skyBands[(i << 2) + 3] = 16777215;
		}
		skyBands[32] = 13631488;
		skyBands[33] = 11316396;
	}

	private static void loadCeremony() {
		if (checkValue0 != Integrity.checks[0]) {
			return;
		}
		saveScene();
		finaleStarted = false;
		markersPlaced = false;
		loadImage(9);
		pathPoints = loadInts(0, 1758, 344, (int[]) null);
		// pathPoints holds two ints per point. pathBase keeps the first of each pair as the
		// untransformed input for transformPoints.
		visiblePointCount = pathPointCount = pathPoints.length / 2;
		pathBase = new int[pathPointCount];
		for (int i = 0; i < pathPointCount; i++) {
			pathBase[i] = pathPoints[i << 1];
		}
		ceremonyTime = 0;
		// ranking holds car indices, and its first three entries are the podium.
		firstPlace = ranking[0];
		secondPlace = ranking[1];
		thirdPlace = ranking[2];
	}

	private static void unloadCeremony() {
		if (checkValue7 != Integrity.checks[7]) {
			return;
		}
		unloadImage(9);
		pathPoints = null;
		pathBase = null;
		restoreScene();
	}

	// Medal ceremony timeline in milliseconds: camera pan, then third, second and
	// first place step onto the podium, then the finale until 32 seconds.
	private static void updateCeremony() {
		if (checkValue1 != Integrity.checks[1]) {
			return;
		}
		// Every tick first resets the camera and all three podium actors to their idle values.
		// Each phase below then only sets what differs, so nothing carries over from an earlier
		// phase.
		ceremonyTime += tickDelta;
		viewX = 0;
		viewY = 2304;
		viewZ = 2304;
		viewScale = 3328;
		thirdShift = 0;
		secondShift = 0;
		winnerShift = 0;
		thirdPose = 0;
		secondPose = 0;
		winnerPose = 0;
		thirdWaiting = 1;
		secondWaiting = 1;
		winnerWaiting = 1;
		thirdY = 208;
		secondY = 208;
		winnerY = 208;
		curtainHeight = -1;
		if (ceremonyTime < 1000) {
			viewX = 0;
			viewY = 1536;
			viewZ = 2304;
			viewScale = 3328;
			curtainHeight = 26;
			return;
		}
		if (ceremonyTime < 3000) {
			// progress runs 0 to 1024 over the 2000 ms pan, and the table index sweeps 90 to 270.
			// The subtraction binds before the shift, so ease is 0 when that entry is 16384 and
			// 1024 when it is -16384.
			int progress = (ceremonyTime - 1000 << 10) / 2000;
			int ease = 32768 - (sinTable[((progress * 180 >> 10) + 90) % 360] + 16384) >> 5;
			viewX = 0;
			viewY = 1536 + (ease * 768 >> 10);
			viewZ = 2304;
			viewScale = 3328;
			// With ease 512 the curtain reaches 0, and with ease 1024 it is 26 - 52 = -26. Any
			// negative height stops drawCeremonyScene from drawing it.
			curtainHeight = 26 - (ease * 26 >> 9);
			return;
		}
		if (ceremonyTime < 5000) {
			// Markers are placed once per ceremony; markersPlaced is cleared in loadCeremony.
			if (!markersPlaced) {
				project(0, 0, 6864);
				// The subtraction binds before the shift, giving (projectedWidth - 54) / 2. The
				// second marker mirrors it across the 176 px width.
				int markerOffset = projectedWidth - 36 - 18 >> 1;
				placeMarker(markerOffset, projectedBottom - 20, 0, 0);
				placeMarker(176 - markerOffset, projectedBottom - 20, 0, 0);
				markersPlaced = true;
			}
			return;
		}
		if (ceremonyTime < 8000) {
			int elapsed;
			// Each podium step is a 200 ms pause followed by a 1000 ms pose change, and waiting
			// ends 700 ms in.
			if ((elapsed = ceremonyTime - 5000) >= 200) {
				if (elapsed < 1200) {
					thirdPose = interpolate((elapsed - 200) * 1000 / 1000, 31, 1);
					thirdY = 209;
					if (elapsed > 700) {
						thirdWaiting = 0;
					}
				} else {
					thirdPose = 1;
					thirdWaiting = 0;
				}
			}
			return;
		}
		if (ceremonyTime < 11000) {
			// Earlier finishers keep their final pose and stop waiting in every later phase.
			thirdPose = 1;
			thirdWaiting = 0;
			int elapsed;
			if ((elapsed = ceremonyTime - 8000) >= 200) {
				if (elapsed < 1200) {
					secondPose = interpolate((elapsed - 200) * 1000 / 1000, 38, 8);
					secondY = 209;
					if (elapsed > 700) {
						secondWaiting = 0;
					}
				} else {
					secondPose = 8;
					secondWaiting = 0;
				}
			}
			return;
		}
		if (ceremonyTime < 14000) {
			thirdPose = 1;
			thirdWaiting = 0;
			secondPose = 8;
			secondWaiting = 0;
			int elapsed;
			if ((elapsed = ceremonyTime - 11000) >= 200) {
				if (elapsed < 1200) {
					winnerPose = interpolate((elapsed - 200) * 1000 / 1000, 45, 15);
					winnerY = 209;
					if (elapsed > 700) {
						winnerWaiting = 0;
					}
				} else {
					winnerPose = 15;
					winnerWaiting = 0;
				}
			}
			return;
		}
		thirdPose = 1;
		thirdWaiting = 0;
		secondPose = 8;
		secondWaiting = 0;
		winnerPose = 15;
		winnerWaiting = 0;
		if (ceremonyTime < 17000) {
			int cycle;
			// Hops are staggered in a 1000 ms cycle: second place at 0-300, the winner at 250-550
			// and third place at 500-800.
			if ((cycle = (ceremonyTime - 14000) % 1000) < 300) {
				secondY = 209;
			}
			if (cycle >= 250 && cycle < 550) {
				winnerY = 209;
			}
			if (cycle >= 500 && cycle < 800) {
				thirdY = 209;
			}
			return;
		}
		// Between 17000 and 17400 all three stand still.
		if (ceremonyTime >= 17400) {
			// startFinale runs once per ceremony; finaleStarted is cleared in loadCeremony.
			if (!finaleStarted) {
				startFinale();
				finaleStarted = true;
			}
			// The hop periods of 1700 and 1930 ms differ, so the two do not stay in step.
			if ((ceremonyTime - 17400 + 333) % 1700 > 1200) {
				secondY = 209;
			}
			if ((ceremonyTime - 17400) % 1930 > 930) {
				winnerY = 209;
				winnerPose = 15 + interpolate((ceremonyTime - 17400) % 1930 - 930, 30, 0);
			}
			// After 32 seconds the ceremony ends in state 11.
			if (ceremonyTime > 32000) {
				changeState(11);
			}
		}
	}

	private static void drawCeremony() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		// The ceremony timeline advances only as it is drawn.
		updateCeremony();
		project(0, 0, 6400);
		horizonX = projectedX >> 8;
		horizonY = projectedY >> 8;
		drawCeremonyScene();
		drawEffects();
		// Together these tests mean ceremonyTime >= 5000. Each name card shows for the first 2600
		// ms of its 3000 ms step.
		if (ceremonyTime >= 1000 && ceremonyTime >= 3000 && ceremonyTime >= 5000) {
			if (ceremonyTime < 8000) {
				if (ceremonyTime - 5000 < 2600) {
					String[] args = {"3", cars[thirdPlace].name};
					drawResultRow(fillPlaceholders(texts[54], args), 8355711, 19 + cars[thirdPlace].avatarId, cars[thirdPlace].score, null, 0);
					drawResultBox((fontMetric(0) * 3 >> 1) * 2 + 3, false);
				}
				return;
			}
			if (ceremonyTime < 11000) {
				if (ceremonyTime - 8000 < 2600) {
					String[] args = {"2", cars[secondPlace].name};
					drawResultRow(fillPlaceholders(texts[54], args), 8355711, 19 + cars[secondPlace].avatarId, cars[secondPlace].score, null, 0);
					drawResultBox((fontMetric(0) * 3 >> 1) * 2 + 3, false);
				}
				return;
			}
			if (ceremonyTime < 14000 && ceremonyTime - 11000 < 2600) {
				String[] args = {"1", cars[firstPlace].name};
				drawResultRow(fillPlaceholders(texts[54], args), 8355711, 19 + cars[firstPlace].avatarId, cars[firstPlace].score, null, 0);
				drawResultBox((fontMetric(0) * 3 >> 1) * 2 + 3, false);
			}
		}
	}

	private static void drawCeremonyScene() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		transformPoints(pathBase, pathPoints);
		fillGradient(0, (pathPoints[0] >> 16) - 208, 176, 208, 0, 3612256, 20);
		drawSky();
		project(0, 0, 23552);
		// pathPoints[0] >> 16 is the integer part of a 16.16 value, and the stand is drawn only
		// while it is positive.
		if (pathPoints[0] >> 16 > 0) {
			drawStand(projectedX >> 8, (pathPoints[0] >> 16) + 1, difficulty + 1, true);
		}
		for (int i = 0; i < 4; i++) {
			// For a non-negative sum, x runs from 220 down to -43 and then wraps, so the sprites
			// drift left and reenter on the right.
			int x = 220 - (hash(i + 100) + (((i << 2) + 40) * currentTime >> 12)) % 264;
			project(0, 0, 22528);
			int frame = 0;
			// Frames alternate every 256 of currentTime, and the i * 69 offset keeps the sprites
			// out of step.
			if ((i * 69 + currentTime >> 8 & 1) == 0) {
				frame = 1;
			}
			drawSprite(183 - frame, x, projectedY >> 8, 33, 0);
		}
		project(0, 0, 17920);
		projectedY >>= 8;
		// Seven pairs are mirrored around x 88, at distances 30, 39 and so on up to 84.
		for (int i = 30; i < 88; i += 9) {
			drawSprite(187, 88 - i - hash(-i) % 3, projectedY, 40, 0);
			drawSprite(187, 88 + i + hash(i) % 3, projectedY, 36, 0);
		}
		project(0, 0, 6864);
		int markerOffset = projectedWidth - 36 - 18 >> 1;
		for (int i = -1; i < 2; i++) {
			drawSprite(210, markerOffset - i * 5, projectedBottom, 33, 0);
		}
		for (int i = -1; i < 2; i++) {
			drawSprite(210, 176 - markerOffset + i * 5, projectedBottom, 33, 0);
		}
		setLayer(1);
		drawCrowd();
		setLayer(0);
		project(0, 0, 5248);
		drawPillar(-19, projectedY >> 8, false);
		drawPillar(195, projectedY >> 8, false);
		if (curtainHeight >= 0) {
			// Curtain sprites sit at x -17, 34, 85 and 136.
			for (int x = -17; x < 176; x += 51) {
				drawSprite(186, x, 208 - curtainHeight, 20, 0);
			}
			return;
		}
	}
}

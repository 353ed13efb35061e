package game;

import com.nokia.mid.sound.Sound;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable
{
  public static int[]   palette;
  public static int     tickCount;
  public static int     initY;
  public static int     crcValue;
  public static boolean hasAlpha;
  public static final byte[] spriteData;
  public static final byte[] tileData;
  public static final byte[] paletteData;
  public static short[][] levelLayers;
  public static byte[]  imageData;
  public static byte[]  soundData;
  public static int     lineHeight;
  public static byte[]  spriteData2;
  public static int     angleIndex;
  public static int     angleOffset;
  public static int     frameCounter2;
  public static int     cameraY2;
  public static int     lastKey;
  public static Sound[] sounds;
  public static boolean soundEnabled;
  public static Font    fontSmall;
  public static Font    largeFont;
  public static int     coinCount;
  public static int     gaugeVelocity;
  public static Graphics screenGraphics;
  public static int     rowIndex;
  public static int     bestScore3;
  public static int     worldTime;
  public static int     speed;
  public static int     charCount;
  public static int     enemyCount;
  public static int     bulletCount;
  public static int     boxWidth;
  public static int     bestLap;
  public static int[]   frameDelays;
  public static byte[]  settings;
  public static short[] flagTable;
  public static int     currentLap;
  public static String[] labels;
  public static boolean[] flags;
  public static int     fadeLevel;
  public static boolean paused3;
  public static boolean frameReady;
  public static int     chartX;
  public static int     chartY;
  public static int     chartWidth;
  public static int     cursor;
  public static int     cursorRow;
  public static int     menuType;
  public static int     armor;
  public static String[] playerNames;
  public static int     startIndex;
  public static int[]   enemyHealth;
  public static int     fadeLevel2;
  public static int     lineCount;
  public static int     alignMode;
  public static int     entryLimit;
  public static int[]   itemFlags;
  public static String[] itemNames;
  public static String[] descriptionTable;
  public static boolean listVisible;
  public static int     textBoxX;
  public static int     textBoxY;
  public static int     textBoxWidth;
  public static int     textBoxHeight;
  public static int     textX;
  public static int     textY;
  public static int     maxLineWidth;
  public static int     labelY;
  public static int     fadeStep;
  public static int     columnWidth;
  public static int     cueIndex;
  public static int     bombCount;
  public static int     secondsOfDay;
  public static int     dayNumber;
  public static int     clockDay;
  public static int     clockMonth;
  public static String  dateText;
  public static Random  random;
  public static boolean exitRequested;
  public static int     elapsedTime;
  public static int     frameDelta;
  public static int     screenMode;
  public static int     gameMode;
  public static int     dialogRow;
  public static Column[] cars;
  public static byte[]  instrumentIds;
  public static int[]   choiceOrder;
  public static int[]   minHeights;
  public static int[]   pendingStreaks;
  public static int[]   rankIndex;
  public static int     laneCount;
  public static int     laneStart;
  public static int     bossPhase;
  public static boolean bossAlive;
  public static int     comboCount;
  public static boolean hasBonus;
  public static int     bestDist;
  public static boolean hasRanking;
  public static int     bestRank;
  public static boolean lowerIsBetter;
  public static boolean ready;
  public static boolean hasRewardSlot;
  public static int     difficulty;
  public static int     currentColumn;
  public static int     bonusLevel;
  public static int     fallSpeed;
  public static boolean initialized;
  public static int     activeParticles;
  public static int     centerY;
  public static int     fadeZ;
  /**
   * Every method below compares one of these with the matching Integrity.checks entry. When they
   * differ it returns at once, changing nothing and giving false, 0 or null where a value is
   * expected.
   */
  public static int     checkValue1 = 3853;
  public static int     checkValue2 = 47937;
  public static int     checkValue3 = 16937;
  public static int     checkValue4 = 57536;
  public static int     checkValue5 = 47288;
  public static int     checkValue6 = 45882;
  public static int     checkValue7 = 39812;

  // Per-player score record.
  static final class Column
  {
    public int     score;
    public String  playerName;
    public int     totalScore;
    public int     topScore;
    public int     avatarId;
    public boolean isEmpty;
    public int     sortPosition;
  }

  private static void drawItemList(int font, int x, int y, int start) {
        if(checkValue5 != Integrity.checks[5])
            return;
        if(!listVisible) return;
        for(int index = start; index < start + fadeLevel2 && index < lineCount; index++) {
            // Indexes outside 0..99 are skipped without advancing y, so the rows below move up.
            if (index < 0 || index >= 100) {
                continue;
            }
            int flagsValue = itemFlags[index];
            // drawY2 holds the x position of the row.
            int drawY2 = x;
            boolean hasSecond = false;
            // -65535 marks a two-column entry
            if (flagsValue == -65535) {
                // 20 has neither bit 1 nor bit 8, so the name stays at x; the description then
                // goes one column to the right with flags 24.
                flagsValue = 20;
                hasSecond = true;
            }
            if ((flagsValue & 1) != 0) {
                drawY2 = x + (columnWidth >> 1);
            }
            // Bit 8 is tested after bit 1, so a row with both set is placed at x + columnWidth.
            if ((flagsValue & 8) != 0) {
                drawY2 = x + columnWidth;
            }
            drawText(font, itemNames[index], drawY2, y, flagsValue);
            if (hasSecond) {
                drawText(font, descriptionTable[index], drawY2 + columnWidth, y, 24);
            }
            y += getFontHeight(font);
        }
    }

  /**
   * Lays out text in a box: the text is measured for the inner area (box minus padding on each
   * side) and aligned inside it, then the box is grown back by the padding. fadeStep is reset so
   * scrolling starts at the top.
   */
  private static void layoutText(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean wrap) {
      if(checkValue6 != Integrity.checks[6])
          return;
      
    // lineCount and maxLineWidth read below are taken to describe this text, so this call has to
    // come first.
    layoutText(font, text, width - (padX << 1), height - (padY << 1), wrap);
    textBoxX      = x + padX;
    textBoxY      = y + padY;
    textBoxWidth  = width - (padX << 1);
    textBoxHeight = height - (padY << 1);
    textX         = textBoxX;
    textY         = textBoxY;
    int textHeight;
    // Text shorter than the box is centred vertically. An inner height of 100 with 3 lines of 12
    // gives textY += 50 - 18 = 32; taller text stays at the top.
    if((textHeight = lineCount * getFontHeight(font)) < textBoxHeight)
      textY += (textBoxHeight >> 1) - (textHeight >> 1);
    if(align != 0)
    {
      // Vertical bits 4 and 8 apply only when alignMode is 1; horizontal bits 1 and 2 always
      // apply.
      if(alignMode == 1)
      {
        int slack = height - (padY << 1) - textHeight;
        // With both bits the box shrinks to the text height, centred on the old box. slack is
        // negative when the text is taller, and the box then grows.
        if(((align & 4) != 0) && ((align & 8) != 0)) {
          textBoxY += slack >> 1;
          textBoxHeight -= slack;
        } else
        if((align & 4) != 0) {
          textY = textBoxY + textBoxHeight - textHeight;
          textBoxY      = textY;
          textBoxHeight = textHeight;
        } else
        if((align & 8) != 0) {
          textY = textBoxY;
          textBoxHeight = textHeight;
        }
      }
      // Horizontally the box is fitted to the widest line. Bits 1 and 2 together centre a box of
      // maxLineWidth; bit 1 alone moves only the left edge in by half the slack, and bit 2 alone
      // pulls only the right edge in by half.
      int slackX = width - (padX << 1) - maxLineWidth;
      if(((align & 1) != 0) && ((align & 2) != 0)) {
        textBoxX += slackX >> 1;
        textBoxWidth -= slackX;
      } else
      if((align & 1) != 0) {
        textBoxX += slackX >> 1;
        textBoxWidth -= slackX >> 1;
      } else

      if((align & 2) != 0)
        textBoxWidth -= slackX >> 1;
    }
    textBoxX      -= padX;
    textBoxY      -= padY;
    textBoxWidth  += (padX << 1);
    textBoxHeight += (padY << 1);
    labelY = font;
    fadeStep = 0;
  }

  /**
   * dir 2 moves fadeStep forward and dir 4 moves it back. It stays within 0..entryLimit and
   * returns false when a move would leave that range; any other dir returns true without moving.
   */
  private static boolean moveCursor(int dir) {
      if (checkValue5 != Integrity.checks[5])
          return false;
      if (dir == 2 && ++fadeStep > entryLimit) {
          fadeStep = entryLimit;
          return false;
      }
      if (dir == 4 && --fadeStep < 0) {
          fadeStep = 0;
          return false;
      }
      return true;
  }

  // Splits a seconds count into calendar fields and the seconds of the day.
  private static void splitDateFromSeconds(int seconds) {
      if (checkValue1 != Integrity.checks[1])
          return;
      // Uses the day-count method with years starting in March (1461 days per four years, 153 days
      // per five months).
      dayNumber = seconds / 86400 + 718812 + 730 - 28 - 31;
    secondsOfDay = seconds % 86400;
    // After these steps clockMonth holds the year, clockDay the month 1..12 and dayNumber the day
    // of the month; formatDateTime prints them in that order with widths 4, 2, 2.
    clockMonth = (dayNumber * 4 + 3) / 1461;
    dayNumber -= (clockMonth * 1461) / 4;
    clockDay  = (dayNumber * 5 + 2) / 153;
    dayNumber = (dayNumber += 1 - (clockDay * 153 + 2) / 5);
    // clockDay is 0..11 counted from March here. Indexes 10 and 11 become January and February of
    // the next year: 0 gives 3, and 10 gives 1 with clockMonth + 1.
    int tens = clockDay / 10;
    clockDay  += 3 - 12 * tens;
    clockMonth += tens;
  }

  /**
   * Left-pads with zeros to width: 7 at width 2 gives "07". Longer values are kept whole, and a
   * minus sign counts toward the width.
   */
  private static void appendPaddedField(int id, int value, int width) {
      if(checkValue3 != Integrity.checks[3])
          return;
    String padded;
    for(padded = (new StringBuffer()).append(value).toString(); padded.length() < width; padded = (new StringBuffer("0")).append(padded).toString())
      ;
    dateText = appendBytesText(dateText, padded, id);
  }

  /**
   * Expects splitDateFromSeconds to have run, and builds the result in the static dateText with
   * the fields appended under ids 1 to 6.
   */
  private static String formatDateTime(String dateText) {
      if(checkValue3 != Integrity.checks[3])
          return null;
    GameScreen.dateText = dateText;
    appendPaddedField(1, clockMonth, 4);
    appendPaddedField(2, clockDay, 2);
    appendPaddedField(3, dayNumber, 2);
    // Example: secondsOfDay 3725 gives hour 01, minute 02 and second 05.
    appendPaddedField(4, secondsOfDay / 3600, 2);
    appendPaddedField(5, secondsOfDay / 60 % 60, 2);
    appendPaddedField(6, secondsOfDay % 60, 2);
    return GameScreen.dateText;
  }

  /**
   * Gives the width in pixels as drawText lays it out. Digits use frames 36 to 45, '.' and space
   * are 4, 'm' is 12 and 'p' is 9. Each non-space character except the last is one pixel narrower
   * for the overlap, so "1.5" is width(37) - 1 + 4 - 1 + width(41).
   */
  private static int measureText(String text) {
      if (checkValue4 != Integrity.checks[4])
          return 0;
    int total = 0;
    for(int pos = 0; pos < text.length(); pos++) {
      char charAt = text.charAt(pos);
      boolean isSpace = false;
      if(charAt == 32)
        isSpace = true;
      if(charAt >= 48 && charAt <= 57) {
        total += getFrameWidth(36 + (charAt - 48));
      } else
      if(charAt == '.') {
        total += 4;
      } else
      if(charAt == 'm') {
        total += 12;
      } else
      if(charAt == 'p') {
        total += 9;
      } else
      if(isSpace)
        total += 4;
      // glyphs overlap by one pixel
      if(!isSpace && pos < text.length() - 1) {
        total--;
      }
    }
    return total;
  }

  /**
   * Flag 8 makes x the right edge and flag 1 the centre. Glyph bottoms go at y + 12 by default, at
   * y with flag 32, and at y + 6 with flag 2.
   */
  private static void drawText(String text, int x, int y, int flags) {
      if(checkValue5 != Integrity.checks[5])
          return;
    y += 12;
    int width = measureText(text);
    if((flags & 8) != 0)
      x -= width;
    else
    if((flags & 1) != 0)
      x -= width >> 1;
    if((flags & 32) != 0)
      y -= 12;
    else
    if((flags & 2) != 0)
      y -= 6;
    for(int pos = 0; pos < text.length(); pos++) {
      int glyph = -1;
      char charAt;
      if((charAt = text.charAt(pos)) >= 48 && charAt <= 57) {
        width     = getFrameWidth(glyph = 36 + (charAt - 48));
      } else
      if(charAt == 32)
        x += 4;
      else
      if(charAt == 46) {
        glyph = 46;
        width = 4;
      } else
      if(charAt == 'm') {
        glyph = 47;
        width = 12;
      } else
      if(charAt == 'p') {
        glyph = 48;
        width = 9;
      }

      if(glyph != -1) {
        drawTile(glyph, x, y, 36, 0);
        x += width - 1;
      }
    }
  }

  // Blends two RGB colours; alpha runs from 0 (color1) to 256 (color2).
  private static int blendColors(int color1, int color2, int alpha) {
      if (checkValue1 != Integrity.checks[1])
          return 0;
    // Red and blue share one multiply in the 0xff00ff lanes, with eight spare bits between them;
    // green is done alone, and the top byte of both inputs is dropped. Example: 0x000000 with
    // 0xffffff at alpha 128 gives 0x7f7f7f.
    return (((((color1 & 0xff00ff) * (256 - alpha) + (color2 & 0xff00ff) * alpha) & 0xff00ff00) | (((color1 & 0xff00) * (256 - alpha) + (color2 & 0xff00) * alpha) & 0xff0000))) >> 8;
  }

  private static int absoluteValue(int value) {
      if (checkValue7 != Integrity.checks[7])
          return 0;
      if(value < 0)
          return -value;
      return value;
  }

  private static int randomNonNegative() {
      if (checkValue6 != Integrity.checks[6])
          return 0;
      if(random == null)
          random = new Random();
      return absoluteValue(random.nextInt());
  }

  private static int hashInt(int value) {
      if (checkValue2 != Integrity.checks[2])
          return 0;
      int mixed;
      // The products wrap on overflow, and the mask clears the sign bit so the result is
      // 0..0x7fffffff. The same input always gives the same output.
      return ((((mixed = value << 13 ^ value) * (mixed * mixed * 15731 + 789221) + 1376312589) & 0x7fffffff));
  }

  /**
   * ready is false until every step has run. fallSpeed -1 means no round awaits its closing call
   * in nextRound.
   */
  private static void initGame() {
      if(checkValue3 != Integrity.checks[3])
          return;
    initialized = false;
    ready = false;
    exitRequested = false;
    dialogRow = 0;
    gameMode = 1;
    difficulty = 0;
    instrumentIds = new byte[6];
    choiceOrder = new int[6];
    minHeights = new int[6];
    pendingStreaks = new int[6];
    rankIndex = new int[6];
    cars = new Column[6];
    for(int i = 0; i < 6; i++)
      cars[i] = new Column();
    fallSpeed = -1;
    buildSinTable();
    laneStart = -1;
    laneCount = -1;
    bossPhase = 0;
    initRotation();
    sendNoOp(7);
    ready = true;
  }

  /**
   * A resumed match (exitRequested) keeps slots and scores and goes on to advanceStep or the menu
   * refresh; otherwise a new match is prepared.
   */
  private static void resetMenuState() {
      if (checkValue7 != Integrity.checks[7])
          return;
    comboCount = 0;
    hasRewardSlot = false;
    sendNoOp(8);
    loadSound(1);
    loadStrings(3);
    elapsedTime = 0;
    if(!exitRequested) {
        loadScores(0);
        bestRank = enemyHealth[0];
        if(gameMode != 3)
            endSession();
        hasBonus = false;
        if(gameMode != 3) {
            startIndex = startIndex;
            int i = 0;
            // dialogRow picks the band for computer slot positions: row 0 gives 85 to 130, row 1
            // 125 to 190, row 2 185 to 221, and row 3 the fixed 230 (range 0, so the random term
            // is always 0).
            int startY = 255;
            if(dialogRow == 0) {
                i = 85;
                startY = 130;
            }
            if(dialogRow == 1) {
                i = 125;
                startY = 190;
            }
            if(dialogRow == 2) {
                i = 185;
                startY = 221;
            }
            if(dialogRow == 3) {
                i = startY = 230;
            }
            int range = startY - i;
            for(int i3 = 0; i3 < 6; i3++) {
                cars[i3].playerName = playerNames[i3];
                cars[i3].totalScore = 0;
                cars[i3].score = 0;
                cars[i3].topScore = 0;
                cars[i3].isEmpty = false;
                choiceOrder[i3] = 0;
                minHeights[i3] = 0;
                pendingStreaks[i3] = 0;
                if(i3 >= startIndex) {
                    cars[i3].isEmpty = true;
                    // Positions rise with the slot index, plus jitter below range / 6 + 1. For row
                    // 0, slot 3 gets 85 + 22 + 0..7.
                    cars[i3].sortPosition = i + (i3 * range) / 6 + randomNonNegative() % (range / 6 + 1);
                }
            }

            // shuffle the values of the computer-controlled slots
            if(startIndex < 5) {
                // i4 is always below i3, so each step swaps two different slots; this runs only
                // with at least two computer slots.
                for(int i3 = 5; i3 > startIndex; i3--) {
                    int i4 = startIndex + randomNonNegative() % (i3 - startIndex);
                    int sortPos = cars[i4].sortPosition;
                    cars[i4].sortPosition = cars[i3].sortPosition;
                    cars[i3].sortPosition = sortPos;
                }
            }

        } else {
            // In gameMode 3 only slot 0 plays, with a fixed name and avatar.
            startIndex = 1;
            cars[0].playerName = "Playman";
            cars[0].avatarId = 15;
        }
        nextRound();
        changeScreen(1);
    } else {
        nextRound();
        if(screenMode == 5)
            advanceStep();
        else
            resetMenu2Internal();
    }
    bossAlive = false;
    exitRequested = false;
    System.gc();
  }

  /**
   * On screens 7 and up, other than 13 and 14, the final round (difficulty 4) ends the session;
   * otherwise the sprite entries are re-enabled. bossAlive is set either way, which stops
   * updateRoundTimer.
   */
  private static void showResultScreen() {
      if(checkValue4 != Integrity.checks[4])
          return;
      if (gameMode != 3) {
          if ((difficulty == 4) && (screenMode >= 7) && (screenMode != 13) && (screenMode != 14)) {
              endSession();
              flagTable[411] = 2;
              setSpriteEntry(23, 3, 0);
              setSpriteEntry(24, 3, 0);
          } else {
              flagTable[411] = 0;
              setSpriteEntry(23, 3, 1);
              setSpriteEntry(24, 3, 1);
          }
      }
      bossAlive = true;
  }

  private static void resetToTitle() {
      if(checkValue1 != Integrity.checks[1])
          return;
      unloadFrameGroup(8);
      unloadSound(1);
      clearStrings(3);
      screenMode = -1;
      exitRequested = false;
  }

  /**
   * Key 43 acts as back on every screen, and screen 4 hands all keys to dispatchActionF. Screens 1
   * to 3 fall through to the shared select and scroll handling after the switch; the other screens
   * return inside it.
   */
  private static void handleKeyInput2(int key) {
      if(checkValue6 != Integrity.checks[6])
          return;
      boolean pressed = keyMatches(key, 327690);
    boolean pressed2 = keyMatches(key, 43);
    boolean pressed3 = keyMatches(key, 327690);
    if(gameMode == 3 && screenMode >= 3 && screenMode != 5) {
      // && binds tighter than ||, so key 44 triggers this on every screen in this branch, while
      // key 262148 triggers it only on screen 6.
      if(screenMode == 6 && keyMatches(key, 262148) || keyMatches(key, 44)) {
        dispatchActionB(difficulty, true);
        changeScreen(3);
        return;
      }
      if(pressed2) {
        if(screenMode == 6)
          showResultScreen();
        else
          resetMenu();
        clearKeys();
        return;
      }
    }
    if(pressed2) {
      resetMenu();
      clearKeys();
      return;
    }
    if(screenMode == 4) {
        dispatchActionF(key);
        return;
    }
    switch(screenMode)
    {
    case 1:
    case 2:
      break;

    case 3:
      if(difficulty != 1 && pressed)
        showMessage(labels[83]);
      break;

    case 5:
      if(gameMode == 3)
        changeScreen(6);
      else
        advanceStep();
      return;

    case 7:
    case 8:
    case 9:
    case 10:
    case 13:
      if(pressed3)
        handleBackOrSelect();
      return;

    case 11:
      if(pressed3) {
        if(hasRewardSlot)
          changeScreen(15);
        else
          bossAlive = true;
      }
      return;

    case 12:
      if(pressed3)
        changeScreen(11);
      return;

    case 14:
      if(pressed3)
        handleBackOrSelect();
      return;

    case 15:
      if(pressed3)
        bossAlive = true;
      if(keyMatches(key, 131100)) {
          moveCursor(4);
      } else if(keyMatches(key, 131102))
          moveCursor(2);
      return;

    default:
      return;
    }
    if(pressed) {
      handleBackOrSelect();
      return;
    }
    if(keyMatches(key, 131100))
      moveCursor(4);
    else
    if(keyMatches(key, 131102))
      moveCursor(2);
  }

  /**
   * Each call adds at most 175, so a long stall cannot skip far ahead. Once bossAlive is set it
   * returns false and counts nothing.
   */
  private static boolean updateRoundTimer() {
      if(checkValue5 != Integrity.checks[5])
          return false;
      if(bossAlive) {
          if(gameMode == 2 && screenMode >= 7)
              endSession();
          return false;
      }
      frameDelta = speed;
      if(frameDelta > 175)
          frameDelta = 175;
      elapsedTime += frameDelta;
      comboCount += frameDelta;
    if(screenMode == 4 || screenMode == 14)
        dispatchActionD(difficulty);
    frameReady = true;
    return true;
  }

  /**
   * laneCount and laneStart start at -1 on each call, and later blocks overwrite earlier ones
   * before drawSoftKeys gets them.
   */
  private static void updateSoftKeysInternal() {
      if (checkValue6 != Integrity.checks[6])
          return;
      laneCount = -1;
      laneStart = -1;
      if(screenMode == 1) {
        drawTitleA();
        laneCount = 55;
        laneStart = 58;
      }
      if(screenMode == 15) {
        drawTitleC();
        laneCount = 55;
        laneStart = 58;
      }
      if(screenMode == 2) {
        drawTitleB();
        laneCount = 55;
        laneStart = 58;
      }
      if((screenMode >= 3 && screenMode <= 6) || screenMode == 14) {
        dispatchActionE(difficulty);
        if(screenMode == 3)
          drawResults();
        if(screenMode == 5)
          drawSelection();
        if(gameMode == 3 && screenMode != 4)
          laneCount = 70;
        if(screenMode == 5 || screenMode == 12)
          laneCount = 55;
        if(screenMode == 6) {
          laneCount = 64;
          laneStart = 61;
        }
        if(screenMode == 14)
          laneCount = 72;
      }
      if(screenMode == 13) {
        drawStatus2();
        laneCount = 55;
        laneStart = 58;
      }
      if((screenMode >= 7 && screenMode <= 10) || screenMode == 11) {
        drawMenu2();
        if(paused3) {
          laneCount = 55;
          laneStart = 58;
        } else
        {
          laneStart  = 66;
        }
      }
      if(screenMode == 12) {
        drawTrackSlots();
        laneCount = 55;
      }
      // The arrows show whether moveCursor can still go back or forward.
      if(screenMode == 2 || screenMode == 1 || screenMode == 15) {
          boolean up = false;
          if(fadeStep > 0)
            up = true;
          boolean down = false;
          if(fadeStep < entryLimit)
            down = true;
          drawScrollArrows(up, down);
      }
      if((screenMode >= 3 && screenMode < 6) || screenMode == 14)
        drawTile(207, 173, 208, 40, 0);
      drawSoftKeys(laneCount, laneStart);
  }

  /**
   * Scores are committed and slots sorted before screen 7 submits rankings, and screenMode changes
   * only after that. Screen 11 ends the session without saving; on other screens the game is saved
   * unless hasBonus is set.
   */
  private static void changeScreen(int screen) {
      if(checkValue3 != Integrity.checks[3])
          return;
      if(screen == 7 || screen == 13 || screen == 9 || screen == 11 || screen == 12) {
          if(screen == 7 || screen == 13) {
              commitPendingScores();
              sortSlots(1);
          } else {
              if(screen == 9) {
                for(int i = 0; i < 6; i++) {
                  // Folds each round score into the total and clears it, so this must happen once
                  // per round.
                  cars[i].totalScore += cars[i].score;
                  cars[i].score = 0;
                }

              }
              sortSlots(2);
          }
      }
      if(screen == 7) {
          for(int i = 0; i < startIndex; i++)
              rankIndex[i] = -1;
          int count = 0;
          // Only slots with a topScore are submitted. rankIndex holds this batch's table
          // positions: when a later entry lands at or above an earlier one, the earlier shifts
          // down by one, so ranks 2 then 1 end as 3 and 1.
          for(int i1 = 0; i1 < startIndex; i1++)
              if(cars[i1].topScore != 0) {
                  rankIndex[i1] = -1;
                  // Avatar goes in the top byte and score in the low 24 bits, so the score has to
                  // stay below 1 << 24.
                  int packed = (cars[i1].avatarId << 24) + cars[i1].score;
                  int rank;
                  if((rank = addScore(difficulty, cars[i1].playerName, cars[i1].topScore, packed, 0, null)) != -1) {
                    hasRanking = true;
                    rankIndex[count] = rank;
                    for(int i3 = 0; i3 < count; i3++)
                      if(rankIndex[i3] >= rank)
                          rankIndex[i3]++;
                    count++;
                  }
              }
      }
      if(screen == 1) {
        hasRanking = false;
        loadScores(difficulty);
        bestDist = enemyHealth[0];
      }
      if(screen >= 7 && screen <= 10)
        refreshMenu2();
      bossPhase = 0;
      if(screen == 12) {
        sortSlots(2);
        // The reward applies when the top sorted slot is a human one and the row matches
        // settings[3] or is row 3. settings[3] stops at 3, and each level clears one more
        // flagTable entry.
        if(startIndex < 6 && !cars[instrumentIds[0]].isEmpty)
          if(dialogRow == settings[3] || dialogRow == 3) {
            if(settings[3] < 3)
              settings[3]++;
            if(settings[3] > 0)
              flagTable[535] = 0;
            if(settings[3] > 1)
              flagTable[539] = 0;
            if(settings[3] > 2)
              flagTable[543] = 0;
            hasRewardSlot = true;
          }
        loadTrack();
        playSound(4, 180, 1);
      }
      comboCount = 0;
      screenMode = screen;
      clearKeys();
      resetMenu2Internal();
      if(screen == 11) {
        endSession();
        return;
      }
      if(!hasBonus)
        saveGame();
  }

  private static void handleBackOrSelect() {
      if(checkValue4 != Integrity.checks[4])
          return;
      switch(screenMode) {
        case 1:
        // settings[10 + difficulty] marks a round's intro as seen: the first visit shows screen 2
        // and sets it, and later visits go straight to 3. difficulty is at least 1 here because
        // nextRound raises it first.
        if(gameMode != 3 && settings[11 + difficulty - 1] != 0)
          changeScreen(3);
        else {
          if(gameMode != 3)
            settings[11 + difficulty - 1] = 1;
          saveOptions();
          changeScreen(2);
        }
        return;

        case 7:
        if(difficulty == 4) {
          endSession();
          hasBonus = true;
        }
        if(hasRanking) {
          if(gameMode == 2)
              changeScreen(8);
          else
          if(gameMode == 1)
              changeScreen(9);
          else
              bossAlive = true;
        } else
        if(gameMode == 1)
          changeScreen(9);
        else
          bossAlive = true;
        return;

        case 8:
        if(gameMode == 1)
          changeScreen(9);
        else {
          bossAlive = true;
          endSession();
        }
        return;

        case 9:
        // After the last round the totals go to score table 0. Ranked players see screen 10;
        // otherwise the next screen is 12 when a human slot is in the top three, else 11.
        if(difficulty == 4) {
          int count = 0;
          int next = 0;
          for(next = 0; next < startIndex; next++) {
            rankIndex[next] = -1;
            int rank;
            if((rank = addScore(0, cars[next].playerName, cars[next].totalScore, cars[next].avatarId << 24, 0, null)) != -1) {
              rankIndex[count] = rank;
              for(int i2 = 0; i2 < count; i2++)
                if(rankIndex[i2] >= rank)
                    rankIndex[i2]++;
              count++;
            }
          }

          if(count > 0) {
              changeScreen(10);
              return;
          }
          sortSlots(2);
          next = 11;
          for(int i2 = 0; i2 < 3; i2++)
              if(!cars[instrumentIds[i2]].isEmpty)
                  next = 12;
          changeScreen(next);
          return;
        }
        nextRound();
        changeScreen(1);
        return;

        case 10:
        int count;
        sortSlots(2);
        count = 11;
        for(int next = 0; next < 3; next++)
            if(!cars[instrumentIds[next]].isEmpty)
                count = 12;
        changeScreen(count);
        return;

        case 12:
        unloadTrack();
        changeScreen(11);
        endSession();
        return;

        case 13:
        changeScreen(3);
        return;

        case 14:
        changeScreen(13);
        return;

        default:
        changeScreen(screenMode + 1);
        return;
      }
  }

  /**
   * Keeps the better of the pending and stored result for each slot; with lowerIsBetter a pending
   * 0 counts as no result. Pending values are cleared either way.
   */
  private static void commitPendingScores() {
      if(checkValue5 != Integrity.checks[5])
          return;
    if(gameMode == 3)
        return;
    for(int i = 0; i < 6; i++) {
      if(!lowerIsBetter && minHeights[i] > cars[i].topScore || lowerIsBetter && minHeights[i] < cars[i].topScore && minHeights[i] != 0) {
        cars[i].topScore = minHeights[i];
        cars[i].score = pendingStreaks[i];
      }
      minHeights[i] = 0;
      pendingStreaks[i] = 0;
    }
  }

  /**
   * Overwrites any earlier pending result for currentColumn, so only the last one reaches
   * commitPendingScores.
   */
  private static void queuePendingScore(int score, int streak) {
      if(checkValue7 != Integrity.checks[7])
          return;
    if(streak < 0)
        streak = 0;
    minHeights[currentColumn] = score;
    pendingStreaks[currentColumn] = streak;
  }

  private static void endSession() {
      if(checkValue4 != Integrity.checks[4])
          return;
      flagTable[411] = 2;
      setSpriteEntry(23, 3, 0);
      setSpriteEntry(24, 3, 0);
      deleteRecord("brokk");
      exitRequested = false;
  }

  /**
   * The previous round is closed through dispatchActionC unless the match is resuming, and then
   * difficulty is raised. In gameMode 1 it stops at 5 without starting anything, and a resumed
   * match keeps slot scores and bonusLevel.
   */
  private static void nextRound() {
      if(checkValue3 != Integrity.checks[3])
          return;
      if(!exitRequested && fallSpeed != -1) {
        dispatchActionC(fallSpeed);
        fallSpeed = -1;
      }
      difficulty++;
      if(gameMode == 1 && difficulty == 5)
        return;
      if(!exitRequested) {
        currentColumn = 0;
        bonusLevel = 0;
        for(int i = 0; i < 6; i++) {
          cars[i].score = 0;
          cars[i].topScore = 0;
          choiceOrder[i] = 0;
          minHeights[i] = 0;
          pendingStreaks[i] = 0;
        }

      }
      lowerIsBetter = false;
      dispatchActionA(difficulty);
      dispatchActionB(difficulty, bonusLevel == 0);
      fallSpeed = difficulty;
  }
}

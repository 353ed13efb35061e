package game;

import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] crcTable;
   public static int crcValue;
   public static int pngWriteIndex;
   public static int pngLength;
   public static boolean hasAlpha;
   public static final byte[] chunkTypeIHDR;
   public static final byte[] chunkTypePLTE;
   public static final byte[] chunkTypeTRNS;
   public static final byte[] chunkTypeIEND;
   public static final byte[] chunkTypeIDAT;
   public static short[][] colorPalettes;
   public static boolean palettesLoaded;
   public static byte[] chunkBuffer;
   public static byte[] imageBuffer;
   public static int colorMode;
   public static boolean frameTransposed;
   public static int imageWidth;
   public static int imageHeight;
   public static byte[] originalPixels;
   public static int regionStart;
   public static Image[] images;
   public static int[] frameTransforms;
   public static int pixelOffset;
   public static int soundStartTime;
   public static int soundPriority;
   public static int soundDuration;
   public static int soundLoops;
   public static boolean[] groupLoaded;
   public static VolumeControl volumeControl;
   public static Player[] players;
   public static PlayerListener playerListener;
   public static int currentMusic;
   public static Sound[] sounds;
   public static int currentEffect;
   public static boolean soundEnabled;
   public static Font fontSmall;
   public static Font fontMedium;
   public static Font largeFont;
   public static Font hudFont;
   public static int outlineColor;
   public static int lastFontId;
   public static int lastFontFrame;
   public static Graphics lastFontGraphics;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   public static int frameNumber;
   public static int worldTime;
   public static int accumulatedMillis;
   public static int timeStep;
   public static boolean blinkOn;
   public static int lastBlinkTime;
   public static boolean paused;
   public static int clockTime;
   public static int previousWorldTime;
   public static int frameSampleCount;
   public static int averageFrameTime;
   public static int clockBase;
   public static int[] frameClockTimes;
   /** Active settings: [0] sound on/off, [1] volume 0-64. */
   public static byte[] settings;
   public static byte[] soundTypes;
   public static short[] dataTable;
   public static int[] soundTable;
   public static boolean busy;
   public static byte storedVolume;
   public static boolean loadingBoxPending;
   public static int loadingDotCounter;
   public static DataInputStream resourceStream;
   /** Screen labels for current language. */
   public static String[] labels;
   public static int[] keyQueue;
   public static boolean[] keysHeld;
   public static boolean[] stageFlags;
   public static int queuedKeyCount;
   public static boolean sessionRunning;
   public static Graphics graphics;
   public static boolean gameOver;
   public static boolean introDone;
   public static ByteArrayOutputStream saveBuffer;
   public static DataOutputStream dataOut;
   public static ByteArrayInputStream bufferIn;
   public static DataInputStream dataIn;
   public static boolean gameActive;
   public static boolean loadingShown;
   public static boolean canvasHidden;
   public static boolean frameReady;
   public static GameMidlet midlet;
   public static Thread thread;
   public static GameScreen instance;
   public static int chartX;
   public static Object lock;
   public static boolean menuListShown;
   public static boolean introActive;
   public static boolean promptActive;
   public static boolean mainLoop;
   public static int chartY;
   public static String statusText;
   /** Menu ids of the opened menu stages. */
   public static int[] menuIds;
   /** Saved cursor positions of the opened menu stages. */
   public static int[] savedCursors;
   /** Item ids shown in the current menu. */
   public static int[] itemIndices;
   /** Index of the current menu stage in menuIds. */
   public static int menuDepth;
   /** Selected item. */
   public static int cursor;
   public static int carryOver;
   /** Number of items in the current menu. */
   public static int menuItemCount;
   /** Menu type. */
   public static int menuType;
   public static int menuTitleLabel;
   /** First item row shown. */
   public static int firstVisibleRow;
   /** First text line shown. */
   public static int scrollOffset;
   /** Number of visible item rows. */
   public static int visibleRowCount;
   public static int scrollStep;
   public static int highlightY;
   /** Player names. */
   public static String[] playerNames;
   /** Name input row: -2 = title, -1 = reset entry, 0.. = names. */
   public static int namesPageRow;
   public static int nameEntryMode;
   public static int letterTapKey;
   public static int letterTapTime;
   public static byte dialogState2;
   /** First row of the names list shown. */
   public static int editOffset;
   /** Number of name rows that fit on screen. */
   public static int editRows;
   public static int startIndex;
   public static int maxPlayers;
   public static byte[] keyLetterStarts;
   public static byte[] letterChars;
   public static int promptPage;
   /** Scoreboard currently loaded. */
   public static int loadedBoard;
   /** Scoreboard numbers: score, rank, level, time, owner id (10 each). */
   public static int[] boardValues;
   /** Scoreboard strings: names and extra texts (10 each). */
   public static String[] boardTexts;
   /** Number of text lines per page. */
   public static int linesPerPage;
   /** Number of laid out text lines. */
   public static int lineCount;
   /** Number of text pages. */
   public static int pageCount;
   /** Last first line that can be scrolled to. */
   public static int maxTopLine;
   /** Line style attributes. */
   public static int[] lineStyles;
   /** Line contents. */
   public static String[] lineTexts;
   /** Line right-hand contents. */
   public static String[] lineRightTexts;
   /** Set once the text layout is done. */
   public static boolean textLayoutDone;
   public static int textBoxX;
   public static int textBoxY;
   public static int textBoxWidth;
   public static int textBoxHeight;
   public static int textX;
   public static int textY;
   public static int maxLineWidth;
   public static int textBoxFont;
   public static int textBoxTopLine;
   public static int columnWidth;
   /** Text layout parameters, kept for a later layout. */
   public static int savedLayoutFont;
   public static int bombCount;
   public static int arrowCount;
   public static String savedLayoutText;
   public static int clockSeconds;
   public static int clockDay;
   public static int clockMonth;
   public static int clockYear;
   public static String dateText;
   public static int timeZoneOffset;
   public static Random random;
   public static boolean resumingSavedGame;
   public static int elapsedTime;
   public static int frameDelta;
   public static int screenMode;
   public static int gameMode;
   public static int skillLevel;
   public static Column[] athletes;
   public static byte[] rankingOrder;
   public static int[] presetResults;
   public static int[] pendingResults;
   public static int[] pendingPoints;
   public static int[] rankIndex;
   public static int leftSoftKeyLabel;
   public static int rightSoftKeyLabel;
   public static int scrollLine;
   public static boolean sessionOver;
   public static int phaseTime;
   public static boolean skipSaving;
   public static int recordResult;
   public static boolean hasRanking;
   public static int racePhase;
   public static boolean computerResultsPending;
   public static boolean lowerIsBetter;
   public static boolean ready;
   public static boolean unlockEarned;
   public static int difficulty;
   public static int currentColumn;
   public static int attemptIndex;
   public static int loadedEvent;
   public static String resultText;
   public static boolean menuPrepared;
   public static int lastChosenEvent;
   public static short[] sinTable;
   public static int[] activeTable;
   public static int pointCount;
   public static boolean bonusPlayed;
   public static boolean oneTimeStepDone;
   public static boolean boostUsed;
   public static boolean rulerShown;
   public static boolean foulPhaseStarted;
   public static boolean advancePending;
   public static boolean closeUpShown;
   public static boolean hasLanded;
   public static boolean foulPending;
   public static boolean overstepped;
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
   public static int centerY;
   public static int actionPoints;
   public static int bonus;
   public static int attackRange;
   public static int[] iconTable;
   public static int[] coeffs;
   public static int[] heights;
   public static int[] laneDistances;
   public static int[] curveKnots;
   public static int[] curveSlopes;
   public static int[] bumperState;
   public static int[] splitTimes;
   public static int[] tapTimes;
   public static int nextTapSide;
   public static int runSpeed;
   public static int lastTapTime;
   public static int firstTapTime;
   public static int lastMissTime;
   public static int holdTimer;
   public static int releaseTime;
   public static int[] particles;
   public static int particleCursor;
   public static int particleClock;
   public static int activeParticles;
   public static int particleOffsetX;
   public static int particleOffsetY;
   public static int introTime;
   public static int[] skyBands;
   public static int lastPulse;
   public static int fadeTimer;
   public static int selectedLane;
   public static int colorMenuRowCount;
   public static int scrollY;
   public static int lastSparkTime;
   public static int jitterSeedOffset;
   public static boolean scrollFinished;
   public static int scrollEndTime;
   public static int roundSeed;
   public static boolean fadeDone;
   public static int savedVolume;
   public static int cosCamera;
   public static int sinCamera;
   public static int cachedCameraX;
   public static int cachedCameraY;
   public static int cachedCameraZ;
   public static int cachedCameraPitch;
   public static int cameraX;
   public static int cameraHeight;
   public static int cameraZ;
   public static int cameraPitch;
   public static int projectedX;
   public static int projectedY;
   public static int screenX;
   public static int screenY;
   public static int scanlineCount;
   public static int flightPhase;
   public static int throwMeters;
   public static int flightPhaseTime;
   public static int shownDistance;
   public static int previousThrowDistance;
   public static int throwDistance;
   public static int scaleStartDistance;
   public static int markX;
   public static int markY;
   public static boolean resultShown;
   public static boolean throwResultDone;
   public static int blinkCounter;
   public static boolean bonusPromptShown;
   public static int bonusLevel2;
   public static boolean autoSave;
   public static int saveVersion;
   public static int checksum;
   public static int finalDescentFrames;
   public static int secondMarkOffsetX;
   public static int secondMarkOffsetY;
   public static int jumpArcSquareFactor;
   public static int jumpArcLinearFactor;
   public static int checkTotal;
   public static int checkIndex;
   // Expected values of Integrity.expected; on a mismatch each method does nothing.
   // Each method returns early unless its value matches the one held by Integrity.
   public static int checkValue0 = 24390;
   /**
    * Every method below compares one of these with the matching Integrity.checks entry. When they
    * differ it returns at once, changing nothing and giving false, 0 or null where a value is
    * expected.
    */
   public static int checkValue1 = 3853;
   public static int checkValue2 = 47937;
   public static int checkValue3 = 16937;
   public static int checkValue4 = 57536;
   public static int checkValue5 = 47288;
   public static int checkValue6 = 45882;
   public static int checkValue7 = 39812;

   static {
      chunkTypeIHDR = "IHDR".getBytes();
      chunkTypePLTE = "PLTE".getBytes();
      chunkTypeTRNS = "tRNS".getBytes();
      chunkTypeIEND = "IEND".getBytes();
      chunkTypeIDAT = "IDAT".getBytes();
      palettesLoaded = false;
      chunkBuffer = new byte[4096];
      // 8879 is repeated in readFrame as the end of the pixel area; change both together.
      imageBuffer = new byte[8879];
      originalPixels = new byte[8879];
      // images and frameTransforms are indexed together and must keep the same length.
      images = new Image[227];
      frameTransforms = new int[227];
      soundStartTime = 0;
      soundPriority = 0;
      soundDuration = 0;
      soundLoops = 1;
      playerListener = new PlayerListener() {
         public final void playerUpdate(Player player, String event, Object eventData) {}
      };
      soundEnabled = false;
      // Face 64 is proportional, style 1 bold and 0 plain; size 8 is small, 0 medium, 16 large.
      fontSmall = Font.getFont(64, 1, 8);
      fontMedium = Font.getFont(64, 1, 0);
      largeFont = Font.getFont(64, 1, 16);
      hudFont = Font.getFont(0, 0, 8);
      lastFontId = -1;
      lastFontFrame = -1;
      lastFontGraphics = null;
      clipX = 0;
      clipY = 0;
      clipWidth = 176;
      clipHeight = 208;
      frameClockTimes = new int[4];
      labels = new String[94];
      keyQueue = new int[20];
      keysHeld = new boolean[110];
      stageFlags = new boolean[20];
      queuedKeyCount = 0;
      gameOver = false;
      lock = new Object();
      menuIds = new int[6];
      savedCursors = new int[6];
      itemIndices = new int[8];
      lineStyles = new int[100];
      lineTexts = new String[100];
      lineRightTexts = new String[100];
   }

   private static void initCrcTable() {
      if (checkValue3 != Integrity.checkValues[3]) {
         return;
      } else {
         crcTable = new int[256];

         for(int value = 0; value < 256; ++value) {
            int crc = value;

            for(int bit = 0; bit < 8; ++bit) {
               if((crc & 1) != 0) {
                  // Reflected CRC-32 polynomial, the one PNG uses; each entry is the CRC of one
                  // byte value.
                  crc = 0xedb88320 ^ crc >>> 1;
               } else {
                  crc >>>= 1;
               }
            }

            crcTable[value] = crc;
         }

      }
   }

   private static void updateCrc(byte[] bytes, int length) {
      if (checkValue7 != Integrity.checkValues[7]) {
         return;
      } else {
         // The table is built on first use.
         if (crcTable == null) {
            initCrcTable();
         }

         for(int i = 0; i < length; ++i) {
            // Table-driven update, one byte at a time; crcValue must be set to -1 before each new
            // chunk.
            crcValue = crcTable[(crcValue ^ bytes[i]) & 255] ^ crcValue >>> 8;
         }

      }
   }

   private static void writeIntToChunk(int offset, int value) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      } else {
         // Big-endian, as every PNG integer is.
         chunkBuffer[offset] = (byte)(value >>> 24);
         chunkBuffer[offset + 1] = (byte)(value >>> 16 & 255);
         chunkBuffer[offset + 2] = (byte)(value >>> 8 & 255);
         chunkBuffer[offset + 3] = (byte)(value & 255);
      }
   }

   private static void appendBytes(byte[] data, int length) {
      if (checkValue1 != Integrity.checkValues[1]) {
         return;
      } else {
         for(int i = 0; i < length; ++i) {
            // Appends at pngWriteIndex with no bound check; callers must keep the total within
            // imageBuffer.
            imageBuffer[pngWriteIndex++] = data[i];
         }

      }
   }

   private static void appendInt(int value) {
      if (checkValue4 != Integrity.checkValues[4]) {
         return;
      } else {
         imageBuffer[pngWriteIndex++] = (byte)(value >>> 24);
         imageBuffer[pngWriteIndex++] = (byte)(value >>> 16);
         imageBuffer[pngWriteIndex++] = (byte)(value >>> 8);
         imageBuffer[pngWriteIndex++] = (byte)value;
      }
   }

   private static void writeChunk(byte[] data, int length) {
      if (checkValue3 != Integrity.checkValues[3]) {
         return;
      } else {
         // PNG CRC-32 starts at all ones, covers the chunk type and data but not the length, and
         // is stored inverted.
         crcValue = -1;
         appendInt(length);
         appendBytes(data, 4);
         appendBytes(chunkBuffer, length);
         updateCrc(data, 4);
         updateCrc(chunkBuffer, length);
         appendInt(~crcValue);
      }
   }

   // Builds a PNG at the start of imageBuffer from the raw pixels at pos, using stored (uncompressed) deflate blocks.
   private static int encodePng(int pos) throws Exception {
      if (checkValue0 != Integrity.checkValues[0]) {
         return 0;
      } else {
         pngWriteIndex = 0;
         byte[] png = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
         appendBytes(png, 8);
         // When frameTransposed is set the pixels were transposed, so width and height swap.
         int width = frameTransposed ? imageHeight : imageWidth;
         int height = frameTransposed ? imageWidth : imageHeight;
         int colorMode = GameScreen.colorMode;
         writeIntToChunk(0, width);
         writeIntToChunk(4, height);
         // Bit depth 8. Colour type 6 is RGBA for colorMode 255; otherwise type 3 is indexed and
         // colorMode picks the palette. Bytes 10 to 12 select deflate, the standard filter method
         // and no interlace.
         chunkBuffer[8] = 8;
         hasAlpha = colorMode == 255;
         if (hasAlpha) {
            chunkBuffer[9] = 6;
         } else {
            chunkBuffer[9] = 3;
         }

         chunkBuffer[10] = 0;
         chunkBuffer[11] = 0;
         chunkBuffer[12] = 0;
         writeChunk(chunkTypeIHDR, 13);
         if (colorMode != 255) {
            // Expand RGB565 palette entries to RGB888.
            for(int i = 1; i < colorPalettes[colorMode].length; ++i) {
               short val = colorPalettes[colorMode][i];
               // 5- and 6-bit channels are widened by repeating their top bits: red 31 becomes 248
               // + 7 = 255, red 16 becomes 128 + 4 = 132, green 63 becomes 252 + 3 = 255.
               int red = val >> 11 & 31;
               chunkBuffer[i * 3] = (byte)((red << 3) + (red >> 2));
               int green = val >> 5 & 63;
               chunkBuffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
               int blue = val & 31;
               chunkBuffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }

            // Palette entry 0 is never filled, here or when loading, so its three bytes keep what
            // IHDR left there (the top bytes of the width); the extra 3 in the length covers that
            // entry.
            writeChunk(chunkTypePLTE, colorPalettes[colorMode].length * 3 + 3);
            // One tRNS byte: chunkBuffer[0] still holds the width's top byte, 0 for any width below
            // 2^24, so index 0 is fully transparent and every other index stays opaque.
            writeChunk(chunkTypeTRNS, 1);
         }

         pixelOffset = pos - regionStart;
         // Two-byte zlib header (0x78 0xDA) sent in its own IDAT chunk; PNG decoders join all IDAT
         // data into one stream.
         chunkBuffer[0] = 120;
         chunkBuffer[1] = -38;
         writeChunk(chunkTypeIDAT, 2);
         // Adler-32 sums of the uncompressed data
         int adlerA = 1;
         int adlerB = 0;
         // Each row gets one filter byte in front, so a 10 by 4 image needs 44 units. For RGBA a
         // unit is a whole pixel of 4 bytes rather than a byte.
         int remaining = (width + 1) * height;
         int readPos = 0;

         do {
            int len = remaining;
            // Caps keep each stored block and its 5-byte header inside the 4096-byte chunkBuffer:
            // 4087 + 5 = 4092 for one byte per unit, and 1015 RGBA units give at most 4060 + 5 =
            // 4065 bytes.
            if (colorMode == 255 && len > 1015) {
               len = 1015;
            } else if (len > 4087) {
               len = 4087;
            }

            remaining -= len;
            if (colorMode == 255) {
               int out = 0;
               int n = 0;

               while (n < len) {
                  int value = 0;
                  // The first byte of each row is the filter type (0).
                  if (readPos % (width + 1) != 0) {
                     int blue = imageBuffer[pos];
                     pos++;
                     int green = imageBuffer[pos];
                     pos++;
                     int red = imageBuffer[pos];
                     pos++;
                     int alpha = imageBuffer[pos];
                     pos++;
                     // Java bytes are signed; adding 256 gives the 0..255 value Adler-32 expects.
                     if (alpha < 0) {
                        alpha += 256;
                     }

                     if (red < 0) {
                        red += 256;
                     }

                     if (green < 0) {
                        green += 256;
                     }

                     if (blue < 0) {
                        blue += 256;
                     }

                     // Source order is blue, green, red, alpha; PNG truecolour with alpha wants
                     // red, green, blue, alpha.
                     chunkBuffer[out + 5] = (byte)red;
                     adlerA += red;
                     adlerB += adlerA;
                     // Reducing after every byte keeps both sums far below int overflow.
                     adlerA %= 65521;
                     adlerB %= 65521;
                     out++;
                     chunkBuffer[out + 5] = (byte)green;
                     adlerA += green;
                     adlerB += adlerA;
                     adlerA %= 65521;
                     adlerB %= 65521;
                     out++;
                     chunkBuffer[out + 5] = (byte)blue;
                     adlerA += blue;
                     adlerB += adlerA;
                     adlerA %= 65521;
                     adlerB %= 65521;
                     out++;
                     value = alpha;
                  }

                  ++readPos;
                  chunkBuffer[out + 5] = (byte)value;
                  if (value < 0) {
                     value += 256;
                  }

                  adlerA += value;
                  adlerB += adlerA;
                  adlerA %= 65521;
                  adlerB %= 65521;
                  n++;
                  out++;
               }

               // For RGBA the block length is the number of output bytes, not the units counted by
               // n.
               len = out;
            } else {
               for(int n = 0; n < len; ++n) {
                  int value = 0;
                  if (readPos % (width + 1) != 0) {
                     value = imageBuffer[pos];
                     pos++;
                  }

                  ++readPos;
                  chunkBuffer[n + 5] = (byte)value;
                  if (value < 0) {
                     value += 256;
                  }

                  adlerA += value;
                  adlerB += adlerA;
                  adlerA %= 65521;
                  adlerB %= 65521;
               }
            }

            if (remaining == 0) {
               // Deflate stored block header: the first byte is BFINAL (1 only on the last block)
               // with block type 00, then LEN little-endian and NLEN as its ones' complement;
               // (char)-1 is 65535.
               chunkBuffer[0] = 1;
            } else {
               chunkBuffer[0] = 0;
            }

            chunkBuffer[1] = (byte)(len & 255);
            chunkBuffer[2] = (byte)(len >>> 8 & 255);
            chunkBuffer[3] = (byte)((char)-1 - len & 255);
            chunkBuffer[4] = (byte)((char)-1 - len >>> 8 & 255);
            writeChunk(chunkTypeIDAT, len + 5);
         } while (remaining > 0);

         // The Adler-32 trailer, big-endian, goes in a final 4-byte IDAT, followed by the empty
         // IEND chunk.
         writeIntToChunk(0, (adlerB << 16) + adlerA);
         writeChunk(chunkTypeIDAT, 4);
         writeChunk(chunkTypeIEND, 0);
         // pngLength is the total PNG length from imageBuffer[0], passed to decodeImage.
         pngLength = pngWriteIndex;
         return pos;
      }
   }

   private static void loadPalettes() {
      if (checkValue6 != Integrity.checkValues[6]) {
         return;
      } else {
         if (!palettesLoaded) {
            try {
               openResource("p", 0L);
               // Counts and sizes are unsigned bytes, so at most 255 palettes of up to 255
               // entries. Entry 0 of each palette is not stored and stays 0.
               int numOfPlaes = resourceStream.readByte();
               if (numOfPlaes < 0) {
                  numOfPlaes += 256;
               }

               colorPalettes = new short[numOfPlaes][];

               for(int j = 0; j < numOfPlaes; ++j) {
                  int size = resourceStream.readByte();
                  if (size < 0) {
                     size += 256;
                  }

                  colorPalettes[j] = new short[size];

                  for(int k = 1; k < size; ++k) {
                     colorPalettes[j][k] = resourceStream.readShort();
                  }
               }

               // Set only after a full read; on failure it stays false and the next call tries
               // again.
               palettesLoaded = true;
            } catch (Exception ex) {
            }
         }

      }
   }

   private static Image decodeImage(byte[] imgData, int offset, int length) {
      if (checkValue2 != Integrity.checkValues[2]) {
         // Returns null when the check fails, and readFrame stores that null in images.
         return null;
      } else {
         Image image;
         return image = Image.createImage(imgData, offset, length);
      }
   }

   private static void saveFrameRegion(int start, int length) {
      if (checkValue1 != Integrity.checkValues[1]) {
         return;
      } else {
         regionStart = start;

         for(int i = 0; i < length; ++i) {
            originalPixels[i] = imageBuffer[i + start];
         }

      }
   }

   private static void blitFlipped(boolean flipX, boolean flipY) {
      if (checkValue3 != Integrity.checkValues[3]) {
         return;
      } else {
         frameTransposed = false;
         int adv = 1;
         int offsetAdv = 0;
         int writePos = regionStart + pixelOffset;
         int readPos = pixelOffset;
         if (flipX) {
            adv = -1;
            // Flipping X starts at the last pixel of the first row and walks left; after a row the
            // position sits one before its start, so adding 2 * width reaches the end of the next
            // row. Width 4: from 3 it ends at -1, then -1 + 8 = 7.
            writePos += hasAlpha ? (imageWidth - 1) * 4 : imageWidth - 1;
            offsetAdv = !flipY ? imageWidth * 2 : offsetAdv;
         }

         if (flipY) {
            // Flipping Y starts at the last row; after a forward row, subtracting 2 * width lands
            // on the start of the row above. With both flips the walk simply runs backward and
            // needs no row jump.
            writePos += hasAlpha ? imageWidth * (imageHeight - 1) * 4 : imageWidth * (imageHeight - 1);
            offsetAdv = !flipX ? -imageWidth * 2 : offsetAdv;
         }

         // imageWidth is the pixels per row and imageHeight the row count; with hasAlpha each pixel
         // is 4 bytes.
         for(int i = 0; i < imageHeight; ++i) {
            for(int j = 0; j < imageWidth; ++j) {
               imageBuffer[writePos] = originalPixels[readPos];
               if (hasAlpha) {
                  imageBuffer[writePos + 1] = originalPixels[readPos + 1];
                  imageBuffer[writePos + 2] = originalPixels[readPos + 2];
                  imageBuffer[writePos + 3] = originalPixels[readPos + 3];
                  writePos += adv * 4;
                  readPos += 4;
               } else {
                  writePos += adv;
                  ++readPos;
               }
            }

            writePos += hasAlpha ? offsetAdv * 4 : offsetAdv;
         }

      }
   }

   private static void blitRotated(boolean flipX, boolean flipY) {
      if (checkValue7 != Integrity.checkValues[7]) {
         return;
      } else {
         // Transposes the frame: each source row becomes an output column, and frameTransposed tells
         // encodePng to swap width and height.
         frameTransposed = true;
         imageBuffer[regionStart] = originalPixels[2];
         imageBuffer[regionStart + 1] = originalPixels[3];
         imageBuffer[regionStart + 2] = originalPixels[0];
         imageBuffer[regionStart + 3] = originalPixels[1];
         // Stepping by imageHeight, the new row width, moves down one output row; after a source
         // row the jump returns to the top of the next column.
         int adv = imageHeight;
         int offsetAdv = -imageWidth * imageHeight + 1;
         int writePos = regionStart + pixelOffset;
         int readPos = pixelOffset;
         if (flipX && flipY) {
            adv = -imageHeight;
            offsetAdv = imageHeight * imageWidth - 1;
            writePos += hasAlpha ? (imageWidth * imageHeight - 1) * 4 : imageWidth * imageHeight - 1;
         } else if (flipX) {
            offsetAdv = -imageHeight * imageWidth - 1;
            writePos += hasAlpha ? (imageHeight - 1) * 4 : imageHeight - 1;
         } else if (flipY) {
            offsetAdv = imageHeight * imageWidth + 1;
            adv = -imageHeight;
            writePos += hasAlpha ? imageHeight * (imageWidth - 1) * 4 : imageHeight * (imageWidth - 1);
         }

         for(int i = 0; i < imageHeight; ++i) {
            for(int j = 0; j < imageWidth; ++j) {
               imageBuffer[writePos] = originalPixels[readPos];
               if (hasAlpha) {
                  imageBuffer[writePos + 1] = originalPixels[readPos + 1];
                  imageBuffer[writePos + 2] = originalPixels[readPos + 2];
                  imageBuffer[writePos + 3] = originalPixels[readPos + 3];
                  writePos += adv * 4;
                  readPos += 4;
               } else {
                  writePos += adv;
                  ++readPos;
               }
            }

            writePos += hasAlpha ? offsetAdv * 4 : offsetAdv;
         }

      }
   }

   private static void renderTransform(int type) throws Exception {
      if (checkValue7 != Integrity.checkValues[7]) {
         return;
      } else {
         // Copies any bytes before the pixels (none when reached from readFrame, where pixelOffset
         // is 0), then transforms from the saved original before re-encoding.
         for(int i = 0; i < pixelOffset; ++i) {
            imageBuffer[i + regionStart] = originalPixels[i];
         }

         // Types 1, 3, 6 and 7 transpose and 2, 4 and 5 only flip; any other value leaves the
         // pixel region and frameTransposed unchanged.
         switch(type) {
         case 1:
            blitRotated(true, false);
            break;
         case 2:
            blitFlipped(true, true);
            break;
         case 3:
            blitRotated(false, true);
            break;
         case 4:
            blitFlipped(true, false);
            break;
         case 5:
            blitFlipped(false, true);
            break;
         case 6:
            blitRotated(false, false);
            break;
         case 7:
            blitRotated(true, true);
            break;
         default:
            break;
         }

         encodePng(regionStart);
      }
   }

   private static int findFrameIndex(int frameID, int type) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return 0;
      } else {
         // dataTable from index 49 holds each frame's base image index. Type 0 returns the base;
         // otherwise the walk returns the index just after the entry equal to type, or the index
         // holding the 15 marker when none matches.
         int offset = dataTable[49 + frameID];
         if (type != 0) {
            do {
               int i = frameTransforms[offset];
               if (i == 15) {
                  break;
               }

               ++offset;
               if (i == type) {
                  break;
               }
            } while(true);
         }

         return offset;
      }
   }

   private static int getFrameHeight(int frameId) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return 0;
      } else {
         int imageIndex = findFrameIndex(frameId, 0);
         // Reads the base image, so its frame group must already be loaded or the null entry
         // throws.
         return images[imageIndex].getHeight();
      }
   }

   private static int getFrameWidth(int frameId) {
      if (checkValue3 != Integrity.checkValues[3]) {
         return 0;
      } else {
         int imageIndex = findFrameIndex(frameId, 0);
         return images[imageIndex].getWidth();
      }
   }

   private static void loadFrameGroup(int groupIndex) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      } else {
         // dataTable from index 38 holds each group's first image index, and the next group's
         // start ends the range, so an entry for groupIndex + 1 must exist.
         int frameCount = dataTable[38 + groupIndex];
         loadPalettes();
         // Only the group's first slot is tested to decide whether the group is already loaded.
         if (images[frameCount] == null) {
            try {
               openResource(new StringBuffer("g").append(groupIndex).toString(), 0L);

               for (; frameCount < dataTable[38 + (groupIndex + 1)]; frameCount = readFrame(frameCount)) {
                  refreshWhileBusy(2, frameCount);
               }

               closeStream();
            } catch (Exception ex) {
            }

         }
      }
   }

   private static void unloadFrameGroup(int groupIndex) {
      if (checkValue6 != Integrity.checkValues[6]) {
         return;
      } else {
         for(int j = dataTable[38 + groupIndex]; j < dataTable[38 + (groupIndex + 1)]; ++j) {
            // Dropping the references lets the images be garbage-collected; loadFrameGroup reloads
            // the group once its first slot is null.
            images[j] = null;
         }

      }
   }

   private static int readFrame(int startFrame) {
      if (checkValue4 != Integrity.checkValues[4]) {
         return 0;
      } else {
         try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            colorMode = resourceStream.readUnsignedByte();
            int arrLen = imageWidth * imageHeight;
            if (colorMode == 255) {
               arrLen *= 4;
            }

            int startPos;
            // Pixels are placed so they end one byte before the end of imageBuffer, while encodePng
            // writes the PNG from index 0 upward into the same array. The output must never catch
            // up with pixels not yet read, which limits how large a frame can be.
            readFully(startPos = 8879 - arrLen - 1, arrLen, imageBuffer);
            frameTransposed = false;
            // originalPixels keeps an untouched copy of the pixels because every later transform
            // rewrites the region in imageBuffer and must start again from the original layout.
            saveFrameRegion(startPos, arrLen);
            encodePng(startPos);
            images[startFrame] = decodeImage(imageBuffer, 0, pngLength);
            byte phi = resourceStream.readByte();
            int transformCount;
            // Only the low 4 bits give the number of transformed copies that follow the base
            // image; 15 is also the end marker in frameTransforms.
            if ((transformCount = phi & 15) > 0) {
               int[] transformOrder = new int[transformCount];

               int i;
               for(i = 0; i < transformCount; ++i) {
                  transformOrder[i] = resourceStream.readByte();
               }

               for(i = 0; i < transformCount; ++i) {
                  renderTransform(transformOrder[i]);
                  images[startFrame + 1] = decodeImage(imageBuffer, 0, pngLength);
                  // frameTransforms[k] holds the transform that produced images[k + 1];
                  // findFrameIndex walks this chain.
                  frameTransforms[startFrame] = transformOrder[i];
                  ++startFrame;
               }

               // Ends this frame's chain; it is written only when at least one transform exists.
               frameTransforms[startFrame] = 15;
            }
         } catch (Exception ex) {
         }

         // Returns the next free image index, so consecutive calls fill images in order. After an
         // exception it still moves on by one and the slot may stay null.
         return startFrame + 1;
      }
   }


    private static void drawClipped(int frame, int x, int y,
            int flip, int clipW, int clipH, int scrollX, int scrollY) {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        int drawX = x - alignOffsetX(flip, clipW);
        int drawY = y - alignOffsetY(flip, clipH);

        // Culls against the 176×208 screen. Drawing is clipped to the given box inside the base
        // clip, and the base clip is restored afterwards.
        if (drawX < 176 && drawY < 208
                && drawX + clipW >= 0 && drawY + clipH >= 0) {
            intersectClip(drawX, drawY, clipW, clipH);
            drawTile(frame, drawX - scrollX, drawY - scrollY, 0, 0);
            applyClip();
        }
    }

    private static void drawTile(int tile, int x, int y,
            int anchor, int flip) {
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        int w = getFrameWidth(tile);
        int h = getFrameHeight(tile);
        // Flips 1, 3, 6 and 7 turn the frame a quarter turn, so width and height swap before
        // anchoring.
        if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int sx = x - alignOffsetX(anchor, w);
        int sy = y - alignOffsetY(anchor, h);
        // Each flip has its own prebuilt image, which is drawn with anchor 0 because the offset is
        // already applied.
        int flipped = findFrameIndex(tile, flip);
        graphics.drawImage(images[flipped], sx, sy, 0);
    }

    private static void setVolume(int volume) {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        if (currentMusic != -1) {
            setPlayerVolume(volume, dataTable[268 + currentMusic]);
        }
    }

    private static void setPlayerVolume(int volume, int playerIdx) {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        if (players == null || players[playerIdx] == null) {
            return;
        }
        // Maps the 0–64 setting onto 0–100, for example 32 → 50, and then clamps to the range
        // VolumeControl accepts.
        int level = volume * 100 >> 6;
        level = level * 256 >> 8;
        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        // Any failure, including a player without a VolumeControl, is ignored and leaves the
        // volume as it was.
        try {
            volumeControl = (VolumeControl) players[playerIdx].getControl("VolumeControl");
            volumeControl.setLevel(level);
        } catch (Exception ex) {
        }
    }

    private static void initSound() {
        if (checkValue4 != Integrity.expected[4]) {
            return;
        }
        // 11 player slots and 14 Sound slots. Every dataTable[268 + f] index must fall inside the
        // array of its type.
        groupLoaded = new boolean[2];
        players = new Player[11];
        currentMusic = -1;
        sounds = new Sound[14];
        currentEffect = -1;
        for (int i = 0; i < 2; i++) {
            groupLoaded[i] = false;
        }
        soundEnabled = true;
    }

    private static void loadSound(int group) {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        if (!soundEnabled) {
            initSound();
        }
        if (groupLoaded[group]) {
            return;
        }
        // Sound index tables: dataTable[264 + g] is the file count of group g, dataTable[266 + g]
        // its first file, and dataTable[268 + f] the players or sounds slot of file f.
        // soundTable[5 + f] is the resource offset and soundTable[59 + f] the byte size.
        int firstFile = dataTable[266 + group];
        int fileCount = dataTable[264 + group];
        openResource("s", soundTable[5 + firstFile]);
        for (int f = firstFile; f < firstFile + fileCount; f++) {
            // Keeps the frame clock ticking during a long load, but only while busy is set.
            refreshWhileBusy(3, f);
            int type = soundTypes[f];
            int size = soundTable[59 + f];
            int soundIdx = dataTable[268 + f];
            // A file whose player or Sound already exists is not created again.
            if ((type == 1 || type == 4 || type == 3
                    || type == 9 || type == 16 || type == 15) && players[soundIdx] != null
                    || type == 2 && sounds[soundIdx] != null) {
                continue;
            }
            byte[] data = new byte[size];
            try {
                readFully(0, size, data);
                boolean isMedia = false;
                String mime = null;
                // Types 1, 3, 4, 9, 15 and 16 become MMAPI Players with the given MIME type. Type
                // 2 becomes a Nokia Sound, and other types create nothing.
                switch (type) {
                    case 1:
                        isMedia = true;
                        mime = "audio/midi";
                        break;
                    case 2:
                        sounds[soundIdx] = new Sound(data, 1);
                        break;
                    case 3:
                        isMedia = true;
                        mime = "audio/x-wav";
                        break;
                    case 4:
                        isMedia = true;
                        mime = "audio/amr";
                        break;
                    case 9:
                        isMedia = true;
                        mime = "audio/mpeg";
                        break;
                    case 15:
                        isMedia = true;
                        mime = "audio/aac";
                        break;
                    case 16:
                        isMedia = true;
                        mime = "audio/mp4";
                        break;
                }
                if (isMedia) {
                    players[soundIdx] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), mime);
                    players[soundIdx].prefetch();
                    players[soundIdx].addPlayerListener(playerListener);
                }
            } catch (Exception ex) {
            }
        }
        // The group counts as loaded even if some files threw while being read or created.
        groupLoaded[group] = true;
    }

    private static void unloadSound(int group) {
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        if (!soundEnabled) {
            return;
        }
        // Sounds are stopped before their players are closed. This also runs, and returns at once,
        // for a group that is not loaded.
        stopSoundGroup(group);
        if (!groupLoaded[group]) {
            return;
        }
        int firstFile = dataTable[266 + group];
        int fileCount = dataTable[264 + group];
        for (int f = firstFile; f < firstFile + fileCount; f++) {
            int type = soundTypes[f];
            if (type == 1 || type == 4 || type == 3 || type == 9
                    || type == 16 || type == 15) {
                short idx = dataTable[268 + f];
                if (players[idx] != null) {
                    players[idx].close();
                    players[idx] = null;
                }
            }
            if (type == 2) {
                short idx = dataTable[268 + f];
                sounds[idx] = null;
            }
        }
        groupLoaded[group] = false;
    }

    private static void playSound(int file, int vol, int loops) {
        if (checkValue7 != Integrity.expected[7]) {
            return;
        }
        int type = soundTypes[file];
        // settings[0] == 0 turns all sound off, and type 0 marks a file with no sound.
        if (settings[0] == 0 || type == 0) {
            return;
        }
        // A sound of lower priority does not interrupt one still playing.
        if (vol >= soundPriority || soundLoops > 0 && worldTime >= soundStartTime + soundLoops * soundDuration) {
            // Stopping comes first because stopSound clears soundStartTime, soundPriority and soundDuration;
            // the new sound's values are then recorded after it.
            stopAllSounds();
            soundStartTime = worldTime;
            soundPriority = vol;
            soundDuration = soundTable[32 + file];
            soundLoops = loops;
            int idx = dataTable[268 + file];
            if (type == 1 || type == 4 || type == 3 || type == 9
                    || type == 16 || type == 15) {
                if (currentMusic != -1) {
                    stopSound(currentMusic);
                }
                try {
                    setPlayerVolume(settings[1], idx);
                    if (loops != 1) {
                        // A loop count of 0 means loop forever, which Player expresses as -1. A
                        // count of 1 keeps the player's default single play.
                        if (loops == 0) {
                            loops = -1;
                        }
                        players[idx].setLoopCount(loops);
                    }
                    // Rewinds the prefetched player so that a replay starts from the beginning.
                    players[idx].setMediaTime(0L);
                    players[idx].start();
                } catch (Exception ex) {
                }
                currentMusic = file;
            }
            if (type == 2) {
                if (currentEffect != -1) {
                    stopSound(currentEffect);
                }
                try {
                    sounds[idx].play(loops);
                } catch (Exception ex) {
                }
                currentEffect = file;
            }
        }
    }

    private static void stopSound(int file) {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        int idx = dataTable[268 + file];
        int type = soundTypes[file];
        if (type == 1 || type == 4 || type == 3 || type == 9
                || type == 16 || type == 15) {
            if (file != currentMusic) {
                return;
            }
            // Only the sound that is currently playing is stopped. Clearing the priority state
            // lets the next playSound start regardless of its priority.
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            currentMusic = -1;
            try {
                players[idx].stop();
            } catch (Exception ex) {
            }
        }
        if (type == 2) {
            if (file != currentEffect) {
                return;
            }
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            currentEffect = -1;
            try {
                sounds[idx].stop();
            } catch (Exception ex) {
            }
        }
    }

    private static void stopSoundGroup(int group) {
        if (checkValue4 != Integrity.expected[4]) {
            return;
        }
        if (!groupLoaded[group]) {
            return;
        }
        int firstFile = dataTable[266 + group];
        int fileCount = dataTable[264 + group];
        for (int f = firstFile; f < firstFile + fileCount; f++) {
            stopSound(f);
        }
    }

    private static void stopAllSounds() {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        if (!soundEnabled) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            stopSoundGroup(i);
        }
    }

    private static int alignOffsetX(int anchor, int width) {
        if (checkValue3 != Integrity.expected[3]) {
            return 0;
        }
        // Bits match Graphics.HCENTER (1) and RIGHT (8). If both are set, centring wins.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int alignOffsetY(int anchor, int height) {
        if (checkValue1 != Integrity.expected[1]) {
            return 0;
        }
        // Bits match Graphics.VCENTER (2) and BOTTOM (32). If both are set, centring wins.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 32) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int fontId, String text,
            int x, int y, int anchor) {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        // The low 7 bits select the font, and bit 1024 adds a one-pixel outline in colour
        // outlineColor under the text. The text itself keeps the colour that was set before the
        // call.
        setFont(graphics, fontId & 127);
        int prevColor = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((fontId & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(prevColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int fontId, String text) {
        if (checkValue2 != Integrity.expected[2]) {
            return 0;
        }
        Font f = getFont(fontId);
        return f.stringWidth(text);
    }

    private static Font getFont(int fontId) {
        if (checkValue4 != Integrity.expected[4]) {
            return null;
        }
        // Only ids 0, 1, 2 and 16 exist. Any other id gives null.
        switch (fontId & 127) {
            case 0:
                return fontSmall;
            case 1:
                return fontMedium;
            case 2:
                return largeFont;
            case 16:
                return hudFont;
        }
        return null;
    }

    private static void setFont(Graphics g, int fontId) {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        int id = fontId & 127;
        // Skips the font change when the same Graphics already received this id in the current
        // frame. frameNumber counts frames, so the font is set again each frame.
        if (lastFontGraphics != g || lastFontFrame != frameNumber || lastFontId != id) {
            lastFontGraphics = g;
            lastFontFrame = frameNumber;
            lastFontId = id;
            g.setFont(getFont(id));
        }
    }

    private static int getFontHeight(int fontId) {
        if (checkValue7 != Integrity.expected[7]) {
            return 0;
        }
        switch (fontId & 127) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontMedium.getHeight();
            case 2:
                return largeFont.getHeight();
            case 16:
                return hudFont.getHeight();
        }
        // -1 marks an unknown font id.
        return -1;
    }

    /**
     * Records the base clip that intersectClip narrows and applyClip restores.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Narrows the base clip without storing the result, so a later applyClip undoes it.
     */
    private static void intersectClip(int x, int y, int w, int h) {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        int x2 = x + w;
        int y2 = y + h;
        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (x2 > clipX + clipWidth) {
            x2 = clipX + clipWidth;
        }
        if (y2 > clipY + clipHeight) {
            y2 = clipY + clipHeight;
        }
        graphics.setClip(x, y, x2 - x, y2 - y);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (checkValue1 != Integrity.expected[1]) {
            return;
        }
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        // The far end is exclusive, so equal x values draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void drawVLine(int x, int y1, int y2) {
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        if (y2 < y1) {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
        graphics.fillRect(x, y1, 1, y2 - y1);
    }

    private static void fillTriangle(int x1, int y1, int x2,
            int y2, int x3, int y3) {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        // The three compare-and-swaps sort the vertices by y, so y1 ≤ y2 ≤ y3.
        if (y2 < y1) {
            int t = y1;
            y1 = y2;
            y2 = t;
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y3 < y2) {
            int t = y2;
            y2 = y3;
            y3 = t;
            t = x2;
            x2 = x3;
            x3 = t;
        }
        if (y2 < y1) {
            int t = y1;
            y1 = y2;
            y2 = t;
            t = x1;
            x1 = x2;
            x2 = t;
        }
        // The triangle is skipped when it lies wholly above or below the 208-pixel screen.
        if (y3 < 0 || y1 > 208) {
            return;
        }
        // Edge slopes in 8.8 fixed point.
        int dy12 = y2 - y1;
        int dy13 = y3 - y1;
        int dy23 = y3 - y2;
        int stepL = 0, stepR = 0, stepS = 0;
        // An edge with zero height keeps slope 0, which avoids a division by zero. Slopes are x
        // per row times 256: for example, 10 pixels over 4 rows gives 640, that is 2.5 px per row.
        if (dy12 != 0) {
            stepL = (x2 - x1 << 8) / dy12;
        }
        if (dy13 != 0) {
            stepR = (x3 - x1 << 8) / dy13;
        }
        if (dy23 != 0) {
            stepS = (x3 - x2 << 8) / dy23;
        }
        int left = 0, right = 0;
        // Rows run from y1 up to, but not including, y3, so a flat triangle draws nothing.
        for (int y = y1; y < y2; y++) {
            drawHLine(x1 + (left >> 8), y, x1 + (right >> 8));
            left += stepL;
            right += stepR;
        }
        int lower = 0;
        // The long edge carries on from where the upper half left it.
        for (int y = y2; y < y3; y++) {
            drawHLine(x2 + (lower >> 8), y, x1 + (right >> 8));
            lower += stepS;
            right += stepR;
        }
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Purely horizontal or vertical lines draw nothing here. drawHLine and drawVLine handle
        // those.
        if (dx == 0 || dy == 0) {
            return;
        }
        int xStep = 1;
        int yStep = 1;
        int dxAbs = dx;
        int dyAbs = dy;
        if (dx < 0) {
            xStep = -1;
            dxAbs = -dx;
        }
        if (dy < 0) {
            yStep = -1;
            dyAbs = -dy;
        }
        // The line is drawn as one rectangle per step, advancing step / 256 pixels each time. For
        // example, dx = 100 and dy = 20 give step 1280, which is 5 px.
        if (dyAbs < dxAbs) {
            int step = (dx << 8) / dyAbs;
            int start = x1 << 8;
            int stepAbs = step;
            // For a negative step, start moves back one step so that each rectangle still extends
            // rightward or downward.
            if (stepAbs < 0) {
                stepAbs = -stepAbs;
                start -= stepAbs;
            }
            for (int len = dy; len != 0; len -= yStep) {
                int py = y1;
                int h = len;
                if (h < 0) {
                    h = -h;
                    py -= h;
                }
                graphics.fillRect(start >> 8, py,
                        stepAbs + (start & 255) >> 8, h);
                start += step;
            }
        } else {
            int step = (dy << 8) / dxAbs;
            int start = y1 << 8;
            int stepAbs = step;
            if (stepAbs < 0) {
                stepAbs = -stepAbs;
                start -= stepAbs;
            }
            for (int len = dx; len != 0; len -= xStep) {
                int px = x1;
                int w = len;
                if (w < 0) {
                    w = -w;
                    px -= w;
                }
                graphics.fillRect(px, start >> 8,
                        w, stepAbs + (start & 255) >> 8);
                start += step;
            }
        }
    }

    private static void initTiming() {
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        // Stored as an int, so the millisecond count wraps. Only differences from this base are
        // used, and int subtraction keeps those correct.
        clockBase = (int) System.currentTimeMillis();
        worldTime = 0;
        clockTime = 0;
        previousWorldTime = 0;
        resetTiming();
    }

    private static void resetTiming() {
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        frameNumber = 0;
        frameSampleCount = 0;
        timeStep = 0;
        accumulatedMillis = 0;
        paused = false;
        worldTime = (int) System.currentTimeMillis() - clockBase;
        for (int i = 0; i < 4; i++) {
            frameClockTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        frameNumber++;
        previousWorldTime = worldTime;
        clockTime = (int) System.currentTimeMillis() - clockBase;
        int delta = clockTime - previousWorldTime;
        for (int i = 0; i < 3; i++) {
            frameClockTimes[i] = frameClockTimes[i + 1];
        }
        frameClockTimes[3] = clockTime;
        if (frameSampleCount < 4) {
            frameSampleCount++;
        }
        // Average frame time over the last (up to four) frames, then ease towards the real clock.
        averageFrameTime = clockTime - frameClockTimes[4 - frameSampleCount];
        averageFrameTime /= frameSampleCount;
        timeStep = worldTime;
        worldTime += averageFrameTime;
        // Closes a quarter of the gap to the real clock. For example, worldTime 1100 + 37 = 1137,
        // gap 13 >> 2 = 3, so worldTime becomes 1140 and timeStep is 40.
        worldTime += clockTime - worldTime >> 2;
        timeStep = worldTime - timeStep;
        // A jump of more than a second, such as after a suspend, advances game time by only 10 ms.
        if (delta < -1000 || delta > 1000) {
            timeStep = 10;
        }
        if (timeStep < 0) {
            timeStep = 0;
        }
        if (gameActive && !paused) {
            accumulatedMillis += timeStep;
        }
        // blinkOn flips every 300 ms of world time, and lastBlinkTime holds the time of the last
        // flip.
        if (worldTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = worldTime;
        }
    }

    private static void loadOptions() {
        if (checkValue1 != Integrity.expected[1]) {
            return;
        }
        settings = readRecord("ropt");
        // Anything other than a 15-byte record falls back to defaults, with settings[0] = 1
        // turning sound on.
        if (settings == null || settings.length != 15) {
            settings = new byte[15];
            for (int i = 0; i < 15; i++) {
                settings[i] = 0;
            }
            settings[0] = 1;
            settings[1] = 0;
        }
        storedVolume = settings[1];
        // The stored value moves to storedVolume and is zeroed in memory, so saveOptions writes 0
        // for it unless it is set again.
        settings[1] = 0;
    }

    private static void saveOptions() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        writeRecord("ropt", settings);
    }

    private static void loadData() {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        try {
            // The "i" resource is read in order: 27 type bytes, 545 shorts, then 86 ints. An
            // IOException leaves the tables partly filled.
            openResource("i", 0L);
            soundTypes = new byte[27];
            readFully(0, 27, soundTypes);
            dataTable = new short[545];
            for (int i = 0; i < 545; i++) {
                dataTable[i] = resourceStream.readShort();
            }
            soundTable = new int[86];
            for (int i = 0; i < 86; i++) {
                soundTable[i] = resourceStream.readInt();
            }
            closeStream();
        } catch (IOException ex) {
        }
    }

    private static void drawScreen() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        if (loadingShown) {
            if (loadingBoxPending) {
                String msg = labels[40];
                // One to three dots cycle as loadingDotCounter counts up.
                for (int i = 0; i < 1 + loadingDotCounter % 3; i++) {
                    msg = new StringBuffer().append(msg).append('.').toString();
                }
                loadingDotCounter++;
                // The width is measured with "..." plus a quarter extra, so the box does not
                // resize as the dots change.
                int labelWidth = textWidth(0, new StringBuffer().append(labels[40]).append("...").toString());
                int boxWidth = labelWidth + (labelWidth >> 2);
                int h = fontSmall.getHeight();
                int x, y;
                // The box is centred on (88, 104), the middle of the 176×208 screen, with a black
                // shadow offset by (-1, +2).
                y = 104 - (h >> 1) - h;
                x = 88 - (boxWidth >> 1);
                graphics.setColor(0);
                graphics.fillRect(x - 1, y + 2, boxWidth, h << 1);
                graphics.setColor(16777215);
                graphics.fillRect(x, y, boxWidth, h << 1);
                graphics.setColor(8355711);
                graphics.drawRect(x, y, boxWidth, h << 1);
                graphics.setColor(8355711);
                drawText(0, msg, 88 - (textWidth(0, new StringBuffer().append(labels[40]).append("...").toString()) >> 1), 104, 36);
                // The box is drawn once for each startLoading call. Later frames show only the
                // dots.
                loadingBoxPending = false;
            } else {
                drawLoadingDots();
            }
        } else if (!gameActive) {
            paintMenu();
        } else {
            drawGameScreen();
        }
    }

    private static void refreshWhileBusy(int loadStage, int loadIndex) {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        // The arguments are not used, and nothing happens unless busy is set.
        if (!busy) {
            return;
        }
        updateTiming();
        checkIdleTimeout();
    }

    private static void startLoading() {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        loadingBoxPending = true;
        // loadingBoxPending must be set before waiting, so that the repaint draws the loading box.
        repaintNow();
    }

    public final void hideNotify() {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        if (introActive) {
            if (!promptActive) {
                instance.keyPressed(dataTable[4] - 50);
            }
        }
        // All sound stops whenever the canvas is hidden, and a running game goes back to its menu.
        stopAllSounds();
        if (gameActive) {
            openPauseMenu();
        }
        canvasHidden = true;
    }

    public final void showNotify() {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        clearKeys();
        frameReady = true;
        if (introActive) {
            if (!promptActive) {
                instance.keyPressed(dataTable[4] - 50);
            }
        }
        canvasHidden = false;
    }

    private static byte[] readRecord(String name) {
        if (checkValue2 != Integrity.expected[2]) {
            return null;
        }
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Store names get a "b" prefix. A missing store throws, and that is reported as null.
            rs = RecordStore.openRecordStore(new StringBuffer().append("b").append(name).toString(), false);
            data = rs.getRecord(1);
        } catch (Exception ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        if (checkValue4 != Integrity.expected[4]) {
            return false;
        }
        RecordStore rs = null;
        boolean res = true;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("b").append(name).toString(), true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            byte[] saved = bos.toByteArray();
            // Only record 1 is used. The first addRecord in an empty store gets id 1, and later
            // writes overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saved, 0, saved.length);
            } else {
                rs.setRecord(1, saved, 0, saved.length);
            }
        } catch (Exception ex) {
            // Any exception, including null data, reports failure.
            res = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return res;
    }

    private static void deleteRecord(String name) {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(new StringBuffer().append("b").append(name).toString());
        } catch (Exception ex) {
        }
    }


    /** Mode for menu : normal item list. */
    private final static int MNU_NORMAL = 0;

    /** Mode for menu : scrolling text. */
    private final static int MNU_TEXT   = 1;

    /** Mode for menu : scoreboard. */
    private final static int MNU_SCORES = 2;

    /** Mode for menu : player name input section. */
    private final static int MNU_NAMES  = 3;

    /** Gauge slot segments count. */
    private final static int GAUGE_SEGMENTS = 8;

    /**
     * Resolve the entries and attributes of the current menu stage from the
     * menu data.
     */
    private static void refreshMenu() {
        if (checkValue0 != Integrity.checks[0]) {
            return;
        }
        int menuId = menuIds[menuDepth];
        // dataTable[390 + menuId] is the offset of the menu entry at 295 + offset: type, menuTitleLabel,
        // then fields whose meaning depends on the type.
        short entryBase = dataTable[390 + menuId];
        menuType = dataTable[295 + entryBase];
        menuTitleLabel = dataTable[295 + (entryBase + 1)];
        menuItemCount = 0;
        firstVisibleRow = 0;
        if (menuType == MNU_NORMAL) {
            // Field 2 counts item slots from field 3. Slots of -1 and items with flagB 2 are
            // skipped, so menuItemCount can be below that count.
            for (int k = 3; k < dataTable[295 + (entryBase + 2)] + 3; k++) {
                short itemId;
                if ((itemId = dataTable[295 + (entryBase + k)]) != -1) {
                    if (dataTable[409
                            + (itemId * 4 + 2)] != 2) {
                        itemIndices[menuItemCount] = itemId;
                        menuItemCount++;
                    }
                }
            }
        } else if (menuType == MNU_TEXT) {
            String text = "";
            short textType = dataTable[295 + (entryBase + 2)];
            short textIndex = dataTable[295 + (entryBase + 3)];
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
            menuItemCount = 1;
        } else if (menuType == MNU_NAMES) {
            maxPlayers = dataTable[295 + (entryBase + 2)];
            // menuItemCount is still 0, so the title item lands in itemIndices[0].
            itemIndices[menuItemCount] = dataTable[295 + (entryBase + 4)];
            if (playerNames == null) {
                playerNames = new String[6];
            }
            namesPageRow = -2;
            nameEntryMode = 1;
            letterTapKey = -1;
            letterTapTime = worldTime;
            editOffset = -2;
            editRows = (207 - getFontHeight(1024) - 4 - 6 - 37)
                    / getFontHeight(0);
            // Bytes 0-50 and the next 11 bytes of resource 0; popMenu frees both when leaving
            // this screen.
            letterChars = loadBytes(0, 0, 51, (byte[]) null);
            keyLetterStarts = loadBytes(0, 51, 11, (byte[]) null);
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
            initCustomMenu(menuId);
        }
        initMenuCursor(menuId);
    }

    /**
     * Enter a new menu stage.
     *
     * @param menuId menu id
     */
    private static void pushMenu(final int menuId) {
        if (checkValue1 != Integrity.checks[1]) {
            return;
        }
        // menuDepth -1 means no stage is open, so there is no cursor to save.
        if (menuDepth >= 0) {
            savedCursors[menuDepth] = cursor;
        }
        menuDepth++;
        menuIds[menuDepth] = menuId;
        cursor = 0;
        refreshMenu();
    }

    /**
     * Leave a menu stage and go back one step.
     */
    private static void popMenu() {
        if (checkValue1 != Integrity.checks[1]) {
            return;
        }

        // menuType still describes the stage being left; refreshMenu below replaces it.
        if (menuType == MNU_NAMES) {
            letterChars = null;
            keyLetterStarts = null;
        }
        // Requires menuDepth of at least 1; restores the cursor saved when this stage was
        // entered.
        menuDepth--;
        cursor = savedCursors[menuDepth];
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

        if (loadingBoxPending) {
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

        if (loadingBoxPending) {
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

        if (loadingBoxPending) {
            return;
        }
        outlineColor = 0;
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
        if (promptActive) {
            drawMenu();
            int pos = 0;
            graphics.setColor(0x7F7F7F);
            drawTextLines(0, 5, 37,
                    promptPage*linesPerPage);

            boolean up = false;
            if (promptPage > 0) {
                up = true;
            }

            boolean down = false;
            if (promptPage < pageCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);

            drawSoftKeys(24, 25);

            return;
        }
        if (introActive) {

            drawIntro();
            drawSoftKeys(93, -1);
            return;
        }
        menuListShown = true;

        drawMenu();
        int y = 37;
        int leftSoftKey = -1;
        int spare = 0;
        boolean up = false, down = false;

        // Label 66 when an earlier stage exists to go back to, else 30 or 29 depending on sessionRunning.
        int rightSoftKey = menuDepth > 0
                ? 66
                : (sessionRunning ? 30 : 29);

        switch (menuType) {
            case MNU_NORMAL : {
                // Normal menu: show items in current list.
                int row = firstVisibleRow;
                for (; row < menuItemCount && row - firstVisibleRow < visibleRowCount; row++) {
                    // Each item is four shorts at dataTable[409 + id*4]: kind, flagA, flagB and
                    // label index.
                    int idx = itemIndices[row] << 2;
                    short kind = dataTable[409 + idx];
                    short flagA = dataTable[409 + (idx + 1)];
                    short flagB = dataTable[409 + (idx + 2)];
                    short labelIndex = dataTable[409 + (idx + 3)];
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
                        int barX = 'X' - (width + getGaugeWidth() >> 1) + width;
                        labelX = barX - (width >> 1);
                        // flagA 0 reads settings[1], the level adjustVolume changes for slot 0;
                        // settings[0] is only the on/off flag.
                        if (flagA == 0) {
                            drawLevelGauge(barX, y, getGaugeWidth(),
                                    getFontHeight(0), settings[1]);
                        } else {
                            drawLevelGauge(barX, y, getGaugeWidth(),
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

                    outlineColor = 0;

                    graphics.setColor(color);
                    drawText(0, label, labelX, y, 17);
                    y += getFontHeight(0);
                }

                if (firstVisibleRow > 0) {
                    up = true;
                }

                if (firstVisibleRow < menuItemCount - visibleRowCount) {
                    down = true;
                }
                drawScrollArrows(up, down);

                drawSoftKeys(leftSoftKey, rightSoftKey);

                break;
            }
            case MNU_TEXT : {

                graphics.setColor(0x7F7F7F);
                drawTextLines(0, 5, 37,
                        scrollOffset);

                if (scrollOffset > 0) {
                    up = true;
                }

                if (scrollOffset < maxTopLine) {
                    down = true;
                }
                drawScrollArrows(up, down);

                drawSoftKeys(-1, rightSoftKey);

                break;
            }
            case MNU_SCORES : {
                drawCustomMenu(menuIds[menuDepth]);
                break;
            }
            case MNU_NAMES : {

                int rowY = 37;
                int row = editOffset;
                // editOffset -2 shows the title and count rows, -1 only the count row, and 0 and
                // above only names.
                if (editOffset == -2) {
                    // title row
                    if (namesPageRow == -2) {
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0x7F7F7F);
                    }
                    drawText(0, labels[dataTable[409 + (itemIndices[0] * 4 + 3)]],
                            'X', 37, 17);
                    rowY = 37 + getFontHeight(0);
                    row++;
                }
                if (editOffset <= -1) {
                    // name count row
                    if (namesPageRow == -1) {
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
                    if (nameEntryMode == 2 && slot == namesPageRow) {
                        name += '_';
                    } else if (name == null) {
                        name = replacePlaceholder(labels[9], String.valueOf(slot - startIndex + 1), 1);
                    }

                    if (slot == namesPageRow) {
                        graphics.setColor(0xFFFFFF);
                    } else if (slot >= startIndex) {
                        graphics.setColor(0xBFBFBF);
                    } else {
                        graphics.setColor(0x7F7F7F);
                    }
                    drawText(0, name, 'X', rowY, 17);
                }

                // With nameEntryMode 1 the left label is 27 on the title row and 28 elsewhere; other nameEntryMode
                // values use labels 56 and 57.
                int leftKey = 56, rightKey;
                if (nameEntryMode == 1) {
                    row = 0;
                    if (namesPageRow == -2) {
                        row = 1;
                    }
                    leftKey = 28 - row;
                }
                if (nameEntryMode == 1) {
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
            setVolume(settings[1]);
        }
    }

    /**
     * Width of the volume gauge.
     */
    private static int getGaugeWidth() {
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
    private static void drawLevelGauge(int x, int y, int barWidth, int height,
            int level) {
        if (checkValue6 != Integrity.checks[6]) {
            return;
        }

        // 8.8 fixed point, but the fraction is dropped before use: a 44-pixel gauge gives 44*256/8
        // = 1408, i.e. 5 pixels per segment and 40 pixels drawn.
        int slotWidth = (barWidth << 8) / GAUGE_SEGMENTS;
        for (int seg = 0; seg < GAUGE_SEGMENTS; seg++) {
            // level*8 >> 6 is the lit segment count: 64 lights 8, 40 lights 5, and anything under
            // 8 lights none.
            if ((level * GAUGE_SEGMENTS) >> 6 > seg) {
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

        if (loadedBoard != tableId || boardValues == null) {
            loadScores(tableId);
        }
        int result = -1;
        int row = 0, col = 0;

        // The entry goes in the first row with a strictly lower score, so it ranks below equal
        // scores. If no row is lower, result stays -1 and nothing is stored.
        for (; row < 10; row++) {
            if (score <= boardValues[row]) {
                continue;
            }

            if (age == 0) {
                // Rows row..8 move down one and row 9 drops off; all five number columns and both
                // text columns move together.
                for (int k = 10 - 2; k >= row; k--) {
                    for (col = 0; col < 5; col++) {
                        boardValues[k + 1 + (col * 10)] = boardValues[k + (col * 10)];
                    }
                    for (col = 0; col < 2; col++) {
                        boardTexts[k + 1 + (col * 10)] = boardTexts[k + (col * 10)];
                    }
                }
            } else {
                // look for an entry of the same owner
                int k;
                // Keeps the last row holding this owner id. Default rows have owner 0 and never
                // match a non-zero id.
                for (k = -1, col = 0; col < 10; col++) {
                    if (boardValues[col + 40] == age) {
                        k = col;
                    }
                }

                // No entry of this owner: shift as for an anonymous score. An owner entry above
                // row stops the insert with -1, and one exactly at row is overwritten in place.
                if (k == -1) {
                    for (k = 10 - 2; k >= row; k--) {
                        for (col = 0; col < 5; col++) {
                            boardValues[k + 1 + (col * 10)] = boardValues[k + (col * 10)];
                        }
                        for (col = 0; col < 2; col++) {
                            boardTexts[k + 1 + (col * 10)] = boardTexts[k + (col * 10)];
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
                            boardValues[k + 1 + (col * 10)] = boardValues[k + (col * 10)];
                        }
                        for (col = 0; col < 2; col++) {
                            boardTexts[k + 1 + (col * 10)] = boardTexts[k + (col * 10)];
                        }
                    }
                }
            }
            boardValues[row] = score;
            // Temporary rank; the loop below rewrites every rank.
            boardValues[row + 10] = row;
            boardValues[row + 20] = level;
            boardValues[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            boardValues[row + 40] = age;
            boardTexts[row] = name;
            // Extra text is stored as "" rather than null because writeUTF cannot write null; a
            // null name makes saveScores fail and return false.
            boardTexts[row + 10] = recordSource == null ? "" : recordSource;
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
            if (boardValues[col] == prevScore && boardValues[col + 40] != 0) {
                boardValues[col + 10] = row;
            } else {
                boardValues[col + 10] = col + 1;
                row = col + 1;
                prevScore = boardValues[col];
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
        if (boardValues == null) {
            boardValues = new int[5 * 10];
            boardTexts = new String[2 * 10];
        }
        loadedBoard = state;
        // Record name is "420" followed by the board id, the same name saveScores writes.
        if ((data = readRecord(new StringBuffer("420").append(loadedBoard).toString())) != null) {

            try {
                bufferIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bufferIn);
                // Reads 50 ints then 20 UTF strings, the order saveScores writes them; both must
                // change together.
                for (int k = 0; k < boardValues.length; k++) {
                    boardValues[k] = dataIn.readInt();
                }
                for (int k = 0; k < boardTexts.length; k++) {
                    boardTexts[k] = dataIn.readUTF();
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

        // loadedBoard below 0 means no board is loaded, so nothing is written.
        if (loadedBoard < 0) {
            return false;
        }
        boolean saved = false;
        byte[] data = null;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            for (int k = 0; k < boardValues.length; k++) {
                dataOut.writeInt(boardValues[k]);
            }
            for (int k = 0; k < boardTexts.length; k++) {
                dataOut.writeUTF(boardTexts[k]);
            }
            data = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            saved = writeRecord(new StringBuffer("420").append(loadedBoard).toString(), data);
        } catch (Exception ignored) {
        }
        return saved;
    }

    /**
     * Reset and store all five scoreboards.
     */
    private static void resetAllScores() {
        if (checkValue2 != Integrity.checks[2]) {
            return;
        }

        // Each reset switches loadedBoard to its board, so the caller's board is loaded again
        // afterwards.
        int savedState = loadedBoard;

        for (int k = 0; k < 5; k++) {
            resetScores(k);
        }

        loadedBoard = savedState;
        if (savedState >= 0) {
            loadScores(savedState);
        }
    }

    /**
     * Fill a scoreboard with its default entries and store it.
     */
    private static void resetScores(final int state) {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }

        if (boardValues == null) {
            boardValues = new int[5 * 10];
            boardTexts = new String[2 * 10];
        }
        loadedBoard = state;

        // Default rows take score from defaultBoardScore, level from defaultBoardPointsAndIcon and name from
        // defaultBoardName. They have ranks 1 to 10, owner 0 and empty extra text.
        for (int k = 0; k < 10; k++) {
            boardValues[k + 10] = k + 1;
            boardValues[k] = defaultBoardScore(state, k);
            boardValues[k + 20] = defaultBoardPointsAndIcon(state, k);
            boardTexts[k] = defaultBoardName();
            boardValues[k + 30] = (int) (System.currentTimeMillis() / 1000L);
            boardValues[k + 40] = 0;
            boardTexts[k + 10] = "";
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

        if (loadedBoard != state) {
            loadScores(state);
        }
        StringBuffer ts = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            // Each row starts with 0x14 to select style 20 and has 0x15 between "rank name" and
            // score. layoutText then shows them as the left and right parts of one line.
            ts.append('\u0014');
            ts.append(boardValues[k + 10])
                    .append(' ')
                    .append(boardTexts[k])
                    .append('\u0015')
                    .append(boardValues[k]);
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
            savedLayoutFont = fontId;
            savedLayoutText = source;
            clockSeconds = width;
            clockDay = height;
        }

        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        // Styles 17, 20 and 24 equal the Graphics anchors TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
        int style = 17;

        // Clear old layout
        for (int k = 0; k < 100; k++) {
            lineTexts[k] = null;
            lineRightTexts[k] = null;
        }
        System.gc();

        // Start new layout
        columnWidth = width;
        // At least one line per page, even when height is under one line; with 0 the page-count
        // loop below would never end.
        linesPerPage = height / getFontHeight(fontId);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String special = null;
        int specialAt = -1;
        boolean hasText = false;
        // Only the low 32 bits of the clock are kept; casting the difference back to int still
        // gives the elapsed milliseconds when those bits wrap.
        int fsttime = (int) System.currentTimeMillis();
        textLayoutDone = false;

        for (; pos < source.length(); pos++) {
            // While sessionRunning is false, startLoading runs at most once per 250 ms of layout work.
            if (!sessionRunning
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
                    && textWidth(fontId, source.substring(lineStart + 1, pos + 1)) >= columnWidth) {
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
                // or the end of text. The left part goes to lineTexts, the right part to
                // lineRightTexts, and the style is -65535.
                if (specialAt >= 0) {
                    lineTexts[lineCount] = special;
                    lineRightTexts[lineCount] = source.substring(specialAt + 1, lineEnd);
                    lineStyles[lineCount] = -65535;
                    specialAt = -1;
                } else {
                    lineTexts[lineCount] = source.substring(lineStart + 1, lineEnd);
                    lineStyles[lineCount] = style;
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
                        = textWidth(fontId, lineTexts[lineCount - 1]))
                        > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        // Pages round up: 23 lines at 9 per page give 3 pages and an maxTopLine of 14. With fewer
        // lines than a page, maxTopLine is negative and nothing scrolls down.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        maxTopLine = lineCount - linesPerPage;
        textLayoutDone = true;
        System.gc();
    }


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

  private static void drawTextLines(int font, int x, int y, int start) {
        if(checkValue5 != Integrity.checks[5])
            return;
        if(!textLayoutDone) return;
        for(int index = start; index < start + linesPerPage && index < lineCount; index++) {
            // Indexes outside 0..99 are skipped without advancing y, so the rows below move up.
            if (index < 0 || index >= 100) {
                continue;
            }
            int flagsValue = lineStyles[index];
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
            drawText(font, lineTexts[index], drawY2, y, flagsValue);
            if (hasSecond) {
                drawText(font, lineRightTexts[index], drawY2 + columnWidth, y, 24);
            }
            y += getFontHeight(font);
        }
    }

  /**
   * Lays out text in a box: the text is measured for the inner area (box minus padding on each
   * side) and aligned inside it, then the box is grown back by the padding. textBoxTopLine is reset so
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
      // Vertical bits 4 and 8 apply only when pageCount is 1; horizontal bits 1 and 2 always
      // apply.
      if(pageCount == 1)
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
    textBoxFont = font;
    textBoxTopLine = 0;
  }

  /**
   * dir 2 moves textBoxTopLine forward and dir 4 moves it back. It stays within 0..maxTopLine and
   * returns false when a move would leave that range; any other dir returns true without moving.
   */
  private static boolean scrollTextBox(int dir) {
      if (checkValue5 != Integrity.checks[5])
          return false;
      if (dir == 2 && ++textBoxTopLine > maxTopLine) {
          textBoxTopLine = maxTopLine;
          return false;
      }
      if (dir == 4 && --textBoxTopLine < 0) {
          textBoxTopLine = 0;
          return false;
      }
      return true;
  }

  // Splits a seconds count into calendar fields and the seconds of the day.
  private static void splitTime(int seconds) {
      if (checkValue1 != Integrity.checks[1])
          return;
      // Uses the day-count method with years starting in March (1461 days per four years, 153 days
      // per five months).
      clockDay = seconds / 86400 + 718812 + 730 - 28 - 31;
    clockSeconds = seconds % 86400;
    // After these steps clockYear holds the year, clockMonth the month 1..12 and clockDay the day
    // of the month; formatDate prints them in that order with widths 4, 2, 2.
    clockYear = (clockDay * 4 + 3) / 1461;
    clockDay -= (clockYear * 1461) / 4;
    clockMonth  = (clockDay * 5 + 2) / 153;
    clockDay = (clockDay += 1 - (clockMonth * 153 + 2) / 5);
    // clockMonth is 0..11 counted from March here. Indexes 10 and 11 become January and February of
    // the next year: 0 gives 3, and 10 gives 1 with clockYear + 1.
    int tens = clockMonth / 10;
    clockMonth  += 3 - 12 * tens;
    clockYear += tens;
  }

  /**
   * Left-pads with zeros to width: 7 at width 2 gives "07". Longer values are kept whole, and a
   * minus sign counts toward the width.
   */
  private static void insertPaddedField(int id, int value, int width) {
      if(checkValue3 != Integrity.checks[3])
          return;
    String padded;
    for(padded = (new StringBuffer()).append(value).toString(); padded.length() < width; padded = (new StringBuffer("0")).append(padded).toString())
      ;
    dateText = replacePlaceholder(dateText, padded, id);
  }

  /**
   * Expects splitTime to have run, and builds the result in the static dateText with
   * the fields appended under ids 1 to 6.
   */
  private static String formatDate(String dateText) {
      if(checkValue3 != Integrity.checks[3])
          return null;
    GameScreen.dateText = dateText;
    insertPaddedField(1, clockYear, 4);
    insertPaddedField(2, clockMonth, 2);
    insertPaddedField(3, clockDay, 2);
    // Example: clockSeconds 3725 gives hour 01, minute 02 and second 05.
    insertPaddedField(4, clockSeconds / 3600, 2);
    insertPaddedField(5, clockSeconds / 60 % 60, 2);
    insertPaddedField(6, clockSeconds % 60, 2);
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
   * ready is false until every step has run. loadedEvent -1 means no round awaits its closing call
   * in nextRound.
   */
  private static void initGame() {
      if(checkValue3 != Integrity.checks[3])
          return;
    menuPrepared = false;
    ready = false;
    resumingSavedGame = false;
    skillLevel = 0;
    gameMode = 1;
    difficulty = 0;
    rankingOrder = new byte[6];
    presetResults = new int[6];
    pendingResults = new int[6];
    pendingPoints = new int[6];
    rankIndex = new int[6];
    athletes = new Column[6];
    for(int i = 0; i < 6; i++)
      athletes[i] = new Column();
    loadedEvent = -1;
    buildSinTable();
    rightSoftKeyLabel = -1;
    leftSoftKeyLabel = -1;
    scrollLine = 0;
    initSky();
    loadFrameGroup(7);
    ready = true;
  }

  /**
   * A resumed match (resumingSavedGame) keeps slots and scores and goes on to advanceToNextPlayer or the menu
   * refresh; otherwise a new match is prepared.
   */
  private static void startSession() {
      if (checkValue7 != Integrity.checks[7])
          return;
    phaseTime = 0;
    unlockEarned = false;
    loadFrameGroup(8);
    loadSound(1);
    loadStrings(3);
    elapsedTime = 0;
    if(!resumingSavedGame) {
        loadScores(0);
        racePhase = boardValues[0];
        if(gameMode != 3)
            endSession();
        skipSaving = false;
        if(gameMode != 3) {
            startIndex = startIndex;
            int minPosition = 0;
            // skillLevel picks the band for computer slot positions: row 0 gives 85 to 130, row 1
            // 125 to 190, row 2 185 to 221, and row 3 the fixed 230 (range 0, so the random term
            // is always 0).
            int maxPosition = 255;
            if(skillLevel == 0) {
                minPosition = 85;
                maxPosition = 130;
            }
            if(skillLevel == 1) {
                minPosition = 125;
                maxPosition = 190;
            }
            if(skillLevel == 2) {
                minPosition = 185;
                maxPosition = 221;
            }
            if(skillLevel == 3) {
                minPosition = maxPosition = 230;
            }
            int range = maxPosition - minPosition;
            for(int slotIndex = 0; slotIndex < 6; slotIndex++) {
                athletes[slotIndex].playerName = playerNames[slotIndex];
                athletes[slotIndex].totalScore = 0;
                athletes[slotIndex].score = 0;
                athletes[slotIndex].topScore = 0;
                athletes[slotIndex].isEmpty = false;
                presetResults[slotIndex] = 0;
                pendingResults[slotIndex] = 0;
                pendingPoints[slotIndex] = 0;
                if(slotIndex >= startIndex) {
                    athletes[slotIndex].isEmpty = true;
                    // Positions rise with the slot index, plus jitter below range / 6 + 1. For row
                    // 0, slot 3 gets 85 + 22 + 0..7.
                    athletes[slotIndex].sortPosition = minPosition + (slotIndex * range) / 6 + randomNonNegative() % (range / 6 + 1);
                }
            }

            // shuffle the values of the computer-controlled slots
            if(startIndex < 5) {
                // otherSlot is always below slotIndex, so each step swaps two different slots; this runs only
                // with at least two computer slots.
                for(int slotIndex = 5; slotIndex > startIndex; slotIndex--) {
                    int otherSlot = startIndex + randomNonNegative() % (slotIndex - startIndex);
                    int sortPos = athletes[otherSlot].sortPosition;
                    athletes[otherSlot].sortPosition = athletes[slotIndex].sortPosition;
                    athletes[slotIndex].sortPosition = sortPos;
                }
            }

        } else {
            // In gameMode 3 only slot 0 plays, with a fixed name and avatar.
            startIndex = 1;
            athletes[0].playerName = "Playman";
            athletes[0].avatarId = 15;
        }
        nextRound();
        changeScreen(1);
    } else {
        nextRound();
        if(screenMode == SCREEN_RESULT)
            advanceToNextPlayer();
        else
            enterScreen();
    }
    sessionOver = false;
    resumingSavedGame = false;
    System.gc();
  }

  /**
   * On screens 7 and up, other than 13 and 14, the final round (difficulty 4) ends the session;
   * otherwise the sprite entries are re-enabled. sessionOver is set either way, which stops
   * updateGameTick.
   */
  private static void quitSession() {
      if(checkValue4 != Integrity.checks[4])
          return;
      if (gameMode != 3) {
          if ((difficulty == 4) && (screenMode >= 7) && (screenMode != SCREEN_ROUND_STANDINGS) && (screenMode != SCREEN_COMPUTER_ATTEMPTS)) {
              endSession();
              dataTable[411] = 2;
              setItemKind(23, 3, 0);
              setItemKind(24, 3, 0);
          } else {
              dataTable[411] = 0;
              setItemKind(23, 3, 1);
              setItemKind(24, 3, 1);
          }
      }
      sessionOver = true;
  }

  private static void resetToTitle() {
      if(checkValue1 != Integrity.checks[1])
          return;
      unloadFrameGroup(8);
      unloadSound(1);
      clearStrings(3);
      screenMode = -1;
      resumingSavedGame = false;
  }

  /**
   * Key 43 acts as back on every screen, and screen 4 hands all keys to handleEventKey. Screens 1
   * to 3 fall through to the shared select and scroll handling after the switch; the other screens
   * return inside it.
   */
  private static void handleGameKey(int key) {
      if(checkValue6 != Integrity.checks[6])
          return;
      boolean pressed = keyMatches(key, 327690);
    boolean pressed2 = keyMatches(key, 43);
    boolean pressed3 = keyMatches(key, 327690);
    if(gameMode == 3 && screenMode >= 3 && screenMode != SCREEN_RESULT) {
      // && binds tighter than ||, so key 44 triggers this on every screen in this branch, while
      // key 262148 triggers it only on screen 6.
      if(screenMode == 6 && keyMatches(key, 262148) || keyMatches(key, 44)) {
        startEvent(difficulty, true);
        changeScreen(3);
        return;
      }
      if(pressed2) {
        if(screenMode == 6)
          quitSession();
        else
          openPauseMenu();
        clearKeys();
        return;
      }
    }
    if(pressed2) {
      openPauseMenu();
      clearKeys();
      return;
    }
    if(screenMode == 4) {
        handleEventKey(key);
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

    case SCREEN_RESULT:
      if(gameMode == 3)
        changeScreen(6);
      else
        advanceToNextPlayer();
      return;

    case 7:
    case 8:
    case 9:
    case 10:
    case SCREEN_ROUND_STANDINGS:
      if(pressed3)
        handleBackOrSelect();
      return;

    case 11:
      if(pressed3) {
        if(unlockEarned)
          changeScreen(15);
        else
          sessionOver = true;
      }
      return;

    case 12:
      if(pressed3)
        changeScreen(11);
      return;

    case SCREEN_COMPUTER_ATTEMPTS:
      if(pressed3)
        handleBackOrSelect();
      return;

    case 15:
      if(pressed3)
        sessionOver = true;
      if(keyMatches(key, 131100)) {
          scrollTextBox(4);
      } else if(keyMatches(key, 131102))
          scrollTextBox(2);
      return;

    default:
      return;
    }
    if(pressed) {
      handleBackOrSelect();
      return;
    }
    if(keyMatches(key, 131100))
      scrollTextBox(4);
    else
    if(keyMatches(key, 131102))
      scrollTextBox(2);
  }

  /**
   * Each call adds at most 175, so a long stall cannot skip far ahead. Once sessionOver is set it
   * returns false and counts nothing.
   */
  private static boolean updateGameTick() {
      if(checkValue5 != Integrity.checks[5])
          return false;
      if(sessionOver) {
          if(gameMode == 2 && screenMode >= 7)
              endSession();
          return false;
      }
      frameDelta = timeStep;
      if(frameDelta > 175)
          frameDelta = 175;
      elapsedTime += frameDelta;
      phaseTime += frameDelta;
    if(screenMode == 4 || screenMode == SCREEN_COMPUTER_ATTEMPTS)
        updateEvent(difficulty);
    frameReady = true;
    return true;
  }

  /**
   * leftSoftKeyLabel and rightSoftKeyLabel start at -1 on each call, and later blocks overwrite earlier ones
   * before drawSoftKeys gets them.
   */
  private static void drawGameScreen() {
      if (checkValue6 != Integrity.checks[6])
          return;
      leftSoftKeyLabel = -1;
      rightSoftKeyLabel = -1;
      if(screenMode == 1) {
        drawRecordPage();
        leftSoftKeyLabel = 55;
        rightSoftKeyLabel = 58;
      }
      if(screenMode == 15) {
        drawUnlockPage();
        leftSoftKeyLabel = 55;
        rightSoftKeyLabel = 58;
      }
      if(screenMode == 2) {
        drawEventRulesPage();
        leftSoftKeyLabel = 55;
        rightSoftKeyLabel = 58;
      }
      if((screenMode >= 3 && screenMode <= 6) || screenMode == SCREEN_COMPUTER_ATTEMPTS) {
        drawEvent(difficulty);
        if(screenMode == 3)
          renderOverlay();
        if(screenMode == SCREEN_RESULT)
          drawPlayerResult();
        if(gameMode == 3 && screenMode != 4)
          leftSoftKeyLabel = 70;
        if(screenMode == SCREEN_RESULT || screenMode == 12)
          leftSoftKeyLabel = 55;
        if(screenMode == 6) {
          leftSoftKeyLabel = 64;
          rightSoftKeyLabel = 61;
        }
        if(screenMode == SCREEN_COMPUTER_ATTEMPTS)
          leftSoftKeyLabel = 72;
      }
      if(screenMode == SCREEN_ROUND_STANDINGS) {
        renderMenuScreen();
        leftSoftKeyLabel = 55;
        rightSoftKeyLabel = 58;
      }
      if((screenMode >= 7 && screenMode <= 10) || screenMode == 11) {
        drawScoreList();
        if(sessionRunning) {
          leftSoftKeyLabel = 55;
          rightSoftKeyLabel = 58;
        } else
        {
          rightSoftKeyLabel  = 66;
        }
      }
      if(screenMode == 12) {
        drawCeremony();
        leftSoftKeyLabel = 55;
      }
      // The arrows show whether scrollTextBox can still go back or forward.
      if(screenMode == 2 || screenMode == 1 || screenMode == 15) {
          boolean up = false;
          if(textBoxTopLine > 0)
            up = true;
          boolean down = false;
          if(textBoxTopLine < maxTopLine)
            down = true;
          drawScrollArrows(up, down);
      }
      if((screenMode >= 3 && screenMode < 6) || screenMode == SCREEN_COMPUTER_ATTEMPTS)
        drawTile(207, 173, 208, 40, 0);
      drawSoftKeys(leftSoftKeyLabel, rightSoftKeyLabel);
  }

  /**
   * Scores are committed and slots sorted before screen 7 submits rankings, and screenMode changes
   * only after that. Screen 11 ends the session without saving; on other screens the game is saved
   * unless skipSaving is set.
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
                  athletes[i].totalScore += athletes[i].score;
                  athletes[i].score = 0;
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
          for(int slotIndex = 0; slotIndex < startIndex; slotIndex++)
              if(athletes[slotIndex].topScore != 0) {
                  rankIndex[slotIndex] = -1;
                  // Avatar goes in the top byte and score in the low 24 bits, so the score has to
                  // stay below 1 << 24.
                  int packed = (athletes[slotIndex].avatarId << 24) + athletes[slotIndex].score;
                  int rank;
                  if((rank = addScore(difficulty, athletes[slotIndex].playerName, athletes[slotIndex].topScore, packed, 0, null)) != -1) {
                    hasRanking = true;
                    rankIndex[count] = rank;
                    for(int prevEntry = 0; prevEntry < count; prevEntry++)
                      if(rankIndex[prevEntry] >= rank)
                          rankIndex[prevEntry]++;
                    count++;
                  }
              }
      }
      if(screen == 1) {
        hasRanking = false;
        loadScores(difficulty);
        recordResult = boardValues[0];
      }
      if(screen >= 7 && screen <= 10)
        resetScoreView();
      scrollLine = 0;
      if(screen == 12) {
        sortSlots(2);
        // The reward applies when the top sorted slot is a human one and the row matches
        // settings[3] or is row 3. settings[3] stops at 3, and each level clears one more
        // dataTable entry.
        if(startIndex < 6 && !athletes[rankingOrder[0]].isEmpty)
          if(skillLevel == settings[3] || skillLevel == 3) {
            if(settings[3] < 3)
              settings[3]++;
            if(settings[3] > 0)
              dataTable[535] = 0;
            if(settings[3] > 1)
              dataTable[539] = 0;
            if(settings[3] > 2)
              dataTable[543] = 0;
            unlockEarned = true;
          }
        loadCeremony();
        playSound(4, 180, 1);
      }
      phaseTime = 0;
      screenMode = screen;
      clearKeys();
      enterScreen();
      if(screen == 11) {
        endSession();
        return;
      }
      if(!skipSaving)
        saveSession();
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
          skipSaving = true;
        }
        if(hasRanking) {
          if(gameMode == 2)
              changeScreen(8);
          else
          if(gameMode == 1)
              changeScreen(9);
          else
              sessionOver = true;
        } else
        if(gameMode == 1)
          changeScreen(9);
        else
          sessionOver = true;
        return;

        case 8:
        if(gameMode == 1)
          changeScreen(9);
        else {
          sessionOver = true;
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
            if((rank = addScore(0, athletes[next].playerName, athletes[next].totalScore, athletes[next].avatarId << 24, 0, null)) != -1) {
              rankIndex[count] = rank;
              for(int prevEntry = 0; prevEntry < count; prevEntry++)
                if(rankIndex[prevEntry] >= rank)
                    rankIndex[prevEntry]++;
              count++;
            }
          }

          if(count > 0) {
              changeScreen(10);
              return;
          }
          sortSlots(2);
          next = 11;
          for(int place = 0; place < 3; place++)
              if(!athletes[rankingOrder[place]].isEmpty)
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
            if(!athletes[rankingOrder[next]].isEmpty)
                count = 12;
        changeScreen(count);
        return;

        case 12:
        unloadCeremony();
        changeScreen(11);
        endSession();
        return;

        case SCREEN_ROUND_STANDINGS:
        changeScreen(3);
        return;

        case SCREEN_COMPUTER_ATTEMPTS:
        changeScreen(SCREEN_ROUND_STANDINGS);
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
      if(!lowerIsBetter && pendingResults[i] > athletes[i].topScore || lowerIsBetter && pendingResults[i] < athletes[i].topScore && pendingResults[i] != 0) {
        athletes[i].topScore = pendingResults[i];
        athletes[i].score = pendingPoints[i];
      }
      pendingResults[i] = 0;
      pendingPoints[i] = 0;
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
    pendingResults[currentColumn] = score;
    pendingPoints[currentColumn] = streak;
  }

  private static void endSession() {
      if(checkValue4 != Integrity.checks[4])
          return;
      dataTable[411] = 2;
      setItemKind(23, 3, 0);
      setItemKind(24, 3, 0);
      deleteRecord("brokk");
      resumingSavedGame = false;
  }

  /**
   * The previous round is closed through unloadEvent unless the match is resuming, and then
   * difficulty is raised. In gameMode 1 it stops at 5 without starting anything, and a resumed
   * match keeps slot scores and attemptIndex.
   */
  private static void nextRound() {
      if(checkValue3 != Integrity.checks[3])
          return;
      if(!resumingSavedGame && loadedEvent != -1) {
        unloadEvent(loadedEvent);
        loadedEvent = -1;
      }
      difficulty++;
      if(gameMode == 1 && difficulty == 5)
        return;
      if(!resumingSavedGame) {
        currentColumn = 0;
        attemptIndex = 0;
        for(int i = 0; i < 6; i++) {
          athletes[i].score = 0;
          athletes[i].topScore = 0;
          presetResults[i] = 0;
          pendingResults[i] = 0;
          pendingPoints[i] = 0;
        }

      }
      lowerIsBetter = false;
      loadEvent(difficulty);
      startEvent(difficulty, attemptIndex == 0);
      loadedEvent = difficulty;
  }

    public static int tableIndex;

    // Resets the selection state and changes the data table according to the saved game and the settings.
    private static void prepareMainMenu() {
        // Integrity check
        if (Integrity.checks[0] != checkValue0) return;
        clearSelection();
        lastChosenEvent = 0;
        if (readRecord("brokk") != null) {
            dataTable[411] = 0;
            setItemKind(23, 3, 1);
            setItemKind(24, 3, 1);
        }
        // Each level of settings[3] zeroes one more entry. handleAction key 7 restores them to 1,
        // 1, 2 and resets settings[3] to 0.
        if (settings[3] > 0)
			dataTable[535] = 0;
		if (settings[3] > 1)
            dataTable[539] = 0;
        if (settings[3] > 2)
            dataTable[543] = 0;
        // Set only when the check above passes.
        menuPrepared = true;
	}

	// Sets the cursor position by menu mode.
    private static void initMenuCursor(int mode) {
			if (Integrity.checks[4] != checkValue4) return;
            // Difficulty 1 to 3 maps to cursor rows 0 to 2.
            if (mode == 11) cursor = gameMode - 1;
            if (mode == 10) cursor = skillLevel;
            if (mode == 14) cursor = lastChosenEvent;
            if (sessionRunning) {
                dataTable[439] = 2;
                return;
            }
            dataTable[439] = 0;
	}

	// Carries out the confirmation of a menu item.
    private static void handleAction(int key) {
			if (Integrity.checks[6] != checkValue6) return;
            if (key == 7) {
					endSession();
							resetAllScores();
							dataTable[535] = 1;
							dataTable[539] = 1;
							dataTable[543] = 2;
							settings[3] = 0;
							skillLevel = 0;
						saveOptions();
			} else if (key == 11) {
					gameActive = true;
							quitSession();
            } else if (key == 0) {
						loadSession();
							resumingSavedGame = true;
					gameActive = true;
            } else if (menuIds[menuDepth] == 10) {
                    skillLevel = cursor;
						int push = 0;
                    if (gameMode == 1) push = 1;
						// Difficulty 1 skips to menu 13 instead of 14.
						pushMenu(14-push);
            } else if (key == 26) {
					if (gameMode == 1) difficulty = 0;
						gameActive = true;
            } else if (key == 28) {
						pushMenu(17);
			} else {
				if (menuIds[menuDepth] == 14) {
                    difficulty = cursor;
					lastChosenEvent = difficulty;
						// Difficulty 3 leaves straight from menu 14. The others go on to menu 13.
						if (gameMode == 3) {
									skillLevel = 0;
							gameActive = true;
						} else {
							pushMenu(13);
						}
				}
				if (menuIds[menuDepth] == 11) {
                switch (key){
                    case 23: gameMode = 1; pushMenu(10); break;
                    case 24: gameMode = 2; pushMenu(10); break;
                    case 25: gameMode = 3;
										skillLevel = 0;
									pushMenu(14); break;
                }
				}
            }
	}

	// Dispatches the initialisation by menu state.
       private static void initCustomMenu(int key) {
           if (Integrity.checks[3] != checkValue3) return;
                    if (key == 12) {
							tableIndex = 0;
							resetScoreView();
					}

				if (key == 17) {
						initColorMenu();
				}

					if (key == 18) {
							initScroller();
					}
	}

	// Dispatches the drawing by menu state.
       private static void drawCustomMenu(int key) {
           if (Integrity.checks[2] != checkValue2) return;
				if (key == 12) {
							drawScoreList();
						drawSoftKeys(-1, 66);
				}

				if (key == 17) {
							drawColorMenu();
				}

					if (key == 18) {
							drawScroller();
					}

	}

	// Dispatches the key handling by menu state.
       private static void handleCustomMenuKey(int option, int opt2) {
           if (Integrity.checks[3] != checkValue3) return;

			if (opt2 == 12) {
					handleScoreKeys(option);
			}

			if (opt2 == 17) {
					handleColorMenuKey(option);
			}

				if (opt2 == 18 && keyMatches(option, 43)) {
					activateItem(12,1);
							clearKeys();
				}
	}

	// Returns the hint text of an option.
    private static String labelFor(int key) {
           if (Integrity.checks[3] != checkValue3) return null;
              switch (key) {
                   case 23:
                   // Keys 23 and 24 share one label.
                   case 24: return labels[20];
                   case 7: return labels[21];
              }
            return null;
	}

	// Formats the value as text with two decimals; when meter is true it is first divided by 10, otherwise 'm' is appended.
	private static String formatDistance(int dist, boolean meter) {
			if (Integrity.checks[7] != checkValue7) return null;
            if (meter) dist /= 10;
            int div = 1000;
            while (div <= dist) div *= 10;
            String disp = "";
            while (div > 1) {
               // The point goes in before the last two digits. For example, 12345 gives "123.45",
               // and 5 gives "0.05".
               if (div == 100)
                   disp = new StringBuffer().append(disp).append('.').toString();
               disp = new StringBuffer().append(disp).append((dist / (div / 10)) % 10).toString();
               div /= 10;
            }
            if (!meter) disp = new StringBuffer().append(disp).append('m').toString();
        return disp;
	}

	// Insertion sort of the display order of the 6 entries by order.
    private static void sortSlots(int order) {
			if (Integrity.checks[4] != checkValue4) return;
            for (int i = 0; i < 6; i++) {
              rankingOrder[i] = (byte)i;
              int j = i;
              // athletes[i] is the entry being inserted and moves down while the condition holds. athletes
              // must hold at least 6 entries.
              while (j > 0
                    && (((order != 1) || ((athletes[rankingOrder[j - 1]].topScore <= athletes[i].topScore)
                    && (athletes[i].topScore != 0)) || (athletes[rankingOrder[j - 1]].topScore == 0))
                    && ((order != 2) || (athletes[rankingOrder[j - 1]].totalScore <= athletes[i].totalScore))) ) {
                           byte tmp = rankingOrder[j - 1];
                           rankingOrder[j - 1] = rankingOrder[j];
                           rankingOrder[j] = tmp;
                           j--;
               }
            }
	}

    /**
     * Builds a sine lookup table covering 0-359 degrees.
     * Each value is sine * 16384.
     * The first quadrant comes from a recurrence seeded with two values,
     * the rest from symmetry.
     */
    private static void buildSinTable() {
        if (Integrity.checks[1] != checkValue1) return;
        int[] tmpCos;
        if (sinTable == null) {
            tmpCos = new int[360];
            // The first seed, 2^30, is 1.0 in 2.30 fixed point. Shifting right by 14 gives 65536,
            // which is 1.0 in 16.16, matching tmpCos[180] = -65536.
            long prevCos = 1073741824L;
            long curCos = 1073578287L;
            tmpCos[0] = (int) (prevCos >> 14);
            tmpCos[1] = (int) (curCos >> 14);

            for (int i = 2; i < 90; i++) {
                // Each value is the multiplier times the current value, minus the one before. Both
                // seeds must stay consistent with the multiplier, or the error grows across all 90
                // steps.
                long nextCos = (curCos * 2147156574L >> 30) - prevCos;
                tmpCos[i] = (int)(nextCos >> 14);
                prevCos = curCos;
                curCos = nextCos;
            }

            tmpCos[90] = 0;

            // Fill second quadrant using symmetry
            for (int i = 89; i > 0; i--)
                tmpCos[90 + i] = -tmpCos[90 - i];

            tmpCos[180] = -65536;

            // Fill lower half using cosine symmetry
            for (int i = 179; i > 0; i--)
                tmpCos[180 + i] = tmpCos[180 - i];

            // Rotate by 270 degrees and convert to lower precision (16-bit to 14-bit)
            sinTable = new short[360];
            // cos(i + 270) equals sin(i), and >> 2 turns 65536 into 16384.
            for (int i = 0; i < 360; i++)
                sinTable[i] = (short)(tmpCos[(i + 270) % 360] >> 2);
        }
    }

    /**
     * Fills a rectangle with a vertical gradient, drawn as horizontal bands.
     *
     * @param x   left edge
     * @param y   top edge
     * @param w   width
     * @param h   height
     * @param col top color (RGB)
     * @param col2 bottom color (RGB)
     * @param ROWS number of color interpolation steps
     */
    private static void fillGradientRect(int x, int y, int w, int h, int col, int col2, int ROWS) {
				if (Integrity.checks[4] != checkValue4) return;
        // Clipping to avoid drawing off-screen
        if (x >= 176 || x + w < 0 || y >= 208 || y + h < 0 || w < 0 || h < 0) return;

        // Band height in 8.8 fixed point. For example, h = 100 and ROWS = 8 gives 3200, that is
        // 12.5 pixels. ROWS must not be 0.
        int fh = (h << 8) / ROWS;
        // One extra pixel makes bands overlap so that truncation leaves no gaps.
        int p_h = (fh >> 8) + 1;

        // Start color (top), fixed-point 8.8
        int r  = ((col  >> 16) & 0xFF) << 8;
        int g  = ((col  >> 8)  & 0xFF) << 8;
        int b  = (col          & 0xFF) << 8;

        // Per-row delta (bottom - top)
        int dr = ((((col2 >> 16) & 0xFF) << 8) - r) / ROWS;
        int dg = ((((col2 >> 8)  & 0xFF) << 8) - g) / ROWS;
        int db = (((col2        & 0xFF) << 8) - b) / ROWS;
        int block = y << 8;
        int endBlock = (y + h) << 8;
        for (; block < endBlock; block += fh) {
            // Stop drawing if we've gone below the visible screen area
            if ((block >> 8) >= 208) return;

            // Combine the fixed-point channels into one RGB value.
            graphics.setColor(((r << 8) & 0xFF0000) | (g & 0xFF00) | ((b >> 8) & 0xFF));
            graphics.fillRect(x, block >> 8, w, p_h);
            r += dr;
            g += dg;
            b += db;

        }
    }

    /**
     * Fills the screen width with horizontal bands whose colors come from the
     * gradient stops in {@code activeTable} (pairs of 16.16 position and RGB color).
     * Where a stop falls inside a row, the colors are averaged by coverage.
     */
    private static void paintSkyGradient() {
				if (Integrity.checks[5] != checkValue5) return;

        // Row index, in whole pixels; it starts at the first stop's row, so rows above the first
        // stop are never painted.
        int currentRow = activeTable[0] >> 16;	// ROW
        int stopPos = currentRow << 16;              // Position of the current stop
        int redSum = 0, greenSum = 0, blueSum = 0;       // Accumulators for blended color
        int rowTop = currentRow << 16;             // Top of the current row, 16.16
        int bandColor = -1;                      // Color of the pending band
        int bandStart = currentRow;              // First row of the pending band

        int prevStopPos;		    // Position of the previous stop
        // Even index = stop position, odd index = color
        int i = 0;
        outer:
        while (i < pointCount) {
            // Stops must come in ascending position order; each pass weighs the segment between
            // the previous stop and this one against the current row.
            prevStopPos = stopPos;
            stopPos = activeTable[i + i];
            int stopColor = activeTable[i + i + 1];
            int stopRed = (stopColor >> 16) & 0xFF;
            int stopGreen = (stopColor >> 8)  & 0xFF;
            int stopBlue =  stopColor        & 0xFF;

            boolean isCur;
            int coverage;
            for (isCur = true; isCur; ) {
                // Current row spans from rowTop to rowTop + 65536
                coverage = 65536;
                // coverage is the share of the current row, out of 65536, covered by this segment. For
                // example, a segment starting halfway down the row gives 32768.
                if (prevStopPos > rowTop)
                    coverage -= prevStopPos - rowTop;
                if (stopPos < 65536 + rowTop)
                    coverage -= 65536 + rowTop - stopPos;
                if (coverage != 65536) {
                    redSum += stopRed * coverage;
                    greenSum += stopGreen * coverage;
                    blueSum += stopBlue * coverage;
                }
                // The row is finished only once a stop reaches its lower edge. Otherwise the next
                // stop adds its share to the same row.
                if (stopPos >= 65536 + rowTop) {
                    int color;
                    if (coverage == 65536)
                        color = stopColor;
                    else
                        color = (blueSum >> 16) + (greenSum >> 8 & 0xFF00) + (redSum & 0xFF0000);
                    // Rows of equal color are merged, and a band is filled only when the color
                    // changes, which keeps fillRect calls down.
                    if (color != bandColor) {
                        if (bandColor != -1) {
                            graphics.setColor(bandColor);
                            graphics.fillRect(0, bandStart, 176, currentRow - bandStart);
                        }
                        bandStart = currentRow;
                        bandColor = color;
                    }
                    if (currentRow >= 208)
                        break outer;
                    currentRow++;
                    rowTop += 65536;
                    blueSum = 0;
                    greenSum = 0;
                    redSum = 0;
                } else
                    isCur = false;
            }
            i++;
        }
				// Flushes the band still pending when the stops run out or row 208 is reached.
				graphics.setColor(bandColor);
				graphics.fillRect(0, bandStart, 176, currentRow - bandStart);
	}

	// Square root of an 8.8 fixed-point number by Newton's iteration.
    private static int sqrtFixed(int in) {
      			if (Integrity.checks[1] != checkValue1) return 0;
  						int r = in, FP_SHIFT = 8;
  						while (true) {
  							// Keeps the division defined when in is 0. in must stay below 2^23 so
  							// that in << 8 fits in an int.
  							if (r == 0) r=1;
  							// This is (r + (in << 8) / r) >> 1, because + binds tighter than >>.
  							// For example, in = 1024 (4.0) gives 640 and then 524, which is
  							// returned because the step is under 256.
  							int nr = r + ((in << FP_SHIFT) / r) >> 1;
  							if ((r - nr < (1 << FP_SHIFT)) && (nr - r < (1 << FP_SHIFT)))
  								return nr;
  							r = nr;
  						}
  				}

	// Pads the number with leading zeros to the given length.
	private static String padNumber(int value, int len) {
		if (Integrity.checks[3] != checkValue3) return null;
		String s = new StringBuffer().append(value).toString();
            // Pads only; longer numbers are never cut. For example, 7 with length 3 gives "007".
            while (s.length() < len)
               s = new StringBuffer().append('0').append(s).toString();
        return s;
	}

	// Draws the horizontally scrolling background and the wall tiles.
    private static void drawBackdrop(int scrollX, int startColumn, int startRow, boolean circle) {
				if (Integrity.checks[0] != checkValue0) return;
					for (int ti = 0; ti < 20; ti++) {
							int value = hashInt(ti + 2349) + (elapsedTime * (32 + ti * 10) >> 15);
							int heightHash = hashInt((ti << 2) + 5890 + value / 704 * 20);
							drawTile(141, 704 + scrollX - (value % 704) - 28, startColumn - heightHash % 104 - 18, 40, 0);
					}
				int columnIndex = -scrollX / 32;
				int j3 = scrollX / 32;
				startColumn -= 5;
				int j5 = -(scrollX  / 32) + 1;
				int columnX;
				// Columns are 32 pixels wide and start at scrollX % 32 - 32, so the wall scrolls with scrollX.
				for (columnX = (scrollX % 32) - 32; columnX < 176;) {
						j5++;
						for (int ri = 0; ri < startRow; ri++) {
								int tileId = 142;
								if (gameMode == 3) tileId++;
								drawTile(tileId, columnX, startColumn - ri * 18, 36, 0);
						}

						if ((j3++ & 0x1) == 0) {
								drawTile(155, columnX + 16, startColumn - startRow * 18, 33, 0);
								if (difficulty == 4 && gameMode == 1) {
									for (int ri = -1; ri < 2; ri++)	drawTile(145, columnX + 16 + ri * 5, startColumn - startRow * 18 - 18 + 3, 3, 0);
								}
						}

						if (gameMode == 3 && j5 == 7) {
								drawTile(206, columnX + 16, startColumn - 9, 33, 0);
						}

						int wallTopTile;
						int variant = hashInt((elapsedTime >> 6) + columnIndex) % 5;
						// Hash values above 2 fold into variant 2.
						if (variant > 2) variant = 2;
						// absoluteValue is needed because columnIndex is negative on the left, and % then
						// gives a negative remainder.
						wallTopTile = 146 + (absoluteValue(columnIndex % 3) * 3 + variant);
						drawTile(wallTopTile, columnX, startColumn - startRow * 18, 36, 0);
						columnIndex++;
						drawTile(144, columnX, startColumn, 20, 0);
						columnX += 32;
					}

            	// Sparks are redrawn at most once every 100 units of worldTime.
            	if (circle && worldTime - lastSparkTime >= 100) {
               for (int spark = 0; spark < 2; spark++)
                  drawTile(145, (columnX + (hashInt(((elapsedTime >> 6) + spark * 19)) % 176)) - 176 - 32, startColumn - ((hashInt((elapsedTime >> 6) + spark * 19)) % (startRow * 18)), 3, 0);
               lastSparkTime = worldTime;
            }
	}

	// Draws a row of marks from the screen centre in the direction of (pointX, pointY).
    private static void drawRadialMarks(int pointX, int pointY) {
				if (Integrity.checks[3] != checkValue3) return;
            if (pointY > 0 && pointY < 208 && pointX > 0 && pointX < 176) {
            	for (int i = 0; i < 5; i++) {
                int tileOffset;
                // Tile offsets are 0, 0, 1, 2, 0 for i = 0 to 4.
                if ((tileOffset = i - 1) < 0) tileOffset = 0;
            		if (tileOffset > 2) {
                	tileOffset = 0;
								}
                int factor;
								factor = i * 2 - 5;
								factor = factor << 4;
            		if (i > 0 && i < 3) factor >>= 1;
            		if (i == 0) factor <<= 1;
            		if (i == 1) factor <<= 1;
                // Offsets are multiples, in 1/64, of the vector from (pointX, pointY) to the screen
                // centre (88, 104). The offsets factor are -160, -48, -8, 16 and 80, so the marks run
                // from beyond that point to the opposite side.
                int val = factor * (88 - pointX);
                int offsetX = val >> 6;
                val = factor * (104 - pointY);
                int offsetY = val >> 6;
									drawTile(11 + tileOffset, 88 + offsetX, 104 + offsetY, 3, 0);
            	}
            }
	}

	// Draws the animated tiles on the left and right sides, played by the recorded times.
    private static void drawImpactFlashes(int time, int phase) {
							if (Integrity.checks[1] != checkValue1) return;

      						for (int h = 3; h >= 0; h--) {
      								if (tapTimes[h] > time - 300) {
      										// Slides 0 to 28 pixels over 300 ms. For example, 150
      										// ms after a press gives 14.
      										int da = (time - tapTimes[h]) * 28 / 300;
      										drawTile(168, -da, phase + da, 6, 4);
      								}
      						}

      						for (int h = 3; h >= 0; h--) {
      								if (tapTimes[4 + h] > time - 300) {
      										int da = (time - tapTimes[4 + h]) * 28 / 300;
      										drawTile(168, 176 + da, phase + da, 10, 0);
      								}
      						}

							int ia;
						if (time - lastTapTime > 250)
                   ia = 0;
                else
                   ia = 15 - ((time - lastTapTime)) * 15 / 250;

      						if (nextTapSide == 0) {
      							drawTile(167, 0, phase - ia, 6, 4);
      							drawTile(169, 5, phase - ia, 6, 0);
      						}

      						if (nextTapSide == 1) {
      							drawTile(167, 176, phase - ia, 10, 0);
      							drawTile(170, 171, phase - ia, 10, 0);
      						}

      						if (time < lastMissTime + 500) {
								if (time - lastMissTime > 250)
                   ia = 0;
                else
                   ia = 15 - ((time - lastMissTime)) * 15 / 250;
      							int ba = nextTapSide == 0 ? 162 : 14;
      							drawTile(171, ba, phase - ia, 3, 0);
      						}

	}

	// Handles one key press: a press on the right side raises runSpeed, otherwise it lowers it and starts a cooldown.
    private static void registerHit(int time, boolean left, boolean right) {
      			if (Integrity.checks[3] != checkValue3) return;
            	if (time < lastMissTime + 500)
            	   return;

            	if (firstTapTime < 0)
            	   firstTapTime = time;

				if ((left && nextTapSide == 0) || (right && nextTapSide == 1)) {
						int ca = nextTapSide == 0 ? 0 : 4;
						// Shifts this side's four timestamps down one slot, dropping the oldest,
						// so slot ca holds the newest.
						for (int da = 2; da >= 0; da--) {
								tapTimes[ca + da + 1] = tapTimes[ca + da];
						}
						tapTimes[ca] = time;

            		// runSpeed stays within 1600 * 640 to 1600 * 1920. Every correct press raises it by
            		// 1600 * 480.
            		runSpeed += 1600 * 480;
            		if (runSpeed > (1600 * 1920)) runSpeed = 1600 * 1920;

						lastTapTime = time;
						holdTimer = 336;
						releaseTime = -1;

            // After a press, runSpeed is at least 1600 * 1120, so the sound id runs from 10 at that
            // value to 15 at the cap.
            playSound(10 + (5 * (runSpeed - (1600 * 1120)) / (1600 * 800)), 128, 1);
						// Picks side 0 or 1.
						nextTapSide = (randomNonNegative() & 511) >> 8;
						return;
				}

            	// A wrong press lowers runSpeed and sets lastMissTime, which makes the guard above ignore
            	// input for 500 ms.
            	runSpeed -= 1600 * 800;
            	if (runSpeed < 1600 * 640) runSpeed = 1600 * 640;
      			lastMissTime = time;
				playSound(16, 120, 1);
	}

	// Decays runSpeed by the frame time and returns this frame's increment.
    private static int computeRunDistance(int time) {
			if (Integrity.checks[1] != checkValue1) return 0;
     						int dp = 0;
                int cp = 0;
                // firstTapTime stays -1 until the first correct press, so nothing is earned or
                // decayed before it.
                if (firstTapTime >= 0) {
                   if (holdTimer > 0) {
                      holdTimer -= timeStep;
                      if (holdTimer <= 0)
                         releaseTime = time - ((-holdTimer * frameDelta) / timeStep);
                   }
                   if (holdTimer <= 0 && time > releaseTime) {
                      // After release, runSpeed falls by 1600 per second. Only the part of the frame
                      // after releaseTime counts.
                      if (time - frameDelta >= releaseTime) dp = (1600 * frameDelta) / 1000;
                      else dp = (1600 * (time - releaseTime)) / 1000;
                   }
                   if (runSpeed - dp < (1600 * 640)) dp = runSpeed - (1600 * 640);
                   // Uses the mean of runSpeed across the frame. Since runSpeed can reach 1600 * 1920, a
                   // frameDelta above about 699 overflows the product.
                   cp = (runSpeed - (dp >> 1)) * frameDelta / 1000;
                   runSpeed -= dp;
                }
                return cp;
	}

	// Allocates the array of recorded times.
    private static void allocImpactTimes() {
				if (Integrity.checks[5] != checkValue5) return;
            tapTimes = new int[8];
	}

	// Releases the array of recorded times.
    private static void releaseImpactTimes() {
				if (Integrity.checks[7] != checkValue7) return;
            tapTimes = null;
	}

	// Restores the key records and the related timers to their initial state.
    private static void resetImpactState() {
				if (Integrity.checks[5] != checkValue5) return;
          for (int h = 0; h < 8; h++) {
              // -512 lies outside every 300 ms window, so no flashes show until new presses are
              // recorded.
              tapTimes[h] = (-512);
          }
          runSpeed = 1600 * 640;
          nextTapSide = (randomNonNegative() & 511) >> 8;
          lastTapTime = 0;
          firstTapTime = -1;
          holdTimer = 0;
          releaseTime = 0;
          // With -500, the guard in registerHit accepts input from time 0 onward.
          lastMissTime = -500;
	}

	// Draws a panel with animated corner tiles.
    private static void drawLabelPanel(int y, int h, boolean flag) {
				if (Integrity.checks[5] != checkValue5) return;
				if (flag) graphics.setColor(0xCCCCCC); else graphics.setColor(0xFFFFFF);
				// The first parameter acts as the horizontal centre, with the panel spanning 68
				// pixels either side.
				graphics.fillRect(y - 68, h - 24, 136, 24);int da;
					// Corner tiles cycle through three frames, one every 3000 ms. During the last
					// 500 ms the next frame slides in.
					int part = (da = elapsedTime / 3000) % 3;
	int ca = elapsedTime % 3000;
						drawTile(195 + (part), y - 1, h - 2, 40, 0);
						drawTile(195 + (part), y + 68 - 1, h - 2, 40, 0);
				if (ca > 2500) {
					part = da + 1;
						// Runs from 0 to 4. For example, ca = 2750 gives 2.
						int ba = (ca - 2500) * 5 / 500;
for (int step = 0; step < 4; step++) {
					int offset = step * 20 / 4;
drawClipped(195 + (part) % 3, y - 1, h - 2 - 20 + offset, 24, 63, ba, 0, offset);
drawClipped(195 + (part) % 3,  y + 68 - 1, h - 2 - 20 + offset, 24, 63, ba, 0, offset);
				}

			}

	}

	// Shows a message in the text box at the bottom of the screen.
    private static void showMessage(String message) {
				if (Integrity.checks[4] != checkValue4) return;
            // Places the box so that its lower edge sits about 6 pixels above the screen bottom.
            layoutText(0, message, 11, 13, 154, 207 - getFontHeight(1024) - 6, 2, 0x03,  8, true);
	}

	// Draws a framed white box and its contents.
    private static void drawButtonHighlight() {
		if (Integrity.checks[2] != checkValue2) return;
            graphics.setColor(0xFFFFFF);
        	graphics.fillRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
            graphics.setColor(0xE20A16);
            // drawRect covers width + 1 pixels, so these frames sit exactly 1, 2 and 3 pixels
            // outside the filled box.
            graphics.drawRect(textBoxX - 1, textBoxY - 1, textBoxWidth + 1, textBoxHeight + 1);
            graphics.drawRect(textBoxX - 2, textBoxY - 2, textBoxWidth + 3, textBoxHeight + 3);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(textBoxX - 3, textBoxY - 3, textBoxWidth + 5, textBoxHeight + 5);
            graphics.setColor(0x7F7F7F);
            drawTextLines(textBoxFont, textX, textY, textBoxTopLine);
	}
   // Draws the top progress bar, the avatar and the value text.
    private static void drawStatusBar(int dist, int current, boolean meter) {
			if (Integrity.checks[6] != checkValue6) return;

            // current is a 16.16 fraction. 32768 gives 44, so the bars cover 0 to 44 and 132 to
            // 176, and the avatar and text move out by 44.
            int llng = current * 89 >> 16;
            if (llng > 0) {
               graphics.setColor(0xFFA900);
               graphics.fillRect(0, 11, 88 - llng, 3);
               graphics.fillRect(88 + llng, 11, 176 - (88 + llng), 3);
               graphics.setColor(0xFF0000);
               graphics.fillRect(0, 14, 88 - llng, 3);
               graphics.fillRect(88 + llng, 14, 176 - (88 + llng), 3);
            } else {
               graphics.setColor(0xFFA900);
               graphics.fillRect(0, 11, 176, 3);
               graphics.setColor(0xFF0000);
               graphics.fillRect(0, 14, 176, 3);
            }
            drawTile(19 + athletes[currentColumn].avatarId, 5 - llng, 15, 36, 0);
            String iconText = formatDistance(dist, !meter);
						drawText(iconText, 176 - 5 + llng, 15, 40);
	}

	// Draws two horizontal lines of different colours.
  private static void drawDivider(int y, boolean whiteOnTop) {
			if (Integrity.checks[0] != checkValue0) return;
      graphics.setColor(0xffffff);
   		drawHLine(0, whiteOnTop ? y : y+1, 176);
   		graphics.setColor(0xe20a16);
   		drawHLine(0, whiteOnTop ? y+1 : y, 176);
	}

	// Draws a two-line entry: the name on one line, the icon, price and extra text on the other.
   private static void drawResultRow(String category, int colorPair, int itemId, int cost, String ownedText, int y) {
		if (Integrity.checks[2] != checkValue2) return;
			String price;
			int h = (getFontHeight(0)*3)>>1;
            graphics.setColor(0xe20a16);
            drawHLine(0, y, 176);
            y++;
      			drawHLine(0, y + (h<<1) + 1, 176);
            graphics.setColor(0xffffff);
						drawHLine(0, y + (h<<1), 176);
         				graphics.setColor(0xffffff);
            graphics.fillRect(0, y, 176, h);
            graphics.setColor(colorPair);
            drawText(0, category, 11, y + h - (getFontHeight(0) >> 1), 36);

            y = y + h;

            graphics.setColor(screenMode != 9 && screenMode != 11 ? 0xFFA900 : 0xBFBFBF);
            graphics.fillRect(0, y, 176, h);

            // y becomes the lower edge of an 11-pixel span centred in the band. For example, h =
            // 18 gives h - 3.
            y += (h - ((h - 11) >> 1));
            drawTile(itemId, 11, y, 36, 0);

            // A cost of -1 means no price is drawn.
            if (cost != -1) {
            	price = new StringBuffer().append(cost).append('p').toString();
            	drawText(price, 34, y, 36);
            	}
            	if (ownedText != null) drawText(ownedText, 165, y, 40);
	}


    private static void drawTitleBar(int icon, String text, boolean align) {
        if (checkValue6 != Integrity.checks[6]) return;

        fillGradientRect(0, 0, 176, 31, 16777215, 12566463, 16);

        if (icon != -1) {
            drawTile(icon, 0, 0, 20, 0);
        }

        if (text != null) {
            graphics.setColor(16777215);
            // (31 - font height) >> 1 centres the text in the 31-pixel bar. With align true it is
            // centred at x 88; otherwise it is placed against x 171.
            drawText(1024, text, align ? 88 : 171, 31 - getFontHeight(0) >> 1, align ? 17 : 24);
        }

        graphics.setColor(8355711);
        drawHLine(0, 28, 176);
        graphics.setColor(16777215);
        drawHLine(0, 29, 176);
        graphics.setColor(screenMode == 9 ? 12566463 : 16754944);
        drawHLine(0, 30, 176);
    }

    private static void drawStarBurst(int tick, int yOff, boolean mode) {
        if (checkValue6 != Integrity.checks[6]) {
            return;
        }

        if (!ready) {
            return;
        }

        int savedCamX = cameraX;
        int savedAngleOff = cameraHeight;
        int savedConfig = cameraZ;
        int savedCamY = cameraPitch;

        // The camera values and the active table are saved here and restored later. Callers keep
        // their own projection state.
        int[] savedYHeight = activeTable;
        int savedBond1 = pointCount;

        activeTable = skyBands;
        pointCount = 19;
        cameraX = 0;
        cameraHeight = 3000 + yOff;
        cameraZ = -2400;
        cameraPitch = 6400;

        paintSkyGradient();

        graphics.setColor(16777215);

        // Rays are placed 3840 apart from x = -7680 and scroll with tick. Each one runs from depth
        // 5888 to 512 and is drawn three times, one pixel apart, for thickness.
        for (int num = -7680 - tick % 3840; num < 7680; num += 3840) {
            projectPoint(num, 0, 5888);

            int startX = projectedX >> 8;
            int startY = projectedY >> 8;

            projectPoint(num, 0, 512);

            int endX = projectedX >> 8;
            int endY = projectedY >> 8;

            graphics.drawLine(startX, startY, endX - 1, endY);
            graphics.drawLine(startX, startY, endX, endY);
            graphics.drawLine(startX, startY, endX + 1, endY);
        }

        // The table is put back before the tile pass, so the tiles below use the caller's table
        // while the camera overrides stay in force until the end.
        activeTable = savedYHeight;
        pointCount = savedBond1;

        int target = 3072;

        if (mode) {
            // target goes 3072 -> 2176 -> 1280 -> 384, so exactly three tiles are drawn, at depths
            // 2560, 1664 and 768. Each sits at an x in -10000..9999.
            while (target > 768) {
                target -= 768;
                target -= 128;

                projectPoint(absoluteValue(hashInt(target >> 3) - tick) % 20000 - 10000, 0, target + 384);

                drawTile(140, projectedX >> 8, projectedY >> 8, 33, 0);
            }
        }

        cameraX = savedCamX;
        cameraHeight = savedAngleOff;
        cameraZ = savedConfig;
        cameraPitch = savedCamY;
    }

    private static int interpolate(int startValue, int endValue, int position, int range) {
        if (checkValue0 != Integrity.checks[0]) {
            return 0;
        }

        // Linear blend from startValue at position = 0 to endValue at position = range. Integer division truncates, and range
        // must not be zero. For example, (47, 153, 625, 1250) gives 100. A position outside 0..range
        // extrapolates.
        return (startValue * (range - position) + endValue * position) / range;
    }

    private static void replaceValue(int[] sprite, int o, int n) {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }

        int num = sprite.length;

        // Only odd indices 1, 3, 5, ... are compared and replaced. Every match is replaced, not
        // just the first.
        for (int i = 1; i < num; i += 2) {
            if (sprite[i] == o) {
                sprite[i] = n;
            }
        }
    }

    private static void replacePairs(int[] sprite, int[] pairs, int offset, int length) {
        if (checkValue0 != Integrity.checks[0]) {
            return;
        }

        // Reads length (old, new) pairs starting at pairs[offset]. They are applied in order, so a
        // later pair can replace a value written by an earlier one.
        for (int i = offset; i < length * 2 + offset; i += 2) {
            replaceValue(sprite, pairs[i], pairs[i + 1]);
        }
    }

    private static void initParticles() {
        if (checkValue6 != Integrity.checks[6]) {
            return;
        }

        particles = new int[2000];

        for (int i = 0; i < 2000; i += 1) {
            particles[i] = 0;
        }

        particleCursor = 0;
        particleClock = 0;
        activeParticles = 0;
        particleOffsetX = 0;
        particleOffsetY = 0;
    }

    private static void releaseParticles() {
        if (checkValue1 != Integrity.checks[1]) {
            return;
        }

        particles = null;
    }

    private static void clearParticleLife() {
        if (checkValue5 != Integrity.checks[5]) {
            return;
        }

        // This frees every slot by zeroing its type. Positions and lives are left as they were.
        for (int i = 0; i < 2000; i += 10) {
            particles[i + 4] = 0;
        }

        activeParticles = 0;
    }

    private static void setOffset(int x, int y) {
        if (checkValue4 != Integrity.checks[4]) {
            return;
        }

        // This offset is added only when drawing types 2 and 7.
        particleOffsetX = x;
        particleOffsetY = y;
    }

    // Each particle takes 10 ints: x, y, vx, vy, type, remaining life, gravity, then type-specific data.
    private static void updateParticles() {
        if (checkValue0 != Integrity.checks[0]) return;
        if (activeParticles == 0) return;

        particleClock += frameDelta << 8;

        while (particleClock >= 256 * 50) {
            for (int i = 0; i < 2000; i += 10) {
                if (particles[i + 4] != 0) {
                    particles[i + 5] -= 256 * 50;

                    if (particles[i + 5] <= 0) {
                        particles[i + 4] = 0;

                        activeParticles--;
                    } else {
                        // The scaling by 1 << 8 and back cancels out, so each step adds vx to x
                        // and vy to y, and then adds the gravity in slot 6 to vy.
                        particles[i] += ((particles[i + 2] * (1 << 8)) >> 8) * (1 << 8) >> 8;
                        particles[i + 1] += ((particles[i + 3] * (1 << 8)) >> 8) * (1 << 8) >> 8;
                        particles[i + 3] += (particles[i + 6] * (1 << 8)) >> 8;

                        if (particles[i + 4] == 1) {
                            if (particles[i + 1] > particles[i + 7]) {
                                particles[i + 1] = particles[i + 7];
                                particles[i + 2] = 0;
                            }
                        }
                        if (particles[i + 4] == 7) {
                            if (particles[i + 1] > particles[i + 7]) {
                                particles[i + 1] = particles[i + 7];
                            }
                        }
                        if (particles[i + 4] == 2) {
                            // For type 2, slot 7 is a start delay. It begins negative, rises by
                            // one step per step, and the particle is drawn only once it reaches
                            // zero.
                            particles[i + 7] += 256 * 50;
                        }
                        if (particles[i + 4] == 8) {
                            // Type 8 rises, since y shrinks upward, past the level in slot 7 and
                            // is then moved back to the origin in slots 8 and 9 with its gravity
                            // cleared. Only particles with gravity 0 are drawn.
                            if (particles[i + 1] < particles[i + 7]) {
                                particles[i] = particles[i + 8];
                                particles[i + 1] += particles[i + 9] - particles[i + 7];
                                particles[i + 6] = 0;
                            }
                        }
                    }
                }
            }

            particleClock -= 256 * 50;
        }

        for (int i = 0; i < 2000; i += 10) {
            if (particles[i + 4] != 0) {
                switch (particles[i + 4]) {
                    case 1:
                        int size = particles[i + 9];
                        graphics.setColor(particles[i + 8]);
                        graphics.fillRect((particles[i] >> 8) - (size >> 1), (particles[i + 1] >> 8) - (size >> 1), size, size);
                        break;

                    case 2:
                        if (particles[i + 7] >= 0) {
                            // Here particleClock holds only the leftover below one step (0..12799),
                            // so the tile index moves from 179 as that fraction grows against the
                            // remaining life.
                            int idx = 179 + (((particleClock * 3) << 8) / particles[i + 5] >> 8);
                            drawTile(idx, particleOffsetX + (particles[i] >> 8), particleOffsetY + (particles[i + 1] >> 8), 3, 0);
                        }
                        break;

                    case 3:
                        graphics.setColor(particles[i + 7]);
                        graphics.fillRect((particles[i]) >> 8, (particles[i + 1]) >> 8, particles[i + 8], particles[i + 9]);
                        break;

                    case 5:
                        int x1 = particles[i] + ((sinTable[((worldTime >> 3) + i) % 360] * 320) >> 12);
                        int y1 = particles[i + 1] + ((sinTable[((worldTime >> 2) + i * 3) % 360] * 320) >> 12) - 53248;
                        int x2 = particles[i] + ((sinTable[((worldTime >> 2) + i * 7 + 35) % 360] * 320) >> 12);
                        int y2 = particles[i + 1] - ((sinTable[((worldTime >> 2) + i * 6 + 197) % 360] * 320) >> 12) - 53248;
                        int x3 = particles[i] + ((sinTable[((worldTime >> 3) + i * 31 + 124) % 360] * 320) >> 12);
                        int y3 = particles[i + 1] + ((sinTable[((worldTime >> 3) + i * 69 + 230) % 360] * 320) >> 12) - 53248;

                        graphics.setColor(particles[i + 7]);
                        fillTriangle(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8, x3 >> 8, y3 >> 8);
                        break;

                    case 6:
                        graphics.setColor(16777215);
                        graphics.fillRect(particles[i] >> 8, particles[i + 1] >> 8, 1, 1);
                        break;

                    case 7:
                        int size2 = particles[i + 9];
                        graphics.setColor(particles[i + 8]);
                        graphics.fillRect(particleOffsetX + ((particles[i]) >> 8) - (size2 >> 1), particleOffsetY + ((particles[i + 1]) >> 8) - (size2 >> 1), size2, size2);
                        break;

                    case 8:
                        if (particles[i + 6] == 0) {
                            // result2 runs from 0 at the origin height (slot 9) to 512 at the
                            // level in slot 7. The first half blends the first colour into the
                            // second, and the second half blends the second into the third.
                            int result2 = ((particles[i + 9] - particles[i + 1]) << 9) / (particles[i + 9] - particles[i + 7]);
                            int col = 0;
                            int shiftH = (sinTable[((worldTime >> 2) + hashInt(i)) % 360] >> 4);

                            int[] colors = {16777215, 16772642, 11748099};

                            col = result2 < 256
                                    ? blendColors(colors[0], colors[1], result2)
                                    : blendColors(colors[1], colors[2], result2 - 256);

                            graphics.setColor(col);

                            graphics.fillRect(((particles[i] + shiftH) >> 8), (particles[i + 1]) >> 8, 2, 2);
                        }
                        break;
                }
            }
        }
    }

    private static void spawnSparks(int x, int y, int scale, int type) {
        if (checkValue4 != Integrity.checks[4]) return;

        int particlesPerEffect = 24;

        for (int i = 0; i < particlesPerEffect; i++) {
            particles[particleCursor + 0] = x << 8;
            particles[particleCursor + 1] = y << 8;
            particles[particleCursor + 2] = (256 + (randomNonNegative() % 768)) * scale >> 8;
            particles[particleCursor + 3] = (-1024 - (randomNonNegative() % 2048)) * scale >> 8;
            particles[particleCursor + 4] = 1;
            // 768000000 / 12800 = 60000 steps. In practice these particles end when the ring
            // cursor reuses their slot.
            particles[particleCursor + 5] = 768000000;
            particles[particleCursor + 6] = (1 << 8);
            particles[particleCursor + 7] = (y << 8) + (randomNonNegative() % 6) * (1 << 8);

            // vy lies in (-3072 * scale >> 8, -1024 * scale >> 8], so speedShade falls in 0..255 and the
            // green channel in 66..193. scale must be at least 1, or the divisor (2048 * scale) >>
            // 8 is zero.
            int speedShade = -((particles[particleCursor + 3] + (1024 * scale >> 8)) << 8) / ((2048 * scale) >> 8);
            int red = ((randomNonNegative() & 1) == 0) ? (50) : (speedShade >> 1);

            particles[particleCursor + 8] = red << 16 | (66 + (speedShade >> 1)) << 8;
            particles[particleCursor + 9] = type;

            // particleCursor is a ring cursor counted in ints. It always moves by 10 and wraps at 2000,
            // which gives 200 slots, so new effects overwrite the oldest slots.
            particleCursor += 10;

            if (particleCursor >= 2000) {
                particleCursor = 0;
            }

            activeParticles++;
        }
    }

    private static void spawnDust(int x, int y, int scale, int range) {
        if (checkValue1 != Integrity.checks[1]) return;

        int particlesPerEffect = 90;

        for (int i = 0; i < particlesPerEffect; i++) {
            particles[particleCursor + 0] = x << 8;
            particles[particleCursor + 1] = y << 8;
            particles[particleCursor + 2] = ((500 + randomNonNegative() % 350) * scale) >> 8;
            particles[particleCursor + 3] = (-1024 - (randomNonNegative() % 2048)) * scale >> 8;
            particles[particleCursor + 4] = 7;
            particles[particleCursor + 5] = 768000000;
            particles[particleCursor + 6] = (1 << 8);
            particles[particleCursor + 7] = (y << 8) + (randomNonNegative() % 6) * (1 << 8);

            int dist = randomNonNegative() % 256;

            particles[particleCursor + 8] = blendColors(14593636, 8868639, dist);
            // range must be positive. The size is 1..range.
            particles[particleCursor + 9] = (randomNonNegative() % (range)) + 1;

            particleCursor += 10;

            if (particleCursor >= 2000) {
                particleCursor = 0;
            }

            activeParticles++;
        }
    }

    private static void spawnRing(int x, int y, int scale) {
        if (checkValue7 != Integrity.checks[7]) return;

        int particlesPerEffect = 16;

        for (int i = 0; i < particlesPerEffect; i++) {
            for (int j = 0; j < 2; j++) {
                // The angle steps by 360 / 16 in integer math, starting at 270. When j is 1 it
                // adds 180, so each i places two opposite points, 32 particles in all.
                int angle = 270 + (360 * i / particlesPerEffect);

                if ((j & 1) == 1) {
                    angle += 360 / 2;
                }

                int cosA = sinTable[angle % 360];
                int sinA = -sinTable[(angle + 360 / 4) % 360];

                particles[particleCursor + 0] = (x << 8) + ((cosA * scale) >> 7);
                particles[particleCursor + 1] = (y << 8) + ((sinA * scale) >> 7);
                particles[particleCursor + 2] = 0;
                particles[particleCursor + 3] = 0;
                particles[particleCursor + 4] = 2;
                particles[particleCursor + 5] = (150 + (i * 50)) << 8;
                particles[particleCursor + 6] = 0;
                // Particle i waits i steps and then shows for three steps. With i = 2 the life is
                // 250 << 8 = 64000, which lasts 5 steps, and the delay -25600 reaches 0 after 2
                // steps.
                particles[particleCursor + 7] = -((i * 50) << 8);

                particleCursor += 10;

                if (particleCursor >= 2000) {
                    particleCursor = 0;
                }

                activeParticles++;
            }
        }
    }

    private static void spawnStars(int x, int y) {
        if (checkValue0 != Integrity.checks[0]) return;

        int particlesPerEffect = 32;

        for (int i = 0; i < particlesPerEffect; i++) {
            particles[particleCursor + 0] = x << 8;
            particles[particleCursor + 1] = y << 8;
            particles[particleCursor + 2] = 400 + randomNonNegative() % (1000 - 100);
            particles[particleCursor + 3] = -(256 * 2) - (randomNonNegative() % 4000);
            particles[particleCursor + 4] = 3;
            // (250..505) << 8 lives for 5 to 11 steps.
            particles[particleCursor + 5] = (250 + (randomNonNegative() & 255)) << 8;
            particles[particleCursor + 6] = 0;

            int shade = 63 + (randomNonNegative() & 127);

            particles[particleCursor + 7] = (shade) << 16 | (shade) << 8 | (shade);
            particles[particleCursor + 8] = 1 + (randomNonNegative() % 2);
            particles[particleCursor + 9] = 1 + (randomNonNegative() % 2);

            particleCursor += 10;

            if (particleCursor >= 2000) {
                particleCursor = 0;
            }

            activeParticles++;
        }
    }

    private static void spawnConfetti() {
        if (checkValue1 != Integrity.checks[1]) return;

        int particlesPerEffect = 40;

        for (int i = 0; i < particlesPerEffect; i++) {
            // The spawn area is 176 x 208 pixels in 8.8 form (45056 and 53248). Type 5 is later
            // drawn 53248 higher, which is one screen height up.
            particles[particleCursor + 0] = randomNonNegative() % 45056;
            particles[particleCursor + 1] = randomNonNegative() % 53248;
            particles[particleCursor + 2] = 0;
            particles[particleCursor + 3] = 210;
            particles[particleCursor + 4] = 5;
            particles[particleCursor + 5] = 768000000;

            int shift = randomNonNegative() % 3;
            // shift is 0..2 and is post-incremented between channels. For shift 0 the colour is r
            // = 255, g = 64 + 127 = 191, b = 128 + 63 = 191.
            int r = (shift % 3 << 6) + (255 >> shift++ % 3);
            int g = (shift % 3 << 6) + (255 >> shift++ % 3);
            int b = (shift % 3 << 6) + (255 >> shift % 3);

            particles[particleCursor + 7] = r << 16 | g << 8 | b;

            particleCursor += 10;

            if (particleCursor >= 2000) {
                particleCursor = 0;
            }

            activeParticles++;
        }
    }

    private static void spawnRain(int x, int y, int numElements) {
        if (checkValue3 != Integrity.checks[3]) return;

        int particlesPerEffect = numElements;

        for (int i = 0; i < particlesPerEffect; i++) {
            particles[particleCursor + 0] = (x << 8) + ((randomNonNegative() & 7) << 8);
            particles[particleCursor + 1] = (y << 8) + ((randomNonNegative() & 7) << 8);
            particles[particleCursor + 2] = -200 - (randomNonNegative() & 511);
            particles[particleCursor + 3] = -100 - (randomNonNegative() & 63);
            particles[particleCursor + 4] = 6;
            particles[particleCursor + 5] = (256 + (randomNonNegative() & 1023)) << 8;
            particles[particleCursor + 6] = 20;

            particleCursor += 10;

            if (particleCursor >= 2000) {
                particleCursor = 0;
            }

            activeParticles++;
        }
    }

    private static void placeMarker(int x, int y, int z, int direction) {
        if (checkValue5 != Integrity.checks[5]) return;

        int particlesPerEffect = 40;

        for (int i = 0; i < particlesPerEffect; i++) {
            if (direction == 0) {
                particles[particleCursor + 2] = -128 + (randomNonNegative() & 255);
            } else {
                particles[particleCursor + 2] = 16 + (randomNonNegative() & 255);

                if (direction < 0) {
                    particles[particleCursor + 2] = -particles[particleCursor + 2];
                }
            }

            particles[particleCursor + 3] = -512 - (randomNonNegative() & 1023);
            particles[particleCursor + 8] = (x - 1 + (randomNonNegative() % 3)) << 8;
            particles[particleCursor + 9] = y << 8;
            particles[particleCursor + 0] = particles[particleCursor + 8];
            particles[particleCursor + 1] = particles[particleCursor + 9];
            particles[particleCursor + 4] = 8;
            // (40000..44999) << 8 lives for 800..900 steps.
            particles[particleCursor + 5] = (40000 + randomNonNegative() % 5000) << 8;
            particles[particleCursor + 6] = 0;

            // y is moved ahead by vy times a random 0..255. Particles moved further than (y - z) *
            // 16 get gravity -1, so they are never drawn and their vy decreases each step.
            int dy = particles[particleCursor + 3] * (randomNonNegative() & 255);

            particles[particleCursor + 1] += dy;

            if (dy < ((y - z) * 16)) {
                particles[particleCursor + 6] = -1;
            }

            particles[particleCursor + 7] = z << 8;

            particleCursor += 10;

            if (particleCursor >= 2000) {
                particleCursor = 0;
            }

            activeParticles++;
        }
    }

    private static void resetIntro() {
        if (checkValue6 != Integrity.checks[6]) return;

        introTime = 0;

        playSound(0, 128, 1);
    }

    private static void drawIntro() {
        if (checkValue4 != Integrity.checks[4]) return;

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);

        // Before introTime 1150 only the static tiles show. After that, ff drives three ramps: cf2
        // slides the logo in from x = 176 over ff 1300..2100 (and out to -w after 7300), cf1
        // widens it from 47 to 153 over ff 2800..4050, and cf3 moves the first tile over ff
        // 4000..4500.
        if (introTime < 1150) {
            drawTile(134, 88, 207 - getFontHeight(1024) - 4 - 11 - 2, 33, 0);
            drawTile(135, 88, 207 - getFontHeight(1024) - 4 - 11 - 2 >> 1, 3, 0);
        } else {
            int ff = introTime - 1150;
            ff = ff < 0 ? 0 : ff;

            drawStarBurst(ff * ff / 1400, 0, true);
            int cf1 = ff - 2800;
            cf1 = cf1 > 1250 ? 1250 : cf1;
            cf1 = cf1 < 0 ? 0 : cf1;
            int cf2 = ff > 7300 ? ff - 7300 : ff - 1300;
            cf2 = cf2 > 800 ? 800 : cf2;
            cf2 = cf2 < 0 ? 0 : cf2;
            int cf3 = ff - 4000;
            cf3 = cf3 > 500 ? 500 : cf3;
            cf3 = cf3 < 0 ? 0 : cf3;

            int w = interpolate(47, 153, cf1, 1250);
            int h = interpolate(36, 36, cf1, 1250);

            int x = ff > 7300
                    ? interpolate(88 - (w >> 1), -w, cf2, 800)
                    : interpolate(176, 88 - (w >> 1), cf2, 800);
            int y = 104 - (h >> 1) - 18;

            int x0 = x + interpolate(14, 14, cf3, 500);
            int y0 = y + interpolate(13, 0, cf3, 500);

            int x1 = x + interpolate(0, 0, cf1, 1250);
            int y1 = y + interpolate(9, 9, cf1, 1250);
            int x2 = x + interpolate(12, 72, cf1, 1250);
            int y2 = y + interpolate(9, 9, cf1, 1250);
            int x3 = x + interpolate(14, 119, cf1, 1250);
            int y3 = y + interpolate(3, 3, cf1, 1250);

            int ox = 2;

            // Tiles 136..138 are clipped to the left of x3 + 15. The clip is reset to the full 176
            // x 208 screen before tile 139 is drawn.
            setClipRect(0, 0, x3 + 17 - ox, 208);
            drawTile(136, x0, y0, 20, 0);
            drawTile(137, x1, y1, 20, 0);
            drawTile(138, x2, y2, 20, 0);
            setClipRect(0, 0, 176, 208);
            drawTile(139, x3, y3, 20, 0);
        }

        // After introTime 9250 the intro sends a key press to the instance on every frame, with
        // code dataTable[4] - 50.
        if (introTime > 9250) {
            instance.keyPressed(dataTable[4] - 50);
        }

        introTime += timeStep;
    }

    private static void checkIdleTimeout() {
        if (checkValue5 != Integrity.checks[5]) return;

        // If worldTime has gone backwards, lastPulse is pushed 1000 earlier so the next check
        // fires at once.
        if (lastPulse > worldTime) {
            lastPulse = worldTime - 1000;
        }

        // repaintNow runs at most once per 100 units of worldTime.
        if (worldTime - lastPulse > 100) {
            repaintNow();
            lastPulse = worldTime;
        }
    }

    private static void drawLoadingDots() {
        if (checkValue6 != Integrity.checks[6]) return;

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);

        // The dots advance only on frames where worldTime is a multiple of 3. Out-of-range phases
        // restart at 0.
        if (worldTime % 3 == 0) {
            fadeTimer++;
        }

        if (fadeTimer > 3 || fadeTimer < 0) {
            fadeTimer = 0;
        }

        drawStarBurst(worldTime, 0, false);

        graphics.setColor(16777215);
        outlineColor = 0;

        if (fadeTimer == 0) {
            // The x position is always centred on the bare label width, so adding dots does not
            // shift the text.
            drawText(1024, labels[40], 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        } else if (fadeTimer == 1) {
            drawText(1024, labels[40] + ".", 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        } else if (fadeTimer == 2) {
            drawText(1024, labels[40] + "..", 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        } else if (fadeTimer == 3) {
            drawText(1024, labels[40] + "...", 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        }
    }

    private static void clearSelection() {
        if (checkValue0 != Integrity.checks[0]) return;

        selectedLane = -1;
    }

    private static void drawMenu() {
        if (checkValue2 != Integrity.checks[2]) return;

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);

        if (menuIds[menuDepth] == 18) {
            menuListShown = false;
        }

        // While a transition runs without menuPrepared, only the cleared background is drawn.
        if (!menuPrepared && promptActive) {
            return;
        }

        drawTitleBar(-1, menuIds[menuDepth] == 0 ? null : labels[menuTitleLabel], true);

        if (menuPrepared) {
            if (menuIds[menuDepth] == 0) {
                // A negative selectedLane, as set by clearSelection, restarts the slide on the next
                // frame.
                if (selectedLane < 0) {
                    selectedLane = worldTime;
                }

                int tt = worldTime - selectedLane;
                int ppx = 0;

                // ppx goes from 165 at tt = 0 down to 0 at tt = 700 and stays 0 after that.
                if (tt < 700) {
                    ppx = 153 + interpolate(12, -153, tt, 700);
                }

                drawTile(0, 88 + ppx, 0, 17, 0);
            }
        }

        if (!sessionRunning || !gameActive && sessionRunning) {
            if (!promptActive && !introActive && (menuType == MNU_NORMAL || menuType == MNU_NAMES)) {
                if (menuType == MNU_NAMES && nameEntryMode == 2) {
                    graphics.setColor(16754944);
                } else {
                    graphics.setColor(14813718);
                }

                // The highlight bar starts one pixel above highlightY and is one pixel taller than
                // the font.
                graphics.fillRect(0, highlightY - 1, 176, highlightY + getFontHeight(0) - highlightY + 1);
            }
        }

        if (!promptActive || menuIds[menuDepth] != 0) {
            graphics.setColor(screenMode == 9 ? 12566463 : 16754944);
        }

        // The footer starts at 207 - font height - 4. It has three separator lines and then a
        // gradient down to the bottom edge at 208.
        drawHLine(0, 207 - getFontHeight(1024) - 4, 176);
        graphics.setColor(16777215);
        drawHLine(0, 207 - getFontHeight(1024) - 4 + 1, 176);
        graphics.setColor(8355711);
        drawHLine(0, 207 - getFontHeight(1024) - 4 + 2, 176);
        graphics.setColor(12566463);
        fillGradientRect(0, 207 - getFontHeight(1024) - 4 + 3, 176, 208 - (207 - getFontHeight(1024) - 4) - 3, 12566463, 8355711, 8);
    }


   // Full-screen canvas holding the game's menus, events and the medal ceremony.
   // Every method first compares one of the check values with the runtime table
   // and does nothing when they differ.
	public static int animLength;

	private static void initColorMenu() {
		if (checkValue7 != Integrity.checks[7]) {
			return;
		}
		fadeTimer = 0;
		selectedLane = 0;
		// This is the number of whole rows that fit between y 37 and the soft-key area, used as
		// the page size when scrolling. Rows of 15 px and a 20 px soft-key area give (207 - 20 -
		// 37) / 15 = 10.
		colorMenuRowCount = (207 - getFontHeight(1024) - 37) / getFontHeight(0);
		// There are seven rows: row 0 is the confirm item, and rows 1 to 6 edit athletes 0 to 5.
		for (int i = 0; i < 6; i++) {
			// settings[4] marks that the player colours were saved before
			if (settings[4] == 1) {
				athletes[i].avatarId = settings[5 + i];
			} else {
				athletes[i].avatarId = i % 16;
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
		drawMenu();
		int rowHeight = getFontHeight(0) + 0;
		int row = selectedLane;
		// Draws from the first visible row until the next row would reach the soft-key area or all
		// 7 rows are shown.
		for (int y = 37; y <= 207 - getFontHeight(1024) - (getFontHeight(0) + 0) && row < 7; y += getFontHeight(0), row++) {
			if (row == fadeTimer) {
				graphics.setColor(14813718);
				graphics.fillRect(0, y, 176, getFontHeight(0));
				graphics.setColor(16777215);
			} else {
				graphics.setColor(8355711);
			}
			if (row == 0) {
				drawText(0, labels[12], 88, y, 17);
			} else {
				// Rows for athletes beyond startIndex are greyed unless selected.
				if (row > startIndex && row != fadeTimer) {
					graphics.setColor(12566463);
				}
				drawText(0, playerNames[row - 1], 5, y, 20);
				drawTile(19 + athletes[row - 1].avatarId, 161, y + (rowHeight >> 1), 10, 0);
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
		if (colorMenuRowCount < 6) {
			boolean up = false;
			if (fadeTimer > 0) {
				up = true;
			}
			boolean down = false;
			// The down arrow shows while rows remain below. The last first-visible row is 7 -
			// colorMenuRowCount, which is 2 with 5 visible rows.
			if (selectedLane < 7 - colorMenuRowCount) {
				down = true;
			}
			drawScrollArrows(up, down);
		}
	}

	private static void handleColorMenuKey(int keyCode) {
		if (checkValue0 != Integrity.checks[0]) {
			return;
		}
		if (keyMatches(keyCode, 131102)) {
			fadeTimer++;
			// Past the last athlete row the cursor wraps to the confirm row and the list scrolls back
			// to the top.
			if (fadeTimer == 7) {
				fadeTimer = 0;
				selectedLane = 0;
			}
			else if (fadeTimer >= colorMenuRowCount) {
				// When the cursor falls below the window, scroll so it sits on the last visible
				// row. With 5 visible rows, cursor 5 gives first row 1 and shows rows 1 to 5.
				selectedLane = fadeTimer - colorMenuRowCount + 1;
			}
		}
		if (keyMatches(keyCode, 43)) {
			popMenu();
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
				if (fadeTimer >= colorMenuRowCount) {
					selectedLane = fadeTimer - colorMenuRowCount + 1;
				}
			}
			else if (selectedLane == fadeTimer + 1) {
				selectedLane--;
			}
		}
		if (fadeTimer > 0 && fadeTimer < 7) {
			int counter3 = athletes[fadeTimer - 1].avatarId;
			// Colours wrap within 0 to 15 in both directions, matching the i % 16 defaults.
			if (keyMatches(keyCode, 131096) && --counter3 < 0) {
				counter3+= 16;
			}
			if (keyMatches(keyCode, 131098) && ++counter3 == 16) {
				counter3-= 16;
			}
			athletes[fadeTimer - 1].avatarId = counter3;
			// The settings copy is kept in step so saveOptions stores the current choice.
			settings[5 + fadeTimer - 1] = (byte)counter3;
		}
	}

	private static void initScroller() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		layoutText(0, labels[77], 165, 208 + (getFontHeight(0) << 1), true);
		scrollLine = 0;
		// Starts one line height below the bottom edge, since drawScroller draws at 208 - (scrollY
		// >> 16).
		scrollY = -getFontHeight(0) << 16;
		scrollFinished = false;
	}

	private static void drawScroller() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 208);
		drawStarBurst(worldTime, 0, false);
		graphics.setColor(8355711);
		drawTextLines(0, 5, 208 - (scrollY >> 16), scrollLine);
		drawSoftKeys(-1, 66);
		// scroll position is kept in 16.16 fixed point
		scrollY += timeStep * 1024;
		// Once the top line has moved a full line height past the top edge, drawing starts one
		// line later and scrollY is pulled back one line, so the text does not jump.
		if (!scrollFinished && scrollY >> 16 >= 208 + getFontHeight(0)) {
			if (++scrollLine >= lineCount) {
				scrollFinished = true;
				scrollEndTime = worldTime;
			}
			scrollY -= getFontHeight(0) << 16;
		}
		// The screen is left 1000 of worldTime after the last line has scrolled off.
		if (scrollFinished && worldTime - scrollEndTime >= 1000) {
			activateItem(12, 1);
		}
	}

	private static void enterScreen() {
		if (checkValue1 != Integrity.checks[1]) {
			return;
		}
		if (screenMode == SCREEN_ROUND_STANDINGS || screenMode == 7 || screenMode == 8 || screenMode == 9 || screenMode == 10 || screenMode == 11) {
			resetScoreView();
		}
		if (screenMode == 15) {
			int textIndex;
			// Difficulties 0 to 2 pick texts 88 to 90, and 3 and above share text 91.
			if (skillLevel >= 3) {
				textIndex = 91;
			} else {
				textIndex = 88 + skillLevel;
			}
			layoutText(0, labels[textIndex], 5, 37, 165, 207 - getFontHeight(1024) - 37, 5, 6, 8, true);
		}
		if (screenMode == 1) {
			String title = labels[78 + difficulty];
			String holder = boardTexts[0];
			String score;
			if (difficulty == 1) {
				// Records of game type 1 are stored negated, so they are negated back before
				// formatting.
				score = formatDistance(-boardValues[0], true);
			} else {
				score = formatDistance(boardValues[0], false);
			}
			int recordTime = boardValues[30];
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
			String date = formatDate(labels[23]);
			String[] args = {title, score, holder, date};
			layoutText(0, fillPlaceholders(labels[78], args), 5, 37, 165, 207 - getFontHeight(1024) - 37, 5, 6, 8, true);
			playSound(1, 128, 1);
		}
		if (screenMode == 2) {
			layoutText(0, labels[48 + difficulty - 1], 5, 37, 165, 207 - getFontHeight(1024) - 37, 5, 6, 8, true);
		}
		if (screenMode == 3) {
			// The volume is saved before the fade in state 4 lowers it, so it can be restored
			// later.
			savedVolume = settings[1];
			fadeDone = false;
			stopAllSounds();
			int tune = randomNonNegative() % 3;
			if (gameMode != 3) {
				playSound(6 + tune, 128, 1);
			}
			String message;
			if (difficulty == 1) {
				message = replacePlaceholder(labels[85], athletes[currentColumn].playerName, 1);
			} else {
				// round is shown 1-based.
				message = replacePlaceholder(replacePlaceholder(labels[84], athletes[currentColumn].playerName, 1), new StringBuffer().append(attemptIndex + 1).toString(), 2);
			}
			showMessage(message);
		}
		if (screenMode == 6) {
			showMessage(labels[69]);
		}
		if (screenMode == 4) {
			cosCamera = worldTime;
		}
		if (screenMode == SCREEN_RESULT) {
			// Restores the volume if the fade in state 4 was left before it finished.
			if (!fadeDone) {
				setVolume((byte) savedVolume);
				fadeDone = true;
			}
			playSound(2, 128, 1);
		}
		if (screenMode == SCREEN_ROUND_STANDINGS && !resumingSavedGame) {
			// round counts 0 to 2; after the third round the tournament moves to state 7.
			if (++attemptIndex == 3) {
				changeScreen(7);
				playSound(3, 128, 1);
				return;
			}
			startFlight(1);
			startEvent(difficulty, false);
			currentColumn = 0;
		}
	}

	private static void drawTextPage(int titleIndex, int textIndex) {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 208);
		drawTitleBar(titleIndex, labels[textIndex], false);
		graphics.setColor(8355711);
		drawTextLines(textBoxFont, textX, textY, textBoxTopLine);
		if (pageCount > 1) {
			boolean up = false;
			if (scrollLine > 0) {
				up = true;
			}
			boolean down = false;
			if (scrollLine < maxTopLine) {
				down = true;
			}
			drawScrollArrows(up, down);
		}
		graphics.setColor(screenMode == 9 ? 12566463 : 16754944);
		drawHLine(0, 207 - getFontHeight(1024) - 4, 176);
		graphics.setColor(16777215);
		drawHLine(0, 207 - getFontHeight(1024) - 4 + 1, 176);
		graphics.setColor(8355711);
		drawHLine(0, 207 - getFontHeight(1024) - 4 + 2, 176);
		graphics.setColor(12566463);
		// The gradient fills from below the three 1 px lines to the screen bottom at 208.
		fillGradientRect(0, 207 - getFontHeight(1024) - 4 + 3, 176, 208 - (207 - getFontHeight(1024) - 4) - 3, 12566463, 8355711, 8);
	}

	private static void drawRecordPage() {
		if (checkValue4 != Integrity.checks[4]) {
			return;
		}
		drawTextPage(14 + difficulty, 43 + difficulty);
	}

	private static void drawEventRulesPage() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		drawTextPage(14 + difficulty, 65);
	}

	private static void drawUnlockPage() {
		if (checkValue0 != Integrity.checks[0]) {
			return;
		}
		drawTextPage(14 + difficulty, 86);
	}

	private static void renderMenuScreen() {
		if (checkValue4 != Integrity.checks[4]) {
			return;
		}
		drawScoreList();
	}

	private static void renderOverlay() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		drawButtonHighlight();
	}

	private static void drawPlayerResult() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		drawDivider(0, true);
		drawResultRow(athletes[currentColumn].playerName, athletes[currentColumn].isEmpty ? 12566463 : 8355711, 19 + athletes[currentColumn].avatarId, presetResults[currentColumn], resultText, 2);
		// The second box sits below two rows of 1.5 line heights plus 3; 14 px lines give 2 + 21 *
		// 2 + 3 = 47.
		drawDivider(2 + ((getFontHeight(0) * 3 >> 1) * 2 + 3), false);
	}

	private static void loadEvent(int type) {
		if (checkValue0 != Integrity.checks[0]) {
			return;
		}
		switch (type) {
			case 1:
				initSprint();
				return;
			case 2:
				initHammerThrow();
				return;
			case 3:
				loadTables();
				break;
			case 4:
				initJavelinThrow();
				return;
			default:
				break;
		}
	}

	private static void startEvent(int type, boolean firstRound) {
		if (checkValue5 != Integrity.checks[5]) {
			return;
		}
		roundSeed = randomNonNegative();
		resultText = null;
		switch (type) {
			case 1:
				startHeat();
				return;
			case 2:
				startHammerAttempt(firstRound);
				return;
			case 3:
				resetTripleJumpAttempt();
				break;
			case 4:
				startJavelinAttempt(firstRound);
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
				releaseSprint();
				return;
			case 2:
				releaseHammerThrow();
				return;
			case 3:
				unloadTables();
				break;
			case 4:
				releaseJavelinThrow();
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
		if (screenMode == 4 && !fadeDone) {
			if (worldTime - cosCamera > 1600) {
				stopAllSounds();
				setVolume((byte) savedVolume);
				fadeDone = true;
			} else if (settings[1] == 0) {
				fadeDone = true;
			} else {
				int fadedVolume;
				// The fade is linear: savedVolume 100 at 800 ms in gives 100 - 800 * 100 / 1600 =
				// 50.
				if ((fadedVolume = savedVolume - (worldTime - cosCamera) * savedVolume / 1600) < 0) {
					fadedVolume = 0;
					fadeDone = true;
				}
				setVolume((byte) fadedVolume);
			}
		}
		switch (type) {
			case 1:
				updateSprint();
				return;
			case 2:
				updateHammerThrow();
				return;
			case 3:
				updateTripleJump();
				break;
			case 4:
				updateJavelinThrow();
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
				drawSprint();
				break;
			case 2:
				drawHammerThrow();
				break;
			case 3:
				drawTripleJump();
				break;
			case 4:
				drawJavelinThrow();
				break;
			default:
				break;
		}
		if (screenMode == 6) {
			drawButtonHighlight();
		}
	}

	private static void handleEventKey(int keyCode) {
		if (checkValue1 != Integrity.checks[1]) {
			return;
		}
		// Any key during the fade cuts the music at once and restores the saved volume.
		if (screenMode == 4 && !fadeDone) {
			stopAllSounds();
			setVolume((byte) savedVolume);
			fadeDone = true;
		}
		switch (difficulty) {
			case 1:
				handleSprintKey(keyCode);
				return;
			case 2:
				handleHammerThrowKey(keyCode);
				return;
			case 3:
				handleTripleJumpKey(keyCode);
				break;
			case 4:
				handleJavelinThrowKey(keyCode);
				return;
			default:
				break;
		}
	}

	private static void advanceToNextPlayer() {
		if (checkValue1 != Integrity.checks[1]) {
			return;
		}
		int nextState = 3;
		// After the last player, game type 1 goes to state 7. A full field of 6 starts the next
		// round, and any smaller field ends the tournament.
		if (++currentColumn == startIndex) {
			if (difficulty == 1) {
				nextState = 7;
				currentColumn = 0;
			} else if (startIndex == 6) {
				currentColumn = 0;
				nextState = 13;
			} else {
				computerResultsPending = true;
				nextState = 14;
			}
		}
		if (nextState == 3 || nextState == 13) {
			int type = difficulty;
			boolean firstRound = false;
			// firstRound is only true during round 0.
			if (attemptIndex == 0) {
				firstRound = true;
			}
			startEvent(type, firstRound);
		}
		changeScreen(nextState);
	}

	private static void initSky() {
		if (checkValue3 != Integrity.checks[3]) {
			return;
		}
		cachedCameraX = Integer.MIN_VALUE;
		sinCamera = accumulatedMillis;
		skyBands = new int[38];
		cameraX = 0;
		cameraHeight = 3000;
		cameraZ = -2600;
		cameraPitch = 6400;
		// each band holds two screen rows and their colours
		for (int i = 0; i < 9; i++) {
			// Band depths step 896 nearer per band: 6656, 5760, down to -512 at i = 8. The second
			// row of each band is 128 nearer.
			int depth = 6656 - (i * 3 << 8) - (i << 7);
			projectPoint(0, 0, depth);
			skyBands[i << 2] = projectedY << 8;
			// The blend weight is (depth << 8) / 6656, which is 256 for the farthest band and 118
			// at depth 3072.
			skyBands[(i << 2) + 1] = blendColors(11316396, 16777215, (depth << 8) / 6656);
			projectPoint(0, 0, depth - 128);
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
		initParticles();
		bonusPlayed = false;
		oneTimeStepDone = false;
		loadFrameGroup(9);
		activeTable = loadInts(0, 1758, 344, (int[]) null);
		// activeTable holds two ints per point. iconTable keeps the first of each pair as the
		// untransformed input for projectScanlines.
		scanlineCount = pointCount = activeTable.length / 2;
		iconTable = new int[pointCount];
		for (int i = 0; i < pointCount; i++) {
			iconTable[i] = activeTable[i << 1];
		}
		distance = 0;
		// ranking holds athlete indices, and its first three entries are the podium.
		centerY = rankingOrder[0];
		actionPoints = rankingOrder[1];
		bonus = rankingOrder[2];
	}

	private static void unloadCeremony() {
		if (checkValue7 != Integrity.checks[7]) {
			return;
		}
		unloadFrameGroup(9);
		activeTable = null;
		iconTable = null;
		releaseParticles();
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
		distance += frameDelta;
		cameraX = 0;
		cameraHeight = 2304;
		cameraZ = 2304;
		cameraPitch = 3328;
		angularVelocity = 0;
		angle = 0;
		bgOffsetA = 0;
		angularAccel = 0;
		active2 = 0;
		bonusIndex = 0;
		bgFlagC = 1;
		bgLevelB = 1;
		activeRow = 1;
		bgHeightB = 208;
		alertTimer = 208;
		bgFlagB = 208;
		doneMask = -1;
		if (distance < 1000) {
			cameraX = 0;
			cameraHeight = 1536;
			cameraZ = 2304;
			cameraPitch = 3328;
			doneMask = 26;
			return;
		}
		if (distance < 3000) {
			// progress runs 0 to 1024 over the 2000 ms pan, and the table index sweeps 90 to 270.
			// The subtraction binds before the shift, so ease is 0 when that entry is 16384 and
			// 1024 when it is -16384.
			int progress = (distance - 1000 << 10) / 2000;
			int ease = 32768 - (sinTable[((progress * 180 >> 10) + 90) % 360] + 16384) >> 5;
			cameraX = 0;
			cameraHeight = 1536 + (ease * 768 >> 10);
			cameraZ = 2304;
			cameraPitch = 3328;
			// With ease 512 the curtain reaches 0, and with ease 1024 it is 26 - 52 = -26. Any
			// negative height stops drawCeremonyScene from drawing it.
			doneMask = 26 - (ease * 26 >> 9);
			return;
		}
		if (distance < 5000) {
			// Markers are placed once per ceremony; oneTimeStepDone is cleared in loadCeremony.
			if (!oneTimeStepDone) {
				projectPoint(0, 0, 6864);
				// The subtraction binds before the shift, giving (screenX - 54) / 2. The
				// second marker mirrors it across the 176 px width.
				int markerOffset = screenX - 36 - 18 >> 1;
				placeMarker(markerOffset, screenY - 20, 0, 0);
				placeMarker(176 - markerOffset, screenY - 20, 0, 0);
				oneTimeStepDone = true;
			}
			return;
		}
		if (distance < 8000) {
			int elapsed;
			// Each podium step is a 200 ms pause followed by a 1000 ms pose change, and waiting
			// ends 700 ms in.
			if ((elapsed = distance - 5000) >= 200) {
				if (elapsed < 1200) {
					angularAccel = curveOffset((elapsed - 200) * 1000 / 1000, 31, 1);
					bgHeightB = 209;
					if (elapsed > 700) {
						bgFlagC = 0;
					}
				} else {
					angularAccel = 1;
					bgFlagC = 0;
				}
			}
			return;
		}
		if (distance < 11000) {
			// Earlier finishers keep their final pose and stop waiting in every later phase.
			angularAccel = 1;
			bgFlagC = 0;
			int elapsed;
			if ((elapsed = distance - 8000) >= 200) {
				if (elapsed < 1200) {
					active2 = curveOffset((elapsed - 200) * 1000 / 1000, 38, 8);
					alertTimer = 209;
					if (elapsed > 700) {
						bgLevelB = 0;
					}
				} else {
					active2 = 8;
					bgLevelB = 0;
				}
			}
			return;
		}
		if (distance < 14000) {
			angularAccel = 1;
			bgFlagC = 0;
			active2 = 8;
			bgLevelB = 0;
			int elapsed;
			if ((elapsed = distance - 11000) >= 200) {
				if (elapsed < 1200) {
					bonusIndex = curveOffset((elapsed - 200) * 1000 / 1000, 45, 15);
					bgFlagB = 209;
					if (elapsed > 700) {
						activeRow = 0;
					}
				} else {
					bonusIndex = 15;
					activeRow = 0;
				}
			}
			return;
		}
		angularAccel = 1;
		bgFlagC = 0;
		active2 = 8;
		bgLevelB = 0;
		bonusIndex = 15;
		activeRow = 0;
		if (distance < 17000) {
			int cycle;
			// Hops are staggered in a 1000 ms cycle: second place at 0-300, the winner at 250-550
			// and third place at 500-800.
			if ((cycle = (distance - 14000) % 1000) < 300) {
				alertTimer = 209;
			}
			if (cycle >= 250 && cycle < 550) {
				bgFlagB = 209;
			}
			if (cycle >= 500 && cycle < 800) {
				bgHeightB = 209;
			}
			return;
		}
		// Between 17000 and 17400 all three stand still.
		if (distance >= 17400) {
			// spawnConfetti runs once per ceremony; bonusPlayed is cleared in loadCeremony.
			if (!bonusPlayed) {
				spawnConfetti();
				bonusPlayed = true;
			}
			// The hop periods of 1700 and 1930 ms differ, so the two do not stay in step.
			if ((distance - 17400 + 333) % 1700 > 1200) {
				alertTimer = 209;
			}
			if ((distance - 17400) % 1930 > 930) {
				bgFlagB = 209;
				bonusIndex = 15 + curveOffset((distance - 17400) % 1930 - 930, 30, 0);
			}
			// After 32 seconds the ceremony ends in state 11.
			if (distance > 32000) {
				changeScreen(11);
			}
		}
	}

	private static void drawCeremony() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		// The ceremony timeline advances only as it is drawn.
		updateCeremony();
		projectPoint(0, 0, 6400);
		bumperCount = projectedX >> 8;
		finishLine = projectedY >> 8;
		drawCeremonyScene();
		updateParticles();
		// Together these tests mean distance >= 5000. Each name card shows for the first 2600
		// ms of its 3000 ms step.
		if (distance >= 1000 && distance >= 3000 && distance >= 5000) {
			if (distance < 8000) {
				if (distance - 5000 < 2600) {
					String[] args = {"3", athletes[bonus].playerName};
					drawResultRow(fillPlaceholders(labels[54], args), 8355711, 19 + athletes[bonus].avatarId, athletes[bonus].totalScore, null, 0);
					drawDivider((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
				}
				return;
			}
			if (distance < 11000) {
				if (distance - 8000 < 2600) {
					String[] args = {"2", athletes[actionPoints].playerName};
					drawResultRow(fillPlaceholders(labels[54], args), 8355711, 19 + athletes[actionPoints].avatarId, athletes[actionPoints].totalScore, null, 0);
					drawDivider((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
				}
				return;
			}
			if (distance < 14000 && distance - 11000 < 2600) {
				String[] args = {"1", athletes[centerY].playerName};
				drawResultRow(fillPlaceholders(labels[54], args), 8355711, 19 + athletes[centerY].avatarId, athletes[centerY].totalScore, null, 0);
				drawDivider((getFontHeight(0) * 3 >> 1) * 2 + 3, false);
			}
		}
	}

	private static void drawCeremonyScene() {
		if (checkValue2 != Integrity.checks[2]) {
			return;
		}
		projectScanlines(iconTable, activeTable);
		fillGradientRect(0, (activeTable[0] >> 16) - 208, 176, 208, 0, 3612256, 20);
		paintSkyGradient();
		projectPoint(0, 0, 23552);
		// activeTable[0] >> 16 is the integer part of a 16.16 value, and the stand is drawn only
		// while it is positive.
		if (activeTable[0] >> 16 > 0) {
			drawBackdrop(projectedX >> 8, (activeTable[0] >> 16) + 1, skillLevel + 1, true);
		}
		for (int i = 0; i < 4; i++) {
			// For a non-negative sum, x runs from 220 down to -43 and then wraps, so the sprites
			// drift left and reenter on the right.
			int x = 220 - (hashInt(i + 100) + (((i << 2) + 40) * worldTime >> 12)) % 264;
			projectPoint(0, 0, 22528);
			int frame = 0;
			// Frames alternate every 256 of worldTime, and the i * 69 offset keeps the sprites
			// out of step.
			if ((i * 69 + worldTime >> 8 & 1) == 0) {
				frame = 1;
			}
			drawTile(183 - frame, x, projectedY >> 8, 33, 0);
		}
		projectPoint(0, 0, 17920);
		projectedY >>= 8;
		// Seven pairs are mirrored around x 88, at distances 30, 39 and so on up to 84.
		for (int i = 30; i < 88; i += 9) {
			drawTile(187, 88 - i - hashInt(-i) % 3, projectedY, 40, 0);
			drawTile(187, 88 + i + hashInt(i) % 3, projectedY, 36, 0);
		}
		projectPoint(0, 0, 6864);
		int markerOffset = screenX - 36 - 18 >> 1;
		for (int i = -1; i < 2; i++) {
			drawTile(210, markerOffset - i * 5, screenY, 33, 0);
		}
		for (int i = -1; i < 2; i++) {
			drawTile(210, 176 - markerOffset + i * 5, screenY, 33, 0);
		}
		drawPodiumAthletes(1);
		drawPodium();
		drawPodiumAthletes(0);
		projectPoint(0, 0, 5248);
		drawLabelPanel(-19, projectedY >> 8, false);
		drawLabelPanel(195, projectedY >> 8, false);
		if (doneMask >= 0) {
			// Curtain sprites sit at x -17, 34, 85 and 136.
			for (int x = -17; x < 176; x += 51) {
				drawTile(186, x, 208 - doneMask, 20, 0);
			}
			return;
		}
	}


   /**
    * Each method first compares one Integrity.checks entry with its checkValue field and returns at
    * once on a mismatch (0 for int methods), so the two must change together. sinTable holds 360
    * whole-degree entries scaled by 1 << 14; other angles are degrees in 8.8 fixed point.
    */

    /**
     * Draws the marker for each column whose row value equals row; for row 0, sprite 214 sits 4 px
     * above the podium tops (14, 21 and 7 px, as in drawPodium).
     */
    private static void drawPodiumAthletes(int row) {
        if (Integrity.checks[4] != checkValue4) {
            return;
        }

        // --- Left column ---
        if (bgLevelB == row) {
            if (row == 0) {
                drawTile(214, bumperCount - 36, finishLine - 4 - 14 - 4, 3, 0);
            }
            drawTile(alertTimer, bumperCount - 36 + angle, finishLine - 4 - 7 - active2, 33, 0);
        }

        // --- Middle column ---
        if (activeRow == row) {
            if (row == 0) {
                drawTile(214, bumperCount, finishLine - 4 - 21 - 4, 3, 0);
            }
            drawTile(bgFlagB, bumperCount + distance, finishLine - 4 - 7 - bgOffsetA, 33, 0);
        }

        // --- Right column ---
        if (bgFlagC == row) {
            if (row == 0) {
                drawTile(214, bumperCount + 36, finishLine - 4 - 7 - 4, 3, 0);
            }
            drawTile(bgHeightB, bumperCount + 36 + angularVelocity, finishLine - 4 - 7 - angularAccel, 33, 0);
        }
    }

    /**
     * Podium of 7-px blocks in columns 36 px apart around bumperCount: first place in the middle
     * with three blocks, second left with two, third right with one, each capped by sprite 213 9
     * px higher. The place fields must index athletes.
     */
    private static void drawPodium() {

        if (Integrity.checks[5] != checkValue5) {
            return;
        }

        // Second place: left, two blocks high
        drawTile(211, bumperCount - 36 - 18, finishLine - 4, 20, 0);
        drawTile(212, bumperCount - 36 - 18, finishLine - 4 - 7, 20, 0);
        drawTile(212, bumperCount - 36 - 18, finishLine - 4 - 14, 20, 0);
        drawTile(213, bumperCount - 36 - 18, finishLine - 4 - 14 - 9, 20, 0);
        drawTile(19 + athletes[actionPoints].avatarId, bumperCount - 36, finishLine - 4 - 14 + 1, 17, 0);

        // First place: middle, three blocks high
        drawTile(211, bumperCount - 18, finishLine - 4, 20, 0);
        drawTile(212, bumperCount - 18, finishLine - 4 - 7, 20, 0);
        drawTile(212, bumperCount - 18, finishLine - 4 - 14, 20, 0);
        drawTile(212, bumperCount - 18, finishLine - 4 - 21, 20, 0);
        drawTile(213, bumperCount - 18, finishLine - 4 - 21 - 9, 20, 0);
        drawTile(19 + athletes[centerY].avatarId, bumperCount, finishLine - 4 - 21 + 1, 17, 0);

        // Third place: right, one block high
        drawTile(211, bumperCount - 18 + 36, finishLine - 4, 20, 0);
        drawTile(212, bumperCount - 18 + 36, finishLine - 4 - 7, 20, 0);
        drawTile(213, bumperCount - 18 + 36, finishLine - 4 - 7 - 9, 20, 0);
        drawTile(19 + athletes[bonus].avatarId, bumperCount + 36, finishLine - 4 - 7 + 1, 17, 0);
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

    private static void projectScanlines(int[] depths, int[] screenCoords) {
        if (Integrity.checks[7] != checkValue7) {
            return;
        }
        updateRotationTables();
        int camScreenY = cameraHeight << 4;
        int camScreenZ = cameraZ << 4;
        int deltaY = -cameraHeight;
        for (int index = 0; index < scanlineCount; index++) {
            int deltaZ = depths[index] - cameraZ;
            // The 1 << 12 rotation scale minus >> 8 leaves results scaled by 16, the same as
            // camScreenY and camScreenZ (<< 4).
            int worldY = (deltaY * cosCamera + deltaZ * sinCamera >> 8) + camScreenY;
            int worldZ = (-deltaY * sinCamera + deltaZ * cosCamera >> 8) + camScreenZ;
            // Depth is cut by >> 6 first; anything rounding to 0 or less counts as behind the
            // camera, which also keeps the divisor non-zero.
            if (worldZ - camScreenZ >> 6 > 0) {
                // Result is 16.16 screen y centred on 104 (6815744 = 104 << 16); 27262976 is 416
                // << 16. Only even slots are written, so screenCoords needs 2 * scanlineCount
                // entries.
                screenCoords[index * 2] = 6815744 - (worldY - camScreenY << 10) / (worldZ - camScreenZ >> 6) * 208;
            } else {
                // Behind the camera: push far off screen
                screenCoords[index * 2] = 27262976;
            }
        }
    }

    private static void projectPoint(int x, int y, int z) {
        if (Integrity.checks[3] != checkValue3) {
            return;
        }
        updateRotationTables();

        int camScreenX = cameraX << 4;
        int camScreenY = cameraHeight << 4;
        int camScreenZ = cameraZ << 4;
        int deltaY = y - cameraHeight;
        int deltaZ = z - cameraZ;
        int objectScreenX = x << 4;

        int objectWorldY = (deltaY * cosCamera + deltaZ * sinCamera >> 8) + camScreenY;
        int objectWorldZ = (-deltaY * sinCamera + deltaZ * cosCamera >> 8) + camScreenZ;

        if (objectWorldZ - camScreenZ > 0) {
            // 8.8 screen position around (88, 104), since 22528 = 88 << 8 and 26624 = 104 << 8,
            // with 208 as projection scale. 90112 and 106496 are 352 << 8 and 416 << 8.
            projectedX = 22528 + (objectScreenX - camScreenX << 8) / (objectWorldZ - camScreenZ) * 208;
            projectedY = 26624 - (objectWorldY - camScreenY << 8) / (objectWorldZ - camScreenZ) * 208;
        } else {
            // Point is behind or at camera: move it off screen
            projectedX = 90112;
            projectedY = 106496;
        }

        // Final screen position
        screenX = projectedX >> 8;
        screenY = projectedY >> 8;
    }

    private static void updateRotationTables() {
        if (Integrity.checks[6] != checkValue6) {
            return;
        }
        // Skip if camera position and heading unchanged
        if (cachedCameraX == cameraX &&
                cachedCameraY == cameraHeight &&
                cachedCameraZ == cameraZ &&
                cachedCameraPitch == cameraPitch
        ) return;

        // Camera heading: interpolate sinTable using 8.8 fixed-point 'heading'
        //    Compute lower index and fractional blend (0..255).
        int camIdx = ((cameraPitch >> 8) + 360) % 360;
        int camFrac = cameraPitch & 255;
        cosCamera = (sinTable[(camIdx + 90) % 360] * (256 - camFrac) + sinTable[(camIdx + 91) % 360] * camFrac) >> 10;
        sinCamera = (sinTable[camIdx] * (256 - camFrac) + sinTable[(camIdx + 1) % 360] * camFrac) >> 10;

        // Cache parameters
        cachedCameraX = cameraX;
        cachedCameraY = cameraHeight;
        cachedCameraZ = cameraZ;
        cachedCameraPitch = cameraPitch;
    }


    private static int projectX(int x, int z) {
        if (Integrity.checks[5] != checkValue5) {
            return 0;
        }

        int screenZ = cameraHeight * sinCamera + (z - cameraZ) * cosCamera >> 8;

        if (screenZ > 0) {
            // Whole pixels: 22528 is 88 << 8 and the final >> 8 drops the fraction.
            return 22528 + (x - cameraX << 12) / screenZ * 208 >> 8;
        }
        return 176 * 2; // Beyond visible range

    }

    // Draws image columns along a tilted line; a non-zero amplitude adds a wave
    private static void drawRotatedImage(int image, int centerX, int y, int angle, int amplitude) {
        if (Integrity.checks[2] != checkValue2) {
            return;
        }
        int width = getFrameWidth(image);
        short cos = sinTable[(angle + 90) % 360];
        int sin = -sinTable[(angle + 180) % 360];
        int span = width * (cos < 0 ? -cos : cos) >> 14;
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
                wave = (falloff * sinTable[(hashInt(accumulatedMillis) + (column << 2)) % 360] >> 11) * amplitude >> 16;
            }
            drawClipped(image, segmentStart, (segmentY >> 14) - wave, 20, column - segmentStart, getFrameHeight(image), segmentU >> 14, 0);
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
     * Resets to phase 0. With no earlier round (previousThrowDistance <= 0) the result eases up from
     * score - 1000. score / 100 sets the phase-0 length, so scores below 100 give a zero length
     * that later divisions cannot take.
     */
    private static void startFlight(int score) {
        if (Integrity.checks[0] != checkValue0) {
            return;
        }
        if (previousThrowDistance > 0) {
            scaleStartDistance = previousThrowDistance;
        } else {
            scaleStartDistance = score - 1000;
        }
        throwMeters = score / 100;
        throwDistance = score;
        previousThrowDistance = score;
        flightPhase = 0;
        flightPhaseTime = 0;
        shownDistance = 0;
        throwResultDone = false;
        resultShown = false;
        bonusLevel2 = -1;
        bonusPlayed = false;
        bonusPromptShown = false;
    }

    private static void startLanding(int score) {
        if (Integrity.checks[5] != checkValue5) {
            return;
        }
        startFlight(score);
        // Starts directly in phase 1, skipping the countdown.
        flightPhase = 1;
        clearParticleLife();
    }

    private static int flightDuration(int count) {
        if (Integrity.checks[1] != checkValue1) {
            return 0;
        }
        if (difficulty == 4) {
            // Phase-0 length. (active2 - 92160) >> 8 is the offset from 360 degrees, so
            // active2 92160 gives count * 5. Otherwise 30 per count: score 2500 (count 25)
            // gives 750. Callers divide by this, so throwMeters must be at least 1, and on
            // difficulty 4 the offset at most 8.
            return count * (10 - (active2 - 92160 >> 8) >> 1);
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

    private static void drawFlyingHammer() {
        if (Integrity.checks[1] != checkValue1) {
            return;
        }
        graphics.setColor(0x000000);

        int shakeAngle2 = hashInt(worldTime >> 6) % 200 - 50;
        int shakeAngle3 = hashInt((worldTime + 1000 >> 6) + 1000) % 200 - 50;

        int leftT;
        // Same clock as drawFlyingJavelin and handleFlightKey, starting at hashInt(attackRange) % 1000 and
        // clamped to 0..2300, so gauge and needle move together.
        if ((leftT = flightPhaseTime - hashInt(attackRange) % 1000) < 0) {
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
        drawHammerWire(0, leftX, leftY, (flightPhaseTime * 90 / flightDuration(throwMeters) + 45 + 90) % 360 << 8, shakeAngle2, shakeAngle3, false);
        drawTile(75, leftX, leftY, 3, 0);
    }

    private static void drawLandingHammer(int x, int y) {
        if (Integrity.checks[7] != checkValue7) {
            return;
        }
        graphics.setColor(0);
        drawShadow(x, y);
        if (resultShown) {
            // Counts from when resultShown was set (500 past the midpoint); the angle turns
            // from 225 to 360 degrees and the shake fades over 1000.
            int t = flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000) - 500;
            int angle = 225 + t * 135 / 1000;
            int shakeX = interpolate(hashInt(worldTime >> 6) % 4000 - 2000, 0, t, 1000);
            int shakeY = interpolate(hashInt((worldTime + 1000 >> 7) + 1000) % 4000 - 2000, 0, t, 1000);
            drawHammerWire(0, x, y, angle % 360 << 8, shakeX, shakeY, false);
        } else {
            // 57600 is 225 degrees in 8.8 fixed point; at rest the panel only jitters.
            drawHammerWire(0, x, y, 57600, hashInt(worldTime >> 5) % 400 - 200, hashInt((worldTime + 1000 >> 6) + 1000) % 400 - 200, false);
        }
        drawTile(75, x, y, 3, 0);
    }

    private static void updateFlight() {
        if (Integrity.checks[2] != checkValue2) {
            return;
        }

        flightPhaseTime += frameDelta;
        // flightPhase holds the round phase: 0 countdown, 1 result, 2 finished.
        // flightPhaseTime is the time inside the phase, reset on each change.
        if (flightPhase == 0)
        {
            // bonusPromptShown goes true at a per-round random moment within the first 1000 of phase 0,
            // only when throwMeters > 50 (score 5100 or more).
            if (flightPhaseTime > hashInt(attackRange) % 1000 && throwMeters > 50)
            {
                bonusPromptShown = true;
            }

            if (flightPhaseTime > flightDuration(throwMeters))
            {
                flightPhase = 1;
                flightPhaseTime = 0;
            }
            return;
        }
        if (flightPhase == 1)
        {
            // Phase 1 lasts 6000, or 3000 when screenMode is 14; the 1500/3000 checks below mark
            // its midpoint.
            if (flightPhaseTime > (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 3000 : 6000)) {
                flightPhase = 2;
                if (throwDistance > recordResult && gameMode != 3) {
                    recordResult = throwDistance;
                    showMessage(labels[87]);
                    playSound(5, 160, 1);
                    bonusPlayed = true;
                    // Resetting here makes drawFlight's wait of 2000 count from the record
                    // message.
                    flightPhaseTime = 0;
                }
            }

            switch (difficulty)
            {
                case 2:
                    if (flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000) < 500)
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
                        resultShown = true;
                    }
                    return;
                case 4:
                    if (flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000) < 750)
                    {
                        blinkCounter = 0;
                        return;
                    }
                    blinkCounter++;
                    if (blinkCounter == 1)
                    {
                        spawnSparks(132, 156, 2 << 6, 1);
                        playSound(20, 64, 1);
                        // On difficulty 4 resultShown is set only on that first tick;
                        // difficulty 2 sets it on every tick.
                        resultShown = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawFlight() {
        if (Integrity.checks[1] != checkValue1) {
            return;
        }

        // 74 px times the cosine and sine of bgLevelB: 148 over 1 << 15 against the 1 << 14 table.
        int dirX = 148 * sinTable[((bgLevelB >> 8) + 90) % 360] >> 15;
        int dirY = 148 * -sinTable[((bgLevelB >> 8) + 180) % 360] >> 15;

        switch (flightPhase)
        {
            case 0:
                switch (difficulty)
                {
                    case 2:
                        drawBackdrop(flightPhaseTime / 3, sinTable[(flightPhaseTime * 90 / flightDuration(throwMeters) + 45) % 360] * 208 >> 6, flightPhaseTime * 90 / flightDuration(throwMeters) + 45);
                        drawFlyingHammer();
                        drawBonusPanel();
                        break;
                    case 4: {
                        // endAngle runs from active2 to its mirror about 360 degrees over
                        // phase 0; 315 degrees (80640) ends at 405 degrees (103680).
                        int endAngle = active2 + flightPhaseTime * (92160 + (92160 - active2) - active2) / flightDuration(throwMeters);
                        // The table index is whole degrees minus 90 without wrapping, so both
                        // angles must stay within 90..449 degrees.
                        drawBackdrop(flightPhaseTime * 3 * (active2 - 69120 >> 2) >> 14,
                                -((sinTable[(endAngle >> 8) - 90] - sinTable[(active2 >> 8) - 90]) * 208) >> 5, (endAngle >> 8) + 90);

                        if (flightPhaseTime < flightDuration(throwMeters))
                            drawFlyingJavelin(endAngle >> 8);
                        drawBonusPanel();
                        break;
                    }
                    default:
                        break;
                }
                // Phase 0 fills the bar to throwDistance - 2000; phase 1 continues to
                // throwDistance.
                drawStatusBar(interpolate(0, throwDistance - 2000, flightPhaseTime, flightDuration(throwMeters)), 0, true);
                break;
            case 1: {
                int finishT = flightPhaseTime;
                if (finishT > (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000)) finishT = (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000);

                shownDistance = interpolateValue(scaleStartDistance, throwDistance, finishT, (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000));

                int fadeFinishTimeT = flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000);
                if (fadeFinishTimeT < 0)
                    fadeFinishTimeT = 0;

                // dirX 74 gives (44 - 9) * 500 / 264 = 66 off the shown time.
                if (difficulty == 4)
                    shownDistance -= (44 - (dirX >> 3)) * 500 / 264;
                drawDistanceScale(shownDistance);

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

                        drawLandingHammer(gaugeCenterX, 156 - gaugeCenterY);

                        if (fadeFinishTimeT > 500)
                        {
                            drawTile(90, 88, 156, 6, 0);
                        }
                        break;
                    }
                    case 4:
                        if (flightPhaseTime >= (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000)) {
                            int xPivot = 132 - dirX;
                            int yPivot = 156 - dirY;

                            // The indicator slides in from 208 px back along the direction over
                            // 750, then its wave amplitude shrinks from 680 to 0 over the next
                            // 600.
                            if ((flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000)) < 750) {
                                int right = 208 - (flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000)) * 208 / 750;
                                xPivot = -(right * sinTable[((bgLevelB >> 8) + 90) % 360] >> 12) + 132 - dirX;
                                yPivot = -(right * -sinTable[((bgLevelB >> 8) + 180) % 360] >> 12) + 156 - dirY;
                            }
                            drawJavelinShadow(xPivot, dirX);

                            if ((flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000)) < 750) {
                                drawLandedJavelin(xPivot, yPivot, (bgLevelB >> 8), 0);
                                break;
                            }

                            int indicatorRadius = 680 - (flightPhaseTime - (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000) - 750) * 680 / 600;
                            if (indicatorRadius < 0) indicatorRadius = 0;
                            drawLandedJavelin(xPivot, yPivot, (bgLevelB >> 8), indicatorRadius);

                            int x = 0;
                            if (gameMode == 1) x = 1;

                            drawTile(63 + x, 132, 156, 3, 0);
                        }
                        break;
                    default:
                        break;
                }

                // The extra 500 or 750 matches the delay after which updateFlight sets
                // resultShown.
                int fadeTime = (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 1500 : 3000);
                if (difficulty == 2)
                    fadeTime += 500;
                if (difficulty == 4)
                    fadeTime += 750;

                int progressT = flightPhaseTime;
                if (progressT > fadeTime)
                    progressT = fadeTime;

                drawStatusBar(interpolate(throwDistance - 2000,
                                throwDistance, progressT, fadeTime),
                        0,
                        true);

                break;
            }
            case 2:
                drawDistanceScale(shownDistance);

                switch (difficulty)
                {
                    case 2:
                        drawTile(90, 88, 156, 6, 0);
                        break;
                    case 4: {
                        drawJavelinShadow(132 - dirX, dirX);

                        drawLandedJavelin(132 - dirX, 156 - dirY, (bgLevelB >> 8), 0);

                        int digs2 = 0;
                        if (gameMode == 1) digs2 = 1;
                        drawTile(63 + digs2, 132, 156, 3, 0);
                        break;
                    }
                    default:
                        break;
                }

                // Confirms at once unless a record was set, then waits 2000 after it.
                if (bonusPlayed && flightPhaseTime > 2000 || !bonusPlayed)
                    throwResultDone = true;
                break;
            default:
                break;
        }

        updateParticles();

        if (bonusPlayed)
            drawButtonHighlight();
    }

    private static void handleFlightKey() {
        if (Integrity.checks[4] != checkValue4) {
            return;
        }

        // bonusLevel2 is -1 from startFlight until the first input in phase 0, so the bonus is
        // decided once per round; input before bonusPromptShown is set forfeits it as 0.
        if (flightPhase == 0 && bonusLevel2 < 0 && !bonusPromptShown)
        {
            bonusLevel2 = 0;
            return;
        }

        if (flightPhase == 0 && bonusLevel2 < 0 && bonusPromptShown)
        {
            int timing = 900 - (flightPhaseTime - hashInt(attackRange) % 1000) + 300;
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
            // throwMeters and becomes the next round's start score.
            if (difficulty == 4) {
                bgFlagC = bgFlagC + (bonusLevel2 * 50);
                throwDistance = throwDistance + (bonusLevel2 * 50);
            } else {
                throwDistance = throwDistance + (bonusLevel2 * 50);
                throwMeters = throwDistance / 100;
                previousThrowDistance = throwDistance;
            }
            return;
        }

        // A later input skips ahead: phase 0 jumps to its end, which updateFlight turns into
        // phase 1 on its next pass.
        if (flightPhase == 0)
            flightPhaseTime = flightDuration(throwMeters);
        if (flightPhase == 1) {
            flightPhaseTime = (screenMode == SCREEN_COMPUTER_ATTEMPTS ? 3000 : 6000);
            shownDistance = throwDistance;
            // Starting at 1 makes the ++ in updateFlight land on 2, so the one-off sparks and
            // sound are not fired for a skipped phase.
            blinkCounter = 1;

            if (difficulty == 4) {

                int dirX = 148 * sinTable[((bgLevelB >> 8) + 90) % 360] >> 15;

                resultShown = true;
                // Same difficulty-4 correction as drawFlight, so a skipped phase ends on the
                // value it would have eased to.
                shownDistance = throwDistance - (44 - (dirX >> 3)) * 500 / 264;
            }
        }
    }

    private static void drawFlyingJavelin(int angle) {

        if (Integrity.checks[5] != checkValue5) {
            return;
        }

        int bonus;
        if ((bonus = flightPhaseTime - hashInt(attackRange) % 1000) < 0)
            bonus = 0;
        if (bonus > 2300)
            bonus = 2300;

        int level;
        if ((level = bonusLevel2) < 0)
            level = 0;

        int sweep = interpolateValue(0, level * 4505, bonus, 2300);
        int offset = sweep >> 8;
        drawRotatedImage(61, 88 + offset, 104 - offset, angle, 360);
    }

    private static void drawLandedJavelin(int pivotX, int pivotY, int angle, int right) {
        if (Integrity.checks[0] != checkValue0) {
            return;
        }
        drawRotatedImage(61, pivotX, pivotY, angle, right);
    }

    private static void drawJavelinShadow(int scrollFraction, int needleLen) {
        if (Integrity.checks[5] != checkValue5) {
            return;
        }
        int half = needleLen >> 1;
        graphics.setColor(0x5C9400);

        if (gameMode == 1) graphics.setColor(0x69A900);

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

            if (difficulty == 4 && gameMode == 1) {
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

            if (difficulty == 4 && gameMode == 1) {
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
            if (difficulty == 4 && gameMode == 1) {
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
            if (difficulty == 4 && gameMode == 1) {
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
            if (difficulty == 4 && gameMode == 1)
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


   /**
    * All state is static and shared across the screens; the round runs through hammerPhase 1 to 5, with
    * screenMode 14 replaying the remaining columns.
    */
	public static int aimAngle;
	public static int cursorOffset;
	public static int cameraTimer;
	public static int hammerPhase;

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

	private static void drawDistanceScale(int dist) {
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

		// All six columns show once attemptIndex is set; a pending advance also shows the current
		// column.
		int shown = currentColumn;
		if (attemptIndex > 0) {
			shown = 6;
		} else if (resultShown) {
			shown = currentColumn + 1;
		}

		for (int col = 0; col < shown; col++) {
			int top = athletes[col].topScore;
			// Finished columns are drawn at least at their pendingResults entry.
			if ((col <= currentColumn && currentColumn < startIndex
					|| (col < currentColumn || col == currentColumn && resultShown)
							&& currentColumn >= startIndex)
					&& top < pendingResults[col]) {
				top = pendingResults[col];
			}

			if (gameMode != 3 || screenMode != 4) {
				int sx = toScreenX(top, dist, false);
				graphics.setColor(16777215);
				// Stem height grows by 3 per column so neighbouring flags do not cover each one
				// another.
				graphics.drawLine(sx, 78, sx, 78 - (16 + col * 3));
				drawTile(19 + athletes[col].avatarId, sx + 1, 78 - (16 + col * 3), 20, 0);
				drawMarkerLine(sx, 8901888, 12839552);
			}
		}

		drawMarkerLine(toScreenX(recordResult, dist, false), 11875640, 15352643);
		graphics.setColor(13028054);
		graphics.fillRect(0, 78, 176, 3);
	}

	private static void drawBonusBox() {
		if (checkValue6 != Integrity.checkValues[6]) {
			return;
		}

		graphics.setColor(16777215);
		graphics.fillRect(61, 136, 114, 46);
		graphics.setColor(0);
		graphics.drawRect(61, 136, 114, 46);
		drawTile(194, 80, 181, 20, 0);
	}

	private static void drawBonusPanel() {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		// Nothing is drawn until throwMeters exceeds 50.
		if (throwMeters <= 50) {
			return;
		}

		if (bonusLevel2 >= 0) {
			drawTile(191, 0, 208, 36, 0);
			drawBonusBox();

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

		if (bonusPromptShown) {
			drawTile(190, 0, 208, 36, 0);
			drawBonusBox();
			graphics.setColor(0);
			drawTile(199, 118, 159, 3, 0);
			return;
		}

		drawTile(190, 0, 208, 36, 0);
	}

	private static void initHammerThrow() {
		if (checkValue2 != Integrity.checkValues[2]) {
			return;
		}

		loadFrameGroup(4);
		iconTable = loadInts(0, 446, 44, (int[]) null);
		coeffs = new int[5];
		activeTable = loadInts(0, 62, 384, (int[]) null);
		pointCount = 48;
		scanlineCount = 48;
		// heights takes the even entry of each of the first 48 pairs in activeTable, so
		// activeTable must be loaded first.
		heights = new int[pointCount];

		for (int idx = 0; idx < pointCount; idx++) {
			heights[idx] = activeTable[idx * 2];
		}

		initParticles();
	}

	private static void releaseHammerThrow() {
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

	private static void startHammerAttempt(boolean reset) {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		if (reset) {
			startFlight(0);
		}

		hammerPhase = 1;
		bgOffsetA = 0;
		// Taking sinTable as fractions of 32768, bank is 900 plus 900 times the sine: sin 210
		// gives 450, and activeRow starts near 424.
		bonusIndex = sinTable[210] * 1800 / 65536 + 900;
		activeRow = sinTable[135] * 2400 / 65536 / 2;
		phaseTime = 0;
		bgFlagB = 0;
		active2 = -1;
		angularAccel = -1;
		angle = -1;
		bgLevelB = 0;
		finishLine = 50000;
		cameraX = 0;
		distance = 54;

		// -1 marks a segment not yet hit; handleHammerThrowKey only scores a segment whose entry is still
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
			bgOffsetA = 480;
		}

		alertTimer = angleForIndex(bgFlagB);
		angularVelocity = tiltForSpeed(bonusIndex >> 2);
	}

	private static void updateHammerThrow() {
		if (checkValue4 != Integrity.checkValues[4]) {
			return;
		}

		if (screenMode == SCREEN_COMPUTER_ATTEMPTS) {
			if (computerResultsPending) {
				int count = 0;

				// Columns startIndex to 5 get their results up front from sortPosition plus 0 to
				// 19; currentColumn is then rewound so the rounds replay in order.
				for (int idx = startIndex; idx < 6; idx++) {
					int pos = hammerPointsToDistance(
							athletes[idx].sortPosition + randomNonNegative() % 20);
					currentColumn = idx;
					presetResults[idx] = pos;
					queuePendingScore(pos, hammerDistanceToPoints(pos));
				}

				currentColumn = startIndex;
				startLanding(presetResults[currentColumn]);
				computerResultsPending = false;
			}

			updateFlight();
			if (throwResultDone) {
				bumperCount = throwDistance;
				resultText = formatDistance(bumperCount, false);
				queuePendingScore(bumperCount, hammerDistanceToPoints(bumperCount));
				// After the column with index 5 the screen changes to 13.
				if (++currentColumn == 6) {
					changeScreen(SCREEN_ROUND_STANDINGS);
					return;
				}

				startLanding(presetResults[currentColumn]);
			}
			return;
		}

		if (hammerPhase == 2 || hammerPhase == 3) {
			// activeRow is the advance per 256 frameDelta units: 424 at delta 32 adds 53.
			bonusIndex += activeRow * frameDelta >> 8;
		}

		updateCamera();
		switch (hammerPhase) {
			case 1:
				if (phaseTime > 2000) {
					phaseTime = 0;
					hammerPhase = 2;
					return;
				}

				bgOffsetA = sinTable[phaseTime * 135 / 2000 % 360] * 2400 / 65536;
				bgOffsetA = (bgOffsetA * (2000 - phaseTime) + 248 * phaseTime) / 2000;
				// State 1 drives bank from sin 170 through sin 350, overriding any earlier value.
				bonusIndex = sinTable[(phaseTime * 180 / 2000 + 170) % 360] * 1800 / 65536 + 900;
				updateAngles();
				break;
			case 2:
				// Each 380 of bank>>2 past 180 is one of five segments; reaching 5 ends the run.
				bgFlagB = ((bonusIndex >> 2) - 180) / 380;
				if (bgFlagB >= 5) {
					// A last segment that is unhit or scored 0 or less fails the run with a score
					// of 0.
					if (coeffs[4] <= 0) {
						hammerPhase = 4;
						phaseTime = 0;
						bgFlagC = phaseTime;
						queuePendingScore(0, 0);
						playSound(24, 128, 1);
					} else {
						hammerPhase = 3;
						phaseTime = 0;
						computeScore();
						playSound(17, 128, 1);
					}

					phaseTime = 0;
				}

				updateAngles();
				break;
			case 3:
				if (phaseTime > 500) {
					phaseTime = 0;
					hammerPhase = 5;
					startFlight(bumperCount);
					clearParticleLife();
				}
				break;
			case 4:
				if (screenMode == 4 && phaseTime > bgFlagC + 2000) {
					changeScreen(SCREEN_RESULT);
				}
				break;
			case 5:
				updateFlight();
				if (throwResultDone) {
					bumperCount = throwDistance;
					resultText = formatDistance(bumperCount, false);
					queuePendingScore(bumperCount, hammerDistanceToPoints(bumperCount));
					changeScreen(SCREEN_RESULT);
				}
		}

		if (hammerPhase == 2) {
			distance = 54;
		} else {
			distance = 54;
		}
	}

	private static void drawHammerThrow() {
		if (checkValue0 != Integrity.checkValues[0]) {
			return;
		}

		if (screenMode == SCREEN_COMPUTER_ATTEMPTS) {
			drawFlight();
			graphics.setColor(16777215);
			drawText(1024, athletes[currentColumn].playerName, 88, 104, 33);
			return;
		}

		if (screenMode == 3) {
			updateCamera();
		}

		switch (hammerPhase) {
			case 1:
			case 2:
				drawHammerScene();
				drawHammerAthlete((bonusIndex >> 2) + 180);
				if (screenMode != 3) {
					drawLights();
				}

				if (screenMode != 3 && 1 == hammerPhase) {
					int shownCombo;
					if ((shownCombo = phaseTime) > 1000) {
						shownCombo = 1000;
					}

					// The bar falls from 65535 to 0 as phaseTime goes 0 to 1000; 500 gives 32768.
					drawStatusBar(0, (char) -1 - shownCombo * (char) -1 / 1000, true);
				} else if (screenMode != 3) {
					drawStatusBar(0, 0, true);
				}
				break;
			case 3:
				drawHammerScene();
				drawHammerAthlete((bonusIndex >> 2) + 180);
				drawLights();
				drawStatusBar(0, 0, true);
				break;
			case 4:
				drawHammerScene();
				drawHammerAthlete((bonusIndex >> 2) + 180);
				if (screenMode == 4) {
					drawButtonHighlight();
				}
				break;
			case 5:
				drawFlight();
		}
	}

	private static void handleHammerThrowKey(int key) {
		if (checkValue5 != Integrity.checkValues[5]) {
			return;
		}

		switch (hammerPhase) {
			case 2:
				if (!keyMatches(key, 196629)) {
					return;
				}

				if (bgFlagB < 5 && coeffs[bgFlagB] == -1) {
					angle = bgFlagB;
					active2 = bonusIndex >> 2;
					angularAccel = angularVelocity;
					// Accuracy is 360 minus the miss: target 750 hit at 740 gives 350, bucket 4,
					// activeRow plus 116.
					int deg = 360 - absoluteValue(alertTimer - active2);
					coeffs[bgFlagB] = deg;
					activeRow += deg * 60 / 180;
					int level = bgLevelB;
					int inc = 0;
					if (accuracyGrade(deg) == 4) {
						inc = 1;
					}

					bgLevelB = level + inc;
					int snd;
					// Sound ids stay within 8 to 15.
					if ((snd = activeRow >> 7) > 7) {
						snd = 7;
					}

					playSound(8 + snd, 128, 1);
				}
				break;
			case 5:
				handleFlightKey();
		}
	}

	private static void updateCamera() {
		if (checkValue3 != Integrity.checkValues[3]) {
			return;
		}

		if (screenMode == 3) {
			int combo;
			if ((combo = phaseTime) > 3500) {
				combo = 3500;
			}

			// In screenMode 3 the camera blends toward the play view over phaseTime 0 to 3500,
			// then stays.
			cameraHeight = 1844 - (bonusIndex >> 4) + (sinTable[interpolate(180, 0, combo, 3500)] * 922 >> 13);
			cameraZ = interpolate(heights[0] >> 1, -1596 + (bonusIndex >> 5), combo, 3500);
			cameraPitch = 97792 - (bonusIndex >> 2) + interpolate(11520, 0, combo, 3500);
		} else {
			cameraHeight = 1844 - (bonusIndex >> 4);
			cameraZ = -1596 + (bonusIndex >> 5);
			cameraPitch = 97792 - (bonusIndex >> 2);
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

	private static void drawHammerScene() {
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
		if (bgFlagB >= 5 && bgLevelB > 2 && hammerPhase == 3) {
			drawBackdrop(0, horizon, skillLevel + 1, true);
		} else {
			drawBackdrop(0, horizon, skillLevel + 1, false);
		}

		for (int k = 0; k < 3; k++) {
			if (hammerPhase == 2 && bgFlagB >= 5 || hammerPhase == 3) {
				// finishLine stays within 16383 and 50000; with >>15 below, 32768 means unscaled
				// drift.
				finishLine += frameDelta * 6;
				if (finishLine > 50000) {
					finishLine = 50000;
				}
			} else if (screenMode == 3 && phaseTime > 3500
					|| screenMode != 3 && hammerPhase == 1 || hammerPhase == 2) {
				finishLine -= frameDelta;
				if (finishLine < 16383) {
					finishLine = 16383;
				}
			}

			projectPoint(jitter(k + jitterSeedOffset, 2000, 7000) * finishLine >> 15, 0,
					(hashInt(k + 532) & 3) + 10000);
			drawTile(187, projectedX >> 8, projectedY >> 8, 33, 0);
		}

		int baseY = midY;
		drawTile(76, 88, baseY, 40, 0);
		drawTile(76, 88, baseY, 36, 4);
		drawTile(76, 88, baseY, 24, 5);
		drawTile(76, 88, baseY, 20, 2);
		if (cameraZ < heights[pointCount - 3]) {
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

	private static void drawHammerAthlete(int angle) {
		if (checkValue3 != Integrity.checkValues[3]) {
			return;
		}

		int horizonY = activeTable[(pointCount - 2) * 2] >> 16;
		if (cameraZ > horizonY) {
			return;
		}

		int shade = 0;
		int frame;
		int bgX;
		int bgY;
		if (screenMode == 3) {
			frame = 111;
			updateHammerBall(0, 0);
			bgX = bgHeightB;
			bgY = doneMask;
			shade = 9;
		} else if (hammerPhase == 3) {
			// Frames 8 to 10 are the end poses and 10 is the highest.
			if ((frame = 8 + (angle - 1800) * 3 / 4 / 60) > 10) {
				frame = 10;
			}

			bgX = interpolate(bgHeightB + 35, 132, phaseTime, 500);
			bgY = interpolate(doneMask, -208, phaseTime, 500);
		} else {
			updateHammerBall(angle, bgOffsetA);
			bgX = bgHeightB;
			bgY = doneMask;
			// Otherwise one of 8 direction frames, 45 degrees each: angle 0 gives frame 6.
			frame = (absoluteValue(angle) + 270) % 360 * 8 / 8 / 45 % 8;
			if (bgFlagB > 3 && hammerPhase != 4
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
		} else if (hammerPhase == 4) {
			// While falling, bank advances at least 600 per 256 frameDelta units.
			if (activeRow < 600) {
				bonusIndex += 600 * frameDelta >> 8;
			} else {
				bonusIndex += activeRow * frameDelta >> 8;
			}

			int speed;
			if (screenMode == 4) {
				speed = phaseTime - bgFlagC;
			} else {
				speed = 2000 + phaseTime;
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
		if (bonusPlayed && hammerPhase != 3) {
			drawTile(75, ox + bgX, oy + bgY, 3, 0);
			graphics.setColor(0);
			graphics.drawLine(ox + px + shade, oy + py - 31, ox + bgX, oy + bgY);
		}

		if (hammerPhase == 3) {
			drawTile(75, ox + bgX, oy + bgY, 3, 0);
			graphics.setColor(0);
			int jx = hashInt(worldTime >> 5) % 500 - 250;
			int jy = hashInt((worldTime + 1000 >> 5) + 100) % 500 - 250;
			drawHammerWire(0, ox + bgX, oy + bgY, 90 + hashInt(worldTime + 2341 >> 4) % 10 << 8, jx, jy, true);
		}

		if (screenMode == 3) {
			drawTile(189, px + 9 - 15, py - 4, 6, 0);
		} else {
			drawTile(189, px + 19 - 15, py, 6, 0);
		}

		drawTile(77 + frame, px, py, 36, 0);
		if (!bonusPlayed && hammerPhase != 3) {
			graphics.setColor(0);
			graphics.drawLine(ox + px + shade, oy + py - 31, ox + bgX, oy + bgY);
			drawTile(75, ox + bgX, oy + bgY, 3, 0);
		}
	}

	private static void updateHammerBall(int angle, int power) {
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

		projectPoint(centerY, power, actionPoints);
		bgHeightB = screenX;
		doneMask = screenY;
	}

	private static int accuracyGrade(int speed) {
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
			if (accuracyGrade(coeffs[k]) < 4) {
				allDone = false;
			}
		}

		for (int k = 0; k < 5; k++) {
			int ang = angleForIndex(5 - k) + 360;
			int x = (sinTable[(ang + 90) % 360] * 88 >> 15) + 88;
			int y = (sinTable[ang % 360] * 88 >> 15) + 152;
			drawTile(173, x, y, 3, 0);
			// Unlit markers blink every 512 of phaseTime during state 1.
			if (hammerPhase == 1 && phaseTime < 2000 && (phaseTime >> 9 & 1) == 0) {
				drawTile(198, x, y, 3, 0);
			}

			if (k < bgFlagB || coeffs[k] >= 0) {
				int gx = (sinTable[(ang + 90) % 360] * 88 >> 15) + 88;
				int gy = (sinTable[ang % 360] * 88 >> 15) + 152;
				drawTile(174 + accuracyGrade(coeffs[k]), gx, gy, 3, 0);
				if (accuracyGrade(coeffs[k]) == 4 && !allDone) {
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


   /**
    * All state is static and `distance` acts as the phase: 5 waits for the start key, 6 follows at
    * half the track, 7 is steering, 8 follows the end line, 9 follows confirming in 7, and 10 shows
    * the result. `bonusIndex` counts time within the current phase and is reset to 0 on most phase
    * changes.
    */

    /**
     * Piecewise linear: 4000..8200 maps to 0..200, then every 474 above 8200 adds 50. For example,
     * 6100 gives 100 and 8674 gives 250. Division truncates toward zero.
     */
    private static int hammerDistanceToPoints(int distance) {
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
     * This is the inverse of hammerDistanceToPoints, plus a random part of one step. For example, 100 gives
     * 6100..6120, and every value in that range scales back to 100.
     */
    private static int hammerPointsToDistance(int scaled) {
        if (checkValue7 != Integrity.checks[7]) {
            return 0;
        }
        if (scaled >= 200) {
            return ((scaled - 200) * 474 + randomNonNegative() % 474) / 50 + 8200;
        }
        return (scaled * 4200 + randomNonNegative() % 4200) / 200 + 4000;
    }

    // Angles are in 1/256 degree; 92160 is a full turn.
    private static void drawHammerWire(int depth, int x, int y, int angle, int spread, int step, boolean small) {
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
            drawHammerWire(depth + 1, endX, endY, ((angle + newSpread) % 92160 + 92160) % 92160, newSpread, step, small);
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

    private static void initJavelinThrow() {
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
        scanlineCount = pointCount;
        if (gameMode == 1) {
            replaceValue(activeTable, 0xEA4343, 0xFF5252);
            replaceValue(activeTable, 0xB53538, 0xD92141);
        }
    }

    private static void releaseJavelinThrow() {
        if (checkValue3 != Integrity.checks[3]) {
            return;
        }
        unloadFrameGroup(3);
        // Drawing calls after this need initJavelinThrow again.
        activeTable = null;
        iconTable = null;
        releaseParticles();
        releaseImpactTimes();
    }

    private static void startJavelinAttempt(boolean hard) {
        if (checkValue2 != Integrity.checks[2]) {
            return;
        }
        if (hard) {
            startFlight(0);
        }
        distance = 5;
        bgOffsetA = 7;
        bonusIndex = 0;
        activeRow = 0;
        bgFlagB = 0;
        angle = 0;
        active2 = 92160;
        alertTimer = 0;
        // Sets the value to -1 or +1 at random. updateJavelinAngle uses its sign as the drift direction
        // when no key is held, so it must not stay 0.
        angularVelocity = ((randomNonNegative() & 1) << 1) - 1;
        angularAccel = 0;
        bgHeightB = 13824;
        bonusPlayed = false;
        resetImpactState();
        doneMask = 0;
        bumperCount = 0;
        cameraX = 53760;
        cameraHeight = 4000;
        cameraZ = 6000;
        cameraPitch = 5000;
        clearParticleLife();
    }

    private static void handleJavelinThrowKey(int keyCode) {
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
                        // firstTapTime is negative.
                        if (firstTapTime < 0) {
                            firstTapTime = bonusIndex;
                        }
                        if (runSpeed == 3072000) {
                            projectPoint(bgFlagB / 1000, 0, 12800);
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
                handleFlightKey();
                break;
            default:
                break;
        }
    }

    private static void updateJavelinThrow() {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }
        bonusIndex += frameDelta;
        if (screenMode == SCREEN_COMPUTER_ATTEMPTS) {
            if (computerResultsPending) {
                for (int i = startIndex; i < 6; i++) {
                    currentColumn = i;
                    int nextScore = javelinPointsToDistance(athletes[currentColumn].sortPosition + randomNonNegative() % 20);
                    presetResults[i] = nextScore;
                    queuePendingScore(nextScore, javelinDistanceToPoints(nextScore));
                }
                currentColumn = startIndex;
                startLanding(presetResults[currentColumn]);
                computerResultsPending = false;
                // active2 falls in [78912, 85696), and bgLevelB mirrors it about 92160. For
                // example, 80000 gives 104320.
                active2 = 78912 + randomNonNegative() % 6784;
                bgLevelB = 92160 + (92160 - active2);
            }
            updateFlight();
            if (throwResultDone) {
                resultText = formatDistance(presetResults[currentColumn], false);
                // After the sixth column the screen changes instead of starting another round.
                if (++currentColumn == 6) {
                    changeScreen(SCREEN_ROUND_STANDINGS);
                    return;
                }
                startLanding(presetResults[currentColumn]);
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
                    updateJavelinAngle();
                    break;
                case 8:
                    break;
                case 9:
                    // At 750 the score is computed once; computeScore(true) moves to phase 10.
                    if (bonusIndex >= 750) {
                        computeScore(true);
                        updateJavelinCamera();
                        return;
                    }
                    updatePhysics();
                    updateJavelinCamera();
                    return;
                case 10:
                    updateFlight();
                    if (throwResultDone) {
                        showFinalScore();
                        changeScreen(SCREEN_RESULT);
                    }
                    updateJavelinCamera();
                    return;
                default:
                    updateJavelinCamera();
                    return;
            }
            updatePhysics();
            // Screen mode 4 leaves 2000 after the end line.
            if (distance == 8 && screenMode == 4 && bonusIndex >= finishLine + 2000) {
                changeScreen(SCREEN_RESULT);
            }
        }
        updateJavelinCamera();
    }

    private static void updatePhysics() {
        if (checkValue3 != Integrity.checks[3]) {
            return;
        }
        int dA = 0;
        // Nothing advances until the first hit has set firstTapTime.
        if (firstTapTime >= 0 && distance != 8) {
            if (distance == 5) {
                if (holdTimer > 0) {
                    holdTimer -= timeStep;
                    if (holdTimer <= 0) {
                        releaseTime = bonusIndex;
                    }
                }
                if (holdTimer <= 0 && bonusIndex > releaseTime) {
                    // Only the part of the frame after releaseTime slows things down. With
                    // frameDelta 40, releaseTime 100 and bonusIndex 120, dA is 25600 rather than
                    // 51200.
                    if (bonusIndex - frameDelta >= releaseTime) {
                        dA = 1280000 * frameDelta / 1000;
                    } else {
                        dA = 1280000 * (bonusIndex - releaseTime) / 1000;
                    }
                }
            } else if (distance == 7 && (active2 <= 75520 || active2 >= 89088)) {
                dA = 1280000 * frameDelta / 1000;
            }
            // runSpeed never drops below 1024000 here.
            if (runSpeed - dA < 1024000) {
                dA = runSpeed - 1024000;
            }
            // Uses the midpoint of the old and new runSpeed for this frame's advance.
            int dY = (runSpeed - (dA >> 1)) * frameDelta / 500;
            runSpeed -= dA;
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
            // marks the time, for the finishLine + 2000 check in updateJavelinThrow.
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
            // updateJavelinThrow stops calling this in phase 9 at 750, so the index stays below 180 and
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

    private static void updateJavelinAngle() {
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

    private static void updateJavelinCamera() {
        if (checkValue7 != Integrity.checks[7]) {
            return;
        }
        if (screenMode == 3) {
            cameraHeight = 1000;
            cameraPitch = 0;
            if (bonusIndex >= 10500) {
                cameraX = bgFlagB / 1000 + (1536 - (doneMask >> 1));
                cameraHeight = 4000;
                cameraPitch = 5000;
            } else if (bonusIndex >= 500) {
                // d runs from -16384 to 16384 (-1 to 1 with 14 fraction bits) as bonusIndex goes
                // from 500 to 10500, and is 0 at 5500.
                int d = (bonusIndex - 500 << 14) / 5000 - 16384;
                // The curve 1.5d - 0.5d³ eases from -1 to 1. cameraX therefore moves from 53760 at
                // d = -1 to the offset 1536 - doneMask / 2 at d = 1.
                cameraX = (53760 - (1536 - (doneMask >> 1)) >> 1) - (((24576 * d >> 14) - (8192 * ((d * d >> 14) * d >> 14) >> 14))
                        * (53760 - (1536 - (doneMask >> 1)) >> 1) >> 14);
                // Between 5500 and 10500, cameraHeight ramps from 1000 to 4000 and cameraPitch from
                // 0 to 5000. At 8000 they are 2500 and 2500.
                if (bonusIndex > 5500) {
                    cameraHeight = 1000 + 3000 * (bonusIndex - 500 - 5000) / 5000;
                    cameraPitch = 5000 * (bonusIndex - 500 - 5000) / 5000;
                }
                cameraX += 1536 - (doneMask >> 1);
            }
            return;
        }
        if (distance != 8) {
            bumperCount = runSpeed / 1000;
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
            cameraHeight = 4000;
            cameraPitch = 5000;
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
        // At runSpeed 3072000 this is 10250, and at the 1024000 floor it is 5583.
        int f = 3250 + runSpeed / 1000 * 7000 / 3072;
        // Deviation from 83840, the angle phase 6 ends at. updateJavelinAngle's range keeps it within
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
            startFlight(score);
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
            resultText = null;
            queuePendingScore(0, 0);
        } else {
            // The score is shown in two parts, for example 8423 as 84 and 23, with the second part
            // padded to two digits.
            resultText = replacePlaceholder(labels[52], new StringBuffer().append(bgFlagC / 100).toString(), 1);
            resultText = replacePlaceholder(resultText, new StringBuffer().append(padNumber(bgFlagC % 100, 2)).toString(), 2);
            queuePendingScore(bgFlagC, javelinDistanceToPoints(bgFlagC));
        }
    }

    private static void drawJavelinThrow() {
        if (checkValue0 != Integrity.checks[0]) {
            return;
        }
        if (screenMode == 3) {
            // In mode 3, and in mode 5 during phase 8, the update runs from drawJavelinThrow.
            updateJavelinThrow();
            drawJavelinScene();
            drawJavelinAthlete();
        } else if (screenMode == SCREEN_COMPUTER_ATTEMPTS) {
            drawFlight();
            graphics.setColor(0xFFFFFF);
            drawText(1024, athletes[currentColumn].playerName, 88, 104, 33);
        } else if (screenMode >= 4 && screenMode <= 6) {
            if (distance == 10) {
                drawFlight();
                return;
            }
            if (screenMode == SCREEN_RESULT && distance == 8) {
                updateJavelinThrow();
            }
            drawJavelinScene();
            drawJavelinAthlete();
            int a = 0;
            // The bound keeps phaseTime << 16 from overflowing an int. The fade reaches 0 at
            // 1000.
            if (distance == 5 && phaseTime < 30000) {
                a = 0x10000 - (((phaseTime << 16)) / 1000);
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

    private static void drawJavelinScene() {
        if (checkValue4 != Integrity.checks[4]) {
            return;
        }
        projectScanlines(iconTable, activeTable);
        if (gameMode == 1) {
            // Reads activeTable, so initJavelinThrow must have run since the last releaseJavelinThrow.
            fillGradientRect(0, (activeTable[0] >> 16) - 208, 176, 208, 0x62C, 0x4A0071, 20);
        } else {
            fillGradientRect(0, (activeTable[0] >> 16) - 208, 176, 208, 0x1C93, 0x3BCAFF, 20);
        }
        paintSkyGradient();
        projectPoint(0, 0, 23552);
        drawBackdrop(projectedX >> 10, (activeTable[0] >> 16) + 1, skillLevel + 1, bonusPlayed);
        projectPoint(51200, 0, 21504);
        int x2 = screenX;
        int y2 = screenY;
        projectPoint(51200, 0, 12288);
        int x1 = screenX;
        int y1 = screenY;
        projectPoint(51200, 0, 7680);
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
            projectPoint(51200 - i * 2560, 0, 13344);
            x1 = screenX;
            y1 = screenY;
            projectPoint(51200 - i * 2560, 0, 12560);
            x0 = screenX;
            y0 = screenY;
            graphics.drawLine(x1, y1, x0, y0);
        }
        projectPoint(25600, 0, 14112);
        x1 = screenX;
        y1 = screenY;
        projectPoint(25600, 0, 11792);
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
            projectPoint(64000 - (hashInt(i + 100) + (((i << 2) + 40) * worldTime >> 6)) % 76800, 0, 21760);
            int flag = 0;
            // Alternates between tiles 183 and 182 every 256 of worldTime, staggered per item.
            if ((i * 69 + worldTime >> 8 & 1) == 0) {
                flag = 1;
            }
            drawTile(183 - flag, screenX, screenY, 33, 0);
        }
        projectPoint(43520, 0, 18944);
        drawTile(74, screenX, screenY, 33, 0);
        for (int i = 0; i < 4; i++) {
            // The shift applies after the addition. For i = 0, this is x 10240 and depth 15616.
            projectPoint(40 + (i & 1) * 14 << 8, 0, 14848 + ((3 - i >> 1) * 3 << 8));
            drawTile(72, screenX, screenY, 33, 0);
        }
        for (int i = 0; i < 2; i++) {
            projectPoint(10 + i * 14 << 8, 0, 15872);
            drawTile(203, screenX, screenY, 33, 0);
            projectPoint(70 + i * 14 << 8, 0, 15872);
            drawTile(203, screenX, screenY, 33, 0);
            projectPoint(51200 - (i * 14 << 8), 0, 15872);
            drawTile(203, screenX, screenY, 40, 0);
        }
        projectPoint(50432, 0, 15872);
        if (distance == 8 && bonusIndex >= 1600) {
            drawTile(205, screenX, screenY + 4, 33, 0);
        } else {
            drawTile(204, screenX, screenY + 4, 33, 0);
        }
        for (int i = 1; i < 10; i++) {
            projectPoint(51200 - 5120 * i, 0, 13952);
            drawTile(200, screenX, screenY, 33, 0);
            projectPoint(51200 - 5120 * i, 0, 11648);
            drawTile(201, screenX, screenY, 33, 0);
        }
        projectPoint(11008, 0, 10752);
        drawTile(73, screenX, screenY, 33, 0);
        projectPoint(11136, 0, 10496);
        drawTile(73, screenX, screenY, 33, 0);
        projectPoint(10240, 0, 10240);
        drawTile(202, screenX, screenY, 33, 0);
        for (int i = 1; i < 6; i++) {
            projectPoint(51200 - i * 6400, 0, 10240);
            drawLabelPanel(screenX, screenY, true);
        }
    }

    public static int cameraTrackPosition;

    private static void drawJavelinAthlete() {
        // Each method here returns early, drawing or changing nothing or returning 0, when its
        // checkValue differs from the matching Integrity.expected entry.
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        int released = 0;
        // 48128 >> 8 is 188, the released frame drawn below; lane 0 always uses it too.
        if (activeRow == 0 || distance == 8 && bgHeightB == 48128) {
            released = 1;
        }
        projectPoint(bgFlagB / 1000, 0, 12800);
        int shadowY = screenY;
        drawTile(189, screenX, shadowY, 3, 0);
        projectPoint(bgFlagB / 1000, angle, 12800);
        int bodyX = screenX;
        int bodyY = screenY;
        if (released != 0) {
            drawTile(188, bodyX, bodyY + 3, 33, 0);
        } else {
            drawTile(bgHeightB >> 8, bodyX, bodyY, 33, 0);
        }
        int sizeX = getFrameHeight(bgHeightB >> 8);
        int sizeY = getFrameHeight(bgHeightB >> 8);
        if (distance != 9 && (distance != 8 || bgOffsetA != 9)) {
            int lift = 0;
            if (distance == 5) {
                // % 360 keeps the sinTable index in range only while the angle is non-negative.
                lift = sinTable[((bgHeightB * 360 / 8 >> 8) + 90) % 360] * 256 >> 23;
                lift += 0;
            }
            // Here active2 is read as an angle in degrees shifted left by 8.
            int angle = active2 >> 8;
            if (released != 0) {
                angle = 502;
                bodyX += 22;
                lift += 13;
            }
            drawRotatedImage(62, bodyX - (sizeX >> 2) - (sizeX >> 3), bodyY - (sizeY >> 1) - (sizeY >> 2) + (sizeY >> 4) + (sizeY >> 5) + lift, angle, 0);
            if (distance == 6 && bonusIndex % 2000 < 1000) {
                drawTile(70, bodyX + (29 * sinTable[20] >> 15), bodyY - 56 + (29 * -sinTable[100] >> 14) + 5, 24, 0);
                drawTile(71, bodyX + (29 * sinTable[80] >> 14), bodyY - 56 + (29 * -sinTable[170] >> 14) + 11 + 5, 20, 0);
            }
            // 43520 is 170 << 8; beyond it the sprite blinks 250 ms on, 250 ms off.
            if (distance == 7 && bgFlagB >= 43520 && bonusIndex % 500 < 250) {
                drawTile(198, 88, 104, 3, 0);
            }
        } else {
            // reach grows linearly, to 208 at 750 ms of bonusIndex.
            int reach = bonusIndex * 208 / 750;
            drawRotatedImage(62, bodyX - (sizeX >> 2) - (sizeX >> 3) + (reach * sinTable[((active2 >> 8) + 90) % 360] >> 12),
                    bodyY - (sizeY >> 1) - (sizeY >> 2) + (sizeY >> 4) + (reach * -sinTable[((active2 >> 8) + 180) % 360] >> 12),
                    active2 >> 8, 0);
        }
        if (distance != 5 && distance != 8) {
            int frame;
            // The frame grows by one per 8192/6 of distance from 83840, which is 327.5 degrees <<
            // 8, capped at 4. Ten degrees off gives 2560*6 >> 13 = 1.
            if ((frame = absoluteValue(83840 - active2) * 6 >> 13) > 4) {
                frame = 4;
            }
            drawTile(65 + frame, bodyX + (29 * sinTable[57] >> 14), shadowY - 56 + (29 * -sinTable[147] >> 14) + 5, 17, 0);
        }
        if (screenMode == 4 && distance == 5 && (firstTapTime >= 0 || phaseTime <= 5000 || !blinkOn)) {
            drawImpactFlashes(bonusIndex, 130);
        }
        // Red frame around the screen while the angle is out of range
        if (distance == 7 && (active2 <= 75520 || active2 >= 89088)) {
            // 75520 and 89088 are 295 and 348 degrees << 8. The four 5-pixel bars edge a 176 by
            // 208 area.
            graphics.setColor(16730698);
            graphics.fillRect(0, 0, 176, 5);
            graphics.fillRect(0, 203, 176, 5);
            graphics.fillRect(0, 0, 5, 208);
            graphics.fillRect(171, 0, 5, 208);
        }
    }

    private static int javelinDistanceToPoints(int value) {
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

    private static int javelinPointsToDistance(int rating) {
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
        lowerIsBetter = true;
        if (gameMode == 3) {
            active2 = 0;
        } else {
            // Computer runners fill lanes 0 to active2 - 1; mode 3 has none.
            active2 = 6 - startIndex;
        }
        activeTable = loadInts(0, 658, 416, (int[]) null);
        pointCount = activeTable.length / 2;
        // activeTable holds pairs; the first of each pair goes into coeffs.
        coeffs = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            coeffs[i] = activeTable[i << 1];
        }
        scanlineCount = pointCount;
        distance = 0;
        laneDistances = new int[6];
        iconTable = new int[6];
        // Scores survive when a tournament is continued
        if (!resumingSavedGame) {
            curveKnots = new int[30];
            bumperState = new int[12];
            for (int i = 29; i >= 0; i--) {
                curveKnots[i] = 0;
            }
            for (int i = 11; i >= 0; i--) {
                bumperState[i] = 0;
            }
        }
        // curveSlopes restart every time, unlike curveKnots and bumperState.
        curveSlopes = new int[30];
        splitTimes = new int[11];
        initParticles();
        allocImpactTimes();
        populateLanes();
        if (gameMode == 1) {
            recolorTrack();
        }
        bonusPlayed = false;
        doneMask = 0;
    }

    private static void releaseSprint() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        unloadFrameGroup(5);
        unloadFrameGroup(6);
        clearStrings(0);
        activeTable = null;
        coeffs = null;
        oneTimeStepDone = false;
        laneDistances = null;
        iconTable = null;
        curveKnots = null;
        curveSlopes = null;
        bumperState = null;
        splitTimes = null;
        releaseParticles();
        releaseImpactTimes();
    }

    private static void startHeat() {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        // Lane loops run up to and including activeRow, which is active2 plus
        // currentColumn.
        activeRow = active2 + currentColumn;
        resetStart();
        for (int i = 0; i < 11; i++) {
            splitTimes[i] = -1;
        }
        bonusPlayed = false;
        angularVelocity = 0;
        // bgHeightB stays -1 until the player first pushes speed above 1024000; the tap hint shows
        // until then.
        bgHeightB = -1;
        doneMask = 0;
        // Lanes without an entrant are marked idle
        for (int lane = active2; lane < active2 + currentColumn; lane++) {
            // bumperState holds two ints per lane. A zero second entry leaves the lane out of
            // drawing, the lead line and the finish check.
            if (bumperState[lane * 2 + 1] == 0) {
                doneMask |= 1 << lane;
            }
        }
    }

    private static void resetStart() {
        if (checkValue6 != Integrity.expected[6]) {
            return;
        }
        distance = 0;
        bgFlagC = 0;
        racePhase = 2;
        for (int i = 0; i < 6; i++) {
            laneDistances[i] = 0;
            // Rise delays of 100..499 ms per lane and a gun delay of 0..999 ms are drawn anew on
            // every restart.
            iconTable[i] = 100 + randomNonNegative() % 400;
        }
        angularAccel = randomNonNegative() % 1000;
        oneTimeStepDone = false;
        // The lead line starts at 512, two track units.
        bgLevelB = 512;
        alertTimer = 0;
        bgFlagB = 0;
        angle = -1;
        clearParticleLife();
        resetImpactState();
    }

    private static void updateSprint() {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        // While bgFlagB is non-negative the race is frozen and only the hold counts down. The
        // finish sets it to 1500, and drawSprint shows white for the first 200 ms of that.
        if (bgFlagB >= 0) {
            bgFlagB -= frameDelta;
            return;
        }
        distance += frameDelta;
        if (!oneTimeStepDone) {
            distance = 0;
            cameraX = 2192;
            // Subtraction binds tighter than the shift, so all of startIndex - 1 - currentColumn is
            // shifted by 8.
            cameraHeight = 3428 + (startIndex - 1 - currentColumn << 8);
            cameraZ = 13840;
            oneTimeStepDone = true;
        }
        switch (racePhase) {
            case 2:
                cameraTrackPosition = 0;
                // The gun fires 4000 to 4999 ms after the start, since angularAccel is 0..999; a key
                // before that is a false start in handleSprintKey.
                if (distance > 4000 + angularAccel) {
                    // The race clock starts at 150 rather than 0 at the gun; drawSprint subtracts
                    // 150 again so the pistol smoke starts at zero.
                    distance = 150;
                    racePhase = 4;
                    playSound(8, 128, 1);
                    cameraTrackPosition = 256;
                } else if (distance < 2000) {
                    if (bgFlagC == 0) {
                        playSound(7, 128, 1);
                        bgFlagC = 1;
                    }
                    if (distance < 512) {
                        // Quadratic ease: 262144 is 512 squared, so this runs from -256 at
                        // distance 0 to 0 at 512.
                        cameraTrackPosition = -((512 - distance) * (512 - distance) * 256 / 262144);
                    } else {
                        cameraTrackPosition = 0;
                    }
                } else {
                    if (bgFlagC == 1) {
                        playSound(7, 128, 1);
                        bgFlagC = 2;
                    }
                    if (distance < 2512) {
                        // The same curve mirrored: 0 at 2000 rising to 256 at 2512.
                        cameraTrackPosition = 512 - (distance - 2000);
                        cameraTrackPosition = 256 - cameraTrackPosition * cameraTrackPosition * 256 / 262144;
                    } else {
                        cameraTrackPosition = 256;
                    }
                }
                return;
            case 3:
                if (distance > 1000 && (cameraTrackPosition -= frameDelta) < -256) {
                    cameraTrackPosition = -256;
                }
                // During a false start the player's runner moves forward 2048 per ms, so it
                // visibly leaves the blocks until the start is replayed.
                laneDistances[activeRow] = 2048 * distance;
                if (distance > 2000) {
                    // One false start is forgiven. A second, with angularVelocity reaching 2, ends the
                    // event with a zero result instead of restarting.
                    if (angularVelocity < 2) {
                        resetStart();
                        racePhase = 2;
                        distance = 0;
                    } else {
                        queuePendingScore(0, 0);
                        changeScreen(SCREEN_RESULT);
                    }
                }
                return;
            case 4:
                {
                    // Once 5000 ms pass, speed drops to 1024000 a single time and firstTapTime
                    // records when.
                    if (firstTapTime < 0 && distance > 5000) {
                        runSpeed = 1024000;
                        firstTapTime = distance;
                    }
                    int step = computeRunDistance(distance);
                    laneDistances[activeRow] += step;
                    // splitTimes[i] is the first time the runner passes i*10 track units, 2560000
                    // each. Index 0 fills on the first positive distance, index 10 in the
                    // finishing frame before the clamp below.
                    for (int i = 0; i < 11 && laneDistances[activeRow] > i * 2560000; i++) {
                        if (splitTimes[i] < 0) {
                            splitTimes[i] = distance;
                        }
                    }
                    updateRunners();
                    for (int i = 0; i <= activeRow; i++) {
                        if ((doneMask & 1 << i) == 0 && laneDistances[i] / 1000 > bgLevelB) {
                            bgLevelB = laneDistances[i] / 1000;
                        }
                    }
                    // bgLevelB is in distance/1000 units and never passes 25600, the finish
                    // line.
                    if (bgLevelB * 1000 > 25600000) {
                        bgLevelB = 25600;
                    }
                    if (distance < 512) {
                        cameraTrackPosition = 512 - (512 - distance) * (512 - distance) * 256 / 262144 + laneDistances[activeRow] / 1000;
                    } else if (firstTapTime < 0) {
                        cameraTrackPosition = 512;
                    } else {
                        // The slowdown ease may not begin before the opening 512 ms ease ends.
                        // 2048 ms after start, 2048*2048/8192 is 512, so the camera lead reaches
                        // zero just as the branch above takes over.
                        int start = firstTapTime > 512 ? firstTapTime : 512;
                        if (distance > start + 2048) {
                            cameraTrackPosition = laneDistances[activeRow] / 1000;
                        } else {
                            cameraTrackPosition = laneDistances[activeRow] / 1000 + 512 - (distance - start) * (distance - start) / 8192;
                        }
                    }
                    // 25600000 is the finish line
                    if (laneDistances[activeRow] > 25600000) {
                        // The finish time is interpolated back inside the frame: the overshoot
                        // past the line, as a share of this frame's step, times frameDelta. With
                        // frameDelta 40, step 100000 and an overshoot of 50000, bgOffsetA is
                        // distance minus 20. Step is positive here because the distance was at or
                        // below the line before this frame's step.
                        bgOffsetA = distance - frameDelta * (laneDistances[activeRow] - 25600000) / step;
                        laneDistances[activeRow] = 25600000;
                        distance = bgOffsetA;
                        cameraTrackPosition = 25600;
                        bonusIndex = runSpeed;
                        bgFlagB = 1500;
                        racePhase = 5;
                        // Seconds and hundredths for the result line: 10473 ms gives "10" and
                        // "47".
                        resultText = replacePlaceholder(labels[53], new StringBuffer().append(bgOffsetA / 1000).toString(), 1);
                        resultText = replacePlaceholder(resultText, padNumber(bgOffsetA / 10 % 100, 2), 2);
                        int points;
                        if ((points = sprintPoints(bgOffsetA)) < 0) {
                            points = 0;
                        }
                        queuePendingScore(-bgOffsetA, points);
                        // recordResult holds the negated best time, so this compares whole
                        // hundredths. 10473 against a stored -10480 gives 1047 < 1048, a new
                        // record; a time in the same hundredth is not one.
                        if (gameMode != 3 && bgOffsetA / 10 < -recordResult / 10) {
                            bonusPlayed = true;
                            recordResult = -bgOffsetA;
                            showMessage(labels[87]);
                            playSound(5, 160, 1);
                        } else {
                            bonusPlayed = false;
                        }
                        alertTimer = distance + 200;
                        playSound(9, 128, 1);
                        recordPlayerLane();
                    }
                    return;
                }
            case 5:
                {
                    int offset = clampedRamp(distance - bgOffsetA, bonusIndex, 1024000, 512);
                    laneDistances[activeRow] = 25600000 + offset;
                    cameraTrackPosition = (25600000 + clampedRamp(distance - bgOffsetA, bonusIndex, 0, 512)) / 1000;
                    updateRunners();
                    // angle stays -1 until every non-idle lane up to activeRow has finished;
                    // the results screen follows 2000 ms later.
                    if (angle < 0) {
                        int allFinished = 1;
                        for (int lane = 0; lane <= activeRow; lane++) {
                            if ((doneMask & 1 << lane) == 0 && laneDistances[lane] < 25600000) {
                                allFinished = 0;
                                break;
                            }
                        }
                        if (allFinished != 0) {
                            angle = distance + 2000;
                        }
                        return;
                    }
                    if (distance >= angle) {
                        changeScreen(SCREEN_RESULT);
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
        if (screenMode == 3) {
            advanceScroll();
        }
        projectScanlines(coeffs, activeTable);
        drawTrack();
        // The tap hint sits at the player's projected head, or higher if the head is lower than
        // this default.
        int hintY = 207 - getFontHeight(1024) - 15 - 1;
        for (int lane = 0; lane <= activeRow; lane++) {
            if ((doneMask & 1 << lane) == 0) {
                int cpuFlag = 0;
                // Lanes below active2 are computer runners.
                if (lane < active2) {
                    cpuFlag = 1;
                }
                int cpuLane = cpuFlag;
                if (gameMode == 3) {
                    projectPoint(laneDistances[lane] / 1000, 0, 4224);
                } else {
                    // Lane depth: lane 0 sits at 5504 and lane 5 at 4224, which is the single
                    // depth mode 3 uses.
                    projectPoint(laneDistances[lane] / 1000, 0, (21 - lane << 8) + 128);
                }
                if (lane == activeRow && screenY - 15 < hintY) {
                    hintY = screenY - 15;
                }
                if (racePhase != 2 && laneDistances[lane] > 0) {
                    drawTile(189, screenX - 18, screenY + 3, 3, 0);
                    // Running cycle of ten frames, one step per 1280000 of distance. Computer
                    // runners use frames 96..105, players 124..133.
                    int frame = laneDistances[lane] * 10 / 1280000 % 10;
                    if (cpuLane != 0) {
                        frame += 96;
                    } else {
                        frame += 124;
                    }
                    drawTile(frame, screenX, screenY + 3, 40, 0);
                } else {
                    int frame = 106;
                    if (cpuLane != 0) {
                        frame = 108;
                    }
                    int offsetX = 8;
                    int offsetY = 4;
                    // Each runner rises into the set pose its own 100..499 ms after the second
                    // signal, taken from iconTable.
                    if (screenMode == SCREEN_RESULT || screenMode == 4 && oneTimeStepDone && (racePhase == 4 || racePhase == 3 || racePhase == 2 && distance >= 2000 + iconTable[lane])) {
                        frame = 107;
                        if (cpuLane != 0) {
                            frame = 109;
                        }
                        offsetX = 11;
                        offsetY = 8;
                    }
                    drawTile(frame, screenX + offsetX, screenY + offsetY, 40, 0);
                }
            }
        }
        // The whole sum 14 + offset is shifted, since + binds tighter than <<.
        projectPoint(256, 0, 14 + (startIndex - 1 - currentColumn) << 8);
        int starter = 186;
        if (oneTimeStepDone && screenMode == 4) {
            if (racePhase == 2 && distance < 2000) {
                starter = 110;
            } else {
                starter = 111;
            }
        }
        drawTile(starter, screenX - 25, 208, 36, 0);
        int shotTime = -1;
        if (screenMode == 4 && racePhase == 4) {
            // shotTime is time since the gun; in a false start it runs from 0 and starts over at
            // 500.
            shotTime = distance - 150;
        } else if (screenMode == 4 && racePhase == 3) {
            if (distance < 500) {
                shotTime = distance;
            } else {
                shotTime = distance - 500;
            }
        }
        // Smoke rising from the starter's pistol
        if (shotTime >= 0 && shotTime < 1000) {
            int smoke = 112;
            int smokeX = screenX - 25 + 36;
            int smokeY = 159;
            if (lastMissTime == 0 && shotTime < 250) {
                spawnStars(smokeX, 159);
            }
            if (shotTime > 140) {
                smoke++;
                smokeX += 2 + (shotTime - 140) * 26 / 4000;
                smokeY = 159 - (5 + (shotTime - 140) * 30 / 4000);
            }
            if (shotTime > 500) {
                smoke++;
            }
            drawTile(smoke, smokeX, smokeY, 36, 0);
            updateParticles();
        } else {
            updateParticles();
        }
        if (screenMode == 4 && racePhase == 4 && (bgHeightB >= 0 || distance <= 5000 || !blinkOn)) {
            drawImpactFlashes(distance, hintY);
        }
        if (screenMode == 4) {
            int fade = 0;
            int time;
            if (racePhase == 5) {
                time = bgOffsetA;
            } else if (racePhase == 4) {
                time = distance;
            } else {
                if (racePhase == 2 && distance < 500) {
                    // The timer fades from 65536 to 0 over the first 500 ms of the start.
                    fade = (500 - distance) * 65536 / 500;
                }
                time = 0;
            }
            if (time >= 0) {
                drawStatusBar(time, fade, false);
            }
            if (racePhase == 3) {
                drawButtonHighlight();
            }
            if (racePhase == 5) {
                if (bgFlagB >= 1300) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 208);
                }
                if (bonusPlayed && gameMode != 3 && bgFlagB < 0) {
                    drawButtonHighlight();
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
                    if ((left || right) && distance < 4000 + angularAccel) {
                        racePhase = 3;
                        distance = 0;
                        runSpeed = 1024000;
                        playSound(22, 128, 1);
                        if (++angularVelocity == 1) {
                            showMessage(labels[0]);
                        } else {
                            showMessage(labels[1]);
                        }
                    }
                    return;
                }
            case 3:
                if (keyMatches(key, 196629)) {
                    // Same rule as in updateSprint; this key only cuts the 2000 ms wait short.
                    if (angularVelocity < 2) {
                        resetStart();
                        racePhase = 2;
                        distance = 0;
                    } else {
                        queuePendingScore(0, 0);
                        changeScreen(SCREEN_RESULT);
                    }
                }
                return;
            case 4:
                {
                    boolean left = keyMatches(key, 131096);
                    boolean right = keyMatches(key, 131098);
                    if (left || right) {
                        registerHit(distance, left, right);
                        if (bgHeightB < 0 && runSpeed > 1024000) {
                            bgHeightB = distance;
                        }
                        // Sparks only at speed 3072000, three times the base 1024000, at the
                        // player's projected position.
                        if (runSpeed == 3072000) {
                            projectPoint(laneDistances[activeRow] / 1000, 0, gameMode == 3 ? 4224 : (21 - activeRow << 8) + 128);
                            int size = getFrameHeight(124);
                            spawnRain(screenX - 18, screenY - size + 3, 6);
                        }
                    }
                    return;
                }
            case 5:
                if (keyMatches(key, 327690)) {
                    changeScreen(SCREEN_RESULT);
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
        // The upper 16 bits of activeTable[0] give the horizon row; the 208-high gradient ends one
        // row below it.
        fillGradientRect(0, (activeTable[0] >> 16) + 1 - 208, 176, 208, skyTop, skyBottom, 20);
        int playerOffset = startIndex - 1 - currentColumn;
        int highlightFlag = 0;
        if (screenMode == 3 && blinkOn) {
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
        // Odd entries of activeTable hold colors. Which stripe is recolored depends on startIndex
        // - 1 - currentColumn; an offset of 2 gives index 85. It is highlighted in screenMode 3 with
        // help on.
        if (playerOffset == 0) {
            int index = 0;
            if (highlight != 0) {
                activeTable[95] = 16745472;
            } else {
                activeTable[95] = edgeColor;
            }
        } else if (playerOffset == 1) {
            int index = 0;
            if (highlight != 0) {
                activeTable[91] = 16745472;
                activeTable[89] = 16745472;
            } else {
                activeTable[91] = edgeColor;
                activeTable[89] = laneColor;
            }
        } else {
            int index = (46 - 2 * playerOffset) * 2 + 1;
            if (highlight != 0) {
                activeTable[index] = 16745472;
            } else {
                activeTable[index] = laneColor;
            }
        }
        paintSkyGradient();
        projectPoint(0, 0, 23552);
        if (screenY + 1 > 0) {
            drawBackdrop(screenX, screenY + 1, skillLevel + 1, false);
        }
        // Distance lines every 10 units, then closer ones near the finish
        for (int line = 0; line < 15; line++) {
            int distance;
            if (line < 11) {
                distance = line * 10 << 8;
            } else {
                distance = 90 + (line - 10) * 2 << 8;
            }
            projectPoint(distance, 0, 5632);
            int nearX = screenX;
            int nearY = screenY;
            projectPoint(distance, 0, 4480);
            int midX = screenX;
            int midY = screenY;
            projectPoint(distance, 0, 4096);
            int farX = screenX;
            int farY = screenY;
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
            projectPoint(markerDistance << 8, 0, 5856);
            drawLabelPanel(screenX, screenY, false);
            count++;
            markerDistance += 17;
        }
        for (int lane = 0; lane < 6; lane++) {
            // Lane numbers at 99 units (25344) and at -2.75 (-704), just behind the start.
            projectPoint(25344, 0, (21 - lane << 8) + 128);
            drawTile(115 + lane, screenX, screenY, 3, 0);
            projectPoint(-704, 0, (21 - lane << 8) + 128);
            drawTile(115 + lane, screenX, screenY, 3, 0);
        }
        projectPoint(bgLevelB, 0, 5744);
        graphics.setColor(13028054);
        graphics.drawLine(0, screenY - 3, 175, screenY - 3);
        graphics.setColor(6316128);
        graphics.drawLine(0, screenY - 2, 175, screenY - 2);
        drawTile(121, screenX, screenY, 33, 0);
        if (alertTimer > distance) {
            drawTile(122, screenX, screenY - 5 - 2, 17, 0);
        }
        for (int lane = 0; lane < 6; lane++) {
            projectPoint(-1024, 0, (21 - lane << 8) + 128);
            drawTile(95, screenX, screenY + 4, 33, 0);
            if (gameMode != 3 && lane <= activeRow || gameMode == 3 && lane == 5) {
                int athlete;
                if (gameMode == 3) {
                    athlete = 0;
                } else if (lane < active2) {
                    athlete = 5 - lane;
                } else {
                    athlete = lane - active2;
                }
                drawTile(19 + athletes[athlete].avatarId, screenX - 1, screenY + 2, 33, 0);
            }
        }
        for (int lane = 0; lane < 6; lane++) {
            projectPoint(0, 0, (21 - lane << 8) + 128);
            if ((doneMask & 1 << lane) == 0 && (gameMode != 3 && lane <= activeRow && laneDistances[lane] <= 0 || gameMode == 3 && lane == 5)) {
                drawTile(189, screenX - 11, screenY + 3, 3, 0);
            }
            drawTile(123, screenX - 11, screenY + 3, 40, 0);
        }
    }


    private static void advanceScroll() {
        if (checkValue2 != Integrity.values[2]) { return; }
        cameraHeight = 0x00000890;
        int i = startIndex - 1;
        cameraZ = 0x00000D64 + ((i - currentColumn) << 8);
        cameraPitch = 0x00003610;
        if (distance >= 8500) {
            cameraX = 0x00000000;
            cameraHeight = 0x00000890;
            cameraPitch = 0x00003610;
        } else if (distance >= 500) {
            // From 500 to 8500, progress runs 0 to 32768 and centered runs -16384 to 16384 in Q14. eased = 1.5 centered -
            // 0.5 centered^3 eases from -16384 to 16384. So cameraX falls smoothly from 0xD200 to 0,
            // matching the branches on either side.
            int scaledOffset = (distance - 500) << 14;
            int progress = scaledOffset / 4000;
            int centered = progress - 16384;
            int eased = (0x00006000 * centered) >> 14;
            int squared = (centered * centered) >> 14;
            int cubed = (squared * centered) >> 14;
            eased = eased - ((0x00002000 * cubed) >> 14);
            cameraX = 0x00006900 - ((eased * 0x00006900) >> 14);
            if (distance < 2500) {
                cameraHeight = 0x00000200;
                cameraPitch = 0x00000200;
            } else if (distance < 6500) {
                // degrees runs 0 to 179, so sinTable is read from index 90 to 269. With a table peaking
                // at 16384, blend goes 0 to 512. Both sizes then grow from 0x200 to 0x890 and 0x3610,
                // meeting the neighbouring branches.
                int degrees = 180 * (distance - 500 - 2000) / 4000;
                int blend = sinTable[degrees + 90];
                blend >>= 6;
                blend = 256 - blend;
                cameraHeight = 512 - ((-1680 * blend) / 512);
                cameraPitch = 512 - ((-0x00003410 * blend) / 512);
            } else {
                cameraHeight = 0x00000890;
                cameraPitch = 0x00003610;
            }
        } else {
            cameraX = 0x0000D200;
            cameraHeight = 0x00000200;
            cameraPitch = 0x00000200;
        }
        // Rescales the camera range: 0xD200 becomes 25600 and 0 becomes -256.
        cameraX = -256 + (cameraX * 101) / 210;
        // The distance advances only after this frame's values are derived from it.
        distance += frameDelta;
    }

    private static void updateRunners() {
        if (checkValue5 != Integrity.values[5]) { return; }
        for (int i = 0; i < activeRow; i++) {
            if ((doneMask & (1 << i)) == 0) {
                int j = laneDistances[i];
                laneDistances[i] = sampleCurve(i, distance);
                // Fires once, on the call where the sample first reaches the end value.
                if ((j < 25600000) && (laneDistances[i] >= 25600000)) {
                    alertTimer = distance + 200;
                    projectPoint(laneDistances[i] / 1000, 0, ((21 - i) << 8) + 128);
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
            // While a saved game is resumed, the existing lane data (for example from loadSprintLanes) is kept,
            // but scores are still queued.
            if (!resumingSavedGame) {
                // Start offsets fall in 300 to 1199. The remainder of a non-negative value is
                // never negative.
                bumperState[i * 2] = 300 + randomNonNegative() % 900;
                // Lane i is filled from athlete 5 - i.
                int targetPoints = athletes[5 - i].sortPosition + randomNonNegative() % 20;
                bumperState[i * 2 + 1] = randomSprintTime(targetPoints);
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
            int points;
            if ((points = sprintPoints(bumperState[i * 2 + 1])) < 0) {
                points = 0;
            }
            // currentColumn is swapped to the lane's athlete only for the queue call, then restored.
            int savedColumn = currentColumn;
            currentColumn = 5 - i;
            queuePendingScore(-bumperState[i * 2 + 1], points);
            currentColumn = savedColumn;
        }

        computeSplines(0, active2 + currentColumn);
    }

    private static void recordPlayerLane() {
        if (checkValue1 != Integrity.values[1]) { return; }
        // The shift binds after the arithmetic, so the bit index is 6 - startIndex +
        // currentColumn.
        if ((doneMask & (1 << 6 - startIndex + currentColumn)) == 0) {
            // The spawned lane goes right after the lanes populateLanes fills.
            int laneIndex = active2 + currentColumn;
            bumperState[laneIndex * 2] = splitTimes[0];
            bumperState[laneIndex * 2 + 1] = splitTimes[10];
            curveKnots[laneIndex * 5] = 0;
            curveKnots[laneIndex * 5 + 4] = 25600000;
            // splitTimes[10] is rescaled last, so every earlier entry is divided by its original
            // value. After the loop the entries run 0 to 10000.
            for (int l = 0; l < 11; l++) {
                splitTimes[l] = scaleRatio(splitTimes[l], splitTimes[10]);
            }

            // Knots 1 to 3 sit where the split times cross 2500, 5000 and 7500. Each checkpoint
            // gap spans 2560000 knot units. If no gap brackets a crossing, that knot keeps its old
            // value.
            for (int knotIndex = 1; knotIndex < 4; knotIndex++) {
                int threshold = 2500 * knotIndex;
                for (int gapIndex = 0; gapIndex < 10; gapIndex++) {
                    if ((splitTimes[gapIndex] > threshold) || (splitTimes[gapIndex + 1] <= threshold)) {
                        continue;
                    }
                    curveKnots[laneIndex * 5 + knotIndex] = 2560000 * gapIndex + (int) (2560000L * (threshold - splitTimes[gapIndex]) / (splitTimes[gapIndex + 1] - splitTimes[gapIndex]));
                    break;
                }

            }

            computeSplines(laneIndex, 1);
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
        int laneProgress = pos - bumperState[lane * 2];
        int span = bumperState[lane * 2 + 1] - bumperState[lane * 2];
        laneProgress = scaleRatio(laneProgress, span);
        // Progress runs 0 to 10000, split into four quarters of 2500 units, one per spline
        // segment.
        int segmentIndex = laneProgress / 2500;
        // Past the last knot the value keeps rising from 25600000 along a ramp. It starts at the
        // last segment's slope, in thousandths per progress unit (a knot gap times 10 / 25), and
        // reaches 1024000 after 2048 units.
        if (segmentIndex >= 4) {
            int base = lane * 5;
            int tailSlope = curveKnots[base + 4] - curveKnots[base + 3];
            tailSlope = tailSlope * 10 / 25;
            return 25600000 + clampedRamp(laneProgress - 10000, tailSlope, 1024000, 2048);
        }
        // Hermite cubic within one quarter, with t = segmentPos / 2500: sq and cube are t squared and t
        // cubed scaled to 2500. Coefficients are divided by 2500 before multiplying so the
        // products stay inside an int.
        int segmentPos = laneProgress % 2500;
        int sq = segmentPos * segmentPos / 2500;
        int cube = sq * segmentPos / 2500;
        int knotIndex = segmentIndex + lane * 5;
        int startValue = curveKnots[knotIndex];
        int startSlope = curveSlopes[knotIndex];
        int quadCoeff = 3 * (curveKnots[knotIndex + 1] - curveKnots[knotIndex]) - 2 * curveSlopes[knotIndex] - curveSlopes[knotIndex + 1];
        int cubicCoeff = 2 * (curveKnots[knotIndex] - curveKnots[knotIndex + 1]) + curveSlopes[knotIndex] + curveSlopes[knotIndex + 1];
        return ((startValue + ((startSlope / 2500) * segmentPos) + ((quadCoeff / 2500) * sq)) + (cubicCoeff / 2500) * cube);
    }

    private static int clampedRamp(int value, int slope, int limit, int knee) {
        if (checkValue1 != Integrity.values[1]) { return 0; }
        int clampedValue = value < knee ? value : knee;
        int slopeDelta = (limit - slope) / 1000;
        // Up to the knee this is value * (limit + slope) / 2000; beyond it each extra unit adds
        // limit / 1000. With limit 1024000, slope 0 and knee 2048, value 2048 gives 1048576 and
        // value 3048 gives 2072576.
        int result = slopeDelta * clampedValue / 2 + (slope / 1000) * clampedValue;
        if (value > knee) { result += (limit / 1000) * (value - knee); }
        return result;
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

    private static void recolorTrack() {
        if (checkValue1 != Integrity.values[1]) { return; }
        // Each call swaps the first color for the second. 15352643 is the band color drawBackdrop
        // paints outside mode 1.
        replaceValue(activeTable, 15352643, 15618411);
        replaceValue(activeTable, 11875640, 12070995);
        replaceValue(activeTable, 8901888, 10542592);
        replaceValue(activeTable, 7846656, 9750784);
    }

    private static void saveSprintLanes() {
        if (checkValue2 != Integrity.values[2]) { return; }
        // Order and counts must match loadSprintLanes: 30 knots (6 lanes of 5), then 12 bumper entries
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

    private static void loadSprintLanes() {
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

    private static int sprintPoints(int value) {
        if (checkValue1 != Integrity.values[1]) { return 0; }
        // Maps 9770 to 250, 10500 to 200 and 14200 to 0. randomSprintTime goes the other way:
        // 250 gives 9770 to 9784 and 0 gives 14200 to 14218.
        if (value < 10500) {
            return 250 - ((value - 9770) * 50) / 730;
        }
        return 200 - ((value - 10500) * 200) / 3700;
    }

    private static int randomSprintTime(int frequency) {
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
        projectPoint(x, z, zA);
        int leftA = screenX;
        int yA = screenY;
        projectPoint(x, z, zB);
        int leftB = screenX;
        int yB = screenY;
        // Both depths project off the right edge (176) or both off the left, so nothing is drawn.
        if ((leftA < leftB ? leftA : leftB) > 176) { return; }
        int rightA = projectX(y, zA);
        int rightB = projectX(y, zB);
        if ((rightA < rightB ? rightB : rightA) < 0) { return; }
        graphics.setColor(color);
        int fillLeft;
        if (leftA > leftB) {
            fillLeft = leftA;
            drawLine(leftA, yB, leftB, yA);
        } else {
            fillLeft = leftB;
            drawLine(leftB, yA, leftA, yB);
        }
        int fillRight;
        if (rightA < rightB) {
            fillRight = rightA;
            drawLine(rightA, yB, rightB, yA);
        } else {
            fillRight = rightB;
            drawLine(rightB, yA, rightA, yB);
        }
        graphics.fillRect(fillLeft, yA, fillRight - fillLeft, yB - yA);
    }

    private static void randomizeLandingMarks() {
        if (checkValue2 != Integrity.values[2]) { return; }
        // secondMarkOffsetX is 2 to 19, or 7 to 24 when secondMarkOffsetY is 8.
        secondMarkOffsetX = 2 + randomNonNegative() % 18;
        if ((randomNonNegative() & 1) == 0) {
            secondMarkOffsetY = 8;
            secondMarkOffsetX += 5;
        } else {
            secondMarkOffsetY = -8;
        }
    }

    private static int computeJumpHeight() {
        if (checkValue4 != Integrity.values[4]) { return 0; }
        int firstMarkPos = bumperState[2] * 1000;
        int secondMarkPos = bumperState[6] * 1000;
        int hopPhase;
        if ((bgFlagB >= angularVelocity * 1000) && (bgFlagB < firstMarkPos)) {
            hopPhase = (firstMarkPos - bgFlagB) / (bumperState[2] - angularVelocity);
            hopPhase = hopPhase * 256 / 1000;
            // The frame counts 9, 0, 1 and so on, advancing every 256000 of bgFlagB (256 units).
            bgHeightB = 9 + (bgFlagB - angularVelocity * 1000) / 256000;
            bgHeightB = bgHeightB % 10;
        } else if ((bgFlagB >= firstMarkPos) && (bgFlagB < secondMarkPos)) {
            hopPhase = (secondMarkPos - bgFlagB) / (bumperState[6] - bumperState[2]) << 8;
            hopPhase = hopPhase / 1000;
            bgHeightB = 9 + (bgFlagB - firstMarkPos) / 256000;
            bgHeightB = bgHeightB % 10;
        } else if ((bgFlagB >= secondMarkPos) && (bgFlagB < finishLine * 1000)) {
            // hopPhase falls from 256 to 0 between bumperState[6] and finishLine. finalDescentFrames grows on every
            // call in the second half.
            hopPhase = (finishLine * 1000 - bgFlagB) / (finishLine - bumperState[6]) << 8;
            hopPhase = hopPhase / 1000;
            if (hopPhase < 128) { finalDescentFrames++; }
            actionPoints = hopPhase << 1;
            // hopPhase 0 gives 25, clamped below to keep the frame at 0 to 24.
            bgHeightB = (256 - hopPhase) * 25 >> 8;
            bgHeightB = 0 > (24 > bgHeightB ? bgHeightB : 24) ? 0 : 24 > bgHeightB ? bgHeightB : 24;
        } else {
            return 0;
        }
        // The shift applies to the whole sum, since + binds tighter than >>.
        return jumpArcSquareFactor * ((hopPhase * hopPhase) >> 8) + (jumpArcLinearFactor * hopPhase) >> 6;
    }

    private static void drawMarker(int x, int y, int z, int id) {
        if (checkValue2 != Integrity.values[2]) { return; }
        projectPoint(x, y, z);
        drawTile(id, screenX, screenY, 40, 0);
    }

    private static void drawResultLine(int x) {
        if (checkValue7 != Integrity.values[7]) { return; }
        graphics.setColor(0x00FFFFFF);
        graphics.drawLine(x, 81, x + 52, 184);
        graphics.setColor(0x00C6CAD6);
        graphics.drawLine(x, 81, x + 3, 88);
        graphics.drawLine(x, 81, x + 3, 87);
    }

    private static void drawBackdrop() {
        if (checkValue1 != Integrity.values[1]) { return; }
        projectPoint(0x00007000, 0x00000100, 0x00001C10);
        // Kept here because fillRangeRect below overwrites screenX and screenY.
        int cornerX = screenX;
        int cornerY = screenY;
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
        if (cornerX <= 176) {
            projectPoint(0x00008400, 0, 7184);
            int edgeY = screenY;
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(cornerX, cornerY, screenX - cornerX, edgeY - cornerY);
            projectPoint(0x00007000, 0, 7184);
            int tickStartX = screenX;
            graphics.setColor(0x00565656);
            int tickSpacing = projectX(0x00007280, 7184) - tickStartX;
            int darkTickEndY = edgeY + (cornerY - edgeY >> 1);
            // Seven dark ticks reach half the band height. The lighter ones below sit halfway
            // between them and reach a quarter.
            for (int darkTick = 0; darkTick < 7; darkTick++) {
                drawVLine((darkTick * tickSpacing) + tickStartX, edgeY, darkTickEndY);
            }
            graphics.setColor(0x008C8C8C);
            int lightTickEndY = edgeY + (cornerY - edgeY >> 2);
            for (int lightTick = 0; lightTick < 7; lightTick++) {
                drawVLine(lightTick * tickSpacing + tickStartX + (tickSpacing >> 1), edgeY, lightTickEndY);
            }
        }
    }

    private static int bestDistanceSoFar(int athleteIndex) {
        if (checkValue6 != Integrity.values[6]) { return 0; }
        int best = athletes[athleteIndex].topScore;
        // Columns before the current one are raised to at least their minimum height.
        if ((athleteIndex < currentColumn) && (best < pendingResults[athleteIndex])) { best = pendingResults[athleteIndex]; }
        return best;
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
        if (attemptIndex > 0) { columns = 6; }
        // Shrinks by 1/8 per call while above 128.
        if (attackRange > 128) { attackRange = (attackRange * 7) >> 3; }
        paintSkyGradient();
        boolean playerReached = false;
        if (bestDistanceSoFar(currentColumn) <= row) { playerReached = true; }
        for (int i = 0; i < 8; i++) {
            int tickX = baseX - scrollX + i * 107;
            int label = i + 13;
            drawTile(157 + label / 10 % 10, tickX - 5 - 10, 64, 36, 0);
            drawTile(157 + label % 10, tickX - 5, 64, 36, 0);
            drawTile(5, tickX, 75, 33, 0);
            drawTile(184, tickX + 53, 75, 33, 0);
        }
        int markerX = baseX + 26;
        // The sign of secondMarkOffsetY decides which of the two tiles is painted on top.
        if (secondMarkOffsetY < 0) {
            drawTile(4, markerX + secondMarkOffsetX, 133 + secondMarkOffsetY, 6, 0);
            drawTile(4, markerX, 133, 6, 0);
        } else {
            drawTile(4, markerX, 133, 6, 0);
            drawTile(4, markerX + secondMarkOffsetX, 133 + secondMarkOffsetY, 6, 0);
        }
        graphics.setColor(0x00FF0000);
        graphics.drawLine((recordResult - cursor) * 107 / 100 + 52, 81, (recordResult - cursor) * 107 / 100 + 52 + 52, 184);
        graphics.setColor(0x00D70B0B);
        graphics.drawLine((recordResult - cursor) * 107 / 100 + 52, 81, (recordResult - cursor) * 107 / 100 + 52 + 3, 88);
        graphics.drawLine((recordResult - cursor) * 107 / 100 + 52, 81, (recordResult - cursor) * 107 / 100 + 52 + 3, 87);
        graphics.setColor(0x00FFFFFF);
        // The player's cursor blinks every 16 steps of angleIdx and the flag every 64, both only
        // past 192.
        if ((angleIdx > 192) && (((angleIdx >> 4) & 1) == 1) && playerReached) {
            drawResultLine(baseX);
        }
        for (int i = 0; i < columns; i++) {
            if ((i != currentColumn) || !playerReached) {
                drawResultLine(baseX + (bestDistanceSoFar(i) - targetX) * 107 / 100);
            }
        }
        graphics.setColor(0x007B797B);
        int i;
        for (i = 0; i < columns; i++) {
            if ((i != currentColumn) || !playerReached) {
                // Heights run from 10 for column 0 to 20 for column 5.
                int height = (16 + i * 3 << 1) / 3;
                int x = (bestDistanceSoFar(i) - targetX) * 107 / 100 + baseX + 52;
                graphics.drawLine(x, 184, x, 184 - height);
                drawTile(19 + athletes[i].avatarId, x, 184 - height, 36, 0);
            }
        }
        // The player's flag is sized by the column count the loop above ended on.
        if (playerReached && (angleIdx > 192) && (((angleIdx >> 6) & 1) == 1)) {
            int height = (16 + i * 3 << 1) / 3;
            graphics.setColor(0x007B797B);
            int x = baseX + 52;
            graphics.drawLine(x, 184, x, 184 - height);
            drawTile(19 + athletes[currentColumn].avatarId, x, 184 - height, 36, 0);
        }
    }

    private static void drawJumper() {
        if (checkValue4 != Integrity.values[4]) { return; }
        int trackPosition = bgFlagB / 1000;
        projectPoint(trackPosition, 0, 6272);
        drawTile(189, screenX, screenY, 10, 0);
        if (distance > 4) {
            if ((trackPosition >= bumperState[6]) && (trackPosition < finishLine)) {
                drawMarker(trackPosition, centerY / 4, 6272, curveSlopes[bgHeightB]);
            } else if (trackPosition >= finishLine) {
                // The frame cycles through 124 to 133, advancing every 160000 of bgFlagB.
                if (bgOffsetA > 350) { drawMarker(trackPosition, centerY / 4, 6272, 124 + bgFlagB / 160000 % 10); } else {  drawMarker(trackPosition, centerY / 4, 6272, 9);}
                projectPoint(finishLine, 0, 6272);
                markX = projectedX;
                markY = projectedY;
                projectPoint(trackPosition, 0, 6272);
                // Offsets by the camera move since the finish line was projected, in whole pixels
                // (8 fraction bits dropped).
                setOffset(-(projectedX - markX) >> 8, -(projectedY - markY) >> 8);
            } else { drawMarker(trackPosition, centerY / 4, 6272, 124 + bgFlagB / 160000 % 10); }
            for (int bumper = 0; bumper < 2; bumper++) {
                drawMarker(bumperState[(bumper << 2) + 2], 0, 5728, 173 + bumperState[(bumper << 2) + 3]);
                drawTile(198, screenX, screenY + 20, 40, 0);
                if ((trackPosition < finishLine) && (bumperState[(bumper << 2) + 3] == 5)) {
                    markX = projectedX;
                    markY = projectedY;
                    projectPoint(trackPosition, 0, 5728);
                    setOffset(markX - projectedX + 7 >> 8, markY - projectedY >> 8);
                }

            }

            if ((bumperCount < 2) || (trackPosition < bumperState[6] + 384)) {
                drawMarker(trackPosition, 0, 5576, 172);
            }

        } else {
            if ((distance != ST_READY) && (distance != ST_INTRO)) {
                drawTile(124 + (bgFlagB / 160000) % 10, screenX, screenY, 40, 0);
            } else {
                drawTile(188, screenX - 9, screenY + 2, 40, 0);
            }
            if ((screenMode == 4) && ((distance == ST_RUN_UP) || (distance == ST_READY)) && (trackPosition < 17920) && ((firstTapTime >= 0) || (phaseTime <= 5000) || !blinkOn))
                drawImpactFlashes(bgOffsetA, 104);
        }
        updateParticles();
    }

    private static void drawTakeoffCloseUp() {
        if (checkValue1 != Integrity.values[1]) { return; }
        int trackPosition = bgFlagB / 1000;
        int offsetX = (trackPosition - 19968) * 132 >> 9;
        if (angle > 65536) { angle = 65536; }
        // With angle clamped to 65536, angleRemaining is at most 512.
        int angleRemaining = 65536 - angle >> 7;
        int tileY = (coeffs[16] + coeffs[14]) >> 17;
        int rotatedY = tileY / 3 + ((((angle - 32768) >> 7) * tileY) >> 7) / 3;
        int tiltAngle = (340 * angleRemaining >> 8) + (380 * (256 - angleRemaining) >> 8);
        drawTile(2, -8 + offsetX + 7, tileY, 24, 0);
        // Set whenever the tile's x passes 141.
        overstepped = -8 + offsetX + 7 > 141;
        drawRotatedImage(1, -8 + offsetX - -6 - 29, rotatedY - 15, tiltAngle, 0);
    }

    private static final int ST_INTRO = 0;
    private static final int ST_READY = 1;
    private static final int ST_RUN_UP = 2;
    private static final int SCREEN_RESULT = 5;
    private static final int SCREEN_ROUND_STANDINGS = 13;
    private static final int SCREEN_COMPUTER_ATTEMPTS = 14;
    private static final int TAKEOFF_BOARD_X = 20481;

    private static void drawTripleJumpBackground() {
        if (checkValue1 != Integrity.tokens[1]) {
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
            int frame = skillLevel + 1;
            boolean front = false;
            if (gameMode != 3 && distance == 5 && bumperCount == 2)
                if (finishLine > 31488)
                    front = true;
            drawBackdrop(jx, jy, frame, front);
        }
        int cloudLoops = 10;
        int firstN = 0;
        // Drawing restarts two clouds before the last one reached, which bgFlagC keeps across
        // frames. Clouds past x = 176 end the loop.
        if (bgFlagC - 2 >= 0)
            firstN = bgFlagC - 2;
        int firstRings = firstN;
        for (int n = firstN; n < cloudLoops; n++) {
            projectPoint(n * 256 * 10, 0, 6816);
            if (screenX > 176)
                break;
            int edgeX = screenX, edgeY = screenY;
            projectPoint(n * 256 * 10, 0, 5984);
            drawTile(201, screenX, screenY, 40, 0);
            drawTile(200, edgeX, edgeY, 40, 0);
            bgFlagC = n;
        }
        graphics.setColor(0xFFFFFF);
        for (int n = firstRings; n < 11; n++) {
            int wrapX = n * 10 << 8;
            int i = 0;
            projectPoint(wrapX, 0, 5576);
            if (screenX > 176)
                break;
            if (screenX >= 0) {
                int mx = screenX, my = screenY;
                projectPoint(wrapX, 0, 5576 - 1096);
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
        projectPoint(17920, 0, 6816 - 32);
        int lx1 = screenX, ly1 = screenY;
        projectPoint(TAKEOFF_BOARD_X, 0, 6816 - 32);
        int lx2 = screenX, ly2 = screenY;
        // Drawn only when the span from 17920 to TAKEOFF_BOARD_X overlaps the 0 to 176 screen width.
        if (lx1 <= 176 && lx2 >= 0) {
            projectPoint(TAKEOFF_BOARD_X, 0, 5976 + 40);
            int lx3 = screenX, ly3 = screenY;
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(lx3, ly3, lx2, ly2);
            for (int i = 1; i < 8; i++)
                graphics.drawLine(lx3 + i, ly3, lx2 + i, ly2);
            graphics.setColor(0x731010);
            for (int i = 8; i < 13; i++)
                graphics.drawLine(lx3 + i, ly3, lx2 + i, ly2);
            graphics.drawLine(lx3 + 12, ly3, lx2 + 12, ly2);
            projectPoint(19968, 0, 5976 + 40);
            int lx4 = screenX, ly4 = screenY;
            projectPoint(19968, 0, 6816 - 32);
            int lx5 = screenX, ly5 = screenY;
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(lx4, ly4, lx5, ly5);
            projectPoint(17920, 0, 5976 + 40);
            int lx6 = screenX, ly6 = screenY;
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(lx6, ly6, lx1, ly1);
        }
        drawBackdrop();
        for (int q = 0; q < 7; q++)
            drawMarker(curveKnots[q], 0, 0x4000, 187);
        for (int n = 0; n < 4; n++) {
            projectPoint(n * 256 * 30 - 768, 0, 66 * 128);
            drawLabelPanel(screenX, screenY, false);
        }
        if (distance == 4 && foulPending) drawMarker(TAKEOFF_BOARD_X, 0, 256 * 30, 205);
        else drawMarker(TAKEOFF_BOARD_X, 0, 30 * 256, 204);
        drawMarker(2 * 256, 0, 256 * 30, 203);
        drawMarker(4 * 768, 0, 256 * 30, 203);
        drawMarker(11520 * 2, 0, 256 * 30, 203);
        drawMarker(13440 * 2, 0, 256 * 30, 203);
    }

    private static void drawTripleJump() {
        if (checkValue4 != Integrity.tokens[4]) {
            return;
        }
        if (screenMode == SCREEN_COMPUTER_ATTEMPTS) {
            if (!rulerShown) {
                rulerShown = true;
            }
            // Fade from 0 to 255 over the first 2000 of bgOffsetA; for example, 1000 gives 128.
            drawRuler(blinkCounter, bonusLevel2, (bgOffsetA << 8) / 2000 < 255 ? (bgOffsetA << 8) / 2000 : 255);
            graphics.setColor(0xffffff);
            drawText(1024, athletes[currentColumn].playerName, 88, 121, 33);
            // For the first 2000 the bar shows the score less attackRange / 128, which is 78 with
            // the 10000 set on advancing, then the full score.
            if (bgOffsetA > 2000)
                drawStatusBar(presetResults[currentColumn], 0, true);
            else
                drawStatusBar(presetResults[currentColumn] - attackRange / 128, 0, true);
            // The next opponent is taken on the next updateTripleJump call.
            if (bgOffsetA > 3000) {
                advancePending = true;
                rulerShown = false;
            }
            return;
        }
        // Timers advance only while screenMode is below 4.
        if (screenMode < 4)
            updateTripleJump();
        switch (distance) {
            case ST_INTRO:
                // t runs from 0 to 16384 over the first 10000 of bgOffsetA. updateTripleJump leaves
                // the intro past 10000, which keeps the shift far from overflow.
                int t = (bgOffsetA << 14) / 10000;
                cameraX = blendSin(31232, bgFlagB / 1000, t);
                cameraHeight = blendSin(1280, 2560, t);
                cameraZ = 3200;
                cameraPitch = blendSin(3840, 7680, t);
                bgOffsetA += frameDelta;
                break;
            case ST_READY:
                cameraX = bgFlagB / 1000;
                cameraHeight = 2560;
                cameraZ = 3200;
                cameraPitch = 7680;
                break;
            case ST_RUN_UP:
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
                // 1312, and cameraPitch below gives 7680 - 3993 = 3687.
                cameraHeight = 2560 - (19968 - absoluteValue(bgFlagB / 1000 - 19968) >> 4);
                cameraZ = 3200;
                cameraPitch = 7680 - (19968 - absoluteValue(bgFlagB / 1000 - 19968)) / 5;
                break;
            case 4: {
                if (!foulPending && bgOffsetA > 2000) {
                    foulPending = true;
                }
                if (!foulPhaseStarted) {
                    bgOffsetA = 0;
                    foulPhaseStarted = true;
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
                cameraHeight = blendSin(1280, targetScale, blend);
                cameraZ = blendSin(3200, 3072, blend);
                cameraPitch = blendSin(3712, targetWidth, blend);
                if (bgOffsetA < 50000) {
                    bgOffsetA += frameDelta;
                    bgFlagB += computeRunDistance(bgOffsetA);
                }
                break;
            }
            case 5:
                if (finalDescentFrames == 1)
                    bonusIndex = (bgFlagB - cameraX * 1000) / frameDelta;
                if (finalDescentFrames > 0 && bonusIndex > 0) {
                    // actionPoints is a factor in 1/256 units; the >> 8 applies to the whole
                    // product.
                    cameraX += bonusIndex * frameDelta / 1000 * actionPoints >> 8;
                } else {
                    cameraX = (bgFlagB) / 1000;
                    cameraHeight = 1280;
                    cameraZ = 3200;
                    cameraPitch = 3840;
                }
                break;
        }
        if (distance == 6) {
            if (!rulerShown) {
                activeTable = heights;
                pointCount = activeTable.length / 2;
                // rulerShown and closeUpShown latch, so activeTable switches only on the first frame of
                // each phase.
                rulerShown = true;
            }
            if (screenMode != 4)
                bgOffsetA += frameDelta;
            drawRuler(blinkCounter, bonusLevel2, (bgOffsetA << 8) / 2000 < 255 ? (bgOffsetA << 8) / 2000 : 255);
            if (bonusPlayed)
                drawButtonHighlight();
        } else if (distance == 3) {
            if (!closeUpShown) {
                activeTable = coeffs;
                pointCount = activeTable.length / 2;
                closeUpShown = true;
            }
            paintSkyGradient();
            // >> 17 halves the sum and drops the 16 fraction bits these tables use, giving a row.
            int up = (coeffs[16] + coeffs[14]) >> 17;
            drawTile(3, 132, up, 3, 0);
            // blinking prompt
            if (((bgOffsetA / 150) & 1) == 0)
                drawTile(198, 88, 156, 33, 0);
            drawTakeoffCloseUp();
        } else {
            if ((distance == 5 || distance == 4) && closeUpShown) {
                activeTable = laneDistances;
                pointCount = activeTable.length / 2;
                closeUpShown = false;
            }
            drawTripleJumpBackground();
            drawJumper();
            if (foulPending)
                drawButtonHighlight();
        }
        if (gameMode == 1 && distance != 3 && distance != 6) {
            projectPoint(19200, 80 * 64, 720 * 64);
            drawRadialMarks(screenX - 14, screenY - 14);
        }
        if (screenMode != 3 && distance != 6 && distance != 4) {
            if (distance == ST_READY) {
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
        if (checkValue5 != Integrity.tokens[5]) {
            return;
        }
        loadFrameGroup(1);
        loadFrameGroup(6);
        curveSlopes = loadInts(0, 1658, 100, null);
        bumperState = new int[8];
        laneDistances = loadInts(0, 1074, 344, null);
        // Tables hold pairs of ints, so pointCount is half the length; every switch of activeTable
        // recomputes it.
        pointCount = laneDistances.length / 2;
        // iconTable takes the first value of each pair and is filled before the gameMode 1
        // replacement, so it holds the values as loaded.
        iconTable = new int[pointCount];
        for (int i = 0; i < pointCount; i++)
            iconTable[i] = laneDistances[i << 1] + 0;
        coeffs = loadInts(0, 1418, 128, null);
        heights = loadInts(0, 1546, 112, null);
        curveKnots = new int[7];
        scanlineCount = pointCount;
        // Large start value keeps the timeout test in updateTripleJump (bgOffsetA > angularAccel +
        // 200) from firing until launch stores the real time. 1000000000 + 200 still fits in an
        // int.
        angularAccel = 1000000000;
        blinkCounter = 1829;
        bonusLevel2 = 1829;
        foulPending = false;
        int[] fh = laneDistances;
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
     * Clears everything loadTables set; resetTripleJumpAttempt cannot run again until the tables are
     * reloaded.
     */
    private static void unloadTables() {
        if (checkValue1 != Integrity.tokens[1]) {
            return;
        }
        setOffset(0, 0);
        curveKnots = null;
        laneDistances = null;
        iconTable = null;
        coeffs = null;
        heights = null;
        curveSlopes = null;
        bumperState = null;
        unloadFrameGroup(1);
        unloadFrameGroup(6);
        releaseImpactTimes();
        releaseParticles();
    }

    /**
     * Resets per-attempt state to the intro phase. loadTables must have run since the last
     * unloadTables, because arrivals and bumperState are read here.
     */
    private static void resetTripleJumpAttempt() {
        if (checkValue3 != Integrity.tokens[3]) {
            return;
        }
        distance = ST_INTRO;
        activeTable = laneDistances;
        pointCount = activeTable.length / 2;
        closeUpShown = false;
        oneTimeStepDone = false;
        boostUsed = false;
        bonusPlayed = false;
        resultShown = false;

        hasLanded = false;
        foulPhaseStarted = false;
        foulPending = false;
        rulerShown = false;
        // Same sentinel as in loadTables.
        angularAccel = 1000000000;
        // 0x100 is 256, the neutral factor for the >> 8 blends in handleTripleJumpKey.
        doneMask = 0x100;
        advancePending = true;
        attackRange = 1500;
        finishLine = 251 << 8;
        bgOffsetA = 0;
        finalDescentFrames = 0;
        bonusIndex = 0;
        bgHeightB = 0;
        activeRow = 0;
        bgFlagC = 0;
        bgFlagB = 0;
        bumperCount = 0;
        for (int i = 0; i < 8; i++)
            bumperState[i] = 0;
        randomizeLandingMarks();

        resetImpactState();
        clearParticleLife();
    }

    private static void advanceTakeoff(int frameDelta) {
        if (checkValue3 != Integrity.tokens[3]) {
            return;
        }
        // Integration step scaled per 1000 of frameDelta. active2 is updated first, and its new
        // value moves angle in the same call.
        bgFlagB += alertTimer * frameDelta / 1000;
        active2 += bgLevelB * frameDelta / 1000;
        angle += active2 * frameDelta / 1000;
    }

    private static void updateTripleJump() {
        if (checkValue7 != Integrity.tokens[7]) {
            return;
        }
        int pos = bgFlagB / 1000;
        bgOffsetA += frameDelta;
        if (screenMode == SCREEN_COMPUTER_ATTEMPTS) {
            if (computerResultsPending) {
                // Opponents from startIndex to 5 get a score from sortPosition plus 0 to 19 of
                // jitter. athletes and presetResults need six entries.
                for (int i = startIndex; i < 6; i++) {
                    int score = randomTripleJumpDistance(athletes[i].sortPosition + randomNonNegative() % 20);
                    currentColumn = i;
                    presetResults[i] = score;
                    resultText = formatDistance(score, false);
                    queuePendingScore(score, tripleJumpPoints(score));
                }
                // One below startIndex, so the advance step below moves to startIndex in this same
                // call.
                currentColumn = startIndex - 1;
                advancePending = true;
                computerResultsPending = false;
                activeTable = heights;
                pointCount = activeTable.length / 2;
            }
            if (advancePending) {
                currentColumn++;
                if (currentColumn == 6) {
                    changeScreen(SCREEN_ROUND_STANDINGS);
                    return;
                }
                advancePending = false;
                rulerShown = false;
                attackRange = 10000;
                bgOffsetA = 0;
                // Inverse of the distance score. Example: 400 gives 400 * 5 / 2 = 1000 and 1000 *
                // 256 / 100 = 2560, so finishLine is 23073, which scores 400 again.
                finishLine = 20513 + ((presetResults[currentColumn] * 5) / 2 * 256) / 100;
                randomizeLandingMarks();
                blinkCounter = bonusLevel2;
                bonusLevel2 = presetResults[currentColumn];
            }
            return;
        }
        switch (distance) {
            case ST_INTRO:
                if (bgOffsetA > 10000 || screenMode == 4) {
                    bgFlagC = 0;
                    bgOffsetA = 0;
                    distance = ST_READY;
                }
                break;
            case ST_READY:
                break;
            case ST_RUN_UP:
                bgFlagB += computeRunDistance(bgOffsetA);
                // activeRow latches runSpeed on the first frame at position 17920. Zero means
                // not yet latched.
                if (pos >= 17920 && activeRow == 0) {
                    activeRow = runSpeed;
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
                if (!oneTimeStepDone) {
                    // angle is set to 0x8000 on entering this phase, so launch fires after it
                    // advances by another 0x8000.
                    if (angle >= 0x10000) {
                        active2 = -active2;
                        angularVelocity = pos;
                        // Example: runSpeed 3072000 adds 1024, giving 2816.
                        bonus = (7 * 256) + runSpeed / 3000;
                        doneMask = ((210 + ((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) < 275 ? (210 + ((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) : 275);
                        doneMask = (doneMask < 220 ? 220 : (210 + (((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) < 275 ? (210 + ((activeRow / 1000) - 256 * 4) / 24 - (20513 - angularVelocity) / 4) : 275));
                        jumpArcSquareFactor = -(jumpArcLinearFactor = bonus);
                        bonus = bonus * 10 / 20 + bonus / 2;
                        oneTimeStepDone = true;
                        angularAccel = bgOffsetA;
                        bumperState[2] = 0x5E00 - (20513 - angularVelocity) - (bonus / 72);
                        bumperState[6] = bumperState[2] + 2176;
                        finishLine = bumperState[6] + 25 * 128;
                        angle = 0x10000;
                        return;
                    } else {
                        advanceTakeoff(frameDelta);
                    }
                }
                // boostUsed is shared with the key boost in handleTripleJumpKey, so bgLevelB is multiplied
                // by 20 at most once per attempt.
                if (!boostUsed && bgFlagB > 20513000) {
                    bgLevelB *= 20;
                    boostUsed = true;
                }
                if (bgOffsetA > angularAccel + 200) {
                    bgOffsetA = 0;
                    if (overstepped) {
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
                // resultShown latches so the foul score is queued once, not on every frame while
                // distance stays 4.
                if (foulPending && !resultShown) {
                    resultShown = true;
                    playSound(24, 120, 1);
                    resultText = "Foul";
                    queuePendingScore(0, 0);
                    changeScreen(SCREEN_RESULT);
                }
                break;
            case 5:
                if (pos <= finishLine) {
                    // pos grows by bonus * frameDelta / 1000. Beyond finishLine it moves at half
                    // rate, and only after 350 of bgOffsetA.
                    bgFlagB += bonus * frameDelta;
                    centerY = computeJumpHeight();
                } else {
                    if (bgOffsetA > 7 * 50)
                    {
                        bgFlagB += bonus * frameDelta / 2;
                    }
                    centerY = 0;
                }
                // bumperState holds four entries per bumper: position, passed flag, place, rating
                if (bumperCount < 2 && bumperState[(bumperCount << 2) + 1] == 0) {
                    // An unpressed bumper is marked passed with rating 1 once the athlete is 384
                    // position units past its place; bgFlagB carries positions times 1000.
                    if (bgFlagB > bumperState[(bumperCount << 2) + 2] * 1000 + 384000)
                    {
                        bumperState[(bumperCount << 2) + 3] = 1;
                        bumperState[(bumperCount << 2) + 1] = 1;
                        bumperCount++;
                        playSound(19, 120, 1);
                    }
                }
                if (!hasLanded) {
                    // Runs once per attempt; bgOffsetA restarts so the switch to distance 6 waits
                    // 700.
                    if (bgFlagB > (finishLine) * 1000) {
                        projectPoint(bgFlagB / 1000 - 256, 0, 102 * 64);
                        spawnDust(screenX, screenY, 240, 3);
                        hasLanded = true;
                        bgOffsetA = 0;
                        playSound(20, 128, 1);
                    }
                }
                if (hasLanded && bgOffsetA > 700) {
                    blinkCounter = bonusLevel2;
                    bonusLevel2 = ((((finishLine - 20513) << 1) / 5) * 100) >> 8;
                    distance = 6;
                    bgOffsetA = 0;
                    attackRange = 10000;
                }
                break;
            case 6:
                // Distance score: ((finishLine - 20513) * 2 / 5) * 100 / 256. Example: finishLine
                // 23073 gives 2560 * 2 / 5 = 1024, then 102400 / 256 = 400. The same formula feeds
                // bonusLevel2 and the status bar.
                int jumpScore = (((finishLine - 20513) * 2) / 5) * 100 / 256;
                // A new best counts only outside gameMode 3 and once per attempt; it also updates
                // recordResult.
                if (!bonusPlayed && gameMode != 3 && jumpScore > recordResult) {
                    showMessage(labels[87]);
                    playSound(5, 160, 1);
                    bonusPlayed = true;
                    recordResult = jumpScore;
                }
                // Without a key press the result is submitted after 2000; the key in handleTripleJumpKey
                // submits it early.
                if (bgOffsetA > 2000) {
                    resultText = formatDistance(jumpScore, false);
                    queuePendingScore(jumpScore, tripleJumpPoints(jumpScore));
                    changeScreen(SCREEN_RESULT);
                    attackRange = 10000;
                }
                break;
        }
    }

    private static void handleTripleJumpKey(int keyDown) {
        if (checkValue1 != Integrity.tokens[1]) {
            return;
        }
        switch (distance) {
            case ST_READY: {
                boolean left = keyMatches(keyDown, 131096);
                boolean right = keyMatches(keyDown, 131098);
                if ((left || right)) {
                    distance = ST_RUN_UP;
                    bgOffsetA = 0;
                    registerHit(bgOffsetA, left, right);
                    resultText = "Foul";
                }
                break;
            }
            case ST_RUN_UP: {
                boolean left = keyMatches(keyDown, 131096);
                boolean right = keyMatches(keyDown, 131098);
                // Hits count only below 17920000, the mark where the camera lead in drawTripleJump
                // starts.
                if (bgFlagB < 17920000 && (left || right)) {
                    registerHit(bgOffsetA, left, right);
                    if (runSpeed == 3072000)
                    {
                        projectPoint(bgFlagB / 1000, 0, 92 << 6);
                        spawnRain(screenX - 18, screenY - 54, 6);
                    }
                }
                break;
            }
            case 3:
                // Allowed only before launch sets active, and only once per attempt.
                if (!boostUsed && !oneTimeStepDone && keyMatches(keyDown, 196629)) {
                    bgLevelB *= 20;
                    advanceTakeoff(74);
                    boostUsed = true;
                    clearKeys();
                }
                break;
            case 4:
                // In this phase the key ends the attempt with a zero score.
                if (keyMatches(keyDown, 196629)) {
                    resultText = "Foul";
                    queuePendingScore(0, 0);
                    bgOffsetA = 0;
                    changeScreen(SCREEN_RESULT);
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
                        jumpArcSquareFactor = -(jumpArcLinearFactor = EFFECT_SPEED);
                        bumperState[(bumperCount << 2) + 1] = 1;
                        // Rating is 5 for lockPoint 0 to 59, 4 up to 119, 3 up to 179, 2 up to 239
                        // and 1 above. It is never below 1.
                        bumperState[(bumperCount << 2) + 3] = 5 - (lockPoint / 60) < 1 ? 1 : 5 - (lockPoint / 60);
                        if (bumperState[(bumperCount << 2) + 3] == 5) {
                            clearParticleLife();
                            projectPoint(bgFlagB / 1000, 0, 5728);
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
                    int jumpLength = (finishLine - (0x5021));
                    int scaledLength = (jumpLength * 100) / 256;
                    int jumpScore = scaledLength * 2 / 5;
                    resultText = formatDistance(jumpScore, false);
                    queuePendingScore(jumpScore, tripleJumpPoints(jumpScore));
                    changeScreen(SCREEN_RESULT);
                    attackRange = 128;
                }
                break;
        }
    }

    /**
     * Piecewise linear map with its knee at 1690, inverted by randomTripleJumpDistance up to truncation.
     * Example: 1522 gives 172 * 58 / 100 = 99, and 1790 gives 100 * 36 / 100 + 200 = 236.
     */
    private static int tripleJumpPoints(int sh) {
        if (checkValue6 != Integrity.tokens[6]) {
            return 0;
        }
        if (sh < 1690) {
            return ((sh - 1350) * 58) / 100;
        } else {
            return ((sh - 1690) * 36) / 100 + 200;
        }
    }

    /**
     * Inverse of tripleJumpPoints with a random term that scatters the result within the band of
     * points mapping back near the same height. Example: 100 gives (10000 + r) / 58 + 1350, so
     * 1522 to 1524 for r below 100, which map back to 99 or 100.
     */
    private static int randomTripleJumpDistance(int ha) {
        if (checkValue3 != Integrity.tokens[3]) {
            return 0;
        }
        if (ha < 200) {
            return ((ha * 100) + (randomNonNegative() % 100)) / 58 + 1350;
        } else {
            return ((ha - 200) * 100 + (randomNonNegative() % 100)) / 36 + 1690;
        }
    }

    public static int firstRow;

    // Resets the score list view and scrolls to the first relevant row.
    private static void resetScoreView() {
        if (checkValue2 != Integrity.tokens[2]) {
            return;
        }
        firstRow = 0;
        if (sessionRunning) {
            if (screenMode == 10) {
                tableIndex = 0;
            } else {
                tableIndex = difficulty;
            }
        }
        if (!sessionRunning || screenMode == 8 || screenMode == 10) {
            loadScores(tableIndex);
        }
        angle = 0;
        if (screenMode == 8 || screenMode == 10 || screenMode == SCREEN_ROUND_STANDINGS || screenMode == 7 || screenMode == 9 || screenMode == 11) {
            int startRow = 0;
            if (screenMode != 8 && screenMode != 10) {
                // Scroll to the first player in rankingOrder who has not retired. If all six are
                // retired, this stays at row 0.
                for (int k = 0; k < 6; k++) {
                    if (!athletes[rankingOrder[k]].isEmpty) {
                        startRow = k;
                        break;
                    }
                }
            } else {
                // This starts from the first player's rank and keeps the smallest other rank that
                // is not -1. It assumes rankIndex[0] is a valid row.
                startRow = rankIndex[0];
                for (int k = 1; k < startIndex; k++) {
                    if (rankIndex[k] != -1 && rankIndex[k] < startRow) {
                        startRow = rankIndex[k];
                    }
                }
            }
            // angle is 8.8 fixed point. With row height 33 and startRow 2 it becomes 66<<8
            // = 16896, which puts that row at the top.
            angle += startRow * ((getFontHeight(0) * 3 >> 1) * 2 + 3) << 8;
        }
    }

    // Draws the scrollable score list with its header and footer.
    private static void drawScoreList() {
        if (checkValue5 != Integrity.tokens[5]) {
            return;
        }
        int globalFlag = 0;
        if (!sessionRunning || screenMode == 10 || screenMode == 8) {
            globalFlag = 1;
        }
        int showGlobal = globalFlag;
        int rowCount;
        // Rows are (getFontHeight(0)*3>>1)*2+3 pixels tall and the list area runs from y=31 to
        // 207-getFontHeight(1024). The limit is the rows that do not fit, minus the partial leftover,
        // in 8.8 fixed point. With row height 33 and area 156, 4 rows fit with 24 pixels left, so
        // 10 rows give ((10-4)*33-24)<<8 = 174<<8.
        int maxScroll = ((rowCount = globalFlag != 0 ? 10 : 6) - (207 - getFontHeight(1024) - 31) / ((getFontHeight(0) * 3 >> 1) * 2 + 3))
                * ((getFontHeight(0) * 3 >> 1) * 2 + 3) - (207 - getFontHeight(1024) - 31
                - (207 - getFontHeight(1024) - 31) / ((getFontHeight(0) * 3 >> 1) * 2 + 3) * ((getFontHeight(0) * 3 >> 1) * 2 + 3)) << 8;
        if (isKeyDown(131100)) {
            angle -= timeStep << 5;
        }
        if (isKeyDown(131102)) {
            angle += timeStep << 5;
        }
        // The upper clamp runs before the lower one, so a negative limit from a short list ends at
        // 0.
        if (angle >= maxScroll) {
            angle = maxScroll;
        }
        if (angle < 0) {
            angle = 0;
        }
        int titleIcon = 14;
        String title;
        if (screenMode == 11) {
            title = labels[68];
        } else if (screenMode == 9) {
            title = labels[67];
        } else if (screenMode == SCREEN_ROUND_STANDINGS) {
            title = replacePlaceholder(labels[74], new StringBuffer().append(attemptIndex).toString(), 1);
            titleIcon = 14 + tableIndex;
        } else if (screenMode == 7) {
            title = labels[75];
            titleIcon = 14 + tableIndex;
        } else if (screenMode == 8) {
            title = labels[76];
            titleIcon = 14 + tableIndex;
        } else if (screenMode == 10) {
            title = labels[76];
        } else {
            title = labels[43 + tableIndex];
            titleIcon = 14 + tableIndex;
        }
        int row = firstRow;
        int rowY = 31 - (angle >> 8);
        while (rowY < 207 - getFontHeight(1024) && row < rowCount) {
            // Rows that end above the header area are skipped without drawing but still advance
            // row and y.
            if (rowY <= 31 - ((getFontHeight(0) * 3 >> 1) * 2 + 3)) {
                rowY += (getFontHeight(0) * 3 >> 1) * 2 + 3;
                row++;
                continue;
            }
            int playerIndex = row;
            // Session lists are ranked through rankingOrder. Global lists index boardValues
            // directly.
            if (sessionRunning && showGlobal == 0) {
                playerIndex = rankingOrder[row];
            }
            // In the global table, boardValues holds the shown rank at row+10, an icon byte in the
            // top 8 bits of row+20, the value in its low 24 bits, and a timestamp at row+30.
            String rankText = new StringBuffer().append(showGlobal != 0 ? boardValues[row + 10] : row + 1).toString();
            String nameText = showGlobal != 0 ? boardTexts[row] : athletes[playerIndex].playerName;
            String[] args = {rankText, nameText};
            String line = fillPlaceholders(labels[54], args);
            int value = -1;
            String valueText = null;
            int icon;
            if (sessionRunning && screenMode != 8 && screenMode != 10) {
                icon = 19 + athletes[playerIndex].avatarId;
            } else {
                icon = 19 + (boardValues[row + 20] >> 24 & 0xff);
            }
            if (sessionRunning && screenMode != 8 && screenMode != 10) {
                if (screenMode != SCREEN_ROUND_STANDINGS && screenMode != 7) {
                    if (screenMode == 9 || screenMode == 11) {
                        value = athletes[playerIndex].totalScore;
                    }
                } else {
                    value = athletes[playerIndex].score;
                    if (difficulty == 1) {
                        // For difficulty 1 the time is negated before formatting with the flag set,
                        // as in table 1 of the global list.
                        valueText = formatDistance(-athletes[playerIndex].topScore, true);
                    } else {
                        valueText = formatDistance(athletes[playerIndex].topScore, false);
                    }
                }
            } else {
                // This branch only runs with showGlobal set, so playerIndex equals row here.
                value = boardValues[row + 20] & 0xffffff;
                if (tableIndex == 0) {
                    value = boardValues[row];
                    int timestamp;
                    splitTime(timestamp = boardValues[playerIndex + 30]);
                    // The zone offset is computed once, using the date of the first timestamp
                    // shown, and cached in seconds; -1 means it is not yet known. The second split
                    // then yields local date fields for formatDate.
                    if (timeZoneOffset == -1) {
                        timeZoneOffset = TimeZone.getDefault().getOffset(1, clockYear, clockMonth - 1, clockDay, 1, clockSeconds * 1000) / 1000;
                    }
                    splitTime(timestamp + timeZoneOffset);
                    valueText = formatDate(labels[23]);
                } else if (tableIndex == 1) {
                    // This table stores negated values, so it is negated back before formatting
                    // with the flag set.
                    valueText = formatDistance(-boardValues[row], true);
                } else {
                    valueText = formatDistance(boardValues[row], false);
                }
            }
            int color = 8355711;
            // Slots at or past startIndex are drawn in the lighter colour.
            if ((screenMode == SCREEN_ROUND_STANDINGS || screenMode == 7 || screenMode == 9 || screenMode == 11) && playerIndex >= startIndex) {
                color = 12566463;
            }
            if (screenMode == 8 || screenMode == 10) {
                for (int k = 0; k < startIndex; k++) {
                    // New entries flash on alternate blinkOn phases.
                    if (rankIndex[k] == row && blinkOn) {
                        color = 16754944;
                    }
                }
            }
            drawResultRow(line, color, icon, value, valueText, rowY);
            if (row == 0) {
                drawDivider(rowY - 3, true);
            }
            rowY += (getFontHeight(0) * 3 >> 1) * 2 + 3;
            row++;
            // After the last row (10 global, 6 session) a closing divider is drawn.
            if (showGlobal != 0 && row == 10 || showGlobal == 0 && row == 6) {
                drawDivider(rowY, false);
            }
        }
        // Fill the unused space below the rows so earlier frames do not show through.
        if (rowY < 207 - getFontHeight(1024)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, rowY, 176, 207 - getFontHeight(1024) - rowY);
        }
        drawTitleBar(titleIcon, title, false);
        if (!sessionRunning && blinkOn) {
            drawTile(35, 0, 104, 6, 4);
            drawTile(35, 176, 104, 10, 0);
        }
        graphics.setColor(screenMode == 9 ? 12566463 : 16754944);
        drawHLine(0, 207 - getFontHeight(1024) - 4, 176);
        graphics.setColor(16777215);
        drawHLine(0, 207 - getFontHeight(1024) - 4 + 1, 176);
        graphics.setColor(8355711);
        drawHLine(0, 207 - getFontHeight(1024) - 4 + 2, 176);
        graphics.setColor(12566463);
        fillGradientRect(0, 207 - getFontHeight(1024) - 4 + 3, 176, 208 - (207 - getFontHeight(1024) - 4) - 3, 12566463, 8355711, 8);
        boolean canScrollUp = false;
        if (angle > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (angle < maxScroll) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    // Key handling for the score list: back, previous and next table.
    private static void handleScoreKeys(int keyEvent) {
        if (checkValue5 != Integrity.tokens[5]) {
            return;
        }
        if (keyMatches(keyEvent, 43)) {
            activateItem(12, 1);
            return;
        }
        if (keyMatches(keyEvent, 131096)) {
            // Tables 0 to 4 wrap in both directions.
            if (--tableIndex < 0) {
                tableIndex = 4;
            }
            resetScoreView();
            return;
        }
        if (keyMatches(keyEvent, 131098)) {
            if (++tableIndex >= 5) {
                tableIndex = 0;
            }
            resetScoreView();
        }
    }

    private static String defaultBoardName() {
        if (checkValue5 != Integrity.tokens[5]) {
            return null;
        }
        return "Zed";
    }

    private static int defaultBoardScore(int type, int rank) {
        if (checkValue1 != Integrity.tokens[1]) {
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

    private static int defaultBoardPointsAndIcon(int type, int rank) {
        if (checkValue3 != Integrity.tokens[3]) {
            return 0;
        }
        // Type 0 and unknown types encode nothing, so the result is just 0xf000000. Type 1 is
        // encoded from the positive magnitude.
        int value = 0;
        switch (type) {
            case 1:
                value = sprintPoints(9770 + rank * 230);
                break;
            case 2:
                value = hammerDistanceToPoints(8674 - rank * 213);
                break;
            case 3:
                value = tripleJumpPoints(1829 - rank * 27);
                break;
            case 4:
                value = javelinDistanceToPoints(9848 - rank * 247);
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
        if (checkValue6 != Integrity.tokens[6]) {
            return;
        }
        // Only sessions in state 1 or 2 are stored.
        if (gameMode != 2 && gameMode != 1) {
            return;
        }
        Object record = null;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            dataOut.writeInt(startIndex);
            // The type is stored minus one. loadSession reads it back unchanged and adds 1 where
            // it tests or loads by type.
            dataOut.writeInt(difficulty - 1);
            dataOut.writeInt(gameMode);
            dataOut.writeInt(currentColumn);
            dataOut.writeInt(attemptIndex);
            dataOut.writeInt(screenMode);
            dataOut.writeInt(skillLevel);
            dataOut.writeInt(recordResult);
            dataOut.writeBoolean(hasRanking);
            dataOut.writeInt(racePhase);
            dataOut.writeBoolean(sessionOver);
            // The field order here must match loadSession exactly. All six slots are written, and
            // rating is only written for slots at or past startIndex.
            for (int index = 0; index < 6; index++) {
                Column player = athletes[index];
                dataOut.writeUTF(player.playerName);
                dataOut.writeInt(player.totalScore);
                dataOut.writeInt(player.score);
                dataOut.writeInt(player.topScore);
                dataOut.writeInt(player.avatarId);
                if (index >= startIndex) {
                    dataOut.writeInt(player.sortPosition);
                }
                dataOut.writeInt(pendingPoints[index]);
                dataOut.writeInt(pendingResults[index]);
            }
            // Which trailing block is written depends on the type, and the reader chooses the same
            // block.
            if (difficulty != 1) {
                for (int index = 0; index < 6; index++) {
                    dataOut.writeInt(presetResults[index]);
                }
            } else {
                saveSprintLanes();
            }
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            writeRecord("brokk", bytes);
            // These entries are only set after a complete write. Any exception skips both the
            // record and the entries.
            setItemKind(23, 3, 1);
            setItemKind(24, 3, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Restores a session saved by saveSession().
    private static void loadSession() {
        if (checkValue2 != Integrity.tokens[2]) {
            return;
        }
        byte[] bytes;
        if ((bytes = readRecord("brokk")) == null) {
            return;
        }
        // This entry is cleared as soon as a record exists, even if reading it fails afterwards.
        dataTable[411] = 0;
        try {
            bufferIn = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(bufferIn);
            startIndex = dataIn.readInt();
            difficulty = dataIn.readInt();
            gameMode = dataIn.readInt();
            currentColumn = dataIn.readInt();
            attemptIndex = dataIn.readInt();
            screenMode = dataIn.readInt();
            skillLevel = dataIn.readInt();
            recordResult = dataIn.readInt();
            hasRanking = dataIn.readBoolean();
            racePhase = dataIn.readInt();
            sessionOver = dataIn.readBoolean();
            for (int index = 0; index < 6; index++) {
                Column player;
                (player = athletes[index]).playerName = dataIn.readUTF();
                player.totalScore = dataIn.readInt();
                player.score = dataIn.readInt();
                player.topScore = dataIn.readInt();
                player.avatarId = dataIn.readInt();
                // Slots past the saved startIndex are marked retired and carry an extra rating
                // field.
                if (index >= startIndex) {
                    player.isEmpty = true;
                    player.sortPosition = dataIn.readInt();
                }
                pendingPoints[index] = dataIn.readInt();
                pendingResults[index] = dataIn.readInt();
            }
            if (difficulty + 1 != 1) {
                for (int index = 0; index < 6; index++) {
                    presetResults[index] = dataIn.readInt();
                }
            } else {
                loadSprintLanes();
            }
            bufferIn = null;
            dataIn = null;
        } catch (Exception e) {}
        // Mode 1 reloads the current record from the score table instead of the saved one and
        // clears the new-record flag.
        if (screenMode == 1) {
            hasRanking = false;
            loadScores(difficulty + 1);
            recordResult = boardValues[0];
        }
        // A save made during mode 4 restarts the current player's entry in mode 5 with an empty
        // input text and zeroed totals.
        if (screenMode == 4) {
            resultText = "";
            pendingPoints[currentColumn] = 0;
            pendingResults[currentColumn] = 0;
            screenMode = SCREEN_RESULT;
        }
        // Mode 14 resumes with currentColumn one past the last player.
        if (screenMode == SCREEN_COMPUTER_ATTEMPTS) {
            computerResultsPending = true;
            currentColumn = startIndex;
        }
        if (screenMode == SCREEN_ROUND_STANDINGS || screenMode == 7) {
            sortSlots(1);
        }
        if (screenMode == 9 || screenMode == 11 || screenMode == 12) {
            sortSlots(2);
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

   // The start, the frame loop, key input, resource and text loading and the menu actions.

   /** Menu id of the pause menu that openPauseMenu opens. */
   private static final int PAUSE_MENU = 15;

   /** Item waiting for a yes on the confirmation page (kind 3 items). */
   public static int pendingItem;

   public void run() {
      if (checkValue0 != Integrity.checkValues[0]) {
         return;
      }
      graphics = getGraphics();
      loadData();
      loadOptions();
      initTiming();
      loadStrings(1);
      // One human player until the names page changes it.
      startIndex = 1;
      mainLoop = true;
      // The loading dots stay up while the start-up groups load; refreshWhileBusy ticks the clock
      // while busy is set.
      busy = true;
      loadingShown = true;
      repaintNow();
      loadFrameGroup(0);
      loadFrameGroup(2);
      loadSound(0);
      initGame();
      prepareMainMenu();
      busy = false;
      loadingShown = false;
      // The sound question comes first (promptActive), then the intro (introActive), then menu 0.
      introActive = true;
      promptActive = true;
      layoutText(0, labels[73], 166, 207 - getFontHeight(1024) - 4 - 6 - 37, false);
      promptPage = 0;
      while (mainLoop) {
         // Menus run until an item starts or continues a game by setting gameActive.
         while (mainLoop && !gameActive) {
            frame();
         }
         if (mainLoop) {
            playSession();
         }
      }
      stopAllSounds();
      midlet.notifyDestroyed();
   }

   /** One game from its start to the return to the main menu; the pause menu runs inside it. */
   private static void playSession() {
      if (checkValue2 != Integrity.checkValues[2]) {
         return;
      }
      busy = true;
      loadingShown = true;
      repaintNow();
      sessionRunning = true;
      startSession();
      busy = false;
      loadingShown = false;
      resetTiming();
      clearKeys();
      // updateGameTick turns false once sessionOver is set: the game was quit or is over.
      while (mainLoop && (!gameActive || updateGameTick())) {
         frame();
      }
      resetToTitle();
      sessionRunning = false;
      gameActive = false;
      prepareMainMenu();
      menuDepth = -1;
      pushMenu(0);
   }

   /** Advances the clock, handles the queued keys and draws, about 25 times a second. */
   private static void frame() {
      if (checkValue3 != Integrity.checkValues[3]) {
         return;
      }
      long start = System.currentTimeMillis();
      updateTiming();
      while (queuedKeyCount > 0) {
         int key;
         synchronized (lock) {
            key = keyQueue[0];
            queuedKeyCount--;
            System.arraycopy(keyQueue, 1, keyQueue, 0, queuedKeyCount);
         }
         dispatchKey(key);
         frameReady = false;
      }
      if (!gameActive && !promptActive) {
         placeMenuCursor();
      }
      // canvasHidden is set while the canvas is hidden. A game that a menu item has just started
      // (gameActive) is drawn once playSession has set it up (sessionRunning), and a game screen that a
      // key has changed once its first update has run (frameReady, set by updateGameTick).
      if (!canvasHidden && (sessionRunning && frameReady || !gameActive)) {
         repaintNow();
      }
      long rest = 40 - (System.currentTimeMillis() - start);
      try {
         Thread.sleep(rest > 5 ? rest : 5);
      } catch (InterruptedException e) {
      }
   }

   /** Draws the screen now into the canvas buffer and shows it. */
   private static void repaintNow() {
      if (checkValue4 != Integrity.checkValues[4]) {
         return;
      }
      drawScreen();
      instance.flushGraphics();
   }

   protected void keyPressed(int keyCode) {
      queueKey(keyCode, true);
   }

   protected void keyReleased(int keyCode) {
      queueKey(keyCode, false);
   }

   /**
    * Keys are only recorded here, since keyPressed also comes from paint (drawIntro) and from
    * hideNotify; the game thread handles them in frame. keysHeld holds the held state by code + 50,
    * keyQueue the queued presses and queuedKeyCount their count.
    */
   private static void queueKey(int keyCode, boolean pressed) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      }
      synchronized (lock) {
         if (keyCode + 50 >= 0 && keyCode + 50 < 110) {
            keysHeld[keyCode + 50] = pressed;
         }
         if (pressed && queuedKeyCount < 20) {
            keyQueue[queuedKeyCount++] = keyCode;
         }
      }
   }

   /**
    * A spec below 65536 is one key as its code + 50 (43 the right soft key, 44 the left one);
    * above, (count << 16) | first names the keys dataTable[first .. first + count - 1].
    */
   private static boolean keyMatches(int key, int spec) {
      if (checkValue6 != Integrity.checkValues[6]) {
         return false;
      }
      if (spec < 65536) {
         return key + 50 == spec;
      }
      for (int i = spec & 65535; i < (spec & 65535) + (spec >> 16); i++) {
         if (key + 50 == dataTable[i]) {
            return true;
         }
      }
      return false;
   }

   /** True while a key of the spec (as in keyMatches) is held down. */
   private static boolean isKeyDown(int spec) {
      if (checkValue7 != Integrity.checkValues[7]) {
         return false;
      }
      if (spec < 65536) {
         return keysHeld[spec];
      }
      for (int i = spec & 65535; i < (spec & 65535) + (spec >> 16); i++) {
         if (keysHeld[dataTable[i]]) {
            return true;
         }
      }
      return false;
   }

   private static void clearKeys() {
      if (checkValue0 != Integrity.checkValues[0]) {
         return;
      }
      synchronized (lock) {
         for (int i = 0; i < 110; i++) {
            keysHeld[i] = false;
         }
         queuedKeyCount = 0;
      }
   }

   /** Routes one key to the loading screen, the question pages, the intro, the menus or the game. */
   private static void dispatchKey(int key) {
      if (checkValue1 != Integrity.checkValues[1]) {
         return;
      }
      if (loadingShown) {
         return;
      }
      if (promptActive) {
         handlePromptKey(key);
      } else if (introActive) {
         // Any key, or the one drawIntro sends at its end, leaves the intro for the main menu.
         introActive = false;
         menuDepth = -1;
         pushMenu(0);
      } else if (gameActive) {
         handleGameKey(key);
      } else if (menuType == MNU_SCORES) {
         handleCustomMenuKey(key, menuIds[menuDepth]);
      } else if (menuType == MNU_NAMES) {
         handleNamesKey(key);
      } else {
         handleMenuKey(key);
      }
   }

   /**
    * The yes/no page: the sound question during the title (introActive), else the confirmation of
    * pendingItem. Up and down turn its pages.
    */
   private static void handlePromptKey(int key) {
      if (checkValue2 != Integrity.checkValues[2]) {
         return;
      }
      if (keyMatches(key, 131100) && promptPage > 0) {
         promptPage--;
      } else if (keyMatches(key, 131102) && promptPage < pageCount - 1) {
         promptPage++;
      } else if (keyMatches(key, 327690) || keyMatches(key, 43)) {
         boolean yes = keyMatches(key, 327690);
         promptActive = false;
         if (introActive) {
            // loadOptions parked the stored volume in storedVolume; yes brings it back (full
            // volume when none was stored), no turns the sound off.
            settings[1] = yes ? (storedVolume > 0 ? storedVolume : 64) : 0;
            settings[0] = (byte) (yes ? 1 : 0);
            saveOptions();
            resetIntro();
         } else if (yes) {
            handleAction(pendingItem);
         }
      }
   }

   /** Keys of the item lists (type 0) and text pages (type 1). */
   private static void handleMenuKey(int key) {
      if (checkValue3 != Integrity.checkValues[3]) {
         return;
      }
      if (keyMatches(key, 43)) {
         if (menuDepth > 0) {
            popMenu();
         } else if (sessionRunning) {
            // The pause menu's root: back to the game.
            gameActive = true;
            clearKeys();
         } else {
            mainLoop = false;
         }
      } else if (menuType == MNU_TEXT) {
         if (keyMatches(key, 131100) && scrollOffset > 0) {
            scrollOffset--;
         }
         if (keyMatches(key, 131102) && scrollOffset < maxTopLine) {
            scrollOffset++;
         }
      } else if (keyMatches(key, 131100) && cursor > 0) {
         cursor--;
      } else if (keyMatches(key, 131102) && cursor < menuItemCount - 1) {
         cursor++;
      } else if (menuItemCount > 0 && dataTable[409 + itemIndices[cursor] * 4 + 2] == 0) {
         int item = itemIndices[cursor];
         int kind = dataTable[409 + item * 4];
         if (keyMatches(key, 327690)) {
            activateItem(item, 1);
         } else if ((kind == 4 || kind == 5) && keyMatches(key, 131096)) {
            activateItem(item, -1);
         } else if ((kind == 4 || kind == 5) && keyMatches(key, 131098)) {
            activateItem(item, 1);
         }
      }
   }

   /**
    * The names page: rows -2 (its title item), -1 (the number of human players, changed with
    * left and right) and the names of the human players, typed by multi-tap on the digit keys
    * while nameEntryMode is 2. letterChars holds the letters of all keys, keyLetterStarts where each key's
    * letters start.
    */
   private static void handleNamesKey(int key) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      }
      if (nameEntryMode == 2) {
         String name = playerNames[namesPageRow];
         if (key >= 48 && key <= 57) {
            int first = keyLetterStarts[key - 48];
            int count = keyLetterStarts[key - 47] - first;
            // The same key again within a second moves the last letter on through its set.
            if (key == letterTapKey && worldTime - letterTapTime < 1000 && name.length() > 0) {
               int at = 0;
               while (at < count && letterChars[first + at] != name.charAt(name.length() - 1)) {
                  at++;
               }
               name = name.substring(0, name.length() - 1) + (char) letterChars[first + (at + 1) % count];
            } else if (name.length() < 10) {
               name = name + (char) letterChars[first];
            }
            letterTapKey = key;
            letterTapTime = worldTime;
         } else if (keyMatches(key, 43)) {
            if (name.length() > 0) {
               name = name.substring(0, name.length() - 1);
            }
            letterTapKey = -1;
         } else if (keyMatches(key, 327690) && name.length() > 0) {
            // An empty name is not taken: the row stays in editing.
            nameEntryMode = 1;
         }
         playerNames[namesPageRow] = name;
      } else if (keyMatches(key, 43)) {
         popMenu();
      } else if (keyMatches(key, 131100) && namesPageRow > -2) {
         namesPageRow--;
      } else if (keyMatches(key, 131102) && namesPageRow < startIndex - 1) {
         namesPageRow++;
      } else if (namesPageRow == -1 && keyMatches(key, 131096) && startIndex > 1) {
         startIndex--;
      } else if (namesPageRow == -1 && keyMatches(key, 131098) && startIndex < maxPlayers) {
         startIndex++;
      } else if (namesPageRow >= 0 && keyMatches(key, 327690)) {
         nameEntryMode = 2;
         letterTapKey = -1;
      } else if (namesPageRow == -2 && keyMatches(key, 327690)) {
         // The names are kept for the next game, then the title item leads on.
         try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            dataOut.writeByte(6);
            for (int i = 0; i < 6; i++) {
               dataOut.writeUTF(playerNames[i]);
            }
            writeRecord("mrgdefnames", saveBuffer.toByteArray());
         } catch (IOException e) {
         }
         saveBuffer = null;
         dataOut = null;
         activateItem(itemIndices[0], 1);
      }
   }

   /**
    * Keeps the cursor row in the shown window (firstVisibleRow and visibleRowCount rows in a list, editOffset and
    * editRows on the names page) and places the highlight bar at highlightY.
    */
   private static void placeMenuCursor() {
      if (checkValue4 != Integrity.checkValues[4]) {
         return;
      }
      if (menuType == MNU_NAMES) {
         if (namesPageRow < editOffset) {
            editOffset = namesPageRow;
         }
         if (namesPageRow >= editOffset + editRows) {
            editOffset = namesPageRow - editRows + 1;
         }
         highlightY = 37 + (namesPageRow - editOffset) * getFontHeight(0);
         return;
      }
      visibleRowCount = (207 - getFontHeight(1024) - 4 - 6 - 37) / getFontHeight(0);
      if (cursor < firstVisibleRow) {
         firstVisibleRow = cursor;
      }
      if (cursor >= firstVisibleRow + visibleRowCount) {
         firstVisibleRow = cursor - visibleRowCount + 1;
      }
      highlightY = 37 + (cursor - firstVisibleRow) * getFontHeight(0);
   }

   /**
    * Carries out a menu item by its kind (dataTable[409 + item * 4]): 1 opens menu flagA, 2 goes
    * back, 3 asks labelFor(item) first, 4 switches settings[flagA] on or off, 5 moves the level of
    * flagA by dir, and any other kind is an action for handleAction.
    */
   private static void activateItem(int item, int dir) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      }
      int kind = dataTable[409 + item * 4];
      int flagA = dataTable[409 + item * 4 + 1];
      if (kind == 1) {
         pushMenu(flagA);
      } else if (kind == 2) {
         if (menuDepth > 0) {
            popMenu();
         } else if (sessionRunning) {
            gameActive = true;
            clearKeys();
         }
      } else if (kind == 3) {
         pendingItem = item;
         promptActive = true;
         layoutText(0, labelFor(item), 166, 207 - getFontHeight(1024) - 4 - 6 - 37, false);
         promptPage = 0;
      } else if (kind == 4) {
         if (flagA == 0) {
            adjustVolume(0, 100);
         } else {
            settings[flagA] = (byte) (1 - settings[flagA]);
         }
         saveOptions();
      } else if (kind == 5) {
         adjustVolume(flagA, dir);
         saveOptions();
      } else {
         handleAction(item);
      }
   }

   /** Sets the kind of item to kind when on is 1, or back to a plain action when it is 0. */
   private static void setItemKind(int item, int kind, int on) {
      if (checkValue6 != Integrity.checkValues[6]) {
         return;
      }
      dataTable[409 + item * 4] = (short) (on != 0 ? kind : 0);
   }

   /** Opens the pause menu over a running game. */
   private static void openPauseMenu() {
      if (checkValue7 != Integrity.checkValues[7]) {
         return;
      }
      stopAllSounds();
      gameActive = false;
      menuDepth = -1;
      pushMenu(PAUSE_MENU);
      clearKeys();
   }

   /** Opens a resource of the jar as resourceStream, skipped to the given byte; null if absent. */
   private static void openResource(String name, long skip) {
      if (checkValue0 != Integrity.checkValues[0]) {
         return;
      }
      closeStream();
      java.io.InputStream in = GameScreen.class.getResourceAsStream("/" + name);
      if (in == null) {
         return;
      }
      resourceStream = new DataInputStream(in);
      try {
         while (skip > 0) {
            long n = resourceStream.skip(skip);
            if (n <= 0) {
               break;
            }
            skip -= n;
         }
      } catch (IOException e) {
      }
   }

   private static void readFully(int offset, int length, byte[] buffer) throws IOException {
      if (checkValue1 != Integrity.checkValues[1]) {
         return;
      }
      resourceStream.readFully(buffer, offset, length);
   }

   private static void closeStream() {
      if (checkValue2 != Integrity.checkValues[2]) {
         return;
      }
      try {
         if (resourceStream != null) {
            resourceStream.close();
         }
      } catch (IOException e) {
      }
      resourceStream = null;
   }

   /** Bytes from the data file "d" + res at byte offset; a new array when buffer is null. */
   private static byte[] loadBytes(int res, int offset, int length, byte[] buffer) {
      if (checkValue3 != Integrity.checkValues[3]) {
         return null;
      }
      if (buffer == null) {
         buffer = new byte[length];
      }
      try {
         openResource("d" + res, offset);
         readFully(0, length, buffer);
      } catch (Exception e) {
      }
      closeStream();
      return buffer;
   }

   /** length / 4 big-endian ints from the data file "d" + res at byte offset. */
   private static int[] loadInts(int res, int offset, int length, int[] buffer) {
      if (checkValue4 != Integrity.checkValues[4]) {
         return null;
      }
      if (buffer == null) {
         buffer = new int[length >> 2];
      }
      try {
         openResource("d" + res, offset);
         for (int i = 0; i < length >> 2; i++) {
            buffer[i] = resourceStream.readInt();
         }
      } catch (Exception e) {
      }
      closeStream();
      return buffer;
   }

   private static void loadStrings(int group) {
      readStrings(group, true);
   }

   private static void clearStrings(int group) {
      readStrings(group, false);
   }

   /**
    * Text group g is the file "t" + g: a count byte, then for each text its index into labels
    * and the text as UTF. keep fills those entries, else they are released.
    */
   private static void readStrings(int group, boolean keep) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      }
      try {
         openResource("t" + group, 0L);
         int count = resourceStream.readUnsignedByte();
         for (int i = 0; i < count; i++) {
            int index = resourceStream.readUnsignedByte();
            String text = resourceStream.readUTF();
            labels[index] = keep ? text : null;
         }
      } catch (Exception e) {
      }
      closeStream();
   }

   /** The text with every marker %n replaced by value. */
   private static String replacePlaceholder(String text, String value, int n) {
      if (checkValue6 != Integrity.checkValues[6]) {
         return null;
      }
      String marker = "%" + n;
      int at = text.indexOf(marker);
      while (at >= 0) {
         text = text.substring(0, at) + value + text.substring(at + marker.length());
         at = text.indexOf(marker, at + value.length());
      }
      return text;
   }

   /** The text with the markers %1, %2 … replaced by args[0], args[1] … */
   private static String fillPlaceholders(String text, String[] args) {
      if (checkValue7 != Integrity.checkValues[7]) {
         return null;
      }
      for (int i = 0; i < args.length; i++) {
         text = replacePlaceholder(text, args[i], i + 1);
      }
      return text;
   }
}

package game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] palette;
   public static int crcValue;
   public static int frameCounter;
   public static int cursor2;
   public static boolean hasAlpha;
   public static final byte[] chunkTypeIHDR;
   public static final byte[] chunkTypePLTE;
   public static final byte[] spriteData;
   public static final byte[] tileData;
   public static final byte[] paletteData;
   public static short[][] levelLayers;
   public static boolean hasSaveData;
   public static byte[] imageData;
   public static byte[] soundData;
   public static int colorMode;
   public static boolean mirrored;
   public static int lineHeight;
   public static int fileOffset;
   public static byte[] spriteData2;
   public static int angleIndex;
   public static Image[] images;
   public static int[] frameSubIndex;
   public static int angleOffset;
   public static int maxSpeed;
   public static int maxPlayerLevel;
   public static int gaugeOffset;
   public static int retryCount;
   public static boolean[] keyHeld;
   public static VolumeControl volumeControl;
   public static Player[] players;
   public static PlayerListener playerListener;
   public static int maxParticles;
   public static Sound[] sounds;
   public static int currentLap;
   public static boolean soundEnabled;
   public static Font smallBoldFont;
   public static Font mediumBoldFont;
   public static Font largeBoldFont;
   public static Font smallPlainFont;
   public static int totalParticles;
   public static int bottomMenuType;
   public static int trackProgress;
   public static Graphics graphics;
   public static int rank;
   public static int ranks;
   public static int screenWidth;
   public static int screenHeight;
   public static int totalLaps;
   public static int particlesMax;
   public static int bonusTimer;
   public static int accumulatedMillis;
   public static boolean pauseForFocusChange;
   public static int achievementFlags;
   public static boolean paused2;
   public static int bonusLevel3;
   public static int health2;
   public static int armor;
   public static int loadingAnimPhase;
   public static int blinkState;
   public static int[] itemIds;
   public static byte[] levelBytes;
   public static byte[] mapBytes;
   public static short[] flagTable;
   public static int[] chartImg;
   public static boolean newHighScore;
   public static byte attackWave;
   public static boolean exitRequested;
   public static int particlesX;
   public static DataInputStream resourceStream;
   public static String[] texts;
   public static int[] rankValue;
   public static boolean[] eventFlags;
   public static boolean[] stageFlags;
   public static int particlesY;
   public static boolean paused3;
   public static Graphics bufferGraphics;
   public static boolean gameOver;
   public static boolean introDone;
   public static ByteArrayOutputStream saveBuffer;
   public static DataOutputStream dataOut;
   public static ByteArrayInputStream loadBuffer;
   public static DataInputStream dataIn;
   public static boolean inTransition;
   public static boolean gameOver2;
   public static boolean confirmed3;
   public static boolean clipApplied;
   public static boolean loaded3;
   public static GameMidlet currentScene;
   public static Thread gameThread;
   public static GameScreen instance;
   public static int chartX;
   public static Object lock;
   public static boolean exitRequested2;
   public static boolean isLoading;
   public static boolean gameActive;
   public static boolean finished2;
   public static boolean mainLoop;
   public static boolean frameReady;
   public static int chartY;
   public static String statusText;
   public static int[] attackPower;
   public static int[] defense;
   public static int[] menuIds;
   public static int loadTotal;
   public static int loadProgress;
   public static int carryOver;
   public static int cursorRow;
   public static int menuType;
   public static int health;
   public static int chartWidth;
   public static int cursor;
   public static int cursorX;
   public static int scrollStep;
   public static int targetX;
   public static String[] playerNames;
   public static int gold;
   public static int dialogIndex;
   public static int ballX;
   public static int ballY;
   public static byte dialogState2;
   public static int boardH;
   public static int editOffset;
   public static int charLimit;
   public static int charEntryIndex;
   public static byte[] textBytes;
   public static byte[] letterChars;
   public static int nameScroll;
   public static int adTimeoutMs;
   public static int[] enemyStats;
   public static String[] hints;
   public static int fadeLevel2;
   public static int lineCount;
   public static int selectedAction;
   public static int agility;
   public static int[] itemIndices;
   public static String[] itemNames;
   public static String[] descriptionTable;
   public static boolean confirmed2;
   public static int fadeStep;
   public static int menuType2;
   public static int drawX;
   public static int drawY;
   public static int maxLineWidth;
   public static int labelY;
   public static int armorIndex;
   public static int menuRows;
   public static int pendingCata;
   public static int cursorPos;
   public static int potionCount;
   public static int bombCount;
   public static int arrowCount;
   public static String inputText;
   public static int secondsOfDay;
   public static int dayNumber;
   public static int clockDay;
   public static int clockMonth;
   public static String caption;
   public static int encounterRate;
   public static Random random;
   public static boolean musicOn;
   public static int cursorLimit;
   public static int leftImage;
   public static int selectedItem;
   public static int enemyHealth;
   public static int selectedEnemy;
   public static Column[] cars;
   public static byte[] instrumentIds;
   public static int[] itemFlags;
   public static int[] choiceOrder;
   public static int[] minHeights;
   public static int[] pendingStreaks;
   public static int hintCount;
   public static int dialogIndex2;
   public static int itemCount;
   public static boolean bossAlive;
   public static int aimAngle;
   public static int frameDelta;
   public static int screenMode;
   public static boolean hasBonus;
   public static int gameMode;
   public static boolean newHighScore2;
   public static int dialogRow;
   public static boolean finished;
   public static boolean loaded;
   public static boolean ready;
   public static boolean bgFlagB;
   public static int dialogDelay2;
   public static int dialogState;
   public static int dialogId;
   public static int rankIndex;
   public static int laneCount;
   public static String message;
   public static boolean loaded2;
   public static int laneStart;
   public static short[] sinTable;
   public static int[] activeTable;
   public static int bossPhase;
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
   public static int comboCount;
   public static int cursorOffset;
   public static int cameraTimer;
   public static int bestDist;
   public static int bestRank;
   public static int gameState;
   public static int difficulty;
   public static int currentColumn;
   public static int bonusLevel;
   public static int fallSpeed;
   public static int messageTimer;
   public static int pointCount;
   public static int distance;
   public static int bgOffsetA;
   public static int bank;
   public static int activeRow;
   public static int angle;
   public static int attackRange;
   public static int offsetX;
   public static int bonusLimit;
   public static int[] iconTable;
   public static int[] coeffs;
   public static int[] heights;
   public static int[] arrivals;
   public static int[] curveKnots;
   public static int[] curveSlopes;
   public static int[] bumperState;
   public static int[] checkpoints;
   public static int[] impactTimes;
   public static int cursorMode;
   public static int crashDist;
   public static int busyFlag;
   public static int cooldown;
   public static int gradientIndex;
   public static int ballSpeed;
   public static int gradientMin;
   public static int[] particles;
   public static int activeParticles;
   public static int centerY2;
   public static int fadeZ;
   public static int fillMode;
   public static int lastPulse;
   public static int dotPhase;
   public static int[] cameraTable;
   public static int flashTimer;
   public static int fadeTimer;
   public static int selectedLane;
   public static int transitionType;
   public static int cutsceneStep;
   public static int dialogDelay;
   public static int dialogSpeed;
   public static boolean cutsceneActive;
   public static int optionIndex;
   public static int optionCount;
   public static boolean dialogSkippable;
   public static int inputDelay;
   public static int cosCamera;
   public static int cheatCode;
   public static int cachedCameraX;
   public static int cachedCameraY;
   public static int cachedCameraZ;
   public static int cachedHeading;
   public static int cameraX;
   public static int achievementCount;
   public static int bandY;
   public static int bandW;
   public static int cameraX2;
   public static int cameraY;
   public static int screenX;
   public static int screenY;
   public static int totalPoints;
   public static int logCapacity;
   public static int bestScore2;
   public static int debugLevel;
   public static int finishTime;
   public static int lastRoundScore;
   public static int frameLimit;
   public static int gcCounter;
   public static int blinkCounter;
   public static int bonusLevel2;
   public static boolean advancePending2;
   public static boolean confirmed;
   public static int prevTarget;
   public static boolean bonusFlag;
   public static int curTarget;
   public static boolean autoSave;
   public static int saveVersion;
   public static int checksum;
   public static int hitCount;
   public static int seedOffset;
   public static int randomSeed;
   public static int bonusScale;
   public static int bonusOffset;
   public static int scrollY;
   public static int checkTotal;
   public static int checkIndex;
   // Each method returns early unless its value matches the one held by Integrity.
   public static int checkValue0 = 24390;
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
      spriteData = "tRNS".getBytes();
      tileData = "IEND".getBytes();
      paletteData = "IDAT".getBytes();
      hasSaveData = false;
      imageData = new byte[4096];
      // 8879 is repeated in readFrame as the end of the pixel area; change both together.
      soundData = new byte[8879];
      spriteData2 = new byte[8879];
      // images and frameSubIndex are indexed together and must keep the same length.
      images = new Image[227];
      frameSubIndex = new int[227];
      maxSpeed = 0;
      maxPlayerLevel = 0;
      gaugeOffset = 0;
      retryCount = 1;
      playerListener = new PlayerListener() {
         public final void playerUpdate(Player player, String event, Object eventData) {}
      };
      soundEnabled = false;
      // Face 64 is proportional, style 1 bold and 0 plain; size 8 is small, 0 medium, 16 large.
      smallBoldFont = Font.getFont(64, 1, 8);
      mediumBoldFont = Font.getFont(64, 1, 0);
      largeBoldFont = Font.getFont(64, 1, 16);
      smallPlainFont = Font.getFont(0, 0, 8);
      bottomMenuType = -1;
      trackProgress = -1;
      graphics = null;
      rank = 0;
      ranks = 0;
      screenWidth = 176;
      screenHeight = 208;
      itemIds = new int[4];
      texts = new String[94];
      rankValue = new int[20];
      eventFlags = new boolean[110];
      stageFlags = new boolean[20];
      particlesY = 0;
      gameOver = false;
      lock = new Object();
      attackPower = new int[6];
      defense = new int[6];
      menuIds = new int[8];
      itemIndices = new int[100];
      itemNames = new String[100];
      descriptionTable = new String[100];
   }

   private static void initCrcTable() {
      if (checkValue3 != Integrity.checkValues[3]) {
         return;
      } else {
         palette = new int[256];

         for(int var2 = 0; var2 < 256; ++var2) {
            int var1 = var2;

            for(int var3 = 0; var3 < 8; ++var3) {
               if((var1 & 1) != 0) {
                  // Reflected CRC-32 polynomial, the one PNG uses; each entry is the CRC of one
                  // byte value.
                  var1 = 0xedb88320 ^ var1 >>> 1;
               } else {
                  var1 >>>= 1;
               }
            }

            palette[var2] = var1;
         }

      }
   }

   private static void updateCrc(byte[] imageData, int var1) {
      if (checkValue7 != Integrity.checkValues[7]) {
         return;
      } else {
         // The table is built on first use.
         if (palette == null) {
            initCrcTable();
         }

         for(int var2 = 0; var2 < var1; ++var2) {
            // Table-driven update, one byte at a time; crcValue must be set to -1 before each new
            // chunk.
            crcValue = GameScreen.palette[(crcValue ^ imageData[var2]) & 255] ^ crcValue >>> 8;
         }

      }
   }

   private static void writeIntToChunk(int offset, int value) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      } else {
         // Big-endian, as every PNG integer is.
         imageData[offset] = (byte)(value >>> 24);
         imageData[offset + 1] = (byte)(value >>> 16 & 255);
         imageData[offset + 2] = (byte)(value >>> 8 & 255);
         imageData[offset + 3] = (byte)(value & 255);
      }
   }

   private static void appendBytes(byte[] data, int length) {
      if (checkValue1 != Integrity.checkValues[1]) {
         return;
      } else {
         for(int i = 0; i < length; ++i) {
            // Appends at frameCounter with no bound check; callers must keep the total within
            // soundData.
            GameScreen.soundData[GameScreen.frameCounter++] = data[i];
         }

      }
   }

   private static void appendInt(int value) {
      if (checkValue4 != Integrity.checkValues[4]) {
         return;
      } else {
         GameScreen.soundData[GameScreen.frameCounter++] = (byte)(value >>> 24);
         GameScreen.soundData[GameScreen.frameCounter++] = (byte)(value >>> 16);
         GameScreen.soundData[GameScreen.frameCounter++] = (byte)(value >>> 8);
         GameScreen.soundData[GameScreen.frameCounter++] = (byte)value;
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
         appendBytes(GameScreen.imageData, length);
         updateCrc(data, 4);
         updateCrc(GameScreen.imageData, length);
         appendInt(~crcValue);
      }
   }

   // Builds a PNG at the start of soundData from the raw pixels at pos, using stored (uncompressed) deflate blocks.
   private static int encodePng(int pos) throws Exception {
      if (checkValue0 != Integrity.checkValues[0]) {
         return 0;
      } else {
         frameCounter = 0;
         byte[] png = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
         appendBytes(png, 8);
         // When mirrored is set the pixels were transposed, so width and height swap.
         int width = mirrored ? fileOffset : lineHeight;
         int height = mirrored ? lineHeight : fileOffset;
         int colorMode = GameScreen.colorMode;
         writeIntToChunk(0, width);
         writeIntToChunk(4, height);
         // Bit depth 8. Colour type 6 is RGBA for colorMode 255; otherwise type 3 is indexed and
         // colorMode picks the palette. Bytes 10 to 12 select deflate, the standard filter method
         // and no interlace.
         GameScreen.imageData[8] = 8;
         hasAlpha = colorMode == 255;
         if (hasAlpha) {
            GameScreen.imageData[9] = 6;
         } else {
            GameScreen.imageData[9] = 3;
         }

         GameScreen.imageData[10] = 0;
         GameScreen.imageData[11] = 0;
         GameScreen.imageData[12] = 0;
         writeChunk(chunkTypeIHDR, 13);
         if (colorMode != 255) {
            // Expand RGB565 palette entries to RGB888.
            for(int var13 = 1; var13 < levelLayers[colorMode].length; ++var13) {
               short val = levelLayers[colorMode][var13];
               // 5- and 6-bit channels are widened by repeating their top bits: red 31 becomes 248
               // + 7 = 255, red 16 becomes 128 + 4 = 132, green 63 becomes 252 + 3 = 255.
               int red = val >> 11 & 31;
               GameScreen.imageData[var13 * 3] = (byte)((red << 3) + (red >> 2));
               int green = val >> 5 & 63;
               GameScreen.imageData[var13 * 3 + 1] = (byte)((green << 2) + (green >> 4));
               int blue = val & 31;
               GameScreen.imageData[var13 * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }

            // Palette entry 0 is never filled, here or when loading, so its three bytes keep what
            // IHDR left there (the top bytes of the width); the extra 3 in the length covers that
            // entry.
            writeChunk(chunkTypePLTE, levelLayers[colorMode].length * 3 + 3);
            // One tRNS byte: imageData[0] still holds the width's top byte, 0 for any width below
            // 2^24, so index 0 is fully transparent and every other index stays opaque.
            writeChunk(spriteData, 1);
         }

         GameScreen.angleOffset = pos - GameScreen.angleIndex;
         // Two-byte zlib header (0x78 0xDA) sent in its own IDAT chunk; PNG decoders join all IDAT
         // data into one stream.
         GameScreen.imageData[0] = 120;
         GameScreen.imageData[1] = -38;
         writeChunk(GameScreen.paletteData, 2);
         // Adler-32 sums of the uncompressed data
         int adlerA = 1;
         int adlerB = 0;
         // Each row gets one filter byte in front, so a 10 by 4 image needs 44 units. For RGBA a
         // unit is a whole pixel of 4 bytes rather than a byte.
         int remaining = (width + 1) * height;
         int readPos = 0;

         do {
            int len = remaining;
            // Caps keep each stored block and its 5-byte header inside the 4096-byte imageData:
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
                     int blue = GameScreen.soundData[pos];
                     pos++;
                     int green = GameScreen.soundData[pos];
                     pos++;
                     int red = GameScreen.soundData[pos];
                     pos++;
                     int alpha = GameScreen.soundData[pos];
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
                     GameScreen.imageData[out + 5] = (byte)red;
                     adlerA += red;
                     adlerB += adlerA;
                     // Reducing after every byte keeps both sums far below int overflow.
                     adlerA %= 65521;
                     adlerB %= 65521;
                     out++;
                     GameScreen.imageData[out + 5] = (byte)green;
                     adlerA += green;
                     adlerB += adlerA;
                     adlerA %= 65521;
                     adlerB %= 65521;
                     out++;
                     GameScreen.imageData[out + 5] = (byte)blue;
                     adlerA += blue;
                     adlerB += adlerA;
                     adlerA %= 65521;
                     adlerB %= 65521;
                     out++;
                     value = alpha;
                  }

                  ++readPos;
                  GameScreen.imageData[out + 5] = (byte)value;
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
                     value = GameScreen.soundData[pos];
                     pos++;
                  }

                  ++readPos;
                  GameScreen.imageData[n + 5] = (byte)value;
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
               GameScreen.imageData[0] = 1;
            } else {
               GameScreen.imageData[0] = 0;
            }

            GameScreen.imageData[1] = (byte)(len & 255);
            GameScreen.imageData[2] = (byte)(len >>> 8 & 255);
            GameScreen.imageData[3] = (byte)((char)-1 - len & 255);
            GameScreen.imageData[4] = (byte)((char)-1 - len >>> 8 & 255);
            writeChunk(GameScreen.paletteData, len + 5);
         } while (remaining > 0);

         // The Adler-32 trailer, big-endian, goes in a final 4-byte IDAT, followed by the empty
         // IEND chunk.
         writeIntToChunk(0, (adlerB << 16) + adlerA);
         writeChunk(GameScreen.paletteData, 4);
         writeChunk(GameScreen.tileData, 0);
         // cursor2 is the total PNG length from soundData[0], passed to decodeImage.
         cursor2 = frameCounter;
         return pos;
      }
   }

   private static void loadPalettes() {
      if (checkValue6 != Integrity.checkValues[6]) {
         return;
      } else {
         if (!hasSaveData) {
            try {
               openResource("p", 0L);
               // Counts and sizes are unsigned bytes, so at most 255 palettes of up to 255
               // entries. Entry 0 of each palette is not stored and stays 0.
               int numOfPlaes = resourceStream.readByte();
               if (numOfPlaes < 0) {
                  numOfPlaes += 256;
               }

               levelLayers = new short[numOfPlaes][];

               for(int j = 0; j < numOfPlaes; ++j) {
                  int size = resourceStream.readByte();
                  if (size < 0) {
                     size += 256;
                  }

                  levelLayers[j] = new short[size];

                  for(int k = 1; k < size; ++k) {
                     levelLayers[j][k] = resourceStream.readShort();
                  }
               }

               // Set only after a full read; on failure it stays false and the next call tries
               // again.
               hasSaveData = true;
            } catch (Exception var6) {
               ;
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
         angleIndex = start;

         for(int i = 0; i < length; ++i) {
            spriteData2[i] = soundData[i + start];
         }

      }
   }

   private static void blitFlipped(boolean flipX, boolean flipY) {
      if (checkValue3 != Integrity.checkValues[3]) {
         return;
      } else {
         mirrored = false;
         int adv = 1;
         int offsetAdv = 0;
         int writePos = angleIndex + angleOffset;
         int readPos = angleOffset;
         if (flipX) {
            adv = -1;
            // Flipping X starts at the last pixel of the first row and walks left; after a row the
            // position sits one before its start, so adding 2 * width reaches the end of the next
            // row. Width 4: from 3 it ends at -1, then -1 + 8 = 7.
            writePos += hasAlpha ? (lineHeight - 1) * 4 : lineHeight - 1;
            offsetAdv = !flipY ? lineHeight * 2 : offsetAdv;
         }

         if (flipY) {
            // Flipping Y starts at the last row; after a forward row, subtracting 2 * width lands
            // on the start of the row above. With both flips the walk simply runs backward and
            // needs no row jump.
            writePos += hasAlpha ? lineHeight * (fileOffset - 1) * 4 : lineHeight * (fileOffset - 1);
            offsetAdv = !flipX ? -lineHeight * 2 : offsetAdv;
         }

         // lineHeight is the pixels per row and fileOffset the row count; with hasAlpha each pixel
         // is 4 bytes.
         for(int i = 0; i < fileOffset; ++i) {
            for(int j = 0; j < lineHeight; ++j) {
               soundData[writePos] = spriteData2[readPos];
               if (hasAlpha) {
                  soundData[writePos + 1] = spriteData2[readPos + 1];
                  soundData[writePos + 2] = spriteData2[readPos + 2];
                  soundData[writePos + 3] = spriteData2[readPos + 3];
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
         // Transposes the frame: each source row becomes an output column, and mirrored tells
         // encodePng to swap width and height.
         mirrored = true;
         GameScreen.soundData[GameScreen.angleIndex] = GameScreen.spriteData2[2];
         GameScreen.soundData[GameScreen.angleIndex + 1] = GameScreen.spriteData2[3];
         GameScreen.soundData[GameScreen.angleIndex + 2] = GameScreen.spriteData2[0];
         GameScreen.soundData[GameScreen.angleIndex + 3] = GameScreen.spriteData2[1];
         // Stepping by fileOffset, the new row width, moves down one output row; after a source
         // row the jump returns to the top of the next column.
         int adv = fileOffset;
         int offsetAdv = -lineHeight * fileOffset + 1;
         int writePos = angleIndex + angleOffset;
         int readPos = angleOffset;
         if (flipX && flipY) {
            adv = -fileOffset;
            offsetAdv = fileOffset * lineHeight - 1;
            writePos += hasAlpha ? (lineHeight * fileOffset - 1) * 4 : lineHeight * fileOffset - 1;
         } else if (flipX) {
            offsetAdv = -fileOffset * lineHeight - 1;
            writePos += hasAlpha ? (fileOffset - 1) * 4 : fileOffset - 1;
         } else if (flipY) {
            offsetAdv = fileOffset * lineHeight + 1;
            adv = -fileOffset;
            writePos += hasAlpha ? fileOffset * (lineHeight - 1) * 4 : fileOffset * (lineHeight - 1);
         }

         for(int i = 0; i < fileOffset; ++i) {
            for(int j = 0; j < lineHeight; ++j) {
               GameScreen.soundData[writePos] = GameScreen.spriteData2[readPos];
               if (hasAlpha) {
                  GameScreen.soundData[writePos + 1] = GameScreen.spriteData2[readPos + 1];
                  GameScreen.soundData[writePos + 2] = GameScreen.spriteData2[readPos + 2];
                  GameScreen.soundData[writePos + 3] = GameScreen.spriteData2[readPos + 3];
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
         // Copies any bytes before the pixels (none when reached from readFrame, where angleOffset
         // is 0), then transforms from the saved original before re-encoding.
         for(int var2 = 0; var2 < angleOffset; ++var2) {
            GameScreen.soundData[var2 + GameScreen.angleIndex] = GameScreen.spriteData2[var2];
         }

         // Types 1, 3, 6 and 7 transpose and 2, 4 and 5 only flip; any other value leaves the
         // pixel region and mirrored unchanged.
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

         encodePng(GameScreen.angleIndex);
      }
   }

   private static int findFrameIndex(int frameID, int type) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return 0;
      } else {
         // flagTable from index 49 holds each frame's base image index. Type 0 returns the base;
         // otherwise the walk returns the index just after the entry equal to type, or the index
         // holding the 15 marker when none matches.
         int offset = flagTable[49 + frameID];
         if (type != 0) {
            do {
               int i = frameSubIndex[offset];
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

   private static int getFrameHeight(int i) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return 0;
      } else {
         int j = findFrameIndex(i, 0);
         // Reads the base image, so its frame group must already be loaded or the null entry
         // throws.
         return images[j].getHeight();
      }
   }

   private static int getFrameWidth(int i) {
      if (checkValue3 != Integrity.checkValues[3]) {
         return 0;
      } else {
         int j = findFrameIndex(i, 0);
         return images[j].getWidth();
      }
   }

   private static void loadFrameGroup(int i) {
      if (checkValue5 != Integrity.checkValues[5]) {
         return;
      } else {
         // flagTable from index 38 holds each group's first image index, and the next group's
         // start ends the range, so an entry for i + 1 must exist.
         int frameCount = flagTable[38 + i];
         loadPalettes();
         // Only the group's first slot is tested to decide whether the group is already loaded.
         if (images[frameCount] == null) {
            try {
               openResource(new StringBuffer("g").append(i).toString(), 0L);

               for (; frameCount < flagTable[38 + (i + 1)]; frameCount = readFrame(frameCount)) {
                  updateFrame(2, frameCount);
               }

               closeStream();
            } catch (Exception var3) {
               ;
            }

         }
      }
   }

   private static void unloadFrameGroup(int i) {
      if (checkValue6 != Integrity.checkValues[6]) {
         return;
      } else {
         for(int j = flagTable[38 + i]; j < flagTable[38 + (i + 1)]; ++j) {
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
            lineHeight = resourceStream.readUnsignedShort();
            fileOffset = resourceStream.readUnsignedShort();
            colorMode = resourceStream.readUnsignedByte();
            int arrLen = lineHeight * fileOffset;
            if (colorMode == 255) {
               arrLen *= 4;
            }

            int startPos;
            // Pixels are placed so they end one byte before the end of soundData, while encodePng
            // writes the PNG from index 0 upward into the same array. The output must never catch
            // up with pixels not yet read, which limits how large a frame can be.
            readFully(startPos = 8879 - arrLen - 1, arrLen, soundData);
            mirrored = false;
            // spriteData2 keeps an untouched copy of the pixels because every later transform
            // rewrites the region in soundData and must start again from the original layout.
            saveFrameRegion(startPos, arrLen);
            encodePng(startPos);
            images[startFrame] = decodeImage(soundData, 0, cursor2);
            byte phi = resourceStream.readByte();
            int transformCount;
            // Only the low 4 bits give the number of transformed copies that follow the base
            // image; 15 is also the end marker in frameSubIndex.
            if ((transformCount = phi & 15) > 0) {
               int[] transformOrder = new int[transformCount];

               int i;
               for(i = 0; i < transformCount; ++i) {
                  transformOrder[i] = resourceStream.readByte();
               }

               for(i = 0; i < transformCount; ++i) {
                  renderTransform(transformOrder[i]);
                  images[startFrame + 1] = decodeImage(soundData, 0, cursor2);
                  // frameSubIndex[k] holds the transform that produced images[k + 1];
                  // findFrameIndex walks this chain.
                  frameSubIndex[startFrame] = transformOrder[i];
                  ++startFrame;
               }

               // Ends this frame's chain; it is written only when at least one transform exists.
               frameSubIndex[startFrame] = 15;
            }
         } catch (Exception var5) {
            ;
         }

         // Returns the next free image index, so consecutive calls fill images in order. After an
         // exception it still moves on by one and the slot may stay null.
         return startFrame + 1;
      }
   }
}

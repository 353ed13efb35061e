package game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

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
    public static int[] palette;
    public static int frameCounter;
    public static int cursor;
    public static final byte[] paletteData;
    public static final byte[] frameData;
    public static final byte[] tileData;
    public static short[][] levelLayers;
    public static boolean hasSaveData;
    public static byte[] imageData;
    public static byte[] soundData;
    public static boolean mirrored;
    public static int lineHeight;
    public static byte[] spriteData;
    public static Image[] images;
    public static int frameCounter2;
    public static int cameraY2;
    public static int lastKey;
    public static int bonusCount;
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
    public static int gaugeLevel;
    public static int coinCount;
    public static int gaugeVelocity;
    public static Graphics screenGraphics;
    public static int rowIndex;
    public static int clipY;
    public static int clipWidth;
    public static int bonusTimer;
    public static int bestScore3;
    public static int worldTime;
    public static int accumulatedMillis;
    public static int speed;
    public static boolean finished2;
    public static int charCount;
    public static boolean paused;
    public static int enemyCount;
    public static int bulletCount;
    public static int boxWidth;
    public static int averageFrameTime;
    public static int bestLap;
    public static int[] frameDelays;
    public static byte[] settings;
    public static byte[] dataB;
    public static short[] flagTable;
    public static int[] colorTable;
    public static boolean busy;
    public static byte difficulty2;
    public static boolean paused2;
    public static int currentLap;
    public static DataInputStream resourceStream;
    public static String[] labels;
    public static Graphics graphics;
    public static boolean gameActive;
    public static boolean exitRequested;
    public static boolean confirmed2;
    public static boolean frameReady;
    public static GameScreen instance;
    public static boolean confirmed;
    public static boolean instanceConfirmed;
    public static int progress;
    public static int attack;
    public static int coins;
    public static int lives;
    // Expected values of Integrity.expected; on a mismatch each method does nothing.
    public static int checkValue0 = 24390;
    public static int checkValue1 = 3853;
    public static int checkValue2 = 47937;
    public static int checkValue3 = 16937;
    public static int checkValue4 = 57536;
    public static int checkValue5 = 47288;
    public static int checkValue6 = 45882;
    public static int checkValue7 = 39812;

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

    private static void applyVolume(int volume) {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        if (currentMusic != -1) {
            setPlayerVolume(volume, flagTable[268 + currentMusic]);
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
        // 11 player slots and 14 Sound slots. Every flagTable[268 + f] index must fall inside the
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
        // Sound index tables: flagTable[264 + g] is the file count of group g, flagTable[266 + g]
        // its first file, and flagTable[268 + f] the players or sounds slot of file f.
        // colorTable[5 + f] is the resource offset and colorTable[59 + f] the byte size.
        int firstFile = flagTable[266 + group];
        int fileCount = flagTable[264 + group];
        openResource("s", colorTable[5 + firstFile]);
        for (int f = firstFile; f < firstFile + fileCount; f++) {
            // Keeps the frame clock ticking during a long load, but only while busy is set.
            updateFrame(3, f);
            int type = dataB[f];
            int size = colorTable[59 + f];
            int soundIdx = flagTable[268 + f];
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
        int firstFile = flagTable[266 + group];
        int fileCount = flagTable[264 + group];
        for (int f = firstFile; f < firstFile + fileCount; f++) {
            int type = dataB[f];
            if (type == 1 || type == 4 || type == 3 || type == 9
                    || type == 16 || type == 15) {
                short idx = flagTable[268 + f];
                if (players[idx] != null) {
                    players[idx].close();
                    players[idx] = null;
                }
            }
            if (type == 2) {
                short idx = flagTable[268 + f];
                sounds[idx] = null;
            }
        }
        groupLoaded[group] = false;
    }

    private static void playSound(int file, int vol, int loops) {
        if (checkValue7 != Integrity.expected[7]) {
            return;
        }
        int type = dataB[file];
        // settings[0] == 0 turns all sound off, and type 0 marks a file with no sound.
        if (settings[0] == 0 || type == 0) {
            return;
        }
        // A sound of lower priority does not interrupt one still playing.
        if (vol >= cameraY2 || bonusCount > 0 && worldTime >= frameCounter2 + bonusCount * lastKey) {
            // Stopping comes first because stopSound clears frameCounter2, cameraY2 and lastKey;
            // the new sound's values are then recorded after it.
            stopAllSounds();
            frameCounter2 = worldTime;
            cameraY2 = vol;
            lastKey = colorTable[32 + file];
            bonusCount = loops;
            int idx = flagTable[268 + file];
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
        int idx = flagTable[268 + file];
        int type = dataB[file];
        if (type == 1 || type == 4 || type == 3 || type == 9
                || type == 16 || type == 15) {
            if (file != currentMusic) {
                return;
            }
            // Only the sound that is currently playing is stopped. Clearing the priority state
            // lets the next playSound start regardless of its priority.
            frameCounter2 = 0;
            cameraY2 = 0;
            lastKey = 0;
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
            frameCounter2 = 0;
            cameraY2 = 0;
            lastKey = 0;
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
        int firstFile = flagTable[266 + group];
        int fileCount = flagTable[264 + group];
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
        // gaugeLevel under the text. The text itself keeps the colour that was set before the
        // call.
        setFont(graphics, fontId & 127);
        int prevColor = graphics.getColor();
        graphics.setColor(gaugeLevel);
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
        // frame. bestScore3 counts frames, so the font is set again each frame.
        if (screenGraphics != g || gaugeVelocity != bestScore3 || coinCount != id) {
            screenGraphics = g;
            gaugeVelocity = bestScore3;
            coinCount = id;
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
        rowIndex = x;
        clipY = y;
        clipWidth = w;
        bonusTimer = h;
        applyClip();
    }

    private static void applyClip() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        graphics.setClip(rowIndex, clipY, clipWidth, bonusTimer);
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
        if (x < rowIndex) {
            x = rowIndex;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (x2 > rowIndex + clipWidth) {
            x2 = rowIndex + clipWidth;
        }
        if (y2 > clipY + bonusTimer) {
            y2 = clipY + bonusTimer;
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
        bestLap = (int) System.currentTimeMillis();
        worldTime = 0;
        enemyCount = 0;
        bulletCount = 0;
        resetTiming();
    }

    private static void resetTiming() {
        if (checkValue0 != Integrity.expected[0]) {
            return;
        }
        bestScore3 = 0;
        boxWidth = 0;
        speed = 0;
        accumulatedMillis = 0;
        paused = false;
        worldTime = (int) System.currentTimeMillis() - bestLap;
        for (int i = 0; i < 4; i++) {
            frameDelays[i] = 0;
        }
        finished2 = true;
        charCount = 0;
    }

    private static void updateTiming() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        bestScore3++;
        bulletCount = worldTime;
        enemyCount = (int) System.currentTimeMillis() - bestLap;
        int delta = enemyCount - bulletCount;
        for (int i = 0; i < 3; i++) {
            frameDelays[i] = frameDelays[i + 1];
        }
        frameDelays[3] = enemyCount;
        if (boxWidth < 4) {
            boxWidth++;
        }
        // Average frame time over the last (up to four) frames, then ease towards the real clock.
        averageFrameTime = enemyCount - frameDelays[4 - boxWidth];
        averageFrameTime /= boxWidth;
        speed = worldTime;
        worldTime += averageFrameTime;
        // Closes a quarter of the gap to the real clock. For example, worldTime 1100 + 37 = 1137,
        // gap 13 >> 2 = 3, so worldTime becomes 1140 and speed is 40.
        worldTime += enemyCount - worldTime >> 2;
        speed = worldTime - speed;
        // A jump of more than a second, such as after a suspend, advances game time by only 10 ms.
        if (delta < -1000 || delta > 1000) {
            speed = 10;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (gameActive && !paused) {
            accumulatedMillis += speed;
        }
        // finished2 flips every 300 ms of world time, and charCount holds the time of the last
        // flip.
        if (worldTime - charCount > 300) {
            finished2 = !finished2;
            charCount = worldTime;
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
        difficulty2 = settings[1];
        // The stored value moves to difficulty2 and is zeroed in memory, so saveOptions writes 0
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
            dataB = new byte[27];
            readFully(0, 27, dataB);
            flagTable = new short[545];
            for (int i = 0; i < 545; i++) {
                flagTable[i] = resourceStream.readShort();
            }
            colorTable = new int[86];
            for (int i = 0; i < 86; i++) {
                colorTable[i] = resourceStream.readInt();
            }
            closeStream();
        } catch (IOException ex) {
        }
    }

    private static void drawLoading() {
        if (checkValue5 != Integrity.expected[5]) {
            return;
        }
        if (exitRequested) {
            if (paused2) {
                String msg = labels[40];
                // One to three dots cycle as currentLap counts up.
                for (int i = 0; i < 1 + currentLap % 3; i++) {
                    msg = new StringBuffer().append(msg).append('.').toString();
                }
                currentLap++;
                // The width is measured with "..." plus a quarter extra, so the box does not
                // resize as the dots change.
                int tw = textWidth(0, new StringBuffer().append(labels[40]).append("...").toString());
                int tw2 = tw + (tw >> 2);
                int h = fontSmall.getHeight();
                int x, y;
                // The box is centred on (88, 104), the middle of the 176×208 screen, with a black
                // shadow offset by (-1, +2).
                y = 104 - (h >> 1) - h;
                x = 88 - (tw2 >> 1);
                graphics.setColor(0);
                graphics.fillRect(x - 1, y + 2, tw2, h << 1);
                graphics.setColor(16777215);
                graphics.fillRect(x, y, tw2, h << 1);
                graphics.setColor(8355711);
                graphics.drawRect(x, y, tw2, h << 1);
                graphics.setColor(8355711);
                drawText(0, msg, 88 - (textWidth(0, new StringBuffer().append(labels[40]).append("...").toString()) >> 1), 104, 36);
                // The box is drawn once for each startLoading call. Later frames show only the
                // dots.
                paused2 = false;
            } else {
                drawLoadingDots();
            }
        } else if (!gameActive) {
            paintMenu();
        } else {
            updateSoftKeys();
        }
    }

    private static void updateFrame(int i0, int i1) {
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
        paused2 = true;
        // paused2 must be set before waiting, so that the repaint draws the loading box.
        waitForRepaint();
    }

    public final void hideNotify() {
        if (checkValue2 != Integrity.expected[2]) {
            return;
        }
        if (confirmed) {
            if (!instanceConfirmed) {
                instance.keyPressed(flagTable[4] - 50);
            }
        }
        // All sound stops whenever the canvas is hidden, and a running game goes back to its menu.
        stopAllSounds();
        if (gameActive) {
            resetMenu();
        }
        confirmed2 = true;
    }

    public final void showNotify() {
        if (checkValue3 != Integrity.expected[3]) {
            return;
        }
        clearKeys();
        frameReady = true;
        if (confirmed) {
            if (!instanceConfirmed) {
                instance.keyPressed(flagTable[4] - 50);
            }
        }
        confirmed2 = false;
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
}

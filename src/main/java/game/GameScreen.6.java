package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] values;
    public static int counter;
    public static int total;
    public static final byte[] fixedData;
    public static byte[] buffer;
    public static byte[] data;
    public static int offset;
    public static byte[] bytes;
    public static int step;
    public static int limit;
    public static int index;
    public static int mode;
    public static int phase;
    public static int gaugeLevel;
    public static Graphics screenGraphics;
    public static int timer;
    public static int worldTime;
    public static int speed;
    public static short[] flagTable;
    public static DataInputStream resourceStream;
    public static String[] labels;
    public static boolean[] flags;
    public static Graphics graphics;
    public static boolean paused3;
    public static boolean gameActive;
    public static GameScreen instance;
    public static boolean exitRequested2;
    public static boolean gameOver2;
    public static boolean inTransition;
    public static int[] menuIds;
    public static int chartWidth;
    public static int menuType;
    public static int health;
    public static int delay;
    public static int targetX;
    public static int start;
    public static int ballX;
    public static int position;
    public static int origin;
    public static int level;
    public static int stage;
    public static int amount;
    public static int rate;
    public static int depth;
    public static int interval;
    public static int duration;
    public static int frameDelta;
    public static int screenMode;
    public static boolean ready;
    public static boolean loaded2;
    public static short[] sinTable;
    public static int[] activeTable;
    public static int pointCount;
    public static int[] particles;
    public static int ballSpeed;
    public static int gradientMin;
    public static int activeParticles;
    public static int centerY2;
    public static int fadeZ;
    public static int fillMode;
    public static int[] cameraTable;
    public static int lastPulse;
    public static int dotPhase;
    public static int flashTimer;
    public static int cameraX;
    public static int angleOffset;
    public static int fontState;
    public static int zoom;
    public static int cameraX2;
    public static int cameraY;
    /**
     * Every method below first compares one of these values with the matching Integrity.checks
     * entry. On a mismatch it returns at once, and interpolate returns 0.
     */
    public static int checkValue0 = 24390;
    public static int checkValue1 = 3853;
    public static int checkValue2 = 47937;
    public static int checkValue3 = 16937;
    public static int checkValue4 = 57536;
    public static int checkValue5 = 47288;
    public static int checkValue6 = 45882;
    public static int checkValue7 = 39812;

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
        int savedAngleOff = angleOffset;
        int savedConfig = fontState;
        int savedCamY = zoom;

        // The camera values and the active table are saved here and restored later. Callers keep
        // their own projection state.
        int[] savedYHeight = activeTable;
        int savedBond1 = pointCount;

        activeTable = cameraTable;
        pointCount = 19;
        cameraX = 0;
        angleOffset = 3000 + yOff;
        fontState = -2400;
        zoom = 6400;

        paintSkyGradient();

        graphics.setColor(16777215);

        // Rays are placed 3840 apart from x = -7680 and scroll with tick. Each one runs from depth
        // 5888 to 512 and is drawn three times, one pixel apart, for thickness.
        for (int num = -7680 - tick % 3840; num < 7680; num += 3840) {
            updateCameraTransform(num, 0, 5888);

            int startX = cameraX2 >> 8;
            int startY = cameraY >> 8;

            updateCameraTransform(num, 0, 512);

            int endX = cameraX2 >> 8;
            int endY = cameraY >> 8;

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

                updateCameraTransform(abs(hashInt(target >> 3) - tick) % 20000 - 10000, 0, target + 384);

                drawTile(140, cameraX2 >> 8, cameraY >> 8, 33, 0);
            }
        }

        cameraX = savedCamX;
        angleOffset = savedAngleOff;
        fontState = savedConfig;
        zoom = savedCamY;
    }

    private static int interpolate(int v1, int v2, int p, int range) {
        if (checkValue0 != Integrity.checks[0]) {
            return 0;
        }

        // Linear blend from v1 at p = 0 to v2 at p = range. Integer division truncates, and range
        // must not be zero. For example, (47, 153, 625, 1250) gives 100. A p outside 0..range
        // extrapolates.
        return (v1 * (range - p) + v2 * p) / range;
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

        ballSpeed = 0;
        gradientMin = 0;
        activeParticles = 0;
        centerY2 = 0;
        fadeZ = 0;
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
        centerY2 = x;
        fadeZ = y;
    }

    // Each particle takes 10 ints: x, y, vx, vy, type, remaining life, gravity, then type-specific data.
    private static void updateParticles() {
        if (checkValue0 != Integrity.checks[0]) return;
        if (activeParticles == 0) return;

        gradientMin += frameDelta << 8;

        while (gradientMin >= 256 * 50) {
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

            gradientMin -= 256 * 50;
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
                            // Here gradientMin holds only the leftover below one step (0..12799),
                            // so the tile index moves from 179 as that fraction grows against the
                            // remaining life.
                            int idx = 179 + (((gradientMin * 3) << 8) / particles[i + 5] >> 8);
                            drawTile(idx, centerY2 + (particles[i] >> 8), fadeZ + (particles[i + 1] >> 8), 3, 0);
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
                        graphics.fillRect(centerY2 + ((particles[i]) >> 8) - (size2 >> 1), fadeZ + ((particles[i + 1]) >> 8) - (size2 >> 1), size2, size2);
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
            particles[ballSpeed + 0] = x << 8;
            particles[ballSpeed + 1] = y << 8;
            particles[ballSpeed + 2] = (256 + (randomNonNegative() % 768)) * scale >> 8;
            particles[ballSpeed + 3] = (-1024 - (randomNonNegative() % 2048)) * scale >> 8;
            particles[ballSpeed + 4] = 1;
            // 768000000 / 12800 = 60000 steps. In practice these particles end when the ring
            // cursor reuses their slot.
            particles[ballSpeed + 5] = 768000000;
            particles[ballSpeed + 6] = (1 << 8);
            particles[ballSpeed + 7] = (y << 8) + (randomNonNegative() % 6) * (1 << 8);

            // vy lies in (-3072 * scale >> 8, -1024 * scale >> 8], so pc1 falls in 0..255 and the
            // green channel in 66..193. scale must be at least 1, or the divisor (2048 * scale) >>
            // 8 is zero.
            int pc1 = -((particles[ballSpeed + 3] + (1024 * scale >> 8)) << 8) / ((2048 * scale) >> 8);
            int red = ((randomNonNegative() & 1) == 0) ? (50) : (pc1 >> 1);

            particles[ballSpeed + 8] = red << 16 | (66 + (pc1 >> 1)) << 8;
            particles[ballSpeed + 9] = type;

            // ballSpeed is a ring cursor counted in ints. It always moves by 10 and wraps at 2000,
            // which gives 200 slots, so new effects overwrite the oldest slots.
            ballSpeed += 10;

            if (ballSpeed >= 2000) {
                ballSpeed = 0;
            }

            activeParticles++;
        }
    }

    private static void spawnDust(int x, int y, int scale, int range) {
        if (checkValue1 != Integrity.checks[1]) return;

        int particlesPerEffect = 90;

        for (int i = 0; i < particlesPerEffect; i++) {
            particles[ballSpeed + 0] = x << 8;
            particles[ballSpeed + 1] = y << 8;
            particles[ballSpeed + 2] = ((500 + randomNonNegative() % 350) * scale) >> 8;
            particles[ballSpeed + 3] = (-1024 - (randomNonNegative() % 2048)) * scale >> 8;
            particles[ballSpeed + 4] = 7;
            particles[ballSpeed + 5] = 768000000;
            particles[ballSpeed + 6] = (1 << 8);
            particles[ballSpeed + 7] = (y << 8) + (randomNonNegative() % 6) * (1 << 8);

            int dist = randomNonNegative() % 256;

            particles[ballSpeed + 8] = blendColors(14593636, 8868639, dist);
            // range must be positive. The size is 1..range.
            particles[ballSpeed + 9] = (randomNonNegative() % (range)) + 1;

            ballSpeed += 10;

            if (ballSpeed >= 2000) {
                ballSpeed = 0;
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

                particles[ballSpeed + 0] = (x << 8) + ((cosA * scale) >> 7);
                particles[ballSpeed + 1] = (y << 8) + ((sinA * scale) >> 7);
                particles[ballSpeed + 2] = 0;
                particles[ballSpeed + 3] = 0;
                particles[ballSpeed + 4] = 2;
                particles[ballSpeed + 5] = (150 + (i * 50)) << 8;
                particles[ballSpeed + 6] = 0;
                // Particle i waits i steps and then shows for three steps. With i = 2 the life is
                // 250 << 8 = 64000, which lasts 5 steps, and the delay -25600 reaches 0 after 2
                // steps.
                particles[ballSpeed + 7] = -((i * 50) << 8);

                ballSpeed += 10;

                if (ballSpeed >= 2000) {
                    ballSpeed = 0;
                }

                activeParticles++;
            }
        }
    }

    private static void spawnStars(int x, int y) {
        if (checkValue0 != Integrity.checks[0]) return;

        int particlesPerEffect = 32;

        for (int i = 0; i < particlesPerEffect; i++) {
            particles[ballSpeed + 0] = x << 8;
            particles[ballSpeed + 1] = y << 8;
            particles[ballSpeed + 2] = 400 + randomNonNegative() % (1000 - 100);
            particles[ballSpeed + 3] = -(256 * 2) - (randomNonNegative() % 4000);
            particles[ballSpeed + 4] = 3;
            // (250..505) << 8 lives for 5 to 11 steps.
            particles[ballSpeed + 5] = (250 + (randomNonNegative() & 255)) << 8;
            particles[ballSpeed + 6] = 0;

            int shade = 63 + (randomNonNegative() & 127);

            particles[ballSpeed + 7] = (shade) << 16 | (shade) << 8 | (shade);
            particles[ballSpeed + 8] = 1 + (randomNonNegative() % 2);
            particles[ballSpeed + 9] = 1 + (randomNonNegative() % 2);

            ballSpeed += 10;

            if (ballSpeed >= 2000) {
                ballSpeed = 0;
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
            particles[ballSpeed + 0] = randomNonNegative() % 45056;
            particles[ballSpeed + 1] = randomNonNegative() % 53248;
            particles[ballSpeed + 2] = 0;
            particles[ballSpeed + 3] = 210;
            particles[ballSpeed + 4] = 5;
            particles[ballSpeed + 5] = 768000000;

            int shift = randomNonNegative() % 3;
            // shift is 0..2 and is post-incremented between channels. For shift 0 the colour is r
            // = 255, g = 64 + 127 = 191, b = 128 + 63 = 191.
            int r = (shift % 3 << 6) + (255 >> shift++ % 3);
            int g = (shift % 3 << 6) + (255 >> shift++ % 3);
            int b = (shift % 3 << 6) + (255 >> shift % 3);

            particles[ballSpeed + 7] = r << 16 | g << 8 | b;

            ballSpeed += 10;

            if (ballSpeed >= 2000) {
                ballSpeed = 0;
            }

            activeParticles++;
        }
    }

    private static void spawnRain(int x, int y, int numElements) {
        if (checkValue3 != Integrity.checks[3]) return;

        int particlesPerEffect = numElements;

        for (int i = 0; i < particlesPerEffect; i++) {
            particles[ballSpeed + 0] = (x << 8) + ((randomNonNegative() & 7) << 8);
            particles[ballSpeed + 1] = (y << 8) + ((randomNonNegative() & 7) << 8);
            particles[ballSpeed + 2] = -200 - (randomNonNegative() & 511);
            particles[ballSpeed + 3] = -100 - (randomNonNegative() & 63);
            particles[ballSpeed + 4] = 6;
            particles[ballSpeed + 5] = (256 + (randomNonNegative() & 1023)) << 8;
            particles[ballSpeed + 6] = 20;

            ballSpeed += 10;

            if (ballSpeed >= 2000) {
                ballSpeed = 0;
            }

            activeParticles++;
        }
    }

    private static void spawnSpray(int x, int y, int z, int direction) {
        if (checkValue5 != Integrity.checks[5]) return;

        int particlesPerEffect = 40;

        for (int i = 0; i < particlesPerEffect; i++) {
            if (direction == 0) {
                particles[ballSpeed + 2] = -128 + (randomNonNegative() & 255);
            } else {
                particles[ballSpeed + 2] = 16 + (randomNonNegative() & 255);

                if (direction < 0) {
                    particles[ballSpeed + 2] = -particles[ballSpeed + 2];
                }
            }

            particles[ballSpeed + 3] = -512 - (randomNonNegative() & 1023);
            particles[ballSpeed + 8] = (x - 1 + (randomNonNegative() % 3)) << 8;
            particles[ballSpeed + 9] = y << 8;
            particles[ballSpeed + 0] = particles[ballSpeed + 8];
            particles[ballSpeed + 1] = particles[ballSpeed + 9];
            particles[ballSpeed + 4] = 8;
            // (40000..44999) << 8 lives for 800..900 steps.
            particles[ballSpeed + 5] = (40000 + randomNonNegative() % 5000) << 8;
            particles[ballSpeed + 6] = 0;

            // y is moved ahead by vy times a random 0..255. Particles moved further than (y - z) *
            // 16 get gravity -1, so they are never drawn and their vy decreases each step.
            int dy = particles[ballSpeed + 3] * (randomNonNegative() & 255);

            particles[ballSpeed + 1] += dy;

            if (dy < ((y - z) * 16)) {
                particles[ballSpeed + 6] = -1;
            }

            particles[ballSpeed + 7] = z << 8;

            ballSpeed += 10;

            if (ballSpeed >= 2000) {
                ballSpeed = 0;
            }

            activeParticles++;
        }
    }

    private static void resetIntro() {
        if (checkValue6 != Integrity.checks[6]) return;

        fillMode = 0;

        playSound(0, 128, 1);
    }

    private static void drawIntro() {
        if (checkValue4 != Integrity.checks[4]) return;

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);

        // Before fillMode 1150 only the static tiles show. After that, ff drives three ramps: cf2
        // slides the logo in from x = 176 over ff 1300..2100 (and out to -w after 7300), cf1
        // widens it from 47 to 153 over ff 2800..4050, and cf3 moves the first tile over ff
        // 4000..4500.
        if (fillMode < 1150) {
            drawTile(134, 88, 207 - getFontHeight(1024) - 4 - 11 - 2, 33, 0);
            drawTile(135, 88, 207 - getFontHeight(1024) - 4 - 11 - 2 >> 1, 3, 0);
        } else {
            int ff = fillMode - 1150;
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

        // After fillMode 9250 the intro sends a key press to the instance on every frame, with
        // code flagTable[4] - 50.
        if (fillMode > 9250) {
            instance.keyPressed(flagTable[4] - 50);
        }

        fillMode += speed;
    }

    private static void checkIdleTimeout() {
        if (checkValue5 != Integrity.checks[5]) return;

        // If worldTime has gone backwards, lastPulse is pushed 1000 earlier so the next check
        // fires at once.
        if (lastPulse > worldTime) {
            lastPulse = worldTime - 1000;
        }

        // waitForRepaint runs at most once per 100 units of worldTime.
        if (worldTime - lastPulse > 100) {
            waitForRepaint();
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
            dotPhase++;
        }

        if (dotPhase > 3 || dotPhase < 0) {
            dotPhase = 0;
        }

        drawStarBurst(worldTime, 0, false);

        graphics.setColor(16777215);
        gaugeLevel = 0;

        if (dotPhase == 0) {
            // The x position is always centred on the bare label width, so adding dots does not
            // shift the text.
            drawText(1024, labels[40], 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        } else if (dotPhase == 1) {
            drawText(1024, labels[40] + ".", 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        } else if (dotPhase == 2) {
            drawText(1024, labels[40] + "..", 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        } else if (dotPhase == 3) {
            drawText(1024, labels[40] + "...", 88 - (textWidth(0, labels[40]) >> 1), 104, 36);
        }
    }

    private static void clearSelection() {
        if (checkValue0 != Integrity.checks[0]) return;

        flashTimer = -1;
    }

    private static void drawMenu() {
        if (checkValue2 != Integrity.checks[2]) return;

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);

        if (menuIds[chartWidth] == 18) {
            exitRequested2 = false;
        }

        // While a transition runs without loaded2, only the cleared background is drawn.
        if (!loaded2 && inTransition) {
            return;
        }

        drawTitleBar(-1, menuIds[chartWidth] == 0 ? null : labels[health], true);

        if (loaded2) {
            if (menuIds[chartWidth] == 0) {
                // A negative flashTimer, as set by clearSelection, restarts the slide on the next
                // frame.
                if (flashTimer < 0) {
                    flashTimer = worldTime;
                }

                int tt = worldTime - flashTimer;
                int ppx = 0;

                // ppx goes from 165 at tt = 0 down to 0 at tt = 700 and stays 0 after that.
                if (tt < 700) {
                    ppx = 153 + interpolate(12, -153, tt, 700);
                }

                drawTile(0, 88 + ppx, 0, 17, 0);
            }
        }

        if (!paused3 || !gameActive && paused3) {
            if (!inTransition && !gameOver2 && (menuType == 0 || menuType == 3)) {
                if (menuType == 3 && ballX == 2) {
                    graphics.setColor(16754944);
                } else {
                    graphics.setColor(14813718);
                }

                // The highlight bar starts one pixel above targetX and is one pixel taller than
                // the font.
                graphics.fillRect(0, targetX - 1, 176, targetX + getFontHeight(0) - targetX + 1);
            }
        }

        if (!inTransition || menuIds[chartWidth] != 0) {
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
}

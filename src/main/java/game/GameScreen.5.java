package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Integrity;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int state;
    public static final byte[] constantData;
    public static final byte[] fixedData;
    public static byte[] byteBuffer;
    public static int subState;
    public static int level;
    public static int score;
    public static int keyState;
    public static int keyPressed;
    public static int lastKey;
    public static boolean[] flags;
    public static int menuIndex;
    public static int menuCount;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int selectedItem;
    public static int itemCount;
    public static int clockTime;
    public static int timer;
    public static int speed;
    public static int loadStep;
    public static byte[] settings;
    public static byte[] options;
    public static short[] dataB;
    public static byte currentTrack;
    public static String[] labels;
    public static boolean[] unlocked;
    public static int pendingState;
    public static Graphics graphics;
    public static boolean pausegame;
    public static boolean gameexit;
    public static int[] menuState;
    public static int menuCursor;
    public static int cursor;
    public static int menuTop;
    public static int menuBottom;
    public static int menuWidth;
    public static int menuHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static int scrollLimit;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxContentX;
    public static int boxContentY;
    public static int boxContentId;
    public static int boxContentAnchor;
    public static boolean newgame;
    public static int elapsedTime;
    public static int frameDelta;
    public static int gameMode;
    public static int difficulty;
    public static int dialogOption;
    public static Car[] cars;
    public static byte[] instrumentIds;
    public static int cursorRow;
    public static int running;
    public static int playerCar;
    public static boolean loaded2;
    public static int frameCounter;
    public static short[] sinTable;
    public static int[] activeTable;
    public static int length;
    public static int[] impactTimes;
    public static int offsetX;
    public static int iy;
    public static int cursorMode;
    public static int crashDist;
    public static int busyFlag;
    public static int holdTimer;
    public static int releaseTime;
    public static int menuFrame;
    public static int titleFrame;
    public static int savedState;
    public static int lastSparkTime;
    /**
     * Each method below returns at once, doing nothing or returning null or 0, unless its
     * Integrity.checks entry equals the matching key here.
     */
    public static int checkKey0 = 24390;
    public static int checkKey1 = 3853;
    public static int checkKey2 = 47937;
    public static int checkKey3 = 16937;
    public static int checkKey4 = 57536;
    public static int checkKey5 = 47288;
    public static int checkKey6 = 45882;
    public static int checkKey7 = 39812;

    // 重置选择状态，并根据存档和设置修改数据表。
    private static void setupLevel() {
        // 防篡改检查
        if (Integrity.checks[0] != checkKey0) return;
        clearSelection();
        frameCounter = 0;
        if (loadRecord("brokk") != null) {
            dataB[411] = 0;
            setSpriteEntry(23, 3, 1);
            setSpriteEntry(24, 3, 1);
        }
        // Each level of settings[3] zeroes one more entry. handleAction key 7 restores them to 1,
        // 1, 2 and resets settings[3] to 0.
        if (settings[3] > 0)
			dataB[535] = 0;
		if (settings[3] > 1)
            dataB[539] = 0;
        if (settings[3] > 2)
            dataB[543] = 0;
        // Set only when the check above passes.
        loaded2 = true;
	}

	// 按菜单模式设置光标位置。
    private static void updateMenuTarget(int mode) {
			if (Integrity.checks[4] != checkKey4) return;
            // Difficulty 1 to 3 maps to cursor rows 0 to 2.
            if (mode == 11) cursor = difficulty - 1;
            if (mode == 10) cursor = dialogOption;
            if (mode == 14) cursor = frameCounter;
            if (pausegame) {
                dataB[439] = 2;
                return;
            }
            dataB[439] = 0;
	}

	// 处理菜单选项的确认操作。
    private static void handleAction(int key) {
			if (Integrity.checks[6] != checkKey6) return;
            if (key == 7) {
					endSession();
							saveAllScores();
							dataB[535] = 1;
							dataB[539] = 1;
							dataB[543] = 2;
							settings[3] = 0;
							dialogOption = 0;
						saveOptions();
			} else if (key == 11) {
					gameexit = true;
							leaveGame();
            } else if (key == 0) {
						loadGame();
							newgame = true;
					gameexit = true;
            } else if (menuState[menuCursor] == 10) {
                    dialogOption = cursor;
						int push = 0;
                    if (difficulty == 1) push = 1;
						// Difficulty 1 skips to menu 13 instead of 14.
						pushstate(14-push);
            } else if (key == 26) {
					if (difficulty == 1) running = 0;
						gameexit = true;
            } else if (key == 28) {
						pushstate(17);
			} else {
				if (menuState[menuCursor] == 14) {
                    running = cursor;
					frameCounter = running;
						// Difficulty 3 leaves straight from menu 14. The others go on to menu 13.
						if (difficulty == 3) {
									dialogOption = 0;
							gameexit = true;
						} else {
							pushstate(13);
						}
				}
				if (menuState[menuCursor] == 11) {
                switch (key){
                    case 23: difficulty = 1; pushstate(10); break;
                    case 24: difficulty = 2; pushstate(10); break;
                    case 25: difficulty = 3;
										dialogOption = 0;
									pushstate(14); break;
                }
				}
            }
	}

	// 按菜单状态分派初始化。
       private static void handleSlotB(int key) {
           if (Integrity.checks[3] != checkKey3) return;
                    if (key == 12) {
							cursorRow = 0;
							refreshMenu2();
					}

				if (key == 17) {
						initMenuState();
				}

					if (key == 18) {
							resetScroll();
					}
	}

	// 按菜单状态分派绘制。
       private static void handleSlotC(int key) {
           if (Integrity.checks[2] != checkKey2) return;
				if (key == 12) {
							drawMenu2();
						setSoftkeys(-1, 66);
				}

				if (key == 17) {
							drawMenuItems();
				}

					if (key == 18) {
							drawScroll();
					}

	}

	// 按菜单状态分派按键处理。
       private static void handleSlotD(int option, int opt2) {
           if (Integrity.checks[3] != checkKey3) return;

			if (opt2 == 12) {
					handleKey4(option);
			}

			if (opt2 == 17) {
					handleKeyInput3(option);
			}

				if (opt2 == 18 && keyMatches(option, 43)) {
					activateItem(12,1);
							clearKeys();
				}
	}

	// 返回选项对应的提示文本。
    private static String labelFor(int key) {
           if (Integrity.checks[3] != checkKey3) return null;
              switch (key) {
                   case 23:
                   // Keys 23 and 24 share one label.
                   case 24: return labels[20];
                   case 7: return labels[21];
              }
            return null;
	}

	// 把数值格式化为带两位小数的文本；meter 为 true 时先除以 10，否则末尾追加 'm'。
	private static String formatDistance(int dist, boolean meter) {
			if (Integrity.checks[7] != checkKey7) return null;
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

	// 按 order 对 6 个条目的显示顺序做插入排序。
    private static void sortSlots(int order) {
			if (Integrity.checks[4] != checkKey4) return;
            for (int i = 0; i < 6; i++) {
              instrumentIds[i] = (byte)i;
              int j = i;
              // cars[i] is the entry being inserted and moves down while the condition holds. cars
              // must hold at least 6 entries.
              while (j > 0
                    && (((order != 1) || ((cars[instrumentIds[j - 1]].topScore <= cars[i].topScore)
                    && (cars[i].topScore != 0)) || (cars[instrumentIds[j - 1]].topScore == 0))
                    && ((order != 2) || (cars[instrumentIds[j - 1]].lastScore <= cars[i].lastScore))) ) {
                           byte tmp = instrumentIds[j - 1];
                           instrumentIds[j - 1] = instrumentIds[j];
                           instrumentIds[j] = tmp;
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
        if (Integrity.checks[1] != checkKey1) return;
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
				if (Integrity.checks[4] != checkKey4) return;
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
				if (Integrity.checks[5] != checkKey5) return;

        // Row index, in whole pixels; it starts at the first stop's row, so rows above the first
        // stop are never painted.
        int len = activeTable[0] >> 16;	// ROW
        int pvh = len << 16;              // Position of the current stop
        int cr = 0, cg = 0, cb = 0;       // Accumulators for blended color
        int pvh0 = len << 16;             // Top of the current row, 16.16
        int rf = -1;                      // Color of the pending band
        int bandStart = len;              // First row of the pending band

        int npb;		    // Position of the previous stop
        // Even index = stop position, odd index = color
        int i = 0;
        outer:
        while (i < length) {
            // Stops must come in ascending position order; each pass weighs the segment between
            // the previous stop and this one against the current row.
            npb = pvh;
            pvh = activeTable[i + i];
            int ncol = activeTable[i + i + 1];
            int ncr = (ncol >> 16) & 0xFF;
            int ncg = (ncol >> 8)  & 0xFF;
            int ncb =  ncol        & 0xFF;

            boolean isCur;
            int wf;
            for (isCur = true; isCur; ) {
                // Current row spans from pvh0 to pvh0 + 65536
                wf = 65536;
                // wf is the share of the current row, out of 65536, covered by this segment. For
                // example, a segment starting halfway down the row gives 32768.
                if (npb > pvh0)
                    wf -= npb - pvh0;
                if (pvh < 65536 + pvh0)
                    wf -= 65536 + pvh0 - pvh;
                if (wf != 65536) {
                    cr += ncr * wf;
                    cg += ncg * wf;
                    cb += ncb * wf;
                }
                // The row is finished only once a stop reaches its lower edge. Otherwise the next
                // stop adds its share to the same row.
                if (pvh >= 65536 + pvh0) {
                    int color;
                    if (wf == 65536)
                        color = ncol;
                    else
                        color = (cb >> 16) + (cg >> 8 & 0xFF00) + (cr & 0xFF0000);
                    // Rows of equal color are merged, and a band is filled only when the color
                    // changes, which keeps fillRect calls down.
                    if (color != rf) {
                        if (rf != -1) {
                            graphics.setColor(rf);
                            graphics.fillRect(0, bandStart, 176, len - bandStart);
                        }
                        bandStart = len;
                        rf = color;
                    }
                    if (len >= 208)
                        break outer;
                    len++;
                    pvh0 += 65536;
                    cb = 0;
                    cg = 0;
                    cr = 0;
                } else
                    isCur = false;
            }
            i++;
        }
				// Flushes the band still pending when the stops run out or row 208 is reached.
				graphics.setColor(rf);
				graphics.fillRect(0, bandStart, 176, len - bandStart);
	}

	// 用牛顿迭代求 8.8 定点数的平方根。
    private static int sqrtFixed(int in) {
      			if (Integrity.checks[1] != checkKey1) return 0;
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

	// 在数字前补 0 到指定长度。
	private static String padNumber(int value, int len) {
		if (Integrity.checks[3] != checkKey3) return null;
		String s = new StringBuffer().append(value).toString();
            // Pads only; longer numbers are never cut. For example, 7 with length 3 gives "007".
            while (s.length() < len)
               s = new StringBuffer().append('0').append(s).toString();
        return s;
	}

	// 绘制横向滚动的背景和墙面图块。
    private static void drawBackdrop(int h, int startColumn, int startRow, boolean circle) {
				if (Integrity.checks[0] != checkKey0) return;
					for (int ti = 0; ti < 20; ti++) {
							int value = hashInt(ti + 2349) + (elapsedTime * (32 + ti * 10) >> 15);
							int heightHash = hashInt((ti << 2) + 5890 + value / 704 * 20);
							drawTile(141, 704 + h - (value % 704) - 28, startColumn - heightHash % 104 - 18, 40, 0);
					}
				int j2 = -h / 32;
				int j3 = h / 32;
				startColumn -= 5;
				int j5 = -(h  / 32) + 1;
				int j7;
				// Columns are 32 pixels wide and start at h % 32 - 32, so the wall scrolls with h.
				for (j7 = (h % 32) - 32; j7 < 176;) {
						j5++;
						for (int ri = 0; ri < startRow; ri++) {
								int tileId = 142;
								if (difficulty == 3) tileId++;
								drawTile(tileId, j7, startColumn - ri * 18, 36, 0);
						}

						if ((j3++ & 0x1) == 0) {
								drawTile(155, j7 + 16, startColumn - startRow * 18, 33, 0);
								if (running == 4 && difficulty == 1) {
									for (int ri = -1; ri < 2; ri++)	drawTile(145, j7 + 16 + ri * 5, startColumn - startRow * 18 - 18 + 3, 3, 0);
								}
						}

						if (difficulty == 3 && j5 == 7) {
								drawTile(206, j7 + 16, startColumn - 9, 33, 0);
						}

						int k2;
						int variant = hashInt((elapsedTime >> 6) + j2) % 5;
						// Hash values above 2 fold into variant 2.
						if (variant > 2) variant = 2;
						// absoluteValue is needed because j2 is negative on the left, and % then
						// gives a negative remainder.
						k2 = 146 + (absoluteValue(j2 % 3) * 3 + variant);
						drawTile(k2, j7, startColumn - startRow * 18, 36, 0);
						j2++;
						drawTile(144, j7, startColumn, 20, 0);
						j7 += 32;
					}

            	// Sparks are redrawn at most once every 100 units of clockTime.
            	if (circle && clockTime - lastSparkTime >= 100) {
               for (int l6 = 0; l6 < 2; l6++)
                  drawTile(145, (j7 + (hashInt(((elapsedTime >> 6) + l6 * 19)) % 176)) - 176 - 32, startColumn - ((hashInt((elapsedTime >> 6) + l6 * 19)) % (startRow * 18)), 3, 0);
               lastSparkTime = clockTime;
            }
	}

	// 以屏幕中心为基准，沿指向 (frac, value) 的方向绘制一排标记。
    private static void drawRadialMarks(int frac, int value) {
				if (Integrity.checks[3] != checkKey3) return;
            if (value > 0 && value < 208 && frac > 0 && frac < 176) {
            	for (int i = 0; i < 5; i++) {
                int k;
                // Tile offsets are 0, 0, 1, 2, 0 for i = 0 to 4.
                if ((k = i - 1) < 0) k = 0;
            		if (k > 2) {
                	k = 0;
								}
                int l;
								l = i * 2 - 5;
								l = l << 4;
            		if (i > 0 && i < 3) l >>= 1;
            		if (i == 0) l <<= 1;
            		if (i == 1) l <<= 1;
                // Offsets are multiples, in 1/64, of the vector from (frac, value) to the screen
                // centre (88, 104). The offsets l are -160, -48, -8, 16 and 80, so the marks run
                // from beyond that point to the opposite side.
                int val = l * (88 - frac);
                int val2 = val >> 6;
                val = l * (104 - value);
                int val3 = val >> 6;
									drawTile(11 + k, 88 + val2, 104 + val3, 3, 0);
            	}
            }
	}

	// 绘制左右两侧按记录时间播放的动画图块。
    private static void drawImpactFlashes(int time, int phase) {
							if (Integrity.checks[1] != checkKey1) return;

      						for (int h = 3; h >= 0; h--) {
      								if (impactTimes[h] > time - 300) {
      										// Slides 0 to 28 pixels over 300 ms. For example, 150
      										// ms after a press gives 14.
      										int da = (time - impactTimes[h]) * 28 / 300;
      										drawTile(168, -da, phase + da, 6, 4);
      								}
      						}

      						for (int h = 3; h >= 0; h--) {
      								if (impactTimes[4 + h] > time - 300) {
      										int da = (time - impactTimes[4 + h]) * 28 / 300;
      										drawTile(168, 176 + da, phase + da, 10, 0);
      								}
      						}

							int ia;
						if (time - cursorMode > 250)
                   ia = 0;
                else
                   ia = 15 - ((time - cursorMode)) * 15 / 250;

      						if (offsetX == 0) {
      							drawTile(167, 0, phase - ia, 6, 4);
      							drawTile(169, 5, phase - ia, 6, 0);
      						}

      						if (offsetX == 1) {
      							drawTile(167, 176, phase - ia, 10, 0);
      							drawTile(170, 171, phase - ia, 10, 0);
      						}

      						if (time < busyFlag + 500) {
								if (time - busyFlag > 250)
                   ia = 0;
                else
                   ia = 15 - ((time - busyFlag)) * 15 / 250;
      							int ba = offsetX == 0 ? 162 : 14;
      							drawTile(171, ba, phase - ia, 3, 0);
      						}

	}

	// 处理一次按键：按对一侧时提高 iy，否则降低并进入冷却。
    private static void registerHit(int time, boolean flag, boolean flag12) {
      			if (Integrity.checks[3] != checkKey3) return;
            	if (time < busyFlag + 500)
            	   return;

            	if (crashDist < 0)
            	   crashDist = time;

				if ((flag && offsetX == 0) || (flag12 && offsetX == 1)) {
						int ca = offsetX == 0 ? 0 : 4;
						// Shifts this side's four timestamps down one slot, dropping the oldest,
						// so slot ca holds the newest.
						for (int da = 2; da >= 0; da--) {
								impactTimes[ca + da + 1] = impactTimes[ca + da];
						}
						impactTimes[ca] = time;

            		// iy stays within 1600 * 640 to 1600 * 1920. Every correct press raises it by
            		// 1600 * 480.
            		iy += 1600 * 480;
            		if (iy > (1600 * 1920)) iy = 1600 * 1920;

						cursorMode = time;
						holdTimer = 336;
						releaseTime = -1;

            // After a press, iy is at least 1600 * 1120, so the sound id runs from 10 at that
            // value to 15 at the cap.
            playSound(10 + (5 * (iy - (1600 * 1120)) / (1600 * 800)), 128, 1);
						// Picks side 0 or 1.
						offsetX = (randomNonNegative() & 511) >> 8;
						return;
				}

            	// A wrong press lowers iy and sets busyFlag, which makes the guard above ignore
            	// input for 500 ms.
            	iy -= 1600 * 800;
            	if (iy < 1600 * 640) iy = 1600 * 640;
      			busyFlag = time;
				playSound(16, 120, 1);
	}

	// 按帧时间衰减 iy，并返回本帧的增量。
    private static int computeBudgetIncome(int time) {
			if (Integrity.checks[1] != checkKey1) return 0;
     						int dp = 0;
                int cp = 0;
                // crashDist stays -1 until the first correct press, so nothing is earned or
                // decayed before it.
                if (crashDist >= 0) {
                   if (holdTimer > 0) {
                      holdTimer -= speed;
                      if (holdTimer <= 0)
                         releaseTime = time - ((-holdTimer * frameDelta) / speed);
                   }
                   if (holdTimer <= 0 && time > releaseTime) {
                      // After release, iy falls by 1600 per second. Only the part of the frame
                      // after releaseTime counts.
                      if (time - frameDelta >= releaseTime) dp = (1600 * frameDelta) / 1000;
                      else dp = (1600 * (time - releaseTime)) / 1000;
                   }
                   if (iy - dp < (1600 * 640)) dp = iy - (1600 * 640);
                   // Uses the mean of iy across the frame. Since iy can reach 1600 * 1920, a
                   // frameDelta above about 699 overflows the product.
                   cp = (iy - (dp >> 1)) * frameDelta / 1000;
                   iy -= dp;
                }
                return cp;
	}

	// 分配记录时间的数组。
    private static void allocImpactTimes() {
				if (Integrity.checks[5] != checkKey5) return;
            impactTimes = new int[8];
	}

	// 释放记录时间的数组。
    private static void freeImpactTimes() {
				if (Integrity.checks[7] != checkKey7) return;
            impactTimes = null;
	}

	// 恢复按键记录和相关计时的初始状态。
    private static void resetImpactState() {
				if (Integrity.checks[5] != checkKey5) return;
          for (int h = 0; h < 8; h++) {
              // -512 lies outside every 300 ms window, so no flashes show until new presses are
              // recorded.
              impactTimes[h] = (-512);
          }
          iy = 1600 * 640;
          offsetX = (randomNonNegative() & 511) >> 8;
          cursorMode = 0;
          crashDist = -1;
          holdTimer = 0;
          releaseTime = 0;
          // With -500, the guard in registerHit accepts input from time 0 onward.
          busyFlag = -500;
	}

	// 绘制带动画边角图块的面板。
    private static void drawLabelPanel(int y, int h, boolean flag) {
				if (Integrity.checks[5] != checkKey5) return;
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

	// 在屏幕底部的文本框中显示消息。
    private static void showMessage(String message) {
				if (Integrity.checks[4] != checkKey4) return;
            // Places the box so that its lower edge sits about 6 pixels above the screen bottom.
            drawTextInBox(0, message, 11, 13, 154, 207 - getFontHeight(1024) - 6, 2, 0x03,  8, true);
	}

	// 绘制带边框的白色方框及其内容。
    private static void drawButtonHighlight() {
		if (Integrity.checks[2] != checkKey2) return;
            graphics.setColor(0xFFFFFF);
        	graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(0xE20A16);
            // drawRect covers width + 1 pixels, so these frames sit exactly 1, 2 and 3 pixels
            // outside the filled box.
            graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
            graphics.drawRect(boxX - 2, boxY - 2, boxWidth + 3, boxHeight + 3);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(boxX - 3, boxY - 3, boxWidth + 5, boxHeight + 5);
            graphics.setColor(0x7F7F7F);
            drawItemList(boxContentId, boxContentX, boxContentY, boxContentAnchor);
	}
   // 绘制顶部进度条、头像和数值文本。
    private static void drawStatusBar(int dist, int current, boolean meter) {
			if (Integrity.checks[6] != checkKey6) return;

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
            drawTile(19 + cars[playerCar].avatarId, 5 - llng, 15, 36, 0);
            String iconText = formatDistance(dist, !meter);
						drawText(iconText, 176 - 5 + llng, 15, 40);
	}

	// 绘制两条不同颜色的水平线。
  private static void drawOutlinedRow(int arg0, boolean arg1) {
			if (Integrity.checks[0] != checkKey0) return;
      graphics.setColor(0xffffff);
   		drawHLine(0, arg1 ? arg0 : arg0+1, 176);
   		graphics.setColor(0xe20a16);
   		drawHLine(0, arg1 ? arg0+1 : arg0, 176);
	}

	// 绘制两行的条目：名称一行，图标、价格和附加文本一行。
   private static void drawSelectionRow(String category, int colorPair, int itemId, int cost, String ownedText, int y) {
		if (Integrity.checks[2] != checkKey2) return;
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
            drawFontText(0, category, 11, y + h - (getFontHeight(0) >> 1), 36);

            y = y + h;

            graphics.setColor(gameMode != 9 && gameMode != 11 ? 0xFFA900 : 0xBFBFBF);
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


}

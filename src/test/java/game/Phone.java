package game;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/** Starts the game in MicroEmulator without a window (RMS in memory) and presses its keys. */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   private Phone() {
   }

   static void start() throws Exception {
      Headless.main(new String[] {"--appclassloader", "system", "game.GameMidlet"});
      waitFor("the sound question", () -> GameScreen.inTransition && GameScreen.gameOver2);
   }

   /** Answers the sound question with no and skips the intro: the main menu is shown. */
   static void toMainMenu() throws Exception {
      start();
      press(RIGHT_SOFT);
      press(FIRE);
      waitFor("the main menu", () -> !GameScreen.gameOver2 && GameScreen.menuIds[GameScreen.chartWidth] == 0);
   }

   /** Presses and releases a key, then waits until the game thread has handled it. */
   static void press(int... keys) throws Exception {
      for (int key : keys) {
         GameScreen.instance.keyPressed(key);
         GameScreen.instance.keyReleased(key);
         waitFor("key " + key, () -> GameScreen.particlesY == 0);
         Thread.sleep(60);
      }
   }

   static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.call()) {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   /** The label of the item under the cursor of the current item list. */
   static String selectedItem() {
      return GameScreen.labels[GameScreen.flagTable[409 + GameScreen.itemIndices[GameScreen.cursor] * 4 + 3]];
   }
}

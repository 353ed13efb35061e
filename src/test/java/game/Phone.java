package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window and presses its keys. Records are kept in
 * files under a fresh home folder, so that a second start (restart) finds them.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   private Phone() {
   }

   static void start() throws Exception {
      System.setProperty("user.home", Files.createTempDirectory("phone").toString());
      Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "game.GameMidlet"});
      waitFor("the sound question", () -> GameScreen.promptActive && GameScreen.introActive);
   }

   /** Answers the sound question with no and skips the intro: the main menu is shown. */
   static void toMainMenu() throws Exception {
      start();
      press(RIGHT_SOFT);
      press(FIRE);
      waitFor("the main menu", () -> !GameScreen.introActive && menu() == 0);
   }

   /** Presses and releases keys, each handled by the game thread before the next. */
   static void press(int... keys) throws Exception {
      for (int key : keys) {
         GameScreen.instance.keyPressed(key);
         GameScreen.instance.keyReleased(key);
         waitFor("key " + key, () -> GameScreen.queuedKeyCount == 0);
         Thread.sleep(60);
      }
   }

   static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.call()) {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   static int menu() {
      return GameScreen.menuDepth < 0 ? -1 : GameScreen.menuIds[GameScreen.menuDepth];
   }

   /** The label of the item under the cursor of the current item list. */
   static String selectedItem() {
      return GameScreen.labels[GameScreen.dataTable[409 + GameScreen.itemIndices[GameScreen.cursor] * 4 + 3]];
   }

   /** Moves the cursor of the current list to the item with that label and selects it. */
   static void choose(String label) throws Exception {
      while (GameScreen.cursor > 0) {
         press(UP);
      }
      for (int i = 0; i < 10 && !label.equals(selectedItem()); i++) {
         press(DOWN);
      }
      assertTrue(label + " is in the menu", label.equals(selectedItem()));
      press(FIRE);
   }

   static byte[] record(String name) throws Exception {
      String[] stores = RecordStore.listRecordStores();
      if (stores == null || !java.util.Arrays.asList(stores).contains(name)) {
         return null;
      }
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   /**
    * Ends the game as its own exit does, then starts the MIDlet again with the same records. The
    * new start loads the game's classes afresh, so its state is read through Copy.
    */
   static Copy restart() throws Exception {
      GameScreen.mainLoop = false;
      waitFor("the end of the game", () -> !GameScreen.thread.isAlive());
      Headless.main(new String[] {"--rms", "file", "game.GameMidlet"});
      waitFor("the new start", () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass() != GameMidlet.class);
      Copy copy = new Copy(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("game.GameScreen"));
      waitFor("the sound question", () -> copy.flag("promptActive") && copy.flag("introActive"));
      return copy;
   }

   /** The restarted game, read and pressed by reflection. */
   static final class Copy {
      final Class<?> screen;

      Copy(Class<?> screen) {
         this.screen = screen;
      }

      Object get(String field) throws Exception {
         return screen.getField(field).get(null);
      }

      int number(String field) throws Exception {
         return ((Number) get(field)).intValue();
      }

      boolean flag(String field) throws Exception {
         return (Boolean) get(field);
      }

      void press(int... keys) throws Exception {
         Method pressed = screen.getDeclaredMethod("keyPressed", int.class);
         pressed.setAccessible(true);
         for (int key : keys) {
            pressed.invoke(get("instance"), key);
            waitFor("key " + key, () -> number("queuedKeyCount") == 0);
            Thread.sleep(60);
         }
      }
   }
}

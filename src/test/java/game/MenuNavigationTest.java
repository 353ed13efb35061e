/*
 * Walks the menus with the keys: Help is menu 2, Controls a text page naming FIRE, and the right
 * soft key goes back one level. At the root the right soft key ends the game, so the thread stops
 * and mainLoop is false.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuNavigationTest {
   @Test
   public void opensPagesGoesBackAndExitsFromTheRoot() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Help");
      assertEquals(2, Phone.menu());
      Phone.choose("Controls");
      assertEquals("a text page", 1, GameScreen.menuType);
      assertTrue(String.join(" ", GameScreen.lineTexts[0], GameScreen.lineTexts[1], GameScreen.lineTexts[2]).contains("FIRE"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, Phone.menu());
      // Fire on the item under the cursor, back on the Help list, opens menu 4.
      Phone.press(Phone.FIRE);
      assertEquals("fire selects as the left soft key does", 4, Phone.menu());
      // Two back presses go from menu 4 through the Help list to the main menu.
      Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
      assertEquals(0, Phone.menu());
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("the end of the game", () -> !GameScreen.thread.isAlive());
      assertFalse(GameScreen.mainLoop);
   }
}

/*
 * Turns and scrolls the high-score tables, then resets them. First a championship is left through
 * the pause menu so that its save exists, and level 2 and settings[3] are set by hand. The reset
 * must ask first, keep everything on no, and on yes delete the save, reload the tables, hide
 * Continue, lock level 2 and store settings[3] as 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class HighScoresTest {
   @Test
   public void tablesTurnAndScrollAndResetClearsTheSaveAndLocksTheLevels() throws Exception {
      Phone.toMainMenu();
      Phone.choose("High scores");
      assertEquals(12, Phone.menu());
      assertEquals(0, GameScreen.tableIndex);
      Phone.press(Phone.RIGHT);
      assertEquals(1, GameScreen.tableIndex);
      Phone.press(Phone.LEFT, Phone.LEFT);
      // Starting from table 1, two left presses go to 0 and then wrap to 4, so there are five
      // tables.
      assertEquals("the tables wrap round", 4, GameScreen.tableIndex);
      // Pressed and released by hand, because Phone.press releases at once; holding DOWN for 600
      // ms scrolls the list, seen as angle rising above 0.
      GameScreen.instance.keyPressed(Phone.DOWN);
      Thread.sleep(600);
      GameScreen.instance.keyReleased(Phone.DOWN);
      assertTrue("held down scrolls the list", GameScreen.angle > 0);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(0, Phone.menu());

      // A game left through the pause menu stays saved; a won level is open.
      Events.championship();
      Phone.press(Phone.RIGHT_SOFT);
      Phone.choose("Quit to main menu");
      Phone.waitFor("the main menu", () -> !GameScreen.sessionRunning && Phone.menu() == 0);
      assertNotNull(Phone.record("bbrokk"));
      // Set directly so the reset below has a setting and an unlocked level to clear.
      GameScreen.settings[3] = 1;
      GameScreen.dataTable[535] = 0;

      Phone.choose("Options");
      Phone.choose("Reset high scores");
      assertTrue("asks first", GameScreen.promptActive);
      // The right soft key answers no to the confirmation.
      Phone.press(Phone.RIGHT_SOFT);
      assertNotNull("no keeps everything", Phone.record("bbrokk"));
      Phone.choose("Reset high scores");
      Phone.press(Phone.LEFT_SOFT);
      assertNull(Phone.record("bbrokk"));
      // The board left loaded (the first event's, from the championship) is the one its id
      // names, as stored.
      assertEquals(1, GameScreen.loadedBoard);
      // Record b4201 holds the first table, and its first four bytes read as a big-endian int must
      // equal the first board value.
      assertEquals(new DataInputStream(new ByteArrayInputStream(Phone.record("b4201"))).readInt(), GameScreen.boardValues[0]);
      assertEquals("Continue is hidden again", 2, GameScreen.dataTable[411]);
      assertEquals("level 2 is locked again", 1, GameScreen.dataTable[535]);
      assertEquals(0, Phone.record("bropt")[3]);
   }
}

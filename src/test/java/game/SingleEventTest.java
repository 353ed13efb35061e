/*
 * Plays a single javelin event at level 1 well on every attempt and presses fire through all other
 * screens until the session ends. It checks the screens passed, that the event never changed, that
 * no championship save is kept, and that the player's name entered the javelin high-score table.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SingleEventTest {
   @Test
   public void aChosenEventAloneEndsWithItsResultsAndItsHighScoreTable() throws Exception {
      Phone.toMainMenu();
      Events.singleEvent("Javelin");
      assertEquals(4, GameScreen.difficulty);
      List<Integer> screens = new ArrayList<>();
      while (GameScreen.sessionRunning) {
         if (screens.isEmpty() || screens.get(screens.size() - 1) != GameScreen.screenMode) {
            screens.add(GameScreen.screenMode);
         }
         if (GameScreen.screenMode == 4) {
            Events.javelin(true);
            Phone.waitFor("the result", () -> GameScreen.screenMode != 4);
         } else {
            Phone.press(Phone.FIRE);
            Thread.sleep(100);
         }
      }
      // containsAll ignores order, so this only proves that modes 13, 14, 7 and 8 were each
      // reached.
      assertTrue(screens.toString(), screens.containsAll(java.util.Arrays.asList(13, 14, 7, 8)));
      assertEquals("only the javelin", 4, GameScreen.difficulty);
      Phone.waitFor("the main menu", () -> Phone.menu() == 0);
      assertNull("nothing is kept", Phone.record("bbrokk"));
      // Record b4204 holds the javelin table: 50 four-byte ints first, then ten names in UTF.
      DataInputStream table = new DataInputStream(new ByteArrayInputStream(Phone.record("b4204")));
      table.skipBytes(50 * 4);
      List<String> names = new ArrayList<>();
      for (int row = 0; row < 10; row++) {
         names.add(table.readUTF());
      }
      // Playman1 is the default first player name left unchanged by singleEvent.
      assertTrue(names.toString(), names.contains("Playman1"));
   }
}

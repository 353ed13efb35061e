/*
 * Plays the first championship event, quits through the pause menu and checks that the save stays
 * and that Continue is offered. Starting a new championship asks before deleting the save, and the
 * answer no keeps it. After a restart, Continue resumes at the second event's start with the same
 * player count and totals, read by reflection from the restarted classes.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
   @Test
   public void aChampionshipQuitAfterItsFirstEventContinuesAfterARestart() throws Exception {
      Phone.toMainMenu();
      Events.championship();
      Events.toAttempt();
      Events.sprint(true);
      // difficulty stays 1 until the first event's results and standings have been passed with
      // fire.
      while (GameScreen.difficulty == 1) {
         Phone.press(Phone.FIRE);
         Thread.sleep(150);
      }
      Phone.waitFor("the second event", () -> GameScreen.screenMode == 1);
      int[] totals = new int[6];
      for (int i = 0; i < 6; i++) {
         totals[i] = GameScreen.athletes[i].totalScore;
      }
      // Athlete 0 is the human and athlete 5 a computer player, so at least one of them must have
      // scored.
      assertTrue(totals[0] + totals[5] > 0);

      Phone.press(Phone.RIGHT_SOFT);
      assertEquals("the pause menu", 15, Phone.menu());
      Phone.choose("Quit to main menu");
      Phone.waitFor("the main menu", () -> !GameScreen.sessionRunning && Phone.menu() == 0);
      assertNotNull(Phone.record("bbrokk"));
      // On return, the main menu's cursor rests on Continue.
      assertEquals("Continue", Phone.selectedItem());
      Phone.choose("Play");
      Phone.choose("Championship");
      assertTrue("a new game asks first", GameScreen.promptActive && GameScreen.lineTexts[0].startsWith("This will delete"));
      // The right soft key answers no, so the save is kept for the restart.
      Phone.press(Phone.RIGHT_SOFT);

      Phone.Copy again = Phone.restart();
      // RIGHT_SOFT answers the sound question with no, FIRE skips the intro, and the next FIRE
      // selects Continue under the cursor.
      again.press(Phone.RIGHT_SOFT, Phone.FIRE);
      again.press(Phone.FIRE);
      Phone.waitFor("the continued game", () -> again.flag("sessionRunning") && !again.flag("busy"));
      assertEquals(1, again.number("screenMode"));
      assertEquals("the second event", 2, again.number("difficulty"));
      assertEquals("round", 0, again.number("attemptIndex"));
      assertEquals("players", 1, again.number("startIndex"));
      Object[] athletes = (Object[]) again.get("athletes");
      int[] continued = new int[6];
      for (int i = 0; i < 6; i++) {
         // Athletes are objects of the restarted class loader, so their totals are read through
         // that class's own field.
         java.lang.reflect.Field total = athletes[i].getClass().getField("totalScore");
         total.setAccessible(true);
         continued[i] = total.getInt(athletes[i]);
      }
      assertArrayEquals("the points so far", totals, continued);
   }
}

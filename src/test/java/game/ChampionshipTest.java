/*
 * Plays a whole level-1 championship by its keys and checks what follows from it. The loop runs
 * while the session does: on the attempt screen (mode 4) it plays the current event well, on the
 * standings (mode 9) it checks their order, and on every other screen it presses fire. Afterwards
 * all four events and the ceremony must have been seen, the next level must be open and no save
 * may be left.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
   @Test
   public void fourEventsWonAgainstTheComputersPlayersEndInTheCeremonyAndOpenTheNextLevel() throws Exception {
      Phone.toMainMenu();
      Events.championship();
      // Slot 0 records the medal ceremony; slots 1 to 4 record the events by their difficulty
      // number.
      boolean[] played = new boolean[5];
      while (GameScreen.sessionRunning) {
         // difficulty names the current event: 1 is the sprint, 2 the hammer, 3 the triple jump
         // and 4 the javelin.
         int event = GameScreen.difficulty;
         if (GameScreen.screenMode == 4) {
            played[event] = true;
            if (event == 1) {
               Events.sprint(true);
            } else if (event == 2) {
               Events.hammer(true);
            } else if (event == 3) {
               Events.tripleJump(true);
            } else {
               Events.javelin(true);
            }
            Phone.waitFor("the result", () -> GameScreen.screenMode != 4);
         } else if (GameScreen.screenMode == 9) {
            // The standings after each event are in the order of the points.
            for (int rank = 1; rank < 6; rank++) {
               int above = GameScreen.athletes[GameScreen.rankingOrder[rank - 1]].totalScore;
               assertTrue(above >= GameScreen.athletes[GameScreen.rankingOrder[rank]].totalScore);
            }
            // Athlete 5 is one of the computer's players, so a positive total shows they scored
            // too.
            assertTrue("the computer's players score", GameScreen.athletes[5].totalScore > 0);
            Phone.press(Phone.FIRE);
         } else {
            if (GameScreen.screenMode == 12) {
               assertEquals("the winner on the podium", 0, GameScreen.rankingOrder[0]);
               played[0] = true;
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(100);
         }
      }
      assertTrue(played[1] && played[2] && played[3] && played[4]);
      assertTrue("the medal ceremony", played[0]);
      // A 0 in entry 535 marks level 2 as unlocked; HighScoresTest expects 1 once it is locked
      // again.
      assertEquals("the next level is open", 0, GameScreen.dataTable[535]);
      Phone.waitFor("the main menu", () -> Phone.menu() == 0);
      assertFalse("a finished championship is not kept", Phone.record("bbrokk") != null);
      // Entry 411 at 2 means Continue is hidden from the menu.
      assertEquals(2, GameScreen.dataTable[411]);
   }
}

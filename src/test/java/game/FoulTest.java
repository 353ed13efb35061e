/*
 * Plays a single hammer event with no key pressed during the turns, so every human throw is a
 * foul. Fire is pressed on every other screen until the session ends, and the screen modes met on
 * the way are recorded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FoulTest {
   /** The only human fouls each attempt: the computer's attempts and the event's end follow. */
   @Test
   public void aHammerThrowWithTheLastLightMissedIsAFoulOfNoDistance() throws Exception {
      Phone.toMainMenu();
      Events.singleEvent("Hammer throw");
      List<Integer> screens = new ArrayList<>();
      // Checking the thread as well ends the loop if the game thread dies, so the assertion below
      // fails instead of the loop spinning.
      while (GameScreen.sessionRunning && GameScreen.thread.isAlive()) {
         // A mode is added only when it differs from the last one recorded, so a screen held over
         // many passes counts once.
         if (screens.isEmpty() || screens.get(screens.size() - 1) != GameScreen.screenMode) {
            screens.add(GameScreen.screenMode);
         }
         if (GameScreen.screenMode == 4) {
            Phone.waitFor("the turns", () -> GameScreen.hammerPhase == 2);
            // With no fire pressed, the turns run out into hammerPhase 4, the foul.
            Phone.waitFor("the foul", () -> GameScreen.hammerPhase == 4);
            Events.result();
            assertEquals(0, GameScreen.pendingResults[0]);
            assertEquals(0, GameScreen.pendingPoints[0]);
         } else {
            Phone.press(Phone.FIRE);
            Thread.sleep(100);
         }
      }
      assertTrue("the game goes on", GameScreen.thread.isAlive());
      // containsAll ignores order and repeats, so this only proves that the results screen (5) and
      // modes 14, 13 and 7 were each reached.
      assertTrue(screens.toString(), screens.containsAll(Arrays.asList(5, 14, 13, 7)));
      Phone.waitFor("the main menu", () -> Phone.menu() == 0);
   }
}

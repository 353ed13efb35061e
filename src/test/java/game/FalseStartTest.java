/*
 * Trains the 100 m and taps before the gun twice. The first early tap in the set position
 * (racePhase 2) moves to phase 3 with the false-start text, and fire restarts from phase 2. The
 * second early tap disqualifies, and a zero result and zero points are queued.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FalseStartTest {
   @Test
   public void theFirstFalseStartIsCalledAndTheSecondDisqualifies() throws Exception {
      Phone.toMainMenu();
      Events.training("100 m");
      Events.toAttempt();
      Phone.waitFor("the set position", () -> GameScreen.racePhase == 2);
      Phone.press(Phone.RIGHT);
      assertEquals(3, GameScreen.racePhase);
      assertTrue(GameScreen.lineTexts[0].startsWith(GameScreen.labels[0]));
      Phone.press(Phone.FIRE);
      assertEquals("a new start", 2, GameScreen.racePhase);
      Phone.press(Phone.LEFT);
      assertTrue(GameScreen.lineTexts[0].startsWith("Second false start"));
      Phone.press(Phone.FIRE);
      Events.result();
      assertEquals(0, GameScreen.pendingResults[0]);
      assertEquals(0, GameScreen.pendingPoints[0]);
   }
}

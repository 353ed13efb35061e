/*
 * During a javelin run-up, a hidden screen pauses the game in the pause menu (15). The menu stays
 * up when the screen shows again, and Resume returns to the attempt at the same run-up phase.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
   @Test
   public void anInterruptionOpensThePauseMenuAndResumeGoesBackToTheSameMoment() throws Exception {
      Phone.toMainMenu();
      Events.training("Javelin");
      Events.toAttempt();
      // Two taps move the run-up on, so the phase kept in distance is one the resume must
      // preserve.
      Phone.press(Phone.LEFT, Phone.RIGHT);
      int phase = GameScreen.distance;
      GameScreen.instance.hideNotify();
      Phone.waitFor("the pause menu", () -> Phone.menu() == 15);
      assertFalse(GameScreen.gameActive);
      GameScreen.instance.showNotify();
      // The wait gives the game thread time to act, proving that showNotify alone does not resume
      // the game.
      Thread.sleep(300);
      assertEquals("the game waits", 15, Phone.menu());
      assertEquals("Resume", Phone.selectedItem());
      Phone.press(Phone.FIRE);
      assertTrue(GameScreen.gameActive);
      assertEquals(4, GameScreen.screenMode);
      assertEquals(phase, GameScreen.distance);
   }
}

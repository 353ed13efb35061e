package game;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TripleJumpTest {
   @Test
   public void aBetterPlayGivesAnotherResultAndOtherPoints() throws Exception {
      Phone.toMainMenu();
      Events.training("Triple jump");
      Events.toAttempt();
      Events.tripleJump(true);
      Events.result();
      int goodResult = GameScreen.minHeights[0];
      int goodPoints = GameScreen.pendingStreaks[0];
      String shown = GameScreen.message2;
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the retry", () -> GameScreen.screenMode == 3);
      Events.toAttempt();
      Events.tripleJump(false);
      Events.result();
      assertTrue(goodResult + " beats " + GameScreen.minHeights[0], goodResult > GameScreen.minHeights[0]);
      assertNotEquals(goodPoints, GameScreen.pendingStreaks[0]);
      assertTrue(shown, shown.endsWith("m"));
   }
}

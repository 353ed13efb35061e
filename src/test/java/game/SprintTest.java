package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SprintTest {
   @Test
   public void fastAlternateTapsRunAFasterTimeForMorePointsThanWrongTaps() throws Exception {
      Phone.toMainMenu();
      Events.training("100 m");
      Events.toAttempt();
      Events.sprint(true);
      Events.result();
      int fastTime = -GameScreen.minHeights[0];
      int fastPoints = GameScreen.pendingStreaks[0];
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the retry", () -> GameScreen.screenMode == 3);
      Events.toAttempt();
      Events.sprint(false);
      Events.result();
      int slowTime = -GameScreen.minHeights[0];
      assertTrue(fastTime + " beats " + slowTime, fastTime > 0 && fastTime < slowTime);
      assertTrue(fastPoints > GameScreen.pendingStreaks[0]);
      assertTrue(GameScreen.message2 + " shows " + slowTime, GameScreen.message2.startsWith(slowTime / 1000 + "."));
   }
}

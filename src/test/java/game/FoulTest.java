package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FoulTest {
   @Test
   public void aHammerThrowWithTheLastLightMissedIsAFoulOfNoDistance() throws Exception {
      Phone.toMainMenu();
      Events.training("Hammer throw");
      Events.toAttempt();
      Phone.waitFor("the turns", () -> GameScreen.gameState == 2);
      Phone.waitFor("the foul", () -> GameScreen.gameState == 4);
      Events.result();
      assertEquals(0, GameScreen.minHeights[0]);
      assertEquals(0, GameScreen.pendingStreaks[0]);
   }
}

/*
 * Answers the sound question with yes, skips the intro, and moves the cursor in the main menu,
 * whose items run Play, then High scores, then Options.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void answersTheSoundQuestionSkipsTheIntroAndMovesInTheMainMenu() throws Exception {
      Phone.start();
      Phone.press(Phone.LEFT_SOFT);
      assertEquals("yes turns the sound on", 1, GameScreen.settings[0]);
      Phone.press(Phone.FIRE);
      Phone.waitFor("the main menu", () -> !GameScreen.introActive && Phone.menu() == 0);
      assertEquals("Play", Phone.selectedItem());
      Phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals("Options", Phone.selectedItem());
      Phone.press(Phone.UP);
      assertEquals("High scores", Phone.selectedItem());
   }
}

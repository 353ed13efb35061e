/*
 * Opens the rules of each event from Help, then the credits. The credits are left once with the
 * back key and once by waiting for them to finish.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
   @Test
   public void rulesOfEachEventAndTheCreditsThatEndByThemselves() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Help");
      String[] events = {"100 m", "Hammer throw", "Triple jump", "Javelin"};
      for (int event = 0; event < 4; event++) {
         Phone.choose(events[event]);
         // menuTitleLabel indexes the label that titles the open page.
         assertEquals(events[event], GameScreen.labels[GameScreen.menuTitleLabel]);
         // Labels 48 to 51 hold the four events' rules in menu order; only the first ten
         // characters of the first shown line are compared.
         assertEquals("the rules of the event", GameScreen.labels[48 + event].substring(0, 10), GameScreen.lineTexts[0].substring(0, 10));
         Phone.press(Phone.RIGHT_SOFT);
      }
      // One back press from the Help list returns to the main menu, where Options is then chosen.
      Phone.press(Phone.RIGHT_SOFT);
      Phone.choose("Options");
      Phone.choose("Credits");
      // Menu 18 is the credits page; back returns to menu 1, the list it was opened from.
      assertEquals(18, Phone.menu());
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals("back leaves the credits", 1, Phone.menu());
      Phone.choose("Credits");
      // Left alone, the credits return to menu 1 by themselves and set scrollFinished.
      Phone.waitFor("the end of the credits", () -> Phone.menu() == 1);
      assertTrue(GameScreen.scrollFinished);
   }
}

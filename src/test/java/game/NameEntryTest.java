/*
 * Opens the first player's name for editing, deletes its characters with the right soft key, and
 * presses fire on the empty name. Editing mode 2 must stay on with the name still empty.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {
   @Test
   public void anEmptyNameIsNotTaken() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Play");
      Phone.choose("Championship");
      Phone.choose("Level 1");
      // Two downs on the player setup page reach the first name row, and fire starts editing it.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      for (int i = 0; i < 8; i++) {
         Phone.press(Phone.RIGHT_SOFT);
      }
      Phone.press(Phone.FIRE);
      assertEquals("still editing", 2, GameScreen.nameEntryMode);
      assertEquals("", GameScreen.playerNames[0]);
   }
}

/*
 * Checks the player setup of a championship: the locked level 2 opens menu 10 instead, the count
 * goes to two humans, and the first name is typed by multi-tap. The names are then stored in the
 * record bmrgdefnames, and RIGHT on a colour row changes athlete 0's colour and settings[5]
 * together. Fire on that colour row does not start the game.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class PlayersTest {
   @Test
   public void playersAreCountedNamedByMultiTapAndColouredAndLockedLevelsStayClosed() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Play");
      Phone.choose("Championship");
      // DOWN then FIRE picks level 2, which is still locked, so menu 10 opens instead of the
      // setup; UP and FIRE then pick level 1.
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals("level 2 is locked", 10, Phone.menu());
      Phone.press(Phone.UP, Phone.FIRE);
      assertEquals(13, Phone.menu());
      Phone.press(Phone.DOWN, Phone.RIGHT);
      assertEquals("two human players", 2, GameScreen.startIndex);
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals("editing the first name", 2, GameScreen.nameEntryMode);
      // Eight presses of the right soft key delete the first player's default name.
      for (int i = 0; i < 8; i++) {
         Phone.press(Phone.RIGHT_SOFT);
      }
      // Two presses of '2' give B; waiting 1100 ms commits it, so the next '3' starts a new
      // letter, D.
      Phone.press('2', '2');
      Thread.sleep(1100);
      Phone.press('3', Phone.FIRE);
      assertEquals("BD", GameScreen.playerNames[0]);
      Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
      assertEquals("the colours follow the names", 17, Phone.menu());
      DataInputStream names = new DataInputStream(new ByteArrayInputStream(Phone.record("bmrgdefnames")));
      // The record starts with a byte count of 6 names, then each name as UTF.
      assertEquals(6, names.readByte());
      assertEquals("BD", names.readUTF());
      int colour = GameScreen.athletes[0].avatarId;
      Phone.press(Phone.DOWN, Phone.RIGHT);
      // Colours cycle through 16 values, so 15 plus one becomes 0.
      assertEquals((colour + 1) % 16, GameScreen.athletes[0].avatarId);
      assertEquals((colour + 1) % 16, GameScreen.settings[5]);
      Phone.press(Phone.FIRE);
      assertTrue("fire on a colour row does not start", !GameScreen.gameActive);
   }
}

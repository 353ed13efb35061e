/*
 * Turns the sound on from Options and lowers the volume by one step. The record bropt must hold
 * both values, and after a restart the stored volume is back once the sound question is answered.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
   @Test
   public void soundAndVolumeAreKeptInTheRecordAndComeBackAfterARestart() throws Exception {
      Phone.toMainMenu();
      Phone.choose("Options");
      assertEquals("Sound", Phone.selectedItem());
      Phone.press(Phone.FIRE);
      assertEquals("sound on", 1, GameScreen.settings[0]);
      // Full volume is one step above 56, so one LEFT on the volume row gives 56.
      Phone.press(Phone.DOWN, Phone.LEFT);
      assertEquals("one step down from full volume", 56, GameScreen.settings[1]);
      byte[] stored = Phone.record("bropt");
      assertEquals(1, stored[0]);
      assertEquals(56, stored[1]);
      // The restarted game loads its classes afresh, so its state is read by reflection through
      // Copy, and LEFT_SOFT answers yes.
      Phone.Copy again = Phone.restart();
      again.press(Phone.LEFT_SOFT);
      byte[] settings = (byte[]) again.get("settings");
      assertEquals("the stored volume is back once the sound question is answered", 56, settings[1]);
   }
}

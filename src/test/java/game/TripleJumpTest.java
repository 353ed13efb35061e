/*
 * Jumps once well and once badly in training. It checks that the good jump goes farther, that the
 * points differ, and that the shown result ends in metres.
 */
package game;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TripleJumpTest {
   @Test
   public void aBetterPlayGivesAFartherResultAndOtherPoints() throws Exception {
      Object[] attempts = Events.twoAttempts("Triple jump", Events::tripleJump);
      assertTrue(attempts[0] + " beats " + attempts[3], (Integer) attempts[0] > (Integer) attempts[3]);
      assertNotEquals(attempts[1], attempts[4]);
      assertTrue((String) attempts[2], ((String) attempts[2]).endsWith("m"));
   }
}

package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SprintTest {
   @Test
   public void fastAlternateTapsRunAFasterTimeForMorePointsThanWrongTaps() throws Exception {
      Object[] attempts = Events.twoAttempts("100 m", Events::sprint);
      // Times are queued negated, in ms.
      int fastTime = -(Integer) attempts[0];
      int slowTime = -(Integer) attempts[3];
      assertTrue(fastTime + " beats " + slowTime, fastTime > 0 && fastTime < slowTime);
      assertTrue((Integer) attempts[1] > (Integer) attempts[4]);
      assertTrue(attempts[2] + " shows " + fastTime, ((String) attempts[2]).startsWith(fastTime / 1000 + "."));
   }
}

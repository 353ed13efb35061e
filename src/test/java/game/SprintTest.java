package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SprintTest {
   @Test
   public void fastAlternateTapsRunAFasterTimeForMorePointsThanWrongTaps() throws Exception {
      int[] knots = new int[5];
      int[] marks = new int[11];
      Object[] attempts = Events.twoAttempts("100 m", good -> {
         Events.sprint(good);
         if (good) {
            Events.result();
            System.arraycopy(GameScreen.curveKnots, 0, knots, 0, 5);
            System.arraycopy(GameScreen.splitTimes, 0, marks, 0, 11);
         }
      });
      // Times are queued negated, in ms.
      int fastTime = -(Integer) attempts[0];
      int slowTime = -(Integer) attempts[3];
      assertTrue(fastTime + " beats " + slowTime, fastTime > 0 && fastTime < slowTime);
      assertTrue((Integer) attempts[1] > (Integer) attempts[4]);
      assertTrue(attempts[2] + " shows " + fastTime, ((String) attempts[2]).startsWith(fastTime / 1000 + "."));

      // The run's lane (marks: its times at each 10 m, out of 10000) is at each quarter of its
      // time where the run was then, between the two marks around it.
      for (int quarter = 1; quarter < 4; quarter++) {
         int gap = 0;
         while (marks[gap + 1] <= 2500 * quarter) {
            gap++;
         }
         long at = 2560000L * gap + 2560000L * (2500 * quarter - marks[gap]) / (marks[gap + 1] - marks[gap]);
         assertEquals("quarter " + quarter, at, knots[quarter]);
      }
   }
}

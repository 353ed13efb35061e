/*
 * Calls each event's points rule directly. Every rule must give exactly 250 points for the record
 * of its default table and fewer for a worse result.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class PointsTest {
   /**
    * Looks up a private static int method of GameScreen by name and calls it with the result
    * through reflection.
    */
   static int points(String rule, int result) throws Exception {
      Method method = GameScreen.class.getDeclaredMethod(rule, int.class);
      method.setAccessible(true);
      return (Integer) method.invoke(null, result);
   }

   @Test
   public void eachEventGives250PointsForItsRecordAndMoreForABetterResult() throws Exception {
      Phone.start();
      // The records of the default tables: 9.77 s, 86.74 m, 18.29 m and 98.48 m.
      String[] rules = {"sprintPoints", "hammerDistanceToPoints", "tripleJumpPoints", "javelinDistanceToPoints"};
      // Results are in hundredths of a metre for the throws and jumps and in ms for the sprint, so
      // 9770 is 9.77 s and 8674 is 86.74 m.
      int[] records = {9770, 8674, 1829, 9848};
      int[] worse = {10500, 7000, 1500, 8000};
      for (int event = 0; event < 4; event++) {
         assertEquals(rules[event], 250, points(rules[event], records[event]));
         assertTrue(rules[event], points(rules[event], worse[event]) < 250);
      }
      // At 14200 ms, 14.2 s, the sprint falls to zero points.
      assertEquals("a slow sprint gives no points", 0, points("sprintPoints", 14200));
   }
}

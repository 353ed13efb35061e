/*
 * One fixed table of eight ints, exposed under five names that all refer to the same array object.
 */
package unnamed;

public final class Integrity {
   public static final int[] checkValues = {24390, 3853, 47937, 16937, 57536, 47288, 45882, 39812};
   public static final int[] checks = checkValues;
   public static final int[] expected = checkValues;
   public static final int[] values = checkValues;
   public static final int[] tokens = checkValues;

   private Integrity() {
   }
}

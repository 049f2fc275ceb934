/*
 * Gives each thread its own java.util.Random, created on that thread's first get().
 */
package random;

import java.util.Random;

public final class RandomThreadLocal extends ThreadLocal {

   @Override
   protected Random initialValue() {
      return new Random();
   }

   RandomThreadLocal() {
   }
}

/*
 * RandomBase whose getRandom returns the calling thread's own Random from RandomThreadLocal,
 * checked for null before the cast.
 */
package random;

import java.util.Random;

import runtime.Intrinsics;

public final class ThreadLocalRandom extends RandomBase {

   private final RandomThreadLocal random = new RandomThreadLocal();

   @Override
   public Random getRandom() {
      Object obj = this.random.get();
      Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
      return (Random)obj;
   }
}

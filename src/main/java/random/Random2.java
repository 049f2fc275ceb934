/*
 * Abstract source of ints whose nested Default object forwards each call to one shared
 * implementation, created once by DefaultProvider when the class initializes.
 */
package random;

import java.io.Serializable;

import errors.DefaultProvider;

import runtime.DefaultConstructorMarker;

public abstract class Random2 {

   public static final Default Default = new Default(null);
   private static final Random2 defaultImpl = DefaultProvider.instance.create();

   public static final Random2 getDefaultImpl() {
      return defaultImpl;
   }

   public abstract int nextInt();

   public abstract int nextInt(int bound);


   public static final class Default extends Random2 implements Serializable {
      private Default() {
      }

      /**
       * Public constructor that takes a marker; the static Default field uses it, passing null.
       */
      public Default(DefaultConstructorMarker marker) {
         this();
      }

      @Override
      public int nextInt() {
         return Random2.getDefaultImpl().nextInt();
      }

      @Override
      public int nextInt(int until) {
         return Random2.getDefaultImpl().nextInt(until);
      }
   }
}

/*
 * Gives Joda-Time ReadableInstant implementations shared comparison, equality, hashing and
 * printing, all built on the subclass's getMillis and getChronology.
 */
package datetime;

import org.joda.time.DateTimeUtils;
import org.joda.time.ReadableInstant;
import org.joda.time.field.FieldUtils;

import format.Formatters;

public abstract class AbstractInstant implements ReadableInstant {

   @Override
   public int compareTo(Object other) {
      // Throws ClassCastException for anything that is not a ReadableInstant, and orders by millis
      // only, ignoring chronology.
      return this.compareMillis((ReadableInstant)((ReadableInstant)other));
   }


   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof ReadableInstant)) {
         return false;
      } else {
         ReadableInstant instant = (ReadableInstant)other;
         // Equality needs equal millis and equal chronologies, so two instants can compare as 0
         // and still not be equal.
         return this.getMillis() == instant.getMillis() && FieldUtils.equals(this.getChronology(), instant.getChronology());
      }
   }


   @Override
   public int hashCode() {
      // Folds the high 32 bits of millis into the low bits and adds the chronology's hash; for
      // example, millis 0x1_00000005 gives 5 ^ 1 = 4 before the addition.
      return (int)(this.getMillis() ^ this.getMillis() >>> 32) + this.getChronology().hashCode();
   }


   public int compareMillis(ReadableInstant other) {
      if(this == other) {
         return 0;
      } else {
         long otherMillis = other.getMillis();
         long thisMillis = this.getMillis();
         if(thisMillis == otherMillis) {
            return 0;
         } else {
            return thisMillis < otherMillis?-1:1;
         }
      }
   }


   public boolean isBeforeMillis(long millis) {
      return this.getMillis() < millis;
   }


   public boolean isBeforeNow() {
      return this.isBeforeMillis(DateTimeUtils.currentTimeMillis());
   }


   @Override
   public String toString() {
      return Formatters.getDefault().print((ReadableInstant)this);
   }

   protected AbstractInstant() {
   }
}

/*
 * Adds getters for day of month and week of weekyear, read from the instant's own chronology at
 * its millis.
 */
package datetime;

public abstract class BaseDateTime extends AbstractInstant {

   protected BaseDateTime() {
   }

   public int getDayOfMonth() {
      return this.getChronology().dayOfMonth().get(this.getMillis());
   }


   public int getWeekOfYear() {
      return this.getChronology().weekOfWeekyear().get(this.getMillis());
   }


   @Override
   public String toString() {
      return super.toString();
   }
}

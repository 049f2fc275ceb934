/*
 * Package-private singleton comparator giving the opposite of natural order, by calling compareTo
 * on the second value with the first as its argument.
 */
package app.ordering;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class ReverseOrder implements Comparator {
    public static final ReverseOrder REVERSED = new ReverseOrder();

    private ReverseOrder() {
    }

    public int compareReversed(Comparable comparable, Comparable comparable2) {
        Intrinsics.checkNotNullParameter(comparable, "a");
        Intrinsics.checkNotNullParameter(comparable2, "b");
        // Swapping the operands flips the sign. For 1 and 2, 2.compareTo(1) is positive, so 1
        // sorts after 2.
        return comparable2.compareTo(comparable);
    }

    public int compare(Object o, Object o1) {
        return compareReversed((Comparable) o, (Comparable) o1);
    }

    public final Comparator reversed() {
        // Pairs with NaturalOrder.reversed(), each returning the other's singleton.
        return NaturalOrder.NATURAL;
    }
}

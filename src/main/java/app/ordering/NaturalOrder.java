/*
 * Package-private singleton comparator that orders Comparable values by their own compareTo.
 * compare casts both arguments and hands them to compareNatural.
 */
package app.ordering;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

final class NaturalOrder implements Comparator {
    public static final NaturalOrder NATURAL = new NaturalOrder();

    private NaturalOrder() {
    }

    public int compareNatural(Comparable comparable, Comparable comparable2) {
        // Kotlin's null check throws for a null argument before compareTo runs.
        Intrinsics.checkNotNullParameter(comparable, "a");
        Intrinsics.checkNotNullParameter(comparable2, "b");
        return comparable.compareTo(comparable2);
    }

    public int compare(Object o, Object o1) {
        return compareNatural((Comparable) o, (Comparable) o1);
    }

    /**
     * Returns the shared ReverseOrder instance, whose reversed() leads back here, so no new
     * comparator is ever created.
     */
    public final Comparator reversed() {
        return ReverseOrder.REVERSED;
    }
}

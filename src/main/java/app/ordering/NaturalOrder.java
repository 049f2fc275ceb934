package app.ordering;

import java.util.Comparator;

import md.l_2;

/**
 * Stateless singleton. reversed() returns the shared ReverseOrder instance instead of building a
 * new comparator.
 */
final class NaturalOrder implements Comparator {
    public static final NaturalOrder NATURAL = new NaturalOrder();

    private NaturalOrder() {
    }

    public int compareNatural(Comparable comparable, Comparable comparable2) {
        l_2.e(comparable, "a");
        l_2.e(comparable2, "b");
        return comparable.compareTo(comparable2);
    }

    /**
     * Arguments that are not Comparable throw ClassCastException here.
     */
    public int compare(Object o, Object o1) {
        return compareNatural((Comparable) o, (Comparable) o1);
    }

    public final Comparator reversed() {
        return ReverseOrder.REVERSED;
    }
}

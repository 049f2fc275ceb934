/*
 * Copies an array into a new list, failing with a NullPointerException on any null element, and
 * returns a read-only view of that copy.
 */
package vault.timerlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableLists {

    public static List toUnmodifiableList(Object[] objects) {
        ArrayList list = new ArrayList(objects.length);
        for (Object o : objects) {
            list.add(Objects.requireNonNull(o));
        }

        return Collections.unmodifiableList(list);
    }

}

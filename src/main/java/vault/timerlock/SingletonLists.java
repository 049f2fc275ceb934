/*
 * Wraps one object in a read-only one-element list via ImmutableLists, rejecting null.
 */
package vault.timerlock;

import java.util.List;

public abstract class SingletonLists {

    public static List toSingletonList(Object o) {
        return ImmutableLists.toUnmodifiableList(new Object[]{o});
    }


}

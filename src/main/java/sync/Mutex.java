package sync;

import app.coroutines.d_2;

public interface Mutex {
    Object lock(Object obj, d_2 continuation);

    boolean isLocked();

    void unlock(Object obj);

    abstract class DefaultImpls {
        // Calls unlock with the owner left out when bit 0 of the mask is set
        public static void unlock$default(Mutex mutex, Object obj, int mask, Object marker) {
            // A non-null marker marks a super call with default arguments, which this form
            // rejects.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            mutex.unlock((mask & 1) != 0 ? null : obj);
        }
    }
}

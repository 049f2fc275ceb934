/*
 * Pairs a Throwable with a handled flag held as a volatile int and flipped through an atomic field
 * updater, so markHandled returns true for just the one caller that changes it from 0 to 1. Bit 2
 * of the mask constructor makes the flag start unhandled.
 */
package coroutines;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class HandledException {

	public final Throwable cause;
	
	public HandledException(Throwable cause, boolean handled) {
		this.cause = cause;
        this._handled = handled ? 1 : 0;
	}

	public HandledException(Throwable cause, boolean handled, int mask, md.DefaultMarker marker) {
		this(cause, (mask & 2) != 0 ? false : handled);
	}

    private static final AtomicIntegerFieldUpdater handledUpdater;
	private volatile int _handled;

	public final boolean isHandled() {
        return handledUpdater.get(this) != 0;
    }

	public final boolean markHandled() {
        return handledUpdater.compareAndSet(this, 0, 1 /* true */);
    }

	@Override
	public String toString() {
		return ClassNames.className(this) + '[' + cause + ']';
	}

	static {
		handledUpdater = AtomicIntegerFieldUpdater.newUpdater(HandledException.class, "_handled");
    }
}

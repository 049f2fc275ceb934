/*
 * Holds a continuation's completion result together with its cancellation handlers, resume marker
 * and cancellation cause in final fields. New instances come from copy, or from copyDefaults,
 * which takes each field whose mask bit is set from an existing instance and the rest from its
 * arguments. equals and hashCode cover all five fields, isCancelled depends only on the cause, and
 * invokeHandlers passes the cause to whichever handlers are set.
 */
package coroutines;

/**
 * Completed continuation state: the result, optional cancellation handlers,
 * an optional idempotent resume marker and an optional cancellation cause.
 */
final class CompletedState {
	public final Object result;

	public final CancelHandler cancelHandler;

	public final ld.OnCancellation onCancellation;

	public final Object idempotentResume;

	public final Throwable cancelCause;

	public CompletedState(Object result, CancelHandler cancelHandler, ld.OnCancellation onCancellation, Object idempotentResume, Throwable cancelCause) {
		this.result = result;
		this.cancelHandler = cancelHandler;
		this.onCancellation = onCancellation;
		this.idempotentResume = idempotentResume;
		this.cancelCause = cancelCause;
	}

	/**
	 * Mask bits 2, 4, 8 and 0x10 replace cancelHandler, onCancellation, idempotentResume and
	 * cancelCause with null, while result is always kept and marker is not read. For example, mask
	 * 0x12 nulls the handler and the cause and keeps the other three arguments.
	 */
	public CompletedState(Object result, CancelHandler cancelHandler, ld.OnCancellation onCancellation, Object idempotentResume, Throwable cancelCause, int mask, md.DefaultMarker marker) {
		this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation, (mask & 8) != 0 ? null : idempotentResume, (mask & 0x10) != 0 ? null : cancelCause);
	}

	/**
	 * A set bit keeps the existing state's field and a clear bit uses the argument: bit 1 is
	 * result, 2 cancelHandler, 4 onCancellation, 8 idempotentResume and 0x10 cancelCause. With
	 * mask 0x1E, copyDefaults(s, r, null, null, null, null, 0x1E, null) returns s's fields with
	 * result r. The last parameter is not read.
	 */
	public static CompletedState copyDefaults(CompletedState state, Object result, CancelHandler cancelHandler, ld.OnCancellation onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object unused) {
		if ((mask & 1) != 0) {
			result = state.result;
		}
		if ((mask & 2) != 0) {
			cancelHandler = state.cancelHandler;
		}
		if ((mask & 4) != 0) {
			onCancellation = state.onCancellation;
		}
		if ((mask & 8) != 0) {
			idempotentResume = state.idempotentResume;
		}
		if ((mask & 0x10) != 0) {
			cancelCause = state.cancelCause;
		}
		return state.copy(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
	}

	public final CompletedState copy(Object result,
	                                 CancelHandler cancelHandler,
	                                 ld.OnCancellation onCancellation,
	                                 Object idempotentResume,
	                                 Throwable cancelCause) {
		return new CompletedState(result,
				cancelHandler,
				onCancellation,
				idempotentResume,
				cancelCause);
	}

	/**
	 * Fields are compared one by one through md.Intrinsics.areEqual, returning at the first
	 * difference.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CompletedState)) {
			return false;
		}
		CompletedState state = (CompletedState) o;
		if (!md.Intrinsics.areEqual(this.result, state.result)) {
			return false;
		}
		if (!md.Intrinsics.areEqual(this.cancelHandler, state.cancelHandler)) {
			return false;
		}
		if (!md.Intrinsics.areEqual(this.onCancellation, state.onCancellation)) {
			return false;
		}
		if (!md.Intrinsics.areEqual(this.idempotentResume, state.idempotentResume)) {
			return false;
		}
		if (!md.Intrinsics.areEqual(this.cancelCause, state.cancelCause)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds the same five fields that equals compares, using multiplier 31, and counts each
		// null as 0.
		int result = (this.result == null ? 0 : this.result.hashCode());
		result = 31 * result + (this.cancelHandler == null ? 0 : this.cancelHandler.hashCode());
		result = 31 * result + (this.onCancellation == null ? 0 : this.onCancellation.hashCode());
		result = 31 * result + (this.idempotentResume == null ? 0 : this.idempotentResume.hashCode());
		result = 31 * result + (this.cancelCause == null ? 0 : this.cancelCause.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
	}

	public final boolean isCancelled() {
		return cancelCause != null;
	}

	/**
	 * Invokes the present cancellation handlers with the given cause.
	 */
	public final void invokeHandlers(CancelHandlerInvoker cont,
	                                 Throwable cause) {
		// cancelHandler runs before onCancellation, and both run when both are set.
		if (cancelHandler != null) cont.invokeCancelHandler(cancelHandler, cause);
		if (onCancellation != null) cont.invokeOnCancellation(onCancellation, cause);
	}
}

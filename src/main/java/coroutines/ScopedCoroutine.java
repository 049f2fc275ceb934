/*
 * Coroutine that creates its continuation from the given block at construction, passing this
 * object for both remaining factory arguments, and starts that continuation only when onStart
 * runs.
 */
package coroutines;

import app.coroutines.Continuation;
import app.coroutines.CoroutineContext;
import cd.CoroutineFactory;
import ce.CoroutineSupport;
import ld.CoroutineBody;

final class ScopedCoroutine
	extends CoroutineBase {

	private final Continuation continuation;

	public ScopedCoroutine(final CoroutineContext parentContext, final CoroutineBody block) {
		super(parentContext, false);
		continuation = CoroutineFactory.createContinuation(block, this, this);
	}

	@Override
	protected void onStart() {
		CoroutineSupport.startCoroutine(continuation, this);
	}
}

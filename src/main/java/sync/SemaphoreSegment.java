/*
 * Segment holding a fixed array of atomic slots, sized by SemaphoreConfig.f(). Its override of o
 * overwrites a slot with SemaphoreConfig.c() and then calls p().
 */
package sync;

import app.coroutines.g_2;

import be.Segment;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment {
    /**
     * n() calls the same SemaphoreConfig.f(), so slot count and array length share one source.
     */
    private final AtomicReferenceArray<Object> slots = new AtomicReferenceArray<>(SemaphoreConfig.f());

    public SemaphoreSegment(long id, SemaphoreSegment semaphoreSegment, int pointers) {
        super(id, semaphoreSegment, pointers);
    }

    public final AtomicReferenceArray<Object> getSlots() {
        return this.slots;
    }

    @Override
    public int n() {
        return SemaphoreConfig.f();
    }

    // Marks the slot as cancelled and reports the cleaned slot
    @Override
    public void o(int index, Throwable th, g_2 context) {
        getSlots().set(index, SemaphoreConfig.c());
        p();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + p + ", hashCode=" + hashCode() + "]";
    }
}

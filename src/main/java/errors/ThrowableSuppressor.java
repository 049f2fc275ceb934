/*
 * Calls Throwable.addSuppressed reflectively, using a Method found once in a nested holder class.
 * If no match is found the call does nothing, and anything thrown on the way is rethrown unchecked
 * through sneakyThrow.
 */
package errors;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

import random.b_2;
import random.c_2;

import yc.f_2;

public abstract class ThrowableSuppressor {

    /**
     * Its static block runs on the first read of one of its fields, so the reflective scan happens
     * once, at the first addSuppressed call.
     */
    private static final class SuppressionMethods {

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;

        public static final SuppressionMethods instance = new SuppressionMethods();

        static {
            Method method;
            Method[] declaredMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(declaredMethods);
            int length = declaredMethods.length;
            int i = 0;
            // Finds addSuppressed(Throwable) among the public methods
            while (true) {
                if (i >= length) {
                    // Needed because method still holds the last element examined; without this
                    // reset a name match with the wrong parameters could be kept.
                    method = null;
                    break;
                }
                method = declaredMethods[i];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    if (Intrinsics.areEqual(f_2.w(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method;

            Method suppressedGetter = null;
            // Matches by name alone and keeps the first hit, or null if there is none.
            for (Method candidate : declaredMethods) {
                if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                    suppressedGetter = candidate;
                    break;
                }
            }
            getSuppressedMethod = suppressedGetter;
        }
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = SuppressionMethods.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns, and the throw here only tells the compiler this path
            // ends. Exceptions thrown by addSuppressed itself arrive wrapped in
            // InvocationTargetException and are not unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public c_2 createStrategy() {
        return new b_2();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

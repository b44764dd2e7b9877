/*
 * Stateless function that casts its argument to FunctionElement and converts it with
 * Reflections.toFunction; any other type throws ClassCastException.
 */
package app.reflect;

import elements.FunctionElement;
import kotlin.jvm.functions.Function1;

class FunctionConverter implements Function1 {
    public static final FunctionConverter INSTANCE = new FunctionConverter();

    public FunctionConverter() {}

    @Override
    public final Object invoke(Object function) {
        return Reflections.toFunction((FunctionElement)function);
    }
}

/*
 * Stateless function that casts its argument to ParameterizedType and returns ReflectJava.rawOf
 * for it; a plain Class or any other Type throws ClassCastException.
 */
package app.reflect;

import java.lang.reflect.ParameterizedType;

import kotlin.jvm.functions.Function1;

class RawTypeFunction implements Function1 {
    public static final RawTypeFunction INSTANCE = new RawTypeFunction();

    public RawTypeFunction() {}

    @Override
    public final Object invoke(Object objType) {
        return ReflectJava.rawOf((ParameterizedType)objType);
    }
}

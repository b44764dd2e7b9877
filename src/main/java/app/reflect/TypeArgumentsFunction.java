/*
 * Stateless function that casts its argument to ParameterizedType and returns
 * ReflectJava.argumentsOf for it; a Type that is not parameterized throws ClassCastException.
 */
package app.reflect;

import java.lang.reflect.ParameterizedType;

import kotlin.jvm.functions.Function1;

class TypeArgumentsFunction implements Function1 {
    public static final TypeArgumentsFunction INSTANCE = new TypeArgumentsFunction();

    public TypeArgumentsFunction() {}

    @Override
    public final Object invoke(Object objType) {
        return ReflectJava.argumentsOf((ParameterizedType)objType);
    }
}

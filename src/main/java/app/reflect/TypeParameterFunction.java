/*
 * Stateless function that casts its argument to TypeVariable and returns
 * ReflectJava.typeParameterOf for it; any other argument throws ClassCastException.
 */
package app.reflect;

import java.lang.reflect.TypeVariable;

import kotlin.jvm.functions.Function1;

class TypeParameterFunction implements Function1 {
    public static final TypeParameterFunction INSTANCE = new TypeParameterFunction();

    public TypeParameterFunction() {}

    @Override
    public final Object invoke(Object variable) {
        return ReflectJava.typeParameterOf((TypeVariable)variable);
    }
}

/*
 * Holds a reflected Type and, on each invoke, returns ReflectJava.kotlinTypeOf for it instead of
 * computing it at construction.
 */
package app.reflect;

import java.lang.reflect.Type;

import kotlin.jvm.functions.Function0;

class KotlinTypeOfThunk implements Function0 {
    private final Type type;

    public KotlinTypeOfThunk(Type type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        return ReflectJava.kotlinTypeOf(type);
    }
}

/*
 * Holds a reflected Type and, on each invoke, returns ReflectJava.kotlinType for it, deferring the
 * conversion until it is requested.
 */
package app.reflect;

import java.lang.reflect.Type;

import kotlin.jvm.functions.Function0;

class KotlinTypeThunk implements Function0 {
    private final Type type;

    public KotlinTypeThunk(Type type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        return ReflectJava.kotlinType(type);
    }
}

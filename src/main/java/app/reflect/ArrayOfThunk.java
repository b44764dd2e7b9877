/*
 * Holds a reflected Type and, each time it is invoked, returns the result of ReflectJava.arrayOf
 * for that type.
 */
package app.reflect;

import java.lang.reflect.Type;

import kotlin.jvm.functions.Function0;

class ArrayOfThunk implements Function0 {
    private final Type type;

    public ArrayOfThunk(Type type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        return ReflectJava.arrayOf(type);
    }
}

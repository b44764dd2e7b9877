/*
 * Holds a reflected Type and returns ReflectJava.containerOf for it on each invoke, postponing
 * that lookup until it is needed.
 */
package app.reflect;

import java.lang.reflect.Type;

import kotlin.jvm.functions.Function0;

class ContainerThunk implements Function0 {
    private final Type type;

    public ContainerThunk(Type type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        return ReflectJava.containerOf(type);
    }
}

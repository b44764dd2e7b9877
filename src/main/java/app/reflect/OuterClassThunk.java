/*
 * Holds a Class and returns ReflectJava.outerOf for it on each invoke, deferring that lookup until
 * it is needed.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class OuterClassThunk implements Function0 {
    private final Class clazz;

    public OuterClassThunk(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public final Object invoke() {
        return ReflectJava.outerOf(clazz);
    }
}

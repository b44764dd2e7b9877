/*
 * Stateless function that casts its argument to Class and returns ReflectJava.enclosingOf for it;
 * other argument types throw ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

class EnclosingFunction implements Function1 {
    public static final EnclosingFunction INSTANCE = new EnclosingFunction();

    public EnclosingFunction() {}

    @Override
    public final Object invoke(Object objClass) {
        return ReflectJava.enclosingOf((Class)objClass);
    }
}

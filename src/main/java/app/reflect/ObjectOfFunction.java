/*
 * Stateless function that casts its argument to Class and returns JavaClasses.objectOf for it; any
 * other argument throws ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

class ObjectOfFunction implements Function1 {
    public static final ObjectOfFunction INSTANCE = new ObjectOfFunction();

    public ObjectOfFunction() {}

    @Override
    public final Object invoke(Object objClass) {
        return JavaClasses.objectOf((Class)objClass);
    }
}

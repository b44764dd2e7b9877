/*
 * Stateless function that casts its argument to Class and returns JavaClasses.kotlinClassOf for
 * it; input that is not a Class throws ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

class KotlinClassFunction implements Function1 {
    public static final KotlinClassFunction INSTANCE = new KotlinClassFunction();

    public KotlinClassFunction() {}

    @Override
    public final Object invoke(Object objClass) {
        return JavaClasses.kotlinClassOf((Class)objClass);
    }
}

/*
 * Stateless function that casts its argument to Class and returns JavaClasses.companionOf for it;
 * an argument that is not a Class throws ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

class CompanionOfFunction implements Function1 {
    public static final CompanionOfFunction INSTANCE = new CompanionOfFunction();

    public CompanionOfFunction() {}

    @Override
    public final Object invoke(Object objClass) {
        return JavaClasses.companionOf((Class)objClass);
    }
}

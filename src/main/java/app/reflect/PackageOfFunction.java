/*
 * Stateless function that casts its argument to Class and returns JavaClasses.packageOf for it;
 * any other argument throws ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

class PackageOfFunction implements Function1 {
    public static final PackageOfFunction INSTANCE = new PackageOfFunction();

    public PackageOfFunction() {}

    @Override
    public final Object invoke(Object objJClass) {
        return JavaClasses.packageOf((Class)objJClass);
    }
}

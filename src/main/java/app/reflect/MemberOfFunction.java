/*
 * Stateless function that casts its argument to Class and returns ReflectJava.memberOf for it; any
 * other argument throws ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

class MemberOfFunction implements Function1 {
    public static final MemberOfFunction INSTANCE = new MemberOfFunction();

    public MemberOfFunction() {}

    @Override
    public final Object invoke(Object objClass) {
        return ReflectJava.memberOf((Class)objClass);
    }
}

/*
 * Casts its first argument to Match and its second to TypeInfo, then returns Members.pair of them;
 * arguments of the wrong type throw ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function2;
import matching.Match;
import typing.TypeInfo;

class PairFunction implements Function2 {
    public static final PairFunction INSTANCE = new PairFunction();

    public PairFunction() {}

    @Override
    public final Object invoke(Object match, Object objTypes) {
        return Members.pair((Match)match, (TypeInfo)objTypes);
    }
}

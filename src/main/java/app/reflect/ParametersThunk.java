/*
 * Defers Members.MemberFunctions.parameters for the captured Members object until invoke, and
 * repeats the call every time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class ParametersThunk implements Function0 {
    private final Members owner;

    public ParametersThunk(Members owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Members.MemberFunctions.parameters(owner);
    }
}

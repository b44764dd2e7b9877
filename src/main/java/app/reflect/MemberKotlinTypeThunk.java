/*
 * Defers Members.kotlinType for the captured Members object until invoke, and recomputes it on
 * every call.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class MemberKotlinTypeThunk implements Function0 {
    private final Members owner;

    public MemberKotlinTypeThunk(Members owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Members.kotlinType(owner);
    }
}

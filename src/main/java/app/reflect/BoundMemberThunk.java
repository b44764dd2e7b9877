/*
 * Defers a call to Members.MemberFunctions.boundMember on the captured member until invoke runs,
 * and recomputes it on every call.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class BoundMemberThunk implements Function0 {
    private final Members.MemberFunctions owner;

    public BoundMemberThunk(Members.MemberFunctions member) {
        owner = member;
    }

    @Override
    public final Object invoke() {
        return Members.MemberFunctions.boundMember(owner);
    }
}

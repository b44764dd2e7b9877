/*
 * Captures a member and a receiver, then on each invoke passes both, in that order, to
 * Members.MemberFunctions.boundOwner.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class BoundOwnerThunk implements Function0 {
    private final Members.MemberFunctions member;
    private final Members receiver;

    public BoundOwnerThunk(Members.MemberFunctions member, Members receiver) {
        this.member = member;
        this.receiver = receiver;
    }

    @Override
    public final Object invoke() {
        return Members.MemberFunctions.boundOwner(member, receiver);
    }
}

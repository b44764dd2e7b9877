/*
 * Captures a member and a receiver so that invoke can later pass both, member first, to
 * Members.MemberFunctions.boundReceiver, repeating the call every time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class BoundReceiverThunk implements Function0 {
    private final Members.MemberFunctions member;
    private final Members receiver;

    public BoundReceiverThunk(Members.MemberFunctions member, Members receiver) {
        this.member = member;
        this.receiver = receiver;
    }

    @Override
    public final Object invoke() {
        return Members.MemberFunctions.boundReceiver(member, receiver);
    }
}

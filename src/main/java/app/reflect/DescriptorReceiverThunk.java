/*
 * Postpones Descriptors.receiverOf for the captured Descriptors object until invoke, which repeats
 * the call each time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class DescriptorReceiverThunk implements Function0 {
    private final Descriptors owner;

    public DescriptorReceiverThunk(Descriptors owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Descriptors.receiverOf(owner);
    }
}

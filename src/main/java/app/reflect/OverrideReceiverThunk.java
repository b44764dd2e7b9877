/*
 * Defers Overrides.receiverOf for the captured Overrides object until invoke, and recomputes it
 * each time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class OverrideReceiverThunk implements Function0 {
    private final Overrides owner;

    public OverrideReceiverThunk(Overrides owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Overrides.receiverOf(owner);
    }
}

/*
 * Postpones Descriptors.defaultOf for the captured Descriptors object until invoke, which
 * recomputes it every time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class DescriptorDefaultThunk implements Function0 {
    private final Descriptors owner;

    public DescriptorDefaultThunk(Descriptors owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Descriptors.defaultOf(owner);
    }
}

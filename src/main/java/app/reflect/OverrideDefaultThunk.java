/*
 * Defers Overrides.defaultOf for the captured Overrides object until invoke, and recomputes it
 * each time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class OverrideDefaultThunk implements Function0 {
    private final Overrides owner;

    public OverrideDefaultThunk(Overrides owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Overrides.defaultOf(owner);
    }
}

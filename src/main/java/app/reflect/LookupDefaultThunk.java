/*
 * Defers Lookup.lookupDefault for the captured Lookup until invoke, and calls it again on every
 * invocation.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class LookupDefaultThunk implements Function0 {
    private final Lookup owner;

    public LookupDefaultThunk(Lookup owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Lookup.lookupDefault(owner);
    }
}

/*
 * Defers Lookup.lookupOwner for the captured Lookup until invoke, and repeats the call each time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class LookupOwnerThunk implements Function0 {
    private final Lookup owner;

    public LookupOwnerThunk(Lookup owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return Lookup.lookupOwner(owner);
    }
}

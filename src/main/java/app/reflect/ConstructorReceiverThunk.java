/*
 * Defers Constructors.receiverOf for the captured Constructors object until invoke, and calls it
 * afresh each time.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class ConstructorReceiverThunk implements Function0 {
    private final Constructors owner;

    public ConstructorReceiverThunk(Constructors owner) {
        this.owner = owner;
    }

   
    @Override
    public final Object invoke() {
        return Constructors.receiverOf(owner);
    }
}

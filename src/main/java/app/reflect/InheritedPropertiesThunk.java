/*
 * Defers ClassData.Properties.inherited for the captured owner until invoke; the result is not
 * kept, so every call recomputes it.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class InheritedPropertiesThunk implements Function0 {
    private final ClassData.Properties owner;

    public InheritedPropertiesThunk(ClassData.Properties owner) {
        this.owner = owner;
    }

   
    @Override
    public final Object invoke() {
        return ClassData.Properties.inherited(owner);
    }
}

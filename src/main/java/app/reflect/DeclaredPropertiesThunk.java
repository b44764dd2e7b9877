/*
 * Defers ClassData.Properties.declared for the captured owner until invoke; the result is not
 * stored, so each call repeats it.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class DeclaredPropertiesThunk implements Function0 {
    private final ClassData.Properties owner;

    public DeclaredPropertiesThunk(ClassData.Properties owner) {
        this.owner = owner;
    }

    
    @Override
    public final Object invoke() {
        return ClassData.Properties.declared(owner);
    }
}

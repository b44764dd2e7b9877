/*
 * Defers ClassData.nestedOf for the captured ClassData until invoke, and recomputes it on every
 * call.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class NestedThunk implements Function0 {
    private final ClassData owner;

    public NestedThunk(ClassData owner) {
        this.owner = owner;
    }

	@Override
	public final Object invoke() {
		return ClassData.nestedOf(owner);
	}
}

/*
 * Defers ClassData.fieldsOf for the captured ClassData until invoke, and recomputes it on every
 * call.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class FieldsThunk implements Function0 {
    private final ClassData owner;

    public FieldsThunk(ClassData owner) {
        this.owner = owner;
    }

	@Override
	public final Object invoke() {
		return ClassData.fieldsOf(owner);
	}
}

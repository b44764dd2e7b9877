/*
 * Wraps a Reflections instance so that Reflections.Cache.getValue runs for it only when invoke is
 * called, not at construction.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

class CacheValueThunk implements Function0 {
    private final Reflections owner;

    public CacheValueThunk(Reflections owner) {
        this.owner = owner;
    }

	
	@Override
	public final Object invoke() {
		return Reflections.Cache.getValue(owner);
	}
}

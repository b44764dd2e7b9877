/*
 * Captures an ElementProvider and resolves it through ProviderAccess.resolve only when invoke
 * runs, and again on every call.
 */
package app.reflect;

import elements.ElementProvider;
import kotlin.jvm.functions.Function0;

class ProviderThunk implements Function0 {
    private final ElementProvider provider;

    public ProviderThunk(ElementProvider provider) {
        this.provider = provider;
    }
	
	@Override
	public final Object invoke() {
		return ProviderAccess.resolve(provider);
	}
}

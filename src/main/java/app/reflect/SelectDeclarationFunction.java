/*
 * Stateless function that casts its argument to Declaration and returns
 * Accessors.selectDeclaration for it; holding no state, it can be shared through INSTANCE.
 */
package app.reflect;

import declarations.Declaration;
import kotlin.jvm.functions.Function1;

class SelectDeclarationFunction implements Function1 {
    public static final SelectDeclarationFunction INSTANCE = new SelectDeclarationFunction();

    public SelectDeclarationFunction() {}

    @Override
    public final Object invoke(Object declaration) {
        return Accessors.selectDeclaration((Declaration)declaration);
    }
}

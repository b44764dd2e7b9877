/*
 * Stateless function that casts its argument to Declaration and returns
 * Accessors.transformDeclaration for it; since it holds no state, INSTANCE can be shared.
 */
package app.reflect;

import declarations.Declaration;
import kotlin.jvm.functions.Function1;

class TransformDeclarationFunction implements Function1 {
    public static final TransformDeclarationFunction INSTANCE = new TransformDeclarationFunction();

    public TransformDeclarationFunction() {}

    @Override
    public final Object invoke(Object declaration) {
        return Accessors.transformDeclaration((Declaration)declaration);
    }
}

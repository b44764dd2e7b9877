/*
 * Stateless function that casts its argument to Element and returns Reflections.toDescriptor for
 * it; any other argument throws ClassCastException.
 */
package app.reflect;

import elements.Element;
import kotlin.jvm.functions.Function1;

class ToDescriptorFunction implements Function1 {
    public static final ToDescriptorFunction INSTANCE = new ToDescriptorFunction();

    public ToDescriptorFunction() {}

    @Override
    public final Object invoke(Object element) {
        return Reflections.toDescriptor((Element)element);
    }
}

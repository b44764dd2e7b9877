/*
 * A DescriptorOwner that is also a FunctionCallable and exposes a String signature.
 */
package app.reflect;

import api.FunctionCallable;

public interface SignedDescriptor extends FunctionCallable, DescriptorOwner {
    String getSignature();
}

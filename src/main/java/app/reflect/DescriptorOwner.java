/*
 * Extends Callable with a value, a scope and a member scope, raw type arguments and a Reflections
 * container.
 */
package app.reflect;

import java.util.List;

import api.Callable;
import scopes.Scope;

public interface DescriptorOwner extends Callable {
    Object getValue();
    
    Scope getScope();
    	
    List getTypeArguments();

    Scope getMemberScope();

    Reflections getContainer();

}

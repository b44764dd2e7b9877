/*
 * Contract for anything that can report its type parameters as a raw, untyped List.
 */
package app.reflect;

import java.util.List;

public interface TypeParameterOwner {
    List getTypeParameters();
}
